/*
 * Writes a prefab structure into a server level and fills the ground under it. The public place
 * overloads default the blend predicate to accept every position and the log to BlockLog.OFF,
 * build a PlacementJob, run it to the end and return its result. placeLayer writes one horizontal
 * slice of a range of columns, skipping positions that hold a non-natural block entity. foundation
 * walks down from the bottom of each column at one local x and hands each fill block to a
 * consumer; fillFoundation sends those writes through the log.
 */
package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;
import com.zalvira.util.ModTags;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Pastes a {@link PrefabStructure}, in one call through a {@link PlacementJob}.
 */
public final class PrefabPlacer {
    private PrefabPlacer() {}

    /**
     * The outcome of a placement. {@link #FAILED} carries nothing
     */
    public record Placed(boolean ok, @Nullable MineExcavator.Result mine, int blended,
                         @Nullable Drape drape, @Nullable long[] besides, int swept) {
        /**
         * Shared failure value: ok is false, every reference is null and both counts are zero.
         */
        static final Placed FAILED = new Placed(false, null, 0, null, null, 0);
        @Nullable public MineExcavator.Result mine() { return mine; }
        @Nullable public Drape drape() { return drape; }
        @Nullable public long[] besides() { return besides; }
    }

    /** Blend predicate that accepts every position */
    public static final Predicate<BlockPos> BLEND_ANYWHERE = p -> true;

    /** Places with blending allowed everywhere */
    public static Placed place(ServerLevel level, String name, PrefabStructure data, BlockPos origin, Rotation rotation) {
        return place(level, name, data, origin, rotation, BLEND_ANYWHERE);
    }

    public static Placed place(ServerLevel level, String name, PrefabStructure data, BlockPos origin, Rotation rotation, @Nullable Predicate<BlockPos> blend) {
        return place(level, name, data, origin, rotation, blend, BlockLog.OFF);
    }

    /** Records the changed blocks in {@code log} */
    public static Placed place(ServerLevel level, String name, PrefabStructure data, BlockPos origin, Rotation rotation,
                               @Nullable Predicate<BlockPos> blend, BlockLog log) {
        PlacementJob job = new PlacementJob(level, name, data, origin, rotation, blend, log, 0, p -> {});
        // result() is read only after runAll(), so the returned Placed reflects every step the job
        // ran.
        job.runAll();
        return job.result();
    }

    /** Places the blocks of one layer for columns {@code x0} to {@code x1}, full blocks first */
    static void placeLayer(ServerLevel level, PrefabStructure s, BlockPos origin, Rotation rotation,
                           int y, int x0, int x1, @Nullable Drape drape, BlockLog log, @Nullable LongList besides) {
        // This first pass runs before anything in the layer is written, so foreign() sees the
        // world as it was. Every other position is remembered in the log before it can change.
        LongOpenHashSet kept = new LongOpenHashSet();
        for (int x = x0; x < x1; x++) {
            for (int z = 0; z < s.sizeZ; z++) {
                if (s.isDefined(x, y, z)) {
                    BlockPos p = at(origin, rotation, x, y, z, drape);
                    if (foreign(level, p)) kept.add(p.asLong());
                    else log.remember(level, p);
                }
            }
        }
        // Two passes over the same cells: blocks that count as full are written first, then the
        // rest, so partial blocks in this layer are set after the solid blocks around them.
        for (boolean full : new boolean[] {true, false}) {
            for (int x = x0; x < x1; x++) {
                for (int z = 0; z < s.sizeZ; z++) {
                    BlockState t = s.get(x, y, z);
                    BlockState b = t;
                    // The drape may swap the block or return null, and null skips the cell.
                    if (b != null && drape != null) b = drape.block(b, x, y, z);
                    // A block counts as full when its shape is static and its collision box fills
                    // the whole cube. It is tested against an empty getter so nearby blocks cannot
                    // change the answer.
                    if (b != null && full == (!b.getBlock().hasDynamicShape()
                            && b.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))) {
                        BlockPos p = at(origin, rotation, x, y, z, drape);
                        // keepsTree is given the template block t, not the draped one, along with
                        // what stands at the position now.
                        if (drape != null && drape.keepsTree(t, level.getBlockState(p), x, y, z)) continue;
                        if (kept.contains(p.asLong())) continue;
                        BlockState placed = b.rotate(level, p, rotation);
                        // UPDATE_KNOWN_SHAPE stops neighbouring blocks from updating their shapes
                        // during the write.
                        level.setBlock(p, placed, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        log.wrote(p, placed);
                        // A position is collected when the drape turned the template block into a
                        // different block that is neither air nor ground.
                        if (besides != null && (t == null || t.getBlock() != b.getBlock())
                                && !b.isAir() && !TerrainBlender.ground(b)) besides.add(p.asLong());
                    }
                }
            }
        }
    }

    /** Whether {@code p} holds a block entity that is not natural and should be left alone */
    static boolean foreign(Level level, BlockPos p) {
        BlockEntity be = level.getBlockEntity(p);
        // A position with no block entity is not foreign, and block entities tagged as natural may
        // be overwritten.
        return be != null && !be.getBlockState().is(ModTags.NATURAL_BLOCK_ENTITIES);
    }

    static BlockPos at(BlockPos origin, Rotation rotation, int x, int y, int z, @Nullable Drape drape) {
        BlockPos p = PlacementMath.toWorld(origin, rotation, x, y, z);
        // Each column is lifted by its own drape offset. With offset 2 at (x, z), cell y = 5 lands
        // two blocks above where toWorld puts it.
        return drape == null ? p : p.above(drape.offset(x, z));
    }

    static int fillFoundation(ServerLevel level, PrefabStructure s, BlockPos origin, Rotation rotation,
                              int lx, @Nullable Drape drape, BlockLog log) {
        return foundation(level, s, origin, rotation, lx, drape, (p, b) -> log.set(level, p, b, Block.UPDATE_CLIENTS));
    }

    /** Deepest fill under a column */
    private static final int MAX_FOUNDATION = 24;

    /** Fills under the columns at {@code lx}, passing each position and block to {@code out}. A column stops at the first solid block, the world bottom, or after {@link #MAX_FOUNDATION} blocks. Returns how many blocks were filled */
    public static int foundation(Level level, PrefabStructure s, BlockPos origin, Rotation rotation,
                                 int lx, @Nullable Drape drape, BiConsumer<BlockPos, BlockState> out) {
        return foundation(level, s, origin, rotation, lx, drape, null, out);
    }

    /** As above; {@code cleared} marks positions that count as gaps even when solid */
    static int foundation(Level level, PrefabStructure s, BlockPos origin, Rotation rotation,
                          int lx, @Nullable Drape drape, @Nullable Predicate<BlockPos> cleared,
                          BiConsumer<BlockPos, BlockState> out) {
        int filled = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < s.sizeZ; lz++) {
            BlockState top = s.get(lx, s.groundY, lz);
            // Without a drape, a column whose ground-level cell is empty or air gets no
            // foundation.
            if (drape == null && (top == null || top.isAir())) continue;
            int ly = s.groundY - 1;
            while (ly >= 0 && s.isDefined(lx, ly, lz)) ly--;
            // ly moves down from groundY - 1 while cells are defined. With groundY 3 and cells 2
            // and 1 defined but 0 not, ly stops at 0 and bottom is cell 1.
            BlockState bottom = s.get(lx, ly + 1, lz);
            if (drape != null && (bottom == null || bottom.isAir())) continue;
            if (drape != null && drape.noFoundation(lx, lz)) continue;
            BlockState posts = drape == null ? null : drape.fill(lx, lz);
            // w is the position of the first undefined cell below that run, so depth 0 lies just
            // under the lowest defined block.
            BlockPos w = at(origin, rotation, lx, ly, lz, drape);
            int lift = drape == null ? 0 : drape.offset(lx, lz);
            for (int depth = 0; depth < MAX_FOUNDATION; depth++) {
                m.set(w.getX(), w.getY() - depth, w.getZ());
                // The loop stops at the minimum build height, so that layer is never written.
                if (m.getY() <= level.getMinBuildHeight()) break;
                BlockState cur = level.getBlockState(m);
                // Air, replaceable blocks and fluids count as gaps. With a drape, leaves and cocoa
                // count as gaps too, so the fill reaches past them.
                boolean gap = cur.isAir() || cur.canBeReplaced() || !cur.getFluidState().isEmpty()
                        || (drape != null && (cur.is(BlockTags.LEAVES) || cur.getBlock() instanceof CocoaBlock))
                        || (cleared != null && cleared.test(m));
                if (!gap) break;
                // The height passed is relative to ground level. With groundY 3, ly 0, lift 2 and
                // depth 1 it is -2.
                boolean shows = drape != null && drape.belowNeighbour(lx, lz, ly - s.groundY + lift - depth);
                BlockState soil = drape == null ? Blocks.DIRT.defaultBlockState() : drape.profile.under();
                // Posts win, then wall where the column shows beside a neighbour, then soil for
                // the top four blocks and stone below. shows can only be true when a drape exists.
                out.accept(m, posts != null ? posts : shows ? drape.wall
                        : depth < 4 ? soil : Blocks.STONE.defaultBlockState());
                filled++;
            }
        }
        // The count covers every column at this lx and matches the number of calls made to out.
        return filled;
    }

}
