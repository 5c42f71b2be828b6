package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Roof geometry. One pass raises a surface over every wing and keeps the higher
 * one per column; a later pass draws the lower wings' slopes underneath roofs of
 * other wings that reach over them.
 */
final class Roofs {
    private Roofs() {}

    private static final int NONE = Integer.MIN_VALUE;
    private static final byte SLOPE = 0, RIDGE = 1, CAP = 2, DOME = 3, LOW = 4;

    static void build(ProcHouse h) {
        final int lx = h.LX, lz = h.LZ;
        final int[] height = new int[lx * lz];
        Arrays.fill(height, NONE);
        final Wing[] owner = new Wing[lx * lz];
        final Dir[] face = new Dir[lx * lz];
        final byte[] kind = new byte[lx * lz];
        final byte[] half = new byte[lx * lz];

        markVaults(h);

        // The taller roof keeps the column. Towers are processed after all other
        // wings.
        List<Wing> order = new ArrayList<>();
        // Because a tie keeps the earlier wing, putting towers last means a tower takes a column
        // only where its roof stands strictly higher than every other wing's.
        for (Wing w : h.wings) if (w.kind != Wing.Kind.TOWER) order.add(w);
        for (Wing w : h.wings) if (w.kind == Wing.Kind.TOWER) order.add(w);

        for (Wing w : order) {
            if (w.underground || w.roof == null || w.roof == Style.RoofKind.FLAT) continue;
            int top = h.topY(w);

            // Round towers, cones and domes are built radially.
            if ((w.kind == Wing.Kind.TOWER && w.round)
                    || w.roof == Style.RoofKind.CONE || w.roof == Style.RoofKind.DOME) {
                roundRoof(h, w, top, height, owner, face, kind, half);
                continue;
            }

            Rect r = w.r;
            int ovN = overhang(h, w, Dir.NORTH), ovS = overhang(h, w, Dir.SOUTH);
            int ovW = overhang(h, w, Dir.WEST),  ovE = overhang(h, w, Dir.EAST);

            for (int x = r.x1() - ovW; x <= r.x2() + ovE; x++)
                for (int z = r.z1() - ovN; z <= r.z2() + ovS; z++) {
                    if (x < 0 || z < 0 || x >= lx || z >= lz) continue;
                    // A tower's overhang is not laid over another wing's roof;
                    // inside the tower's own footprint it is still its own roof.
                    if (w.kind == Wing.Kind.TOWER && !r.contains(x, z) && overOtherRoof(h, w, x, z)) continue;
                    int[] res = surface(w, x, z, top);
                    if (res == null) continue;
                    int idx = z * lx + x;
                    if (!above(res[0], res[3], height[idx], half[idx])) continue;
                    height[idx] = res[0];
                    owner[idx] = w;
                    face[idx] = res[1] < 0 ? null : Dir.values()[res[1]];
                    kind[idx] = (byte) res[2];
                    half[idx] = (byte) res[3];
                }
        }

        // Place the winning surface of every column.
        for (int z = 0; z < lz; z++)
            for (int x = 0; x < lx; x++) {
                int idx = z * lx + x;
                Wing w = owner[idx];
                if (w == null) continue;
                int y = height[idx];
                // A roof material chosen in the config overrides the wing's own.
                boolean chosen = h.cfg.roof != Materials.Roof.DEFAULT;
                String mat = (w.roofMat != null && !chosen) ? w.roofMat : h.st.roofMat;
                String block = (w.roofBlock != null && !chosen) ? w.roofBlock : h.st.roofBlock;
                int p = Math.max(1, w.pitch);
                switch (kind[idx]) {
                    case DOME -> {
                        // Fill the dome column down to the lowest neighbouring
                        // surface so no gaps show between steps.
                        int lowest = y;
                        for (Dir d : Dir.values()) {
                            int nx = x + d.dx, nz = z + d.dz;
                            if (nx >= 0 && nz >= 0 && nx < lx && nz < lz) {
                                // Only neighbours owned by the same dome use their own surface
                                // height. Any other neighbour falls back to this wing's wall top,
                                // which pulls the fill down to the eave.
                                int n = owner[nz * lx + nx] == w ? height[nz * lx + nx] : h.topY(w);
                                lowest = Math.min(lowest, n + 1);
                            }
                        }
                        // The dome column starts above the wall top and extends down to one above
                        // the lowest neighbour, so the steps on the side show no gaps. A neighbour
                        // owned by another wing counts as this wing's wall top.
                        for (int yy = Math.max(h.topY(w) + 1, lowest); yy <= y; yy++)
                            put(h, w, x, yy, z, BS.of(block));
                    }
                    default -> drawCell(h, w, x, y, z, face[idx], kind[idx], mat, block, p, half[idx]);
                }
            }

        // Where another wing's roof reaches over this wing without covering its
        // footprint, draw this wing's own surface underneath it as well. Round
        // roofs are skipped.
        for (Wing w : order) {
            if (w.underground || w.roof == null || w.roof == Style.RoofKind.FLAT) continue;
            if (w.kind == Wing.Kind.TOWER && w.round) continue;
            if (w.roof == Style.RoofKind.CONE || w.roof == Style.RoofKind.DOME) continue;
            int top = h.topY(w);
            boolean chosen = h.cfg.roof != Materials.Roof.DEFAULT;
            String mat = (w.roofMat != null && !chosen) ? w.roofMat : h.st.roofMat;
            String block = (w.roofBlock != null && !chosen) ? w.roofBlock : h.st.roofBlock;
            Rect r = w.r;
            int ovN = overhang(h, w, Dir.NORTH), ovS = overhang(h, w, Dir.SOUTH);
            int ovW = overhang(h, w, Dir.WEST),  ovE = overhang(h, w, Dir.EAST);

            for (int x = r.x1() - ovW; x <= r.x2() + ovE; x++)
                for (int z = r.z1() - ovN; z <= r.z2() + ovS; z++) {
                    if (x < 0 || z < 0 || x >= lx || z >= lz) continue;
                    int idx = z * lx + x;
                    Wing o = owner[idx];
                    // A column won by a wing whose plan covers the cell is left alone, so only
                    // another roof's overhang gets this wing's surface drawn underneath it.
                    if (o == null || o == w || o.covers(x, z)) continue;
                    int[] res = surface(w, x, z, top);
                    if (res == null) continue;
                    // Only where this wing's surface lies below the roof that won
                    // the column.
                    if (!above(height[idx], half[idx], res[0], res[3])) continue;
                    drawCell(h, w, x, res[0], z, res[1] < 0 ? null : Dir.values()[res[1]],
                             (byte) res[2], mat, block, Math.max(1, w.pitch), (byte) res[3]);
                }
        }

        // Gable infill under a pitched wing's end walls, with the style's post
        // block worked in where it has one.
        for (Wing w : h.wings) {
            if (w.underground || w.roof == null) continue;
            if (w.roof == Style.RoofKind.HIP || w.roof == Style.RoofKind.PYRAMID
                    || w.roof == Style.RoofKind.BELL || w.roof == Style.RoofKind.FLAT
                    || w.roof == Style.RoofKind.LOW_HIP
                    || (w.kind == Wing.Kind.TOWER && w.round)) continue;
            int top = h.topY(w);
            String gable = w.gable != null ? w.gable : h.st.gable;
            for (int x = w.r.x1(); x <= w.r.x2(); x++)
                for (int z = w.r.z1(); z <= w.r.z2(); z++) {
                    if (!w.wall(x, z)) continue;
                    int idx = z * lx + x;
                    if (height[idx] == NONE) continue;
                    int roofY = height[idx];
                    // An end wall under another wing's overhang takes its height from its own
                    // surface instead of the higher winner's, so the gable does not climb into the
                    // foreign roof.
                    if (owner[idx] != w && owner[idx] != null && !owner[idx].covers(x, z)) {
                        // An end wall standing under another roof: fill to its own.
                        int[] own = surface(w, x, z, top);
                        if (own != null) roofY = own[0];
                    }
                    // With pitch 2 or more the infill stops one short, because the cell under the
                    // stair holds the upside-down stair that drawCell places.
                    for (int y = top + 1; y < roofY - (w.pitch >= 2 ? 1 : 0); y++) {
                        if (!h.bp.isEmpty(x, y, z) || occupied(h, w, x, y, z)) continue;
                        h.bp.set(x, y, z, BS.of(gableBlock(h, w, gable, x, y, z)));
                    }
                }
        }

        // Close the ring of interior cells around a vaulted room up to the roof,
        // stopping above the wall top where a neighbouring room is vaulted too.
        for (Region r : h.regions) {
            if (!r.vaulted || r.wing == null) continue;
            Wing w = r.wing;
            int top = h.topY(w);
            String mat = h.partition(w, r.floor);
            for (int x = r.r.x1() - 1; x <= r.r.x2() + 1; x++)
                for (int z = r.r.z1() - 1; z <= r.r.z2() + 1; z++) {
                    if (r.r.contains(x, z) || !w.interior(x, z)) continue;
                    boolean neighbourVault = false;
                    // The loop has no early exit. The result is the same, but it scans every
                    // region for each cell.
                    for (Region o : h.regions) if (o != r && o.vaulted && o.r.contains(x, z)) neighbourVault = true;
                    int roofAt = height[z * lx + x];
                    if (roofAt == NONE) continue;
                    for (int y = top; y < roofAt; y++) {
                        // The fill stops at the first solid block. Beside another vaulted room it
                        // fills only the wall-top layer, which leaves the shared vault open.
                        if (!h.bp.isEmpty(x, y, z) || (y > top && neighbourVault)) break;
                        h.bp.set(x, y, z, BS.of(mat));
                    }
                }
        }

        // Flat-roof parapet, and a finished deck for a dome on a square tower.
        for (Wing w : order) {
            boolean domeDeck = w.roof == Style.RoofKind.DOME && w.kind == Wing.Kind.TOWER && !w.round;
            if (w.underground || !(w.roof == Style.RoofKind.FLAT || domeDeck)) continue;
            int top = h.topY(w);
            boolean battlements = h.st.id == StyleId.MOUNTAIN_KEEP || w.kind == Wing.Kind.TOWER;
            String para = battlements ? h.st.wallGround : h.st.trimBlock;
            for (int x = w.r.x1(); x <= w.r.x2(); x++)
                for (int z = w.r.z1(); z <= w.r.z2(); z++) {
                    if (!w.wall(x, z)) continue;
                    if (occupied(h, w, x, top + 1, z)) continue;
                    if (h.bp.isEmpty(x, top + 1, z)) h.bp.set(x, top + 1, z, BS.of(para));
                    // Merlons fall on every second wall cell in a checkerboard by x+z, and only
                    // when there are battlements.
                    boolean merlon = battlements ? ((x + z) % 2 == 0) : false;
                    if (merlon && h.bp.isEmpty(x, top + 2, z)) h.bp.set(x, top + 2, z, BS.of(para));
                    // Without battlements, mark the corners with an accent block.
                    if (!battlements && h.bp.isEmpty(x, top + 2, z) && cornerish(w, x, z))
                        h.bp.set(x, top + 2, z, BS.of(h.st.accent));
                }
            // A flat roof or dome deck is floored at the wall-top layer wherever that layer is
            // still empty.
            for (int x = w.r.x1(); x <= w.r.x2(); x++)
                for (int z = w.r.z1(); z <= w.r.z2(); z++)
                    if (w.interior(x, z) && h.bp.isEmpty(x, top, z))
                        h.bp.set(x, top, z, BS.of(h.st.roofBlock));
        }

        if (h.cfg.roofTrim) trim(h, height, owner, kind);
    }
    private static final Set<String> DARK = Set.of(
            "deepslate_tile", "deepslate_brick", "polished_deepslate", "polished_blackstone_brick",
            "nether_brick", "dark_oak", "dark_prismarine", "cobbled_deepslate", "blackstone");

    /** Re-surface the outer edge of every pitched roof in the trim material. */
    private static void trim(ProcHouse h, int[] height, Wing[] owner, byte[] kind) {
        final int lx = h.LX, lz = h.LZ;
        int trimmed = 0;
        for (int z = 0; z < lz; z++)
            for (int x = 0; x < lx; x++) {
                int idx = z * lx + x;
                Wing w = owner[idx];
                if (w == null || kind[idx] == DOME || w.roof == Style.RoofKind.FLAT
                        || w.roof == Style.RoofKind.DOME) continue;
                boolean edge = false;
                for (Dir d : Dir.values()) {
                    int nx = x + d.dx, nz = z + d.dz;
                    // A cell is an edge when any neighbour lies outside the plan or carries no
                    // roof.
                    if (nx < 0 || nz < 0 || nx >= lx || nz >= lz || owner[nz * lx + nx] == null) edge = true;
                }
                if (!edge) continue;
                String mat = trimMat(h, w);
                // The scan runs from one above the surface, where a cap slab sits, down through
                // the pitch depth drawCell filled. Only cells recorded in roofCells are changed.
                for (int y = height[idx] + 1; y >= height[idx] - Math.max(1, w.pitch); y--) {
                    if (!h.roofCells.contains(ProcHouse.xyz(x, y, z))) continue;
                    BS b = h.bp.get(x, y, z);
                    if (b == null || b.isAir()) continue;
                    String id = b.id();
                    // The stair and slab shapes are kept. Only the material changes, and the block
                    // states are carried over through withId.
                    String to = id.endsWith("_stairs") ? mat + "_stairs"
                            : id.endsWith("_slab") ? mat + "_slab" : fullBlock(mat);
                    h.bp.set(x, y, z, b.withId(to));
                    trimmed++;
                }
            }
        // The warning is issued only when nothing was trimmed and there is no annex.
        if (trimmed == 0 && h.annex == null) h.warnings.add(new GenResult.Msg("roof_trim_unused"));
    }

    /**
     * The border a roof wears: the style's plinth, or a stone brick when that is
     * missing, equal to the roofing, or dark on a dark roof; deepslate brick if
     * the roof is stone brick itself.
     */
    static String trimMat(ProcHouse h, Wing w) {
        String roof = roofMatOf(h, w);
        String t = h.st.plinth;
        // A missing plinth, one equal to the roofing, or a dark plinth on a dark roof all fall
        // back to stone_brick. The second check covers a stone_brick roof.
        if (t == null || t.equals(roof) || (DARK.contains(t) && DARK.contains(roof))) t = "stone_brick";
        if (t.equals(roof)) t = "deepslate_brick";
        return t;
    }

    /** The full block a trim course is laid in. */
    static String fullBlock(String mat) {
        // Brick and tile names take a plural full-block id: "stone_brick" becomes "stone_bricks".
        if (mat.equals("brick") || mat.endsWith("_brick") || mat.endsWith("_tile")) return mat + "s";
        if (mat.equals("purpur")) return "purpur_block";
        return mat;
    }

    private static boolean cornerish(Wing w, int x, int z) {
        return (x == w.r.x1() || x == w.r.x2()) && (z == w.r.z1() || z == w.r.z2());
    }

    /**
     * The block for one gable cell: every fourth diagonal gets the style's
     * {@code post} block when it has one and the gable is neither log nor planks;
     * logs stand upright.
     */
    private static String gableBlock(ProcHouse h, Wing w, String gable, int x, int y, int z) {
        // The post appears on every fourth diagonal where (x+z)%4==0. Java % can be negative, but
        // x and z here are in-plan and non-negative.
        if (h.st.post != null && !gable.endsWith("_log") && !gable.contains("planks") && (x + z) % 4 == 0)
            return h.st.post + "[axis=y]";
        if (gable.endsWith("_log")) return gable + "[axis=y]";
        return gable;
    }

    private static String roofMatOf(ProcHouse h, Wing w) {
        return (w.roofMat != null && h.cfg.roof == Materials.Roof.DEFAULT) ? w.roofMat : h.st.roofMat;
    }
    /**
     * Mark grand rooms on a wing's top storey as vaulted, where the wing has a
     * pitched roof wide enough to hold a vault.
     */
    private static void markVaults(ProcHouse h) {
        for (Region r : h.regions) {
            // Circulation regions, towers and underground wings are never vaulted.
            if (r.circulation || r.wing == null || r.wing.underground || r.wing.kind == Wing.Kind.TOWER) continue;
            Wing w = r.wing;
            // A region qualifies when its top storey reaches the wing's last floor.
            boolean top = r.floor + r.storeys - 1 >= w.lastFloor();
            if (!top || w.roof == null || w.roof == Style.RoofKind.FLAT || w.roof == Style.RoofKind.LOW_HIP) continue;
            // Hipped and bell roofs need a cross span of at least nine.
            if ((w.roof == Style.RoofKind.HIP || w.roof == Style.RoofKind.BELL) && w.crossLen() < 9) continue;
            boolean grand = r.tall || ProcBuilder.isHall(r) || (r.type.vaultable() && r.r.area() >= 49);
            // With an attic requested, only halls in the main wing are vaulted.
            if (grand && !(h.cfg.rooms.contains(RoomType.ATTIC) && w == h.main && !ProcBuilder.isHall(r)))
                r.vaulted = true;
        }
    }

    /**
     * How far a wing's roof reaches past the given side. Jettied block wings get
     * one more on their two long sides; a side that touches another non-tower,
     * above-ground wing gets none.
     */
    private static int overhang(ProcHouse h, Wing w, Dir side) {
        int ov = w.overhang;
        if (ov <= 0) return 0;
        if (w.jetty && w.kind == Wing.Kind.BLOCK && w.floors >= 2
                && (side == ProcBuilder.dirV(w, 1) || side == ProcBuilder.dirV(w, -1))) ov++;
        Rect r = w.r;
        int len = (side == Dir.NORTH || side == Dir.SOUTH) ? r.w() : r.d();
        // If any cell just beyond this side belongs to another non-tower wing above ground, the
        // whole side gets no overhang, so roofs do not reach into an adjoining wing.
        for (int i = 0; i < len; i++) {
            int x = side == Dir.EAST ? r.x2() + 1 : side == Dir.WEST ? r.x1() - 1 : r.x1() + i;
            int z = side == Dir.SOUTH ? r.z2() + 1 : side == Dir.NORTH ? r.z1() - 1 : r.z1() + i;
            for (Wing o : h.wings)
                if (o != w && o.kind != Wing.Kind.TOWER && o.covers(x, z) && !o.underground) return 0;
        }
        return ov;
    }

    private static boolean above(int y, int half, int y2, int half2) {
        // Compare half-steps so a top slab reads as higher than a bottom slab at
        // the same y.
        if (y2 == NONE) return true;
        // Twice y plus half orders surfaces in half-blocks: y=5 with half 1 gives 11 and beats y=5
        // with half 0 at 10, but loses to y=6 with half 0 at 12. Equal values return false, so the
        // first wing to claim a column keeps it on a tie.
        return y * 2 + half > y2 * 2 + half2;
    }

    /**
     * The roof surface over one cell of a rectangular wing. Returns
     * {height, faceOrdinal or -1, kind, half}.
     *   faceOrdinal: facing of the stair run (-1 on a ridge or a low hip)
     *   kind: SLOPE, RIDGE, CAP (slope cell topped by a ridge slab) or LOW
     *   half: 1 where a low-hip slab sits in the top half of its block
     */
    private static int[] surface(Wing w, int x, int z, int top) {
        int p = Math.max(1, w.pitch);
        // u runs along the ridge, v across it.
        boolean ridgeX = (w.axisX != w.ridgeAcross);
        int uu = ridgeX ? x : z, vv = ridgeX ? z : x;
        int uw1 = ridgeX ? w.r.x1() : w.r.z1(), uw2 = ridgeX ? w.r.x2() : w.r.z2();
        int vw1 = ridgeX ? w.r.z1() : w.r.x1(), vw2 = ridgeX ? w.r.z2() : w.r.x2();
        int base = top + 1;
        Style.RoofKind k = w.roof;

        // A low hip rises half a block per step in from the nearest wall, in slabs.
        if (k == Style.RoofKind.LOW_HIP) {
            // d counts steps in from the nearest of the four walls. On a wing from x=0 to 6, the
            // cell at x=3 has d=3, which puts a top slab at base+1.
            int d = Math.min(Math.min(vv - vw1, vw2 - vv), Math.min(uu - uw1, uw2 - uu));
            // floorDiv and floorMod keep the height and half consistent when d is negative on
            // overhang cells: d=-1 gives base-1 with a top half, half a block below the eave slab
            // at d=0.
            return new int[]{base + Math.floorDiv(d, 2), -1, LOW, Math.floorMod(d, 2)};
        }

        if (k == Style.RoofKind.HIP || k == Style.RoofKind.PYRAMID || k == Style.RoofKind.BELL) {
            boolean bell = k == Style.RoofKind.BELL;
            // A bell uses the gambrel profile on all four sides; a hip or pyramid
            // one pitch all round.
            int kk = Math.max(2, Math.min(w.crossLen(), w.longLen()) / 6);
            int ha = base + (bell ? gambrel(vv - vw1, kk) : (vv - vw1) * p);
            int hb = base + (bell ? gambrel(vw2 - vv, kk) : (vw2 - vv) * p);
            int hc = base + (bell ? gambrel(uu - uw1, kk) : (uu - uw1) * p);
            int hd = base + (bell ? gambrel(uw2 - uu, kk) : (uw2 - uu) * p);
            int step = bell ? 1 : p;
            int hv = Math.min(ha, hb), hu = Math.min(hc, hd), hgt = Math.min(hv, hu);
            // The lower of the two axis heights decides which slope the cell is on.
            if (hv < hu || (hv == hu && w.crossLen() <= w.longLen())) {
                if (ha == hb) return new int[]{hgt, -1, RIDGE, 0};
                Dir f = ha < hb ? ProcBuilder.eaveDir(w, 1) : ProcBuilder.eaveDir(w, -1);
                // A cap goes only where the two sides differ by exactly one step and the cross
                // slope is the lower one, which is the cell next to the ridge line.
                return new int[]{hgt, f.ordinal(), (Math.abs(ha - hb) == step && hu > hv) ? CAP : SLOPE, 0};
            }
            if (hc == hd) return new int[]{hgt, -1, RIDGE, 0};
            Dir f = hc < hd ? ProcBuilder.gableDir(w, 1) : ProcBuilder.gableDir(w, -1);
            return new int[]{hgt, f.ordinal(), (Math.abs(hc - hd) == step && hv > hu) ? CAP : SLOPE, 0};
        }

        int ha = base + (vv - vw1) * p;
        int hb = base + (vw2 - vv) * p;
        // With ASYMMETRIC the far side is raised by 2*ridgeShift*p. That moves the point where ha
        // meets hb, and so the ridge, ridgeShift cells toward the far wall.
        if (k == Style.RoofKind.ASYMMETRIC) hb += 2 * w.ridgeShift * p;
        if (k == Style.RoofKind.GAMBREL) {
            // Each half is steep up to a knee, then shallow to the ridge.
            int span = vw2 - vw1;
            // On a span of 10 the knee is at 2 steps, with a floor of 2 below that.
            int kk = Math.max(2, span / 4);
            ha = base + gambrel(vv - vw1, kk);
            hb = base + gambrel(vw2 - vv, kk);
        }

        int hgt = Math.min(ha, hb);
        if (ha == hb) return new int[]{hgt, -1, RIDGE, 0};
        Dir f = ha < hb ? ProcBuilder.eaveDir(w, 1) : ProcBuilder.eaveDir(w, -1);
        // The cell next to the ridge gets a cap slab: a rise of one on a gambrel,
        // of one pitch otherwise.
        int diff = Math.abs(ha - hb);
        boolean cap = k == Style.RoofKind.GAMBREL ? diff == 1 : diff == p;
        return new int[]{hgt, f.ordinal(), cap ? CAP : SLOPE, 0};
    }

    /** Rise of a gambrel half: two per step up to the knee at {@code k}, then one. */
    private static int gambrel(int d, int k) {
        // Overhang cells have d<0 and fall at the steep rate, so d=-1 gives -2 and the eave drops
        // two below the base. The first and second branches return the same value.
        if (d <= 0) return 2 * d;
        if (d <= k) return 2 * d;
        // With a knee of k=2 and d=5 the rise is 4+3=7.
        return 2 * k + (d - k);
    }

    /**
     * Radial roof for a round tower, a cone or a dome: a cone steps down from a
     * single apex, a dome follows a flattened sphere. Queues a tip above the top.
     */
    private static void roundRoof(ProcHouse h, Wing w, int top,
                                  int[] height, Wing[] owner, Dir[] face, byte[] kind, byte[] half) {
        final int lx = h.LX, lz = h.LZ;
        int ov = Math.max(0, w.overhang);
        int rad = w.radius;
        boolean dome = w.roof == Style.RoofKind.DOME;
        // Only a cone steepens with pitch.
        int p = Math.max(1, w.pitch);
        // A round tower spreads its roof about its own centre; any other wing
        // about the centre of its plan.
        int cx = w.round ? w.cx : w.r.cx(), cz = w.round ? w.cz : w.r.cz();

        for (int x = cx - rad - ov; x <= cx + rad + ov; x++)
            for (int z = cz - rad - ov; z <= cz + rad + ov; z++) {
                if (x < 0 || z < 0 || x >= lx || z >= lz) continue;
                int dx = x - cx, dz = z - cz;
                // dx*dx is integer arithmetic. The plan is small enough that this cannot overflow
                // in practice.
                double e = Math.sqrt(dx * dx + dz * dz);
                if (e > rad + ov + 0.5) continue;
                // The overhang is not laid over another wing.
                if (e > rad + 0.5 && coveredByOther(h, w, x, z)) continue;
                int hgt;
                byte kd = SLOPE;
                Dir f = null;
                if (dome) {
                    double rr = rad + 0.5;
                    if (e > rr) continue;
                    // The dome is a sphere of radius rad+0.5 with its heights squashed to 90%.
                    // With rad=4 the crown is top+round(4.05)=top+4.
                    hgt = top + (int) Math.round(Math.sqrt(rr * rr - e * e) * 0.9);
                    kd = DOME;
                } else {
                    // Each ring gets a level: rounding rad-e gives level rad at the centre and 0
                    // at the rim. With rad=3 and p=2 the apex is top+7.
                    int level = (int) Math.floor((rad - e) + 0.5);
                    hgt = top + 1 + level * p;
                    // Cells within 0.75 of the centre, which is only the centre cell, form the
                    // apex and carry no stair facing.
                    if (e < 0.75) {
                        kd = RIDGE;
                    } else {
                        kd = SLOPE;
                        // The stair faces back toward the centre along whichever axis is dominant,
                        // so a run climbs inward.
                        if (Math.abs(dx) >= Math.abs(dz)) f = dx > 0 ? Dir.WEST : Dir.EAST;
                        else                               f = dz > 0 ? Dir.NORTH : Dir.SOUTH;
                    }
                }
                int idx = z * lx + x;
                if (!above(hgt, 0, height[idx], half[idx])) continue;
                height[idx] = hgt; owner[idx] = w; face[idx] = f; kind[idx] = kd; half[idx] = 0;
            }

        // Queue a tip one above the apex of the cone or the crown of the dome.
        if (!dome) {
            // This equals the height given to the centre cell above, where level=rad.
            int apex = top + 1 + rad * p;
            h.tipQueue.add(new int[]{cx, apex + 1, cz});
        } else {
            // This matches the crown height computed above at e=0, plus one.
            h.tipQueue.add(new int[]{cx, top + (int) Math.round((rad + 0.5) * 0.9) + 1, cz});
        }
    }

    /**
     * Does another above-ground, non-tower wing's plan, grown by its overhang
     * (at least one), cover this cell?
     */
    private static boolean overOtherRoof(ProcHouse h, Wing self, int x, int z) {
        for (Wing o : h.wings)
            if (o != self && !o.underground && o.kind != Wing.Kind.TOWER
                    && o.r.grow(Math.max(1, o.overhang)).contains(x, z)) return true;
        return false;
    }

    /** Does another above-ground wing cover this cell? */
    private static boolean coveredByOther(ProcHouse h, Wing self, int x, int z) {
        for (Wing o : h.wings)
            if (o != self && !o.underground && o.covers(x, z)) return true;
        return false;
    }

    private static void drawCell(ProcHouse h, Wing w, int x, int y, int z,
                                 Dir eave, byte kind, String mat, String block, int p, byte half) {
        if (kind == LOW) {
            // A low hip is laid in slabs only.
            put(h, w, x, y, z, BS.of(mat + "_slab[type=" + (half == 1 ? "top" : "bottom") + "]"));
            return;
        }
        // A flat-topped cell, whether a ridge or a slope with no facing, is filled solid for the
        // full pitch depth so it lines up with the neighbouring stairs.
        if (kind == RIDGE || eave == null) {
            put(h, w, x, y, z, BS.of(block));
            for (int k = 1; k < p; k++) put(h, w, x, y - k, z, BS.of(block));
            return;
        }
        // A stair on top, an upside-down stair under it for steeper pitches,
        // solid blocks below, and a cap slab on cells next to the ridge.
        put(h, w, x, y, z, stair(mat, eave, false));
        // The upside-down stair faces the opposite way, which fills the underside of the step.
        if (p >= 2) put(h, w, x, y - 1, z, stair(mat, eave.opp(), true));
        for (int k = 2; k < p; k++) put(h, w, x, y - k, z, BS.of(block));
        if (kind == CAP) put(h, w, x, y + 1, z, BS.of(mat + "_slab[type=bottom]"));
    }

    /** A stair of {@code mat} facing {@code facing}, seated at the bottom or top of its block. */
    static BS stair(String mat, Dir facing, boolean top) {
        return BS.of(mat + "_stairs[facing=" + facing.n() + ",half=" + (top ? "top" : "bottom") + "]");
    }

    private static void put(ProcHouse h, Wing w, int x, int y, int z, BS b) {
        // Cells outside the blueprint's height are dropped without effect. Anything placed here is
        // recorded in roofCells for trim.
        if (y < 0 || y >= h.bp.sy) return;
        // Only fill empty cells that lie outside other wings.
        if (!h.bp.isEmpty(x, y, z)) return;
        if (occupied(h, w, x, y, z)) return;
        h.bp.set(x, y, z, b);
        h.roofCells.add(ProcHouse.xyz(x, y, z));
    }

    /**
     * Is this cell inside another above-ground wing, between its first floor and
     * its wall top (unbounded for a wing without a roof), or inside the porch up
     * to one storey above the base?
     */
    static boolean occupied(ProcHouse h, Wing self, int x, int y, int z) {
        for (Wing o : h.wings) {
            if (o == self || o.underground || !o.covers(x, z)) continue;
            int lo = h.floorY(o, o.firstFloor);
            // A wing with no roof counts as occupied all the way up, so no other roof is drawn
            // over it.
            int hi = o.roof == null ? Integer.MAX_VALUE : h.topY(o);
            if (y >= lo && y <= hi) return true;
        }
        // The porch blocks roofing up to one storey height above the base.
        if (h.porch != null && h.porch.contains(x, z) && y <= h.baseY + h.FH) return true;
        return false;
    }
}
