/*
 * Finds stair flights in a blueprint that a player cannot use, and reachable pockets with no way
 * back out, and returns each problem as a text line. check first floods standing spots from the
 * edges with Walk.reach, recording every move in a map, and floods open outdoor air from the sides
 * and top. It then scans every bottom-half stair tread, dropping short runs, wide roof-like
 * sheets, outdoor treads and uncovered treads before running the per-tread tests. The recorded
 * moves go last to Walk.trapped, so the reach flood must run first and fill the same map.
 */
package com.zalvira.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rule: flights of stairs must read as stairs and must lead somewhere. Each
 * bottom-half stair tread that belongs to a covered, indoor flight of at least
 * three treads is checked for:
 *
 * <ul>
 *   <li>a top tread with no way off;</li>
 *   <li>a block in the way of climbing on to the next tread;</li>
 *   <li>a corner-shaped tread;</li>
 *   <li>a tread the player cannot reach or stand on.</li>
 * </ul>
 *
 * Reachable spots that have no way back out are reported as well.
 */
public final class StairCheck {

    private StairCheck() {
    }

    /**
     * @param bp the blueprint to check
     * @return one line per problem; empty when every flight works
     */
    public static List<String> check(Blueprint bp) {
        // Leaves count as solid here, so they can form ceilings and stop the outdoors flood.
        return check(bp, false);
    }

    /**
     * Same check, optionally treating leaves as open air when working out
     * which cells are outdoors and which blocks form a ceiling.
     *
     * @param trees whether leaves count as open air
     */
    public static List<String> check(Blueprint bp, boolean trees) {
        // Walk.reach fills this with each move made, keyed by target index, and Walk.trapped reads
        // it back at the end.
        Map<Integer, List<Integer>> edges = new HashMap<>();
        // Seeds are standing spots in the side columns from height 1 to two below the top.
        boolean[] reach = Walk.reach(bp, 1, bp.sy - 2, edges);
        boolean[] outdoors = outdoors(bp, trees);
        List<String> out = new ArrayList<>();
        // y stops at sy - 3, keeping y + 1 and y + 2 inside the blueprint.
        for (int y = 1; y < bp.sy - 2; y++) {
            for (int z = 0; z < bp.sz; z++) {
                for (int x = 0; x < bp.sx; x++) {
                    BS b = bp.get(x, y, z);
                    // The run counts treads both up and down the same facing, so every tread of a
                    // three-tread flight passes, not only the bottom one.
                    if (!step(b) || run(bp, x, y, z, b) < 3) {
                        continue;
                    }
                    if (!Walk.passable(bp.get(x, y + 1, z))) {
                        continue; // the cell above the tread is blocked
                    }
                    // Example: two matching treads on one side and one leaf block on the other
                    // give a width of 4, which is still checked; one more tread makes 5 and the
                    // tread is skipped.
                    if (width(bp, x, y, z, b) >= 5) {
                        continue; // a wide sheet of stairs is a roof, not a flight
                    }
                    // This tests the player's feet cell over the tread, which the outdoors flood
                    // marks only when it is open.
                    if (outdoors[Walk.idx(bp, x, y + 1, z)]) {
                        continue; // only indoor flights are checked
                    }
                    // a flight is covered when a ceiling sits three to five blocks above the tread
                    boolean flight = false;
                    for (int h = y + 3; h <= y + 5 && h < bp.sy; h++) {
                        // With trees set, leaves count as open, so foliage never counts as a
                        // ceiling.
                        if (solid(bp.get(x, h, z)) && !open(bp.get(x, h, z), trees)) {
                            flight = true;
                        }
                    }
                    if (!flight) {
                        continue;
                    }
                    Dir f = Dir.byName(b.get("facing"));
                    // The next tread up sits one cell along the facing and one higher; if there is
                    // none, exit looks for a way off at the standing height over this tread.
                    if (same(bp.get(x + f.dx, y + 1, z + f.dz), b) || exit(bp, x, y + 1, z, f, b)) {
                        // the flight continues upward or has a way off its top
                    } else {
                        out.add("stair step " + x + "," + y + "," + z
                                + " is the top of a flight with no way off");
                    }
                    // Standing on this tread puts the head at y + 2; stepping on to the next tread
                    // raises it to y + 3, so that cell must be passable.
                    if (same(bp.get(x + f.dx, y + 1, z + f.dz), b)
                            && !Walk.passable(bp.get(x, y + 3, z))) {
                        out.add("stair step " + x + "," + y + "," + z + " has " + bp.get(x, y + 3, z).id()
                                + " in the way of climbing on");
                    }
                    // Walk.node tests the feet cell over the tread, and reach says whether the
                    // edge flood got there; both must hold before the shape is judged.
                    boolean lands = Walk.node(bp, x, y + 1, z);
                    if (lands && reach[Walk.idx(bp, x, y + 1, z)]) {
                        // Any shape value other than straight is reported, but only on a tread a
                        // player can actually use.
                        if (!"straight".equals(b.get("shape"))) {
                            out.add("stair step " + x + "," + y + "," + z + " has a corner shape");
                        }
                    } else {
                        out.add("stair step " + x + "," + y + "," + z + " cannot be walked on");
                    }
                }
            }
        }
        // reachable spots from which no move leads back to the blueprint's edge
        for (List<Integer> comp : Walk.trapped(bp, reach, edges)) {
            // comp.get(0) is the pocket's lowest index, meaning lowest y, then z, then x, because
            // Walk.trapped starts each pocket from the first unclaimed index.
            int p = comp.get(0);
            int lay = bp.sx * bp.sz;
            // This decodes the index laid out as (y * sz + z) * sx + x: with sx = 4, sz = 3 and p
            // = 29, lay is 12, x = 29 % 12 % 4 = 1, y = 29 / 12 = 2 and z = 5 / 4 = 1.
            out.add("trapped: " + comp.size() + " spots around " + (p % lay % bp.sx) + ","
                    + (p / lay) + "," + (p % lay / bp.sx) + " cannot get back out");
        }
        return out;
    }

    /**
     * Looks ahead and to both sides at height y, the feet level over the tread, and accepts a
     * bottom-half stair of any facing or a standing spot whose block below is not a tread of this
     * flight; the way back down is never counted.
     */
    private static boolean exit(Blueprint bp, int x, int y, int z, Dir entry, BS turn) {
        // walking off the top of a flight: ahead or to either side, at height y
        for (Dir d : new Dir[]{entry, entry.cw(), entry.ccw()}) {
            if (step(bp.get(x + d.dx, y, z + d.dz))) {
                return true; // onto another stair
            }
            if (Walk.node(bp, x + d.dx, y, z + d.dz)
                    && !same(bp.get(x + d.dx, y - 1, z + d.dz), turn)) {
                return true; // a landing that is not part of the same flight
            }
        }
        return false;
    }

    /** How many stair treads climb in one continuous run. */
    private static int run(Blueprint bp, int x, int y, int z, BS c) {
        // The run counts up along the facing and down against it, each side stopping at the first
        // gap or after 39 treads, so the result is at most 79; treads at heights y, y + 1 and y +
        // 2, each one cell further along the facing, give 3 from any of them.
        Dir f = Dir.byName(c.get("facing"));
        int n = 1;
        for (int k = 1; k < 40 && same(bp.get(x + f.dx * k, y + k, z + f.dz * k), c); k++) {
            n++;
        }
        for (int k = 1; k < 40 && same(bp.get(x - f.dx * k, y - k, z - f.dz * k), c); k++) {
            n++;
        }
        return n;
    }

    /**
     * How wide the flight is: same-facing treads (or leaves) side by side at
     * the same height, across the facing direction.
     */
    private static int width(Blueprint bp, int x, int y, int z, BS c) {
        // The scan runs across the flight along the clockwise side of the facing, both ways, up to
        // 11 cells each way, and stops at the first cell that is neither a matching tread nor
        // leaves.
        Dir f = Dir.byName(c.get("facing"));
        Dir side = f.cw();
        int n = 1;
        // leaves count as part of the surface as well as matching stairs
        for (int k = 1; k < 12 && roofLike(bp.get(x + side.dx * k, y, z + side.dz * k), c); k++) {
            n++;
        }
        for (int k = 1; k < 12 && roofLike(bp.get(x - side.dx * k, y, z - side.dz * k), c); k++) {
            n++;
        }
        return n;
    }

    private static boolean roofLike(BS b, BS stairs) {
        // A null cell is never roof-like: same rejects it through step, and the leaves test needs
        // a non-null block.
        return same(b, stairs) || b != null && b.id().endsWith("_leaves");
    }

    private static boolean step(BS b) {
        // Stairs with any half value other than bottom are never treated as treads.
        return b != null && b.id().endsWith("_stairs") && "bottom".equals(b.get("half"));
    }

    private static boolean same(BS b, BS c) {
        // c must be a non-null tread with a facing; b may be null or any block.
        return step(b) && b.get("facing").equals(c.get("facing"));
    }

    /** A block the player collides with and cannot step through. */
    private static boolean solid(BS b) {
        // Air and blocks that Walk lets a player pass through never count, so a torch or carpet is
        // not a ceiling.
        return b != null && !b.isAir() && !Walk.passable(b);
    }

    /**
     * True where open air above ground connects to the blueprint's sides or
     * top: the player's real "outside".
     */
    private static boolean[] outdoors(Blueprint bp, boolean trees) {
        // Each cell enters the queue at most once because seen is set before it is added, so one
        // slot per cell is enough.
        boolean[] seen = new boolean[bp.sx * bp.sy * bp.sz];
        int[] q = new int[seen.length];
        int head = 0, tail = 0;
        // seed with every open cell on the side walls and the top layer
        for (int y = bp.groundY + 1; y < bp.sy; y++) {
            for (int z = 0; z < bp.sz; z++) {
                for (int x = 0; x < bp.sx; x++) {
                    // The bottom layer is not an edge; air counts as outside only when it connects
                    // to a side wall or the top.
                    boolean edge = x == 0 || z == 0 || x == bp.sx - 1 || z == bp.sz - 1 || y == bp.sy - 1;
                    BS b = bp.get(x, y, z);
                    if (edge && open(b, trees)) {
                        seen[Walk.idx(bp, x, y, z)] = true;
                        q[tail++] = Walk.idx(bp, x, y, z);
                    }
                }
            }
        }
        int[][] n6 = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (head < tail) {
            int i = q[head++];
            int x = i % bp.sx, z = i / bp.sx % bp.sz, y = i / (bp.sx * bp.sz);
            for (int[] d : n6) {
                int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                // Cells at ground height or below are never marked, even when open.
                if (!bp.inside(nx, ny, nz) || ny <= bp.groundY) {
                    continue; // stay inside the blueprint and above ground
                }
                BS b = bp.get(nx, ny, nz);
                if (!open(b, trees)) {
                    continue;
                }
                int ni = Walk.idx(bp, nx, ny, nz);
                if (!seen[ni]) {
                    seen[ni] = true;
                    q[tail++] = ni;
                }
            }
        }
        return seen;
    }

    /**
     * Null counts as air; leaves count as open only when trees is set.
     */
    private static boolean open(BS b, boolean trees) {
        return b == null || b.isAir() || trees && b.id().endsWith("_leaves");
    }
}
