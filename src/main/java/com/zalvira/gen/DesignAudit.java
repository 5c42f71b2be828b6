/*
 * Runs independent checks over a finished blueprint and returns each check's findings as text,
 * keyed by category in a fixed order; count totals them. Most checks collect flagged cells as
 * packed long keys and pass them to group, which merges 6-connected cells into one "count at
 * x,y,z" line. The leak and notch checks share one flood of outside air. Declared openings are
 * blocked off first so air cannot enter through them, and the flood records a parent for each cell
 * so a leak can be traced to where it got in. Volumes are int arrays: v[0] == 1 marks a circle
 * with centre v[7], v[8] and radius v[9]; otherwise v[1]..v[4] are inclusive x/z bounds; v[5] is
 * the floor height.
 */
package com.zalvira.gen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Structural checks on a finished blueprint. Advisory. */
public final class DesignAudit {
    private DesignAudit() {}

    public static Map<String, List<String>> audit(Blueprint bp, List<int[]> volumes, List<int[]> openArches) {
        // Without the canopy flag, leaves count as roof cover.
        return audit(bp, volumes, openArches, false);
    }

    public static Map<String, List<String>> audit(Blueprint bp, List<int[]> volumes, List<int[]> openArches, boolean canopy) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        out.put("floating", floating(bp));
        out.put("loose", loose(bp));
        // Declared openings are marked closed so the outside flood treats them as solid; openings
        // outside the blueprint are ignored.
        boolean[] closed = new boolean[bp.sx * bp.sy * bp.sz];
        for (int[] c : openArches) if (bp.inside(c[0], c[1], c[2])) closed[Walk.idx(bp, c[0], c[1], c[2])] = true;
        // outsideAir fills this with each reached cell's predecessor, and leaks reads it to trace
        // a breach.
        int[] parent = new int[closed.length];
        boolean[] outside = outsideAir(bp, closed, parent);
        out.put("leak", leaks(bp, volumes, outside, parent, canopy));
        out.put("notch", notches(bp, volumes, outside));
        out.put("stairs", StairCheck.check(bp, canopy));
        // Air directly beneath a soil block below ground level.
        out.put("soil ceiling", soilCeilings(bp));
        // Glass next to a door or a declared opening.
        out.put("window by door", windowsByDoors(bp, volumes, openArches));
        return out;
    }

    /** Glass sitting next to a door or a declared doorway. */
    public static List<String> windowsByDoors(Blueprint bp, List<int[]> volumes,
                                               List<int[]> openArches) {
        Set<Long> openings = new HashSet<>();
        for (int[] c : openArches) openings.add(key(c[0], c[1], c[2]));
        Set<Long> cells = new HashSet<>();
        // Skips the outer ring of columns, the top layer and everything at or below ground.
        for (int y = bp.groundY + 1; y < bp.sy - 1; y++)
        for (int z = 1; z < bp.sz - 1; z++)
        for (int x = 1; x < bp.sx - 1; x++) {
            BS b = bp.get(x, y, z);
            // only glass inside a building volume
            if (b == null || !b.id().contains("glass") || !inVolume(volumes, x, z)) continue;
            // The 3x3x3 box includes the glass cell itself, so glass placed on a declared opening
            // is reported too. Each glass cell is added once however many doors surround it.
            for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                // any cell of the surrounding 3x3x3 that is a door or an opening
                BS n = bp.get(x + dx, y + dy, z + dz);
                if ((n != null && n.id().endsWith("_door"))
                        || openings.contains(key(x + dx, y + dy, z + dz)))
                    cells.add(key(x, y, z));
            }
        }
        return group(cells);
    }

    public static int count(Map<String, List<String>> audit) {
        // Total number of findings over all categories; a multi-cell group counts as one.
        return audit.values().stream().mapToInt(List::size).sum();
    }

    // ---- soil ceilings ----

    private static final Set<String> SOIL = Set.of(
            "grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium",
            "moss_block", "sand", "dirt_path", "farmland", "mud", "packed_mud");

    private static List<String> soilCeilings(Blueprint bp) {
        Set<Long> cells = new HashSet<>();
        // Only layers below groundY are scanned, so the soil above is at ground level at most. A
        // null cell never counts as air here.
        for (int y = 0; y < bp.groundY; y++)
        for (int z = 0; z < bp.sz; z++)
        for (int x = 0; x < bp.sx; x++) {
            BS here = bp.get(x, y, z);
            BS above = bp.get(x, y + 1, z);
            if (here != null && here.isAir() && above != null && SOIL.contains(above.id()))
                cells.add(key(x, y, z));
        }
        return group(cells);
    }

    /**
     * Packs x from bit 40 up, y into bits 20-39 and z into bits 0-19. group decodes it the same
     * way, so y and z must be non-negative and below 2^20. Example: key(1, 2, 3) is 2^40 + 2*2^20
     * + 3.
     */
    private static long key(int x, int y, int z) { return ((long) x << 40) | ((long) y << 20) | z; }

    // ---- floating blocks ----

    private static boolean air(BS b) { return b == null || b.isAir(); }

    private static final int[][] N6 = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    /** 18-adjacency: blocks that only share an edge still count as attached. */
    private static final int[][] N18;
    static {
        List<int[]> n = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++)
        for (int dy = -1; dy <= 1; dy++)
        for (int dz = -1; dz <= 1; dz++) {
            int m = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
            // m == 1 gives the 6 face neighbours and m == 2 the 12 edge neighbours; the 8 corners
            // and the cell itself are left out.
            if (m == 1 || m == 2) n.add(new int[]{dx, dy, dz});
        }
        N18 = n.toArray(new int[0][]);
    }

    /** Floods from every solid block at or below ground through attached blocks and reports
     *  each remaining component above ground as floating. */
    private static List<String> floating(Blueprint bp) {
        boolean[] seen = new boolean[bp.sx * bp.sy * bp.sz];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        // Seeds are the non-air cells up to and including ground level.
        for (int y = 0; y <= bp.groundY; y++)
        for (int z = 0; z < bp.sz; z++)
        for (int x = 0; x < bp.sx; x++)
            if (!air(bp.get(x, y, z))) {
                seen[Walk.idx(bp, x, y, z)] = true;
                q.add(new int[]{x, y, z});
            }
        while (!q.isEmpty()) {
            int[] c = q.poll();
            for (int[] d : N18) {
                int nx = c[0]+d[0], ny = c[1]+d[1], nz = c[2]+d[2];
                // The anchoring flood moves through any cell that open calls solid. Null cells at
                // or below ground therefore also carry support, while null above ground does not.
                if (bp.inside(nx, ny, nz) && !open(bp, nx, ny, nz)) {
                    int i = Walk.idx(bp, nx, ny, nz);
                    if (!seen[i]) { seen[i] = true; q.add(new int[]{nx, ny, nz}); }
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (int y = bp.groundY + 1; y < bp.sy; y++)
        for (int z = 0; z < bp.sz; z++)
        for (int x = 0; x < bp.sx; x++) {
            // Each unreached non-air cell above ground starts a new component. seen is shared, so
            // a component is reported once, at its first cell in y, z, x scan order.
            if (air(bp.get(x, y, z)) || seen[Walk.idx(bp, x, y, z)]) continue;
            // unreached: flood its component
            List<int[]> comp = new ArrayList<>();
            ArrayDeque<int[]> cq = new ArrayDeque<>();
            seen[Walk.idx(bp, x, y, z)] = true;
            cq.add(new int[]{x, y, z});
            while (!cq.isEmpty()) {
                int[] c = cq.poll();
                comp.add(c);
                for (int[] d : N18) {
                    int nx = c[0]+d[0], ny = c[1]+d[1], nz = c[2]+d[2];
                    // Unlike the anchoring flood, this one follows only non-air cells.
                    if (bp.inside(nx, ny, nz) && !seen[Walk.idx(bp, nx, ny, nz)] && !air(bp.get(nx, ny, nz))) {
                        seen[Walk.idx(bp, nx, ny, nz)] = true;
                        cq.add(new int[]{nx, ny, nz});
                    }
                }
            }
            Set<String> ids = new LinkedHashSet<>();
            // Lists at most three distinct block ids, in flood order; e.g. "4 at 5,9,2 [oak_log,
            // lantern]".
            for (int[] c : comp) if (ids.size() < 3) ids.add(bp.get(c[0], c[1], c[2]).id());
            out.add(comp.size() + " at " + x + "," + y + "," + z + " " + ids);
        }
        return out;
    }

    // ---- unsupported vines and trapdoors ----

    private static List<String> loose(Blueprint bp) {
        List<String> out = new ArrayList<>();
        for (int y = 0; y < bp.sy; y++)
        for (int z = 0; z < bp.sz; z++)
        for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z);
            if (b == null) continue;
            if (b.is("vine")) {
                boolean held = false;
                // A vine is held if a side it claims has a full block beside it, or if it claims
                // up and the block above is not air.
                for (Dir d : Dir.values())
                    if ("true".equals(b.get(d.n())) && BlockInfo.isFull(bp.get(x + d.dx, y, z + d.dz)))
                        held = true;
                if ("true".equals(b.get("up")) && !air(bp.get(x, y + 1, z))) held = true;
                if (!held) out.add("vine at " + x + "," + y + "," + z);
            } else if (b.id().endsWith("_trapdoor") && "true".equals(b.get("open"))) {
                Dir f = Dir.byName(b.get("facing"));
                // An open trapdoor is flagged when the cell opposite its facing is air.
                if (air(bp.get(x - f.dx, y, z - f.dz))) out.add("trapdoor at " + x + "," + y + "," + z);
            }
        }
        return out;
    }

    // ---- leaks and notches ----

    private static boolean open(Blueprint bp, int x, int y, int z) {
        BS b = bp.get(x, y, z);
        // Null means nothing placed: open air above ground, but solid ground at or below it.
        return b == null ? y > bp.groundY : b.isAir();
    }

    /** Flood of open air from the sides and top, recording parents so a leak can be traced
     *  back to its breach. */
    private static boolean[] outsideAir(Blueprint bp, boolean[] closed, int[] parent) {
        // Cloning leaves the caller's closed array intact, while closed cells start as already
        // seen and are never entered.
        boolean[] seen = closed.clone();
        Arrays.fill(parent, -1);
        // Each cell is queued at most once, so an array with one slot per cell is enough for the
        // queue.
        int[] q = new int[seen.length];
        int head = 0, tail = 0;
        for (int y = 0; y < bp.sy; y++)
        for (int z = 0; z < bp.sz; z++)
        for (int x = 0; x < bp.sx; x++) {
            // Seeds lie on the four side faces and the top layer; the bottom face is not a source.
            boolean edge = x == 0 || z == 0 || x == bp.sx - 1 || z == bp.sz - 1 || y == bp.sy - 1;
            if (!edge || !open(bp, x, y, z) || seen[Walk.idx(bp, x, y, z)]) continue;
            seen[Walk.idx(bp, x, y, z)] = true;
            q[tail++] = Walk.idx(bp, x, y, z);
        }
        while (head < tail) {
            int i = q[head++];
            // Decodes the flat index with x fastest, then z, then y, the layout this class assumes
            // for Walk.idx.
            int x = i % bp.sx, z = i / bp.sx % bp.sz, y = i / (bp.sx * bp.sz);
            for (int[] d : N6) {
                int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                if (!bp.inside(nx, ny, nz) || !open(bp, nx, ny, nz)) continue;
                int ni = Walk.idx(bp, nx, ny, nz);
                if (seen[ni]) continue;
                seen[ni] = true;
                // Seeds keep parent -1, which ends the trace in leaks.
                parent[ni] = i;
                q[tail++] = ni;
            }
        }
        // Openings are cleared again so they are not reported as outside air.
        for (int i = 0; i < seen.length; i++) if (closed[i]) seen[i] = false;
        return seen;
    }

    private static boolean inVolume(List<int[]> volumes, int x, int z) {
        for (int[] v : volumes) if (covers(v, x, z)) return true;
        return false;
    }

    private static boolean covers(int[] v, int x, int z) {
        if (v[0] == 1) {
            int dx = x - v[7], dz = z - v[8], r = v[9];
            // Example: r = 3 allows dx² + dz² up to 12, so an offset of (3, 1) is inside and (3,
            // 2) is not.
            return dx * dx + dz * dz <= r * r + r;  // circle with a little slack
        }
        // Rectangle bounds are inclusive at both ends.
        return x >= v[1] && x <= v[3] && z >= v[2] && z <= v[4];
    }

    /** Blocks that don't count as roof cover; under a canopy leaves don't either. */
    private static boolean hanging(BS b, boolean canopy) {
        if (b == null || b.isAir()) return true;
        String id = b.id();
        return id.contains("lantern") || id.equals("chain") || id.equals("vine")
                || id.equals("moss_carpet") || id.contains("torch")
                || (canopy && id.endsWith("_leaves"));
    }

    private static boolean roofAt(Blueprint bp, int x, int y, int z, boolean canopy) {
        int n = 0;
        // Counts the columns of the 3x3 around (x, z) that hold any non-hanging block in layers
        // y-1 to y+1. At least 5 of the 9 make a roof, so a lone beam over the cell is not enough.
        for (int dx = -1; dx <= 1; dx++)
        for (int dz = -1; dz <= 1; dz++)
            if (!hanging(bp.get(x + dx, y, z + dz), canopy)
                    || !hanging(bp.get(x + dx, y - 1, z + dz), canopy)
                    || !hanging(bp.get(x + dx, y + 1, z + dz), canopy)) n++;
        return n >= 5;
    }

    /** One entry per group of roofed interior cells reached by outside air: where it opens,
     *  the outside cell it came from, and the six neighbours of the opening. */
    private static List<String> leaks(Blueprint bp, List<int[]> volumes, boolean[] outside,
                                       int[] parent, boolean canopy) {
        Set<Long> leak = new LinkedHashSet<>();
        // When floors differ in height, outside air under a higher volume's floor is not counted
        // as a leak of another volume.
        boolean raised = volumes.stream().mapToInt(v -> v[5]).distinct().count() > 1;
        for (int[] v : volumes)
        for (int x = Math.max(0, v[1]); x <= Math.min(bp.sx - 1, v[3]); x++)
        for (int z = Math.max(0, v[2]); z <= Math.min(bp.sz - 1, v[4]); z++) {
            if (!covers(v, x, z)) continue;
            for (int y = v[5] + 1; y < bp.sy; y++) {
                if (!outside[Walk.idx(bp, x, y, z)]) continue;
                if (raised && underFloor(volumes, x, y, z)) continue;
                // Climbs past hanging blocks for at most 12 layers. If the top is reached, the
                // first solid block is farther than that, or roofAt fails there, the cell sees
                // sky. Example: floor 64, outside air at y 65, a lantern at 66 and planks at 67
                // that pass roofAt make 65 a leak.
                int ya = y + 1;
                while (ya < bp.sy && ya <= y + 12 && hanging(bp.get(x, ya, z), canopy)) ya++;
                if (ya >= bp.sy || ya > y + 12 || !roofAt(bp, x, ya, z, canopy)) continue;  // sky, not cover
                leak.add(key(x, y, z));
            }
        }
        List<String> out = new ArrayList<>();
        for (String g : group(leak)) {
            // Parses the group's first cell back out of the "n at x,y,z" text.
            String[] p = g.split(" at ")[1].split(",");
            int i = Walk.idx(bp, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            // walk back through the leak to the first cell outside it
            int last = i;
            // Follows parents while they stay in the leak. last ends as the leak cell where
            // outside air enters, and i as the cell it came from.
            while (parent[i] >= 0) {
                int x = i % bp.sx, z = i / bp.sx % bp.sz, y = i / (bp.sx * bp.sz);
                if (!leak.contains(key(x, y, z))) break;
                last = i;
                i = parent[i];
            }
            int lx = last % bp.sx, lz = last / bp.sx % bp.sz, ly = last / (bp.sx * bp.sz);
            int ox = i % bp.sx, oz = i / bp.sx % bp.sz, oy = i / (bp.sx * bp.sz);
            StringBuilder sb = new StringBuilder(" [opens " + lx + "," + ly + "," + lz
                    + " -> " + ox + "," + oy + "," + oz + ":");
            for (int[] e : N6) {
                BS b = bp.get(lx + e[0], ly + e[1], lz + e[2]);
                // Neighbours are listed in N6 order (+x, -x, +y, -y, +z, -z): "." for null, "_"
                // for air, otherwise the id.
                sb.append(' ').append(b == null ? "." : (b.isAir() ? "_" : b.id()));
            }
            out.add(g + sb.append("]"));
        }
        return out;
    }

    /** Outside air above ground enclosed by full blocks on at least five faces. */
    private static List<String> notches(Blueprint bp, List<int[]> volumes, boolean[] outside) {
        Set<Long> cells = new LinkedHashSet<>();
        for (int y = bp.groundY + 1; y < bp.sy - 1; y++)
        for (int z = 1; z < bp.sz - 1; z++)
        for (int x = 1; x < bp.sx - 1; x++) {
            if (!outside[Walk.idx(bp, x, y, z)]) continue;
            // Here cells under any floor are skipped whether or not floors differ in height.
            if (underFloor(volumes, x, y, z)) continue;
            int full = 0;
            for (int[] d : N6) if (BlockInfo.isFull(bp.get(x + d[0], y + d[1], z + d[2]))) full++;
            // Example: an air pocket with full blocks on five faces and one open face is a notch.
            if (full >= 5) cells.add(key(x, y, z));
        }
        return group(cells);
    }

    /** True when (x, z) lies in a volume whose floor is above y. */
    private static boolean underFloor(List<int[]> volumes, int x, int y, int z) {
        for (int[] v : volumes)
            if (y < v[5] && covers(v, x, z)) return true;
        return false;
    }

    // ---- helpers ----

    /** Groups 6-connected cells: "count at x,y,z" with the group's first cell. */
    private static List<String> group(Set<Long> cells) {
        List<String> out = new ArrayList<>();
        Set<Long> done = new HashSet<>();
        // Groups come out in the set's iteration order: scan order for the linked sets,
        // unspecified for the hash sets.
        for (long c : cells) {
            if (done.contains(c)) continue;
            ArrayDeque<Long> q = new ArrayDeque<>();
            q.add(c); done.add(c);
            int n = 0;
            while (!q.isEmpty()) {
                long k = q.poll(); n++;
                int x = (int) (k >> 40), y = (int) (k >> 20 & 0xFFFFF), z = (int) (k & 0xFFFFF);
                for (int[] d : N6) {
                    long nk = key(x + d[0], y + d[1], z + d[2]);
                    // done.add returns false for cells already taken, so each cell joins exactly
                    // one group.
                    if (cells.contains(nk) && done.add(nk)) q.add(nk);
                }
            }
            // The reported cell is the group's seed, not its lowest or central cell.
            int x = (int) (c >> 40), y = (int) (c >> 20 & 0xFFFFF), z = (int) (c & 0xFFFFF);
            out.add(n + " at " + x + "," + y + "," + z);
        }
        return out;
    }

}
