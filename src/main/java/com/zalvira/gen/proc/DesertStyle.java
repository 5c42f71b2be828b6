/*
 * Lays out a courtyard house. massing sizes a ring depth from the footprint and places four
 * flat-roofed wings that overlap by one row or column where they meet. It can add square domed
 * towers at some corners and records the inner courtyard rectangle. The shared ring list holds the
 * wings in front, back, west, east order: planExterior adds the arcade along it after the base
 * exterior, and decorate paves the courtyard rim and re-blocks those wings' first-floor walls.
 */
package com.zalvira.gen.proc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Desert layout: four flat-roofed wings around an open courtyard with an
 *  arcade; optional copper-domed towers at the corners. */
final class DesertStyle extends ProcHouse {

    private final List<Wing> ring = new ArrayList<>();

    @Override
    protected void massing() {
        int front = frontZ();
        // dw is min(W, D)/3, passed to clamp with bounds strip+cw+3 and strip+cw+6. For example,
        // with strip+cw = 4 and W = D = 30, 30/3 = 10 lies inside 7..10.
        int dw = clamp(Math.min(W, D) / 3, strip + cw + 3, strip + cw + 6);
        if (cfg.tower && dw % 2 == 0) dw++; // odd ring depth gives a true mid-point
        // At least 7 cells must remain between opposite ring depths. Otherwise the required size
        // is reported and one plain block covers the whole footprint with F floors, with no ring
        // and no towers.
        if (W < 2 * dw + 7 || D < 2 * dw + 7) {
            errors.add(new GenResult.Msg("too_small_style", 2 * dw + 7, 2 * dw + 7));
            main = addBlock("front", new Rect(x0, z0, x0 + W - 1, z0 + D - 1), true, F);
            return;
        }
        int xa = x0, xb = x0 + W - 1, za = z0, zb = front;
        // With towers the side wings may lose a floor. Edition 2 can place towers
        // at only some corners and may raise one tower by a further floor.
        boolean towers = cfg.tower;
        int sideFloors = Math.max(1, F - (chance(0.6) ? 1 : 0));
        if (!towers) sideFloors = F;
        boolean[] at = {towers, towers, towers, towers}; // corner TL TR BL BR
        int[] tf = {F + 1, F + 1, F + 1, F + 1};
        if (towers && edition2()) {
            Random v = stream(2);
            // p picks the tower set: below 0.2 the front pair (BL, BR); 0.2 to 0.4 a diagonal
            // chosen by the parity of c; 0.4 to 0.55 the back pair; 0.55 to 0.7 corner c alone;
            // from 0.7 all four stay.
            double p = v.nextDouble();
            int c = v.nextInt(4);
            if (p < 0.2) at = new boolean[]{false, false, true, true};       // the front pair
            else if (p < 0.4) at = (c % 2 == 0)
                    ? new boolean[]{true, false, false, true}                // a diagonal
                    : new boolean[]{false, true, true, false};
            else if (p < 0.55) at = new boolean[]{true, true, false, false}; // the back pair
            else if (p < 0.7) at = new boolean[]{c == 0, c == 1, c == 2, c == 3}; // a single tower
            // With probability 0.6, the first towered corner found going round from c gets F + 2
            // floors. Every branch above keeps at least one tower, so the loop always finds one.
            // For example, at = {T,F,F,T} with c = 1 skips corners 1 and 2 and raises corner 3.
            if (v.nextDouble() < 0.6)
                for (int i = 0; i < 4; i++)
                    if (at[(c + i) % 4]) { tf[(c + i) % 4]++; break; }
            if (!at[0] || !at[1] || !at[2] || !at[3]) sideFloors = F; // lower side wings only with all four towers
        }
        // At a towered corner the front and back wings end dw - 1 cells in, sharing one column
        // with the tower square. Where no tower stands, they reach the footprint edge.
        int fx1 = at[2] ? xa + dw - 1 : xa, fx2 = at[3] ? xb - dw + 1 : xb,
                bx1 = at[0] ? xa + dw - 1 : xa, bx2 = at[1] ? xb - dw + 1 : xb;

        main = addBlock("front_wing", new Rect(fx1, zb - dw + 1, fx2, zb), true, F);
        main.bay = Wing.BayPos.CENTER;
        main.corridor = Wing.CorridorMode.NEAR;
        main.roof = Style.RoofKind.FLAT;
        Wing back = addBlock("back_wing", new Rect(bx1, za, bx2, za + dw - 1), true, F);
        back.corridor = Wing.CorridorMode.FAR;
        back.roof = Style.RoofKind.FLAT;
        Wing west = addBlock("west_wing", new Rect(xa, za + dw - 1, xa + dw - 1, zb - dw + 1), false, sideFloors);
        west.corridor = Wing.CorridorMode.FAR;
        west.roof = Style.RoofKind.FLAT;
        Wing east = addBlock("east_wing", new Rect(xb - dw + 1, za + dw - 1, xb, zb - dw + 1), false, sideFloors);
        east.corridor = Wing.CorridorMode.NEAR;
        east.roof = Style.RoofKind.FLAT;
        // After these assignments the side wings run the full depth from za to zb, and the front
        // and back wings sit between them, sharing one column at each end.
        if (!towers) { // ring only
            west.r = new Rect(xa, za + dw - 1, xa + dw - 1, zb - dw + 1);
            east.r = new Rect(xb - dw + 1, za + dw - 1, xb, zb - dw + 1);
            main.r = new Rect(xa + dw - 1, zb - dw + 1, xb - dw + 1, zb);
            back.r = new Rect(xa + dw - 1, za, xb - dw + 1, za + dw - 1);
            west.r = new Rect(xa, za, xa + dw - 1, zb);
            east.r = new Rect(xb - dw + 1, za, xb, zb);
        }
        ring.add(main);
        ring.add(back);
        ring.add(west);
        ring.add(east);

        if (towers) {
            int[][] corners = {{xa, za}, {xb - dw + 1, za}, {xa, zb - dw + 1}, {xb - dw + 1, zb - dw + 1}};
            int i = 0;
            for (int[] c : corners) {
                if (!at[i]) { i++; continue; }
                // With odd dw = 11, half = 5 centres the tower on the sixth of 11 cells. The tower
                // rect is then reset to the full dw square with radius 11/2 = 5.
                int half = (dw - 1) / 2;
                Wing t = addTower("tower_" + i, c[0] + half, c[1] + half, half, false, tf[i++], 0);
                t.r = new Rect(c[0], c[1], c[0] + dw - 1, c[1] + dw - 1);
                t.cx = t.r.cx();
                t.cz = t.r.cz();
                t.radius = dw / 2;
                t.hub = true;
                t.roof = Style.RoofKind.DOME;
                t.roofBlock = "waxed_weathered_cut_copper";
                t.roofMat = "waxed_weathered_cut_copper";
                t.overhang = 0;
            }
        }
        // The courtyard starts one cell inside each wing's inner edge. In x it is W - 2*dw wide,
        // which is at least 7 after the size check.
        courtyard = new Rect(xa + dw, za + dw, xb - dw, zb - dw);
    }

    @Override
    protected void planExterior() {
        super.planExterior();
        courtArcade(ring);
    }

    @Override
    protected void decorate() {
        if (courtyard == null) return;
        for (int x = courtyard.x1(); x <= courtyard.x2(); x++)
            for (int z = courtyard.z1(); z <= courtyard.z2(); z++) {
                boolean edge = x == courtyard.x1() || x == courtyard.x2()
                        || z == courtyard.z1() || z == courtyard.z2();
                // Only the courtyard's border cells are paved, and only where the block one above
                // ground level is empty.
                if (edge && bp.isEmpty(x, G + 1, z)) set(x, G, z, "smooth_sandstone");
            }
        for (Wing w : ring) {
            // y is one above the wing's first floor level. Wall cells there that are
            // smooth_sandstone become cut_sandstone, and the null test keeps is from being called
            // on an empty result.
            int y = floorY(w.firstFloor) + 1;
            for (int x = w.r.x1(); x <= w.r.x2(); x++)
                for (int z = w.r.z1(); z <= w.r.z2(); z++)
                    if (w.wall(x, z) && bp.get(x, y, z) != null && bp.get(x, y, z).is("smooth_sandstone"))
                        set(x, y, z, "cut_sandstone");
        }
    }
}
