package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

import java.util.Random;

/** A flat-roofed keep, optionally with cone-roofed flank towers and a great hall in front. */
final class KeepStyle extends ProcHouse {

    @Override protected void massing() {
        int front = frontZ();
        // Tower radius grows with the room size.
        int r = rs.atLeast(HouseConfig.RoomSize.HUGE) ? 5 : 4;
        boolean towers = cfg.tower;
        // On narrow sites the flank towers are dropped rather than squeezed; the keep body stays.
        int minW = cfg.cellarRooms ? 17 : 19;
        // Radius-5 towers need the keep at least 17 wide.
        int least = towers && r == 5 ? 17 : minW;
        // Each side tower takes up to 2r blocks of width.
        int maxW = towers ? W - 4 * r : W;
        int kw = clamp(W * 3 / 5 + rnd(-1, 1), least, 29);
        Random rng = edition2() ? stream(6) : null;
        if (rng != null && W >= 40) kw = clamp(kw + rnd(rng, 0, 4), least, W >= 56 ? 33 : 29);  // second edition: wider keep on wide sites
        kw = Math.min(kw, maxW);
        // If towers leave too little width they are dropped with a warning and the keep re-sized
        // without them.
        if (kw < least) { towers = false; kw = clamp(W * 3 / 5, minW, Math.min(29, W)); warnings.add(new GenResult.Msg("tower_skipped")); }
        int kd = clamp(D * 3 / 5 + rnd(-1, 1), Math.max(17, minDepth()), 27);
        // Leaves at least four blocks of depth for the front.
        kd = Math.min(kd, D - 4);
        int kx1 = x0 + (W - kw) / 2, kx2 = kx1 + kw - 1;
        if (rng != null && W >= 40) {   // second edition: shift the keep off-centre
            int reach = towers ? 2 * r - 2 : 0;   // leave room for the towers
            // Off-centre shift is limited to half the free margin not taken by towers, so towers
            // stay on the site.
            int slack = (W - kw) / 2 - reach;
            if (slack > 0) kx1 += rnd(rng, -slack / 2, slack / 2);
            kx2 = kx1 + kw - 1;
        }
        int kz1 = z0 + Math.min(rnd(1, 3), Math.max(0, D - kd - 6)), kz2 = kz1 + kd - 1;
        // Keeps two blocks between the keep and the front line.
        if (kz2 > front - 2) { kz2 = front - 2; kz1 = kz2 - kd + 1; }
        main = addBlock("keep", new Rect(kx1, kz1, kx2, kz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        main.roof = Style.RoofKind.FLAT; main.overhang = 0;
        if (towers) {
            int cz = (kz1 + kz2) / 2;
            // A single tower on offset layouts, or sometimes in the second edition; one tower may rise a floor higher.
            boolean single = offset() || (rng != null && rng.nextDouble() < 0.4);
            // -1 or 1 picks which side's tower gets an extra floor; 0 raises none.
            int tall = rng != null && rng.nextBoolean() ? (rng.nextBoolean() ? -1 : 1) : 0;   // -1/0/1
            int[] sides = single ? new int[]{(!offset() && rng != null ? rng.nextBoolean() : chance(0.5)) ? -1 : 1}
                    : new int[]{-1, 1};
            for (int side : sides) {
                int cx = side < 0 ? kx1 - r : kx2 + r;
                Wing t = addTower(side < 0 ? "west_tower" : "east_tower", cx, cz, r, true, F + 1 + (side == tall ? 1 : 0), 0);
                t.roof = Style.RoofKind.CONE; t.pitch = 2; t.overhang = 1;
                attach(t, side < 0 ? kx1 : kx2, cz, side < 0 ? Dir.EAST : Dir.WEST);
            }
        }
        // Second edition: on wide sites, sometimes a great hall off the front wall of the keep.
        if (rng != null && cfg.rooms.contains(RoomType.LIVING_ROOM)
                && rng.nextDouble() < (W >= 56 ? 0.75 : W >= 46 ? 0.4 : 0.0)) {
            int hd = rnd(rng, 8, 11);
            int hw = odd(Math.min(rnd(rng, 11, 15), kw - 4));
            int[] b = bayRange(main);
            int hx1 = clamp((b[0] + b[1]) / 2 - hw / 2 + rnd(rng, -2, 2), kx1 + 2, kx2 - 2 - hw + 1);
            // Hall needs six blocks beyond its depth in front of the keep, and at least 11 width
            // after the clamp.
            if (front - kz2 >= hd + 6 && hw >= 11) {
                // Hall starts on the keep's front wall row, sharing it.
                Wing hall = addHall("great_hall", new Rect(hx1, kz2, hx1 + hw - 1, kz2 + hd), false, Math.min(2, F), RoomType.LIVING_ROOM);
                hall.roof = Style.RoofKind.FLAT; hall.overhang = 0;
            }
        }
    }

    @Override protected void groundsExtra(Grounds g) {
        if (!cfg.features.contains(Feature.LOT_FENCE) || cfg.grounds == HouseConfig.Grounds.NONE) return;
        // Merlon crest on the two path-flank segments and across the gate.
        int z = LZ - 1;
        for (int[] span : new int[][]{{g.pathX1 - 4, g.pathX1 - 2}, {g.pathX2 + 2, g.pathX2 + 4}}) {
            for (int x = span[0]; x <= span[1]; x++) for (int zz = z - 2; zz <= z; zz++) {
                if (x < 0 || x >= LX) continue;
                for (int y = G + 1; y <= G + 5; y++) set(x, y, zz, st.wallGround);
                if ((x == span[0] || x == span[1]) && (zz == z - 2 || zz == z)) set(x, G + 6, zz, st.wallGround);
                g.mark(x, zz, (byte) 1);
            }
            int lx = (span[0] + span[1]) / 2;
            if (lx < 0 || lx >= LX || z - 3 < 0) continue;
            if (bp.isEmpty(lx, G + 3, z - 3)) set(lx, G + 3, z - 3, "wall_torch[facing=north]");
        }
        for (int x = g.pathX1 - 1; x <= g.pathX2 + 1; x++) {
            if (x < 0 || x >= LX) continue;
            set(x, G + 5, z, st.wallGround);
            // Alternate crest blocks form merlons across the gate.
            if ((x + z) % 2 == 0) set(x, G + 6, z, st.wallGround);
            if (x == g.pathX1 - 1 || x == g.pathX2 + 1) for (int y = G + 1; y <= G + 4; y++) set(x, y, z, st.wallGround);
        }
        set(g.pathX1, G + 4, z, "stone_brick_stairs[facing=east,half=top]");
        set(g.pathX2, G + 4, z, "stone_brick_stairs[facing=west,half=top]");
    }
}
