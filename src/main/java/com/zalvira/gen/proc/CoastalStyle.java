package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

import java.util.Random;

/**
 * Coastal house: a hipped residence with an optional gabled warehouse hall
 * for storage on one side, an optional office and a lookout tower.
 */
final class CoastalStyle extends ProcHouse {
    private Wing warehouse;

    @Override protected void massing() {
        int pd = cfg.porch ? (rs == HouseConfig.RoomSize.SMALL ? 4 : 5) : 0;
        int front = frontZ();
        int mw = clamp(W * 3 / 5 + rnd(-1, 1), 19, 34);
        // Residence and warehouse share one column (ww=W-mw+1), so mw=W-16 keeps ww at 17.
        if (W - mw + 1 > 17) mw = W - 16; // warehouse never wider than 17
        int ww = W - mw + 1;
        // Below 11 wide the warehouse is dropped and the residence takes the full width.
        boolean hasWarehouse = ww >= 11;
        if (!hasWarehouse) mw = W;
        boolean whEast = chance(.5);
        int md = clamp(D - pd - rnd(4, 8), minDepth(), 22);
        md = Math.min(md, D - pd);
        int mz2 = front - pd;
        int mz1 = mz2 - md + 1;
        int office = 0; // edition 2 on wide plots: an office split off the residence
        // This draw uses a separate random stream, so the office choice does not shift the other
        // rnd() draws.
        Random v = edition2() && hasWarehouse && W >= 46 ? stream(11) : null;
        if (v != null) {
            // With mw=30 and keep=20 the office gets 11 cells, sharing one column with the
            // residence.
            int keep = clamp(rnd(v, 28, 34), 19, mw); // residence keeps at least 19
            if (mw - keep + 1 >= 11) {
                office = mw - keep + 1;
                mw = keep;
            }
        }
        int span = mw + (office > 0 ? office - 1 : 0); // sibling joins share a boundary
        // With the warehouse west, the residence and office sit flush against the east edge;
        // otherwise the office's width minus the shared column comes first.
        int mx1 = hasWarehouse && !whEast ? x0 + W - span : x0 + (office > 0 ? office - 1 : 0);
        int mx2 = mx1 + mw - 1;
        main = addBlock("residence", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        main.roof = Style.RoofKind.HIP;
        if (office > 0) { // the office: one floor lower, set back from the front
            int od = Math.max(minDepth(), md - rnd(v, 2, 6));
            int oz2 = mz2 - rnd(v, 1, 3);
            // The office starts at the west lot edge when the warehouse is east, otherwise it
            // shares column mx2 with the residence.
            int ox1 = whEast ? x0 : mx2;
            Wing o = addBlock("office", new Rect(ox1, oz2 - od + 1, ox1 + office - 1, oz2), true,
                    Math.max(1, F - 1));
            o.roof = Style.RoofKind.HIP;
            o.corridor = whEast ? Wing.CorridorMode.FAR : Wing.CorridorMode.NEAR;
        }
        if (hasWarehouse) {
            int wd = clamp(D * 7 / 10 + rnd(-1, 1), 13, 28);
            int wz2 = mz2 - rnd(0, 2);
            int wz1 = Math.max(z0, wz2 - wd + 1);
            // The warehouse shares the residence's boundary column, mx2 or mx1.
            int wx1 = whEast ? mx2 : x0;
            int wx2 = whEast ? x0 + W - 1 : mx1;
            warehouse = addHall("warehouse", new Rect(wx1, wz1, wx2, wz2), false, 2, RoomType.STORAGE);
            warehouse.roof = Style.RoofKind.GABLE;
            warehouse.pitch = 1;
            warehouse.wallGround = "stone_bricks"; // masonry base under
            warehouse.wallUpper = "spruce_planks"; // a timber loft
            warehouse.gable = "spruce_planks";
        }
        if (cfg.tower) { // a small lookout joined to the back face of the residence
            int[] b = bayRange(main); // ... on the bay midline
            int tcx = (b[0] + b[1]) / 2;
            // The lookout needs six cells north of the residence; otherwise a warning is recorded
            // instead.
            if (mz1 - 6 >= z0) {
                Wing t = addTower("lookout", tcx, mz1 - 3, 3, false, F + 2, 0);
                t.roof = Style.RoofKind.PYRAMID;
                t.pitch = 1; // near-flat cap
                t.overhang = 1;
                if (cfg.rooms.contains(RoomType.MAP_ROOM)) t.towerRooms[t.floors - 1] = RoomType.MAP_ROOM;
                attach(t, tcx, mz1, Dir.SOUTH);
            } else warnings.add(new GenResult.Msg("tower_skipped"));
        }
        if (pd > 0) porch = new Rect(mx1, mz2 + 1, mx2, mz2 + pd);
    }

    @Override protected void decorate() {
        if (porch == null) return;
        // The barrels sit one cell in from each porch corner on its back row, and only where two
        // cells of air are free.
        for (int[] c : new int[][]{{porch.x1() + 1, porch.z1()}, {porch.x2() - 1, porch.z1()}}) {
            if (bp.isEmpty(c[0], baseY + 1, c[1]) && bp.isEmpty(c[0], baseY + 2, c[1])) {
                set(c[0], baseY + 1, c[1], "barrel[facing=up]");
            }
        }
    }
}
