package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Gothic houses: a main block with optional end wings, a rear wing or great
 * hall, an optional corner tower, or on large plots a four-range cloister
 * around a courtyard. Decorated with buttresses, a fleche over the main
 * ridge, and iron-tipped needles on gable ends and towers.
 */
final class GothicStyle extends ProcHouse {

    private final List<Wing> ring = new ArrayList<>();

    @Override
    protected void massing() {
        int pd = porchDepth();
        int front = frontZ();
        // Extra random stream for edition 2; null otherwise.
        Random rng = edition2() ? stream(4) : null;

        // Large plots may become a cloister instead.
        if (W >= 60 && D >= 48 && !offset()
            && (rng == null || rng.nextBoolean()) && cloister(pd, rng)) return;

        boolean wings = W >= 32;
        boolean forecourt = W >= 44 && D >= 34;
        boolean hPlan = W >= 52 && D >= 40 && !offset();

        // End wing width, kept odd.
        int ew = clamp(W / 5 + rnd(-1, 1), 9, forecourt ? 13 : 11);
        // Rounding up keeps the width odd, and may exceed the clamp ceiling by one when it is
        // even.
        if (ew % 2 == 0) ew++;
        boolean both = wings && !offset();
        boolean westWing = wings && (both || chance(0.5));
        boolean eastWing = wings && (both || !westWing);

        int proj = !wings ? 0 : forecourt ? rnd(7, 9) : rnd(3, 5);
        int md = clamp(D - pd - proj - rnd(1, 4), minDepth(), F <= 2 ? 19 : 17);
        // Main depth plus projection must leave room for the porch; on a
        // shallow plot shrink the projection first.
        md = Math.min(md, D - pd - proj);
        if (md < minDepth() && proj > 3) {
            // The projection never drops below 3, so the main block may still be shallower than
            // minDepth() afterwards.
            proj = Math.max(3, D - pd - minDepth());
            md = Math.min(minDepth(), D - pd - proj);
        }
        // Prefer an odd main depth.
        if (md % 2 == 0) { if (md + 1 <= D - pd - proj) md++; else if (md - 1 >= minDepth()) md--; }

        int mz2 = front - pd - proj;            // main's front wall
        int mz1 = mz2 - md + 1;
        int mx1 = x0 + (westWing ? ew - 1 : 0);
        int mx2 = x0 + W - 1 - (eastWing ? ew - 1 : 0);
        // When the wings squeeze the main block below one bay plus 12, both wings are dropped and
        // the main spans the full width flush against the porch.
        if (mx2 - mx1 + 1 < bayW + 12) { eastWing = westWing = false; mx1 = x0; mx2 = x0 + W - 1; proj = 0; mz2 = front - pd; mz1 = mz2 - md + 1; }

        main = addBlock("main", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;

        int wingFloors = F >= 4 ? F - 1 : F;
        // On an H plan the wings reach back to the plot's rear edge; otherwise they step back 0 to
        // 2 blocks, never past z0.
        int back = hPlan ? (mz1 - z0) : Math.max(0, Math.min(rnd(0, 2), mz1 - z0));
        if (westWing) endWing("west_wing", new Rect(x0, mz1 - back, x0 + ew - 1, mz2 + proj), wingFloors, Wing.CorridorMode.FAR);
        if (eastWing) endWing("east_wing", new Rect(x0 + W - ew, mz1 - back, x0 + W - 1, mz2 + proj), wingFloors, Wing.CorridorMode.NEAR);

        // Porch in front of the main block, spanning the bay.
        int[] b = bayRange(main);
        if (pd > 0) {
            porch = new Rect(b[0] - 1, mz2 + 1, b[1] + 1, mz2 + pd);
            porchOnBay = true; porchMargin = 1;
        }

        // One front corner tower in the wing projection, clear of the porch;
        // the preferred side is picked at random, the other is tried next.
        int r = 3; Wing tower = null;
        boolean towerWest = chance(0.5);
        // A radius-3 tower needs at least 8 blocks of projection to sit in front of the main wall.
        if (cfg.tower && proj >= 2 * r + 2) {
            for (int pick = 0; pick < 2 && tower == null; pick++) {
                // Pick 0 tries the randomly chosen side, pick 1 the other.
                boolean atWest = towerWest == (pick == 0);
                if (atWest ? westWing : eastWing) {
                    int tcx = atWest ? mx1 + r + 1 : mx2 - r - 1;
                    int tcz = mz2 + r;
                    // The tower's footprint plus one block of gap must lie wholly to one side of
                    // the porch.
                    if (porch == null || tcx + r + 1 < porch.x1() || tcx - r - 1 > porch.x2()) {
                        tower = addTower("tower", tcx, tcz, r, false, F + 1, 0);
                        attach(tower, tcx, mz2, Dir.NORTH);
                    }
                }
            }
        }

        // Rear wing, or a two-storey great hall on an H plan.
        int bd = (mz1 - z0) + 1;
        // An empty range (rx2 < rx1) marks that no rear band was built.
        int rx1 = 0, rx2 = -1;                  // the rear band's x-range (tower hangs off it)
        // A rear band shallower than 9 blocks is skipped.
        if (bd >= 9) {
            int rw = clamp((mx2 - mx1 + 1) / 3 + rnd(-1, 1), 9, hPlan ? 15 : 13);
            if (rw % 2 == 0) rw++;
            rx1 = (mx1 + mx2) / 2 - rw / 2; rx2 = rx1 + rw - 1;
            // The rear band is at most 16 deep on an H plan, 14 otherwise, and ends at the main
            // block's back wall.
            Rect rr = new Rect(rx1, mz1 - Math.min(bd, hPlan ? 16 : 14) + 1, rx2, mz1);
            Wing rear = hPlan && F >= 2
                ? addHall("great_hall", rr, false, 2, cfg.rooms.contains(RoomType.LIBRARY) ? RoomType.LIBRARY : RoomType.LIVING_ROOM)
                : addBlock("rear_wing", rr, false, wingFloors);
            rear.pitch = F == 1 ? 2 : 3;
            rear.corridor = Wing.CorridorMode.NONE;
        }

        // No front tower placed: try one against the rear wall, beside the
        // rear band and within the main block's width.
        if (cfg.tower && tower == null && mz1 - 2 * r >= z0 - 2) {
            for (int pick = 0; pick < 2 && tower == null; pick++) {
                boolean atWest = towerWest == (pick == 0);
                // Beside the rear band when one exists, otherwise inset from the main block's
                // ends.
                int tcx = atWest ? (rx2 >= rx1 ? rx1 - r - 1 : mx1 + r + 2)
                                 : (rx2 >= rx1 ? rx2 + r + 1 : mx2 - r - 2);
                // The tower must sit at least one block inside the main block's ends.
                if (tcx - r >= mx1 + 1 && tcx + r <= mx2 - 1) {
                    tower = addTower("tower", tcx, mz1 - r, r, false, F + 1, 0);
                    attach(tower, tcx, mz1, Dir.SOUTH);
                }
            }
        }

        // The tower gets a pyramid roof.
        if (tower != null) { tower.roof = Style.RoofKind.PYRAMID; tower.pitch = 3; tower.overhang = 1; }
        else if (cfg.tower) warnings.add(new GenResult.Msg("tower_skipped"));
    }

    /** Adds an end wing with the given corridor side and a pitch by floor count. */
    private void endWing(String name, Rect r, int floors, Wing.CorridorMode corridor) {
        Wing w = addBlock(name, r, false, floors);
        w.corridor = corridor;
        w.pitch = F == 1 ? 2 : 3;
    }

    // ── cloister ──
    // Four ranges around a courtyard: front, back, west and east. On the
    // edition-2 stream one side range may be a storey lower.
    private boolean cloister(int pd, Random rng) {
        // Range depth stays between strip + cw + 3 and strip + cw + 6 before rounding to odd.
        int dw = clamp(Math.min(W, D) / 3, strip + cw + 3, strip + cw + 6);
        if (dw % 2 == 0) dw++;
        int xa = x0, xb = x0 + W - 1;
        int za = z0, zb = frontZ() - pd;
        // Each axis must fit two ranges plus a courtyard at least 9 wide; otherwise the normal
        // massing is used.
        if (xb - xa + 1 < 2 * dw + 9 || zb - za + 1 < 2 * dw + 9) return false;

        int wingFloors = F >= 4 ? F - 1 : F;
        // Front and back ranges run between the side ranges, overlapping them by one block at each
        // corner.
        main = addBlock("front_range", new Rect(xa + dw - 1, zb - dw + 1, xb - dw + 1, zb), true, F);
        main.bay = Wing.BayPos.CENTER;
        main.corridor = Wing.CorridorMode.NEAR;
        Wing back = addBlock("back_range", new Rect(xa + dw - 1, za, xb - dw + 1, za + dw - 1), true, wingFloors);
        back.corridor = Wing.CorridorMode.FAR;
        // Lowering a side range needs at least two floors so it keeps one.
        int low = rng != null && wingFloors > 1 && rng.nextBoolean()     // -1 lowers west, 1 lowers east
            ? (rng.nextBoolean() ? -1 : 1) : 0;
        Wing west = addBlock("west_range", new Rect(xa, za, xa + dw - 1, zb), false, wingFloors - (low < 0 ? 1 : 0));
        west.corridor = Wing.CorridorMode.FAR;
        Wing east = addBlock("east_range", new Rect(xb - dw + 1, za, xb, zb), false, wingFloors - (low > 0 ? 1 : 0));
        east.corridor = Wing.CorridorMode.NEAR;
        ring.add(main); ring.add(back); ring.add(west); ring.add(east);

        // The courtyard is the open area strictly inside the four ranges.
        courtyard = new Rect(xa + dw, za + dw, xb - dw, zb - dw);

        if (pd > 0) {                                        // porch in front of the front range's bay
            int[] b = bayRange(main);
            porch = new Rect(b[0] - 1, zb + 1, b[1] + 1, zb + pd);
            porchOnBay = true; porchMargin = 1;
        }
        if (cfg.tower) {                                     // tower in the courtyard against the back range
            int r = 3;
            // The tower centre sits r blocks into the courtyard from the back range's inner wall.
            int tcx = courtyard.cx(), tcz = za + dw - 1 + r;
            if (rng != null && rng.nextDouble() < 0.6)       // sometimes moved to one end of the court
                tcx = rng.nextBoolean() ? courtyard.x1() + r + 1 : courtyard.x2() - r - 1;
            // The cloister tower rises two floors above the house, the normal tower one.
            Wing t = addTower("tower", tcx, tcz, r, false, F + 2, 0);
            t.roof = Style.RoofKind.PYRAMID; t.pitch = 3; t.overhang = 1;
            attach(t, tcx, za + dw - 1, Dir.NORTH);
        }
        return true;
    }

    // ── exterior and decoration ───────────────────────────────────────

    /** Adds an arcade around the courtyard when a cloister was built. */
    @Override protected void planExterior() {
        super.planExterior();
        if (!ring.isEmpty()) courtArcade(ring);
    }

    @Override
    protected void porchAndBalcony() {
        super.porchAndBalcony();
        // The parapet only replaces the porch roof when no balcony was built on it.
        if (porch != null && !balconyBuilt) porchParapet();
    }

    @Override
    protected void decorate() {
        buttresses(4, st.wallGround);

        // Needles at the porch's two front corners.
        if (porch != null && !balconyBuilt) {
            int roofY = baseY + FH - 1;
            needle(porch.x1() - 1, roofY + 2, porch.z2() + 1, 1);
            needle(porch.x2() + 1, roofY + 2, porch.z2() + 1, 1);
        }

        // The fleche is skipped when an annex exists.
        if (annex == null) fleche();

        // Needles on the gable ends of every pitched, above-ground wing.
        for (Wing w : wings) {
            if (w.underground || w.kind == Wing.Kind.TOWER || w.roof == null || w.roof == Style.RoofKind.FLAT) continue;
            for (int end : new int[]{-1, 1}) gableEnd(w, end);
        }
        // A needle on each recorded gable tip.
        for (int[] t : gableTips) needle(t[0], t[1] + 1, t[2], 1);

        // A taller needle atop each tower whose roof rises above its walls.
        for (Wing w : wings) {
            if (w.kind != Wing.Kind.TOWER || w.underground) continue;
            int top = highestBlock(w.cx, w.cz);
            if (top > topY(w)) needle(w.cx, top + 1, w.cz, 3);
        }
    }

    /** Replaces the porch's pitched roof with a flat roof edged by a low
     *  parapet wall. */
    private void porchParapet() {
        Rect p = porch;
        int roofY = baseY + FH - 1;
        // Clear the porch's own roof stairs and slabs.
        for (int x = p.x1() - 1; x <= p.x2() + 1; x++) for (int z = p.z1(); z <= p.z2() + 1; z++) {
            // The height searched covers the porch roof's rise over half its depth plus a margin.
            for (int y = roofY; y <= roofY + p.d() / 2 + 2; y++) {
                BS b = bp.get(x, y, z);
                if (b != null && !roofCells.contains(xyz(x, y, z))
                    && (b.id().equals(st.roofMat + "_stairs") || b.id().equals(st.roofMat + "_slab")))
                    set(x, y, z, BS.AIR);
            }
        }
        // Flat roof, with a wall course along the outer edges.
        for (int x = p.x1() - 1; x <= p.x2() + 1; x++) for (int z = p.z1(); z <= p.z2() + 1; z++) {
            // Cells inside another wing or already filled at roof level are left as they are.
            if (insideOtherWing(null, x, z) || !bp.isEmpty(x, roofY, z)) continue;
            set(x, roofY, z, st.roofBlock);
            boolean edge = x == p.x1() - 1 || x == p.x2() + 1 || z == p.z2() + 1;
            if (edge && bp.isEmpty(x, roofY + 1, z)) set(x, roofY + 1, z, st.wallBlock);
        }
    }

    /** A stone fleche on the main ridge over the bay: 3x3 shaft, iron bars,
     *  a stair cap and a needle. */
    private void fleche() {
        // Needs an east–west steep gable with an odd depth so there is a single central ridge row.
        if (!main.axisX || main.roof != Style.RoofKind.STEEP_GABLE || main.r.d() % 2 == 0) return;
        int[] b = bayRange(main);
        int cx = (b[0] + b[1]) / 2, cz = main.r.cz();
        // Ridge rises pitch per row over half the depth; depth 11 with pitch 3 gives 15 above topY
        // + 1.
        int ridge = topY(main) + 1 + (main.r.d() - 1) / 2 * Math.max(1, main.pitch);
        // Proceeds only if the ridge cell is an actual placed roof block.
        if (!roofCells.contains(xyz(cx, ridge, cz)) || bp.isEmpty(cx, ridge, cz)) return;

        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = cx + dx, z = cz + dz;
            if (insideOtherWing(main, x, z)) return;   // overlaps another wing
            // Needs 12 clear blocks above the whole 3x3 footprint; any obstruction abandons the
            // fleche before anything is set.
            for (int y = ridge + 1; y <= ridge + 12; y++)
                if (!bp.isEmpty(x, y, z)) return;      // space above not clear
        }
        String stone = st.wallGround;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = cx + dx, z = cz + dz;
            for (int y = highestBlock(x, z) + 1; y <= ridge + 3; y++) set(x, y, z, stone);
        }
        // Iron bars on the four sides of the shaft.
        for (Dir d : Dir.values()) set(cx + d.dx, ridge + 2, cz + d.dz, "iron_bars");
        // Stair cap facing outward around the centre.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            // Each cap stair faces back toward the centre, with corners taking the x direction.
            Dir face = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Dir.WEST : Dir.EAST) : (dz > 0 ? Dir.NORTH : Dir.SOUTH);
            set(cx + dx, ridge + 4, cz + dz, Roofs.stair(st.roofMat, face, false));
        }
        set(cx, ridge + 4, cz, st.roofBlock);
        set(cx, ridge + 5, cz, st.roofBlock);
        needle(cx, ridge + 6, cz, 3);
    }

    /** Puts a needle on the ridge near gable end {@code end} of {@code w}
     *  ({@code end} < 0 = low end, > 0 = high end), plus a short needle on
     *  the eave at each side. */
    private void gableEnd(Wing w, int end) {
        boolean ax = w.axisX;
        int c1 = ax ? w.r.z1() : w.r.x1(), c2 = ax ? w.r.z2() : w.r.x2();
        // An even span has no single centre line, so no needle is placed.
        if ((c2 - c1) % 2 != 0) return;            // no central ridge line
        int c = (c1 + c2) / 2;
        int u = end < 0 ? (ax ? w.r.x1() : w.r.z1()) : (ax ? w.r.x2() : w.r.z2());
        int ridge = topY(w) + 1 + ((c2 - c1) / 2) * Math.max(1, w.pitch);
        // Tries from 2 blocks outside the wall inward, so the needle lands on the furthest ridge
        // block including overhang.
        for (int k = 2; k >= 0; k--) {              // outermost ridge block that is roof
            int uu = u + end * k;
            int x = ax ? uu : c, z = ax ? c : uu;
            if (!roofCells.contains(xyz(x, ridge, z)) || bp.isEmpty(x, ridge, z)) continue;
            // If the ridge needle cannot be placed, the eave needles are skipped too.
            if (!needle(x, ridge + 1, z, 2)) return;
            for (int side : new int[]{-1, 1}) {
                for (int j = 2; j >= 0; j--) {                   // outermost eave roof block on this side
                    int cc = (side < 0 ? c1 : c2) + side * j;
                    int sx = ax ? uu : cc, sz = ax ? cc : uu;
                    int top = highestBlock(sx, sz);
                    if (top > G && roofCells.contains(xyz(sx, top, sz))) { needle(sx, top + 1, sz, 1); break; }
                }
            }
            return;
        }
    }

    private int highestBlock(int x, int z) {
        // Returns G when the column is empty above ground.
        for (int y = bp.sy - 1; y > G; y--) if (!bp.isEmpty(x, y, z)) return y;
        return G;
    }

    /** A column of {@code posts} wall blocks topped with iron bars, placed
     *  only if in bounds and every cell is empty. Returns whether it was built. */
    private boolean needle(int x, int y, int z, int posts) {
        if (x < 0 || z < 0 || x >= LX || z >= LZ) return false;
        // Checks the posts plus the bars cell, so nothing is set unless the whole column fits
        // below the top.
        for (int k = 0; k <= posts; k++) if (y + k >= bp.sy || !bp.isEmpty(x, y + k, z)) return false;
        for (int k = 0; k < posts; k++) set(x, y + k, z, st.wallBlock);
        set(x, y + posts, z, "iron_bars");
        return true;
    }
}
