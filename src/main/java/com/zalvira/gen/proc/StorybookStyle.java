package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

import java.util.Random;

/**
 * Storybook manor: one long main block with wings at one or both ends that
 * project forward, a porch on the entry bay and an optional cone-roofed turret.
 */
final class StorybookStyle extends ProcHouse {

    /**
     * Builds the main block first, then wings, porch and turret, because each later step reads the
     * main block's edges.
     */
    @Override protected void massing() {
        int pd = porchDepth();
        int front = frontZ();
        // wing width, about a quarter of the lot
        int ew = clamp(W / 4 + 1 + rnd(-1, 1), 11, 15);
        int r = rs == HouseConfig.RoomSize.SMALL ? 3 : 4;
        int proj = rnd(3, 6);                              // front projection
        // A front turret of radius r needs a projection of 2r+1, e.g. 9 for r=4, and is only
        // reserved when the lot is still deep enough.
        if (cfg.tower && D - pd - 2 * r - 1 >= minDepth())
            proj = Math.max(proj, 2 * r + 1);              // room for a front turret
        boolean both = W >= 42 && chance(0.55) && !offset();
        boolean westWing = both || chance(0.5);
        // With one wing only, exactly one of west and east is chosen.
        boolean eastWing = both || !westWing;
        // main depth
        int md = clamp(D - pd - proj - rnd(0, 3), minDepth(), 22);
        // Caps the main depth so porch, projection and main block fit within D even after clamping
        // up to minDepth().
        md = Math.min(md, D - pd - proj);
        int mz2 = front - pd - proj;                       // main front, set back by the projection
        int mz1 = mz2 - md + 1;                            // main back edge
        // edition 2 with both wings: the east wing varies from its own stream
        Random v = both && edition2() ? stream(10) : null;
        int ewE = v != null ? clamp(ew + 2 * rnd(v, -1, 1), 11, 15) : ew;
        // main block spans between the wings
        int mx1 = x0 + (westWing ? ew - 1 : 0);
        int mx2 = x0 + W - 1 - (eastWing ? ewE - 1 : 0);
        // Wings are dropped when the main block would be narrower than the bay plus 12; the main
        // block is then rebuilt flush with the porch.
        if (mx2 - mx1 + 1 < bayW + 12) {
            eastWing = westWing = false;                   // too narrow for wings: one block
            mx1 = x0; mx2 = x0 + W - 1; proj = 0;
            mz2 = front - pd; mz1 = mz2 - md + 1;
        }
        main = addBlock("main", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;   // entry bay centered
        main.jetty = true;

        // wing back steps and east wing variants
        int back = Math.max(0, Math.min(rnd(0, 3), mz1 - z0));
        // Back steps never reach past the lot's back edge z0, and never go below zero.
        int backE = v != null ? Math.max(0, Math.min(rnd(v, 0, 8), mz1 - z0)) : back;
        // The east projection stays between 0 and the space in front of the main block.
        int projE = v != null ? clamp(proj + rnd(v, -3, 2), 0, front - mz2) : proj;
        int floorsE = v != null && F >= 2 && v.nextBoolean() ? F - 1 : F;
        if (westWing) {
            var w = addBlock("west_wing", new Rect(x0, mz1 - back, x0 + ew - 1, mz2 + proj), false, F);
            w.corridor = Wing.CorridorMode.FAR;
        }
        if (eastWing) {
            var w = addBlock("east_wing", new Rect(x0 + W - ewE, mz1 - backE, x0 + W - 1, mz2 + projE), false, floorsE);
            w.corridor = Wing.CorridorMode.NEAR;
        }
        // porch in front of the entry bay
        int[] b = bayRange(main);
        if (pd > 0) { porch = new Rect(b[0] - 2, mz2 + 1, b[1] + 2, mz2 + pd); porchOnBay = true; }
        if (cfg.tower) {
            Wing t = null;
            boolean firstWest = westWing && (!eastWing || chance(0.5));
            // front turret: preferred wing first, then the other, then both again at radius 3
            for (int pick = 0; pick < 4 && t == null && proj >= 6; pick++) {
                boolean atWest = (pick % 2 == 0) == firstWest;
                if (atWest ? westWing : eastWing) {
                    int tr = pick < 2 ? r : 3;
                    if (proj < 2 * tr) continue;
                    int tcx = atWest ? mx1 + tr + 1 : mx2 - tr - 1;
                    int tcz = mz2 + tr;
                    // Skips a spot whose turret, plus a one-block gap, would overlap the porch's x
                    // range.
                    if (porch != null && tcx + tr + 1 >= porch.x1() && tcx - tr - 1 <= porch.x2())
                        continue;
                    if (tcz + tr > front) continue;
                    t = addTower("turret", tcx, tcz, tr, true, F + 1, 0);
                    attach(t, tcx, mz2, Dir.NORTH);
                }
            }
            // The rear turret is used only when its full diameter fits behind the main block.
            if (t == null && mz1 - 2 * r >= z0 - 1) {      // fall back to a rear turret
                int tcx = chance(0.5) ? mx1 + r + 2 : mx2 - r - 2;
                t = addTower("turret", tcx, mz1 - r, r, true, F + 1, 0);
                attach(t, tcx, mz1, Dir.SOUTH);
            }
            if (t != null) { t.roof = Style.RoofKind.CONE; t.pitch = 3; t.overhang = 1; }
            else warnings.add(new GenResult.Msg("tower_skipped"));
        }
    }
}
