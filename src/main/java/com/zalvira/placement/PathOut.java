package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Short paths out of a house's edge doors. For each run of path cells on the
 * footprint edge the terrain ahead is searched for a route to an existing dirt
 * path or to open ground; trees are routed around where possible, and trunks
 * are cut only within a shared budget. A straight run out of the door is the
 * fallback when the search finds nothing.
 */
public final class PathOut {

    private PathOut() {}

    /** Search half-width around the door column. */
    static final int SEARCH = 24;
    /** Headroom above a path block: three blocks. */
    public static final int HEAD = 3;
    static final int TRUNKS = 4;     // most trunks a single route may cut
    static final int TRUNKS_ALL = 8; // trunk budget shared by all routes of one house
    private static final byte CLEAR = 0;
    private static final byte LEAVES = 1;
    private static final byte LOG = 2;
    private static final byte CANOPY = 3;
    private static final int SKY = 6; // how high we scan for canopy

    private static final int NONE = Integer.MIN_VALUE;

    /**
     * One door's route. {@code columns} are the surface blocks to pave, from
     * the door outward. {@code edge} is the door's path cell on the footprint
     * edge. {@code main} marks a route connected to the main door.
     */
    public record Route(List<BlockPos> columns, BlockPos edge, boolean main) {
        /** The blocks above each column up to head height. */
        public List<BlockPos> headroom() {
            List<BlockPos> out = new ArrayList<>();
            for (BlockPos c : columns)
                for (int k = 1; k <= HEAD; k++) out.add(c.above(k));
            return out;
        }
    }

    /** The routes to lay, with the path block and the stair used on height changes. */
    public record Plan(List<Route> routes, BlockState block, BlockState stair) {
        public static final Plan EMPTY = new Plan(List.of(), Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState());
    }

    public static Plan plan(Level level, PrefabStructure s, BlockPos origin, Rotation rotation,
                            @Nullable Drape drape, TerrainBlender.Plan blend, @Nullable Predicate<BlockPos> mayEdit) {
        if (drape == null) return Plan.EMPTY;
        BoundingBox lot = PlacementMath.worldBox(s, origin, rotation);
        int ground = PlacementMath.groundLevel(s, origin);
        int sx = s.sizeX, sz = s.sizeZ;

        Map<Long, TerrainBlender.Column> blended = new HashMap<>();
        for (TerrainBlender.Column c : blend.columns()) blended.put(BlockPos.asLong(c.x(), 0, c.z()), c);

        // Edge doors: runs of path cells along the footprint edge.
        List<int[]> runs = new ArrayList<>(); // {mx, mz, outward dir}
        List<List<Integer>> runCells = new ArrayList<>();
        // Marks cells already taken into a run so each edge run is recorded once, from its first
        // cell in scan order.
        boolean[] used = new boolean[sx * sz];
        for (int x = 0; x < sx; x++) for (int z = 0; z < sz; z++) {
            // Only cells on the footprint border can start a door run.
            if (x != 0 && z != 0 && x != sx - 1 && z != sz - 1) continue;
            if (!drape.isPath(x, z) || used[z * sx + x]) continue;
            Direction side = x == 0 ? Direction.WEST : x == sx - 1 ? Direction.EAST
                : z == 0 ? Direction.NORTH : Direction.SOUTH;
            // A run is followed along the edge: south on the west and east sides, east on the
            // north and south sides; corner cells take the first side that matches.
            Direction along = side.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
            int b = 0;
            while (inEdge(drape, sx, sz, x + along.getStepX() * (b + 1), z + along.getStepZ() * (b + 1))) b++;
            List<Integer> cells = new ArrayList<>();
            for (int k = 0; k <= b; k++) {
                int i = (z + along.getStepZ() * k) * sx + x + along.getStepX() * k;
                used[i] = true; cells.add(i);
            }
            // The route starts at the middle cell of the run. Example: a run of 4 cells has b = 3,
            // so it starts one cell along, b / 2 = 1.
            runs.add(new int[]{x + along.getStepX() * (b / 2), z + along.getStepZ() * (b / 2), side.get2DDataValue()});
            runCells.add(cells);
        }

        // Path distance from the main door; runs nearest to it are routed
        // first and so get the trunk budget first.
        int[] dist = mainDistances(drape, sx, sz, runCells);
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < runs.size(); k++) order.add(k);
        // Disconnected runs (distance MAX_VALUE) sort last, after every run reachable from the
        // main door.
        order.sort((a, b) -> Integer.compare(dist[a], dist[b]));

        List<Route> routes = new ArrayList<>();
        int[] trunks = new int[]{TRUNKS_ALL};
        boolean main = false; // a main route has been planned
        for (int k : order) {
            // Compact houses get at most one route, and only one connected to the main door by
            // path.
            if (s.compact && (main || dist[k] == Integer.MAX_VALUE)) continue;
            int[] run = runs.get(k);
            int mx = run[0], mz = run[1];
            BlockPos edge = PlacementMath.toWorld(origin, rotation, mx, 0, mz).atY(ground + drape.offset(mx, mz));
            // A route counts as main only while no main route exists yet and its run is connected
            // to the main door.
            Route r = route(level, lot, edge, rotation.rotate(Direction.from2DDataValue(run[2])),
                blended, mayEdit, trunks, !main && dist[k] < Integer.MAX_VALUE, s.compact);
            if (r != null) {
                routes.add(r);
                main |= r.main();
            }
        }
        BlockState stair = Drape.stairsOf(drape.pathBlock().getBlock());
        return new Plan(routes, drape.pathBlock(),
            stair != null ? stair : Blocks.COBBLESTONE_STAIRS.defaultBlockState());
    }

    private static boolean inEdge(Drape drape, int sx, int sz, int x, int z) {
        return x >= 0 && z >= 0 && x < sx && z < sz
            && (x == 0 || z == 0 || x == sx - 1 || z == sz - 1) && drape.isPath(x, z);
    }

    /** Per-run nearest path distance to the main door; MAX_VALUE if disconnected. */
    private static int[] mainDistances(Drape drape, int sx, int sz, List<List<Integer>> runs) {
        int[] best = new int[runs.size()];
        Arrays.fill(best, Integer.MAX_VALUE);
        Drape.Door door = drape.mainDoor();
        if (door == null) return best;
        int[] dist = new int[sx * sz];
        Arrays.fill(dist, Integer.MAX_VALUE);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // The main-door search is seeded from every path cell within two cells of the door's
        // outside cell, clipped to the footprint.
        for (int x = Math.max(0, door.outX() - 2); x <= Math.min(sx - 1, door.outX() + 2); x++)
            for (int z = Math.max(0, door.outZ() - 2); z <= Math.min(sz - 1, door.outZ() + 2); z++)
                if (drape.isPath(x, z)) { dist[z * sx + x] = 0; queue.add(z * sx + x); }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % sx, z = i / sx;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = x + d.getStepX(), nz = z + d.getStepZ();
                if (nx >= 0 && nz >= 0 && nx < sx && nz < sz && drape.isPath(nx, nz)
                    && dist[nz * sx + nx] > dist[i] + 1) {
                    dist[nz * sx + nx] = dist[i] + 1;
                    queue.add(nz * sx + nx);
                }
            }
        }
        for (int k = 0; k < runs.size(); k++)
            for (int i : runs.get(k)) best[k] = Math.min(best[k], dist[i]);
        return best;
    }

    /**
     * Column surface within six blocks of {@code near}, or {@link #NONE} for
     * fluid or unloaded columns. Leaves, logs and loose decoration are looked
     * through. A column whose first other block isn't ground (or a dirt path)
     * with passable space above is unwalkable.
     */
    static int surface(Level level, int x, int z, int near, BlockPos.MutableBlockPos m) {
        // An unloaded column has no surface, so the route never reaches into unloaded chunks.
        if (!level.isLoaded(m.set(x, near, z))) return NONE;
        // The scan goes downward through 13 blocks, six above and six below near, and returns the
        // first non-skipped block.
        for (int y = near + 6; y >= near - 6; y--) {
            BlockState st = level.getBlockState(m.set(x, y, z));
            if (!st.getFluidState().isEmpty()) return NONE;
            if (st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS) || TerrainBlender.loose(st)) continue;
            // Walkable only when solid ground with a passable block above.
            if (st.is(Blocks.DIRT_PATH) || TerrainBlender.ground(st))
                return over(level.getBlockState(m.set(x, y + 1, z))) ? y : NONE;
            return NONE; // anything else
        }
        return NONE;
    }

    /** Whether a block above the surface is passable: no fluid, and loose, leaves or a log. */
    private static boolean over(BlockState st) {
        return st.getFluidState().isEmpty() && (TerrainBlender.loose(st) || st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS));
    }

    /** Headroom class of the column above {@code y}: a log within head height
     *  is LOG, leaves within head height LEAVES, logs or leaves higher up
     *  CANOPY, nothing of those CLEAR. */
    private static byte headroom(Level level, int x, int y, int z, BlockPos.MutableBlockPos m) {
        byte h = CLEAR;
        for (int k = 1; k <= SKY; k++) {
            BlockState st = level.getBlockState(m.set(x, y + k, z));
            boolean log = st.is(BlockTags.LOGS), leaves = st.is(BlockTags.LEAVES);
            // A log within head height decides at once; leaves seen lower still let a higher log
            // in the scan count only as canopy.
            if (k <= HEAD && log) return LOG;
            if (k <= HEAD && leaves) h = LEAVES;
            else if (h == CLEAR && (log || leaves)) h = CANOPY;
        }
        return h;
    }

    /** Route from the door column to an existing path or open ground, or
     *  {@code null} when none is found. {@code trunks[0]} is reduced by the
     *  trunks the route cuts. */
    @Nullable
    private static Route route(Level level, BoundingBox lot, BlockPos edge, Direction out,
                               Map<Long, TerrainBlender.Column> blended, @Nullable Predicate<BlockPos> mayEdit,
                               int[] trunks, boolean main, boolean compact) {
        int r = SEARCH, size = 2 * r + 1;
        BlockPos start = edge.relative(out);
        int x0 = start.getX() - r, z0 = start.getZ() - r;
        int height = edge.getY();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int[] h = new int[size * size];
        byte[] head = new byte[size * size];
        boolean[] road = new boolean[size * size];
        for (int i = 0; i < size; i++) for (int k = 0; k < size; k++) {
            int x = x0 + i, z = z0 + k, idx = k * size + i;
            h[idx] = NONE;
            // Columns inside the house's box never get a height and so are never entered or paved.
            if (lot.isInside(x, lot.minY(), z)) continue; // building columns are off limits
            TerrainBlender.Column c = blended.get(BlockPos.asLong(x, 0, z));
            // A blended column's planned height is used rather than the current world surface, as
            // blending is applied before the paths.
            int y = c != null ? c.to() : surface(level, x, z, height, m);
            if (y == NONE || mayEdit != null && !mayEdit.test(new BlockPos(x, y, z))) continue;
            h[idx] = y;
            // Compact houses never treat existing dirt paths as goals, so their route always ends
            // on open ground or in a straight run.
            road[idx] = !compact && (c != null ? c.surface() : level.getBlockState(m.set(x, y, z))).is(Blocks.DIRT_PATH);
            head[idx] = headroom(level, x, y, z, m);
        }
        int s0 = r * size + r;
        // The route must start next to the door, at most one level above or below the door's path
        // cell.
        if (h[s0] == NONE || Math.abs(h[s0] - height) > 1) return null;

        // If the route found cuts more trunks than allowed, search again
        // without cutting any, then fall back to a straight run.
        int allowed = Math.min(TRUNKS, trunks[0]);
        int[] cols = search(lot, x0, z0, size, h, head, road, out, s0, allowed > 0);
        // The search with cutting allowed may still cut more trunks than remain in the budget, as
        // it has no count of them; such a route is dropped for a search without cutting.
        if (cols != null && count(cols, head) > allowed)
            cols = search(lot, x0, z0, size, h, head, road, out, s0, false);
        if (cols == null) cols = straight(lot, x0, z0, size, h, head, out, s0, allowed);
        if (cols == null) return null;
        // The shared budget is reduced only by the trunks of the route actually kept, so a dropped
        // route costs nothing.
        trunks[0] -= count(cols, head);

        List<BlockPos> path = new ArrayList<>();
        for (int c : cols) path.add(new BlockPos(x0 + c % size, h[c], z0 + c / size));
        return new Route(path, edge, main);
    }

    private static int count(int[] cols, byte[] head) {
        int n = 0;
        for (int c : cols) if (head[c] == LOG) n++;
        return n;
    }

    /** How far the column lies outside the lot, in the larger of the two axes. */
    private static int past(BoundingBox lot, int x0, int z0, int size, int c) {
        int x = x0 + c % size, z = z0 + c / size;
        return Math.max(Math.max(lot.minX() - x, x - lot.maxX()), Math.max(lot.minZ() - z, z - lot.maxZ()));
    }

    private static int step(int size, int c, Direction d) {
        int x = c % size + d.getStepX(), z = c / size + d.getStepZ();
        return x < 0 || z < 0 || x >= size || z >= size ? -1 : z * size + x;
    }

    /** Whether {@code n} steps in direction {@code d} stay on known ground,
     *  each within one level of the previous. */
    private static boolean walksOn(int size, int[] h, int c, Direction d, int n) {
        for (int k = 0; k < n; k++) {
            int j = step(size, c, d);
            if (j < 0 || h[j] == NONE || Math.abs(h[j] - h[c]) > 1) return false;
            c = j;
        }
        return true;
    }

    /**
     * Open ground: clear headroom, far enough from the lot, a 3x3 block of
     * known ground around it within one level and without leaves or logs at
     * head height, and walkable for two more steps in direction {@code on}.
     */
    private static boolean open(BoundingBox lot, int x0, int z0, int size, int[] h, byte[] head, int c, Direction on) {
        // Open ground must lie at least three columns past the blending band around the lot.
        if (head[c] != CLEAR || past(lot, x0, z0, size, c) < TerrainBlender.width() + 3) return false;
        int cx = c % size, cz = c / size;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = cx + dx, z = cz + dz;
            if (x < 0 || z < 0 || x >= size || z >= size) return false;
            int j = z * size + x;
            // Canopy above head height is allowed around open ground; leaves or logs within head
            // height are not.
            if (h[j] == NONE || Math.abs(h[j] - h[c]) > 1 || head[j] == LEAVES || head[j] == LOG) return false;
        }
        return walksOn(size, h, c, on, 2);
    }

    private static final Direction[] DIRS = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    /** Cheapest-first search over (cell, incoming heading) states so turns
     *  cost extra. Ends on the first existing path reached, else on the first
     *  open ground found. Returns the columns to pave, or {@code null}. */
    @Nullable
    private static int[] search(BoundingBox lot, int x0, int z0, int size, int[] h, byte[] head,
                                boolean[] road, Direction out, int s0, boolean logs) {
        // Search states pack cell and incoming heading as cell * 5 + heading; headings 0 to 3
        // index DIRS and 4 means "not yet moved", used only for the start.
        int[] cost = new int[size * size * 5];
        int[] from = new int[size * size * 5];
        Arrays.fill(cost, Integer.MAX_VALUE);
        PriorityQueue<long[]> queue = new PriorityQueue<>((p, q) ->
            p[0] != q[0] ? Long.compare(p[0], q[0]) : Long.compare(p[1], q[1]));
        cost[s0 * 5 + 4] = 0;
        from[s0 * 5 + 4] = -1;
        queue.add(new long[]{0, s0 * 5 + 4});
        int goal = -1, open = -1;
        while (!queue.isEmpty()) {
            long[] e = queue.poll();
            int st = (int) e[1];
            // Stale queue entries are skipped: the same state may be queued several times with
            // falling costs, and only the entry matching the current best cost is expanded.
            if (e[0] > cost[st]) continue;
            int c = st / 5, heading = st % 5;
            // An existing path ends the search at once and wins over open ground; the start column
            // never counts, even when it is already a dirt path.
            if (c != s0 && road[c]) { goal = st; break; }
            // Only the first, cheapest open ground is kept as a fallback goal; the search goes on
            // in case an existing path is reachable.
            if (open < 0 && open(lot, x0, z0, size, h, head, c, heading == 4 ? out : DIRS[heading])) open = st;
            for (int d = 0; d < 4; d++) {
                int j = step(size, c, DIRS[d]);
                if (j < 0 || h[j] == NONE || Math.abs(h[j] - h[c]) > 1 || head[j] == LOG && !logs) continue;
                int ns = j * 5 + d;
                // Each step costs 10, plus 12 for a turn (never on the first step), 3 for a height
                // change, 6 through leaves and 80 through a trunk, so a trunk is cut only when
                // going around costs more than eight extra steps.
                int step = 10 + (heading == 4 || heading == d ? 0 : 12)
                    + (h[j] != h[c] ? 3 : 0) + (head[j] == LEAVES ? 6 : head[j] == LOG ? 80 : 0);
                if (cost[st] + step < cost[ns]) {
                    cost[ns] = cost[st] + step;
                    from[ns] = st;
                    queue.add(new long[]{cost[ns], ns});
                }
            }
        }
        // With no existing path in reach, the route ends on open ground; with neither, the caller
        // falls back to the straight run.
        if (goal < 0) goal = open;
        if (goal < 0) return null;
        List<Integer> cols = new ArrayList<>();
        for (int st = goal; st >= 0; st = from[st])
            if (!road[st / 5]) cols.add(st / 5); // the road itself is not rebuilt
        Collections.reverse(cols);
        return cols.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Fallback: walk straight out of the door while each next column is
     * within one level, not too far from the lot, and within {@code trunks}
     * cut logs, then trim back to a column with clear or canopy headroom from
     * which two more steps are walkable.
     */
    @Nullable
    private static int[] straight(BoundingBox lot, int x0, int z0, int size, int[] h, byte[] head,
                                  Direction out, int s0, int trunks) {
        List<Integer> cols = new ArrayList<>();
        int logs = 0;
        // The straight run stops at the first unknown column, at a step of more than one level, or
        // more than six columns past the blending band.
        for (int c = s0; c >= 0 && h[c] != NONE &&
            (cols.isEmpty() || Math.abs(h[c] - h[cols.get(cols.size() - 1)]) <= 1) &&
            past(lot, x0, z0, size, c) <= TerrainBlender.width() + 6;
             c = step(size, c, out)) {
            // Counting the trunk before adding it means the run stops on the first trunk over the
            // budget, that trunk excluded.
            if (head[c] == LOG && ++logs > trunks) break;
            cols.add(c);
        }
        // End only on a column without leaves or logs at head height that
        // still continues onto walkable ground.
        while (!cols.isEmpty()) {
            int end = cols.get(cols.size() - 1);
            // Trimming from the end ensures the path never stops under leaves or a trunk at head
            // height, or at a drop.
            if ((head[end] == CLEAR || head[end] == CANOPY) && walksOn(size, h, end, out, 2)) break;
            cols.remove(cols.size() - 1);
        }
        return cols.isEmpty() ? null : cols.stream().mapToInt(Integer::intValue).toArray();
    }

    // ---- apply ----------------------------------------------------------

    /**
     * Lay the routes, each from its door outward, clearing headroom and
     * placing stairs where the height changes. {@code laidAt} receives every
     * block placed. Returns the number of columns walked.
     */
    public static int apply(ServerLevel level, Plan plan, @Nullable Predicate<BlockPos> mayEdit,
                            BlockLog log, Consumer<BlockPos> laidAt) {
        int laid = 0;
        for (Route r : plan.routes()) {
            BlockPos prev = r.edge();
            for (BlockPos top : r.columns()) {
                // Laying stops at the first column outside the editable area, leaving the rest of
                // the route unpaved.
                if (mayEdit != null && !mayEdit.test(top)) break; // never the neighbours'
                BlockState here = level.getBlockState(top);
                // Columns already holding this path block or a dirt path are walked over without
                // re-placing.
                boolean laidBefore = here.is(Blocks.DIRT_PATH) || here.is(plan.block().getBlock());
                // Stop where the column is no longer ground with passable
                // space above, unless it is already paved.
                if (!laidBefore && (!TerrainBlender.ground(here)
                    || !over(level.getBlockState(top.above())))) break;
                if (!laidBefore) { log.set(level, top, plan.block(), 2); laidAt.accept(top); }
                // Four blocks are checked: head height plus one, so a tall plant whose upper half
                // is above head height goes too.
                for (int k = 1; k <= 4; k++) {
                    BlockState st = level.getBlockState(top.above(k));
                    boolean clear = k <= HEAD
                        ? !st.isAir() && (st.is(BlockTags.LEAVES) || TerrainBlender.loose(st))
                        // above head height only the upper half of a double block is cleared
                        : st.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        && st.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
                    if (clear) log.set(level, top.above(k), Blocks.AIR.defaultBlockState(), 2);
                }
                if (top.getY() != prev.getY()) { // stair on the lower column, facing the higher one
                    // The stair goes on the block above the lower column and faces the higher one;
                    // it is placed only into air.
                    BlockPos foot = top.getY() < prev.getY() ? top.above() : prev.above();
                    BlockPos up = top.getY() < prev.getY() ? prev : top;
                    if (level.getBlockState(foot).isAir()) {
                        log.set(level, foot, plan.stair().setValue(StairBlock.FACING,
                            Direction.getNearest(up.getX() - foot.getX(), 0.0F, up.getZ() - foot.getZ())), 2);
                        laidAt.accept(foot);
                    }
                }
                prev = top;
                laid++;
            }
        }
        return laid;
    }
}
