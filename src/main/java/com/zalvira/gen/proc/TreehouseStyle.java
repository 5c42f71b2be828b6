package com.zalvira.gen.proc;

/**
 * Treehouse: a main block and a lower side wing raised on log stilts, with a trunk beside each
 * corner of the main block rising past the eaves into a crown of leaves.
 */
final class TreehouseStyle extends ProcHouse {

    @Override protected int stilts() { return 3; }

    @Override protected void massing() {
        int pd = porchDepth(), front = frontZ();
        int mw = clamp(W * 3 / 5 + rnd(-1, 1), 15, 30);
        int md = clamp(D - pd - rnd(4, 8), minDepth(), 22);
        md = Math.min(md, D - pd);
        boolean west = chance(0.5);
        int mx1 = west ? x0 : x0 + W - mw, mx2 = mx1 + mw - 1;
        int mz2 = front - pd, mz1 = mz2 - md + 1;
        main = addBlock("main", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        // The wing shares the main block's side wall, stands back from its front and is a floor lower.
        int ww = W - mw + 1;
        if (ww >= 11 && chance(st.wingChance)) {
            int wd = clamp(md + rnd(-3, 0), Math.max(11, minDepth() - 2), md);
            int wz2 = mz2 - rnd(1, 3), wz1 = Math.max(z0, wz2 - wd + 1);
            Wing w = addBlock("side_wing", new Rect(west ? mx2 : x0, wz1, west ? x0 + W - 1 : mx1, wz2), false, Math.max(1, F - 1));
            w.corridor = west ? Wing.CorridorMode.NEAR : Wing.CorridorMode.FAR;
        }
        if (pd > 0) {
            int[] b = bayRange(main);
            porch = new Rect(b[0] - 2, mz2 + 1, b[1] + 2, mz2 + pd);
            porchOnBay = true;
        }
    }

    @Override protected void decorate() {
        // Trunks stand two cells out from the corners, clear of the eaves, wherever the column is free.
        int top = topY(main) + 3;
        for (int[] c : new int[][]{{main.r.x1() - 2, main.r.z1() - 2}, {main.r.x2() + 2, main.r.z1() - 2},
                {main.r.x1() - 2, main.r.z2() + 2}, {main.r.x2() + 2, main.r.z2() + 2}}) {
            boolean free = bp.inside(c[0], top + 1, c[1]);
            for (int y = G + 1; y <= top && free; y++) free = bp.isEmpty(c[0], y, c[1]);
            if (!free) continue;
            for (int y = G + 1; y <= top; y++) set(c[0], y, c[1], st.treeLog);
            // The crown: a diamond of leaves reaching three cells out at the trunk's top, two above and below.
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
                    if (Math.abs(dx) + Math.abs(dz) <= 3 - Math.abs(dy) && bp.isEmpty(c[0] + dx, top + dy, c[1] + dz))
                        set(c[0] + dx, top + dy, c[1] + dz, st.leaves);
        }
    }
}
