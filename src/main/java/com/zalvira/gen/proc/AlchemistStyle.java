package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

/** Alchemist house — a steep-roofed main range with an optional cone-capped round spire attached to one flank,
 an optional back wing, and a small front porch. Built on the {@linkplain ProcHouse procedural plot engine}; the
 spire is a {@linkplain Wing tower} attached to the main range's side. */
final class AlchemistStyle extends ProcHouse {

    @Override
    protected void massing() {
        int pd = porchDepth();
        int front = frontZ();

        // Spire tower on one flank of the main range.
        int r = rs.atLeast(HouseConfig.RoomSize.HUGE) ? 5 : 4;     // spire radius
        boolean tower = cfg.tower;

        // Main range: set back by the porch depth; its width leaves room for the spire beside it. A plot too
        // narrow for a 15-wide range next to the spire drops the spire.
        int mw = clamp(W * 4 / 5 + rnd(-1, 1), 15, 30);
        // With the spire on, the range leaves 2r columns of the plot free for it; r=5 on a 36-wide
        // plot caps the range at 26.
        if (tower) mw = Math.min(mw, W - 2 * r);
        // If that leaves less than 15, the spire is dropped and the range takes 15 columns, or the
        // whole plot when it is narrower.
        if (mw < 15) { tower = false; mw = Math.min(W, 15); }
        int md = clamp(D * 3 / 5 + rnd(-1, 1), minDepth(), 21);
        md = Math.min(md, D - pd);
        boolean towerEast = chance(0.5);
        // The range hugs the side opposite the spire so the spire's columns stay inside the plot;
        // with no spire it is centred.
        int mx1 = tower ? (towerEast ? x0 : x0 + W - mw) : x0 + (W - mw) / 2;
        int mx2 = mx1 + mw - 1, mz2 = front - pd, mz1 = mz2 - md + 1;
        main = addBlock("main", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        main.roof = Style.RoofKind.STEEP_GABLE;
        main.pitch = 2;

        // The spire — a cone-capped tower two storeys taller than the main range, centred one radius in from the
        // front and attached to the flank.
        if (tower) {
            // The spire's centre sits r in from the range's front wall and r beyond its flank
            // wall, so its disc touches that wall.
            int cz = mz2 - r;
            int cx = towerEast ? mx2 + r : mx1 - r;
            Wing t = addTower("spire", cx, cz, r, true, F + 2, 0);
            t.roof = Style.RoofKind.CONE; t.pitch = 3;
            attach(t, towerEast ? mx2 : mx1, cz, towerEast ? Dir.WEST : Dir.EAST);
        }

        // Rear wing — a narrower steep range behind the main one, a storey lower, when at least 9 blocks of depth
        // remain behind it; its corridor runs on the far side.
        int bd = mz1 - z0;
        if (bd >= 9 && chance(0.7)) {
            int bw = clamp(mw * 2 / 3, 11, mw);
            int bx1 = mx1 + (mw - bw) / 2;
            // The back wing is at most 12 deep and ends on the range's back row, sharing that row
            // with it.
            Wing b = addBlock("back_wing", new Rect(bx1, mz1 - Math.min(bd, 12) + 1, bx1 + bw - 1, mz1), true, Math.max(1, F - 1));
            b.roof = Style.RoofKind.STEEP_GABLE; b.pitch = 2;
            b.corridor = Wing.CorridorMode.FAR;
        }

        // The porch spans the front bay plus one block each side and runs from just past the front
        // wall to the plot's front.
        if (pd > 0) { int[] b = bayRange(main); porch = new Rect(b[0] - 1, mz2 + 1, b[1] + 1, mz2 + pd); porchOnBay = true; porchMargin = 1; }
    }
}
