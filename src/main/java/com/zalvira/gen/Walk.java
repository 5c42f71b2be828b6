/*
 * Decides, cell by cell, whether a player can stand in, climb through or fall through a blueprint,
 * and which standing spots can be reached from its edges. The block tests build on each other:
 * passable and supports classify one block, open and floor add the rules for empty cells above and
 * below ground, and node combines them into a standing spot. reach floods standing spots from the
 * side columns and can record every move it makes. trapped then walks those recorded moves
 * backwards from the edges and groups the reachable spots that never lead back out. All arrays are
 * indexed with idx.
 */
package com.zalvira.gen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Walkability over a Blueprint: which cells a player can stand in, climb to,
 * and get around.
 *
 * <p>The model is deliberately simple: one-block climbs (with head room or
 * onto a half step), ladders, and drops of up to three blocks.</p>
 */
public final class Walk {

    private Walk() {
    }

    /** A cell the player can occupy: no collision (air, grass, torches). */
    public static boolean passable(BS b) {
        // BlockInfo.noHitbox decides first; the id list below adds further blocks the player can
        // occupy.
        if (BlockInfo.noHitbox(b)) {
            return true;
        }
        String id = b.id();
        return id.endsWith("_door") || id.endsWith("_fence_gate") || id.endsWith("_carpet")
                || id.endsWith("_pressure_plate") || id.equals("ladder") || id.endsWith("_wall_banner")
                || id.endsWith("_wall_sign") || id.equals("rail") || id.equals("cobweb")
                // an open trapdoor hangs on the wall and stands clear of the cell
                || id.endsWith("_trapdoor") && "true".equals(b.get("open"));
    }

    /** A partial-height step the player can walk ONTO: bottom slabs and bottom stairs. */
    public static boolean halfStep(BS b) {
        // Precedence keeps the null test over both branches: a bottom-half stair, or a slab whose
        // type is bottom.
        return b != null && (BlockInfo.isStairs(b) && "bottom".equals(b.get("half"))
                || b.id().endsWith("_slab") && "bottom".equals(b.get("type")));
    }

    /** A cell a player can stand ON: real material, solid, not hazard or fence. */
    public static boolean supports(BS b) {
        // Anything passable, such as a carpet or an open trapdoor, cannot be stood on.
        if (b == null || passable(b)) {
            return false;
        }
        String id = b.id();
        // Liquids and thin or hanging blocks (fences, walls, panes, bars, chains, lanterns) are
        // excluded even though the player cannot pass through them.
        return !id.equals("water") && !id.equals("lava")
                && !id.endsWith("_fence") && !id.endsWith("_wall") && !id.endsWith("_pane")
                && !id.equals("iron_bars") && !id.equals("chain") && !id.contains("lantern");
    }

    /** Passable block, or an empty cell inside the blueprint above ground. */
    public static boolean open(Blueprint p, int x, int y, int z) {
        BS b = p.get(x, y, z);
        // A null cell is open only above ground and inside the blueprint, so empty space beyond
        // the bounds is never walkable.
        return b == null ? (y > p.groundY && p.inside(x, y, z)) : passable(b);
    }

    /** Is there ground to stand on at (x,y,z): solid floor, or bare air at/below ground. */
    public static boolean floor(Blueprint p, int x, int y, int z) {
        BS b = p.get(x, y, z);
        // A null cell at or below groundY inside the blueprint counts as natural ground, so spots
        // over bare terrain are standing spots.
        return b == null ? (y <= p.groundY && p.inside(x, y, z)) : supports(b);
    }

    public static int idx(Blueprint p, int x, int y, int z) {
        // The layout goes by y layers, then z rows, then x; with sx = 4 and sz = 3, (1, 2, 1) maps
        // to (2 * 3 + 1) * 4 + 1 = 29.
        return (y * p.sz + z) * p.sx + x;
    }

    /** A standing spot: two open cells stacked over ground. */
    public static boolean node(Blueprint p, int x, int y, int z) {
        // Requiring y of at least 1 keeps the floor test at y - 1 inside the bottom layer.
        if (!p.inside(x, y, z) || !p.inside(x, y + 1, z) || y < 1) {
            return false;
        }
        if (!open(p, x, y, z) || !open(p, x, y + 1, z)) {
            return false;
        }
        BS cur = p.get(x, y, z);
        // A ladder cell needs no floor under it, so every open spot up a ladder shaft is a
        // standing spot.
        if (cur != null && cur.is("ladder")) {
            return true; // on a ladder
        }
        return floor(p, x, y - 1, z);
    }

    /**
     * Flood the reachable standing spots, starting from the blueprint's edges
     * inside a y band. A move climbs at most one block, and only with head room
     * above the current spot or onto a half step; drops go up to three blocks
     * when the cells in between are open. Ladders move up and down.
     *
     * @param hops if non-null, filled with every move made: each index maps to
     *             the indices it was entered from
     */
    public static boolean[] reach(Blueprint p, int yMin, int yMax, Map<Integer, List<Integer>> hops) {
        // Each index enters the queue once because seen is set before it is added, so q never
        // needs more slots than there are cells.
        boolean[] seen = new boolean[p.sx * p.sy * p.sz];
        int[] q = new int[seen.length];
        int h = 0, t = 0;
        for (int x = 0; x < p.sx; x++) {
            for (int z = 0; z < p.sz; z++) {
                boolean perim = x == 0 || z == 0 || x == p.sx - 1 || z == p.sz - 1;
                if (!perim) {
                    continue;
                }
                // Only the seed heights are limited to the band, clamped to 1..sy - 2 so node has
                // room for the head cell; the flood itself follows moves out of the band.
                for (int y = Math.max(1, yMin); y <= Math.min(p.sy - 2, yMax); y++) {
                    if (node(p, x, y, z) && !seen[idx(p, x, y, z)]) {
                        seen[idx(p, x, y, z)] = true;
                        q[t++] = idx(p, x, y, z);
                    }
                }
            }
        }
        int lay = p.sx * p.sz;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (h < t) {
            int i = q[h++], y = i / lay, z = (i % lay) / p.sx, x = i % lay % p.sx;
            for (int[] d : dirs) {
                int nx = x + d[0], nz = z + d[1];
                // Heights go from one up to three down and the first valid one is taken, so each
                // direction makes and records only its highest move; where a climb works, a drop
                // in that direction is never tried.
                for (int dy = 1; dy >= -3; dy--) {
                    int ny = y + dy;
                    // climbing one block needs head room above the current spot,
                    // unless the neighbour is a half step
                    if (dy == 1 && !open(p, x, y + 2, z) && !halfStep(p.get(nx, y, nz))) {
                        continue;
                    }
                    if (!node(p, nx, ny, nz)) {
                        continue;
                    }
                    if (dy < 0) {
                        boolean clear = true;
                        // A drop needs the neighbour column open from just above the landing spot
                        // up to the current head height; from y = 5 down to 2, cells 3 to 6 are
                        // checked.
                        for (int yy = ny + 1; yy <= y + 1; yy++) {
                            if (!open(p, nx, yy, nz)) {
                                clear = false;
                            }
                        }
                        if (!clear) {
                            continue;
                        }
                    }
                    t = visit(seen, q, t, idx(p, nx, ny, nz), i, hops);
                    break;
                }
            }
            // ladder: move up/down along it
            BS cur = p.get(x, y, z), up = p.get(x, y + 1, z);
            // A player counts as on a ladder when one is at the feet cell or the head cell.
            if ((cur != null && cur.is("ladder")) || (up != null && up.is("ladder"))) {
                for (int dy : new int[]{1, -1}) {
                    int ny = y + dy;
                    if (!p.inside(x, ny, z) || !p.inside(x, ny + 1, z)) {
                        continue;
                    }
                    BS nb = p.get(x, ny, z);
                    // The target must be a ladder or a standing spot, and its feet and head cells
                    // must both be open.
                    if ((nb != null && nb.is("ladder") || node(p, x, ny, z))
                            && open(p, x, ny, z) && open(p, x, ny + 1, z)) {
                        t = visit(seen, q, t, idx(p, x, ny, z), i, hops);
                    }
                }
            }
        }
        return seen;
    }

    public static List<List<Integer>> trapped(Blueprint p, boolean[] reach,
                                              Map<Integer, List<Integer>> hops) {
        // Escape starts from every reachable spot in a side column, at any height.
        boolean[] escapes = new boolean[reach.length];
        ArrayDeque<Integer> back = new ArrayDeque<>();
        int lay = p.sx * p.sz;
        for (int i = 0; i < reach.length; i++) {
            int x = i % lay % p.sx, z = i % lay / p.sx;
            if (!reach[i] || x != 0 && z != 0 && x != p.sx - 1 && z != p.sz - 1) {
                continue;
            }
            escapes[i] = true;
            back.add(i);
        }
        while (!back.isEmpty()) { // walk the recorded moves BACKWARDS from the edge spots
            // Entries map a target to the spots that moved into it, so each of those spots reaches
            // an escaping spot in one move and escapes too.
            for (int from : hops.getOrDefault(back.poll(), List.of())) {
                if (!escapes[from]) {
                    escapes[from] = true;
                    back.add(from);
                }
            }
        }
        // flood-fill each pocket: cells touching in any of the 26 directions belong
        // to the same pocket, so one enclosed room reports once
        List<List<Integer>> out = new ArrayList<>();
        boolean[] done = new boolean[reach.length];
        for (int i = 0; i < reach.length; i++) {
            // Because the scan runs in index order, i is the lowest index of its pocket and ends
            // up first in comp.
            if (!reach[i] || escapes[i] || done[i]) {
                continue;
            }
            List<Integer> comp = new ArrayList<>();
            back.add(i); // reuse as flood queue
            done[i] = true;
            while (!back.isEmpty()) {
                int c = back.poll();
                comp.add(c);
                int cy = c / lay, cx = c % lay % p.sx, cz = c % lay / p.sx;
                // Diagonal and vertical neighbours join a pocket too, even though reach never
                // moves diagonally.
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (!p.inside(cx + dx, cy + dy, cz + dz)) {
                                continue;
                            }
                            int o = idx(p, cx + dx, cy + dy, cz + dz);
                            if (!reach[o] || escapes[o] || done[o]) {
                                continue;
                            }
                            done[o] = true;
                            back.add(o);
                        }
                    }
                }
            }
            // only a pocket with something solid overhead counts as a trap
            int px = i % lay % p.sx, py = i / lay, pz = i % lay / p.sx;
            boolean roofed = false;
            for (int y = py + 2; y <= py + 6 && y < p.sy; y++) {
                BS b = p.get(px, y, pz);
                if (b != null && !passable(b)) {
                    roofed = true;
                }
            }
            if (roofed) {
                out.add(comp);
            }
        }
        return out;
    }

    /**
     * Every move is recorded, even into a spot already seen, so hops holds the full move graph
     * that trapped walks backwards; only new targets are queued, and the new queue tail is
     * returned.
     */
    private static int visit(boolean[] seen, int[] q, int t, int to, int from,
                             Map<Integer, List<Integer>> hops) {
        if (hops != null) {
            hops.computeIfAbsent(to, k -> new ArrayList<>()).add(from);
        }
        if (!seen[to]) {
            seen[to] = true;
            q[t++] = to;
        }
        return t;
    }

}
