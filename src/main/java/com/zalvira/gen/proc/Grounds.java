package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Blueprint;
import com.zalvira.gen.Dir;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Lays out the lot around the house.
 * <p>
 * This pass tracks every ground cell on an occupancy grid — building, path, feature, keep, berm — then:
 * <ul>
 *   <li>cuts a <b>main path</b> from the front door to the lot edge, and a <b>spur</b> from every
 *       exterior door to the nearest path;</li>
 *   <li>plants <b>flower beds</b> against the ground-floor walls;</li>
 *   <li>optionally fences the lot, places the requested yard features, lantern posts and
 *       <b>trees</b>; and</li>
 *   <li>on natural landscapes, shapes gentle mounds around the house, varies the ground cover and
 *       scatters wild growth, boulders and a fallen log.</li>
 * </ul>
 */
public final class Grounds {

    /* occupancy of the lot grid */
    static final byte FREE = 0, BUILT = 1, PATH = 2, FEATURE = 3, KEEP = 4, BERM = 5;

    final ProcHouse h;
    final Blueprint bp;
    final Style st;
    final int G, lx, lz;
    final byte[] occ;
    final Random rnd;
    final boolean natural;
    /** Per-cell ground lift above {@code G} (0 = level yard, 1 = raised mound). */
    final byte[] lift;

    /** Bounding box of the house footprint. */
    Rect house;
    /** x-range of the main path, so features and lantern posts can be placed relative to it. */
    int pathX1, pathX2;
    private Zone service;

    Grounds(ProcHouse h) {
        this.h = h;
        this.bp = h.bp;
        this.st = h.st;
        this.G = h.G;
        this.lx = h.LX;
        this.lz = h.LZ;
        this.occ = new byte[lx * lz];
        // The generator is seeded from the config seed mixed with the attempt number, so a retried
        // attempt lays out a different yard while the same seed and attempt always give the same
        // one.
        this.rnd = new Random(ProcBuilder.mix(h.cfg.seed, 77 + h.attempt));
        this.natural = h.cfg.landscape == HouseConfig.Landscape.NATURAL;
        this.lift = new byte[lx * lz];
    }

    /** Ground surface height at a cell, including any raised mound; outside the lot it is {@code G}. */
    int top(int x, int z) {
        // Lift is only ever 0 or 1 here, so a cell's surface sits at G or G + 1. Cells outside the
        // lot read as level G, so neighbour checks at the edge need no bounds test.
        return (x < 0 || z < 0 || x >= lx || z >= lz) ? G : G + lift[z * lx + x];
    }

    /** Is this open yard? Raised berm ground counts. */
    boolean open(int x, int z) { byte b = at(x, z); return b == FREE || b == BERM; }

    byte at(int x, int z) {
        // Anything outside the lot reads as BUILT. Halo checks, path routing and wall tests
        // therefore treat the world beyond the lot as blocked.
        if (x < 0 || z < 0 || x >= lx || z >= lz) return BUILT;
        return occ[z * lx + x];
    }

    void mark(int x, int z, byte v) {
        // Writes outside the lot are silently dropped, so callers may mark halos or tree patches
        // that overhang the edge.
        if (x < 0 || z < 0 || x >= lx || z >= lz) return;
        occ[z * lx + x] = v;
    }

    /** Is every cell of the rect free, with a {@code margin} halo clear of buildings and features? */
    boolean freeRect(int x1, int z1, int x2, int z2, int margin) {
        // The halo ring only rejects BUILT and FEATURE. Paths, kept edge and berms may lie in the
        // margin, but the rect itself must be strictly FREE.
        for (int x = x1 - margin; x <= x2 + margin; x++) {
            for (int z = z1 - margin; z <= z2 + margin; z++) {
                if (x >= x1 && x <= x2 && z >= z1 && z <= z2) {
                    if (at(x, z) != FREE) return false;
                } else if (at(x, z) == BUILT || at(x, z) == FEATURE) {
                    return false;
                }
            }
        }
        return true;
    }

    void build() {
        /* The house footprint, as plan cells. */
        int hx1 = Integer.MAX_VALUE, hz1 = Integer.MAX_VALUE, hx2 = Integer.MIN_VALUE, hz2 = Integer.MIN_VALUE;
        // A ground cell is packed as a long with x in the high 32 bits and z in the low 32 bits.
        for (long c : h.builtGround) {
            int x = (int) (c >> 32), z = (int) c;
            mark(x, z, BUILT);
            hx1 = Math.min(hx1, x); hz1 = Math.min(hz1, z); hx2 = Math.max(hx2, x); hz2 = Math.max(hz2, z);
        }
        for (Wing w : h.wings) for (int x = w.r.x1(); x <= w.r.x2(); x++) for (int z = w.r.z1(); z <= w.r.z2(); z++) {
            if (w.covers(x, z)) {
                mark(x, z, BUILT);
                hx1 = Math.min(hx1, x); hz1 = Math.min(hz1, z); hx2 = Math.max(hx2, x); hz2 = Math.max(hz2, z);
            }
        }
        // If there are no built cells and no wings, this rect is inverted (MAX_VALUE..MIN_VALUE),
        // and its centre and zone rects are meaningless.
        this.house = new Rect(hx1, hz1, hx2, hz2);

        /* The lot edge is kept; the courtyard is open ground. */
        for (int x = 0; x < lx; x++) { mark(x, 0, KEEP); mark(x, lz - 1, KEEP); }
        // The whole lot border is KEEP. Nothing but paths may use it: pathCell paves edge cells
        // only when they are KEEP, and freeRect never accepts them.
        for (int z = 0; z < lz; z++) { mark(0, z, KEEP); mark(lx - 1, z, KEEP); }
        // Courtyard cells are freed after the footprint is marked, so wing-covered cells inside
        // the courtyard become open yard again.
        if (h.courtyard != null) {
            for (int x = h.courtyard.x1(); x <= h.courtyard.x2(); x++)
                for (int z = h.courtyard.z1(); z <= h.courtyard.z2(); z++)
                    if (at(x, z) == BUILT) mark(x, z, FREE);
        }
        /* Ground ProcHouse already occupied counts as built, so nothing is planned on top of it. */
        for (long c : h.occupiedGround) mark((int) (c >> 32), (int) c, BUILT);
        /* Undulating ground first, so the paths and ornament are laid on the relief instead of the flat grid. */
        if (natural) shapeGround();
        // This runs after shapeGround but only looks at FREE cells, and it writes at G. Raised
        // berm cells, which are BERM, keep their turf.
        groundCover();
        if (natural) naturalCover();
        // The main path must exist before doorPaths, because connect searches for the nearest PATH
        // cell. With no path it finds nothing and lays no spur.
        if (natural) windingPath(); else mainPath();
        doorPaths();
        // Beds run after the paths so they only take open ground the paths left, and they mark
        // their cells FEATURE before any feature placement.
        beds();
        /* The lot fence is only built when requested, and not on a bare plot without grounds. */
        if (h.cfg.features.contains(Feature.LOT_FENCE) && h.cfg.grounds != HouseConfig.Grounds.NONE) {
            boundary();
        }

        /* How many yard features the requested grounds size allows. */
        int budget = switch (h.cfg.grounds) {
            case NONE -> 0;
            case SMALL -> 2;
            case MEDIUM -> 4;
            case LARGE -> 7;
            case HUGE -> 11;
            case MASSIVE -> 16;
        };

        /* Place the explicitly-wanted yard features. OASIS is never skipped for budget. */
        List<Feature> wanted = new ArrayList<>();
        for (Feature f : Feature.values())
            if (h.cfg.features.contains(f) && !f.lotWide()) wanted.add(f);
        /* Deterministic biggest first (stable sort, enum order for ties) under Edition 2. */
        if (h.edition2()) wanted.sort((a, b) -> Integer.compare(b.w * b.d, a.w * a.d));

        int placed = 0;
        for (Feature f : wanted) {
            // Only successful placements count toward the budget. A feature that found no spot
            // does not use up a slot. OASIS is placed even past the budget, and when it succeeds
            // it still raises the count.
            if (placed >= budget && f != Feature.OASIS) {
                h.warnings.add(new GenResult.Msg("feature_skipped", "feature.zalvira." + f.key));
                continue;
            }
            if (place(f)) placed++;
            else h.warnings.add(new GenResult.Msg("feature_skipped", "feature.zalvira." + f.key));
        }

        /* Incidentals, on whatever is left. */
        if (h.cfg.features.contains(Feature.LANTERN_POSTS)) lanternPosts();
        if (h.cfg.features.contains(Feature.TREES)) trees();
        if (natural) { pathSteps(); wilds(); }
        planting(); // grass tufts and flowers — only where nothing stands yet
    }

    /**
     * Mixes the yard's ground cover for a few styles by randomly swapping single free surface cells
     * for style-typical blocks.
     */
    private void groundCover() {
        if (st.id == StyleId.DESERT_OASIS) {
            for (int x = 0; x < lx; x++) for (int z = 0; z < lz; z++) {
                if (at(x, z) != FREE) continue;
                if (rnd.nextDouble() < 0.06)
                    bp.set(x, G, z, BS.of(rnd.nextBoolean() ? "sandstone" : "smooth_sandstone"));
            }
        } else if (st.id == StyleId.SWAMP_MANOR) {
            /* Wet ground: mud and mossed earth under the manor. */
            for (int x = 0; x < lx; x++) for (int z = 0; z < lz; z++) {
                if (at(x, z) != FREE) continue;
                double r = rnd.nextDouble();
                if (r < 0.10) bp.set(x, G, z, BS.of("mud"));
                else if (r < 0.16) bp.set(x, G, z, BS.of("moss_block"));
                else if (r < 0.20) bp.set(x, G, z, BS.of("coarse_dirt"));
            }
        } else if (st.id == StyleId.NORDIC_LONGHOUSE || st.id == StyleId.RANGER_LODGE) {
            /* Wild ground: scattered podzol and bare earth around the lodge. */
            for (int x = 0; x < lx; x++) for (int z = 0; z < lz; z++) {
                if (at(x, z) != FREE) continue;
                if (rnd.nextDouble() < 0.12)
                    bp.set(x, G, z, BS.of(rnd.nextBoolean() ? "podzol" : "coarse_dirt"));
            }
        }
    }

    private String pathBlock() {
        double r = rnd.nextDouble();
        // The path mix is weighted 50% path1, 30% path2 and 20% path3.
        return r < 0.5 ? st.path1 : (r < 0.8 ? st.path2 : st.path3);
    }

    /** Lay one path cell at ground level, clearing tall plants from the column above it. */
    void pathCell(int x, int z) {
        byte b = at(x, z);
        if (b == BUILT || b == FEATURE) return;                 // a path never drives through the footprint or a feature
        // The lot border is KEEP, so this lets a path run out onto the edge row. Any other cell
        // outside the interior is left alone.
        if (!(x > 0 && z > 0 && x < lx - 1 && z < lz - 1) && b != KEEP) return; // outside the interior only the kept lot edge may be paved
        int g = top(x, z);
        // The natural mix can return null on level ground. The surface is then kept and only the
        // dirt under it and the cleared column above are applied.
        String p = natural ? naturalPathBlock(g > G) : pathBlock();
        if (p != null) bp.set(x, g, z, BS.of(p));
        /* Solid earth beneath the path surface. */
        bp.set(x, g - 1, z, BS.of("dirt"));
        for (int y = g + 1; y <= g + 2; y++)
            if (!bp.isEmpty(x, y, z) && isPlantLike(bp.get(x, y, z)))
                bp.set(x, y, z, BS.AIR);
        // Both branches write PATH into the same cell.
        if (b != KEEP) mark(x, z, PATH); else occ[z * lx + x] = PATH;
    }

    private static boolean isPlantLike(BS b) {
        String id = b.id();
        return id.contains("grass") || id.contains("fern") || id.endsWith("_tulip")
            || id.contains("poppy") || id.contains("flower");
    }

    private boolean compact() { return h.cfg.paths == HouseConfig.PathSize.COMPACT; }

    /**
     * The main path runs from the front door straight down the yard to the lot edge. It is three blocks
     * wide, or exactly the door's width when paths are COMPACT.
     */
    private void mainPath() {
        /* Start at the southernmost SOUTH-facing door, else the first exterior door, else the lot centre. */
        int[] door = null;
        for (int[] d : h.exteriorDoors)
            if (d[3] == Dir.SOUTH.ordinal() && (door == null || d[1] > door[1])) door = d;
        if (door == null && !h.exteriorDoors.isEmpty()) door = h.exteriorDoors.get(0);
        // The path is centred on the door's width. A 3-wide door (d[4] = 3) gives an offset of 1,
        // and a 2-wide door gives 0, so it leans to the lower x.
        int cx = door != null ? door[0] + (door.length > 4 ? (door[4] - 1) / 2 : 0) : lx / 2;
        int startZ = house.z2() + 1;
        // A porch pushes the start south so the path does not pave under it.
        if (h.porch != null) startZ = Math.max(startZ, h.porch.z2() + 1);
        this.pathX1 = cx - 1; this.pathX2 = cx + 1;
        // In COMPACT mode the path spans exactly the door's cells, from door[0] to door[0] + width
        // - 1. Without a door it is the single centre column.
        if (compact()) { this.pathX1 = door != null ? door[0] : cx; this.pathX2 = door != null ?
            door[0] + (door.length > 4 ? door[4] : 1) - 1 : cx; }
        for (int z = startZ; z < lz; z++) {
            for (int x = pathX1; x <= pathX2; x++) {
                if (at(x, z) == BUILT) continue;               // a path never paves the footprint
                pathCell(x, z);
            }
        }
    }

    /**
     * Every exterior door gets a spur to the nearest path: walk out from the threshold (at most 12 cells)
     * until the grid is no longer built, then pave the shortest way.
     */
    private void doorPaths() {
        for (int[] d : h.exteriorDoors) {
            Dir out = Dir.values()[d[3]];
            int x = d[0] + out.dx, z = d[1] + out.dz, guard = 0;
            // This walks through at most 12 built cells. If still inside the footprint after that,
            // connect starts from a built cell, and the BFS may still expand out from it.
            while (at(x, z) == BUILT && guard++ < 12) { x += out.dx; z += out.dz; }
            connect(x, z);
        }
    }

    /** Breadth-first from a cell to the nearest paved cell, laying the route. */
    void connect(int sx, int sz) {
        // A start on or outside the lot edge gets no spur, because routing is confined to the
        // interior.
        if (sx < 1 || sz < 1 || sx >= lx - 1 || sz >= lz - 1) return;
        if (at(sx, sz) == PATH) return;
        int[] prev = new int[lx * lz];
        Arrays.fill(prev, -2);
        ArrayDeque<int[]> q = new ArrayDeque<>();
        q.add(new int[]{sx, sz});
        prev[sz * lx + sx] = -1;
        int found = -1;
        while (!q.isEmpty()) {
            int[] cur = q.poll();
            int idx = cur[1] * lx + cur[0];
            // The start cell is excluded so a search that begins next to a path still paves at
            // least the start.
            if (at(cur[0], cur[1]) == PATH && (cur[0] != sx || cur[1] != sz)) { found = idx; break; }
            for (Dir d : Dir.values()) {
                int nx = cur[0] + d.dx, nz = cur[1] + d.dz;
                if (nx < 1 || nz < 1 || nx >= lx - 1 || nz >= lz - 1) continue;
                int ni = nz * lx + nx;
                // -2 means not yet reached, and -1 marks the start. Every other value is the index
                // of the predecessor cell.
                if (prev[ni] != -2) continue;
                byte b = at(nx, nz);
                if (b == BUILT || b == FEATURE) continue; // route around built ground and features
                prev[ni] = idx;
                q.add(new int[]{nx, nz});
            }
        }
        if (found < 0) return;
        // The walk begins at the predecessor of the found cell, so the existing path cell is not
        // repaved. It stops after the start cell, whose predecessor is -1.
        for (int idx = prev[found]; idx >= 0; idx = prev[idx]) {
            int x = idx % lx, z = idx / lx;
            pathCell(x, z);
        }
    }

    /**
     * Flower beds: flowers, leaf shoots and ferns on open soil against the ground-floor walls, in
     * noise-driven patches, kept clear of the doors.
     */
    private void beds() {
        if (st.beds <= 0) return;
        // Leaves fall back to oak unless the style names a real leaves block.
        String leaves = st.leaves != null && st.leaves.endsWith("_leaves") ? st.leaves : "oak_leaves";
        boolean desert = st.ground.equals("sand");
        for (int z = 1; z < lz - 1; z++) for (int x = 1; x < lx - 1; x++) {
            if (!open(x, z)) continue;
            Dir wall = null;
            for (Dir d : Dir.values())
                for (Wing w : h.wings)
                    if (!w.underground && w.firstFloor == 0 && w.covers(x + d.dx, z + d.dz)
                        && w.wall(x + d.dx, z + d.dz)) wall = d;
            if (wall == null) continue;                        // not against a wall
            if (nearDoor(x, z)) continue;                      // not blocking an entrance
            double n = Math.sin(x * 0.45 + h.cfg.seed % 7) + Math.cos(z * 0.45 + h.cfg.seed % 5);
            // (n + 2) / 4 maps the two-term noise into 0..1. With beds = 0.5 the cut-off is 0.7,
            // so roughly the lower-noise cells get beds. At beds of about 0.72 or more, every wall
            // cell qualifies.
            if ((n + 2) / 4.0 > st.beds * 1.4) continue;       // patchy, not a checkerboard
            int g = top(x, z);
            BS soil = bp.get(x, g, z);
            // The surface must be known and the cell above it empty, or the bed would overwrite
            // something.
            if (soil == null || !bp.isEmpty(x, g + 1, z)) continue;
            boolean grass = soil.is("grass_block") || soil.is("dirt") || soil.is("podzol")
                || soil.is("coarse_dirt") || soil.is("moss_block");
            if (!grass && !(desert && soil.is("sand"))) continue;
            double r = rnd.nextDouble();
            if (desert) {
                if (r < 0.40) bp.set(x, g + 1, z, BS.of("dead_bush"));
                else if (r < 0.70) bp.set(x, g + 1, z, BS.of(leaves));
                else continue;
            } else if (r < 0.50) {
                bp.set(x, g + 1, z, BS.of(st.flowers[rnd.nextInt(st.flowers.length)]));
            } else if (r < 0.85) {
                bp.set(x, g + 1, z, BS.of(leaves));            // a leafed shoot against the wall
                /* Grow it taller only where the wall beside it is not a window or opening. */
                BS wallB = bp.get(x + wall.dx, g + 2, z + wall.dz);
                // An air block in the wall at g + 2 is treated as an opening, like glass, so no
                // second leaf block is stacked there.
                boolean window = wallB != null && (wallB.id().contains("glass") || wallB.isAir());
                if (!window && rnd.nextInt(3) == 0 && bp.isEmpty(x, g + 2, z))
                    bp.set(x, g + 2, z, BS.of(leaves));
            } else {
                bp.set(x, g + 1, z, BS.of(rnd.nextBoolean() ? "fern" : "grass"));
            }
            // The desert branch hits continue when it plants nothing, so only cells that actually
            // got a plant are claimed.
            mark(x, z, FEATURE); // a bed is real planting: trees must not spoil it
        }
    }

    private boolean nearDoor(int x, int z) {
        for (int[] d : h.exteriorDoors) {
            Dir out = Dir.values()[d[3]];
            int w = d.length > 4 ? d[4] : 1;
            /* the cell just outside the threshold, its full width, and its apron */
            Dir along = out == Dir.EAST || out == Dir.WEST ? Dir.SOUTH : Dir.EAST;
            // From i = -1 to i = w covers the width plus one cell on each side. Any cell within
            // Manhattan distance 1 of that row counts as near the door.
            for (int i = -1; i <= w; i++) {
                int ox = d[0] + along.dx * i + out.dx, oz = d[1] + along.dz * i + out.dz;
                if (Math.abs(ox - x) + Math.abs(oz - z) <= 1) return true;
            }
        }
        return false;
    }

    /** The lot boundary along the edge, in a style-dependent material, open where paths leave the lot. */
    private void boundary() {
        String fence;
        boolean keep = st.id == StyleId.MOUNTAIN_KEEP;
        boolean viking = st.id == StyleId.NORDIC_LONGHOUSE;
        if (st.id == StyleId.GOTHIC_MANOR) { ironFence(); return; }
        fence = switch (st.id) {
            case DESERT_OASIS -> "sandstone_wall";
            case GREEK_VILLA -> st.wallBlock;
            case ALCHEMIST_HOUSE, WIZARD_TOWER -> "iron_bars";
            case SWAMP_MANOR -> "mangrove_fence";
            default -> st.fence;
        };
        for (int x = 0; x < lx; x++) for (int z = 0; z < lz; z++) {
            boolean edge = x == 0 || z == 0 || x == lx - 1 || z == lz - 1;
            if (!edge) continue;
            /* Where a path crosses the edge the boundary stays open; wooden fences get an open gate
             * there. The keep and the palisade leave a plain gap. */
            if (at(x, z) == PATH) {
                if (keep || viking) continue;
                // Gates on the north and south edges face south and those on the east and west
                // edges face east, so each gate swings along the line of the boundary.
                Dir f = z == lz - 1 ? Dir.SOUTH : (z == 0 ? Dir.SOUTH : Dir.EAST);
                // On the south edge only the path's middle column gets a gate, and the others are
                // left open. On the other edges every path cell gets one.
                if (fence.endsWith("_fence") && (x == (pathX1 + pathX2) / 2 || z == 0 || x == 0 || x == lx - 1))
                    bp.set(x, G + 1, z, BS.of(fence.replace("_fence", "_fence_gate") + "[facing=" + f.n() + ",open=true]"));
                continue;
            }
            if (keep) {
                /* A crenellated curtain wall. */
                for (int y = G + 1; y <= G + 3; y++) bp.set(x, y, z, BS.of(st.wallGround));
                if ((x + z) % 2 == 0) bp.set(x, G + 4, z, BS.of(st.wallGround));
            } else if (viking) {
                /* A vertical spruce log palisade capped with a fence. */
                bp.set(x, G + 1, z, BS.of("spruce_log[axis=y]"));
                bp.set(x, G + 2, z, BS.of("spruce_log[axis=y]"));
                bp.set(x, G + 3, z, BS.of("spruce_fence"));
            }
            else bp.set(x, G + 1, z, BS.of(fence));         // the fence/wall sits on the surface
        }
        /* Lights either side of the main path where it leaves the lot. */
        int z = lz - 1;
        for (int x : new int[]{pathX1 - 1, pathX2 + 1}) {
            if (x < 0 || x >= lx) continue;
            // The light sits one block above the top of the keep wall or palisade, except where
            // the cell is a path gap.
            int y = keep ? ((x + z) % 2 == 0 ? G + 4 : G + 3) : (viking ? G + 3 : G + 1);
            if (keep || viking) {
                if (at(x, z) != PATH) bp.set(x, y + 1, z, BS.of(st.light));
            } else {
                // Without keep or palisade, the flanking posts overwrite the fence at those two
                // cells.
                bp.set(x, G + 1, z, BS.of(st.wallBlock));
                bp.set(x, G + 2, z, BS.of(st.light));
            }
        }
    }

    /**
     * Gothic manor boundary: iron bars between stone piers, open where paths leave the lot, with lit
     * piers flanking the main path and a bar lintel over it.
     */
    private void ironFence() {
        String iron = "iron_bars";
        String rail = st.foundation;      // pier material
        String post = st.wallBlock;       // pier cap
        for (int x = 0; x < lx; x++) for (int y0 = 0; y0 < lz; y0++) {
            boolean edge = x == 0 || y0 == 0 || x == lx - 1 || y0 == lz - 1;
            if (!edge || at(x, y0) == PATH) continue;        // the gap where a path leaves the yard
            /* A capped pier at the corners and every fourth cell, iron bars between. */
            boolean corner = (x == 0 || x == lx - 1) && (y0 == 0 || y0 == lz - 1);
            // The piers fall on the diagonals where (x + z) is a multiple of 4, plus the four
            // corners.
            if (corner || (x + y0) % 4 == 0) {
                bp.set(x, G + 1, y0, BS.of(rail)); bp.set(x, G + 2, y0, BS.of(rail));
                bp.set(x, G + 3, y0, BS.of(post)); // stone cap
            } else {
                bp.set(x, G + 1, y0, BS.of(iron)); bp.set(x, G + 2, y0, BS.of(iron));
            }
        }
        /* Full piers either side of the main path, each with a light on top. */
        int z = lz - 1;
        int x1 = pathX1 - 1, x2 = pathX2 + 1;
        for (int x : new int[]{x1, x2}) {
            if (x < 0 || x >= lx) continue;
            // These two piers are placed after the loop, so they overwrite any bars or path gap at
            // those cells.
            for (int y = G + 1; y <= G + 3; y++) bp.set(x, y, z, BS.of(rail));   // a full pier
            bp.set(x, G + 4, z, BS.of(st.light));                                // the light on the cap
        }
        /* A lintel of iron bars spanning the gap between the piers. */
        for (int x = Math.max(0, x1 + 1); x <= Math.min(lx - 1, x2 - 1); x++)
            bp.set(x, G + 3, z, BS.of("iron_bars"));
    }

    /** Placement zones around the house, tried in a per-feature order. */
    enum Zone { FRONT, BACK, WEST, EAST, COURTYARD }

    private static boolean digs(Feature f) {
        /* Water/planting features that dig into the ground, so they must not be laid over a basement. */
        return f == Feature.OASIS || f == Feature.POND || f == Feature.FOUNTAIN
            || f == Feature.FISHING_AREA || f == Feature.DOCK
            || f == Feature.VEGETABLE_GARDEN || f == Feature.WELL;
    }

    /** Does a plot footprint sit over the basement (with a one-cell margin)? */
    private boolean overBasement(Rect r) {
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++)
                if (overBasement(x, z)) return true;
        return false;
    }

    boolean overBasement(int x, int z) {
        // The basement rect is grown by one, so digging features also keep a one-cell gap from it.
        return h.basement != null && h.basement.r.grow(1).contains(x, z);
    }

    private Zone[] zones(Feature f) {
        if (f == Feature.FOUNTAIN && st.id == StyleId.GREEK_VILLA) {
            return new Zone[]{Zone.COURTYARD, Zone.FRONT, Zone.WEST, Zone.EAST, Zone.BACK};
        }
        /* Edition 2: work features go to the back and the service side, garden features to the
         * opposite side. */
        if (h.edition2()) {
            // The garden side is always the side opposite the service side.
            Zone work = serviceSide(), garden = work == Zone.EAST ? Zone.WEST : Zone.EAST;
            switch (f) {
                case WORK_AREA, WOODPILE, STORAGE_SHED, ANIMAL_PEN,
                     OUTDOOR_FORGE, OUTDOOR_BREWING, CARAVAN_YARD, MERCHANT_YARD,
                     TRAINING_YARD, WEAPON_RACKS, ARCHERY_RANGE:
                    return new Zone[]{Zone.BACK, work, garden, Zone.FRONT};
                case GARDEN, VEGETABLE_GARDEN, ORCHARD, HERB_GARDEN, POND, MUSHROOMS, TERRACES, PERGOLA:
                    return new Zone[]{garden, Zone.FRONT, Zone.BACK, work};
                case FIRE_PIT, OUTDOOR_ENCHANTING:
                    return new Zone[]{garden, Zone.BACK, Zone.FRONT, work};
                default: /* fall through to the general orders below */
            }
        }
        return switch (f) {
            /* Utilities and planting live at the back. */
            case STORAGE_SHED, ANIMAL_PEN, VEGETABLE_GARDEN, ORCHARD, WATCHTOWER, GRAVEYARD ->
                new Zone[]{Zone.BACK, Zone.WEST, Zone.EAST, Zone.FRONT};
            /* Show pieces go in front. */
            case GARDEN, TERRACES, FOUNTAIN, PORTAL_ARCH, BOARDWALK ->
                new Zone[]{Zone.FRONT, Zone.WEST, Zone.EAST, Zone.BACK};
            /* The courtyard first; a smaller house may not have one. */
            case OASIS, LILY_POND -> new Zone[]{Zone.COURTYARD, Zone.FRONT, Zone.WEST, Zone.EAST};
            /* Docks and fishing spots try the back and sides before the front. */
            case DOCK, FISHING_AREA -> new Zone[]{Zone.BACK, Zone.EAST, Zone.WEST, Zone.FRONT};
            /* The well goes where people actually walk. */
            case WELL -> new Zone[]{Zone.FRONT, Zone.EAST, Zone.WEST, Zone.BACK, Zone.COURTYARD};
            // The COURTYARD zone is listed only for the Greek fountain, OASIS, LILY_POND and WELL.
            default -> new Zone[]{Zone.EAST, Zone.WEST, Zone.BACK, Zone.FRONT};
        };
    }

    /**
     * Classifies the lot cells outside the house pad (the footprint plus basement, grown by the style's
     * {@code padMargin}).
     * <p>
     * 0 = pad, or a built/feature patch touching the pad; 1 = open ground; 2 = path; {@code >=3} = a
     * distinct built/feature patch that does not touch the pad (0 once the ids run out).
     */
    byte[] drapeMap() {
        boolean[] pad = new boolean[lx * lz];
        Rect core = house;
        if (h.basement != null) core = core.union(h.basement.r);
        // The pad is the footprint plus basement, grown by padMargin and clipped to the lot.
        Rect level = core.grow(st.padMargin);
        for (int x = Math.max(0, level.x1()); x <= Math.min(lx - 1, level.x2()); x++)
            for (int z = Math.max(0, level.z1()); z <= Math.min(lz - 1, level.z2()); z++)
                pad[z * lx + x] = true;
        byte[] out = new byte[lx * lz];
        boolean[] seen = new boolean[lx * lz];
        int unit = 3;
        for (int i = 0; i < out.length; i++) {
            // Pad cells keep 0 in the output.
            if (pad[i] || seen[i]) continue;
            byte b = occ[i];
            if (b == PATH) { out[i] = 2; continue; }
            if (b != BUILT && b != FEATURE) { out[i] = 1; continue; }
            /* Flood the built/feature patch; if it does not touch the pad it gets its own id. */
            List<Integer> cells = new ArrayList<>();
            boolean touches = false;
            ArrayDeque<Integer> q = new ArrayDeque<>();
            q.add(i); seen[i] = true;
            while (!q.isEmpty()) {
                int c = q.poll(); cells.add(c);
                int cx = c % lx, cz = c / lx;
                for (Dir d : Dir.values()) {
                    int nx = cx + d.dx, nz = cz + d.dz;
                    if (nx < 0 || nz < 0 || nx >= lx || nz >= lz) continue;
                    int n = nz * lx + nx;
                    if (pad[n]) touches = true;
                    if (!seen[n] && !pad[n] && (occ[n] == BUILT || occ[n] == FEATURE)) { seen[n] = true; q.add(n); }
                }
            }
            // Patch ids start at 3 and stop at 127, the byte maximum. Patches found after that,
            // and every patch touching the pad, get 0.
            byte v = !touches && unit <= 127 ? (byte) (unit++) : 0;
            for (int c : cells) out[c] = v;
        }
        return out;
    }

    /** The service side of the house, from the ground-floor kitchen or workshop, else random. */
    private Zone serviceSide() {
        // The result is cached, so every feature on a plot sees the same service side.
        if (service != null) return service; // decided once per plot
        for (RoomType t : new RoomType[]{RoomType.KITCHEN, RoomType.WORKSHOP})
            for (Region r : h.regions) if (r.type == t && r.floor == 0 && r.r.cx() != house.cx())
                return service = r.r.cx() < house.cx() ? Zone.WEST : Zone.EAST;
        // A separate seeded stream is used here, so this choice does not advance rnd and shift the
        // rest of the layout.
        return service = h.stream(400).nextBoolean() ? Zone.WEST : Zone.EAST;
    }

    private Rect zoneRect(Zone z) {
        return switch (z) {
            // Each zone leaves a one-cell gap to the house and stays off the kept lot edge. A zone
            // with no room comes out inverted and is skipped as invalid.
            case FRONT -> new Rect(1, house.z2() + 2, lx - 2, lz - 2);
            case BACK -> new Rect(1, 1, lx - 2, house.z1() - 2);
            case WEST -> new Rect(1, 1, house.x1() - 2, lz - 2);
            case EAST -> new Rect(house.x2() + 2, 1, lx - 2, lz - 2);
            // With no courtyard, an empty (inverted) rect is returned. Otherwise the courtyard is
            // shrunk by one cell all round.
            case COURTYARD -> h.courtyard != null ? h.courtyard.grow(-1) : new Rect(0, 0, -1, -1);
        };
    }

    /** Place one feature in its best free spot. Returns {@code true} on success. */
    private boolean place(Feature f) {
        int fw = f.w, fd = f.d;
        /* A bigger grounds budget buys a slightly bigger footprint, not just more of them. */
        if (h.cfg.grounds.ordinal() >= HouseConfig.Grounds.HUGE.ordinal()) { fw += 2; fd += 1; }
        for (Zone zone : zones(f)) {
            Rect zr = zoneRect(zone);
            if (!zr.valid()) continue;
            /* Try the footprint both ways. */
            for (int orient = 0; orient < 2; orient++) {
                // Orientation 1 swaps width and depth, so a 7x4 footprint is also tried as 4x7.
                int w = orient == 0 ? fw : fd, d = orient == 0 ? fd : fw;
                if (zr.w() < w || zr.d() < d) continue;
                /* Every position in the zone in random order, those clear of the main path's x-range first. */
                List<int[]> cands = new ArrayList<>();
                for (int x = zr.x1(); x + w - 1 <= zr.x2(); x++)
                    for (int z = zr.z1(); z + d - 1 <= zr.z2(); z++) cands.add(new int[]{x, z});
                Collections.shuffle(cands, rnd);
                // The sort is stable and runs after the shuffle, so positions off the main path
                // come first but stay in random order within each group.
                cands.sort((a, b) -> Integer.compare(overPath(a[0], w), overPath(b[0], w)));
                for (int[] c : cands) {
                    /* Free ground with a one-cell halo; a dock needs no halo. */
                    if (!freeRect(c[0], c[1], c[0] + w - 1, c[1] + d - 1, f == Feature.DOCK ? 0 : 1)) continue;
                    Rect r = new Rect(c[0], c[1], c[0] + w - 1, c[1] + d - 1);
                    if (digs(f) && overBasement(r)) continue; // never dig over the basement
                    Dir toHouse = towardHouse(r);
                    /* Claim the whole rect before building so nothing later walks into it. */
                    for (int x = r.x1(); x <= r.x2(); x++)
                        for (int z = r.z1(); z <= r.z2(); z++) mark(x, z, FEATURE);
                    int[] entry = new Features(this).build(f, r, toHouse);
                    if (entry != null) {
                        /* Open the feature's entry and connect it to the path network. */
                        mark(entry[0], entry[1], FREE);
                        connect(entry[0], entry[1]);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private int overPath(int x, int w) {
        // Returns 1 when the span x..x+w-1 overlaps pathX1..pathX2.
        return (x + w - 1 >= pathX1 && x <= pathX2) ? 1 : 0;
    }

    /** The dominant horizontal direction from the feature to the house centre. */
    Dir towardHouse(Rect r) {
        int dx = house.cx() - r.cx(), dz = house.cz() - r.cz();
        // A tie between dx and dz goes to the north or south direction.
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? Dir.EAST : Dir.WEST;
        return dz > 0 ? Dir.SOUTH : Dir.NORTH;
    }

    /** Pairs of lanterns on short posts, one each side of the approach, every six blocks. */
    private void lanternPosts() {
        // Posts run from three rows inside the south edge toward the house every six rows, and
        // stop more than two rows short of the house.
        for (int z = lz - 3; z > house.z2() + 2; z -= 6) {
            for (int x : new int[]{pathX1 - 1, pathX2 + 1}) {
                if (at(x, z) != FREE) continue;
                bp.set(x, G + 1, z, BS.of(st.wallBlock));
                bp.set(x, G + 2, z, BS.of(st.fence));
                bp.set(x, G + 3, z, BS.of(st.light));
                mark(x, z, FEATURE);
            }
        }
    }

    /**
     * Scatter trees across the leftover yard, each on a fully free 5x5 patch away from the house, and
     * mark the patch as a feature.
     */
    private void trees() {
        int n = switch (h.cfg.grounds) {
            case NONE -> 0; case SMALL -> 2; case MEDIUM -> 4; case LARGE -> 7;
            case HUGE -> 11; case MASSIVE -> 16;
        };
        int tries = 0;
        // The loop gives up after 400 tries, so a crowded lot may get fewer trees than asked for.
        while (n > 0 && tries++ < 400) {
            // The centre is kept at least two cells from the edge, but the 5x5 patch can still
            // reach the KEEP edge, where freeRect rejects it.
            int x = 2 + rnd.nextInt(Math.max(1, lx - 4)), z = 2 + rnd.nextInt(Math.max(1, lz - 4));
            if (!freeRect(x - 2, z - 2, x + 2, z + 2, 0)) continue;          // a clear 5x5 patch
            // Example: a 12x8 house excludes centres within 9 in x and 7 in z of its centre.
            if (Math.abs(x - house.cx()) < house.w() / 2 + 4 && Math.abs(z - house.cz()) < house.d() / 2 + 4) continue; // not jammed under the eaves
            new Features(this).tree(x, z);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) mark(x + dx, z + dz, FEATURE);
            n--;
        }
    }

    private boolean desert() { return st.ground.equals("sand"); }

    /** Cheap deterministic 0..1 value noise over the ground, seeded per plot. */
    private double noise(int x, int z, double scale, int salt) {
        long s = h.cfg.seed + salt * 7919L;
        double a = Math.sin(x * scale + s % 13) + Math.cos(z * scale * 1.13 + s % 7);
        double b = Math.sin((x + z) * scale * 0.61 + s % 11) + Math.cos((x - z) * scale * 0.83 + s % 5);
        // Each of the four terms is in -1..1, so a + b lies in -4..4 and the result in 0..1.
        return ((a + b) + 4) / 8.0; // ~0..1
    }

    /**
     * Raise free yard cells within a few blocks of the house into gentle one-block mounds, never inside
     * the courtyard, then run three smoothing passes that fill in hollows and flatten isolated bumps.
     */
    private void shapeGround() {
        // If the house was raised, the land is not reshaped; lift stays 0 everywhere.
        if (h.raise > 0) return; // the land is already raised
        /* Distance field from built ground so mounds grow out from the house. */
        int[] dist = new int[lx * lz];
        Arrays.fill(dist, Integer.MAX_VALUE);
        ArrayDeque<int[]> q = new ArrayDeque<>();
        for (int z = 0; z < lz; z++) for (int x = 0; x < lx; x++)
            if (at(x, z) == BUILT) { dist[z * lx + x] = 0; q.add(new int[]{x, z}); }
        while (!q.isEmpty()) {
            int[] c = q.poll();
            int d0 = dist[c[1] * lx + c[0]];
            // The BFS stops expanding at distance 4, so farther cells keep MAX_VALUE and are never
            // raised.
            if (d0 >= 4) continue;
            for (Dir d : Dir.values()) {
                int nx = c[0] + d.dx, nz = c[1] + d.dz;
                if (nx < 0 || nz < 0 || nx >= lx || nz >= lz) continue;
                if (dist[nz * lx + nx] <= d0 + 1) continue;
                dist[nz * lx + nx] = d0 + 1;
                q.add(new int[]{nx, nz});
            }
        }
        String turf = desert() ? "sand" : (st.ground.equals("grass_block") || st.ground.equals("podzol") ? st.ground : "grass_block");
        for (int z = 1; z < lz - 1; z++) for (int x = 1; x < lx - 1; x++) {
            int d = dist[z * lx + x];
            if (d < 1 || d > 4) continue;          // only the immediate yard
            if (at(x, z) != FREE) continue;        // never over keep/path/feature/berm
            double n = noise(x, z, 0.50, 1);
            /* Noise decides how far out from the house each mound reaches. */
            int reach = (2 + (n > 0.45 ? 1 : 0) + (n > 0.75 ? 1 : 0));
            if (d > reach) continue;
            if (!bp.isEmpty(x, G + 1, z)) continue; // something already stands here
            if (h.courtyard != null && h.courtyard.contains(x, z)) continue;
            raise(x, z, turf);
        }
        /* Feather: a FREE cell mostly ringed by raised or built ground joins the slope, so mounds round off. */
        for (int pass = 0; pass < 3; pass++)
            for (int z = 1; z < lz - 1; z++) for (int x = 1; x < lx - 1; x++) {
                int n = 0, built = 0;
                for (Dir d : Dir.values()) {
                    // x and z stay within 1..size-2, so neighbour indices never leave the array.
                    if (lift[(z + d.dz) * lx + (x + d.dx)] == 1) n++;
                    if (at(x + d.dx, z + d.dz) == BUILT) built++;
                }
                // A cell joins the mound only if at least three of its four neighbours are raised
                // or built, and at least one is raised.
                if (lift[z * lx + x] == 0 && at(x, z) == FREE && n + built >= 3 && n >= 1 && bp.isEmpty(x, G + 1, z))
                    raise(x, z, turf);
                else if (lift[z * lx + x] == 1 && n + built <= 1) { // an isolated bump flattens back to the yard
                    bp.set(x, G + 1, z, BS.AIR); bp.set(x, G, z, BS.of(desert() ? "sand" : st.ground));
                    lift[z * lx + x] = 0; mark(x, z, FREE);
                }
            }
    }

    private void raise(int x, int z, String turf) {
        bp.set(x, G + 1, z, BS.of(turf));
        bp.set(x, G, z, BS.of(desert() ? "sandstone" : "dirt"));
        lift[z * lx + x] = 1;
        mark(x, z, BERM);
    }

    /**
     * Natural under-layer: broad low-frequency PATCHES of authentic ground cover so the yard stops
     * reading as one uniform carpet. Only re-dresses open grass/sand/podzol cells; never touches paths or
     * anything a feature stands on.
     */
    private void naturalCover() {
        boolean forest = st.id == StyleId.RANGER_LODGE || st.id == StyleId.NORDIC_LONGHOUSE
            || st.id == StyleId.MOUNTAIN_KEEP;
        boolean wet = st.id == StyleId.SWAMP_MANOR || h.cfg.growth == HouseConfig.Growth.OVERGROWN;
        for (int z = 1; z < lz - 1; z++) for (int x = 1; x < lx - 1; x++) {
            if (!open(x, z)) continue;
            int g = top(x, z);
            BS cur = bp.get(x, g, z);
            if (cur == null || !(cur.is("grass_block") || cur.is("sand") || cur.is("podzol"))) continue;
            double n = noise(x, z, 0.21, 2);
            double r = rnd.nextDouble();
            String to = null;
            if (desert()) {
                if (n > 0.80) to = r < 0.5 ? "sandstone" : "smooth_sandstone";
                else if (n < 0.15) { if (r < 0.5) to = "coarse_dirt"; }
            } else if (n > 0.80) {
                to = r < 0.6 ? "coarse_dirt" : (r < 0.8 ? "rooted_dirt" : "gravel");
            } else if (n < 0.16) {
                to = forest ? "podzol" : (wet ? "moss_block" : (r < 0.5 ? "moss_block" : null));
            } else if (r < 0.012) {
                /* a rare scatter of grey rock */
                to = r < 0.006 ? "mossy_cobblestone" : "cobblestone";
            }
            if (to != null) bp.set(x, g, z, BS.of(to));
        }
    }

    /** A worn, lived-in ground mix for paths (never pure flat stone). */
    private String naturalPathBlock(boolean raised) {
        double r = rnd.nextDouble();
        if (desert()) return r < 0.5 ? st.path1 : (r < 0.8 ? st.path2 : "coarse_dirt");
        if (r < 0.45) return "dirt_path";
        if (r < 0.65) return "coarse_dirt";
        if (r < 0.78) return "gravel";
        if (r < 0.90) return st.path2;
        // About 10% of cells on level ground return null, leaving the existing surface as it is.
        return raised ? "dirt_path" : null; // on level ground, leave the existing surface
    }

    /**
     * Natural main path: a sine meander from the front door to the lot edge instead of a straight
     * stripe.
     */
    private void windingPath() {
        int[] door = null;
        for (int[] d : h.exteriorDoors)
            if (d[3] == Dir.SOUTH.ordinal() && (door == null || d[1] > door[1])) door = d;
        if (door == null && !h.exteriorDoors.isEmpty()) door = h.exteriorDoors.get(0);
        int cx = door != null ? door[0] + (door.length > 4 ? (door[4] - 1) / 2 : 0) : lx / 2;
        int startZ = house.z2() + 1;
        if (h.porch != null) startZ = Math.max(startZ, h.porch.z2() + 1);
        /* 1-2 block amplitude, easing in over the first rows. */
        int amp = 1 + rnd.nextInt(2);
        double f = 0.22 + rnd.nextDouble() * 0.14, ph = rnd.nextDouble() * Math.PI * 2;
        int prev = cx;
        for (int z = startZ; z < lz; z++) {
            int t = z - startZ;
            // The sine ramps in over the first three rows, so row 0 starts exactly at the door
            // column.
            int px = cx + (int) Math.round(amp * Math.sin(t * f + ph) * Math.min(1.0, t / 3.0));
            // The centre is clamped to 2..lx-4, so px + 1 stays inside the interior. The gate
            // widening at px - 1 still reaches at most column 1.
            px = Math.max(2, Math.min(lx - 4, px));
            /* Each row spans from the previous centre to the new one, so the path stays continuous. */
            boolean gate = z >= lz - 2; // widen the last rows toward the edge
            int x1 = Math.min(prev, px) - (gate && !compact() ? 1 : 0);
            int x2 = Math.max(prev, px) + (compact() ? 0 : 1);
            for (int x = x1; x <= x2; x++) {
                if (at(x, z) == BUILT) continue;
                pathCell(x, z);
            }
            prev = px;
            // After the loop pathX1..pathX2 describe the final row at the lot edge. The boundary
            // gate, the lantern flanks and the feature ordering use that span.
            pathX1 = compact() ? px : px - 1; pathX2 = compact() ? px : px + 1;
        }
    }

    /**
     * Where a level path cell meets a raised path cell, lay a bottom slab as a step up the bank.
     */
    private void pathSteps() {
        String slab = st.plinth + "_slab[type=bottom]";
        for (int z = 1; z < lz - 1; z++) for (int x = 1; x < lx - 1; x++) {
            // Only a level path cell next to a raised path cell gets a step, and only if the cell
            // above it is empty.
            if (at(x, z) != PATH || lift[z * lx + x] != 0) continue;
            if (!bp.isEmpty(x, G + 1, z)) continue;
            for (Dir d : Dir.values()) {
                int nx = x + d.dx, nz = z + d.dz;
                if (at(nx, nz) == PATH && lift[nz * lx + nx] == 1) {
                    bp.set(x, G + 1, z, BS.of(slab));
                    break;
                }
            }
        }
    }

    /**
     * Wild growth on open yard: wildflower pockets, tall grass, scrub, boulders and on larger lots a
     * fallen log. Counts scale with the lot area; the desert gets only dead-bush scrub and sandstone.
     */
    private void wilds() {
        boolean sand = desert();
        int area = lx * lz;
        // Counts scale with area. For example, a 30x30 lot (900 cells) gets 8 flower pockets, 20
        // grass tufts, 3 scrub walks and 2 boulder fields.
        for (int i = 0; i < area / 110 && !sand; i++) { // wildflower pockets
            int x = 2 + rnd.nextInt(Math.max(1, lx - 4)), z = 2 + rnd.nextInt(Math.max(1, lz - 4));
            String flower = st.flowers[rnd.nextInt(st.flowers.length)];
            int r = 1 + rnd.nextInt(2);
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                if (dx * dx + dz * dz <= r * r + 1 && rnd.nextDouble() <= 0.55) plant(x + dx, z + dz, flower);
        }
        for (int i = 0; i < area / 45 && !sand; i++) { // tall-grass tufts
            int x = 1 + rnd.nextInt(Math.max(1, lx - 2)), z = 1 + rnd.nextInt(Math.max(1, lz - 2));
            String tall = rnd.nextInt(3) == 0 ? "large_fern" : "tall_grass";
            if (!open(x, z) || !soil(x, z)) continue;
            int g = top(x, z);
            if (bp.isEmpty(x, g + 1, z) && bp.isEmpty(x, g + 2, z)) {
                bp.set(x, g + 1, z, BS.of(tall + "[half=lower]"));
                bp.set(x, g + 2, z, BS.of(tall + "[half=upper]"));
            }
        }
        String leaves = st.leaves != null && st.leaves.endsWith("_leaves") ? st.leaves : "oak_leaves";
        for (int i = 0; i < Math.max(2, area / 260); i++) { // scrub: a short random walk of bushes
            int x = 2 + rnd.nextInt(Math.max(1, lx - 4)), z = 2 + rnd.nextInt(Math.max(1, lz - 4));
            if (!clearAround(x, z, 1)) continue;
            int cells = 3 + rnd.nextInt(4);
            int cx = x, cz = z;
            // The random walk may leave open soil or the lot. Such steps plant nothing but still
            // move the walker.
            for (int k = 0; k < cells; k++) {
                if (open(cx, cz) && soil(cx, cz)) {
                    int g = top(cx, cz);
                    if (bp.isEmpty(cx, g + 1, cz)) bp.set(cx, g + 1, cz, BS.of(sand ? "dead_bush" : leaves));
                    if (!sand && rnd.nextInt(3) == 0 && bp.isEmpty(cx, g + 2, cz))
                        bp.set(cx, g + 2, cz, BS.of(rnd.nextInt(4) == 0 ? "flowering_azalea_leaves" : leaves));
                    mark(cx, cz, FEATURE);
                }
                Dir dd = Dir.values()[rnd.nextInt(4)];
                cx += dd.dx; cz += dd.dz;
            }
        }
        for (int i = 0; i < Math.max(1, area / 400); i++) { // boulder field
            int x = 2 + rnd.nextInt(Math.max(1, lx - 4)), z = 2 + rnd.nextInt(Math.max(1, lz - 4));
            if (!clearAround(x, z, 2)) continue;
            String[] stones = sand ? new String[]{"sandstone", "smooth_sandstone", "sandstone"}
                : new String[]{"cobblestone", "mossy_cobblestone", "stone", "andesite", "tuff"};
            int n = 2 + rnd.nextInt(4);
            int cx = x, cz = z;
            for (int k = 0; k < n; k++) {
                if (open(cx, cz)) {
                    int g = top(cx, cz);
                    bp.set(cx, g + 1, cz, BS.of(stones[rnd.nextInt(stones.length)]));
                    // Only the first stone of a field of 4 or more gets the slab. It is set
                    // without an emptiness check.
                    if (k == 0 && n >= 4) {
                        /* The first stone of a larger field gets a slab on top. */
                        bp.set(cx, g + 2, cz, BS.of(sand ? "sandstone_slab[type=bottom]" : "cobblestone_slab[type=bottom]"));
                    } else if (!sand && rnd.nextInt(3) == 0 && bp.isEmpty(cx, g + 2, cz)) {
                        bp.set(cx, g + 2, cz, BS.of("moss_carpet"));
                    }
                    mark(cx, cz, FEATURE);
                }
                Dir dd = Dir.values()[rnd.nextInt(4)];
                cx += dd.dx; cz += dd.dz;
            }
        }
        // A fallen log needs a lot of at least 900 cells and no desert, and at most 30 random
        // tries are made.
        if (sand || area < 900) return; // a fallen log across clear, level ground
        for (int tries = 0; tries < 30; tries++) {
            int x = 3 + rnd.nextInt(Math.max(1, lx - 6)), z = 3 + rnd.nextInt(Math.max(1, lz - 6));
            boolean alongX = rnd.nextBoolean();
            int len = 3 + rnd.nextInt(2);
            boolean ok = true;
            for (int k = 0; k < len && ok; k++) {
                int px = x + (alongX ? k : 0), pz = z + (alongX ? 0 : k);
                // Every log cell must be level (lift 0) and clear with a one-cell ring, so the log
                // never rests on a mound or next to a path.
                if (!clearAround(px, pz, 1) || top(px, pz) != G) ok = false;
            }
            if (!ok) continue;
            String log = (st.treeLog != null ? st.treeLog : "oak_log") + "[axis=" + (alongX ? "x" : "z") + "]";
            for (int k = 0; k < len; k++) {
                int px = x + (alongX ? k : 0), pz = z + (alongX ? 0 : k);
                bp.set(px, G + 1, pz, BS.of(log));
                if (rnd.nextBoolean()) bp.set(px, G + 2, pz, BS.of("moss_carpet"));
                mark(px, pz, FEATURE);
            }
            /* A mushroom beside the log. */
            int mx = x + (alongX ? -1 : 1), mz = z + (alongX ? 1 : -1);
            if (open(mx, mz) && soil(mx, mz) && bp.isEmpty(mx, G + 1, mz))
                bp.set(mx, G + 1, mz, BS.of("brown_mushroom"));
            return;
        }
    }

    /** Is the {@code r}-ringed square inside the lot interior, open, and with nothing standing on it? */
    private boolean clearAround(int x, int z, int r) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            int nx = x + dx, nz = z + dz;
            if (nx < 1 || nz < 1 || nx >= lx - 1 || nz >= lz - 1) return false;
            // A cell is clear only if it is open yard with nothing above its surface.
            if (!open(nx, nz) || !bp.isEmpty(nx, top(nx, nz) + 1, nz)) return false;
        }
        return true;
    }

    /** Is the surface at this cell plantable earth? */
    private boolean soil(int x, int z) {
        BS b = bp.get(x, top(x, z), z);
        if (b == null) return false;
        String id = b.id();
        return id.equals("grass_block") || id.equals("podzol") || id.equals("moss_block")
            || id.equals("coarse_dirt") || id.equals("rooted_dirt") || id.equals("dirt");
    }

    private void plant(int x, int z, String b) {
        if (!open(x, z) || !soil(x, z)) return;
        int g = top(x, z);
        if (bp.isEmpty(x, g + 1, z)) bp.set(x, g + 1, z, BS.of(b));
    }

    private void planting() {
        String[] make = switch (st.id) {
            case DESERT_OASIS -> new String[]{"dead_bush"};
            case ALCHEMIST_HOUSE -> new String[]{"grass", "fern", "wither_rose", "grass"};
            case SWAMP_MANOR -> new String[]{"grass", "fern", "brown_mushroom", "grass"};
            case NORDIC_LONGHOUSE, RANGER_LODGE, MOUNTAIN_KEEP -> new String[]{"grass", "fern", "fern", "grass"};
            default -> new String[]{"grass", "grass", "fern", "dandelion", "poppy", "cornflower"};
        };
        double chance = st.id == StyleId.DESERT_OASIS ? 0.02 : 0.10;
        for (int x = 1; x < lx - 1; x++) for (int z = 1; z < lz - 1; z++) {
            if (!open(x, z)) continue;
            int gy = top(x, z);
            BS g = bp.get(x, gy, z);
            if (g == null || !bp.isEmpty(x, gy + 1, z)) continue;
            String id = g.id();
            boolean soil = id.equals("grass_block") || id.equals("podzol") || id.equals("coarse_dirt")
                || id.equals("moss_block") || id.equals("sand") || id.equals("dirt");
            if (!soil) continue;
            if (rnd.nextDouble() >= chance) continue;
            String p = make[rnd.nextInt(make.length)];
            // Dead bush is kept only on sand, coarse dirt, podzol or dirt.
            if (p.equals("dead_bush") && !id.equals("sand") && !id.equals("coarse_dirt") && !id.equals("podzol") && !id.equals("dirt")) continue;
            if (!p.equals("dead_bush") && id.equals("sand")) continue; // only dead bush grows on sand
            /* Mushrooms only on podzol or moss; elsewhere they become grass. */
            if (p.equals("brown_mushroom") && !id.equals("podzol") && !id.equals("moss_block")) p = "grass";
            // A wither rose is skipped on moss and sand.
            if (p.equals("wither_rose") && !(id.equals("grass_block") || id.equals("dirt") || id.equals("podzol") || id.equals("coarse_dirt"))) continue;
            bp.set(x, gy + 1, z, BS.of(p));
        }
    }

}
