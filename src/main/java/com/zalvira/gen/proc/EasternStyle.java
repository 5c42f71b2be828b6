package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.util.Random;

final class EasternStyle extends ProcHouse {

    private int wallZ = Integer.MIN_VALUE; // z of the courtyard front wall; MIN_VALUE when there is none
    private boolean closed;                // enclosed-courtyard variant

    @Override protected int stilts() { return F == 1 ? 3 : 2; }

    @Override protected void massing() {
        int pd = porchDepth();
        int front = frontZ();
        // Spare depth is how far the lot runs past the smallest main hall, and every larger plan
        // draws on it.
        int spare = D - minDepth();

        // Side wings need spare depth; the U plan needs room for a courtyard,
        // the closed plan also for front ranges, pavilions for still more.
        int court = pd + raise + 1 + 11;
        boolean wings = W >= 34 && spare >= 6;
        boolean u = wings && W >= 44 && D >= 34 && !offset() && spare >= court;
        // The closed plan needs 9 more rows of spare depth than the U plan, the depth of the front
        // ranges (fd below).
        closed = u && W >= 52 && D >= 40 && spare >= court + 9;
        boolean pavilions = closed && W >= 60 && D >= 46;

        // wing widths (odd)
        int sw = u ? clamp(W / 5 + rnd(-1, 1), 9, 11) : clamp(W / 4 + rnd(-1, 1), 11, 13);
        // Both clamp bounds are odd, so this only bumps a random even width such as 10 to 11; 12
        // from the wider clamp also becomes 13.
        if (sw % 2 == 0) sw++;
        boolean west = wings && (u || chance(0.5));
        boolean east = wings && (u || !west);
        // A separate stream holds the variant choices, so reading it leaves the main rnd sequence
        // unchanged.
        Random v = edition2() ? stream(7) : null;

        // one wing of the U may differ in width from the other
        int swW = sw, swE = sw;
        if (v != null && u) {
            // The width step keeps the wing odd and within 9..13: an 11 goes to 9, a 9 goes to 11.
            int d = sw >= 11 ? -2 : +2;
            if (v.nextBoolean()) swW += d; else swE += d;
        }

        // main hall too narrow between the wings? drop the wings
        if (W - (west ? swW - 1 : 0) - (east ? swE - 1 : 0) < bayW + 12) {
            // Every plan flag depends on wings, so clearing them together keeps later steps from
            // using a dropped wing.
            east = west = pavilions = closed = u = wings = false;
        }

        // pavilions at the front corners: both, or one side only
        int pavSide = 0;                         // 0 both, -1 west only, 1 east only
        // Half the time both pavilions are built, otherwise one side is picked evenly.
        if (pavilions && v != null) pavSide = v.nextBoolean() ? (v.nextBoolean() ? -1 : 1) : 0;
        int fd = closed ? 9 : 0;

        // ahead is the distance from the lot front back to the hall front. For the U plan it
        // covers porch, raise, an 11-13 row courtyard and the front ranges.
        int ahead = !wings ? pd
                : u ? pd + raise + 1 + rnd(11, 13) + fd
                : rnd(6, 9);
        int md  = clamp(D - ahead - rnd(1, 3), minDepth(), 19);
        // The depth clamp can raise md above what fits ahead of the hall; ahead then shrinks to
        // its minimum and the hall takes the rest of the depth.
        if (md > D - ahead) {
            ahead = Math.max(wings ? pd + raise + 2 + fd : pd, D - md);
            md = D - ahead;
        }
        int mz2 = front - ahead, mz1 = mz2 - md + 1;

        int mx1 = x0 + (west ? swW - 1 : 0), mx2 = x0 + W - 1 - (east ? swE - 1 : 0);

        main = addBlock("main_hall", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;

        // Wings and ranges are one storey below the hall but never below one floor or above two:
        // F=1 gives 1, F=4 gives 2.
        int low = Math.max(1, Math.min(F - 1, 2));
        // A wing may reach up to 2 rows past the hall's back, never beyond the lot's back edge z0.
        int back = Math.max(0, Math.min(rnd(0, 2), mz1 - z0));
        boolean pavW = pavilions && pavSide <= 0, pavE = pavilions && pavSide >= 0;

        if (west) {
            Wing we = addBlock("west_wing", new Rect(x0, mz1 - back, x0 + swW - 1,
                    pavW ? front - swW + 1 : front), false, low);
            we.corridor = Wing.CorridorMode.FAR;
        }
        if (east) {
            Wing we = addBlock("east_wing", new Rect(x0 + W - swE, mz1 - back, x0 + W - 1,
                    pavE ? front - swE + 1 : front), false, low);
            we.corridor = Wing.CorridorMode.NEAR;
        }

        // front ranges close the courtyard, leaving a gap on the entry axis
        int[] b = bayRange(main);
        // The range gap, gate and walkways line up on this bay midpoint. Ranges end 3 blocks
        // either side, leaving a 5-wide opening.
        int cx = (b[0] + b[1]) / 2;
        if (closed) {
            Wing rw = addBlock("west_range", new Rect(mx1, front - fd + 1, cx - 3, front), true, low);
            rw.corridor = Wing.CorridorMode.NEAR;
            Wing re = addBlock("east_range", new Rect(cx + 3, front - fd + 1, mx2, front), true, low);
            re.corridor = Wing.CorridorMode.NEAR;
        }

        if (pavilions) {
            int[] xs = {x0, x0 + W - swE};
            for (int px : xs) {
                int s = px == x0 ? swW : swE;
                boolean on = px == x0 ? pavW : pavE;
                if (!on) continue;
                // With odd s, a tower of radius half centred this way spans exactly s columns.
                int half = (s - 1) / 2;
                // placed as a tower, then given the full square of the wing end
                Wing t = addTower(px == x0 ? "west_pavilion" : "east_pavilion",
                        px + half, front - half, half, false, Math.min(F, low + 1), 0);
                // The footprint is replaced after placement, so the centre must be recomputed from
                // the new rectangle.
                t.r = new Rect(px, front - s + 1, px + s - 1, front);
                t.cx = t.r.cx(); t.cz = t.r.cz();
                t.hub = true;
                t.roof = Style.RoofKind.PYRAMID;
                t.pitch = 1;
                t.overhang = 2;
            }
        }

        // Only the open U gets a front wall; the closed plan already has its ranges there.
        if (u && !closed) wallZ = front;
        if (pd > 0) {
            if (wings && !u) {
                porch = new Rect(b[0] - 2, mz2 + 1, b[1] + 2, mz2 + pd);
                porchOnBay = true; porchMargin = 2;
            } else {
                int inset = u ? 1 : 2;
                porch = new Rect(mx1 + inset, mz2 + 1, mx2 - inset, mz2 + pd);
            }
        }
        // In the closed plan the courtyard stops at the ranges; otherwise it keeps one row off the
        // lot front.
        if (u) courtyard = new Rect(mx1 + 1, mz2 + 1, mx2 - 1, front - Math.max(1, fd));
    }

    @Override protected void beforeGrounds() {
        if (wallZ != Integer.MIN_VALUE) frontWall();
        if (closed) {
            // Walkways start behind the porch when there is one, so the two don't overlap.
            int from = porch != null ? porch.z2() + 1 : courtyard.z1();
            walkway(Dir.EAST, courtyard.x1() - 1, from, courtyard.z2());
            walkway(Dir.WEST, courtyard.x2() + 1, from, courtyard.z2());
        }
        // ground already built inside the courtyard counts as occupied
        if (courtyard != null)
            for (long c : builtGround)
                if (courtyard.contains((int) (c >> 32), (int) c)) occupiedGround.add(c);
    }

    @Override protected void decorate() {
        upturnedCorners();
        skirts();
        for (Wing w : wings)
            if (w.kind == Wing.Kind.TOWER && !w.round) cornerPosts(w);
    }

    /** Skirt roofs: up to two rings around each upper storey of multi-storey wings. */
    private void skirts() {
        for (Wing w : wings) {
            if (w.underground || w.floors < 2 || w.kind == Wing.Kind.HALL) continue;
            for (int f = w.firstFloor + 1; f <= w.lastFloor(); f++) {
                int y = floorY(f);
                for (int ring = 1; ring <= 2; ring++)
                for (int x = w.r.x1() - 2; x <= w.r.x2() + 2; x++)
                for (int z = w.r.z1() - 2; z <= w.r.z2() + 2; z++) {
                    int dx = x < w.r.x1() ? w.r.x1() - x : (x > w.r.x2() ? x - w.r.x2() : 0);
                    int dz = z < w.r.z1() ? w.r.z1() - z : (z > w.r.z2() ? z - w.r.z2() : 0);
                    // This picks only the cells at Chebyshev distance ring from the wing, so each
                    // loop builds one square outline.
                    if (Math.max(dx, dz) != ring) continue;
                    if (insideOtherWing(null, x, z) || !bp.isEmpty(x, y, z)) continue;
                    // No skirt is placed where roof lies within 3 blocks above or below.
                    if (overRoof(x, y, z)) continue;
                    // Stairs face the wall along the axis with the larger offset; on exact corners
                    // the x axis wins.
                    Dir toWall = dx >= dz ? (x < w.r.x1() ? Dir.EAST : Dir.WEST)
                                          : (z < w.r.z1() ? Dir.SOUTH : Dir.NORTH);
                    if (ring == 1) set(x, y, z, stairs(st.roofMat, toWall, false));
                    // ring 2 only where the cell toward the wall is filled
                    else if (!bp.isEmpty(x + toWall.dx, y, z + toWall.dz))
                        set(x, y, z, slab(st.roofMat, "bottom"));
                }
            }
        }
    }

    private boolean overRoof(int x, int y, int z) {
        // The scan never goes below G + 1, whatever the height of y.
        for (int yy = Math.max(G + 1, y - 3); yy <= y + 3; yy++) {
            if (yy == y) continue;
            BS b = bp.get(x, yy, z);
            if (roofCells.contains(xyz(x, yy, z)) || (b != null && b.id().startsWith(st.roofMat + "_")))
                return true;
        }
        return false;
    }

    /** A post at each corner of a square tower, replacing its wall blocks. */
    private void cornerPosts(Wing w) {
        for (int x : new int[]{w.r.x1(), w.r.x2()})
            for (int z : new int[]{w.r.z1(), w.r.z2()})
                for (int y = floorY(w.firstFloor); y < topY(w); y++) {
                    BS b = bp.get(x, y, z);
                    if (b != null && (b.is(st.wallGround) || b.is(st.wallUpper)))
                        set(x, y, z, st.post + "[axis=y]");
                }
    }

    /** Courtyard front wall with a roofed centre gate. */
    private void frontWall() {
        int z = wallZ, cx = frontDoorX(main.r.cx());
        for (int x = main.r.x1() + 1; x <= main.r.x2() - 1; x++) {
            // Skips the 3 columns cx-1..cx+1, leaving the gate opening between the posts at cx±2.
            if (Math.abs(x - cx) <= 1) continue;       // gate gap
            set(x, G + 1, z, st.foundation);
            set(x, G + 2, z, st.wallGround);
            set(x, G + 3, z, st.wallGround);
            set(x, G + 4, z, slab(st.roofMat, "bottom"));
            // Wall cells are recorded as built so the courtyard step in beforeGrounds marks them
            // occupied.
            builtGround.add(xz(x, z));
        }
        for (int k = -2; k <= 2; k += 4)               // flanking posts
            for (int y = G + 1; y <= G + 3; y++) set(cx + k, y, z, st.porchPost + "[axis=y]");
        for (int x = cx - 2; x <= cx + 2; x++) set(x, G + 4, z, st.beam + "[axis=x]");
        for (int x = cx - 3; x <= cx + 3; x++) {
            set(x, G + 4, z - 1, stairs(st.roofMat, Dir.SOUTH, false));
            set(x, G + 4, z + 1, stairs(st.roofMat, Dir.NORTH, false));
            set(x, G + 5, z, slab(st.roofMat, "bottom"));  // saddle ridge
        }
        set(cx - 4, G + 5, z, stairs(st.roofMat, Dir.WEST, false));
        set(cx + 4, G + 5, z, stairs(st.roofMat, Dir.EAST, false));
    }

    /** Upturned tips at the outer eave corners of hip and pyramid roofs. */
    private void upturnedCorners() {
        for (Wing w : wings) {
            if (w.underground || (w.roof != Style.RoofKind.HIP && w.roof != Style.RoofKind.PYRAMID)) continue;
            for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                int cx = sx < 0 ? w.r.x1() : w.r.x2();
                int cz = sz < 0 ? w.r.z1() : w.r.z2();
                // walk diagonally out to the last eave cell
                while (eave(cx + sx, cz + sz) != Integer.MIN_VALUE) { cx += sx; cz += sz; }
                int y = eave(cx, cz);
                // needs free cells for the tip and must stay inside the lot margin
                if (y == Integer.MIN_VALUE || w.covers(cx, cz)
                        || eave(cx + sx, cz) != Integer.MIN_VALUE
                        || eave(cx, cz + sz) != Integer.MIN_VALUE
                        || !bp.isEmpty(cx, y + 1, cz) || !bp.isEmpty(cx + sx, y + 1, cz)
                        || !bp.isEmpty(cx, y + 1, cz + sz)
                        || Math.min(cx + sx, cx) < 1 || Math.min(cz + sz, cz) < 1
                        || Math.max(cx + sx, cx) > LX - 2 || Math.max(cz + sz, cz) > LZ - 2) continue;
                tip(cx, y + 1, cz, slab(st.roofMat, "bottom"));
                tip(cx + sx, y + 1, cz, stairs(st.roofMat, sx < 0 ? Dir.WEST : Dir.EAST, false));
                tip(cx, y + 1, cz + sz, stairs(st.roofMat, sz < 0 ? Dir.NORTH : Dir.SOUTH, false));
            }
        }
    }

    /** Places a roof piece and records it as a roof cell. */
    private void tip(int x, int y, int z, BS b) {
        set(x, y, z, b);
        roofCells.add(xyz(x, y, z));
    }

    private int eave(int x, int z) {
        // Returns the lowest roof cell at or above G + 2, or MIN_VALUE if the column has none.
        for (int y = G + 2; y < bp.sy; y++) {
            BS b = bp.get(x, y, z);
            if (b != null && (roofCells.contains(xyz(x, y, z))
                    || b.id().startsWith(st.roofMat + "_"))) return y;   // lowest roof cell in the column
        }
        return Integer.MIN_VALUE;
    }
}
