/*
 * Plans and carries out the removal of trees, leaves and hanging plants around a house placement.
 * plan reads a box of the world into a dense array of block kinds and floods touching wood into
 * trees. It marks the cells the house, its foundation and its cellar replace, and the zones it
 * needs kept open. From these it decides which trees are felled, which leaves are trimmed and
 * which leaves and hangers would decay, and returns them as sorted packed positions. apply removes
 * those cells in batches. sweep runs after the house is built, re-reads the same box and uses the
 * bit sets plan kept, all indexed by that box, to remove what lost its support.
 */
package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;
import com.zalvira.util.ModTags;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.ints.Int2ByteOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Plans which trees, leaves and hanging plants around a placed house are
 * removed, and removes them.
 *
 * <ul>
 *   <li><b>Fell:</b> whole trees that stand in the house, on its paths or in
 *       front of the main door, if they are small enough, fully inside the
 *       region, touch no guarded block and may be edited.</li>
 *   <li><b>Trim:</b> leaves in the zones the house and its paths need.</li>
 *   <li><b>Decay:</b> leaves that lose their last log within six blocks, and
 *       vines, cocoa, bee nests and snow whose support goes.</li>
 * </ul>
 */
public final class Clearing {
    public static final int ROOF = 2;
    /**
     * Used by the door target in targets, which aims at floor + BAND + 1 there, one block above
     * the door's own y.
     */
    public static final int BAND = 1;
    public static final int FOOT = 2;
    /**
     * Headroom over paths and landings: those columns are zoned from one above the walking level
     * up to walk + HEAD, so three blocks.
     */
    public static final int HEAD = 3;
    /** Share of a crown that, once cut, makes the whole tree go. */
    public static final double TRIM = 1.0 / 3;

    /** Largest tree, in wood blocks, that may be felled. */
    static final int MAX_TREE = 1024;
    /** Share of view rays that must be clear before no more trees are felled
     * for the view. */
    static final double VIEW = 0.75;
    /** Most trees felled for the view. */
    static final int VIEW_TREES = 6;
    /** Most wood blocks felled for the view. */
    static final int VIEW_LOGS = 1200;
    /** Horizontal margin around the house; {@link #SMALL_MARGIN} is used
     * when the region would hold more than {@link #MAX_CELLS} cells. */
    static final int MARGIN = 12;
    static final int SMALL_MARGIN = 8;
    /** Margin kept around the eye and every route column. */
    static final int AROUND = 8;
    /**
     * Example: a 20 by 20 box with MARGIN gives 44 * 44 = 1936 columns, and a house of height 10
     * with groundY 1 spans 66 layers (ground - 20 to ground + 45), so 127,776 cells, well below
     * this limit.
     */
    static final int MAX_CELLS = 2_500_000;

    /**
     * Has no bounds or bit sets, so sweep returns 0 on it at once, and apply has no cells to
     * visit.
     */
    public static final Clearing EMPTY = new Clearing(
            new long[0], List.of(), 0, 0, false, -1, null, List.of(),
            null, null, null, null, null);

    /** World block positions to clear, packed and sorted. */
    public final long[] cells;
    /** Bounding box of each felled tree. */
    public final List<BoundingBox> felled;
    /**
     * Number of trees finally felled, whether they had to go or were felled for the view.
     */
    public final int trees;
    /**
     * Number of zoned leaves that were actually cleared; leaves that go only through decay are not
     * counted.
     */
    public final int trimmed;
    /** A tree had to go but could not be felled. */
    public final boolean oversized;
    /** Percent of view rays that are clear, or -1 without a main door. */
    public final int view;
    /** Where the view check looks from. */
    @Nullable
    public final double[] eye;
    /**
     * End points of the view rays; empty when there is no main door or no drape.
     */
    public final List<double[]> targets;
    /**
     * Region box as {x0, y0, z0, x1, y1, z1}, inclusive. sweep rebuilds a Region from it, so the
     * bit sets below line up index for index.
     */
    @Nullable
    private final int[] bounds;
    /**
     * Leaves that were within six of a log before any change.
     */
    @Nullable
    private final BitSet held;
    /**
     * Cells that held a plain log when planned; sweep treats any other log it finds as belonging
     * to the house.
     */
    @Nullable
    private final BitSet natural;
    /**
     * Cells the house replaces plus every cell marked for clearing.
     */
    @Nullable
    private final BitSet changed;
    /**
     * Vines, cocoa, nests and snow present when planned.
     */
    @Nullable
    private final BitSet hung;

    private Clearing(long[] cells, List<BoundingBox> felled, int trees, int trimmed,
                     boolean oversized, int view, @Nullable double[] eye,
                     List<double[]> targets, @Nullable int[] bounds, @Nullable BitSet held,
                     @Nullable BitSet natural, @Nullable BitSet changed, @Nullable BitSet hung) {
        this.cells = cells;
        this.felled = felled;
        this.trees = trees;
        this.trimmed = trimmed;
        this.oversized = oversized;
        this.view = view;
        this.eye = eye;
        this.targets = targets;
        this.bounds = bounds;
        this.held = held;
        this.natural = natural;
        this.changed = changed;
        this.hung = hung;
    }

    /**
     * The order matters: LOG through CAP is tested as a range (k >= LOG && k <= CAP) to mean any
     * tree block, leaves included. All values stay non-negative, because the per-state cache uses
     * -1 to mean not yet classified.
     */
    private static final byte NONE = 0, LOG = 1, LEAF = 2, STEM = 3, CAP = 4, VINE = 5, COCOA = 6, NEST = 7,
            SNOW = 8, GUARD = 9;

    /** Classifies a block for clearing. Stripped logs count as nothing;
     * protected builds and block entities that are not natural are
     * {@code GUARD}, which keeps a touching tree standing. */
    static byte kind(BlockState st) {
        if (st.isAir()) return NONE;
        var b = st.getBlock();
        if (st.is(BlockTags.LOGS)) {
            var id = BuiltInRegistries.BLOCK.getKey(b);
            // Logs whose registry path begins with stripped_ become NONE, so they never join a
            // tree and never hold leaves in the distance flood.
            return id != null && id.getPath().startsWith("stripped_") ? NONE : LOG;
        }
        // Persistent leaves never decay, so they are not part of a tree.
        if (st.is(BlockTags.LEAVES))
            return st.hasProperty(LeavesBlock.PERSISTENT) && st.getValue(LeavesBlock.PERSISTENT)
                    ? NONE : LEAF;
        if (b == Blocks.MUSHROOM_STEM) return STEM;
        if (b instanceof HugeMushroomBlock) return CAP;
        if (b instanceof VineBlock) return VINE;
        if (b instanceof CocoaBlock) return COCOA;
        if (b == Blocks.BEE_NEST) return NEST;
        if (b instanceof SnowLayerBlock) return SNOW;
        // && binds tighter than ||, so a block is GUARD when it carries the protected tag, or when
        // it has a block entity that is not tagged as natural.
        return st.is(ModTags.PROTECTED_BUILDS) || st.hasBlockEntity()
                && !st.is(ModTags.NATURAL_BLOCK_ENTITIES) ? GUARD : NONE;
    }

    /**
     * Dense copy of a box of the world, one byte of kind per block. Indices run x fastest, then z,
     * then y, so ascending index order is bottom layer first. cx0, cz0 and cxs describe the chunk
     * grid that loaded covers.
     */
    private static final class Region {
        final int x0, y0, z0, x1, y1, z1, sx, sy, sz, n, cx0, cz0, cxs;
        final byte[] kind;
        final boolean[] loaded;
        /** Leaves on the region's rim, with their stored distance. */
        final IntArrayList edge = new IntArrayList();
        final ByteArrayList edgeDistance = new ByteArrayList();
        final IntArrayList wood = new IntArrayList();
        final IntArrayList leaves = new IntArrayList();
        final IntArrayList hangs = new IntArrayList();

        Region(int[] b) {
            x0 = b[0];
            y0 = b[1];
            z0 = b[2];
            x1 = b[3];
            y1 = b[4];
            z1 = b[5];
            sx = x1 - x0 + 1;
            sy = y1 - y0 + 1;
            sz = z1 - z0 + 1;
            // Plan picks the margin so the unwidened box stays near MAX_CELLS; widening around the
            // eye and the routes can make it larger.
            n = sx * sy * sz;
            kind = new byte[n];
            // The shift is a floor division by 16 for negative coordinates as well, so x0 = -5
            // lies in chunk -1.
            cx0 = x0 >> 4;
            cz0 = z0 >> 4;
            cxs = (x1 >> 4) - cx0 + 1;
            loaded = new boolean[cxs * ((z1 >> 4) - cz0 + 1)];
        }

        int idx(int x, int y, int z) {
            // Example: with x0 = y0 = z0 = 0, sx = 10 and sz = 8, the block (3, 2, 1) maps to (2 *
            // 8 + 1) * 10 + 3 = 173; x(173) = 3, z(173) = 17 % 8 = 1 and y(173) = 173 / 80 = 2
            // undo it.
            return ((y - y0) * sz + (z - z0)) * sx + (x - x0);
        }

        boolean inside(int x, int y, int z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
        }

        int x(int i) {
            return x0 + i % sx;
        }

        int z(int i) {
            return z0 + i / sx % sz;
        }

        int y(int i) {
            return y0 + i / (sx * sz);
        }

        /**
         * Positions outside the region count as not loaded.
         */
        boolean loaded(int x, int z) {
            return x >= x0 && x <= x1 && z >= z0 && z <= z1
                    && loaded[((z >> 4) - cz0) * cxs + (x >> 4) - cx0];
        }

        /** Classifies every block of the region from the loaded chunks.
         * Sections whose palette holds nothing of interest are skipped. */
        void read(Level level) {
            // Classification is cached per state; a palette has few states.
            var known = new Reference2ByteOpenHashMap<BlockState>();
            // -1 marks a state that has not yet been classified.
            known.defaultReturnValue((byte) -1);
            // Passed to maybeHas so that a section whose palette holds no clearable or guarded
            // state is skipped without visiting its blocks.
            var wanted = (java.util.function.Predicate<BlockState>)
                    s -> kindOf(known, s) != NONE;
            for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
                for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                    // getChunkNow does not load chunks; an absent chunk leaves its cells NONE and
                    // its loaded flag false, which holds and sweep then treat with caution.
                    var c = level.getChunkSource().getChunkNow(cx, cz);
                    if (c == null) continue;
                    loaded[(cz - cz0) * cxs + cx - cx0] = true;
                    var sections = c.getSections();
                    // Clips this chunk's column range to the region.
                    int ax = Math.max(x0, cx << 4), bx = Math.min(x1, (cx << 4) + 15);
                    int az = Math.max(z0, cz << 4), bz = Math.min(z1, (cz << 4) + 15);
                    for (int i = y0 >> 4; i <= y1 >> 4; i++) {
                        // Section y numbers outside the level's section array are skipped.
                        int si = c.getSectionIndexFromSectionY(i);
                        if (si < 0 || si >= sections.length) continue;
                        var s = sections[si];
                        if (s.hasOnlyAir() || !s.maybeHas(wanted)) continue;
                        // Neighbouring blocks often share a state, so the last state and its kind
                        // are remembered to save a map lookup.
                        BlockState prev = null;
                        byte bk = NONE;
                        for (int y = Math.max(y0, i << 4); y <= Math.min(y1, (i << 4) + 15); y++) {
                            for (int z = az; z <= bz; z++) {
                                for (int x = ax; x <= bx; x++) {
                                    var st = s.getBlockState(x & 15, y & 15, z & 15);
                                    if (st.isAir()) continue;
                                    if (st != prev) {
                                        prev = st;
                                        bk = kindOf(known, st);
                                    }
                                    byte k = bk;
                                    if (k == NONE) continue;
                                    int j = idx(x, y, z);
                                    kind[j] = k;
                                    // A rim leaf's stored distance stands in
                                    // for the logs outside the region.
                                    if (k == LEAF && (x == x0 || x == x1 || z == z0 || z == z1
                                            || y == y0 || y == y1)
                                            && st.hasProperty(LeavesBlock.DISTANCE)) {
                                        edge.add(j);
                                        edgeDistance.add((byte) (int) st.getValue(LeavesBlock.DISTANCE));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Filled in ascending index order, so each list runs bottom layer first; hangers and
            // sweep walk hangs backwards to go top down.
            for (int i = 0; i < n; i++) {
                byte k = kind[i];
                if (k == NONE) continue;
                if (k == LOG || k == STEM || k == CAP) wood.add(i);
                else if (k == LEAF) leaves.add(i);
                else if (k != GUARD) hangs.add(i);
            }
        }

        private static byte kindOf(Reference2ByteOpenHashMap<BlockState> known, BlockState st) {
            byte k = known.getByte(st);
            if (k < 0) {
                k = kind(st);
                known.put(st, k);
            }
            return k;
        }
    }

    /**
     * Each leaf's distance to the nearest log through leaves, as leaf decay
     * counts it; 7 means none within six. Rim leaves start from their stored
     * distance. Logs in {@code noLog} and leaves in {@code noLeaf} count as
     * absent. If {@code label} is given, each leaf takes the label of the log
     * it was reached from.
     */
    private static byte[] distance(Region r, @Nullable BitSet noLog,
                                   @Nullable BitSet noLeaf, @Nullable int[] label) {
        // A bucketed breadth-first flood: at[k] holds cells reached at distance k, so each bucket
        // is finished before the next and the first distance written is the smallest. Only logs
        // seed it and only leaves are entered, so a log never passes distance on.
        byte[] d = new byte[r.n];
        Arrays.fill(d, (byte) 7);
        var at = new IntArrayList[7];
        for (int i = 0; i < 7; i++) at[i] = new IntArrayList();
        for (int i = 0; i < r.wood.size(); i++) {
            int j = r.wood.getInt(i);
            if (r.kind[j] != LOG || noLog != null && noLog.get(j)) continue;
            d[j] = 0;
            at[0].add(j);
        }
        for (int i = 0; i < r.edge.size(); i++) {
            int j = r.edge.getInt(i), v = r.edgeDistance.getByte(i);
            // A rim leaf seeds only a stored distance between 1 and 6 that beats what it already
            // has, and leaves masked by noLeaf are not seeded; the log it stands for lies outside,
            // so the leaf stays unlabeled.
            if (v < 1 || v >= 7 || v >= d[j] || noLeaf != null && noLeaf.get(j)) continue;
            d[j] = (byte) v;
            at[v].add(j);
        }
        int layer = r.sx * r.sz;
        // Index offsets for +x, -x, +z, -z, +y and -y; the checks below stop a step from wrapping
        // onto the next row or layer.
        int[] step = {1, -1, r.sx, -r.sx, layer, -layer};
        for (int k = 0; k < 6; k++) {
            var q = at[k];
            for (int h = 0; h < q.size(); h++) {
                int i = q.getInt(h);
                // Skips stale entries. Example: a rim leaf seeded at 3 that a log two steps away
                // later reaches at 2 is still listed in at[3], but d now reads 2.
                if (d[i] != k) continue;
                int x = i % r.sx, z = i / r.sx % r.sz, y = i / layer;
                for (int s = 0; s < 6; s++) {
                    if (s == 0 && x == r.sx - 1 || s == 1 && x == 0
                            || s == 2 && z == r.sz - 1 || s == 3 && z == 0
                            || s == 4 && y == r.sy - 1 || s == 5 && y == 0)
                        continue;
                    int j = i + step[s];
                    // A cell already at k + 1 or less is left alone, so a leaf keeps the label of
                    // the first log to reach it.
                    if (d[j] <= k + 1 || r.kind[j] != LEAF || noLeaf != null && noLeaf.get(j))
                        continue;
                    d[j] = (byte) (k + 1);
                    if (label != null) label[j] = label[i];
                    at[k + 1].add(j);
                }
            }
        }
        return d;
    }

    /**
     * One connected body of wood. label holds id + 1, so 0 means no tree. edge means some block
     * touched the region boundary, guarded that one touched a GUARD block, must that the tree has
     * to go and fell that it is chosen for felling. crown counts the leaves labeled to it and cut
     * those it loses.
     */
    private static final class Tree {
        final int id;
        final boolean mushroom;
        final IntArrayList cells = new IntArrayList();
        boolean edge, guarded, must, fell;
        /** Y of the lowest wood block. */
        int minY = Integer.MAX_VALUE;
        int crown, cut;
        int bx0 = Integer.MAX_VALUE, by0 = Integer.MAX_VALUE, bz0 = Integer.MAX_VALUE;
        int bx1 = Integer.MIN_VALUE, by1 = Integer.MIN_VALUE, bz1 = Integer.MIN_VALUE;

        Tree(int id, boolean mushroom) {
            this.id = id;
            this.mushroom = mushroom;
        }

        void grow(int x, int y, int z) {
            bx0 = Math.min(bx0, x);
            by0 = Math.min(by0, y);
            bz0 = Math.min(bz0, z);
            bx1 = Math.max(bx1, x);
            by1 = Math.max(by1, y);
            bz1 = Math.max(bz1, z);
        }
    }

    /**
     * Working state shared by plan, hangers and corridor. gone holds the cells the house and its
     * foundation replace, trim the zoned leaves and clear the final removal set. lot is the
     * house's world box, not a Drape.Lot. The single mutable position m is reused by may and
     * holds.
     */
    private static final class Work {
        final Region r;
        final byte[] kind;
        final int[] label;
        final List<Tree> trees = new ArrayList<>();
        final BitSet gone, trim, clear;
        final BoundingBox lot;
        @Nullable
        final java.util.function.Predicate<BlockPos> mayEdit;
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        PrefabStructure s;
        Drape drape;
        BlockPos origin;
        /** Footprint cell of each region column, or -1. */
        int[] tcol;

        Work(Region r, BoundingBox lot, @Nullable java.util.function.Predicate<BlockPos> mayEdit) {
            this.r = r;
            kind = r.kind;
            label = new int[r.n];
            gone = new BitSet(r.n);
            trim = new BitSet(r.n);
            clear = new BitSet(r.n);
            this.lot = lot;
            this.mayEdit = mayEdit;
        }

        /**
         * Wood anywhere in a zone marks its whole tree as needing to go; leaves are only trimmed;
         * other kinds are ignored. It relies on every wood cell being labeled, so it is only
         * called after the trees are grouped.
         */
        void zone(int i) {
            byte k = kind[i];
            if (k == LOG || k == STEM || k == CAP) trees.get(label[i] - 1).must = true;
            else if (k == LEAF) trim.set(i);
        }

        /** Zones one column from {@code from} to {@code to}, clipped to the
         * region. */
        void zone(int x, int z, int from, int to) {
            if (x < r.x0 || x > r.x1 || z < r.z0 || z > r.z1) return;
            for (int y = Math.max(from, r.y0); y <= Math.min(to, r.y1); y++) zone(r.idx(x, y, z));
        }

        /** Inside the house's own box every cell may be edited; elsewhere
         * {@code mayEdit} decides. */
        boolean may(int i) {
            // Only x and z decide the house-box test; mayEdit receives the full position.
            int x = r.x(i), z = r.z(i);
            if (mayEdit == null || x >= lot.minX() && x <= lot.maxX()
                    && z >= lot.minZ() && z <= lot.maxZ()) return true;
            return mayEdit.test(m.set(x, r.y(i), z));
        }

        /** Cleared, or replaced by the house. */
        boolean gone(int i) {
            return clear.get(i) || gone.get(i);
        }

        /** Whether the block at x, y, z can still hold something attached on
         * face {@code d} once the house is placed. */
        boolean holds(Level level, int x, int y, int z, Direction d) {
            // Outside the region or in an unloaded chunk nothing is known, so the block is assumed
            // to still hold.
            if (!r.inside(x, y, z) || !r.loaded(x, z)) return true;
            if (gone(r.idx(x, y, z))) return false;
            var now = level.getBlockState(m.set(x, y, z));
            // Under the footprint, test the block the house will put there.
            int t = tcol[(z - r.z0) * r.sx + x - r.x0];
            if (t >= 0) {
                // Footprint cells are numbered tz * sizeX + tx.
                int tx = t % s.sizeX, tz = t / s.sizeX;
                // Structure-local height of y, after the drape's vertical offset for that column.
                int ty = y - origin.getY() - Clearing.off(drape, tx, tz);
                var tb = ty < 0 || ty >= s.sizeY ? null : s.get(tx, ty, tz);
                // If the drape keeps the existing tree block there, the current state stays and is
                // tested below.
                var b = tb == null ? null
                        : drape == null ? tb
                        : drape.keepsTree(tb, now, tx, ty, tz) ? null : drape.block(tb, tx, ty, tz);
                // m still holds x, y, z from the getBlockState call above.
                if (b != null) return MultifaceBlock.canAttachTo(level, d, m, b);
            }
            return MultifaceBlock.canAttachTo(level, d, m, now);
        }
    }

    private static int off(@Nullable Drape drape, int x, int z) {
        return drape == null ? 0 : drape.offset(x, z);
    }

    private static boolean onPath(@Nullable Drape drape, PrefabStructure s, int x, int z) {
        // Without a drape, a path is a footprint cell whose drape value is 2.
        return drape == null ? s.drape[z * s.sizeX + x] == 2 : drape.isPath(x, z);
    }

    /**
     * Builds the full clearing for one placement; returns EMPTY when neither a drape nor structure
     * drape data exists.
     */
    public static Clearing plan(Level level, PrefabStructure s, BlockPos origin, Rotation rot,
                                @Nullable Drape drape, PathOut.Plan paths,
                                @Nullable java.util.function.Predicate<BlockPos> mayEdit) {
        if (drape == null && s.drape == null) return EMPTY;
        var lot = drape == null ? Drape.Lot.of(s) : drape.lot();
        int sx = s.sizeX, sz = s.sizeZ;
        int ground = PlacementMath.groundLevel(s, origin), oy = origin.getY();
        var box = PlacementMath.worldBox(s, origin, rot);
        var m = new BlockPos.MutableBlockPos();
        // door: x, y, z, out direction (2D data value), outside x, z
        int[] door = null;
        if (drape != null) {
            var md = drape.mainDoor();
            if (md != null)
                door = new int[]{md.x(), md.y(), md.z(), md.out().get2DDataValue(),
                        md.outX(), md.outZ()};
        } else if (lot.main >= 0) {
            int[] d = lot.doors.get(lot.main);
            // A lot door entry keeps the footprint cell in d[0], the direction in d[1] and x, y, z
            // in d[2..4]. Example: with sx = 10 and d[0] = 37 the outside cell is (7, 3).
            door = new int[]{d[2], d[3], d[4], d[1], d[0] % sx, d[0] / sx};
        }
        // The eye and the view rays need the drape's paths, so without a drape there is neither.
        double[] eye = door != null && drape != null
                ? eye(level, s, origin, rot, drape, door, paths, ground, m) : null;
        // Vertical extent: below the ground for foundations, above the house
        // for crowns, and up to the eye if it stands higher.
        int y0 = Math.max(level.getMinBuildHeight(), ground - 16 - 4);
        int y1 = Math.min(level.getMaxBuildHeight() - 1,
                ground + s.sizeY - s.groundY + 36);
        if (eye != null) y1 = Math.min(level.getMaxBuildHeight() - 1, Math.max(y1, (int) eye[1] + 2));
        // Use the smaller margin when the full one would exceed the cell budget.
        int margin = (long) (box.getXSpan() + 2 * MARGIN) * (box.getZSpan() + 2 * MARGIN)
                * (y1 - y0 + 1) > MAX_CELLS ? SMALL_MARGIN : MARGIN;
        // The margin is added on x and z only; the vertical extent is already fixed.
        int[] bounds = {box.minX() - margin, y0, box.minZ() - margin,
                box.maxX() + margin, y1, box.maxZ() + margin};
        // Widen so the eye and every route column lie well inside.
        if (eye != null) widen(bounds, (int) Math.floor(eye[0]), (int) Math.floor(eye[2]), AROUND);
        // Every route column gets AROUND blocks of room on x and z, so trees beside the route are
        // read in full.
        for (var route : paths.routes())
            for (var c : route.columns()) widen(bounds, c.getX(), c.getZ(), AROUND);
        var r = new Region(bounds);
        r.read(level);
        var w = new Work(r, box, mayEdit);
        var kind = r.kind;
        var label = w.label;
        // World column of each footprint cell, and the reverse map.
        int[] wx = new int[sx * sz], wz = new int[sx * sz];
        // Precondition: the footprint lies inside the region, which the margin of at least
        // SMALL_MARGIN ensures, so every index written here is in range.
        int[] tcol = new int[r.sx * r.sz];
        Arrays.fill(tcol, -1);
        for (int tx = 0; tx < sx; tx++)
            for (int tz = 0; tz < sz; tz++) {
                var p = PlacementMath.toWorld(origin, rot, tx, 0, tz);
                int t = tz * sx + tx;
                wx[t] = p.getX();
                wz[t] = p.getZ();
                tcol[(p.getZ() - r.z0) * r.sx + p.getX() - r.x0] = t;
            }
        w.s = s;
        w.drape = drape;
        w.origin = origin;
        w.tcol = tcol;
        // Group touching logs (or mushroom stems and caps) into trees. A tree
        // reaching the region's edge or touching a guarded block is marked.
        var queue = new IntArrayList();
        // Flood fills over all 26 neighbours. Logs join only logs, and stems and caps join only
        // each other, so a log touching a mushroom stays in a separate tree. Seeds come from the
        // wood list in index order, so each tree's first cell is its lowest-index block, on its
        // lowest layer. Any neighbour outside the region, above or below included, sets edge.
        for (int n = 0; n < r.wood.size(); n++) {
            int i0 = r.wood.getInt(n);
            byte k0 = kind[i0];
            if (label[i0] != 0) continue;
            var t = new Tree(w.trees.size(), k0 != LOG);
            w.trees.add(t);
            label[i0] = t.id + 1;
            queue.clear();
            queue.add(i0);
            for (int h = 0; h < queue.size(); h++) {
                int c = queue.getInt(h), x = r.x(c), y = r.y(c), z = r.z(c);
                t.cells.add(c);
                t.minY = Math.min(t.minY, y);
                t.grow(x, y, z);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            int px = x + dx, py = y + dy, pz = z + dz;
                            if (!r.inside(px, py, pz)) {
                                t.edge = true;
                                continue;
                            }
                            int j = r.idx(px, py, pz);
                            byte kj = kind[j];
                            if (kj == GUARD) t.guarded = true;
                            else if (label[j] == 0 && (t.mushroom ? kj == STEM || kj == CAP : kj == LOG)) {
                                label[j] = t.id + 1;
                                queue.add(j);
                            }
                        }
            }
        }
        // Leaf distances before any change; also labels each leaf with its tree.
        byte[] before = distance(r, null, null, label);
        // Crown size and full bounding box of each tree.
        for (int i = 0; i < r.leaves.size(); i++) {
            // Leaves seeded from the rim, and those reached only through them, keep label 0 and
            // belong to no crown. Leaves widen the tree's box, so a felled tree's box covers its
            // crown.
            int n = r.leaves.getInt(i);
            if (label[n] == 0) continue;
            var t = w.trees.get(label[n] - 1);
            t.crown++;
            t.grow(r.x(n), r.y(n), r.z(n));
        }
        var gone = w.gone;
        // Cells the house itself will replace.
        for (int t = 0; t < sx * sz; t++) {
            // A cell is replaced when the structure has a block there and either there is no
            // drape, or the drape does not keep the existing block and yields a block of its own.
            // NONE and GUARD cells are never marked.
            int tx = t % sx, tz = t / sx, off = off(drape, tx, tz);
            for (int ty = 0; ty < s.sizeY; ty++) {
                int y = oy + ty + off;
                if (y < r.y0 || y > r.y1) continue;
                int i = r.idx(wx[t], y, wz[t]);
                byte k = kind[i];
                if (k == NONE || k == GUARD) continue;
                var b = s.get(tx, ty, tz);
                if (b != null && (drape == null
                        || !drape.keeps(b, k == LEAF || k == CAP, k == LOG || k == STEM, tx, ty, tz)
                        && drape.block(b, tx, ty, tz) != null))
                    gone.set(i);
            }
        }
        // Every block the foundation writes inside the region is marked as replaced.
        for (int lx = 0; lx < sx; lx++) PrefabPlacer.foundation(level, s, origin, rot, lx, drape,
                (pos, st) -> {
                    if (r.inside(pos.getX(), pos.getY(), pos.getZ()))
                        gone.set(r.idx(pos.getX(), pos.getY(), pos.getZ()));
                });
        // Cellar cells lie at y relative to ground, not to the origin.
        if (drape != null) for (var c : drape.cellar()) {
            var p = PlacementMath.toWorld(origin, rot, c.x(), 0, c.z());
            if (r.inside(p.getX(), ground + c.y(), p.getZ()))
                gone.set(r.idx(p.getX(), ground + c.y(), p.getZ()));
        }
        // Zones: the building volume, the space under neighbouring roofs, and
        // headroom over paths and landings.
        for (int t = 0; t < sx * sz; t++) {
            // Building cells are zoned from their bottom up to two above their top; the other
            // cells take the roof and path zones below.
            int tx = t % sx, tz = t / sx, off = off(drape, tx, tz), walk = ground + off;
            if (lot.building[t])
                w.zone(wx[t], wz[t], oy + lot.bottom[t] + off, oy + lot.top[t] + 2 + off);
            else {
                // Highest roof among the neighbouring building cells.
                int roof = Integer.MIN_VALUE;
                // Example: oy 64, a neighbouring top of 8 and offset 0 give roof 73, so the column
                // is zoned from walk + 1 up to 73.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        int ax = tx + dx, az = tz + dz;
                        if (ax >= 0 && az >= 0 && ax < sx && az < sz && lot.building[az * sx + ax])
                            roof = Math.max(roof, oy + lot.top[az * sx + ax] + off(drape, ax, az) + 1);
                    }
                if (roof != Integer.MIN_VALUE) w.zone(wx[t], wz[t], walk + 1, roof);
                if (onPath(drape, s, tx, tz) || lot.landing[t])
                    w.zone(wx[t], wz[t], walk + 1, walk + HEAD);
            }
        }
        // Route headroom; route columns also decide which outside trees must go.
        var routeCols = new LongOpenHashSet();
        // Columns are packed with y = 0 so they can be matched by x and z alone.
        for (var route : paths.routes()) {
            for (var c : route.columns()) routeCols.add(BlockPos.asLong(c.getX(), 0, c.getZ()));
            for (var h : route.headroom()) w.zone(h.getX(), h.getZ(), h.getY(), h.getY());
        }
        // Headroom in front of the main door.
        if (door != null) {
            // Zones a rectangle 4 deep and 5 wide in front of the door, 20 columns. Each column
            // runs from the lower to four above the higher of the door floor and the walk;
            // example: floor 65 and walk 66 give 65 to 70.
            var out = Direction.from2DDataValue(door[3]);
            var side = out.getClockWise();
            int floor = oy + door[1] + off(drape, door[0], door[2]);
            for (int k = 0; k <= 3; k++) for (int a = -2; a <= 2; a++) {
                int tx = door[4] + out.getStepX() * k + side.getStepX() * a;
                int tz = door[5] + out.getStepZ() * k + side.getStepZ() * a;
                // Outside the footprint the door floor stands in for the walk.
                var p = PlacementMath.toWorld(origin, rot, tx, 0, tz);
                // Inside the footprint the walk is one above the ground there, after the drape
                // offset.
                int walk = tx < 0 || tz < 0 || tx >= sx || tz >= sz
                        ? floor : ground + off(drape, tx, tz) + 1;
                w.zone(p.getX(), p.getZ(), Math.min(floor, walk),
                        Math.max(floor, walk) + 4);
            }
        }
        // Wood the house replaces takes its whole tree with it.
        for (int i = gone.nextSetBit(0); i >= 0; i = gone.nextSetBit(i + 1))
            if (kind[i] == LOG || kind[i] == STEM || kind[i] == CAP) w.zone(i);
        // Only blocks on the tree's lowest layer are tested. Because the loop skips once must is
        // true, the tree must go when any one of them qualifies.
        for (var t : w.trees) {
            for (var it = t.cells.iterator(); it.hasNext(); ) {
                int c = it.next();
                if (t.must || r.y(c) != t.minY) continue;
                int x = r.x(c), z = r.z(c), tc = tcol[(z - r.z0) * r.sx + x - r.x0];
                // A base on the footprint must go near the building, on a
                // path or landing, or where the drape places a trunk; outside
                // it, only on a route column.
                if (tc >= 0) {
                    int tx = tc % sx, tz = tc / sx;
                    // Without a drape, any base on the footprint must go.
                    t.must = drape == null || lot.dist[tc] <= 2 || drape.isPath(tx, tz)
                            || lot.landing[tc] || !lot.building[tc] && !drape.kept(tx, tz)
                            && drape.trunk(tx, tz);
                } else t.must = routeCols.contains(BlockPos.asLong(x, 0, z));
            }
        }
        // Count the crown leaves each tree loses.
        for (int i = 0; i < r.leaves.size(); i++) {
            // Counts leaves that are zoned for trimming or replaced by the house against the tree
            // they are labeled with.
            int n = r.leaves.getInt(i);
            if (label[n] != 0 && (w.trim.get(n) || gone.get(n)))
                w.trees.get(label[n] - 1).cut++;
        }
        // A tree losing more than TRIM of its crown goes as well.
        boolean oversized = false;
        // Example: a crown of 30 leaves with 11 cut exceeds 30 * TRIM = 10, so the tree goes.
        // Mushrooms are never taken for a cut crown. A tree that must go but cannot be felled
        // stands and raises oversized.
        for (var t : w.trees) {
            if (!t.mushroom && t.cut > t.crown * TRIM) t.must = true;
            if (!t.must) continue;
            if (fellable(w, t)) t.fell = true;
            else oversized = true;
        }
        // View rays from the eye to the door front, felling trees in the way.
        var targets = door == null || drape == null
                ? List.<double[]>of() : targets(s, origin, rot, drape, lot, door);
        // corridor may mark more trees as felled; it runs after the must-fell pass so trees
        // already felled no longer block a ray.
        int view = door == null || drape == null
                ? -1 : corridor(w, lot, door, origin, rot, eye, targets, tcol);
        var clear = w.clear;
        int felledTrees = 0;
        var boxes = new ArrayList<BoundingBox>();
        // Only wood is cleared here; the felled crown is removed below once its leaves are found
        // to lose their logs.
        for (var t : w.trees) {
            if (!t.fell) continue;
            felledTrees++;
            for (var it = t.cells.iterator(); it.hasNext(); ) clear.set(it.next());
            boxes.add(new BoundingBox(t.bx0, t.by0, t.bz0, t.bx1, t.by1, t.bz1));
        }
        int trimmed = 0;
        // Skips leaves the house replaces, leaves already cleared and cells that may not be
        // edited.
        for (int i = w.trim.nextSetBit(0); i >= 0; i = w.trim.nextSetBit(i + 1)) {
            if (gone.get(i) || clear.get(i) || !w.may(i)) continue;
            clear.set(i);
            trimmed++;
        }
        // Foundation cells that become free once the clearing is done.
        for (int lx = 0; lx < sx; lx++) PrefabPlacer.foundation(level, s, origin, rot, lx, drape,
                pos -> r.inside(pos.getX(), pos.getY(), pos.getZ())
                        && clear.get(r.idx(pos.getX(), pos.getY(), pos.getZ())),
                (pos, st) -> {
                    // The foundation pass is run again with a test that reports cleared cells;
                    // what it writes there is added to the replaced cells.
                    if (r.inside(pos.getX(), pos.getY(), pos.getZ()))
                        gone.set(r.idx(pos.getX(), pos.getY(), pos.getZ()));
                });
        // Removed cells act both as missing logs and as missing leaves in the second distance
        // flood.
        var changed = (BitSet) gone.clone();
        changed.or(clear);
        byte[] after = distance(r, changed, changed, null);
        var held = new BitSet(r.n);
        var natural = new BitSet(r.n);
        // Only plain logs are recorded; stems and caps are not, so in sweep they count as the
        // house's.
        for (int i = 0; i < r.wood.size(); i++)
            if (kind[r.wood.getInt(i)] == LOG) natural.set(r.wood.getInt(i));
        // Leaves that were held by a log and no longer are would decay; clear them.
        for (int i = 0; i < r.leaves.size(); i++) {
            int j = r.leaves.getInt(i);
            // Example: a leaf at 3 before and 7 after would decay, so it is cleared, unless it is
            // itself replaced or cleared or may not be edited. Leaves at 7 before were never held
            // and are left alone.
            if (before[j] > 6) continue;
            held.set(j);
            if (after[j] <= 6 || changed.get(j) || !w.may(j)) continue;
            clear.set(j);
        }
        // Runs after decay so that vines and cocoa on decaying leaves see their support gone.
        hangers(level, w);
        // One packed position for each cleared cell.
        long[] cells = new long[clear.cardinality()];
        int c = 0;
        for (int i = clear.nextSetBit(0); i >= 0; i = clear.nextSetBit(i + 1))
            cells[c++] = BlockPos.asLong(r.x(i), r.y(i), r.z(i));
        // apply walks this array by cursor, so its order is the removal order.
        Arrays.sort(cells);
        // Adds the decayed leaves and hangers cleared since the clone, so sweep knows every cell
        // that changed.
        changed.or(clear);
        var hung = new BitSet(r.n);
        // Recorded so that sweep counts only hangers that existed when planned.
        for (int i = 0; i < r.hangs.size(); i++) hung.set(r.hangs.getInt(i));
        return new Clearing(cells,
                List.copyOf(boxes), felledTrees, trimmed, oversized, view, eye,
                targets, bounds, held, natural, changed, hung);
    }

    /**
     * Widens only x and z; y is left as it is.
     */
    private static void widen(int[] b, int x, int z, int by) {
        b[0] = Math.min(b[0], x - by);
        b[2] = Math.min(b[2], z - by);
        b[3] = Math.max(b[3], x + by);
        b[5] = Math.max(b[5], z + by);
    }

    /**
     * A tree is fellable only if it lies fully inside the region, touches no GUARD block, has at
     * most MAX_TREE wood blocks and every one of them may be edited.
     */
    private static boolean fellable(Work w, Tree t) {
        if (t.edge || t.guarded || t.cells.size() > MAX_TREE) return false;
        for (var it = t.cells.iterator(); it.hasNext(); )
            if (!w.may(it.next())) return false;
        return true;
    }

    /**
     * Clears hanging blocks that lose their support: a vine when none of its
     * faces is held any more, cocoa when its log goes, a bee nest when any
     * neighbouring tree block goes, and snow when the block below goes.
     * Vines are walked top down so a vine that keeps only some faces passes
     * them on to the vine below.
     */
    private static void hangers(Level level, Work w) {
        // hangs is in ascending index order, so walking it backwards visits higher layers first
        // and each vine is decided after the vine above it.
        var r = w.r;
        byte[] kind = r.kind;
        // Face masks of vines that stay with fewer faces than they had: bits 0 to 3 for the
        // horizontal faces by 2D data value, bit 4 for the top.
        var faces = new Int2ByteOpenHashMap();
        var m = new BlockPos.MutableBlockPos();
        // Blocks already replaced or cleared, and blocks that may not be edited, are left as they
        // are.
        for (int n = r.hangs.size() - 1; n >= 0; n--) {
            int i = r.hangs.getInt(n);
            byte k = kind[i];
            if (w.gone(i) || !w.may(i)) continue;
            int x = r.x(i), y = r.y(i), z = r.z(i);
            boolean goes;
            if (k == VINE) {
                int up = r.inside(x, y + 1, z) ? r.idx(x, y + 1, z) : -1;
                // Only a vine under something gone or under a vine that lost faces, or beside a
                // gone block, is looked at again.
                boolean near = up >= 0 && (w.gone(up) || faces.containsKey(up));
                for (var d : Direction.Plane.HORIZONTAL)
                    near |= r.inside(x + d.getStepX(), y, z + d.getStepZ())
                            && w.gone(r.idx(x + d.getStepX(), y, z + d.getStepZ()));
                if (!near) continue;
                var st = level.getBlockState(m.set(x, y, z));
                if (!(st.getBlock() instanceof VineBlock)) continue;
                // The vine above, if it is still there; its faces can carry this vine's faces.
                var above = up >= 0 && kind[up] == VINE && !w.gone(up)
                        ? level.getBlockState(m.set(x, y + 1, z)) : null;
                int mask = 0, had = 0;
                if (st.getValue(VineBlock.UP)) {
                    had |= 1 << 4;
                    if (w.holds(level, x, y + 1, z, Direction.UP)) mask |= 1 << 4;
                }
                for (var d : Direction.Plane.HORIZONTAL) {
                    if (!st.getValue(VineBlock.getPropertyForFace(d))) continue;
                    int bit = 1 << d.get2DDataValue();
                    had |= bit;
                    // A face stays if its wall holds, if there is nothing
                    // known above, or if the vine above keeps the same face.
                    boolean ok = w.holds(level, x + d.getStepX(), y, z + d.getStepZ(), d)
                            || up < 0
                            || above != null && (faces.containsKey(up)
                            ? (faces.get(up) & bit) != 0
                            : above.getBlock() instanceof VineBlock
                            && above.getValue(VineBlock.getPropertyForFace(d)));
                    // Example: a vine with faces north and up whose north wall goes but whose
                    // block above holds keeps mask 16; it stays, and its reduced mask is recorded
                    // for the vine below.
                    if (ok) mask |= bit;
                }
                // A vine with no face left is cleared; being cleared counts as gone, so the vine
                // below then loses its top.
                goes = mask == 0;
                // Only a reduced mask is stored, so containsKey tells later vines that this one
                // changed.
                if (!goes && mask != had) faces.put(i, (byte) mask);
            } else if (k == COCOA) {
                // The facing points at the block the cocoa hangs on; without the property north is
                // assumed.
                var f = level.getBlockState(m.set(x, y, z))
                        .getOptionalValue(CocoaBlock.FACING).orElse(Direction.NORTH);
                // The gone helper counts only tree blocks, so cocoa whose support is some other
                // block never goes here.
                goes = gone(w, x + f.getStepX(), y, z + f.getStepZ());
            } else if (k == NEST) {
                goes = false;
                // A nest goes when any of its six neighbours is a tree block that goes.
                for (var d : Direction.values())
                    goes |= gone(w, x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
            } else {
                // Only snow reaches this branch; it goes when the tree block under it goes.
                goes = gone(w, x, y - 1, z);
            }
            if (goes) w.clear.set(i);
        }
    }

    /**
     * True only for a log, leaf, stem or cap inside the region that is replaced or cleared.
     */
    private static boolean gone(Work w, int x, int y, int z) {
        // Nothing outside the region is removed.
        if (!w.r.inside(x, y, z)) return false;
        int j = w.r.idx(x, y, z), k = w.kind[j];
        return k >= LOG && k <= CAP && w.gone(j);
    }

    /**
     * Picks where the view check stands: near the first route that joins the door's path, or
     * straight out from the door.
     */
    private static double[] eye(Level level, PrefabStructure s, BlockPos origin, Rotation rot,
                                Drape drape, int[] door, PathOut.Plan paths, int ground,
                                BlockPos.MutableBlockPos m) {
        int sx = s.sizeX, sz = s.sizeZ;
        var out = Direction.from2DDataValue(door[3]);
        var side = out.getClockWise();
        // Path cells connected to the area in front of the main door.
        var main = new BitSet(sx * sz);
        // Seeds the flood with the path cells in the same 4 by 5 area in front of the door that
        // plan zones, then spreads over four-neighbour path cells in the footprint.
        var queue = new IntArrayList();
        for (int k = 0; k <= 3; k++)
            for (int a = -2; a <= 2; a++) {
                int tx = door[4] + out.getStepX() * k + side.getStepX() * a;
                int tz = door[5] + out.getStepZ() * k + side.getStepZ() * a;
                if (tx < 0 || tz < 0 || tx >= sx || tz >= sz || !drape.isPath(tx, tz)) continue;
                if (main.get(tz * sx + tx)) continue;
                main.set(tz * sx + tx);
                queue.add(tz * sx + tx);
            }
        for (int h = 0; h < queue.size(); h++) {
            int c = queue.getInt(h), x = c % sx, z = c / sx;
            for (var d : Direction.Plane.HORIZONTAL) {
                int tx = x + d.getStepX(), tz = z + d.getStepZ();
                if (tx < 0 || tz < 0 || tx >= sx || tz >= sz || main.get(tz * sx + tx)
                        || !drape.isPath(tx, tz)) continue;
                main.set(tz * sx + tx);
                queue.add(tz * sx + tx);
            }
        }
        // Stand on the first route that joins that path, a few blocks back
        // from where it joins.
        int vx = Integer.MIN_VALUE, vz = 0;
        // The first column of each route is tested against its four horizontal neighbours; a route
        // counts when one of them is a main path cell. The continue keeps the first route that
        // matched.
        for (var route : paths.routes()) {
            if (route.columns().isEmpty() || vx != Integer.MIN_VALUE) continue;
            var c0 = route.columns().get(0);
            for (var d : Direction.Plane.HORIZONTAL) {
                // The neighbour is mapped into footprint coordinates at the origin's height, since
                // only x and z are compared.
                var l = PlacementMath.toLocal(origin, rot,
                        new BlockPos(c0.getX() + d.getStepX(), origin.getY(), c0.getZ() + d.getStepZ()));
                if (l.getX() >= 0 && l.getZ() >= 0 && l.getX() < sx && l.getZ() < sz
                        && main.get(l.getZ() * sx + l.getX())) {
                    // Example: if the matching cell lies east of the route's first column, the eye
                    // stands five blocks west of that column.
                    vx = c0.getX() - d.getStepX() * 5;
                    vz = c0.getZ() - d.getStepZ() * 5;
                    break;
                }
            }
        }
        // No route joins the main path.
        if (vx == Integer.MIN_VALUE) {
            // No route: straight out from the door, past the footprint.
            int depth = 0, tx = door[4], tz = door[5];
            // Counts the footprint cells from the door's outside cell to the edge, along the
            // door's direction.
            while (tx >= 0 && tz >= 0 && tx < sx && tz < sz) {
                depth++;
                tx += out.getStepX();
                tz += out.getStepZ();
            }
            // The distance is max(12, min(24, depth + 6)); example: depth 3 gives 12, depth 20
            // gives 24.
            int d = Math.max(AROUND * 3 / 2, Math.min(24, depth + AROUND * 3 / 4));
            var o = PlacementMath.toWorld(origin, rot, door[4], 0, door[5]);
            // out is in structure terms; the rotation turns it into a world direction.
            var ow = rot.rotate(out);
            vx = o.getX() + ow.getStepX() * d;
            vz = o.getZ() + ow.getStepZ() * d;
        }
        // Eye height above the ground found there, or above the door floor.
        int h = (int) (Drape.land(level, vx, vz, ground, 16, m) >> 8);
        // The value from Drape.land, shifted right by 8, is added to ground as a height;
        // Integer.MIN_VALUE there falls back to the door's floor height.
        double feet = h == Integer.MIN_VALUE ? origin.getY() + door[1] : ground + h + 1;
        // The eye is centred in its column, 1.62 above the feet.
        return new double[]{vx + 0.5, feet + 1.62, vz + 0.5};
    }

    /**
     * Traces rays from the eye to the targets and fells the fellable trees
     * most in the way until {@link #VIEW} of the rays are clear or the budget
     * is spent. Returns the percent of clear rays.
     */
    private static int corridor(Work w, Drape.Lot lot, int[] door, BlockPos origin,
                                Rotation rot, double[] eye, List<double[]> targets,
                                int[] tcol) {
        // Ray indices follow targets, so rays - 2 is the ray aimed at the door itself.
        var r = w.r;
        int rays = targets.size(), slab = rays - 2;
        // Stored distances of rim leaves, looked up by region index in holders.
        var edge = new Int2ByteOpenHashMap();
        for (int e = 0; e < r.edge.size(); e++)
            edge.put(r.edge.getInt(e), r.edgeDistance.getByte(e));
        // For each ray, the trees whose felling would clear it; a ray is
        // stuck when something in its way cannot be removed.
        var owners = new ArrayList<IntArrayList>();
        // A stuck ray can never be counted as clear.
        var stuck = new boolean[rays];
        for (int k = 0; k < rays; k++) {
            var o = new IntArrayList();
            owners.add(o);
            double[] t = targets.get(k);
            int ex = (int) Math.floor(t[0]), ey = (int) Math.floor(t[1]),
                    ez = (int) Math.floor(t[2]);
            int kk = k;
            // Each block the ray passes is tested. Logs, stems and caps name their tree as an
            // owner, and leaves name every tree that keeps them alive, so felling a ray's owners
            // opens it.
            walk(eye[0], eye[1], eye[2], t[0], t[1], t[2], (x, y, z) -> {
                if (stuck[kk]) return;
                // Blocks right at the target do not count.
                boolean atGoal = Math.abs(x - ex) <= 1 && Math.abs(y - ey) <= 1
                        && Math.abs(z - ez) <= 1;
                // The 3 by 3 by 3 blocks around the target are ignored, as are blocks outside the
                // region.
                if (atGoal || !r.inside(x, y, z)) return;
                // The building's own columns are not in the way.
                int col = tcol[(z - r.z0) * r.sx + x - r.x0];
                // col is -1 off the footprint, so only the house's own building columns are passed
                // over.
                if (col >= 0 && lot.building[col]) return;
                int i = r.idx(x, y, z);
                byte k0 = r.kind[i];
                // Only tree blocks count, and none that are already replaced or zoned for
                // trimming.
                if (k0 < LOG || k0 > CAP || w.gone(i) || w.trim.get(i)) return;
                if (k0 == LEAF) {
                    if (!holders(w, edge, i, o)) stuck[kk] = true;
                    return;
                }
                // Wood is always labeled, so the tree lookup is valid.
                var tree = w.trees.get(w.label[i] - 1);
                if (!fellable(w, tree)) stuck[kk] = true;
                else if (!tree.fell && !o.contains(tree.id)) o.add(tree.id);
            });
        }
        // World position of the door's column, used for the nearness test below.
        var dw = PlacementMath.toWorld(origin, rot, door[0], 0, door[2]);
        int felled = 0, logs = 0;
        var taken = new ArrayList<Tree>();
        while (true) {
            int clear = 0;
            // A ray is clear when it is not stuck and every tree that owns it is felled.
            for (int k = 0; k < rays; k++)
                if (!stuck[k] && blockedBy(w, owners.get(k)) == 0) clear++;
            // With the usual 17 rays, 13 clear ones suffice: ceil(0.75 * 17) = 13.
            if (clear >= Math.ceil(VIEW * rays) || felled >= VIEW_TREES
                    || logs >= VIEW_LOGS) return keepUseless(w, owners, stuck, taken, clear, rays);
            Tree best = null;
            int bestScore = 0;
            double bestDist = 0;
            // Greedy choice: the fellable tree that owns the most open rays, ties going to the
            // base nearest the eye, and never one that would push the log count past VIEW_LOGS.
            for (var t : w.trees) {
                if (t.fell || logs + t.cells.size() > VIEW_LOGS || !fellable(w, t)) continue;
                int score = 0;
                boolean atSlab = false;
                for (int k = 0; k < rays; k++)
                    if (!stuck[k] && owners.get(k).contains(t.id)) {
                        score++;
                        atSlab |= k == slab;
                    }
                // Worth felling when it blocks two rays, or the door ray.
                if ((score < 2 && !atSlab) || score == 0) continue;
                // Only trees on the lot, near the door, or right at the eye.
                int foot = t.cells.getInt(0), fx = r.x(foot), fz = r.z(foot);
                // w.lot here is the house's world box, not the Drape.Lot passed in as lot. The
                // distances are Chebyshev, in x and z only.
                boolean near = w.lot.isInside(fx, w.lot.minY(), fz)
                        || Math.max(Math.abs(fx - dw.getX()), Math.abs(fz - dw.getZ())) <= 24
                        || Math.max(Math.abs(fx + 0.5 - eye[0]),
                                Math.abs(fz + 0.5 - eye[2])) <= 3;
                if (!near) continue;
                double dist = (fx + 0.5 - eye[0]) * (fx + 0.5 - eye[0])
                        + (fz + 0.5 - eye[2]) * (fz + 0.5 - eye[2]);
                if (best == null || score > bestScore
                        || score == bestScore && dist < bestDist) {
                    best = t;
                    bestScore = score;
                    bestDist = dist;
                }
            }
            // No tree qualifies, so felling stops with the rays as they are.
            if (best == null) return keepUseless(w, owners, stuck, taken, clear, rays);
            taken.add(best);
            best.fell = true;
            felled++;
            logs += best.cells.size();
        }
    }

    /** Walks the leaves within six steps of {@code leaf} and adds to
     * {@code out} every unfelled tree whose logs keep it alive. Returns false
     * if the leaf is also held by a tree that cannot be felled or by logs
     * outside the region. */
    private static boolean holders(Work w, Int2ByteOpenHashMap edge, int leaf,
                                   IntArrayList out) {
        // A breadth-first walk through leaves; steps holds each cell's distance from a log one
        // step away, starting at 1 for the leaf itself.
        var r = w.r;
        int layer = r.sx * r.sz;
        var cells = new IntArrayList();
        var steps = new IntArrayList();
        var seen = new IntOpenHashSet();
        cells.add(leaf);
        steps.add(1);
        seen.add(leaf);
        for (int h = 0; h < cells.size(); h++) {
            int c = cells.getInt(h), s = steps.getInt(h);
            int x = c % r.sx, z = c / r.sx % r.sz, y = c / layer;
            // Example: a rim leaf reached at step 3 with stored distance 4 gives 2 + 4 = 6, so a
            // log outside the region holds the leaf and the ray is stuck.
            if (edge.containsKey(c) && (s - 1) + edge.get(c) <= 6) return false;
            for (int d = 0; d < 6; d++) {
                int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = y + (d == 4 ? 1 : d == 5 ? -1 : 0),
                        nz = z + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (nx < 0 || ny < 0 || nz < 0 || nx >= r.sx || ny >= r.sy || nz >= r.sz)
                    continue;
                int j = (ny * r.sz + nz) * r.sx + nx;
                byte k = r.kind[j];
                // Logs already felled are passed over; one unfellable holder is enough to make the
                // ray stuck.
                if (k == LOG && !w.gone(j)) {
                    var t = w.trees.get(w.label[j] - 1);
                    if (t.fell) continue;
                    // Each holder tree is added only once.
                    if (!fellable(w, t)) return false;
                    if (!out.contains(t.id)) out.add(t.id);
                } else if (k == LEAF && s < 6 && !w.gone(j) && !w.trim.get(j)
                        && seen.add(j)) {
                    cells.add(j);
                    steps.add(s + 1);
                }
            }
        }
        return true;
    }

    /** Keeps every tree felled for the view that did not clear a ray on its
     * own part; returns the percent of clear rays. */
    private static int keepUseless(Work w, List<IntArrayList> owners, boolean[] stuck,
                                   List<Tree> taken, int clear, int rays) {
        for (var t : taken) {
            boolean opens = false;
            // A tree stays felled only if at least one ray it owns is now fully open. Such a tree
            // owns no clear ray, so un-felling it leaves the clear count unchanged.
            for (int k = 0; k < rays && !opens; k++)
                opens = !stuck[k] && owners.get(k).contains(t.id) && blockedBy(w, owners.get(k)) == 0;
            if (!opens) t.fell = false;
        }
        // Example: 13 clear rays of 17 give round(76.47) = 76.
        return Math.round(100f * clear / rays);
    }

    /**
     * Number of trees in the list that are not felled.
     */
    private static int blockedBy(Work w, IntArrayList trees) {
        int n = 0;
        for (int k = 0; k < trees.size(); k++) if (!w.trees.get(trees.getInt(k)).fell) n++;
        return n;
    }

    /**
     * Builds the view targets: five positions along the door's wall at three heights each, then
     * the door, then the roofline, 17 points in all.
     */
    private static List<double[]> targets(PrefabStructure s, BlockPos origin, Rotation rot,
                                          Drape drape, Drape.Lot lot, int[] door) {
        var out = Direction.from2DDataValue(door[3]);
        var side = out.getClockWise();
        var ow = rot.rotate(out);
        // How far the building runs along the door's wall on each side.
        int lo = 0, hi = 0, oy = origin.getY();
        while (building(lot, s, door[0] + side.getStepX() * (lo - 1), door[2] + side.getStepZ() * (lo - 1))) lo--;
        while (building(lot, s, door[0] + side.getStepX() * (hi + 1), door[2] + side.getStepZ() * (hi + 1))) hi++;
        // One below the door's y, after the drape offset, so the grid heights floor + 1, 3 and 5
        // start at the door's own level.
        int floor = oy + door[1] - 1 + drape.offset(door[0], door[2]);
        var targets = new ArrayList<double[]>();
        // A grid of points on the wall around the door.
        for (int a : new int[]{-6, -3, 0, 3, 6}) {
            // Offsets are clamped to the building's run along the wall; example: with lo = -2 and
            // hi = 4, the offsets -6, -3, 0, 3, 6 become -2, -2, 0, 3, 4, so points can repeat.
            int aa = Math.max(lo, Math.min(hi, a));
            for (int h : new int[]{1, 3, 5})
                targets.add(face(origin, rot, ow, door[0] + side.getStepX() * aa,
                        door[2] + side.getStepZ() * aa, floor + h));
        }
        // The door itself, then the roofline above it.
        targets.add(face(origin, rot, ow, door[0], door[2], floor + BAND + 1));
        // The roofline point sits at the top recorded for the door's column.
        targets.add(face(origin, rot, ow, door[0], door[2],
                oy + lot.top[door[2] * s.sizeX + door[0]] + drape.offset(door[0], door[2])));
        return targets;
    }

    /**
     * Cells off the footprint are never building.
     */
    private static boolean building(Drape.Lot lot, PrefabStructure s, int x, int z) {
        return x >= 0 && z >= 0 && x < s.sizeX && z < s.sizeZ && lot.building[z * s.sizeX + x];
    }

    /** A point just outside the wall of column x, z, at height y. */
    private static double[] face(BlockPos origin, Rotation rot, Direction ow,
                                 int x, int z, int y) {
        var p = PlacementMath.toWorld(origin, rot, x, 0, z);
        // 0.45 outward puts the point near the wall's outer face while keeping it in the wall's
        // own block column.
        return new double[]{p.getX() + 0.5 + ow.getStepX() * 0.45, y + 0.5,
                p.getZ() + 0.5 + ow.getStepZ() * 0.45};
    }

    @FunctionalInterface
    public interface Cell {
        /**
         * Receives each visited block in order along the segment.
         */
        void at(int x, int y, int z);
    }

    /** Visits the blocks along the segment from a to b in order
     * (Amanatides-Woo), one axis step at a time. */
    public static void walk(double ax, double ay, double az, double bx, double by, double bz, Cell cell) {
        int x = (int) Math.floor(ax), y = (int) Math.floor(ay), z = (int) Math.floor(az);
        // Block that holds the end point.
        int ex = (int) Math.floor(bx), ey = (int) Math.floor(by), ez = (int) Math.floor(bz);
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        // tx, ty and tz hold the fraction of the segment travelled when the next x, y or z
        // boundary is crossed; an axis with no movement gets MAX_VALUE and is never stepped.
        double tx = dx == 0 ? Double.MAX_VALUE : (dx > 0 ? x + 1 - ax : ax - x) / Math.abs(dx);
        double ty = dy == 0 ? Double.MAX_VALUE : (dy > 0 ? y + 1 - ay : ay - y) / Math.abs(dy);
        double tz = dz == 0 ? Double.MAX_VALUE : (dz > 0 ? z + 1 - az : az - z) / Math.abs(dz);
        // Fraction of the segment it takes to cross one block on each axis.
        double ddx = dx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx);
        double ddy = dy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy);
        double ddz = dz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        // One step per block boundary, so steps + 1 blocks are visited, from the start block to
        // the end block.
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        for (int k = 0; k <= steps; k++) {
            cell.at(x, y, z);
            // Ties go to x, then y. Example: from (0.5, 0.5, 0.5) to (2.5, 1.5, 0.5), with tx =
            // 0.25, ty = 0.5 and ddx = 0.5, the visits are (0,0,0), (1,0,0), (1,1,0), (2,1,0).
            if (tx <= ty && tx <= tz) {
                x += stepX;
                tx += ddx;
            } else if (ty <= tz) {
                y += stepY;
                ty += ddy;
            } else {
                z += stepZ;
                tz += ddz;
            }
        }
    }

    /** Sets cells {@code [from, from+max)} to air with flag 2 where they
     * still hold something clearable; returns the next cursor. */
    public int apply(ServerLevel level, BlockLog log, int from, int max) {
        // Example: with 1000 cells, from 900 and max 256 handles cells 900 to 999 and returns
        // 1000; a cursor equal to cells.length means all is done.
        int to = Math.min(cells.length, from + max);
        var air = Blocks.AIR.defaultBlockState();
        for (int k = from; k < to; k++) {
            var p = BlockPos.of(cells[k]);
            // The block is classified again at apply time, so a cell that is now air or guarded is
            // left untouched.
            byte kind = kind(level.getBlockState(p));
            if (kind != NONE && kind != GUARD) log.set(level, p, air, 2);
        }
        return to;
    }

    /**
     * Re-reads the region after the house is placed and removes what now
     * lacks support: leaves that were held before and have no log other than
     * the house's within six, and vines, cocoa and snow near the changes that
     * can no longer survive. Returns how many of them belonged to trees.
     */
    public int sweep(ServerLevel level, PrefabStructure s, BlockPos origin,
                     Rotation rot, @Nullable Drape drape, TerrainBlender.Plan blend,
                     BlockLog log,
                     @Nullable java.util.function.Predicate<BlockPos> mayEdit) {
        // EMPTY and any clearing without its bit sets have nothing to sweep.
        if (bounds == null || held == null || natural == null
                || changed == null || hung == null) return 0;
        var own = PlacementMath.worldBox(s, origin, rot);
        var q = new BlockPos.MutableBlockPos();
        // The house's own box always passes; elsewhere mayEdit is asked at the box's lowest y,
        // since only x and z are known.
        java.util.function.BiPredicate<Integer, Integer> may = (px, pz) ->
                mayEdit == null || px >= own.minX() && px <= own.maxX()
                        && pz >= own.minZ() && pz <= own.maxZ()
                        || mayEdit.test(q.set(px, own.minY(), pz));
        // Same bounds as in plan, so region indices match held, natural, changed and hung.
        var r = new Region(bounds);
        r.read(level);
        // Logs that are not natural, and the house's own logs, hold no leaves.
        var house = new BitSet(r.n);
        // Any log that was not a plain log when planned is treated as the house's.
        for (int n = 0; n < r.wood.size(); n++)
            if (r.kind[r.wood.getInt(n)] == LOG && !natural.get(r.wood.getInt(n)))
                house.set(r.wood.getInt(n));
        // Logs the house placed where natural logs stood are also the house's, but only when the
        // structure has a log there that the drape actually places.
        for (int tx = 0; tx < s.sizeX; tx++)
            for (int tz = 0; tz < s.sizeZ; tz++) {
                var p = PlacementMath.toWorld(origin, rot, tx, 0, tz);
                int off = off(drape, tx, tz);
                for (int ty = 0; ty < s.sizeY; ty++) {
                    int y = origin.getY() + ty + off;
                    if (!r.inside(p.getX(), y, p.getZ())) continue;
                    int i = r.idx(p.getX(), y, p.getZ());
                    var b = r.kind[i] == LOG ? s.get(tx, ty, tz) : null;
                    if (b != null && b.is(BlockTags.LOGS)
                            && (drape == null || drape.block(b, tx, ty, tz) != null))
                        house.set(i);
                }
            }
        // Distances with the house's logs masked, so leaves held only by the house show 7.
        byte[] d = distance(r, house, null, null);
        var air = Blocks.AIR.defaultBlockState();
        var m = new BlockPos.MutableBlockPos();
        var taken = new BitSet(r.n);
        int found = 0;
        for (int n = 0; n < r.leaves.size(); n++) {
            int i = r.leaves.getInt(n);
            // A leaf goes only if it was held before, has no log within six now and its column may
            // be edited.
            if (d[i] > 6 && held.get(i) && may.test(r.x(i), r.z(i))) {
                log.set(level, m.set(r.x(i), r.y(i), r.z(i)).immutable(), air, 2);
                taken.set(i);
                found++;
            }
        }
        // The footprint plus one block.
        var lot = PlacementMath.worldBox(s, origin, rot).inflatedBy(1);
        // Columns the terrain blender changed.
        var blended = new LongOpenHashSet();
        // Packed with y = 0 so lookups go by column.
        for (var col : blend.columns()) blended.add(BlockPos.asLong(col.x(), 0, col.z()));
        // Top down, as in hangers, so a removed block above marks the one below as near a change.
        for (int n = r.hangs.size() - 1; n >= 0; n--) {
            int i = r.hangs.getInt(n), k = r.kind[i];
            // Nests are not swept.
            if (k != VINE && k != COCOA && k != SNOW) continue;
            int x = r.x(i), y = r.y(i), z = r.z(i);
            // Skip blocks whose neighbours are in unloaded chunks.
            if (!r.loaded(x - 1, z) || !r.loaded(x + 1, z)
                    || !r.loaded(x, z - 1) || !r.loaded(x, z + 1)) continue;
            // A hanger is looked at when it stands within one block of the footprint, on or beside
            // a blended column, or beside a changed or removed cell.
            boolean near = x >= lot.minX() && x <= lot.maxX()
                    && z >= lot.minZ() && z <= lot.maxZ()
                    || blended.contains(BlockPos.asLong(x, 0, z));
            for (var dir : Direction.values()) {
                near |= dir.getAxis() != Direction.Axis.Y
                        && blended.contains(BlockPos.asLong(x + dir.getStepX(), 0, z + dir.getStepZ()));
                int nx = x + dir.getStepX(), ny = y + dir.getStepY(), nz = z + dir.getStepZ();
                near |= r.inside(nx, ny, nz)
                        && (changed.get(r.idx(nx, ny, nz)) || taken.get(r.idx(nx, ny, nz)));
            }
            if (!near) continue;
            var st = level.getBlockState(m.set(x, y, z));
            // Skips blocks that changed kind since the region was read, blocks that still survive,
            // and columns that may not be edited.
            if (kind(st) != k || st.canSurvive(level, m) || !may.test(x, z)) continue;
            log.set(level, m.immutable(), air, 2);
            // Counted only if it hung from a changed tree block.
            boolean tree = false;
            // The count covers only hangers present when planned whose possible support lies in a
            // changed or removed cell.
            if (hung.get(i)) for (var dir : supports(st)) {
                int nx = x + dir.getStepX(), ny = y + dir.getStepY(), nz = z + dir.getStepZ();
                tree |= r.inside(nx, ny, nz)
                        && (changed.get(r.idx(nx, ny, nz)) || taken.get(r.idx(nx, ny, nz)));
            }
            // Removed hangers count as taken, so blocks hanging below them are looked at as near a
            // change.
            if (tree) {
                taken.set(i);
                found++;
            }
        }
        // Counts removed leaves and the hangers that hung from changed tree blocks.
        return found;
    }

    /** Directions in which this block may be supported. */
    private static List<Direction> supports(BlockState st) {
        // Snow rests on the block below and cocoa on the block its facing points at.
        if (st.getBlock() instanceof SnowLayerBlock) return List.of(Direction.DOWN);
        if (st.getBlock() instanceof CocoaBlock) return List.of(st.getValue(CocoaBlock.FACING));
        // A vine may hang from above and from each face it has; only vines reach here, because
        // sweep passes only vine, cocoa and snow states.
        var out = new ArrayList<Direction>(List.of(Direction.UP));
        for (var d : Direction.Plane.HORIZONTAL)
            if (st.getValue(VineBlock.getPropertyForFace(d))) out.add(d);
        return out;
    }
}
