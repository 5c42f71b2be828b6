/*
 * Sets the connection properties of fences, panes, walls and stairs from the blocks around them,
 * and marks leaves persistent. apply makes a first in-place pass over every cell for leaves,
 * fences, panes and walls. A second pass then gives each stair its shape. Each helper reads only
 * neighbouring cells and returns an updated state, which apply writes back. Fences, panes and
 * walls look at the four horizontal neighbours on the same layer, and walls also at the block
 * above; stairs look at the stairs in front, behind and beside them.
 */
package com.zalvira.gen;

/** Resolves fence/pane/wall/stair connection properties from neighbours. */
public final class Connections {
    private Connections() {}

    public static void apply(Blueprint bp) {
        // pass 1: fences, panes, walls, leaves
        for (int y = 0; y < bp.sy; y++)
        for (int z = 0; z < bp.sz; z++)
        for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z);
            if (b == null) continue;
            BS n = b;
            // Leaves are tested first, so a leaves block is never also handled as a fence, pane or
            // wall.
            if (b.id().endsWith("_leaves")) n = b.with("persistent", "true");
            else if (BlockInfo.isFenceLike(b)) n = fence(bp, x, y, z, b);
            else if (BlockInfo.isPaneLike(b)) n = pane(bp, x, y, z, b);
            else if (BlockInfo.isWall(b)) n = wall(bp, x, y, z, b);
            // Writes back only when a branch returned a different state object, so a block that
            // matched no branch is left untouched.
            if (n != b) bp.set(x, y, z, n);
        }
        // pass 2: stair shapes
        for (int y = 0; y < bp.sy; y++)
        for (int z = 0; z < bp.sz; z++)
        for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z);
            if (!BlockInfo.isStairs(b)) continue;
            // A shape depends only on the facing and half of neighbouring stairs, never on their
            // shape, so rewriting stairs in place during the scan does not change the result for
            // stairs visited later.
            bp.set(x, y, z, b.with("shape", stairShape(bp, x, y, z, b)));
        }
    }

    private static BS fence(Blueprint bp, int x, int y, int z, BS b) {
        for (Dir d : Dir.values()) {
            BS o = bp.get(x + d.dx, y, z + d.dz);
            // Joins another fence-like block, any full block not excluded by isConnectException,
            // or a gate whose facing lies on the other axis from this direction.
            boolean c = BlockInfo.isFenceLike(o)
                    || (BlockInfo.isFull(o) && !isConnectException(o))
                    || (BlockInfo.isGate(o) && gateAxisAccepts(o, d));
            b = b.with(d.n(), Boolean.toString(c));
        }
        return b;
    }

    private static BS pane(Blueprint bp, int x, int y, int z, BS b) {
        for (Dir d : Dir.values()) {
            BS o = bp.get(x + d.dx, y, z + d.dz);
            // Unlike fences, panes also join walls but never gates.
            boolean c = BlockInfo.isPaneLike(o) || BlockInfo.isWall(o)
                    || (BlockInfo.isFull(o) && !isConnectException(o));
            b = b.with(d.n(), Boolean.toString(c));
        }
        return b;
    }

    private static BS wall(Blueprint bp, int x, int y, int z, BS b) {
        boolean[] con = new boolean[4];
        BS above = bp.get(x, y + 1, z);
        boolean aboveFull = BlockInfo.isFull(above);
        for (Dir d : Dir.values()) {
            BS o = bp.get(x + d.dx, y, z + d.dz);
            boolean c = BlockInfo.isWall(o) || BlockInfo.isPaneLike(o)
                    || (BlockInfo.isFull(o) && !isConnectException(o))
                    || (BlockInfo.isGate(o) && gateAxisAccepts(o, d));
            con[d.ordinal()] = c;
            // A side is tall when the block above is full, low otherwise, and none without a
            // connection; e.g. a wall joined north and east under a stone block gets north=tall,
            // east=tall, south=none, west=none.
            b = b.with(d.n(), c ? (aboveFull ? "tall" : "low") : "none");
        }
        boolean n = con[Dir.NORTH.ordinal()], s = con[Dir.SOUTH.ordinal()],
                e = con[Dir.EAST.ordinal()], w = con[Dir.WEST.ordinal()];
        // The post (up) is dropped only on a straight run, joined exactly north and south or
        // exactly east and west. A straight run still gets a post when a non-air block that is not
        // full sits above it; with a full block above, only straightness decides.
        boolean straight = (n && s && !e && !w) || (e && w && !n && !s);
        boolean up = !straight || (above != null && !above.isAir() && !aboveFull);
        if (aboveFull) up = !straight;
        return b.with("up", Boolean.toString(up));
    }

    /** A gate connects across its plane: east/west gates accept from north/south. */
    private static boolean gateAxisAccepts(BS gate, Dir fromFence) {
        // A gate with no facing is read as facing north. Example: a fence just west of a gate
        // looks east (x axis), and a north-facing gate (z axis) accepts it.
        Dir f = Dir.byName(gate.get("facing") == null ? "north" : gate.get("facing"));
        return f.axis() != fromFence.axis();
    }

    /** Full blocks that fence/pane/wall do NOT connect to. */
    private static boolean isConnectException(BS o) {
        String id = o.id();
        return id.endsWith("_leaves") || id.equals("barrier")
                || id.contains("pumpkin") || id.equals("melon") || id.equals("jack_o_lantern")
                || id.contains("shulker_box");
    }

    private static String stairShape(Blueprint bp, int x, int y, int z, BS s) {
        Dir facing = Dir.byName(s.get("facing"));
        String half = s.get("half") == null ? "bottom" : s.get("half");
        // block in front of the stairs
        BS front = bp.get(x + facing.dx, y, z + facing.dz);
        // Outer shapes come from a stair in front with the same half and a facing on the other
        // axis. They are tried before inner shapes, so a stair that qualifies both ways becomes
        // outer.
        if (BlockInfo.isStairs(front) && half.equals(halfOf(front))) {
            Dir f1 = Dir.byName(front.get("facing"));
            if (f1.axis() != facing.axis() && canTakeShape(bp, x, y, z, s, f1.opp())) {
                // Left when the front stair faces counter-clockwise of this one, right otherwise.
                return (f1 == facing.ccw()) ? "outer_left" : "outer_right";
            }
        }
        BS back = bp.get(x - facing.dx, y, z - facing.dz);
        if (BlockInfo.isStairs(back) && half.equals(halfOf(back))) {
            Dir f2 = Dir.byName(back.get("facing"));
            // Inner shapes use the stair behind. The side tested is the direction that stair
            // faces, whereas the outer case tests the side opposite the front stair's facing.
            if (f2.axis() != facing.axis() && canTakeShape(bp, x, y, z, s, f2)) {
                return (f2 == facing.ccw()) ? "inner_left" : "inner_right";
            }
        }
        return "straight";
    }

    /** A side neighbour blocks the shape only if it is a stair with the same facing and half. */
    private static boolean canTakeShape(Blueprint bp, int x, int y, int z, BS s, Dir side) {
        BS o = bp.get(x + side.dx, y, z + side.dz);
        return !BlockInfo.isStairs(o)
                || !o.get("facing").equals(s.get("facing"))
                || !halfOf(o).equals(halfOf(s));
    }

    /**
     * A missing half counts as bottom, matching how stairShape reads this stair's own half.
     */
    private static String halfOf(BS s) { return s.get("half") == null ? "bottom" : s.get("half"); }
}
