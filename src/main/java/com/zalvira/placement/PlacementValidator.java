/*
 * Checks whether a prefab structure can be placed at a given origin and rotation, and collects
 * every finding into one ValidationResult. validate runs the steps in order: world height bounds,
 * loaded chunks, a drape plan, then terrain checks (site with a drape, terrain without one). It
 * then scans the written volume for blockers and for overlapping generated structures, and checks
 * the dig for mines. Height or chunk failures return at once with a single problem, while later
 * checks keep adding problems, warnings, confirmations and info to the same result. A small
 * synchronized cache of mine plans is shared across calls.
 */
package com.zalvira.placement;

import com.zalvira.config.PrefabConfig;
import com.zalvira.gen.Site;
import com.zalvira.gen.proc.MinePlan;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.util.ModTags;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * Runs {@link PlacementRules} against a world position: checks the terrain under the footprint against
 * the structure's ground line, liquids, block entities and player-built blocks in the written volume,
 * overlapping generated structures and, for mines, the dig volume. Gathers hard problems, warnings,
 * confirmations and info into a {@link ValidationResult}.
 */
public final class PlacementValidator {
    /** Share of footprint columns that may rise or drop beyond the allowed limits. */
    private static final double COLUMN_TOLERANCE = 0.04;

    /**
     * Static-only utility, never instantiated.
     */
    private PlacementValidator() {}

    /** Validate a placement. */
    public static ValidationResult validate(Level level, PlacementRules house, PrefabStructure s, BlockPos origin, Rotation rotation) {
        // Early returns hand back this result carrying one problem, so later checks never run on
        // an out-of-range or unloaded box.
        ValidationResult result = new ValidationResult();
        // box is the rotated structure's world-space bounds, and ground is the world y of its
        // ground line.
        BoundingBox box = PlacementMath.worldBox(s, origin, rotation);
        int ground = PlacementMath.groundLevel(s, origin);

        // The bottommost world layer itself is refused, not just positions below it.
        if (box.minY() <= level.getMinBuildHeight())
            return result.problem(Component.translatable("placement.zalvira.problem.too_low"));
        // The maximum build height is exclusive, so the box's top must stay strictly below it.
        if (box.maxY() >= level.getMaxBuildHeight())
            return result.problem(Component.translatable("placement.zalvira.problem.too_high"));

        // Every chunk the box touches must be loaded; missing terrain must never count as valid.
        for (int cx = SectionPos.blockToSectionCoord(box.minX()); cx <= SectionPos.blockToSectionCoord(box.maxX()); cx++)
            for (int cz = SectionPos.blockToSectionCoord(box.minZ()); cz <= SectionPos.blockToSectionCoord(box.maxZ()); cz++)
                if (!level.hasChunk(cx, cz))
                    return result.problem(Component.translatable("placement.zalvira.problem.unloaded"));

        // Null means no drape: the footprint is written at its template heights. The result keeps
        // the plan either way.
        Drape drape = Drape.plan(level, s, origin, rotation);
        result.drape(drape);
        // With a drape, cells shift vertically by per-column offsets, so the blocker scan widens
        // the box by 16 blocks up and down to reach shifted cells.
        BoundingBox written = drape == null ? box
                : new BoundingBox(box.minX(), box.minY() - 16, box.minZ(), box.maxX(), box.maxY() + 16, box.maxZ());

        // Exactly one terrain pass runs: site judges draped builds against earthwork budgets, and
        // terrain judges undraped builds by rise and drop.
        if (drape != null) site(level, house, s, origin, rotation, drape, result);
        else terrain(level, house, s, origin, rotation, result, ground);

        // Block entities and player-built blocks inside the write volume.
        List<BlockPos> blockEntities = new ArrayList<>();
        List<BlockPos> protectedBlocks = new ArrayList<>();
        // Same chunk range as box; the written volume differs only vertically.
        for (int cx = SectionPos.blockToSectionCoord(box.minX()); cx <= SectionPos.blockToSectionCoord(box.maxX()); cx++)
            for (int cz = SectionPos.blockToSectionCoord(box.minZ()); cz <= SectionPos.blockToSectionCoord(box.maxZ()); cz++) {
                LevelChunk chunk = level.getChunk(cx, cz);

                // A block entity counts only if it lies in the written volume, the placement
                // actually writes that cell, and its state is not tagged as natural.
                for (var e : chunk.getBlockEntities().entrySet()) {
                    BlockPos p = e.getKey();
                    if (written.isInside(p) && writes(s, origin, rotation, drape, p)
                            && !e.getValue().getBlockState().is(ModTags.NATURAL_BLOCK_ENTITIES))
                        blockEntities.add(p.immutable());
                }

                // Player-built blocks: only sections in range that may hold them are scanned cell by cell.
                for (int i = 0; i < chunk.getSections().length; i++) {
                    LevelChunkSection section = chunk.getSections()[i];
                    // Missing or all-air sections cannot hold protected blocks.
                    if (section == null || section.hasOnlyAir()) continue;
                    // sy is the section's lowest block y.
                    int sy = SectionPos.sectionToBlockCoord(level.getSectionYFromSectionIndex(i));
                    // Skips sections wholly outside the written y range. For example, sy = 64
                    // covers 64..79 and is skipped when written.minY is 80.
                    if (sy + 15 < written.minY() || sy > written.maxY()) continue;
                    // Palette pre-check; a false result means no protected state can occur
                    // anywhere in the section, so the 4096-cell loop is skipped.
                    if (!section.maybeHas(st -> st.is(ModTags.PROTECTED_BUILDS))) continue;
                    // World x and z of the chunk's minimum corner.
                    int bx = SectionPos.sectionToBlockCoord(cx), bz = SectionPos.sectionToBlockCoord(cz);
                    for (int y = 0; y < 16; y++)
                        for (int z = 0; z < 16; z++)
                            for (int x = 0; x < 16; x++) {
                                int wx = bx + x, wy = sy + y, wz = bz + z;
                                if (written.isInside(wx, wy, wz) && section.getBlockState(x, y, z).is(ModTags.PROTECTED_BUILDS)) {
                                    BlockPos p = new BlockPos(wx, wy, wz);
                                    // A fresh BlockPos is stored per hit, so entries stay
                                    // distinct.
                                    if (writes(s, origin, rotation, drape, p)) protectedBlocks.add(p);
                                }
                            }
                }
            }
        // Block entities have no tolerance: a single one is a hard problem. inTheWay sorts the
        // list in place before it is passed to blockers.
        if (!blockEntities.isEmpty())
            result.problem(inTheWay(level, Component.translatable("placement.zalvira.problem.block_entities", blockEntities.size()),
                    blockEntities))
                    .blockers(blockEntities);
        // Protected blocks are tolerated up to the configured count (default 6), so with the
        // default, 7 blocks make a problem.
        if (protectedBlocks.size() > PrefabConfig.get(PrefabConfig.PROTECTED_BLOCK_TOLERANCE, 6))
            result.problem(inTheWay(level, Component.translatable("placement.zalvira.problem.player_blocks", protectedBlocks.size()),
                    protectedBlocks)).blockers(protectedBlocks);

        // Structure data is read only on a server level and only while the overlap setting is on
        // (default true).
        if (level instanceof ServerLevel server && PrefabConfig.get(PrefabConfig.BLOCK_STRUCTURE_OVERLAP, true)) {
            // Only the part from just below the ground line up counts: structures wholly underground
            // are not in the way.
            Set<String> names = overlappingStructures(server, box, ground - 2);
            if (!names.isEmpty())
                result.problem(Component.translatable("placement.zalvira.problem.structure", String.join(", ", names)));
        }

        // Mine volume: the dig is destructive, so it scans its own volume and reports through warnings,
        // confirmations and info instead of sharing the standard pass.
        if (s.mine != null && PrefabConfig.get(PrefabConfig.DEEP_MINES, true) && result.valid())
            validateMine(level, s, origin, rotation, result);
        return result;
    }

    /** Validation for a build with a drape: liquids, burial and earthwork against the site's budgets. */
    private static void site(Level level, PlacementRules house, PrefabStructure s, BlockPos origin, Rotation rotation, Drape drape, ValidationResult result) {
        // Recomputed here; the same value validate computed from s and origin.
        int ground = PlacementMath.groundLevel(s, origin);
        int columns = 0, building = 0, water = 0, lava = 0, below = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < s.sizeX; lx++)
            for (int lz = 0; lz < s.sizeZ; lz++) {
                // Only columns with a defined cell on the ground line are judged; others take no
                // part in any count or budget.
                if (!s.isDefined(lx, s.groundY, lz)) continue;
                columns++;
                // building separates columns under the building itself from surrounding ground.
                // Water is judged only for building columns.
                boolean home = drape.building(lx, lz);
                if (home) building++;
                int land = drape.land(lx, lz);
                // Integer.MIN_VALUE marks a column with no land value. A negative value under the
                // building adds to below, which later raises the foundation warning.
                if (home && land != Integer.MIN_VALUE && land < 0) below++;
                BlockPos w = PlacementMath.toWorld(origin, rotation, lx, s.groundY, lz);
                // The column's judged ground height after the drape's vertical shift.
                int here = ground + drape.offset(lx, lz);
                // Checks from 2 above to 2 below the shifted ground. Solid or air cells are passed
                // over, and the first liquid found decides the column, then the scan stops.
                for (int y = here + 2; y >= here - 2; y--) {
                    FluidState fluid = level.getBlockState(m.set(w.getX(), y, w.getZ())).getFluidState();
                    if (fluid.isEmpty()) continue;
                    if (fluid.is(FluidTags.LAVA)) lava++;
                    else if (home) {
                        // Water under the building counts only when it reaches `deep` blocks down.
                        int deep = s.posts == null ? 2 : 4;
                        int column = 1;
                        while (column < deep && !level.getFluidState(m.set(w.getX(), y - column, w.getZ())).isEmpty())
                            column++;
                        if (column >= deep) water++;
                    }
                    break;
                }
            }
        // No defined ground columns means nothing to judge, and no warnings either.
        if (columns == 0) return;
        if (lava > 0)
            result.problem(Component.translatable("placement.zalvira.problem.lava"));
        // Water is measured against building columns only. With 50 building columns and a
        // tolerance of 0.1, a sixth water column is a problem, reported as 12 percent.
        if (building > 0 && water > building * house.waterTolerance())
            result.problem(Component.translatable("placement.zalvira.problem.water",
                    Math.round(100.0 * water / building)));
        if (drape.buried) result.problem(Component.translatable("placement.zalvira.problem.buried"));

        // Earthwork verdict: each cost against its budget, the worst overrun first.
        Drape.SiteCost c = drape.cost;
        Site g = s.site;
        // earthwork is a percentage of the judged column count. For example, 200 columns at 30
        // give a volume budget of 60.
        long budget = (long) columns * s.earthwork / 100;
        // Each row is {cost, budget, key index}. The third element travels with the row through
        // sorting, so each message stays matched to its numbers. The wall budget is also a
        // percentage of columns.
        long[][] over = {
                {c.raise(), g.gardenRaise(), 0}, {c.cut(), g.gardenCut(), 1},
                {c.apronRaise(), g.apronRaise(), 2}, {c.apronCut(), g.apronCut(), 3},
                {c.reliefUp(), s.embed, 4}, {c.reliefDown(), s.drop, 5},
                {c.walls(), (long) g.walls() * columns / 100, 6},
                {c.volume(), budget, 7}};
        // Sorts by cost-to-budget ratio in thousandths, highest first, with a zero budget treated
        // as 1. For example, {90, 60} scores 1500 and comes before {5, 4} at 1250.
        Arrays.sort(over, (a, b) -> Long.compare(b[0] * 1000 / Math.max(1, b[1]), a[0] * 1000 / Math.max(1, a[1])));
        // Indexed by each row's third element. Raise and cut rows map to shared messages, and both
        // relief rows share one.
        String[] keys = {"site_raise", "site_cut", "site_plinth", "site_cut", "site_relief", "site_relief", "site_walls", "earthwork"};
        for (long[] o : over)
            if (o[0] > o[1]) {
                result.problem(Component.translatable("placement.zalvira.problem." + keys[(int) o[2]], o[0], o[1]));
                if (o[2] == 7) {
                    // Moving to flatter ground is often the cheapest way out; a spot is offered only
                    // when it scores well under the current one.
                    long flatter = budget * 100 / Math.max(1, drape.earth);
                    Component move = moveTo(level, s, origin, rotation, flatter);
                    if (move != null) result.problem(move);
                }
            }
        // Any earth moved at all raises this warning, even within budget.
        if (drape.earth > 0) result.warning(Component.translatable("placement.zalvira.warning.clears_terrain"));
        if (below > 0) result.warning(Component.translatable("placement.zalvira.warning.foundation"));
    }

    /**
     * A nearby spot with flatter ground: the four horizontal directions at 8 and 16 blocks, the
     * flattest winning if its spread is under the current spread scaled by the needed percentage
     * (at most 80%). Null when no spot qualifies.
     */
    @Nullable
    private static Component moveTo(Level level, PrefabStructure s, BlockPos origin, Rotation rotation, long flatter) {
        // here <= 0 means a perfectly flat site or an unloaded sample; either way there is no
        // advice to give.
        long here = spread(level, s, origin, rotation, 0, 0);
        if (here <= 0) return null;
        Direction best = null;
        int bestDist = 0;
        // Starting threshold capped at 80 percent. For example, here 200 with flatter 40 gives 80;
        // with flatter 95 the cap gives 160. The comparison is strict, so a spot must beat it.
        long bestSpread = here * Math.min(80, flatter) / 100;
        // Close shifts first, so on a tie the nearer spot wins.
        for (int d : new int[] {8, 16})
            for (var dir : Direction.Plane.HORIZONTAL) {
                // Shifts are along world axes and are applied after rotation, so a direction name
                // refers to the world, not the structure.
                long spread = spread(level, s, origin, rotation, dir.getStepX() * d, dir.getStepZ() * d);
                // A shift that reaches an unloaded chunk is skipped, not penalised.
                if (spread < 0) continue;
                if (spread < bestSpread) { bestSpread = spread; best = dir; bestDist = d; }
            }
        return best == null ? null : Component.translatable("placement.zalvira.problem.earthwork_try",
                bestDist, Component.translatable("placement.zalvira.dir." + best.getName()));
    }

    /** Summed height drift from the median ground under the site, sampled every third column; -1 if any sample is unloaded. */
    private static long spread(Level level, PrefabStructure s, BlockPos origin, Rotation rotation, int dx, int dz) {
        List<Integer> heights = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Samples every third local column from 0, including undefined ones, at local y 0, so it
        // measures raw ground under the whole rectangle.
        for (int x = 0; x < s.sizeX; x += 3)
            for (int z = 0; z < s.sizeZ; z += 3) {
                BlockPos w = PlacementMath.toWorld(origin, rotation, x, 0, z).offset(dx, 0, dz);
                // Returns -1 as soon as any sample lies in an unloaded chunk, so a partly loaded
                // site never scores.
                if (!level.hasChunk(SectionPos.blockToSectionCoord(w.getX()), SectionPos.blockToSectionCoord(w.getZ())))
                    return -1;
                heights.add(Drape.groundAt(level, w.getX(), w.getZ(), m));
            }
        if (heights.isEmpty()) return -1;
        List<Integer> sorted = new ArrayList<>(heights);
        sorted.sort(null);
        // For even counts this takes the upper median. For example, [60, 62, 63, 70] gives 63, and
        // the sum is 3 + 1 + 0 + 7 = 11.
        int mid = sorted.get(sorted.size() / 2);
        long sum = 0;
        for (int h : heights) sum += Math.abs(h - mid);
        return sum;
    }

    /** Terrain checks for a build without a drape: rise, drop and liquids per footprint column. */
    private static void terrain(Level level, PlacementRules house, PrefabStructure s, BlockPos origin, Rotation rotation,
                                ValidationResult result, int ground) {
        Drape drape = null;
        int columns = 0, tooHigh = 0, tooLow = 0, water = 0, lava = 0, maxRise = 0, maxDrop = 0, cleared = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < s.sizeX; lx++)
            for (int lz = 0; lz < s.sizeZ; lz++) {
                if (!s.isDefined(lx, s.groundY, lz)) continue;
                columns++;
                BlockPos w = PlacementMath.toWorld(origin, rotation, lx, s.groundY, lz);
                int here = ground + (drape == null ? 0 : drape.offset(lx, lz));
                // Scan down from the surface, capped just above the allowed rise, to just below the allowed drop.
                int top = Math.min(level.getHeight(Heightmap.Types.WORLD_SURFACE, w.getX(), w.getZ()) - 1, here + house.maxRise() + 2);
                // With maxDrop 2 and here 64 the scan ends at 61, one below the allowed drop.
                int floor = here - house.maxDrop() - 1;
                // Sentinel meaning no solid ground or liquid was found in range.
                int top2 = Integer.MIN_VALUE;
                boolean inLiquid = false;
                for (int y = top; y >= floor; y--) {
                    m.set(w.getX(), y, w.getZ());
                    BlockState state = level.getBlockState(m);
                    FluidState fluid = state.getFluidState();
                    if (!fluid.isEmpty()) {
                        // Liquids end the scan; water only counts at or near the ground line.
                        if (fluid.is(FluidTags.LAVA)) lava++;
                        else if (y >= here - 1) water++;
                        inLiquid = true;
                        top2 = y;
                        break;
                    }
                    // Air and replaceable blocks are not ground, so the scan continues below them.
                    if (state.isAir() || state.canBeReplaced()) continue;
                    // Foliage is never foundation.
                    if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) continue;
                    top2 = y;
                    break;
                }
                // A liquid column has no ground to compare against.
                if (inLiquid) continue;
                // Nothing solid down to floor: the column counts as too low, and the recorded drop
                // is the limit plus one.
                if (top2 == Integer.MIN_VALUE) { tooLow++; maxDrop = Math.max(maxDrop, house.maxDrop() + 1); }
                else {
                    // For example, top2 66 with here 64 is a rise of 2: the column needs clearing,
                    // and it is too high only if maxRise is below 2. Since the scan starts at most
                    // maxRise + 2 above, the rise shown never exceeds that.
                    int diff = top2 - here;
                    if (diff > house.maxRise()) tooHigh++;
                    if (diff > 0) { maxRise = Math.max(maxRise, diff); cleared++; }
                    if (diff < -house.maxDrop()) tooLow++;
                    if (diff < 0) maxDrop = Math.max(maxDrop, -diff);
                }
            }
        if (columns <= 0) return;
        if (lava > 0) result.problem(Component.translatable("placement.zalvira.problem.lava"));
        // Unlike site, water here is measured against all judged columns.
        if (water > columns * house.waterTolerance()) result.problem(Component.translatable("placement.zalvira.problem.water", Math.round(100.0 * water / columns)));
        // 4 percent of columns, so with 100 columns a fifth offending column is a problem.
        if (tooHigh > columns * COLUMN_TOLERANCE)
            result.problem(Component.translatable("placement.zalvira.problem.terrain_rises", maxRise, house.maxRise()));
        if (tooLow > columns * COLUMN_TOLERANCE)
            result.problem(Component.translatable("placement.zalvira.problem.terrain_drops", house.maxDrop()));
        if (cleared > 0) result.warning(Component.translatable("placement.zalvira.warning.clears_terrain"));
        // The foundation warning appears only when drops exist but stay within tolerance; a
        // refused drop gives the problem instead.
        if (maxDrop > 0 && tooLow <= columns * COLUMN_TOLERANCE) result.warning(Component.translatable("placement.zalvira.warning.foundation"));
    }

    /**
     * Names of the generated structures with a piece inside the box, counting only the part from
     * {@code minY} up.
     */
    private static Set<String> overlappingStructures(ServerLevel level, BoundingBox box, int minY) {
        // The vertical clip applies only to intersection tests; chunks are still enumerated across
        // the full box.
        BoundingBox above = new BoundingBox(box.minX(), Math.max(minY, box.minY()),
                box.minZ(), box.maxX(), box.maxY(), box.maxZ());
        Set<String> names = new LinkedHashSet<>();
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);

        for (int cx = SectionPos.blockToSectionCoord(box.minX()); cx <= SectionPos.blockToSectionCoord(box.maxX()); cx++)
            for (int cz = SectionPos.blockToSectionCoord(box.minZ()); cz <= SectionPos.blockToSectionCoord(box.maxZ()); cz++) {
                // Structure references are held per chunk, so any y at the chunk's corner finds
                // them.
                BlockPos corner = new BlockPos(SectionPos.sectionToBlockCoord(cx), 0, SectionPos.sectionToBlockCoord(cz));
                Map<Structure, LongSet> refs = level.structureManager().getAllStructuresAt(corner);
                // Resolves each referenced structure's starts and tests their pieces against the
                // clipped box.
                for (var e : refs.entrySet()) level.structureManager().fillStartsForStructure(e.getKey(), e.getValue(), start -> {
                    // Skips invalid starts, so placeholder references add no names.
                    if (!start.isValid()) return;
                    for (StructurePiece piece : start.getPieces()) {
                        if (piece.getBoundingBox().intersects(above)) {
                            ResourceLocation key = registry.getKey(e.getKey());
                            // The registry path with underscores shown as spaces, or "?" when
                            // unregistered. The LinkedHashSet drops duplicates from neighbouring
                            // chunks and keeps discovery order.
                            names.add(key == null ? "?" : key.getPath().replace('_', ' '));
                            // One intersecting piece is enough to name the structure, so the rest
                            // of that start is skipped.
                            return;
                        }
                    }
                });
            }
        return names;
    }

    /** Call the first thing in the way by name and coordinates — a bare count sends nobody anywhere. */
    private static Component inTheWay(Level level, Component headline, List<BlockPos> cells) {
        // Sorts the caller's list in place by BlockPos's natural order, so the named cell and any
        // later use of the list see the same order. The list must not be empty.
        cells.sort(null);
        BlockPos p = cells.get(0);
        // Copies the headline so the passed component itself is left unchanged.
        return headline.copy().append(" ").append(Component.translatable("placement.zalvira.problem.first_at",
                level.getBlockState(p).getBlock().getName(), p.getX(), p.getY(), p.getZ()));
    }

    /**
     * Does the placement write this block? Only blocks it writes count as in the way. With a drape it
     * answers from the resolved written layer, shifted by the drape's offset; without one, from the
     * defined footprint.
     */
    private static boolean writes(PrefabStructure s, BlockPos origin, Rotation rotation, @Nullable Drape drape, BlockPos p) {
        // Maps the world cell back into template coordinates under the same rotation.
        BlockPos local = PlacementMath.toLocal(origin, rotation, p);
        int x = local.getX(), z = local.getZ();
        // Cells outside the template rectangle are never written.
        if (x < 0 || z < 0 || x >= s.sizeX || z >= s.sizeZ) return false;
        // Without a drape, a cell is written exactly when the template defines it.
        if (drape == null) return s.isDefined(x, local.getY(), z);
        // Undoes the column's drape shift to find which template cell lands at this world y.
        int y = local.getY() - drape.offset(x, z);
        BlockState b = s.get(x, y, z);
        // Null from drape.block means the drape leaves that template cell out.
        return b != null && drape.block(b, x, y, z) != null;
    }

    // --- Deep mines: separate, confirmation-level resolution ---

    /** Dig plans keyed by structure, anchor and target floor; a small access-ordered cache. */
    private static final Map<String, MinePlan> PLANS = new LinkedHashMap<String, MinePlan>(8, 0.75f, true) {
        // Access order plus this override evicts the least recently used plan once a seventh is
        // added.
        @Override protected boolean removeEldestEntry(Map.Entry<String, MinePlan> e) { return size() > 6; }
    };

    /**
     * Builds or reuses the dig plan. The key combines structure id, anchor y and the target floor
     * found from the level, so a different floor yields a new plan.
     */
    public static MinePlan minePlan(Level level, PrefabStructure s, BlockPos origin) {
        int anchor = origin.getY() + s.mine.y();
        String key = s.id + "|" + anchor + "|" + MineExcavator.targetFloor(level, anchor);
        // The lock is needed because access-ordered get reorders the map, so even lookups modify
        // it.
        synchronized (PLANS) {
            MinePlan plan = PLANS.get(key);
            if (plan == null) { plan = MineExcavator.plan(level, s, origin); PLANS.put(key, plan); }
            return plan;
        }
    }

    /**
     * Mine checks: unbreakable blocks, block entities and player builds in the dig, and generated
     * structures it cuts into. Apart from an unloaded chunk, these are reported as info, warnings and
     * confirmations rather than hard problems.
     */
    private static void validateMine(Level level, PrefabStructure s, BlockPos origin, Rotation rotation, ValidationResult result) {
        MinePlan plan = minePlan(level, s, origin);
        if (plan == null) return;
        int containers = 0, built = 0, unbreakable = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (var op : plan.ops) {
            // Cells the template itself fills are skipped, so only dig-only cells are judged.
            if (MineExcavator.templateCell(s, op.x(), op.y(), op.z())) continue;
            BlockPos w = PlacementMath.toWorld(origin, rotation, op.x(), op.y(), op.z());
            // Cells at or below the minimum build height are not examined.
            if (w.getY() <= level.getMinBuildHeight()) continue;
            // An unloaded dig cell is the mine's only hard problem and ends the mine checks at
            // once.
            if (!level.hasChunk(SectionPos.blockToSectionCoord(w.getX()), SectionPos.blockToSectionCoord(w.getZ()))) {
                result.problem(Component.translatable("placement.zalvira.problem.unloaded")); return;
            }
            m.set(w);
            BlockState st = level.getBlockState(m);
            if (st.isAir()) continue;
            // Shell cells only matter where they would replace a replaceable block or a liquid.
            if (op.kind() == MinePlan.Kind.SHELL && !st.canBeReplaced() && st.getFluidState().isEmpty()) continue;
            // A negative destroy speed marks an unbreakable block. Shell cells are excluded from
            // that count because they are not dug out.
            if (op.kind() != MinePlan.Kind.SHELL && st.getDestroySpeed(level, m) < 0) unbreakable++;
            // else-if means a cell counts once: a non-natural block entity takes precedence over a
            // protected build tag.
            if (level.getBlockEntity(m) != null && !st.is(ModTags.NATURAL_BLOCK_ENTITIES)) containers++;
            else if (st.is(ModTags.PROTECTED_BUILDS)) built++;
        }
        // The world position of the plan's bottom cell, reported with the depth as info.
        BlockPos bottom = PlacementMath.toWorld(origin, rotation, plan.spec.x(), plan.bottomY, plan.spec.z());
        result.info(Component.translatable("placement.zalvira.info.mine", bottom.getY(), plan.depth));
        if (unbreakable > 0) result.warning(Component.translatable("placement.zalvira.warning.mine_unbreakable", unbreakable));
        if (containers > 0) result.confirm(Component.translatable("placement.zalvira.confirm.mine_containers", containers));
        // Shares the house's protected-block tolerance and its default of 6, but here an excess
        // needs confirmation instead of being refused.
        if (built > PrefabConfig.get(PrefabConfig.PROTECTED_BLOCK_TOLERANCE, 6))
            result.confirm(Component.translatable("placement.zalvira.confirm.mine_builds", built));
        if (level instanceof ServerLevel server) {
            BoundingBox mb = mineBox(plan, origin, rotation);
            // Passes the mine box's own minY, so the whole dig depth counts, unlike the house
            // check.
            Set<String> names = overlappingStructures(server, mb, mb.minY());
            // Underground structures a mine naturally cuts into need no confirmation.
            names.removeIf(n -> n.contains("mineshaft") || n.contains("buried") || n.contains("geode"));
            if (!names.isEmpty()) result.confirm(Component.translatable("placement.zalvira.confirm.mine_structure",
                    String.join(", ", names)));
        }
    }

    /** The dig's bounding box in world space, for overlap scans. */
    public static BoundingBox mineBox(MinePlan plan, BlockPos origin, Rotation rotation) {
        BlockPos a = PlacementMath.toWorld(origin, rotation, plan.minX, plan.minY, plan.minZ);
        BlockPos b = PlacementMath.toWorld(origin, rotation, plan.maxX, plan.maxY, plan.maxZ);
        // Rotation can swap which corner is smaller, so fromCorners orders them into a valid box.
        return BoundingBox.fromCorners(a, b);
    }
}
