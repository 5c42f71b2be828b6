/*
 * Lays out a long hall with a gabled bay at each end, optional one-storey annexes behind it and a
 * small porch in front, then adds posts, ridge logs and banners to the finished blueprint. massing
 * records the hall in a field, and decorate reads it back, so decorate adds nothing unless massing
 * has run first. The west bay serves as both main and stair wing.
 */
package com.zalvira.gen.proc;

/** Long houses: a long central hall under a steep roof between two gabled end bays,
 *  with optional annexes behind and a porch in front. */
final class LonghouseStyle extends ProcHouse {
    private Wing hall;

    @Override protected void massing() {
        int pd = cfg.porch ? 3 : 0;
        int front = frontZ();
        // The hall depth is forced odd and then capped by the depth left after the porch, so the
        // cap can still produce an even depth.
        int hd = clamp(D * 11 / 20 + rnd(-1, 1), Math.max(13, minDepth()), 19);
        if (hd % 2 == 0) hd--;
        hd = Math.min(hd, D - pd);
        int eb = clamp(W / 4 + 2 + rnd(-1, 1), 15, 19);   // width of each end bay
        int hz2 = front - pd, hz1 = hz2 - hd + 1;
        // Each end bay rect includes the hall's end column, so the two share a wall; the bays are
        // one row shallower on both sides in z.
        int hx1 = x0 + eb - 1, hx2 = x0 + W - eb;

        // Floors are capped at the style maximum and otherwise kept at least 1.
        hall = addHall("longhall", new Rect(hx1, hz1, hx2, hz2), true,
                F > st.maxFloors ? st.maxFloors : Math.max(1, F), RoomType.LIVING_ROOM);
        hall.roof = Style.RoofKind.LONGHOUSE;
        hall.pitch = 2; hall.overhang = 1;

        // gabled end bays
        int bayFloors = F;
        int bayWidth = F > 3 ? 2 * sw + 2 : 2 * sw + 1;
        Wing west = addBlock("west_bay", new Rect(x0, hz1 + 1, hx1, hz2 - 1), true, bayFloors);
        west.bay = Wing.BayPos.FAR; west.bayWidth = bayWidth; west.roof = Style.RoofKind.GABLE; west.pitch = 2;
        Wing east = addBlock("east_bay", new Rect(hx2, hz1 + 1, x0 + W - 1, hz2 - 1), true, bayFloors);
        // A one-floor east bay gets no bay.
        east.bay = F >= 2 ? Wing.BayPos.NEAR : Wing.BayPos.NONE; east.bayWidth = bayWidth; east.roof = Style.RoofKind.GABLE; east.pitch = 2;
        main = west; stairWing = west;

        // one-storey annexes behind the hall
        int ad = Math.min(12, hz1 - z0 + 1);
        if (ad >= 9) {
            int n = hx2 - hx1 >= 28 ? 2 : 1;
            for (int i = 0; i < n; i++) {
                int aw = clamp((hx2 - hx1) / (n == 1 ? 2 : 3), 12, 15);
                // For example, a hall span of 30 gives n=2 and aw=clamp(10,12,15)=12, so the
                // annexes start at hx1+3 and hx2-14.
                int ax1 = n == 1 ? (hx1 + hx2) / 2 - aw / 2 : (i == 0 ? hx1 + 3 : hx2 - 3 - aw + 1);
                // The annex's front row is hz1, which shares the hall's back wall.
                Wing a = addBlock("annex_" + i, new Rect(ax1, hz1 - ad + 1, ax1 + aw - 1, hz1), false, 1);
                a.roof = Style.RoofKind.GABLE; a.pitch = 2; a.corridor = Wing.CorridorMode.NONE;
            }
        }
        // The porch is 7 wide and centred on the hall, directly in front of its front wall hz2.
        if (pd > 0) { int cx = (hx1 + hx2) / 2; porch = new Rect(cx - 3, hz2 + 1, cx + 3, hz2 + pd); }
    }

    @Override protected void decorate() {
        if (hall == null) return;
        // posts along the hall's long walls, rising until they meet something
        Rect in = hall.r.inner();
        int y0 = floorY(0) + 1;
        int top = topY(hall);
        for (int x = in.x1() + 3; x <= in.x2() - 3; x += 5)
            for (int z : new int[]{in.z1() + 2, in.z2() - 2})
                if (bp.isEmpty(x, y0, z)) {
                    // Each post climbs until it meets a filled block or the blueprint top.
                    for (int y = y0; y < bp.sy && bp.isEmpty(x, y, z); y++) set(x, y, z, "dark_oak_log[axis=y]");
                }
        // crossed logs above the ridge at both gable ends
        int ridgeZ = hall.r.cz();
        // For example, a hall depth of 15 with pitch 2 gives top+15, which sits above the ridge.
        int ridgeY = top + 1 + (hall.r.d() / 2) * hall.pitch;
        for (int x : new int[]{hall.r.x1(), hall.r.x2()})
            for (int k = 1; k <= 2; k++) {
                if (bp.isEmpty(x, ridgeY + k, ridgeZ - k)) set(x, ridgeY + k, ridgeZ - k, "dark_oak_log[axis=y]");
                if (bp.isEmpty(x, ridgeY + k, ridgeZ + k)) set(x, ridgeY + k, ridgeZ + k, "dark_oak_log[axis=y]");
            }
        // banners along the front of the hall, skipping the porch
        for (int x = hall.r.x1() + 3; x <= hall.r.x2() - 3; x += 4) {
            int z = hall.r.z2() + 1;
            int y = topY(hall) - 1;
            // Banners hang one block in front of the hall wall and need the cell below free as
            // well.
            if (porch != null && porch.contains(x, z)) continue;
            if (bp.isEmpty(x, y, z) && bp.isEmpty(x, y - 1, z))
                set(x, y, z, (x / 4 % 2 == 0 ? "red" : "blue") + "_wall_banner[facing=south]");
        }
    }
}
