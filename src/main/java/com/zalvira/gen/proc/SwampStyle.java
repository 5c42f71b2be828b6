/*
 * Builds a stilted swamp house. massing lays out the main block on a random side and fills the
 * remaining width with a crooked wing when it is at least 11 wide, then adds the tower and porch.
 * decorate adds hanging vines and moss, and finials caps each queued roof tip. The layout choices
 * come from the shared chance/rnd helpers, while the stilt height and tower lean draw from var.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

/**
 * Swamp house on stilts: an asymmetric-roofed main block, a crooked side
 * wing, an optional leaning tower, vines and moss.
 */
final class SwampStyle extends ProcHouse {

    private Wing workshop;

    @Override protected boolean composes() { return false; }

    /**
     * Yields 2 or 3, drawn from var.
     */
    @Override protected int stilts() { return 2 + var.nextInt(2); }

    @Override protected void massing() {
        int pd = porchDepth();
        int front = frontZ();
        int r = rs == HouseConfig.RoomSize.SMALL ? 3 : 4;
        boolean tower = cfg.tower;
        // About three fifths of the lot width; for W=40 that is 24 before jitter, always held
        // within 15..30.
        int mw = clamp(W * 3 / 5 + rnd(-1, 1), 15, 30);
        int md = clamp(D - pd - rnd(6, 9), minDepth(), 21);
        // Caps the depth at D-pd-3 even if that is below minDepth().
        md = Math.min(md, D - pd - 3);
        boolean mainWest = chance(0.5);
        // The main block hugs one side so the other side is left for the crooked wing.
        int mx1 = mainWest ? x0 : x0 + W - mw;
        int mx2 = mx1 + mw - 1;
        int mz2 = front - pd;
        int mz1 = mz2 - md + 1;
        main = addBlock("main", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        main.roof = Style.RoofKind.ASYMMETRIC;
        main.ridgeShift = chance(0.5) ? 1 : -1;
        main.knee = rnd(0, 1);

        // The +1 makes the wing share the main block's side wall: with W=40, mw=24 and mainWest,
        // the main block ends at x0+23 and the wing covers x0+23..x0+39, 17 wide.
        int sw = W - mw + 1;                            // the crooked wing's width
        if (sw >= 11) {
            int sd = clamp(md + rnd(-3, 2), Math.max(11, minDepth() - 2), md + 3);
            // Sets the wing front back from the lot front and never lets it pass the main block's
            // front.
            int sz2 = Math.min(front - pd - rnd(2, 4), mz2);
            // Keeps the wing's back edge on the lot even when sd is larger than the space allows.
            int sz1 = Math.max(z0, sz2 - sd + 1);
            int sx1 = mainWest ? mx2 : x0, sx2 = mainWest ? x0 + W - 1 : mx1;
            var b = addBlock("crooked_wing", new Rect(sx1, sz1, sx2, sz2), true, F);
            b.roof = Style.RoofKind.ASYMMETRIC;
            // Negating the main block's shift makes the two roofs lean apart, by 1 or 2.
            b.ridgeShift = -main.ridgeShift * rnd(1, 2);   // tilts opposite to the main roof
            b.knee = rnd(1, 2);
            b.pitch = 2;
            b.corridor = Wing.CorridorMode.AUTO;
        }

        // The tower needs 2r+1 rows behind the main block's back edge: with r=4, mz1-9 must still
        // be at least z0.
        if (tower && mz1 - 2 * r - 1 >= z0) {
            int[] bay = bayRange(main);                 // tower behind the entry bay, shifted aside
            // The clamp keeps the tower's radius inside the main block's x span after the 3-block
            // sideways shift.
            int tcx = clamp((bay[0] + bay[1]) / 2 + (chance(0.5) ? -3 : 3), mx1 + r, mx2 - r);
            var t = addTower("leaning_tower", tcx, mz1 - r, r, false, F + 2, 0);
            t.roof = Style.RoofKind.PYRAMID;
            t.pitch = 3;
            // Takes one of the first four Dir constants at random.
            t.lean = Dir.values()[var.nextInt(4)];
            attach(t, tcx, mz1, Dir.SOUTH);
        } else if (tower) {
            warnings.add(new GenResult.Msg("tower_skipped"));
        }
        // The porch extends 2 blocks past the entry bay on each side and is pd deep.
        if (pd > 0) {
            int[] bay = bayRange(main);
            porch = new Rect(bay[0] - 2, mz2 + 1, bay[1] + 2, mz2 + pd);
            porchOnBay = true;
        }
    }

    @Override protected void decorate() {
        // vines hanging down the outer walls
        if (cfg.growth == HouseConfig.Growth.NONE) return;
        for (Wing w : wings) {
            // Walks a ring one block outside each wing's rectangle; cells inside the rectangle are
            // skipped below.
            for (int x = w.r.x1() - 1; x <= w.r.x2() + 1; x++)
            for (int z = w.r.z1() - 1; z <= w.r.z2() + 1; z++) {
                if (w.covers(x, z)) continue;
                for (Dir d : Dir.values()) {
                    int wx = x + d.dx, wz = z + d.dz;
                    // The wall test comes before the roll, so rnd is only drawn for real wall
                    // neighbours, and each one has a 1 in 9 chance.
                    if (!w.wall(wx, wz) || rnd.nextInt(9) != 0) continue;
                    // Avoids hanging vines inside a neighbouring wing that overlaps this ring.
                    if (insideOtherWing(w, x, z)) continue;
                    int top = topY(w) - 1;
                    // Each vine is 2 to 5 blocks long, starting one below the wing's top.
                    int len = 2 + rnd.nextInt(4);
                    // Stops above G+1, so vines never reach the ground.
                    for (int y = top; y > top - len && y > G + 1; y--) {
                        // Stops at the first occupied cell so existing blocks are not overwritten.
                        if (!bp.isEmpty(x, y, z)) break;
                        BS wallB = bp.get(wx, y, wz);
                        // A vine needs a solid backing block; air, glass and doors end the strand.
                        if (wallB == null || wallB.isAir() || wallB.id().contains("glass") || wallB.id().endsWith("_door")) break;
                        set(x, y, z, "vine[" + d.n() + "=true]");
                    }
                }
            }
        }
        // moss and leaves on the topmost mangrove stairs
        for (int x = 0; x < LX; x++) for (int z = 0; z < LZ; z++) {
            // About one column in 14 is tried.
            if (rnd.nextInt(14) != 0) continue;
            // Scans down to the first non-air block in the column.
            for (int y = bp.sy - 2; y > baseY + 2; y--) {
                BS b = bp.get(x, y, z);
                if (b == null || b.isAir()) continue;
                // Only mangrove stairs with free space above get moss or leaves.
                if (b.id().endsWith("_stairs") && b.id().startsWith("mangrove") && bp.isEmpty(x, y + 1, z)) {
                    set(x, y + 1, z, rnd.nextBoolean() ? "moss_carpet" : "mangrove_leaves");
                }
                // Stops at the first block found, so lower blocks in the column are never
                // examined.
                break;
            }
        }
    }

    /**
     * Processes every queued tip, each given as {x, y, z}.
     */
    @Override protected void finials() {
        // each tip: a wall post with a lightning rod beside it on a roof block
        for (int[] t : tipQueue) {
            // Copies the coordinates so y can be lowered without changing the queued entry.
            int x = t[0], y = t[1], z = t[2];
            while (y > G && bp.isEmpty(x, y - 1, z)) y--;  // drop to the first solid block below
            set(x, y, z, st.wallBlock);
            set(x + 1, y + 1, z, "lightning_rod[facing=up]");
            set(x + 1, y, z, st.roofBlock);
        }
    }
}
