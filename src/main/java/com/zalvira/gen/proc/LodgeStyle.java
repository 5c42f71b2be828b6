package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Mountain lodges: a long gabled range across the back with a great hall reaching
 *  toward the front. v2 can add cross wings at the ends and a front gable when there
 *  is no room for the hall. */
final class LodgeStyle extends ProcHouse {
    private Wing hall;

    @Override protected void massing() {
        if (edition2()) { composed(); return; }
        int pd = porchDepth(), front = frontZ();
        // Range depth is about 9/20 of the lot depth, jittered by one and kept between minDepth()
        // and 20; for D = 40 that is 18 plus or minus 1.
        int bd = clamp(D * 9 / 20 + rnd(-1, 1), minDepth(), 20);
        // The hall starts on the range's back row bz2, so the two overlap by one row; that shared
        // row is the +1.
        int hd = D - pd - bd + 1;
        // A hall under 11 deep is not built, so first try shrinking the range to leave exactly 10
        // plus the shared row; minDepth() can still win and leave hd below 11.
        if (hd < 11) { bd = Math.max(minDepth(), D - pd - 10); hd = D - pd - bd + 1; }
        int bz1 = z0, bz2 = z0 + bd - 1;

        // gabled range across the full width
        main = addBlock("lodge_range", new Rect(x0, bz1, x0 + W - 1, bz2), true, F);
        main.bay = Wing.BayPos.CENTER; main.overhang = 2;

        // great hall toward the front, a porch in front of it
        int hw = clamp(W * 2 / 5 + rnd(-1, 1), 11, 19);
        // The hall width is forced odd so it has a single centre column.
        if (hw % 2 == 0) hw--;
        int[] b = bayRange(main);
        int hcx = (b[0] + b[1]) / 2;
        // The hall keeps at least four blocks of range on each side; with W = 50 and hw = 19, hx1
        // lies in x0+4 .. x0+30.
        int hx1 = clamp(hcx - hw / 2, x0 + 4, x0 + W - 5 - hw + 1);
        if (hd >= 11) {
            hall = addHall("great_hall", new Rect(hx1, bz2, hx1 + hw - 1, front - pd), false, 2, RoomType.LIVING_ROOM);
            hall.overhang = 2;
            if (pd > 0) porch = new Rect(hx1, front - pd + 1, hx1 + hw - 1, front);
        } else if (pd > 0) {
            // Without a hall the porch sits against the range's front, two blocks wider than the
            // bay on each side.
            porch = new Rect(b[0] - 2, bz2 + 1, b[1] + 2, bz2 + pd);
            porchOnBay = true;
        }
        // lookout tower near one corner
        if (cfg.tower && W >= 34) {
            int tx = chance(0.5) ? x0 + 3 : x0 + W - 4;
            // The tower needs seven rows in front of the range, matching its centre at bz2 + 3.
            if (bz2 + 7 <= front) {
                Wing t = addTower("lookout", tx, bz2 + 3, 3, false, F + 1, 0);
                t.roof = Style.RoofKind.PYRAMID;
                attach(t, tx, bz2, Dir.NORTH);
            }
        }
    }

    /** v2: the range, optional cross wings at one or both ends projecting toward the
     *  front, then either the great hall or a front gable, and an optional lookout. */
    private void composed() {
        var v = stream(1);
        int pd = porchDepth(), front = frontZ();
        int bd = clamp(D * 9 / 20 + rnd(v, -1, 1), minDepth(), 20);
        // Same rescue as in massing(), but hd is recomputed afterwards so it always matches the
        // final bd.
        if (D - pd - bd + 1 < 11) bd = Math.max(minDepth(), D - pd - 10);
        int hd = D - pd - bd + 1;
        int bz1 = z0, bz2 = z0 + bd - 1;

        // Cross wings need a wide lot: two only from 54 up, one from 44; a tower limits them to
        // one so a range end stays free for it.
        int wings = W >= 54 ? (v.nextDouble() < 0.55 ? 2 : 1) : (W >= 44 ? 1 : 0);
        if (cfg.tower && wings == 2) wings = 1;
        boolean west = v.nextBoolean();
        int ew = odd(clamp(W / 5 + rnd(v, -1, 1), 11, 15));
        // The second wing is 2 or 4 narrower than the first, but never below 9.
        int ew2 = Math.max(9, ew - 2 * rnd(v, 1, 2));
        // wx1 and wx2 are wing widths minus one, since each wing shares its inner column with the
        // range.
        int wx1 = (wings > 0 && west || wings == 2) ? (west ? ew : ew2) - 1 : 0;
        int wx2 = (wings > 0 && !west || wings == 2) ? (west ? ew2 : ew) - 1 : 0;
        int proj = Math.max(0, Math.min(rnd(v, 5, 9), hd - 3));   // how far the cross wings reach past bz2
        // Drop all wings when they would reach less than 4 past the range or leave the range
        // narrower than the bay plus 16.
        if (proj < 4 || W - wx1 - wx2 < bayW + 16) { wings = 0; wx1 = wx2 = 0; }

        main = addBlock("lodge_range", new Rect(x0 + wx1, bz1, x0 + W - 1 - wx2, bz2), true, F);
        main.bay = Wing.BayPos.CENTER; main.overhang = 2;
        int lower = Math.max(1, F - 1);
        if (wx1 > 0) crossWing("west_wing", new Rect(x0, bz1 + rnd(v, 0, 2), x0 + wx1, bz2 + proj),
                !west && !v.nextBoolean() ? lower : F);
        if (wx2 > 0) crossWing("east_wing", new Rect(x0 + W - 1 - wx2, bz1 + rnd(v, 0, 2), x0 + W - 1, bz2 + proj),
                west && !v.nextBoolean() ? lower : F);

        int[] b = bayRange(main);
        int hw = odd(clamp(main.r.w() * 2 / 5 + rnd(v, -1, 1), 11, 19));
        // Wings push the hall's limits in by one more block; hi < lo means no hall fits.
        int lo = main.r.x1() + (wx1 > 0 ? 5 : 4), hi = main.r.x2() - (wx2 > 0 ? 5 : 4) - hw + 1;
        int hx1 = clamp((b[0] + b[1]) / 2 - hw / 2, lo, hi);
        // With one wing the hall is often pushed toward the far end, away from the wing, leaving a
        // gap.
        if (wings == 1 && !cfg.tower && v.nextDouble() < 0.6) hx1 = wx1 > 0 ? hi - rnd(v, 0, 3) : lo + rnd(v, 0, 3);
        else if (wings == 0) hx1 += rnd(v, -4, 4);
        hx1 = clamp(hx1, lo, hi);
        if (hd >= 11 && hi >= lo) {
            hall = addHall("great_hall", new Rect(hx1, bz2, hx1 + hw - 1, front - pd), false, 2, RoomType.LIVING_ROOM);
            hall.overhang = 2;
            if (pd > 0) porch = new Rect(hx1, front - pd + 1, hx1 + hw - 1, front);
        } else {
            if (pd > 0) { porch = new Rect(b[0] - 2, bz2 + 1, b[1] + 2, bz2 + pd); porchOnBay = true; }
            // no hall: a front gable beside the bay instead
            int gd = Math.min(rnd(v, 6, 8), front - bz2);
            int gw = odd(rnd(v, 7, 9));
            boolean left = v.nextBoolean();
            // The gable keeps a gap of 2 on the left and 3 on the right of the bay.
            int gx1 = left ? b[0] - 3 - gw : b[1] + 4;
            if (gd >= 6 && gx1 >= main.r.x1() + 2 && gx1 + gw - 1 <= main.r.x2() - 2) {
                Wing g = addBlock("front_gable", new Rect(gx1, bz2, gx1 + gw - 1, bz2 + gd), false, F);
                g.overhang = 2;
                g.corridor = Wing.CorridorMode.NONE;
            }
        }
        if (cfg.tower) lookout(v, wx1, wx2);
    }

    private void crossWing(String name, Rect r, int floors) {
        Wing w = addBlock(name, r, false, floors);
        w.overhang = 2;
        // A wing at the west edge has its corridor on the far side, one at the east edge on the
        // near side.
        w.corridor = r.x1() == x0 ? Wing.CorridorMode.FAR : Wing.CorridorMode.NEAR;
    }

    /** One lookout tower, placed at a free corner or in a gap beside the hall. */
    private void lookout(Random v, int wx1, int wx2) {
        int z = main.r.z2();
        List<Integer> spots = new ArrayList<>();
        if (wx1 == 0) spots.add(x0 + 3);
        if (wx2 == 0) spots.add(x0 + W - 4);
        if (hall != null) {
            // Free columns between the hall and each end of the range; a spot needs at least 9,
            // the width of the tower's clearance box.
            int gw = hall.r.x1() - main.r.x1() - 1, ge = main.r.x2() - hall.r.x2() - 1;
            if (gw >= 9) spots.add(main.r.x1() + 1 + gw / 2);
            if (ge >= 9) spots.add(hall.r.x2() + 1 + ge / 2);
        }
        // The box spans 4 either side of the tower and reaches 7 in front of the range.
        spots.removeIf(tx -> !clearOfWings(new Rect(tx - 4, z + 1, tx + 4, z + 7)));
        // Skipping the tower is reported as a warning rather than failing.
        if (spots.isEmpty() || z + 7 > frontZ()) {
            warnings.add(new GenResult.Msg("tower_skipped"));
            return;
        }
        int tx = spots.get(v.nextInt(spots.size()));
        Wing t = addTower("lookout", tx, z + 3, 3, false, F + 1, 0);
        t.roof = Style.RoofKind.PYRAMID;
        attach(t, tx, z, Dir.NORTH);
    }

    private boolean clearOfWings(Rect r) {
        for (Wing w : wings) if (w != main && w.r.intersects(r)) return false;
        return true;
    }

    @Override protected void planExterior() {
        super.planExterior();
    }

    @Override protected void decorate() {
        if (hall == null) return;
        // a stepped glass window in the hall's gable end
        int y0 = topY(hall) + 1, z = hall.r.z2(); // front gable end
        int cx = hall.r.cx();
        for (int y = y0; y < y0 + 5; y++)
            for (int x = cx - 3; x <= cx + 3; x++)
                if (Math.abs(x - cx) + (y - y0) <= 4 && bp.get(x, y, z) != null && !bp.isEmpty(x, y, z)
                        && !bp.get(x, y, z).id().endsWith("_stairs") && !bp.get(x, y, z).id().endsWith("_slab"))
                    set(x, y, z, "glass_pane");
        // beam ends along the hall's side walls
        for (int zz = hall.r.z1() + 2; zz <= hall.r.z2(); zz += 4)
            for (int x : new int[]{hall.r.x1() - 1, hall.r.x2() + 1}) {
                int y = topY(hall);
                // Beam ends sit every 4 blocks along the hall, just outside each side wall.
                if (bp.isEmpty(x, y, zz)) set(x, y, zz, "stripped_spruce_log[axis=x]");
            }
    }
}
