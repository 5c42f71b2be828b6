package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Wing composition for the larger sizes — sibling blocks set against existing wings,
 *  copying the parent's roof and walls — and the collision tests that place them. */
final class Massing {
    private static final int GAP = 3;
    private Massing() {}

    record Spot(Wing parent, Dir side, Rect r) {}

    static void compose(ProcBuilder h) {
        int most = switch (h.cfg.size()) {
            case LARGE -> 1; case HUGE -> 2; case MASSIVE -> 3; default -> 0; };
        if (most == 0) return;
        var v = h.stream(5);
        // LARGE gets none or one extra wing; HUGE and MASSIVE get most - 1 or most.
        int n = h.cfg.size() == HouseConfig.Size.LARGE ? (v.nextBoolean() ? 1 : 0) : ProcBuilder.rnd(v, most - 1, most);
        for (int i = 0; i < n; i++) {
            List<Spot> spots = new ArrayList<>();
            // north-side spots are weighted double
            for (var w : new ArrayList<>(h.wings))
                for (var side : Dir.values()) {
                    var s = spot(h, v, w, side);
                    if (s != null) for (int k = side == Dir.NORTH ? 2 : 1; k > 0; k--) spots.add(s);
                }
            if (spots.isEmpty()) return;
            var s = spots.get(v.nextInt(spots.size()));
            boolean alongX = s.side == Dir.EAST || s.side == Dir.WEST;
            // Sixty percent of the time a multi-floor parent gets a sibling one floor lower.
            int floors = s.parent.floors > 1 && v.nextDouble() < 0.6 ? s.parent.floors - 1 : s.parent.floors;
            var w = h.addBlock("composed_" + i, s.r, alongX, floors);
            w.roof = s.parent.roof; w.pitch = s.parent.pitch; w.overhang = s.parent.overhang;
            w.roofMat = s.parent.roofMat; w.roofBlock = s.parent.roofBlock;
            w.wallGround = s.parent.wallGround; w.wallUpper = s.parent.wallUpper;
        }
    }

    /** A free rectangle flush against the side of {@code w}, or null. */
    private static Spot spot(ProcBuilder h, Random v, Wing w, Dir side) {
        if (w.kind != Wing.Kind.BLOCK || w.underground || w.firstFloor != 0 || w.detached) return null; // only attached ground-level blocks
        if (side == Dir.SOUTH && (w == h.stairWing || w == h.main)) return null; // the front of the main and stair wings stays open
        var env = Rect.sized(h.x0, h.z0, h.W, h.D);
        boolean ns = side == Dir.NORTH || side == Dir.SOUTH;
        int wall = ns ? w.r.w() : w.r.d();
        // Width is odd, 9 to 13, and leaves two blocks of parent wall at each end; under 9 is
        // rejected.
        int width = ProcHouse.odd(Math.min(ProcBuilder.rnd(v, 9, 13), wall - 4));
        int depth = ProcBuilder.rnd(v, 8, 12);
        if (width < 9) return null;
        // Room counts the parent's edge row, since the new block shares it.
        int room = switch (side) { case NORTH -> w.r.z1() - env.z1() + 1; case SOUTH -> env.z2() - w.r.z2() + 1;
                                   case WEST -> w.r.x1() - env.x1() + 1; case EAST -> env.x2() - w.r.x2() + 1; };
        depth = Math.min(depth, room);
        if (depth < 8) return null;
        // try alignment offsets from a random start, stepping by 3
        int a1 = (ns ? w.r.x1() : w.r.z1()) + 2, a2 = (ns ? w.r.x2() : w.r.z2()) - 2 - width + 1;
        if (a2 < a1) return null;
        int start = ProcBuilder.rnd(v, a1, a2);
        for (int k = 0; k <= a2 - a1; k++) {
            // Stepping by 3 modulo the span starts at a random offset and visits positions in a
            // spread order.
            int a = a1 + Math.floorMod(start - a1 + k * 3, a2 - a1 + 1);
            Rect r = switch (side) {
                case NORTH -> new Rect(a, w.r.z1() - depth + 1, a + width - 1, w.r.z1());
                case SOUTH -> new Rect(a, w.r.z2(), a + width - 1, w.r.z2() + depth - 1);
                case WEST -> new Rect(w.r.x1() - depth + 1, a, w.r.x1(), a + width - 1);
                case EAST -> new Rect(w.r.x2(), a, w.r.x2() + depth - 1, a + width - 1);
            };
            if (free(h, w, r)) return new Spot(w, side, r);
        }
        return null;
    }

    private static Rect outline(ProcBuilder h) {
        Rect o = h.porch;
        for (var w : h.wings) o = o == null ? w.r : o.union(w.r);
        return o;
    }

    /** Inside the outline, sharing its wall with {@code parent}, clear of everything. */
    private static boolean free(ProcBuilder h, Wing parent, Rect r) {
        // A sibling must stay inside the existing outline, so composition never enlarges the
        // footprint.
        if (!outline(h).contains(r)) return false;
        for (var o : h.wings) {
            if (o == parent) { // wall-sharing: may touch the parent's wall, not its interior
                if (o.r.inner().intersects(r)) return false;
            } else {
                if (o.r.grow(GAP).intersects(r)) return false;
                if (o.kind == Wing.Kind.TOWER && o.doorX != Integer.MIN_VALUE && r.grow(GAP).contains(o.doorX, o.doorZ))
                    return false; // keep clear of tower doors
            }
        }
        if (h.porch != null && h.porch.grow(GAP).intersects(r)) return false;
        // The courtyard only needs one block of clearance, not GAP.
        return h.courtyard == null || !h.courtyard.grow(1).intersects(r);
    }
}
