/*
 * Produces a MinePlan: an ordered list of block operations plus chest slots for a mine cut below a
 * spec's footprint. run lays the shaft one revolution at a time until a landing reaches the target
 * depth. It then carves around the path, builds the core, rail and piers and the chamber off the
 * last landing, and finally wraps every carved cell in a shell. Every step writes into one ops map
 * keyed by packed coordinates: put keeps the higher-ranked Kind and force always overwrites. The
 * shaft pass must fill the ribbon set before the carve pass reads it. Local (i,k) cells become
 * world x/z through tx/tz, while heights stay in the spec's frame and off converts them to world
 * y.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure mine layout: a spiral or switchback shaft down to a short tunnel, one chamber and
 *  optional side drifts. {@link Style.MineType} only chooses the shaft shape; the tunnel,
 *  chamber and drifts after the shaft are the same for both. Geometry is axis-aligned in local
 *  space; {@link #tx}/{@link #tz} apply the spec rotation. */
public final class MineBuilder {

    /** Shaft cell at local (i,k): offset dy below the segment anchor height, optional landing flag. */
    private record PC(int i, int k, int dy, boolean landing, Dir facing) {}

    /** One ordered shaft segment: a landing or a stair transition. */
    private record Seg(List<PC> cells, boolean landing, Dir arrival /* path dir into this segment */) {}

    private final MineSpec spec;
    private final Style st;
    private final int off;        // anchor world y - spec.y: local heights -> world heights
    /**
     * Read only by surface(), whose sandstone band is measured down from this world height.
     */
    private final int anchorWorldY;
    /**
     * Keyed by key() on rotated x/z and spec-frame y, so two local cells that rotate onto the same
     * spot share one entry; insertion order is kept and later fixes the order within each Kind of
     * the output.
     */
    private final Map<Long, MinePlan.Op> ops = new LinkedHashMap<>(); // path cell -> op (ordered)
    private final Set<Long> ribbon = new HashSet<>();                 // shaft ribbon cells (kept out of the carve)
    /**
     * Filled by chamber, far wall first and then the side walls; the first previewChests entries
     * also get real chest ops, and the whole list is handed to the plan.
     */
    private final List<MinePlan.ChestSlot> slots = new ArrayList<>();

    /**
     * Footprint size in local cells: before rotation, i runs 0..w-1 and k runs 0..l-1.
     */
    private final int w, l;

    private MineBuilder(MineSpec spec, int anchorWorldY) {
        this.spec = spec;
        this.st = Styles.get(spec.style());
        this.anchorWorldY = anchorWorldY;
        this.off = anchorWorldY - spec.y();
        this.w = spec.localW(); this.l = spec.localL();
    }

    /** Build the full plan. {@code targetFloorWorldY} is the world y the shaft descends to;
     *  the shaft is always at least one revolution deep. */
    public static MinePlan build(MineSpec spec, int anchorWorldY, int targetFloorWorldY, int previewChests) {
        // A builder is single-use because run fills its ops, ribbon and slots; creating a fresh
        // instance per call keeps plans independent.
        return new MineBuilder(spec, anchorWorldY).run(targetFloorWorldY, previewChests);
    }

    // ===== transform / ops =====

    private int tx(int i, int k) { return switch (spec.rot() & 3) {
        // Quarter-turn rotation of local (i,k) inside the footprint's bounding box; rot & 3 folds
        // any count, negatives included, into 0..3. Example with w=5, l=7, rot=1: local (2,0)
        // gives x = spec.x + 6 and z = spec.z + 2, so odd rotations make the box l wide in x and w
        // deep in z.
        case 0 -> spec.x() + i;
        case 1 -> spec.x() + (l - 1 - k);
        case 2 -> spec.x() + (w - 1 - i);
        default -> spec.x() + k;
    }; }

    private int tz(int i, int k) { return switch (spec.rot() & 3) {
        case 0 -> spec.z() + k;
        case 1 -> spec.z() + i;
        case 2 -> spec.z() + (l - 1 - k);
        default -> spec.z() + (w - 1 - i);
    }; }

    /**
     * Turns a local facing clockwise once per quarter turn of rot, so block facings follow the
     * rotation that tx/tz give positions.
     */
    private Dir rd(Dir d) { Dir r = d; for (int n = 0; n < (spec.rot() & 3); n++) r = r.cw(); return r; }

    /**
     * Packs x and z into 22 bits each (bits 42-63 and 20-41) and y into the low 20 bits; the masks
     * keep negative values out of the neighbouring fields, and keys stay distinct only while
     * coordinates span fewer than 2^22 in x/z and 2^20 in y.
     */
    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFF) << 42) | ((long) (z & 0x3FFFFF) << 20) | (y & 0xFFFFF);
    }

    /**
     * Precedence follows the declaration order of MinePlan.Kind; the same order later groups the
     * output.
     */
    private static int rank(MinePlan.Kind k) { return k.ordinal(); }

    /** Deposit a path-relative op (highest Kind wins at a cell). */
    private void put(int i, int y, int k, BS state, MinePlan.Kind kind) {
        int x = tx(i, k), z = tz(i, k);
        long key = key(x, y, z);
        MinePlan.Op cur = ops.get(key);
        // Equal rank replaces, so a later PLACE overwrites an earlier PLACE at the same cell,
        // while an op of lower rank is dropped; whether CARVE beats PLACE here depends only on
        // their order in MinePlan.Kind.
        if (cur == null || rank(kind) >= rank(cur.kind())) ops.put(key, new MinePlan.Op(x, y, z, state, kind));
    }

    /** Set a path-relative op regardless of what occupies the cell. */
    private void force(int i, int y, int k, BS state, MinePlan.Kind kind) {
        int x = tx(i, k), z = tz(i, k);
        // Used by alcove, chamber and drift, whose floors and air must win over shaft, core or
        // pier ops that put would keep.
        ops.put(key(x, y, z), new MinePlan.Op(x, y, z, state, kind));
    }

    private void place(int i, int y, int k, String s) { put(i, y, k, BS.of(s), MinePlan.Kind.PLACE); }

    private void carve(int i, int y, int k) { put(i, y, k, BS.AIR, MinePlan.Kind.CARVE); }

    /**
     * True for an op of any Kind, including carves and shells.
     */
    private boolean has(int i, int y, int k) { return ops.containsKey(key(tx(i, k), y, tz(i, k))); }

    // ===== block palette helpers (world-graded: surface variants near the anchor, deepslate deep) =====

    private boolean deep(int i, int y, int k) {
        int wy = y + off;               // approximate world y
        // World y below 0 is always deep and 8 or more never is; in between, the low three bits of
        // a coordinate hash must exceed wy. At wy=0 seven of eight hash values give deep, at wy=6
        // only one, at wy=7 none, so deepslate thins out going up.
        if (wy < 0) return true;
        if (wy >= 8) return false;
        // dither band 0..7: world y + hashed noise
        int h = i * 73856093 ^ wy * 19349663 ^ k * 83492791;
        // h & 7 stays in 0..7 even when h is negative.
        return ((h & 7)) > wy;
    }

    /** Within 18 blocks below the anchor the shaft uses the style's surface variants. */
    private boolean surface(int y) { return st.mineSurface != null && y + off > (anchorWorldY - 18); }

    /**
     * The surface band covers world heights above anchorWorldY - 18, e.g. world y 53 and up for
     * anchor 70, and exists only when the style has mineSurface; it takes priority over the deep
     * dither in every material helper.
     */
    private String floorMat(int i, int y, int k) {
        if (surface(y)) return st.mineSurface;
        return deep(i, y, k) ? st.mineFloorDeep : st.mineFloor;
    }
    private String coreMat(int i, int y, int k) {
        // Inside the band a cut_sandstone core stays cut_sandstone; any other core switches to the
        // style's surface block.
        if (surface(y)) return st.mineCore.equals("cut_sandstone") ? "cut_sandstone" : st.mineSurface;
        return deep(i, y, k) ? st.mineCoreDeep : st.mineCore;
    }
    private String stairMat(int i, int y, int k) {
        // Needs both the band and a surface stair; otherwise the stair falls back to the
        // depth-graded pair.
        if (surface(y) && st.mineSurfaceStair != null) return st.mineSurfaceStair;
        return deep(i, y, k) ? st.mineStairDeep : st.mineStair;
    }
    private String pillarMat(int i, int y, int k) {
        // Inside the band pillars are smooth_sandstone whatever the style; the axis suffix is
        // added only when BlockInfo reports an axis property for the block.
        String m = surface(y) ? "smooth_sandstone" : (deep(i, y, k) ? st.minePillarDeep : st.minePillar);
        return BlockInfo.hasAxis(m) ? m + "[axis=y]" : m;
    }
    private String lantern() { return st.light.equals("soul_lantern") ? "soul_lantern" : "lantern"; }

    // ===== shaft geometry =====

    /** One revolution as ordered local cells with anchored y-offsets: a landing then a
     *  transition, four times for the spiral and twice for the switchback. */
    private List<Seg> revolution() {
        List<Seg> segs = new ArrayList<>();
        if (spec.type() == Style.MineType.SPIRAL) {
            int span = w;                                   // shaft side length
            int c = span >= 11 ? 5 : 3;                     // transition length / core width
            // Example with w=11: c=5 and r=3, the landings are the 3x3 squares at (0,0), (8,0),
            // (8,8) and (0,8), and each transition is a run 5 long and 3 wide between two corners.
            // The spiral reads only w, so the shaft is treated as square.
            int r = (span - c) / 2;                         // landing square side = r
            int[][] corners = {{0, 0}, {span - r, 0}, {span - r, span - r}, {0, span - r}}; // NW,NE,SE,SW
            Dir[] walk = {Dir.EAST, Dir.SOUTH, Dir.WEST, Dir.NORTH};  // path direction per transition
            Dir[] arrive = {Dir.NORTH, Dir.EAST, Dir.SOUTH, Dir.WEST};
            int dy = 0;
            // A transition starts at its landing's height and drops one per step j; dy -= c puts
            // the next landing one below the last stair, so a revolution drops 4c in all.
            for (int s = 0; s < 4; s++) {
                List<PC> land = new ArrayList<>();
                for (int a = 0; a < r; a++) for (int b = 0; b < r; b++)
                    land.add(new PC(corners[s][0] + a, corners[s][1] + b, dy, true, null));
                // arrive[s] is stored as the landing's arrival; alcove and chamber use it as the
                // outward direction from that landing.
                segs.add(new Seg(land, true, arrive[s]));
                List<PC> side = new ArrayList<>();
                Dir d = walk[s];
                for (int j = 0; j < c; j++) for (int a = 0; a < r; a++) {
                    int i, k;
                    switch (s) {
                        case 0 -> { i = r + j; k = a; }                 // NW->NE, walking EAST
                        case 1 -> { i = span - r + a; k = r + j; }      // NE->SE, walking SOUTH
                        case 2 -> { i = span - r - 1 - j; k = span - r + a; } // SE->SW, walking WEST
                        default -> { i = a; k = span - r - 1 - j; }     // SW->NW, walking NORTH
                    }
                    // Stairs face opposite the walking direction, back up the path toward the
                    // higher step.
                    side.add(new PC(i, k, dy - j, false, d.opp()));
                }
                segs.add(new Seg(side, false, d));
                dy -= c;
            }
        } else {
            int lw = spec.laneWidth();      // lane A columns 0..lw-1, core at i=lw, lane B beyond it
            int ld = spec.landingDepth();
            int lr = spec.runLength();
            // fw spans lane A, the core column and lane B. Example with lw=2, ld=3, lr=6: lane A
            // covers i=0..1 at k=3..8 down to dy -5; the south landing sits at dy -6 from k=9 to
            // l-1; lane B covers i=3..4 from k=8 back to 3 at dy -6..-11; the next revolution's
            // north landing comes at -12.
            int fw = 2 * lw + 1;
            List<PC> north = new ArrayList<>();           // start landing (top, NORTH)
            for (int i = 0; i < fw; i++) for (int k = 0; k < ld; k++) north.add(new PC(i, k, 0, true, null));
            segs.add(new Seg(north, true, Dir.NORTH));
            List<PC> laneA = new ArrayList<>();           // descend, heading SOUTH
            for (int j = 0; j < lr; j++) for (int i = 0; i < lw; i++)
                laneA.add(new PC(i, ld + j, -j, false, Dir.NORTH));
            segs.add(new Seg(laneA, false, Dir.SOUTH));
            List<PC> south = new ArrayList<>();           // bottom landing (SOUTH)
            // The south landing fills whatever length remains past the run, so its depth is l - ld
            // - lr.
            for (int i = 0; i < fw; i++) for (int k = ld + lr; k < l; k++)
                south.add(new PC(i, k, -lr, true, null));
            segs.add(new Seg(south, true, Dir.SOUTH));
            List<PC> laneB = new ArrayList<>();           // descend, heading NORTH, other side
            for (int j = 0; j < lr; j++) for (int i = lw + 1; i < fw; i++)
                laneB.add(new PC(i, ld + lr - 1 - j, -lr - j, false, Dir.SOUTH));
            segs.add(new Seg(laneB, false, Dir.NORTH));
        }
        return segs;
    }

    /**
     * Must equal the total dy of one revolution() (four transitions of c, or two runs) so that
     * stacked revolutions join without a gap.
     */
    private int revolutionDrop() {
        if (spec.type() == Style.MineType.SPIRAL) return 4 * (w >= 11 ? 5 : 3);
        return 2 * spec.runLength();
    }

    /** The shaft's central core column (i,k): built solid, everything else around it is carved. */
    private boolean core(int i, int k) {
        // Spiral: the central c-by-c square, e.g. i,k 3..7 for w=11. Switchback: only column lw
        // across the run rows, since the landings pass over the core.
        if (spec.type() == Style.MineType.SPIRAL) {
            int c = w >= 11 ? 5 : 3, r = (w - c) / 2;
            return i >= r && i < w - r && k >= r && k < w - r;
        }
        int lw = spec.laneWidth(), ld = spec.landingDepth();
        return i == lw && k >= ld && k < ld + spec.runLength();
    }

    // ===== main build =====

    private MinePlan run(int targetFloorWorldY, int previewChests) {
        int y0 = spec.y();
        int drop = revolutionDrop();
        // Forces at least one revolution: with y0=64, off=0, drop=20 and a target of 60, yt =
        // min(60, 44) = 44.
        int yt = Math.min(targetFloorWorldY - off, y0 - drop);   // target floor height (local)
        // --- shaft (revolutions, deepest last) ---
        List<Seg> rev = revolution();
        // yb ends as the floor height of the stopping landing.
        int yb = y0, landingsPassed = 0;
        Seg last = null;
        // The shaft stops at the first landing after the top one whose height is at or below yt;
        // 400 revolutions is the limit before the exception below.
        outer:
        for (int r = 0; r < 400; r++) {
            for (int s = 0; s < rev.size(); s++) {
                Seg seg = rev.get(s);
                int base = y0 - r * drop;                // segment anchor y this revolution (local)
                // The top landing at r=0 gets its floor and ribbon but no light, no alcove and no
                // stop check.
                boolean first = r == 0 && s == 0;
                if (seg.landing()) {
                    // All cells of a landing share one dy, so the first cell gives the height.
                    int ly = base + seg.cells().get(0).dy();
                    for (PC c : seg.cells()) {
                        place(c.i(), ly, c.k(), floorMat(c.i(), ly, c.k()));
                        // Ribbon keys use the same packing as ops so the carve pass can skip path
                        // cells.
                        ribbon.add(key(tx(c.i(), c.k()), ly, tz(c.i(), c.k())));
                    }
                    if (!first) {
                        landingsPassed++;
                        landingLight(seg, ly);
                        // Alcoves come on every sixth landing passed for the spiral (3, 9, 15,
                        // ...) and every fourth for the switchback (3, 7, 11, ...), and only while
                        // the landing is more than one revolution above yt.
                        if (spec.size().alcoves() && landingsPassed % (spec.type() == Style.MineType.SPIRAL ? 6 : 4) == 3
                                && ly > yt + drop) alcove(seg, ly);
                    }
                    // The stopping landing is kept as the chamber's anchor, and its height becomes
                    // yb, the floor for everything built below.
                    if (!first && ly <= yt) { last = seg; yb = ly; break outer; }
                } else {
                    for (PC c : seg.cells()) {
                        int y = base + c.dy();
                        String m = stairMat(c.i(), y, c.k());
                        // Each stair cell stacks a bottom-half stair over an upside-down one, both
                        // facing the rotated path direction; both heights join the ribbon.
                        place(c.i(), y, c.k(), m + "_stairs[facing=" + rd(c.facing()).n() + ",half=bottom]");
                        place(c.i(), y - 1, c.k(), m + "_stairs[facing=" + rd(c.facing()).n() + ",half=top]");
                        ribbon.add(key(tx(c.i(), c.k()), y, tz(c.i(), c.k())));
                        ribbon.add(key(tx(c.i(), c.k()), y - 1, tz(c.i(), c.k())));
                    }
                    sideLight(seg, base);
                }
            }
        }
        // Reached only when 400 revolutions never bring a landing down to yt.
        if (last == null) throw new IllegalStateException("mine path did not terminate");
        // --- carve the shaft column above yb: everything but the core and the ribbon ---
        for (int y = yb + 1; y <= y0; y++) for (int i = 0; i < w; i++) for (int k = 0; k < l; k++)
            if (!core(i, k) && !ribbon.contains(key(tx(i, k), y, tz(i, k)))) carve(i, y, k);
        // --- core column + widely spaced accent rings ---
        for (int y = yb; y <= y0; y++) for (int i = 0; i < w; i++) for (int k = 0; k < l; k++) {
            // The core runs from yb to y0 inclusive, one level below where the carve starts, so it
            // stands on the shaft floor.
            if (!core(i, k)) continue;
            String m = coreMat(i, y, k);
            // Accent rings repeat every 12 levels starting 6 above yb, on a checkerboard by the
            // parity of i+k; barrel and chain accents never go into the core.
            if (st.mineAccent != null && !st.mineAccent.equals("barrel") && !st.mineAccent.equals("chain"))
                if ((y - yb) % 12 == 6 && ((i + k) % 2 == 0)) m = st.mineAccent;
            place(i, y, k, m);
        }
        // --- fittings: surface guard rail and lantern, supports ---
        topFittings(y0);
        // Piers are added after the carve, and their cells all lie outside the footprint the carve
        // covered.
        piers(yb, y0);
        // --- tunnel + chamber off the last landing ---
        chamber(last, yb, previewChests);
        // --- shell pass: one ring of wall/ceiling/floor cells around every carved cell ---
        List<MinePlan.Op> carved = new ArrayList<>();
        // Carves are copied out first because the loop below adds to ops, which must not change
        // while it is being iterated.
        for (MinePlan.Op o : ops.values()) if (o.kind() == MinePlan.Kind.CARVE) carved.add(o);
        int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // A neighbour gets a SHELL only when no op claims it yet, so shells never overwrite
        // anything, and new shell cells are not expanded further.
        for (MinePlan.Op o : carved) for (int[] d : dirs) {
            int x = o.x() + d[0], y = o.y() + d[1], z = o.z() + d[2];
            long nkey = key(x, y, z);
            if (!ops.containsKey(nkey))
                ops.put(nkey, new MinePlan.Op(x, y, z, BS.of(shellAt(x, y, z)), MinePlan.Kind.SHELL));
        }
        // ordered ops, grouped by Kind in declaration order
        List<MinePlan.Op> ordered = new ArrayList<>(ops.size());
        // One pass per Kind keeps insertion order inside each group; every op appears once because
        // it has exactly one kind.
        for (MinePlan.Kind kind : MinePlan.Kind.values())
            for (MinePlan.Op o : ops.values()) if (o.kind() == kind) ordered.add(o);
        // yb and y0 are spec-frame heights, like the y of every op and slot.
        return new MinePlan(spec, ordered, slots, yb, y0);
    }

    /** Shell block at a world cell: sandstone near the surface, otherwise stone graded into deepslate. */
    private String shellAt(int x, int y, int z) {
        // Same grading as deep(), but y is a spec-frame height shifted by off and the hash uses
        // world x,z.
        if (surface(y)) return "sandstone";
        int wy = y + off;
        if (wy < 0) return "deepslate";
        if (wy >= 8) return "stone";
        int h = x * 73856093 ^ wy * 19349663 ^ z * 83492791;
        return ((h & 7)) > wy ? "deepslate" : "stone";
    }

    /** Wall torches beside one transition, two blocks above a stair cell next to the core. */
    private void sideLight(Seg seg, int base) {
        List<PC> cells = seg.cells();
        // ranks is the number of steps in the transition and across is the number of cells per
        // step; cells are stored step by step, so index j*across+a is cell a of step j. Example
        // for a spiral with w=11: ranks 5, across 3, and the middle step is indices 6..8.
        int ranks = spec.type() == Style.MineType.SPIRAL ? (w >= 11 ? 5 : 3) : spec.runLength();
        int across = cells.size() / ranks;
        int mid = ranks / 2;
        if (spec.type() == Style.MineType.SPIRAL) {
            // the last cell of the central rank that borders the core
            PC inner = null;
            // The last matching cell wins, so the torch goes on the core-side cell of the middle
            // step.
            for (int a = 0; a < across; a++) {
                PC c = cells.get(mid * across + a);
                if (touchesCore(c.i(), c.k())) inner = c;
            }
            if (inner == null) return;
            Dir out = seg.arrival().ccw();
            int y = base + inner.dy() + 2;
            // A torch that would sit at the top floor height or above is dropped.
            if (y >= spec.y()) return;
            place(inner.i(), y, inner.k(), st.mineTorch + "[facing=" + rd(out).n() + "]");
        } else {
            // Steps 1 and ranks-2 light both ends of a run; with runLength 3 both are step 1, and
            // the second place repeats the first.
            for (int j : new int[]{1, ranks - 2}) {
                PC inner = null;
                for (int a = 0; a < across; a++) {
                    PC c = cells.get(j * across + a);
                    if (touchesCore(c.i(), c.k())) inner = c;
                }
                if (inner == null) continue;
                // wall faces AWAY from the core column (which is at lw)
                int lw = spec.laneWidth();
                // A cell west of the core column faces WEST in local space and any other faces
                // EAST; rd then rotates the facing.
                Dir out = inner.i() < lw ? Dir.WEST : Dir.EAST;
                int y = base + inner.dy() + 2;
                if (y >= spec.y()) continue;
                place(inner.i(), y, inner.k(), st.mineTorch + "[facing=" + rd(out).n() + "]");
            }
        }
    }

    /**
     * A four-neighbour test; core() returns false outside its range, so cells at the edge need no
     * bounds check.
     */
    private boolean touchesCore(int i, int k) {
        return core(i + 1, k) || core(i - 1, k) || core(i, k + 1) || core(i, k - 1);
    }

    /** Light a landing: one lantern on its outermost cell. */
    private void landingLight(Seg seg, int ly) {
        PC best = null; int bestScore = Integer.MIN_VALUE;
        // Spiral score: ten times the larger doubled distance from the centre plus the doubled
        // Manhattan distance, so the corner cell wins. Example with w=l=11 on the NW landing:
        // (0,0) scores 100+20=120 and (2,0) scores 100+6+10=116. Strict > keeps the first cell on
        // ties.
        for (PC c : seg.cells()) {
            // distance from the shaft center, largest axis first
            int score = Math.max(Math.abs(c.i() * 2 - (w - 1)), Math.abs(c.k() * 2 - (l - 1))) * 10
                    + Math.abs(c.i() * 2 - (w - 1)) + Math.abs(c.k() * 2 - (l - 1));   // prefer the corner-most
            // The switchback replaces the score: the row farthest from the middle along k wins,
            // with column 0 preferred on that row.
            if (spec.type() == Style.MineType.SWITCHBACK) score = Math.abs(c.k() * 2 - (l - 1)) * 10
                    + (c.i() == 0 ? 5 : 0);                                            // far end, column 0 first
            if (score > bestScore) { bestScore = score; best = c; }
        }
        // The lantern stands one block above the landing floor.
        if (best != null) place(best.i(), ly + 1, best.k(), lantern());
    }

    /** Three-deep alcove off the landing's outer edge: barrels at the back corners and a lantern. */
    private void alcove(Seg seg, int ly) {
        Dir a = seg.arrival();                          // outward direction
        int[] ext = extents(seg, a);                    // frontMax, perpMin, perpMax of the landing
        int front = ext[0], pMin = ext[1], pMax = ext[2];
        Dir p = a.cw();                                 // one consistent perpendicular
        // Cuts three rows past the landing's outer edge across its whole width, with a floor at ly
        // and three blocks of air above; force lets these win over whatever the shaft put there.
        for (int t = 1; t <= 3; t++) for (int q = pMin; q <= pMax; q++) {
            int i = along(a, p, front + t, q)[0], k = along(a, p, front + t, q)[1];
            force(i, ly, k, BS.of(floorMat(i, ly, k)), MinePlan.Kind.PLACE);
            for (int y = ly + 1; y <= ly + 3; y++) force(i, y, k, BS.AIR, MinePlan.Kind.CARVE);
        }
        int[] end = along(a, p, front + 3, pMin);       // barrel pair at the back corners, facing out
        place(end[0], ly + 1, end[1], "barrel[facing=" + rd(a.opp()).n() + "]");
        int[] end2 = along(a, p, front + 3, pMax);
        place(end2[0], ly + 1, end2[1], "barrel[facing=" + rd(a.opp()).n() + "]");
        // A back wall at least three wide gets a centre barrel topped by a lantern; a narrower one
        // puts the lantern on the first corner barrel.
        if (pMax - pMin >= 2) {
            // lantern on a barrel in the middle of the back wall
            int[] mid = along(a, p, front + 3, (pMin + pMax) / 2);
            place(mid[0], ly + 1, mid[1], "barrel[facing=up]");
            place(mid[0], ly + 2, mid[1], lantern());
        } else {
            place(end[0], ly + 2, end[1], lantern());
        }
    }

    /** {frontPos, perpMin, perpMax} of a segment's cells relative to outward direction a. */
    private int[] extents(Seg seg, Dir a) {
        // front is the largest projection of any cell onto a; pMin and pMax bound the projections
        // onto the clockwise perpendicular p.
        Dir p = a.cw();
        int front = Integer.MIN_VALUE, pMin = Integer.MAX_VALUE, pMax = Integer.MIN_VALUE;
        for (PC c : seg.cells()) {
            int fa = c.i() * a.dx + c.k() * a.dz, fp = c.i() * p.dx + c.k() * p.dz;
            front = Math.max(front, fa); pMin = Math.min(pMin, fp); pMax = Math.max(pMax, fp);
        }
        return new int[]{front, pMin, pMax};
    }

    /** Local [i, k] of the cell at (frontPos, perpPos). */
    private static int[] along(Dir a, Dir p, int fa, int fp) {
        // With a and p perpendicular unit directions, this inverts the projections made in extents
        // and turns frame positions back into local i,k.
        return new int[]{fa * a.dx + fp * p.dx, fa * a.dz + fp * p.dz};
    }

    /** Guard-rail cells (local): the ring just outside the footprint, corners skipped, leaving
     *  out the cells that border the top landing. */
    private List<int[]> railLocal() {
        // revolution() is rebuilt here, and only its first segment is used.
        Seg top = revolution().get(0);                    // top landing is first (dy 0)
        Set<Long> landing = new HashSet<>();
        // Cells are packed with i in the high 32 bits and k in the low 32, so a negative k never
        // touches i.
        for (PC c : top.cells()) landing.add(((long) c.i() << 32) | (c.k() & 0xffffffffL));
        List<int[]> out = new ArrayList<>();
        for (int i = -1; i <= w; i++) for (int k = -1; k <= l; k++) {
            boolean ring = i == -1 || i == w || k == -1 || k == l;
            if (!ring || (i == -1 || i == w) && (k == -1 || k == l)) continue;   // corners skipped
            // Each ring cell is clamped to its inner neighbour; if that neighbour is on the top
            // landing, no rail goes there, so the landing stays open to the surface.
            int ni = Math.max(0, Math.min(w - 1, i)), nk = Math.max(0, Math.min(l - 1, k));
            if (!landing.contains(((long) ni << 32) | (nk & 0xffffffffL))) out.add(new int[]{i, k});
        }
        return out;
    }

    /** World (x, z) of the guard-rail cells. */
    public static List<int[]> railingCells(MineSpec spec) {
        MineBuilder b = new MineBuilder(spec, 64);       // anchor is irrelevant for cell classes
        List<int[]> out = new ArrayList<>();
        for (int[] c : b.railLocal()) out.add(new int[]{b.tx(c[0], c[1]), b.tz(c[0], c[1])});
        return out;
    }
    /** World (x, z) of the top landing's cells. */
    public static List<int[]> landingCells(MineSpec spec) {
        MineBuilder b = new MineBuilder(spec, 64);
        List<int[]> out = new ArrayList<>();
        for (PC c : b.revolution().get(0).cells()) out.add(new int[]{b.tx(c.i(), c.k()), b.tz(c.i(), c.k())});
        return out;
    }

    private void topFittings(int y0) {
        String fence = st.fence;
        // Fence posts go one above the top floor on every rail cell.
        for (int[] c : railLocal()) place(c[0], y0 + 1, c[1], fence);
        // one lantern above the middle of the shaft
        if (spec.type() == Style.MineType.SPIRAL)
            place(w / 2, y0 + 1, l / 2, lantern());
        else place(spec.laneWidth(), y0 + 1, spec.landingDepth() + spec.runLength() / 2, lantern());
    }

    /** Outer corner pillars + wall ribs from the shaft bottom up to the top floor. */
    private void piers(int yb, int y0) {
        List<int[]> cells = new ArrayList<>();
        // Each corner gets three cells outside the footprint: the diagonal one and the two edge
        // cells beside it.
        for (int[] c : new int[][]{{-1, -1}, {-1, 0}, {0, -1}, {w, -1}, {w - 1, -1}, {w, 0},
                {-1, l}, {-1, l - 1}, {0, l}, {w, l}, {w - 1, l}, {w, l - 1}}) cells.add(c);
        if (spec.type() == Style.MineType.SPIRAL && w >= 9) {  // edge ribs only where the walls are long
            cells.add(new int[]{w / 2, -1});
            cells.add(new int[]{w / 2, l});
            cells.add(new int[]{-1, l / 2});
            cells.add(new int[]{w, l / 2});
        }
        if (spec.type() == Style.MineType.SWITCHBACK) {
            // ribs along both long walls, every 4 rows
            for (int k = spec.landingDepth() + 2; k < l - 2; k += 4) {
                // Rows start two past the landing depth and stop before l-2; for example ld=3 and
                // l=20 give rows 5, 9, 13 and 17.
                cells.add(new int[]{-1, k}); cells.add(new int[]{w, k});
            }
        }
        // Columns run from the shaft floor yb up to y0-1 and go through put, so ops of higher rank
        // already there are kept.
        for (int[] c : cells) for (int y = yb; y < y0; y++)
            place(c[0], y, c[1], pillarMat(c[0], y, c[1]));
    }

    // ===== tunnel + chamber =====

    /**
     * A short tunnel from the last landing through a pillared portal into the main hall:
     * workstations along the entrance wall, chest slots along the far and side walls, and
     * optional side drifts off the hall flanks. Axis-aligned in the outward frame.
     */
    private void chamber(Seg last, int yb, int previewChests) {
        final Dir a = last.arrival();          // outward: shaft -> chamber
        final Dir p = a.cw();
        int[] ext = extents(last, a);
        // Positions below are in the outward frame: z is the projection onto a and q the
        // projection onto p, with z0 the landing's front row. Example: for a landing spanning q
        // 0..2 with cw=9, ca=1, the tunnel covers q 0..2 and the hall spans q -3..5.
        final int z0 = ext[0], lo = ext[1], hi = ext[2];
        HouseConfig.MineSize size = spec.size();
        final int cw = size.chamberW, cd = size.chamberD, h = size.chamberH;
        final int TUN = 2;                                       // tunnel length past the landing
        final int ca = (lo + hi) / 2;                            // tunnel axis, centered on the landing
        final int hm0 = ca - cw / 2, hm1 = hm0 + cw - 1;         // main hall, centered on the tunnel
        // The hall starts three rows past the landing's front, after the two tunnel rows, and is
        // cd rows deep.
        final int hf0 = z0 + TUN + 1, hf1 = hf0 + cd - 1;
        final int tw0 = Math.max(lo, ca - 1), tw1 = Math.min(hi, ca + 1); // tunnel width, within the landing

        // ---- the tunnel ----
        for (int z = z0 + 1; z < hf0; z++) {
            for (int q = tw0; q <= tw1; q++) {
                int[] c = along(a, p, z, q);
                // Tunnel cells get a floor at yb and four blocks of air, forced over any earlier
                // shaft ops.
                force(c[0], yb, c[1], BS.of(floorMat(c[0], yb, c[1])), MinePlan.Kind.PLACE);
                for (int y = yb + 1; y <= yb + 4; y++) force(c[0], y, c[1], BS.AIR, MinePlan.Kind.CARVE);
            }
        }
        // portal pillars and lintel at the hall mouth
        for (int q : new int[]{tw0 - 1, tw1 + 1}) {
            for (int y = yb + 1; y <= yb + 4; y++) {
                // The pillars stand on the last tunnel row, one beyond each side of the tunnel,
                // and the lintel at yb+5 caps them above the four-high opening.
                int[] c = along(a, p, hf0 - 1, q);
                force(c[0], y, c[1], BS.of(pillarMat(c[0], y, c[1])), MinePlan.Kind.PLACE);
            }
        }
        for (int q = tw0 - 1; q <= tw1 + 1; q++) {
            int[] c = along(a, p, hf0 - 1, q);
            force(c[0], yb + 5, c[1], BS.of(pillarMat(c[0], yb + 5, c[1])), MinePlan.Kind.PLACE);
        }

        // ---- MAIN HALL: the one open space ----
        for (int z = hf0; z <= hf1; z++) for (int q = hm0; q <= hm1; q++) {
            int[] c = along(a, p, z, q);
            force(c[0], yb, c[1], BS.of(floorMat(c[0], yb, c[1])), MinePlan.Kind.PLACE);
            // Hall height h is counted up from the floor at yb.
            for (int y = yb + 1; y <= yb + h; y++) force(c[0], y, c[1], BS.AIR, MinePlan.Kind.CARVE);
        }
        // Pillars appear only in halls at least 15 wide: a grid spaced 5 apart and kept 4 in from
        // the walls, skipping the three columns that face the tunnel.
        if (cw >= 15) for (int z = hf0 + 4; z <= hf1 - 4; z += 5) for (int q = hm0 + 4; q <= hm1 - 4; q += 5) {
            if (Math.abs(q - ca) <= 1) continue;                // keep the lane in line with the tunnel clear
            int[] c = along(a, p, z, q);
            for (int y = yb + 1; y <= yb + h; y++) {
                force(c[0], y, c[1], BS.of(pillarMat(c[0], y, c[1])), MinePlan.Kind.PLACE);
            }
        }
        // hanging lanterns under the hall ceiling, unless a placed block is already there
        for (int z = hf0 + 2; z <= hf1 - 1; z += 5) for (int q = hm0 + 2; q <= hm1 - 1; q += 5) {
            int[] c = along(a, p, z, q);
            // A lantern goes in the top air layer unless a PLACE op is already there, such as a
            // hall pillar that reaches yb+h.
            if (!has(c[0], yb + h, c[1]) || ops.get(key(tx(c[0], c[1]), yb + h, tz(c[0], c[1]))).kind() != MinePlan.Kind.PLACE)
                force(c[0], yb + h, c[1], BS.of(lantern() + "[hanging=true]"), MinePlan.Kind.PLACE);
        }

        // ---- amethyst styles: clusters in the hall corners ----
        if (st.mineAccent != null && st.mineAccent.equals("amethyst_block")) for (int[] corner : new int[][]{
                {hf0, hm0}, {hf0, hm1}, {hf1, hm0}, {hf1, hm1}}) {
            int[] c = along(a, p, corner[0], corner[1]);
            // Clusters sit on the floor in the four hall corners and replace any op there.
            force(c[0], yb + 1, c[1], BS.of("amethyst_cluster[facing=up]"), MinePlan.Kind.PLACE);
        }

        // ---- chest slots: along the far wall, then both side walls ----
        Dir towardEntrance = a.opp();
        // Slots are spaced every three cells from hm0+1, each facing back toward the entrance,
        // with its pair direction one clockwise turn from its facing.
        for (int q = hm0 + 1; q + 1 <= hm1 - 1; q += 3) {       // far wall (z=hf1)
            int[] c = along(a, p, hf1, q);
            slots.add(new MinePlan.ChestSlot(tx(c[0], c[1]), yb + 1, tz(c[0], c[1]),
                    rd(towardEntrance), rd(towardEntrance.cw())));
        }
        // Side-wall slots start two rows in from the far wall and step back by 3 while z-1 stays
        // in the back half of the hall; on each wall the chests face into the hall along p or its
        // opposite.
        for (int z = hf1 - 2; z - 1 >= hf0 + cd / 2; z -= 3) {
            int[] c1 = along(a, p, z, hm0);
            slots.add(new MinePlan.ChestSlot(tx(c1[0], c1[1]), yb + 1, tz(c1[0], c1[1]), rd(p), rd(p.cw())));
            int[] c2 = along(a, p, z, hm1);
            slots.add(new MinePlan.ChestSlot(tx(c2[0], c2[1]), yb + 1, tz(c2[0], c2[1]), rd(p.opp()), rd(p.opp().cw())));
        }
        // Preview chests use ops.put directly, so both halves replace any op there; the right half
        // lies one step along the slot's rotated pair direction in world x/z.
        for (int s = 0; s < Math.min(previewChests, slots.size()); s++) { // preview: place real chest blocks
            MinePlan.ChestSlot slot = slots.get(s);
            ops.put(key(slot.x(), slot.y(), slot.z()), new MinePlan.Op(slot.x(), slot.y(), slot.z(),
                    BS.of("chest[facing=" + slot.facing().n() + ",type=left]"), MinePlan.Kind.PLACE));
            int px = slot.x() + slot.pair().dx, pz = slot.z() + slot.pair().dz;
            ops.put(key(px, slot.y(), pz), new MinePlan.Op(px, slot.y(), pz,
                    BS.of("chest[facing=" + slot.facing().n() + ",type=right]"), MinePlan.Kind.PLACE));
        }

        // ---- workstations along the entrance wall, on either side of the tunnel mouth ----
        String[] kit = {"crafting_table", "furnace[facing=" + rd(a).n() + "]", "blast_furnace[facing=" + rd(a).n() + "]",
                "barrel[facing=up]", "smithing_table", "barrel[facing=up]"};
        // The left kit runs from hm0+1 toward the tunnel and stops before the portal column tw0-1;
        // with hm0=-3 and tw0=0 only the crafting table fits.
        int wd = hm0 + 1;
        for (String item : kit) {
            if (wd >= tw0 - 1) break;
            int[] c = along(a, p, hf0, wd);
            force(c[0], yb + 1, c[1], BS.of(item), MinePlan.Kind.PLACE);
            wd++;
        }
        // The right kit mirrors it from hm1-1 down to tw1+2; with hm1=5 and tw1=2 only the
        // grindstone fits.
        wd = hm1 - 1;
        for (String item : new String[]{"grindstone[face=floor,facing=" + rd(a).n() + "]", "stonecutter[facing=" + rd(a).n() + "]",
                                         "barrel[facing=up]"}) {
            if (wd <= tw1 + 1) break;
            int[] c = along(a, p, hf0, wd);
            force(c[0], yb + 1, c[1], BS.of(item), MinePlan.Kind.PLACE);
            wd--;
        }

        // ---- side drifts off the hall flanks ----
        int tm = (hf0 + hf1) / 2;
        // Drifts leave from the middle hall row: the first just past hm1 heading along p, the
        // second just past hm0 heading the other way.
        if (size.drifts >= 1) drift(a, p, tm, hm1 + 1, p, yb, size.driftLength);
        if (size.drifts >= 2) drift(a, p, tm, hm0 - 1, p.opp(), yb, size.driftLength);
    }

    private void drift(Dir a, Dir p, int z, int wdStart, Dir dir, int yb, int length) {
        // dir only picks the sign: equal to p walks +1 in q, and anything else walks -1.
        int step = (dir == p) ? 1 : -1;
        for (int n = 0; n < length; n++) {
            int wd = wdStart + step * n;
            // Each step clears a cross section 3 wide and 4 high, centred on row z, with its floor
            // at yb.
            for (int t = z - 1; t <= z + 1; t++) {
                int[] c = along(a, p, t, wd);
                force(c[0], yb, c[1], BS.of(floorMat(c[0], yb, c[1])), MinePlan.Kind.PLACE);
                for (int y = yb + 1; y <= yb + 4; y++) force(c[0], y, c[1], BS.AIR, MinePlan.Kind.CARVE);
            }
            if (n % 4 == 2) { // roof support every 4 blocks: fence posts, a log beam and a hanging lantern
                for (int t : new int[]{z - 1, z + 1}) {
                    int[] c = along(a, p, t, wd);
                    for (int y = yb + 1; y <= yb + 3; y++) force(c[0], y, c[1], BS.of(st.fence), MinePlan.Kind.PLACE);
                }
                Dir beamAxisDir = rd(a);
                // The beam spans the three rows along a, so the log axis follows rd(a); a style
                // whose pillar is not a log gets spruce_log.
                String beamLog = (st.minePillar.endsWith("_log") ? st.minePillar : "spruce_log") + "[axis=" + beamAxisDir.axis() + "]";
                for (int t = z - 1; t <= z + 1; t++) {
                    int[] c = along(a, p, t, wd);
                    force(c[0], yb + 4, c[1], BS.of(beamLog), MinePlan.Kind.PLACE);
                }
                int[] c = along(a, p, z, wd);
                // The lantern hangs below the beam at yb+3 on the centre row, between the fence
                // posts on the outer rows.
                force(c[0], yb + 3, c[1], BS.of(lantern() + "[hanging=true]"), MinePlan.Kind.PLACE);
            }
        }
    }

}
