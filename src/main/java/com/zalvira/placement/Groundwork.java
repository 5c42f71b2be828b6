package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Faces steep soil steps beside a placed lot with the drape's wall block, where the step lies in or next to the
 * lot or a blended column. A step of two or more blocks counts.
 */
public final class Groundwork {
    private Groundwork() {}

    /** Natural loose ground the dressing may replace. */
    static boolean soil(BlockState st) {
        // Block entities are excluded so the dressing never overwrites a block holding data.
        return (st.is(net.minecraft.tags.BlockTags.DIRT) || st.is(net.minecraft.tags.BlockTags.SAND)
                || st.is(net.minecraft.world.level.block.Blocks.GRAVEL)
                || st.is(net.minecraft.world.level.block.Blocks.CLAY)) && !st.hasBlockEntity();
    }

    /**
     * Dresses the lot and a ring around it one block wider than the terrain blend. Returns how many blocks were
     * faced.
     *
     * <p>A step is left alone when both columns have a known earlier height and the step is no higher than it was
     * before the placement.</p>
     */
    public static int dress(ServerLevel level, PrefabStructure s, BlockPos origin,
                            Rotation rotation, Drape drape, TerrainBlender.Plan blend, BlockLog log,
                            @Nullable java.util.function.Predicate<BlockPos> mayEdit) {
        net.minecraft.world.level.levelgen.structure.BoundingBox lot = PlacementMath.worldBox(s, origin, rotation);
        // One block past the blend, so a step between the last blended column and untouched land
        // is dressed too.
        final int w = TerrainBlender.width() + 1; // one ring past the blend
        int ground = PlacementMath.groundLevel(s, origin);
        // A grid from the lot widened by w on every side; with a 10-wide lot and w 4 it spans 18
        // columns.
        int x0 = lot.minX() - w, z0 = lot.minZ() - w, sx = lot.getXSpan() + 2 * w, sz = lot.getZSpan() + 2 * w;

        var blended = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        var before = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
        for (TerrainBlender.Column c : blend.columns()) {
            blended.add(BlockPos.asLong(c.x(), 0, c.z()));
            before.put(BlockPos.asLong(c.x(), 0, c.z()), c.from());
        }

        final int none = Integer.MIN_VALUE;
        // Row-major by z: idx = k * sx + i, used the same way for neighbours below.
        int[] top = new int[sx * sz], was = new int[sx * sz];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sx; i++) for (int k = 0; k < sz; k++) {
            int x = x0 + i, z = z0 + k, idx = k * sx + i;
            was[idx] = top[idx] = none;
            // Unloaded columns stay at none in both arrays and are skipped as step ends.
            if (!level.isLoaded(m.set(x, ground, z))) continue;
            BlockPos l = PlacementMath.toLocal(origin, rotation, m);
            // Building columns without a rock top are left to the placement itself.
            if (l.getX() >= 0 && l.getZ() >= 0 && l.getX() < s.sizeX && l.getZ() < s.sizeZ && drape.building(l.getX(), l.getZ())
                    && drape.rockTop(l.getX(), l.getZ()) == Integer.MIN_VALUE) continue;
            // Scan down for the first solid block; only soil, ground or wall blocks count as a top.
            for (int y = ground + 16 + 6; y >= ground - 16 - 24; y--) {
                BlockState st = level.getBlockState(m.set(x, y, z));
                if (st.isAir() || st.is(net.minecraft.tags.BlockTags.LEAVES) || st.is(net.minecraft.tags.BlockTags.LOGS)
                        || TerrainBlender.loose(st)
                        || st.getFluidState().isEmpty() && !st.isCollisionShapeFullBlock(level, m)) continue;
                // Fluid or a non-soil block ends the scan with no top, so steps onto water or
                // stone are never faced.
                if (!st.getFluidState().isEmpty()
                        || !(soil(st) || TerrainBlender.ground(st) || st.is(drape.wall.getBlock()))) break;
                top[idx] = y;
                break;
            }
            int land = l.getX() >= 0 && l.getZ() >= 0 && l.getX() < s.sizeX && l.getZ() < s.sizeZ
                    ? drape.land(l.getX(), l.getZ()) : none;
            // The column's height before the placement: the drape's land, else the blend's starting height, else now.
            was[idx] = land != none ? ground + land
                    : before.getOrDefault(BlockPos.asLong(x, 0, z), top[idx]);
        }

        int faced = 0;
        // The outer ring is skipped so neighbour indices never leave the grid.
        for (int i = 1; i < sx - 1; i++) {
            for (int k = 1; k < sz - 1; k++) {
                int idx = k * sx + i;
                int x = x0 + i, z = z0 + k;
                if (top[idx] == none) continue;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = x + d.getStepX(), nz = z + d.getStepZ();
                    int nidx = (k + d.getStepZ()) * sx + i + d.getStepX();
                    // Only steps where the neighbour is at least two blocks higher; each step is
                    // handled from its lower side.
                    if (top[nidx] == none || top[nidx] - top[idx] < 2) continue;
                    // Only steps touching the lot or a blended column are ours to dress.
                    if (!(lot.isInside(x, lot.minY(), z) || lot.isInside(nx, lot.minY(), nz)
                            || blended.contains(BlockPos.asLong(x, 0, z)) || blended.contains(BlockPos.asLong(nx, 0, nz))))
                        continue;
                    // The step is no higher than it was before: leave it.
                    if (was[idx] != none && was[nidx] != none && top[nidx] - top[idx] <= was[nidx] - was[idx]) continue;
                    BlockPos nl = PlacementMath.toLocal(origin, rotation, new BlockPos(nx, ground, nz));
                    int from = top[idx] + 1;
                    // Start above the drape's rock top where the neighbour has one.
                    int rock = nl.getX() >= 0 && nl.getZ() >= 0 && nl.getX() < s.sizeX && nl.getZ() < s.sizeZ
                            ? drape.rockTop(nl.getX(), nl.getZ()) : Integer.MIN_VALUE;
                    if (rock != Integer.MIN_VALUE) from = Math.max(from, ground + rock + 1);
                    // Edits outside the lot need permission; columns inside the lot are always
                    // editable.
                    if (mayEdit != null && !lot.isInside(nx, lot.minY(), nz)
                            && !mayEdit.test(new BlockPos(nx, ground, nz))) continue;
                    for (int y = from; y < top[nidx]; y++) {
                        // The wall block goes at the neighbour's column, only where this side is
                        // open and that side is soil, so only exposed faces are covered.
                        if (TerrainBlender.loose(level.getBlockState(m.set(x, y, z)))
                                && soil(level.getBlockState(m.set(nx, y, nz)))) {
                            // m holds (nx, y, nz) from the last getBlockState, which is the
                            // position written.
                            log.set(level, m.immutable(), drape.wall, 2); // replaces the exposed soil of the neighbour
                            faced++;
                        }
                    }
                }
            }
        }
        return faced;
    }

}
