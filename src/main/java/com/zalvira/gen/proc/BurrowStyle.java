package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.util.HashSet;
import java.util.Set;

/**
 * Burrow. The main box spans the full plot width and, without an annex, is
 * heaped over with a dirt and grass mound. Glass touching the mound is walled
 * up. An optional round dome room stands on the north side.
 */
final class BurrowStyle extends ProcHouse {
    private static final int BANK = 5;
    private static final int CROWN = 2;

    private static final BS DIRT = BS.of("dirt");
    private static final BS TURF = BS.of("grass_block");
    private static final BS ROOTS = BS.of("rooted_dirt");
    private int bankW = BANK;

    @Override protected void massing() { // full plot width, front face behind the porch
        int pd = porchDepth();
        int front = frontZ();
        // Depth is capped at 22, or at minDepth() when that is larger, and then at what fits in
        // front of the porch.
        int md = clamp(D - pd - rnd(0, 3), minDepth(), Math.max(minDepth(), 22));
        md = Math.min(md, D - pd);
        // The main block ends just behind the porch; mz1 follows from md, so md=12 with mz2=40
        // gives mz1=29.
        int mz2 = front - pd;
        int mz1 = mz2 - md + 1;
        main = addBlock("burrow", new Rect(x0, mz1, x0 + W - 1, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        if (pd > 0) { // the porch spans the centre bay plus one cell each side
            int[] b = bayRange(main);
            porch = new Rect(b[0] - 1, mz2 + 1, b[1] + 1, mz2 + pd);
            porchOnBay = true;
            porchMargin = 1;
        }
        int r = 4; // tower: a small round dome room on the north side
        // The dome needs 2r cells of room north of the main block and a plot at least 2r+12 wide,
        // 20 for r=4, so it clears both side edges.
        if (cfg.tower && st.towerAllowed && mz1 - 2 * r >= z0 && W >= 2 * r + 12) {
            // The centre sits r+2 in from the west edge or r+2 in from the east edge (x0+W-1 is
            // the last column), so the dome stays off the lot boundary.
            int cx = chance(.5) ? x0 + r + 2 : x0 + W - r - 3;
            Wing t = addTower("dome_room", cx, mz1 - r, r, true, F, 0);
            t.roof = Style.RoofKind.FLAT;
            attach(t, cx, mz1, Dir.SOUTH);
        }
    }

    @Override protected void decorate() {
        // An annex suppresses the mound entirely, so glass is never walled up in that case.
        if (annex == null) mound();
    }

    /** Heaps dirt over the house (crown) and slopes it down around it (bank),
     *  leaving lanes open in front of exterior doors. */
    private void mound() {
        int front = main.r.z2();
        // The mound may rise two blocks above the highest block of the main wing.
        int cap = topY(main) + 2;
        if (F > st.maxFloors) {
            // With cap-2-G=16, the bank widens to 8, so each step out drops about two blocks
            // instead of three.
            bankW = Math.max(BANK, (cap - 2 - G) / 2); // tall houses get a wider bank
        }
        // Flat footprint grid indexed z*LX+x, marking columns that belong to above-ground wings.
        boolean[] house = new boolean[LX * LZ];
        for (Wing w : wings) {
            if (w.underground) continue;
            for (int x = Math.max(0, w.r.x1()); x <= Math.min(LX - 1, w.r.x2()); x++)
                for (int z = Math.max(0, w.r.z1()); z <= Math.min(LZ - 1, w.r.z2()); z++)
                    if (w.covers(x, z)) house[z * LX + x] = true;
        }
        if (porch != null) { // the porch stays uncovered
            for (int x = porch.x1(); x <= porch.x2(); x++)
                for (int z = porch.z1(); z <= porch.z2(); z++)
                    if (inLot(x, z)) house[z * LX + x] = false;
        }
        // Door lanes are computed after bankW may have widened, so the lanes reach past the wider
        // bank.
        Set<Long> cuttings = cuttings(front);

        // Outer lot columns are skipped, so earth never touches the lot boundary.
        for (int x = 1; x < LX - 1; x++) {
            for (int z = 1; z < LZ - 1; z++) {
                // Nothing is heaped south of the main block's front face, leaving the entrance
                // side open.
                if (z > front || cuttings.contains(xz(x, z))) continue; // front is open
                if (house[z * LX + x]) crown(x, z, cap, house);
                else bank(x, z, cap, house);
            }
        }
        buryWindows();
    }

    /** Over the house: up to two layers of earth on the topmost block, thinner
     *  near the house edge. Never raise beyond cap. */
    private void crown(int x, int z, int cap, boolean[] house) {
        int top = G;
        for (int y = bp.sy - 1; y > G; y--) {
            if (!bp.isEmpty(x, y, z)) { top = y; break; }
        }
        // The crown never lowers anything; it only stacks on top of the highest existing block.
        if (top >= cap) return; // already at or above the cap: nothing to do
        // Cells next to the house edge get no crown earth (distance 1 gives inset 0); one further
        // in gets one layer, deeper cells two.
        int inset = Math.min(CROWN, edgeDistance(x, z, house) - 1);
        int surface = Math.min(cap, top + Math.max(0, inset));
        fillTo(x, z, top + 1, surface);
    }

    /** Around the house: a graded slope from just below cap next to the house,
     *  falling to the plot floor bankW out. Only empty cells are filled. */
    private void bank(int x, int z, int cap, boolean[] house) {
        int d = houseDistance(x, z, house);
        if (d > bankW) return;
        // Linear fall from cap-2 at d=1; with cap-2-G=10 and bankW=5 the surface sits 10, 8, 6, 4,
        // 2 blocks above G.
        int surface = cap - 2 - (d - 1) * (cap - 2 - G) / bankW;
        if (bankW > BANK) { // widened bank: spread the fall over the distance
            // actually available from this cell to the lot edge
            int edge = Math.min(Math.min(x, z), LX - 1 - x) - 1;
            // The denominator is at least 1, so a cell against the edge cannot divide by zero.
            surface = cap - 2 - d * (cap - 2 - G) / Math.max(1, Math.min(bankW, d + edge) + 1);
        }
        // This covers cells beyond the bank and slopes whose grade has already reached the plot
        // floor.
        if (surface <= G) return; // nothing above the plot floor
        fillTo(x, z, G + 1, surface);
    }

    private void fillTo(int x, int z, int from, int surface) {
        for (int y = from; y <= surface; y++) {
            // Only empty cells are filled, so existing walls, furniture and paths are kept; the
            // top layer becomes grass and roughly 15% of the layer below becomes rooted dirt.
            if (bp.isEmpty(x, y, z)) set(x, y, z, y == surface ? TURF
                    : y == surface - 1 && chance(.15) ? ROOTS : DIRT);
        }
        // Plants go only on turf this call just placed or found in place, and only with air above;
        // about 18% grass, 6% flowers and 3% fern.
        if (bp.get(x, surface, z) == TURF && bp.isEmpty(x, surface + 1, z)) {
            double p = var.nextDouble();
            if (p < .18) set(x, surface + 1, z, "grass");
            else if (p < .24) set(x, surface + 1, z, st.flowers[var.nextInt(st.flowers.length)]);
            else if (p < .27) set(x, surface + 1, z, "fern");
        }
    }

    /** Five-wide lanes kept clear of earth in front of every exterior door, out
     *  to bankW+1 cells. South doors on or past the front line need none. */
    private Set<Long> cuttings(int front) {
        Set<Long> out = new HashSet<>();
        for (int[] d : exteriorDoors) {
            Dir dir = Dir.values()[d[3]];
            // South-facing doors at or past the front line already open onto the uncovered front.
            if (dir == Dir.SOUTH && d[1] >= front) continue;
            for (int s = 1; s <= bankW + 1; s++) {
                for (int k = -2; k <= 2; k++) {
                    // The lane runs along the door direction and is five cells across it (k from
                    // -2 to 2).
                    int x = d[0] + dir.dx * s + (dir.dx == 0 ? k : 0);
                    int z = d[1] + dir.dz * s + (dir.dz == 0 ? k : 0);
                    out.add(xz(x, z));
                }
            }
        }
        return out;
    }

    /** Wall glass that touches mound earth is replaced with wall material. */
    private void buryWindows() {
        for (Wing w : wings) {
            if (w.underground) continue;
            for (int x = w.r.x1(); x <= w.r.x2(); x++)
                for (int z = w.r.z1(); z <= w.r.z2(); z++) {
                    if (!w.wall(x, z)) continue;
                    for (int y = G + 1; y <= topY(w); y++) {
                        BS b = bp.get(x, y, z);
                        // A null block is skipped; every block id containing "glass" counts, panes
                        // included.
                        if (b == null || !b.id().contains("glass")) continue;
                        for (Dir d : new Dir[]{Dir.NORTH, Dir.SOUTH, Dir.EAST, Dir.WEST}) {
                            BS o = bp.get(x + d.dx, y, z + d.dz);
                            // Blocks are compared by identity with the mound constants, so only
                            // earth placed here triggers replacement.
                            if (o == DIRT || o == TURF || o == ROOTS) {
                                set(x, y, z, y == G + 1 ? st.wallGround : st.wallUpper);
                                break;
                            }
                        }
                    }
                }
        }
    }

    private boolean inLot(int x, int z) { return x >= 0 && z >= 0 && x < LX && z < LZ; }

    /**
     * Chebyshev distance to the nearest house cell, searched ring by ring out to bankW; bankW+1
     * means none was found.
     */
    private int houseDistance(int x, int z, boolean[] house) {
        for (int d = 1; d <= bankW; d++) {
            for (int dx = -d; dx <= d; dx++) for (int dz = -d; dz <= d; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
                int nx = x + dx;
                int nz = z + dz;
                if (inLot(nx, nz) && house[nz * LX + nx]) return d;
            }
        }
        return bankW + 1;
    }

    /**
     * Distance to the nearest non-house or off-lot cell, capped at CROWN+1, which sets how thick
     * the crown can be.
     */
    private int edgeDistance(int x, int z, boolean[] house) {
        for (int d = 1; d <= CROWN; d++) {
            for (int dx = -d; dx <= d; dx++) for (int dz = -d; dz <= d; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
                int nx = x + dx;
                int nz = z + dz;
                if (!inLot(nx, nz) || !house[nz * LX + nx]) return d;
            }
        }
        return CROWN + 1;
    }
}
