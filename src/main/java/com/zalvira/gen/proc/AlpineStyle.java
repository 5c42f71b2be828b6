package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Alpine chalet, shaped by plot width. A narrow plot gets a single gable with its ridge turned across. Wider
 plots grow into a lodge: a tall gable with lower ranges beside it (one side, both sides, or a range between the
 tall gable and a second, lower gable), plus a lower back wing behind the tall gable. Upper-floor front rooms of
 the gables get balcony doors, and spruce purlins run out under the gable roofs. Everything else — stairs, rooms,
 windows — is the {@linkplain ProcHouse plot engine}'s. */
final class AlpineStyle extends ProcHouse {

    private final List<Wing> gables = new ArrayList<>();

    @Override
    protected void massing() {
        int front = frontZ();
        int gd = clamp(D - rnd(0, 2), minDepth(), 26);
        int mz1 = front - gd + 1;
        int low = Math.max(1, F - 1);            // the lower ranges, a storey below the main gable (at least 1)
        int gw, mx1;

        if (W < 34) {
            // Chalet — one central gable, at most 25 wide, spanning the depth.
            gw = odd(Math.min(W, 25));
            main = gable("chalet", new Rect(x0 + (W - gw) / 2, mz1, x0 + (W - gw) / 2 + gw - 1, front), F);
            main.bay = Wing.BayPos.CENTER;
        } else {
            // Lodge — a tall gable with lower ranges set back from the front.
            gw = odd(clamp(W * 2 / 5 + rnd(-1, 1), 15, 21));
            // With gd below 12 this goes under 3, and it can reach zero or below for the
            // shallowest depths.
            int back = Math.min(rnd(3, 5), gd - 9);
            Rect band = new Rect(x0, mz1, x0 + W - 1, front - back);
            if (W < 46) {
                // one-sided lodge: tall gable at the west or east end, one lower range filling the rest
                boolean west = chance(0.5);
                mx1 = west ? x0 : x0 + W - gw;
                main = gable("chalet", new Rect(mx1, mz1, mx1 + gw - 1, front), F);
                // Each range overlaps the tall gable by one column so the two share a wall.
                Rect r = west ? new Rect(mx1 + gw - 1, band.z1(), band.x2(), band.z2())
                              : new Rect(band.x1(), band.z1(), mx1, band.z2());
                range("range", r, low, west ? Wing.CorridorMode.FAR : Wing.CorridorMode.NEAR);
            } else if (W < 54) {
                // two-sided lodge: tall gable between a west and an east range.
                // On newer editions the tall gable's position is jittered (keeping at least 11 blocks on each side)
                // and the east range's depth varies, so lodges of the same width differ.
                mx1 = x0 + (W - gw) / 2;
                // A separate random stream keeps these draws from shifting the plot's other draws;
                // older editions take no draws at all.
                Random v = edition2() ? stream(14) : null;
                int backE = band.z2();
                if (v != null) {
                    mx1 = clamp(mx1 + rnd(v, -3, 3), x0 + 11, x0 + W - gw - 11);
                    // The east range stays at least minDepth deep however far its back is pulled
                    // in.
                    backE = Math.max(band.z1() + minDepth() - 1, band.z2() - rnd(v, 0, 4));
                }
                main = gable("chalet", new Rect(mx1, mz1, mx1 + gw - 1, front), F);
                range("west_range", new Rect(band.x1(), band.z1(), mx1, band.z2()), low, Wing.CorridorMode.NEAR);
                range("east_range", new Rect(mx1 + gw - 1, band.z1(), band.x2(), backE), low, Wing.CorridorMode.FAR);
            } else {
                // end-gabled lodge: tall gable at one end, a narrower lower gable at the other, a lower range
                // between them, corridor far
                boolean west = chance(0.5);
                int ew = odd(gw - 2);
                int mx1x = west ? x0 : x0 + W - gw;
                // The lower gable sits flush with the opposite plot edge; ew is two narrower than
                // gw, made odd.
                int ex1 = west ? x0 + W - ew : x0;
                main = gable("chalet", new Rect(mx1x, mz1, mx1x + gw - 1, front), F);
                gable(west ? "east_gable" : "west_gable", new Rect(ex1, mz1, ex1 + ew - 1, front), low);
                Rect r = west ? new Rect(mx1x + gw - 1, band.z1(), ex1, band.z2())
                              : new Rect(ex1 + ew - 1, band.z1(), mx1x, band.z2());
                range("range", r, low, Wing.CorridorMode.FAR);
            }
            main.bay = Wing.BayPos.CENTER;

            // Back wing behind the tall gable, at the lower height, with overhanging eaves.
            int bd = Math.min(15, mz1 - z0 + 1);
            if (bd >= 9) {
                int bw = odd(gw - 4);
                int bx1 = main.r.x1() + (gw - bw) / 2;      // centred on the tall gable
                Wing b = addBlock("back_wing", new Rect(bx1, mz1 - bd + 1, bx1 + bw - 1, mz1), false, low);
                b.overhang = 2;
            }
        }
    }

    /** Cottage-sized plots: the single block turns its ridge across and counts as a gable. */
    @Override
    protected void cottageMassing() {
        // The engine's single block is reused, so it must exist before its ridge is turned and it
        // is listed.
        super.cottageMassing();
        main.ridgeAcross = true;
        gables.add(main);
    }

    /** A gable block: ridge turned across, tracked for balconies and purlins. */
    private Wing gable(String name, Rect r, int floors) {
        Wing w = addBlock(name, r, true, floors);
        w.ridgeAcross = true;
        gables.add(w);
        return w;
    }

    /** A range block with the given corridor side and overhanging eaves. */
    private void range(String name, Rect r, int floors, Wing.CorridorMode corridor) {
        Wing w = addBlock(name, r, true, floors);
        w.corridor = corridor;
        w.overhang = 2;
    }

    /** Upper-floor rooms on each gable's front get south doors; the first that actually opens out gets a balcony.
     Skipped for annexes. */
    @Override
    protected void planExterior() {
        super.planExterior();
        // An annex gets no balcony doors.
        if (annex != null) return;
        for (Wing g : gables) {
            for (int f = g.firstFloor + 1; f <= g.lastFloor(); f++) {
                // front rooms of this floor: ordinary rooms first, circulation after
                List<Region> rooms = new ArrayList<>();
                for (Region r : regions)
                    if (r.wing == g && r.floor == f && r.r.z2() + 1 == g.r.z2() && exteriorBeyond(r, Dir.SOUTH, f))
                        rooms.add(r.circulation ? rooms.size() : 0, r);
                for (Region r : rooms) {
                    exteriorDoor(r, Dir.SOUTH, Region.Door.DOOR, 1);
                    // Every room tried gets a door, but the loop stops at the first that opens
                    // out, so each floor gets at most one balcony.
                    if (opensOut(r)) { balconyPlans.add(new Exterior.Balcony(g, f, Dir.SOUTH, r)); break; }
                }
            }
        }
    }

    private static boolean opensOut(Region r) {
        for (Region.Opening o : r.openings)
            if (o.b() == null && o.dir() == Dir.SOUTH && o.floorY() == r.floorY) return true;
        return false;
    }

    /** Spruce purlins under every gable's roof. */
    @Override
    protected void decorate() {
        for (Wing g : gables) purlins(g);
    }

    /** Purlin logs at three points along the gable, running out up to 3 blocks past each eave wall under the roof;
     a run stops where there is no roof above or the cell below it is taken. */
    private void purlins(Wing g) {
        // The logs stand at the centre and a quarter of the width in from each end; a 16-wide
        // gable gives q=4.
        int q = g.r.w() / 4;
        for (int x : new int[]{g.r.cx(), g.r.x1() + q, g.r.x2() - q}) {
            for (int s : new int[]{-1, 1}) {
                int wall = s > 0 ? g.r.z2() : g.r.z1();
                for (int k = 1; k <= 3; k++) {
                    int z = wall + s * k;
                    int y = roofOver(x, z, topY(g));
                    // The run stops at the first step with no roof over it or a filled cell under
                    // the roof.
                    if (y == Integer.MIN_VALUE || !bp.isEmpty(x, y - 1, z)) break;
                    set(x, y - 1, z, "spruce_log[axis=z]");    // slope runs ±z → Z-axis log
                }
            }
        }
    }

    /** Y of this column's first roof-shell block at/above {@code above}; MIN_VALUE if none. */
    private int roofOver(int x, int z, int above) {
        // Only blocks that are both roof-shell cells and non-empty count, so other blocks in the
        // column are passed over.
        for (int y = above; y < bp.sy; y++) if (roofCells.contains(xyz(x, y, z)) && !bp.isEmpty(x, y, z)) return y;
        return Integer.MIN_VALUE;
    }

    /** After the standard windows, every above-ground ordinary room still without glass around it gets one window
     on the first exterior side that takes it. */
    @Override
    protected void windows() {
        super.windows();
        // The window is 2 or 3 tall: 3 once the storey height is 6 or more, 2 below that.
        int wh = Math.max(2, Math.min(3, FH - 3));
        for (Region r : regions) {
            // Basements, circulation, towers, hidden rooms, attics and rooms with glass already
            // around them are left as they are.
            if (r.floor < 0 || r.circulation || r.wing == null || r.wing.underground
                    || r.wing.kind == Wing.Kind.TOWER || r.type == RoomType.HIDDEN_ROOM || r.type == RoomType.ATTIC
                    || lit(r)) continue;
            for (Dir d : Dir.values()) {
                if (!exteriorBeyond(r, d, r.floor)) continue;
                Rect wr = r.wing.r;
                int fixed = d == Dir.NORTH ? wr.z1() : d == Dir.SOUTH ? wr.z2() : d == Dir.WEST ? wr.x1() : wr.x2();
                int a = d == Dir.NORTH || d == Dir.SOUTH ? r.r.cx() : r.r.cz();
                // The window is centred on the room along that wall, starts two above the floor
                // and is 2 wide; the first side that takes one ends the search.
                if (tryWindow(r.wing, d, fixed, a, r.floorY + 2, 2, wh, r.floorY)) break;
            }
        }
    }

    /** Whether any glass block sits in the ring just outside this room, over its storey height. */
    private boolean lit(Region r) {
        for (int y = r.floorY + 1; y < r.floorY + FH; y++)
            for (int x = r.r.x1() - 1; x <= r.r.x2() + 1; x++)
                for (int z = r.r.z1() - 1; z <= r.r.z2() + 1; z++) {
                    BS b = bp.get(x, y, z);
                    // Only the ring around the room is checked; glass inside the room's own
                    // rectangle is ignored.
                    if (!r.r.contains(x, z) && b != null && b.id().contains("glass")) return true;
                }
        return false;
    }
}
