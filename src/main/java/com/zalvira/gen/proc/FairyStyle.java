package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.util.Random;

final class FairyStyle extends ProcHouse {

    @Override protected void massing() {
        // wide lots with a large basement get the hut cluster plan
        if (edition2() && W >= 40 && !rs.atLeast(HouseConfig.RoomSize.HUGE)
                && cfg.basement.ordinal() >= HouseConfig.Basement.LARGE.ordinal()) {
            cluster();
            return;
        }
        int pd = porchDepth();
        int front = frontZ();
        int r = rs == HouseConfig.RoomSize.SMALL ? 3 : 4;             // tower radius
        // When tall, the hut stops at the style's floor limit and the towers carry the extra
        // floors.
        boolean tall = F > st.maxFloors && W - 2 * (r + 1) >= 24;  // tall only when the flanks leave room
        boolean towers = cfg.tower || tall;
        // room for a tower on each side
        int side = towers ? r + 1 : 0;
        // The hall is never narrower than 17, even if that leaves too little width for the towers.
        int mw = clamp(W - 2 * side, 17, W);
        int md = clamp(D - pd - rnd(2, 6), minDepth(), 24);
        md = Math.min(md, D - pd);                     // keep the porch on the lot

        int mx1 = x0 + (W - mw) / 2, mx2 = mx1 + mw - 1;
        int mz2 = front - pd, mz1 = mz2 - md + 1;

        main = addBlock("hut", new Rect(mx1, mz1, mx2, mz2), true, tall ? st.maxFloors : F);
        main.bay = Wing.BayPos.CENTER;
        main.roof = Style.RoofKind.BELL;
        main.pitch = 2;
        main.overhang = 2;

        int[] b = bayRange(main);
        if (pd > 0) {
            porch = new Rect(b[0] - 1, mz2 + 1, b[1] + 1, mz2 + pd);
            porchOnBay = true; porchMargin = 1;
        }

        if (towers) {
            // towers on both flanks, or on one chosen at random
            boolean both = mw >= 22 && chance(0.6) && !offset();   // the symmetric pair
            boolean west = both || chance(0.5);
            for (int sgn : new int[]{-1, 1}) {
                if (!(sgn < 0 ? west : (both || !west))) continue;
                // in a pair the east tower is one smaller (radius at least 3)
                int tr = sgn < 0 ? r : Math.max(3, r - (both ? 1 : 0));
                int tcx = sgn < 0 ? mx1 - tr : mx2 + tr;
                // The tower centre stays at least tr+1 rows inside the hall's depth on both ends.
                int tcz = clamp(mz1 + md / 2 + rnd(-2, 2), mz1 + tr + 1, mz2 - tr - 1);
                // Towers may reach up to 2 blocks past either side edge of the lot.
                if (tcx - tr < x0 - 2 || tcx + tr > x0 + W + 1) continue;
                Wing t = addTower(sgn < 0 ? "west_tower" : "east_tower", tcx, tcz, tr, true, F + 1, 0);
                t.roof = Style.RoofKind.CONE;
                t.pitch = 2;
                t.overhang = 1;
                attach(t, sgn < 0 ? mx1 : mx2, tcz, sgn < 0 ? Dir.EAST : Dir.WEST);
            }
            // no tower fit: the hut takes all floors itself
            if (tall && wings.size() == 1) main.floors = F;
        }
    }

    /** Cluster plan: a main bell hut with smaller side huts, and towers on flanks left free. */
    private void cluster() {
        Random v = stream(8);
        int pd = porchDepth();
        int front = frontZ();
        int r = rs == HouseConfig.RoomSize.SMALL ? 3 : 4;
        boolean tall = F > st.maxFloors;

        // main hut: 2/3 or 3/4 of the lot width, odd, 25-35 wide
        int mw = odd(clamp(W * (rs.atLeast(HouseConfig.RoomSize.LARGE) ? 3 : 2)
                / (rs.atLeast(HouseConfig.RoomSize.LARGE) ? 4 : 3) + rnd(v, 0, 2), 25, 35));
        int md = Math.min(clamp(D - pd - rnd(v, 2, 6), minDepth(), 24), D - pd);
        // The hall is nudged off centre by up to W/8 but kept on the lot.
        int mx1 = clamp(x0 + (W - mw) / 2 + rnd(v, -W / 8, W / 8), x0, x0 + W - mw);

        // keep room for the tower on its side
        int towerSide = (!cfg.tower && !tall) ? -1 : v.nextBoolean() ? 0 : 1;
        if (towerSide == 0) mx1 = Math.min(Math.max(mx1, x0 + 2 * r - 2), x0 + W - mw);
        // Shifts the hall to leave about 2r columns on the tower's side of the lot.
        if (towerSide == 1) mx1 = Math.max(Math.min(mx1, x0 + W + 1 - 2 * r - mw + 1), x0);

        int mx2 = mx1 + mw - 1, mz2 = front - pd, mz1 = mz2 - md + 1;
        main = bellHut("hut", new Rect(mx1, mz1, mx2, mz2), tall ? st.maxFloors : F);
        main.bay = Wing.BayPos.CENTER;

        int[] b = bayRange(main);
        if (pd > 0) {
            porch = new Rect(b[0] - 1, mz2 + 1, b[1] + 1, mz2 + pd);
            porchOnBay = true; porchMargin = 1;
        }

        // side huts: up to 19 wide, sometimes left out, never on the tower side
        boolean[] hut = new boolean[2];
        for (int s = 0; s < 2; s++) {
            // The flank is measured including the shared column, since a side hut shares its edge
            // with the hall.
            int hw = s == 0 ? mx1 - x0 + 1 : x0 + W - mx2;
            hw = odd(Math.min(hw, rnd(v, 13, 19)));
            // Side huts narrower than 11 are dropped, as are 15% of the rest at random.
            if (hw < 11 || v.nextDouble() < 0.15 || s == towerSide) continue;
            int hd = Math.max(minDepth(), md - rnd(v, 3, 7));
            int hz1 = v.nextBoolean() ? mz1 + rnd(v, 0, 2)
                                      : mz2 - hd + 1 - rnd(v, 1, 3);
            // The side hut is kept within the hall's depth.
            hz1 = clamp(hz1, mz1, mz2 - hd + 1);
            int hx1 = s == 0 ? mx1 - hw + 1 : mx2;
            bellHut(s == 0 ? "west_hut" : "east_hut",
                    new Rect(hx1, hz1, hx1 + hw - 1, hz1 + hd - 1),
                    Math.max(1, Math.min(F, main.floors) - 1));
            hut[s] = true;
        }

        // towers on flanks without a hut; else one at the back
        if (!cfg.tower && !tall) return;
        int placed = 0;
        for (int s = 0; s < 2; s++) {
            if (hut[s]) continue;
            int sgn = s == 0 ? -1 : 1;
            int tcx = sgn < 0 ? mx1 - r : mx2 + r;
            int tcz = clamp(mz1 + md / 2 + rnd(v, -2, 2), mz1 + r + 1, mz2 - r - 1);
            if (tcx - r < x0 - 2 || tcx + r > x0 + W + 1) continue;
            tower(sgn < 0 ? "west_tower" : "east_tower", tcx, tcz, r,
                    sgn < 0 ? mx1 : mx2, tcz, sgn < 0 ? Dir.EAST : Dir.WEST);
            placed++;
        }
        // The back tower is tried only when no flank tower fits and the lot depth allows one.
        if (placed == 0 && mz1 - 2 * r - 1 >= z0 - 2) {
            int tcx = clamp(main.r.cx() + rnd(v, -4, 4), mx1 + r + 2, mx2 - r - 2);
            tower("back_tower", tcx, mz1 - r, r, tcx, mz1, Dir.SOUTH);
            placed++;
        }
        if (placed == 0) {
            if (tall) main.floors = F;
            if (cfg.tower) warnings.add(new GenResult.Msg("tower_skipped"));
        }
    }

    /** Adds a block with a bell roof. */
    private Wing bellHut(String name, Rect r, int floors) {
        Wing w = addBlock(name, r, true, floors);
        w.roof = Style.RoofKind.BELL;
        w.pitch = 2; w.overhang = 2;
        return w;
    }

    private void tower(String name, int cx, int cz, int r, int doorX, int doorZ, Dir toHouse) {
        Wing t = addTower(name, cx, cz, r, true, F + 1, 0);
        t.roof = Style.RoofKind.CONE;
        t.pitch = 2;
        t.overhang = 1;
        attach(t, doorX, doorZ, toHouse);
    }

    /** Puts a roof curl on the highest roof cell of the main hut, the one nearest its centre on ties. */
    @Override protected void decorate() {
        int bestY = -1, bx = 0, bz = 0;
        for (int x = main.r.x1(); x <= main.r.x2(); x++)
        for (int z = main.r.z1(); z <= main.r.z2(); z++) {
            if (insideOtherWing(main, x, z)) continue;
            // Scans each column from the top down, stopping at the first solid block above the
            // hall's top.
            for (int y = bp.sy - 2; y > topY(main); y--) {
                BS b = bp.get(x, y, z);
                if (b == null || b.isAir()) continue;
                if (y > bestY || (y == bestY && Math.abs(x - main.r.cx()) + Math.abs(z - main.r.cz())
                        < Math.abs(bx - main.r.cx()) + Math.abs(bz - main.r.cz())))
                    { bestY = y; bx = x; bz = z; }
                break;
            }
        }
        if (bestY < 0) return;
        Dir lean = Dir.values()[var.nextInt(4)];
        boolean done = false;
        // Tries the random direction first, then turns clockwise until a curl fits, four tries at
        // most.
        for (int i = 0; i < 4 && !done; i++) {
            done = Exterior.curl(this, bx, bestY + 1, bz, lean, st.roofMat, st.roofBlock);
            lean = lean.cw();
        }
        if (ProcGenerator.DEBUG) System.out.println("   [fairy] roof curl at "
                + bx + "," + (bestY + 1) + "," + bz + " placed=" + done);
    }
}
