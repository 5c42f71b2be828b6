package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Wizard's-tower composition: a tall round central keep with a conical roof and a per-floor room
 * ladder ({@link Wing#towerRooms}), a gate hall in front of it with optional flanking ranges and
 * porch, and up to two round side towers joined to the keep by bridges.
 */
final class WizardStyle extends ProcHouse {

    private Wing central;
    /** side(-1 west/+1 east), x, z, radius, storey, towerWingIndex(→wings), planned(0/1).
     *  Once planned, x holds the keep edge, radius the tower edge and z the bridge row. */
    private final List<int[]> bridges = new ArrayList<>();

    @Override
    protected void massing() {
        int pd = porchDepth();
        int front = frontZ();

        // --- central keep: round, tall, conical ---
        // radius about 2/5 of the available span, shrunk when the gate hall and porch would not fit.
        int ed = clamp(minDepth(), 11, 15);
        // Radius is two fifths of the narrower of plot width and depth left after gate hall and
        // porch, held to 7..11; e.g. W=40, D−ed−pd=25 gives 25*2/5=10.
        int R = clamp(Math.min(W, D - ed - pd) * 2 / 5, 7, 11);

        // edition2 only: the keep may shift sideways on wide plots.
        Random v = edition2() ? stream(3) : null;
        int cx = x0 + W / 2, cz = z0 + R;
        // If keep, gate hall and porch overrun the front, the keep is refitted to half the
        // leftover depth, never below 7, and recentred on z0+R.
        if (cz + R + ed + pd - 1 > front) { R = Math.max(7, (D - ed - pd) / 2); cz = z0 + R; }
        if (v != null && W >= 40) {
            int ew0 = clamp(2 * R - 1, 11, 19);
            // lo and hi keep at least 11 columns beside the gate hall on each side so both
            // flanking ranges can still fit after the shift.
            int lo = x0 + 11 + ew0 / 2, hi = x0 + W - 11 - ew0 + ew0 / 2;
            int shifted = cx + rnd(v, -W / 8, W / 8);
            // The shift is clamped only when the centred keep already lies inside lo..hi;
            // otherwise it is applied unclamped.
            cx = (cx >= lo && cx <= hi) ? clamp(shifted, lo, hi) : shifted;
        }
        // two storeys above the ranges; room ladder: library, magic (double height),
        // laboratory / alchemy / study, observatory on top.
        int floors = F + 2;
        central = addTower("great_tower", cx, cz, R, true, floors, 0);
        central.roof = Style.RoofKind.CONE;
        central.pitch = 2;
        central.overhang = 1;
        central.towerRooms = new RoomType[floors];
        if (cfg.rooms.contains(RoomType.LIBRARY)) central.towerRooms[0] = RoomType.LIBRARY;
        // Floor 1 becomes the double-height magic room; bridge storeys below are computed from
        // doubleStorey.
        if (!switchedOff(RoomType.MAGIC)) {
            central.towerRooms[1] = RoomType.MAGIC;
            central.doubleStorey = 1;
        }
        int s = 3;
        for (RoomType t : new RoomType[]{RoomType.LABORATORY, RoomType.ALCHEMY_ROOM, RoomType.STUDY}) {
            // The ladder stops before the top floor, which is left for the observatory.
            if (s >= floors - 1) break;
            if (cfg.rooms.contains(t)) central.towerRooms[s++] = t;
        }
        if (cfg.rooms.contains(RoomType.OBSERVATORY)) central.towerRooms[floors - 1] = RoomType.OBSERVATORY;

        // --- gate hall in front of the keep, at most two storeys, deepslate-tiled gable ---
        int ew = clamp(2 * R - 1, 11, 19);
        // The gate hall starts on the keep's front row and is cut short so the porch still fits
        // before the front line.
        int ez1 = cz + R, ez2 = Math.min(front - pd, ez1 + ed - 1);
        main = addBlock("gate_hall", new Rect(cx - ew / 2, ez1, cx - ew / 2 + ew - 1, ez2), true,
                Math.min(F, 2));
        main.bay = Wing.BayPos.CENTER;
        main.roof = Style.RoofKind.GABLE;
        main.pitch = 2;
        main.roofMat = "deepslate_tile";
        main.roofBlock = "deepslate_tiles";
        attach(central, cx, cz + R, Dir.SOUTH);

        // --- flanking ranges where there is room; edition2 sometimes drops one a storey ---
        int lowSide = (v != null && main.floors > 1 && W >= 46 && v.nextDouble() < 0.5)
                ? (v.nextBoolean() ? -1 : 1) : 0;
        // A range is added only when the strip beside the gate hall is at least 12 columns wide;
        // it shares the hall's edge column.
        if (main.r.x1() - x0 + 1 >= 12) {
            Wing w = addBlock("west_range", new Rect(x0, ez1, main.r.x1(), ez2), true,
                    main.floors - (lowSide < 0 ? 1 : 0));
            w.roof = Style.RoofKind.GABLE;
            w.pitch = 2;
            w.roofMat = "deepslate_tile";
            w.roofBlock = "deepslate_tiles";
        }
        if ((x0 + W - 1 - main.r.x2() + 1) >= 12) {
            Wing w = addBlock("east_range", new Rect(main.r.x2(), ez1, x0 + W - 1, ez2), true,
                    main.floors - (lowSide > 0 ? 1 : 0));
            w.roof = Style.RoofKind.GABLE;
            w.pitch = 2;
            w.roofMat = "deepslate_tile";
            w.roofBlock = "deepslate_tiles";
        }
        if (pd > 0) {
            int[] b = bayRange(main);
            porch = new Rect(b[0] - 1, ez2 + 1, b[1] + 1, ez2 + pd);
            porchOnBay = true;
            porchMargin = 1;
        }

        // --- round side towers left/right of the keep, kept clear of it; the east one only
        // when towers are enabled and the layout is not offset ---
        for (int side : new int[]{-1, +1}) {
            // tx keeps a 3-column gap between keep edge and tower edge; towers that would leave
            // the plot are skipped.
            int r = v != null && W >= 46 ? rnd(v, 3, 5) : 4;
            int tx = cx + side * (R + 3 + r);
            // The west tower needs no tower setting; the east one needs cfg.tower and no offset
            // layout.
            if (tx - r < x0 || tx + r > x0 + W - 1 || !((cfg.tower && !offset()) || side <= 0))
                continue;
            int tz = cz + rnd(-1, 2) + (v != null ? rnd(v, -1, 2) : 0);
            int tf = Math.max(3, F + 1) + (v != null ? rnd(v, 0, 1) : 0);
            Wing t = addTower(side < 0 ? "west_tower" : "east_tower", tx, tz, r, true, tf, 0);
            t.roof = Style.RoofKind.CONE;
            t.pitch = 2;
            t.roofMat = "purpur";
            t.roofBlock = "purpur_block";
            // bridge to the keep on a shared storey; turned into door openings in planExterior
            int bridgeStorey = Math.min(tf - 1, central.doubleStorey >= 0 ? central.doubleStorey + 2 : 2);
            // Index 6 stays 0 until planExterior plans the bridge; decorate builds only planned
            // ones.
            bridges.add(new int[]{side, tx, tz, r, bridgeStorey, wings.indexOf(t), 0});
        }
    }

    // ------------------------------------------------------------------
    // Turn each bridge end into a door opening in the keep and tower
    // regions of its storey; bridges without both regions stay unplanned.
    // ------------------------------------------------------------------
    @Override
    protected void planExterior() {
        super.planExterior();
        for (int[] b : bridges) {
            int side = b[0], tx = b[1], tz = b[2], r = b[3], storey = b[4];
            Wing t = wings.get(b[5]);
            int f = storey;
            Region inCentral = towerRegion(central, f), inSide = towerRegion(t, f);
            if (inCentral == null || inSide == null) continue;
            // The bridge row is the integer midpoint of the two tower centres' z.
            int bz = (central.cz + tz) / 2, y = floorY(f); // midway between keep and tower centres
            Dir out = side > 0 ? Dir.EAST : Dir.WEST;
            int cxEdge = edgeX(central, bz, side), txEdge = edgeX(t, bz, -side);
            addOpening(new Region.Opening(cxEdge, bz, y, out, 1, Region.Door.DOOR, inCentral, null));
            addOpening(new Region.Opening(txEdge, bz, y, out.opp(), 1, Region.Door.DOOR, inSide, null));
            // From here the array holds edge columns and the bridge row instead of the tower
            // centre and radius.
            b[2] = bz;
            b[1] = cxEdge;
            b[3] = txEdge;
            b[6] = 1; // planned
        }
    }

    private Region towerRegion(Wing t, int f) {
        for (Region r : regions) if (r.wing == t && r.floor == f) return r;
        return null;
    }

    /** Last covered column of the wing from its centre towards {@code side} on row {@code z}. */
    private static int edgeX(Wing t, int z, int side) {
        // Walks outward from the centre column, so z must be a row the wing covers at cx.
        int x = t.cx;
        while (t.covers(x + side, z)) x += side;
        return x;
    }

    // ------------------------------------------------------------------
    // Build the planned bridges: deck, parapets, clearance, lanterns.
    // ------------------------------------------------------------------
    @Override
    protected void decorate() {
        for (int[] b : bridges) {
            if (b[6] != 1) continue;
            int side = b[0], z = b[2];
            // The deck starts one column outside each wall edge, so it never overwrites the door
            // openings.
            int xa = b[1] + side, xb = b[3] - side;
            int storey = b[4];
            int y = floorY(storey);
            int lo = Math.min(xa, xb), hi = Math.max(xa, xb);
            for (int x = lo; x <= hi; x++) {
                for (int dz = -1; dz <= 1; dz++) {
                    set(x, y, z + dz, "polished_deepslate");
                    Dir toward = dz < 0 ? Dir.SOUTH : dz > 0 ? Dir.NORTH : Dir.EAST;
                    set(x, y - 1, z + dz, Roofs.stair("deepslate_brick", toward, true));
                    if (dz != 0) set(x, y + 1, z + dz, "deepslate_brick_wall");
                    // Only the centre row is cleared, for two blocks above the deck, and only
                    // where a non-empty block is present.
                    for (int yy = y + 2; yy <= y + 3; yy++)
                        if (dz == 0 && bp.get(x, yy, z) != null && !bp.isEmpty(x, yy, z))
                            set(x, yy, z, BS.AIR);
                }
                set(x, y - 1, z, "deepslate_bricks");
                if ((x - lo) % 3 == 1) {
                    set(x, y + 2, z - 1, "lantern");
                    set(x, y + 2, z + 1, "lantern");
                }
            }
            // support post under the middle of the bridge
            int mid = (lo + hi) / 2;
            // The post runs from just above ground up to under the stair layer below the deck.
            for (int yy = G + 1; yy < y - 1; yy++) set(mid, yy, z, "deepslate_bricks");
            builtGround.add(xz(mid, z));
        }
        if (central == null) return;
        // amethyst clusters just outside the keep wall in each direction, where free
        for (Dir d : Dir.values()) {
            int x = central.cx + d.dx * (central.radius + 1);
            int z = central.cz + d.dz * (central.radius + 1);
            // Clusters go one block beyond the keep radius along each direction and only where the
            // spot is empty and outside other wings.
            if (bp.isEmpty(x, baseY, z) && !insideOtherWing(null, x, z))
                set(x, baseY, z, "amethyst_cluster[facing=up]");
        }
    }
}
