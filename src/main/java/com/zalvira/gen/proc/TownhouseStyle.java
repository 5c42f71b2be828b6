package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

/** Dense city rowhouse: full-width main block hard on the road, optional rear wing to one side behind it. */
final class TownhouseStyle extends ProcHouse {
    @Override protected void massing() {
        int pd = porchDepth();
        int front = frontZ();                    // tight toward the road
        // Random depth 5..10 taken off what remains behind the porch, then held between minDepth()
        // and 20; the next line re-caps it because minDepth() could exceed D - pd.
        int depth = clamp(D - pd - rnd(5, 10), minDepth(), 20);
        depth = Math.min(depth, D - pd);         // never deeper than the lot behind the porch
        // Main block ends just behind the porch; mz1 = mz2 - depth + 1 makes it exactly depth rows
        // deep.
        int mz2 = front - pd;
        int mz1 = mz2 - depth + 1;
        main = addBlock("main", new Rect(x0, mz1, x0 + W - 1, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;           // city terraces carry their single bay centred
        main.jetty = true;                       // upper floor overhangs the front

        // Optional rear wing to one side of the back of the lot, with a depth corridor. Only when
        // at least 9 blocks of depth remain behind the main block.
        boolean wingWest = chance(0.5);
        // Rows from the lot's back edge up to the main block's rear row; the wing runs z0..mz1 and
        // so shares that row.
        int rd = mz1 - z0 + 1;
        Wing rear = null;
        if (rd >= 9 && chance(0.85)) {
            int rw = clamp(W / 3 + rnd(-1, 1), 9, 14);
            int kx1 = wingWest ? x0 : x0 + W - rw;
            int kx2 = kx1 + rw - 1;
            rear = addBlock("rear_wing", new Rect(kx1, z0, kx2, mz1), false, Math.max(1, F - 1));
            rear.wallUpper = st.wallGround;      // simpler mass: upper storeys use the ground wall
            rear.corridor = wingWest ? Wing.CorridorMode.FAR : Wing.CorridorMode.NEAR;
        }

        int[] b = bayRange(main);
        if (pd > 0) {
            porch = new Rect(b[0] - 1, mz2 + 1, b[1] + 1, mz2 + pd);
            porchOnBay = true; porchMargin = 1;
        }

        if (cfg.tower) {
            int r = 3;
            // Turret sits on the side opposite the rear wing, r + 2 in from the edge.
            int tcx = wingWest ? x0 + W - 1 - r - 2 : x0 + r + 2;
            // Turret spans mz1 - 2r..mz1, so it is skipped unless that stays within one row of the
            // lot's back edge.
            if (mz1 - 2 * r >= z0 - 1) {
                Wing t = addTower("stair_turret", tcx, mz1 - r, r, false, F + 1, 0);
                t.roof = Style.RoofKind.PYRAMID;    // short turret ends in a pyramid roof
                t.pitch = 2;
                attach(t, tcx, mz1, Dir.SOUTH);
            } else warnings.add(new GenResult.Msg("tower_skipped"));
        }
    }
}
