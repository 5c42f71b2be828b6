package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

import java.util.Random;

/** Medieval house: jettied main block with optional side wings, porch and stair tower. */
final class MedievalStyle extends ProcHouse {

    @Override protected void massing() {
        int pd = porchDepth(), front = frontZ();
        boolean wings = W >= 32 && chance(0.85);
        boolean both = wings && W >= 50 && chance(0.75) && !offset();
        int ew = clamp(W / 4 + 2 + rnd(-1, 1), 13, 17);
        int jf = wings ? rnd(2, 4) : 0;
        int md = clamp(D - pd - jf - rnd(1, 5), minDepth(), 23);
        // A depth clamped up to minDepth can exceed the room left; this caps it again so the main
        // block never runs past the plot front.
        md = Math.min(md, D - pd - jf); int mz2 = front - pd - jf;
        int mz1 = mz2 - md + 1;
        // With both, each side is set; otherwise exactly one side is chosen, never none.
        boolean west = wings && (both || chance(0.5)), east = wings && (both || !west);
        int mx1 = x0 + (west ? ew - 1 : 0), mx2 = x0 + W - 1 - (east ? ew - 1 : 0);
        // If wings leave the main block narrower than bayW + 12, both wings are dropped and the
        // main block spans the full width with no front jetty.
        if (mx2 - mx1 + 1 < bayW + 12) { east = false; west = false; mx1 = x0; mx2 = x0 + W - 1; jf = 0; mz2 = front - pd; mz1 = mz2 - md + 1; }
        main = addBlock("main", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        main.jetty = true;
        // how far the wings reach behind the main block
        int jb = Math.max(0, Math.min(rnd(0, 6), mz1 - z0));
        int wingFloors = F >= 3 && chance(0.5) ? F - 1 : F; // setbacks break the row height
        // edition2: the east wing gets its own back reach, front projection and floor count
        int jbE = jb, jfE = jf, floorsE = wingFloors;
        if (both && edition2()) {
            Random v = stream(9);
            jbE = Math.max(0, Math.min(rnd(v, 0, 9), mz1 - z0));
            // The east wing's front projection is capped so its front edge stays inside the plot
            // depth D.
            jfE = Math.max(0, Math.min(jf + rnd(v, -2, 2), D - (mz2 - z0 + 1)));
            // The east wing can drop one more floor but never below one.
            if (F >= 2 && v.nextDouble() < 0.5) floorsE = Math.max(1, wingFloors - 1);
        }
        if (west) { Wing w = addBlock("west_wing", new Rect(x0, mz1 - jb, x0 + ew - 1, mz2 + jf), false, wingFloors);
            w.corridor = Wing.CorridorMode.FAR; }
        if (east) { Wing w = addBlock("east_wing", new Rect(x0 + W - ew, mz1 - jbE, x0 + W - 1, mz2 + jfE), false, floorsE);
            w.corridor = Wing.CorridorMode.NEAR; }
        // projecting porch bump in main's bay
        int[] b = bayRange(main);
        if (pd > 0) { porch = new Rect(b[0] - 2, mz2 + 1, b[1] + 2, mz2 + pd); porchOnBay = true; }
        // stair tower behind the main block's bay, only where there is room for it
        if (cfg.tower) {
            int tcx = (b[0] + b[1]) / 2;
            // The tower needs six rows behind the main block; without them it is skipped and a
            // warning recorded.
            if (mz1 - 6 >= z0) {
                Wing t = addTower("stair_tower", tcx, mz1 - 3, 3, false, F + 1, 0);
                t.roof = Style.RoofKind.PYRAMID; t.pitch = 2;
                attach(t, tcx, mz1, Dir.SOUTH);
            } else warnings.add(new GenResult.Msg("tower_skipped"));
        }
    }

    @Override protected void decorate() {
        // alternating stone / chiselled corner posts over the first storey of every non-tower wing
        for (Wing w : wings) {
            if (w.kind == Wing.Kind.TOWER) continue;
            int y0 = floorY(w.firstFloor);
            for (int[] c : new int[][]{{w.r.x1(), w.r.z1()}, {w.r.x2(), w.r.z1()}, {w.r.x1(), w.r.z2()}, {w.r.x2(), w.r.z2()}})
                for (int y = y0; y < y0 + FH; y++)
                    if (!bp.isEmpty(c[0], y, c[1])) set(c[0], y, c[1], (y - y0) % 2 == 0 ? "stone_bricks" : "chiseled_stone_bricks");
        }
    }
}
