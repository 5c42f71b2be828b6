/*
 * Adds the outside features of a generated house to a block grid that earlier passes have already
 * filled. These features are jetties, bay windows, balconies, wall-gables, dormers, eave trim,
 * wall trim, plants and yard props. Every pass reads and writes the shared `ProcHouse` state: the
 * block grid `bp`, the wings and regions, and the shared sets (`roofCells`, `reservedWall`,
 * `gableCols`, `builtGround`, `gableTips`, `balconyPlans`). Later passes depend on what earlier
 * ones recorded. `decideJetties` and `planBalconies` only record decisions, while `jetties` and
 * `balconies` build from them. `roofDetail` places wall-gables before dormers so that dormers can
 * avoid the columns the gables marked. Random choices come from `h.chance`, `h.rnd`, `h.var` and
 * numbered `h.stream` generators, so the order of calls changes the result.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Exterior adornment: overhanging jetties, wall-gables, dormers, bays, balconies, and the
 *  life that comes with a house — ivy, vines, flower boxes, eave lanterns, door decor,
 *  roof growth and yard props. Each pass amends what was already placed. */
final class Exterior {

    /**
     * Only static passes live here, so the class is never instantiated.
     */
    private Exterior() {}

    /** A planned balcony: on {@code w}'s {@code side} face at floor {@code f}, opening from
     *  {@code room}. {@link #planBalconies} records these; {@link #balconies} builds them. */
    record Balcony(Wing w, int f, Dir side, Region room) {}

    // --- small shared helpers ----------------------------------------------------------

    private static BS get(ProcHouse h, int x, int y, int z) { return h.bp.get(x, y, z); }

    /**
     * Cells outside the blueprint count as not empty, so every helper built on this one also
     * refuses cells beyond the grid edge.
     */
    private static boolean empty(ProcHouse h, int x, int y, int z) {
        return h.bp.inside(x, y, z) && h.bp.isEmpty(x, y, z);
    }

    /**
     * Overwrites unconditionally, so callers that must not clobber existing work either test
     * `empty` first or use `putIfEmpty`.
     */
    private static void put(ProcHouse h, int x, int y, int z, BS b) { h.bp.set(x, y, z, b); }

    /**
     * Convenience form for block-state strings, which are parsed through `BS.of` on every call.
     */
    private static void put(ProcHouse h, int x, int y, int z, String b) {
        h.bp.set(x, y, z, BS.of(b));
    }

    /**
     * Writes only into an empty in-bounds cell and silently does nothing otherwise.
     */
    private static void putIfEmpty(ProcHouse h, int x, int y, int z, BS b) {
        if (empty(h, x, y, z)) put(h, x, y, z, b);
    }

    /**
     * Delegates to `Roofs.stair`, so every stair here is built the same way as the roof stairs.
     * When `top` is true, the stair is the upside-down half used for brackets, sills and hoods.
     */
    private static BS stair(String mat, Dir facing, boolean top) {
        return Roofs.stair(mat, facing, top);
    }

    /**
     * Underground wings are ignored, so cells above a cellar still count as open outside ground
     * for decor and clearance tests.
     */
    private static boolean inAnyWing(ProcHouse h, int x, int z) {
        for (Wing w : h.wings) if (!w.underground && w.covers(x, z)) return true;
        return false;
    }

    /** True when the house is timber-built (posts, or log, plank or wood walls). */
    private static boolean wooden(ProcHouse h) {
        // The wall material's suffix decides the result, unless the style has a post material, in
        // which case the house is always treated as timber.
        String m = h.st.wallUpper;
        return h.st.post != null || m.endsWith("_log") || m.endsWith("_planks") || m.endsWith("_wood");
    }

    /** The material for corbels and brackets, so they belong to the frame: wooden houses
     *  get plank brackets, masonry gets its own trim. */
    private static String bracketMat(ProcHouse h) {
        // `plankStairs` and `trim` are both passed on as stair materials. This one choice gives
        // every bracket on the house the same material.
        return wooden(h) ? h.st.plankStairs : h.st.trim;
    }

    /** A style's leaves when it names some, else plain oak. */
    private static String leaves(ProcHouse h) {
        // Any `leaves` value that does not end in "_leaves", including null, falls back to oak
        // leaves.
        return h.st.leaves != null && h.st.leaves.endsWith("_leaves") ? h.st.leaves : "oak_leaves";
    }

    /** True when a block is decoration rather than structure: trapdoors, wall torches, vines
     *  and upside-down stairs are all things a wall merely holds. */
    private static boolean decoration(BS b) {
        // A null or air block is not decoration, so callers can treat "null, air or decoration" as
        // the set of cells they are allowed to overwrite.
        if (b == null || b.isAir()) return false;
        String id = b.id();
        // An upside-down stair is counted as decoration because brackets, sills and hoods are all
        // placed that way. Bottom-half stairs, such as roof boards, are not.
        return id.endsWith("_trapdoor") || id.contains("wall_torch") || id.equals("vine")
                || (BlockInfo.isStairs(b) && "top".equals(b.get("half")));
    }

    /** Cell at {@code a} across the wall line {@code line}; {@code alongX} says which way
     *  the line runs (north/south faces run along x). */
    private static int[] cell(boolean alongX, int line, int a) {
        // Returns {x, z}. For a north/south face, `a` is the x coordinate and `line` is the z
        // coordinate; for an east/west face they swap.
        return alongX ? new int[]{a, line} : new int[]{line, a};
    }

    /** The wall line of {@code w} on side {@code out}. */
    private static int edge(Wing w, Dir out) {
        // Gives the bounding-box coordinate on that side, for example `z1` for north or `x2` for
        // east, so the wall line comes from the rectangle and not from the blocks in it.
        return out == Dir.NORTH ? w.r.z1() : out == Dir.SOUTH ? w.r.z2() : out == Dir.WEST
                ? w.r.x1() : w.r.x2();
    }

    /** True when (x,z) lies within {@code dist} blocks of the cell outside an exterior door —
     *  decor must never bury a doorway. */
    private static boolean nearDoor(ProcHouse h, int x, int z, int dist) {
        // Each exterior door record holds at least {x, z, y, direction ordinal}, and may hold a
        // fifth entry for the doorway's width.
        for (int[] d : h.exteriorDoors) {
            // Index 3 is stored as a `Dir` ordinal, so reading it back depends on the declared
            // order of `Dir` values.
            Dir out = Dir.values()[d[3]];
            // Records without a width entry count as single doorways.
            int w = d.length > 4 ? d[4] : 1;
            // Wide doorways extend east along north/south walls and south along east/west walls,
            // matching how the width is laid out from the stored cell.
            Dir along = out == Dir.EAST || out == Dir.WEST ? Dir.SOUTH : Dir.EAST;
            for (int i = 0; i < w; i++) {
                // This is the cell just outside each doorway cell, one step in the door's outward
                // direction.
                int ox = d[0] + along.dx * i + out.dx, oz = d[1] + along.dz * i + out.dz;
                // Distance is measured per axis, so `dist` 1 covers a 3×3 square around each
                // outside cell, and `dist` 0 matches only that cell.
                if (Math.abs(ox - x) <= dist && Math.abs(oz - z) <= dist) return true;
            }
        }
        return false;
    }

    // --- overhanging jetty -------------------------------------------------------------

    /** Decide, by the style's chance, which grounded multi-storey block wings get upper floors
     *  that jut out over the lower walls. {@link #jetties} builds them. */
    static void decideJetties(ProcHouse h) {
        // Annexes never get jetties. Returning before any `h.chance` draw keeps the random stream
        // unchanged for them.
        if (h.annex != null) return;
        for (Wing w : h.wings) {
            // Only rectangular block wings that stand on the ground and have at least two floors
            // qualify, because a jetty needs a lower storey to overhang.
            if (w.kind != Wing.Kind.BLOCK || w.underground || w.floors < 2 || w.firstFloor != 0) continue;
            // Checks run left to right, so a wing already marked, or a style whose chance is zero,
            // uses no random draw. Only wings that reach `h.chance` advance the generator.
            if (w.jetty || h.st.jettyChance <= 0 || !h.chance(h.st.jettyChance)) continue;
            w.jetty = true;
        }
    }

    // --- balconies ---------------------------------------------------------------------

    /** Rooms a balcony can belong to: spaces where someone would stand and look out. */
    private static boolean balconyRoom(RoomType t) {
        // The cases listed are the only room types that can open onto a balcony; every other type,
        // including circulation spaces, gets none.
        return switch (t) {
            case BEDROOM, GUEST_BEDROOM, STUDY, LIBRARY, LIVING_ROOM, MAP_ROOM, OBSERVATORY,
                 DINING_ROOM, MERCHANT_OFFICE, TROPHY_ROOM, SPARE_ROOM -> true;
            default -> false;
        };
    }

    /** Plan this house's balconies onto wing faces, opening a door from the room onto each.
     *  Large houses take up to two (from 1500 footprint blocks), others one; single-storey
     *  houses, annexes and styles that don't use them take none. */
    static void planBalconies(ProcHouse h) {
        // `h.F < 2` skips single-storey houses, because a balcony deck stands on floor 1 or
        // higher.
        if (h.annex != null || h.st.balconies <= 0 || !h.st.balconyAllowed || h.F < 2) return;
        // For example, a 40×40 footprint (1600) allows two balconies, and a 30×40 one (1200)
        // allows one.
        int max = h.W * h.D >= 1500 ? 2 : 1;
        List<Region> cands = new ArrayList<>();
        for (Region r : h.regions) {
            // Rooms on the ground floor, circulation regions and regions without a wing cannot
            // hold a balcony.
            if (r.floor < 1 || r.circulation || r.wing == null) continue;
            if (r.wing.kind != Wing.Kind.BLOCK || r.wing.underground) continue;
            if (balconyRoom(r.type)) cands.add(r);
        }
        // Shuffling with `h.var` means the first qualifying rooms reached are a random pick, and
        // the same seed gives the same pick.
        Collections.shuffle(cands, h.var);
        for (Region r : cands) {
            // The limit counts plans already in `balconyPlans`, including any added earlier, so
            // calling this twice would not exceed `max`.
            if (h.balconyPlans.size() >= max) break;
            // Each candidate room makes its own chance roll. A failed roll skips that room but
            // does not end the search.
            if (!h.chance(h.st.balconies)) continue;
            Wing w = r.wing;
            // Copying `Dir.values()` into a new list lets the shuffle reorder the sides without
            // touching the enum's own array.
            List<Dir> sides = new ArrayList<>(List.of(Dir.values()));
            Collections.shuffle(sides, h.var);
            for (Dir d : sides) {
                // On a jettied wing the two overhang sides are excluded, because `jetties`
                // rebuilds those faces later and would cut through a deck.
                if (w.jetty && (d == ProcBuilder.dirV(w, 1) || d == ProcBuilder.dirV(w, -1))) continue; // the overhang owns those sides
                // Only the stair wing's front side is blocked by the porch. Other wings may still
                // use their front side.
                if (h.porch != null && w == h.stairWing && d == h.frontDir(w)) continue;   // the porch takes that facade
                // The style flag and the config flag must both be on for this limit to apply.
                if (h.st.rockFace && h.cfg.rockFace && d != Dir.SOUTH) continue;      // against the cliff only the south is open
                boolean taken = false;
                for (Balcony b : h.balconyPlans)
                    if (b.w() == w && b.side() == d) { taken = true; break; }
                if (taken) continue;
                // outside must be open on every floor up to the deck
                boolean clear = true;
                // The check covers every floor from 0 up to the room's floor. A deck on floor 2
                // needs open exterior beyond that side on floors 0, 1 and 2.
                for (int f = 0; f <= r.floor && clear; f++) if (!h.exteriorBeyond(r, d, f)) clear = false;
                // `sideFree` also needs the two rows outside the whole wing side to be free, not
                // just the part beside this room.
                if (!clear || !sideFree(h, w, d)) continue;
                // The door is opened while planning, so the room's openings already contain it
                // when `buildBalcony` looks for it on the deck floor.
                h.exteriorDoor(r, d, Region.Door.DOOR, 1);   // the door onto the deck
                // The record keeps the wing, floor, side and room so that building can happen
                // later, after jetties and other facade work.
                h.balconyPlans.add(new Balcony(w, r.floor, d, r));
                // Only one side per room: once a deck is planned, the rest of the shuffled sides
                // are skipped.
                break;
            }
        }
    }

    /** True when the strip 1..2 cells beyond {@code w}'s side is free of other wings and
     *  stays inside the plot's inner border. */
    private static boolean sideFree(ProcHouse h, Wing w, Dir out) {
        // Faces toward north or south run along x. This flag chooses which coordinate `a` moves
        // along.
        boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
        int line = edge(w, out);
        int a1 = alongX ? w.r.x1() : w.r.z1(), a2 = alongX ? w.r.x2() : w.r.z2();
        for (int a = a1; a <= a2; a++)
            for (int k = 1; k <= 2; k++) {
                // The step outward is the matching x or z component of `out`, so `k` 1 and 2 are
                // the two rows beyond the wall line.
                int[] c = cell(alongX, line + (alongX ? out.dz : out.dx) * k, a);
                if (h.insideOtherWing(w, c[0], c[1])) return false;
                // The plot's outer ring, row 0 and row LX-1 or LZ-1, is kept free. A strip that
                // reaches it rejects the whole side.
                if (c[0] < 1 || c[1] < 1 || c[0] >= h.LX - 1 || c[1] >= h.LZ - 1) return false;
            }
        return true;
    }

    /** Bay windows: on living rooms, libraries, dining rooms, studies and offices of non-tower
     *  wings, push one outer wall out into a glazed three-sided bump with a seat. At most two
     *  bays per house; annexes and styles without bays take none. */
    static void bayWindows(ProcHouse h) {
        // Returning early here also means no random draws happen for houses without bays.
        if (h.st.bayWindows <= 0 || h.annex != null) return;
        int made = 0;
        for (Region r : h.regions) {
            // The cap is checked before each region, so no more than two bays are ever made, even
            // when several rooms would pass.
            if (made >= 2) break;
            if (r.wing == null || r.wing.kind == Wing.Kind.TOWER || r.wing.underground) continue;
            if (r.circulation) continue;
            if (r.type != RoomType.LIVING_ROOM && r.type != RoomType.LIBRARY && r.type != RoomType.DINING_ROOM
                    && r.type != RoomType.STUDY && r.type != RoomType.MERCHANT_OFFICE) continue;
            // A raised ground floor sits above a plinth that the bay's foundation could not
            // follow, so those rooms are skipped.
            if (r.floor == 0 && h.raise > 0) continue;    // not on a raised ground floor
            if (r.floor > 0 && r.wing.jetty) continue;    // not on the upper floors of a jettied wing
            // The bay uses rows from `fy` up to `fy + 5` (the floor, three rows of glass, then
            // roof and ridge), so rooms with less than six rows of headroom are skipped.
            if (h.ceilY(r) - r.floorY < 6) continue;
            if (!h.chance(h.st.bayWindows)) continue;
            // Sides are tried in `Dir.values()` order, and the first one that fits is used, so
            // each room gets at most one bay.
            for (Dir d : Dir.values()) if (tryBay(h, r, d)) { made++; break; }
        }
    }

    private static boolean tryBay(ProcHouse h, Region r, Dir out) {
        // `exteriorBeyond` is checked first, so a wall that faces another room or wing is rejected
        // before any cells are scanned.
        if (!h.exteriorBeyond(r, out, r.floor)) return false;
        Wing w = r.wing;
        boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
        // `r.r` bounds the room's inside, so the wall is the row or column just past it. A room
        // spanning z 10..16 has its south wall at z 17.
        int line = out == Dir.SOUTH ? r.r.z2() + 1 : out == Dir.NORTH ? r.r.z1() - 1
                : out == Dir.EAST ? r.r.x2() + 1 : r.r.x1() - 1;   // the wall just past the room
        int lo = alongX ? r.r.x1() : r.r.z1(), hi = alongX ? r.r.x2() : r.r.z2();
        // A bay is five wall cells wide, so the room side must be at least five long. `c` then
        // sits in the middle. For x 10..16, `c` is 13 and the bay takes wall cells 11..15.
        if (hi - lo + 1 < 5) return false;
        // Integer division rounds down, so on an even span the centre falls on the lower of the
        // two middle cells.
        int c = (lo + hi) / 2;
        int fy = r.floorY;
        // `s` is +1 or -1, the outward step along the axis that crosses the wall line.
        int s = alongX ? out.dz : out.dx;
        // The whole footprint — five wall cells, three cells out — must be empty and unowned.
        for (int a = c - 2; a <= c + 2; a++) {
            int[] wc = cell(alongX, line, a);
            // Each wall cell must lie on the wing's outer edge and must not already be claimed by
            // another feature in `reservedWall`.
            if (!w.r.onEdge(wc[0], wc[1]) || h.reservedWall.contains(ProcHouse.xz(wc[0], wc[1]))) return false;
            // A bay reaching a corner of the wing would break the corner, so any wall cell at both
            // an x and a z extreme rejects the bay.
            if ((wc[0] == w.r.x1() || wc[0] == w.r.x2()) && (wc[1] == w.r.z1() || wc[1] == w.r.z2())) return false;
            for (int y = fy + 1; y <= fy + 4; y++) {   // the wall must be solid and doorless
                BS b = get(h, wc[0], y, wc[1]);
                if (b == null || b.isAir() || b.id().endsWith("_door")) return false;
            }
            for (int k = 1; k <= 3; k++) {   // the ground outside: free of wings, porch and doors, and empty two deep
                int[] oc = cell(alongX, line + s * k, a);
                // `insideOtherWing` and `inAnyWing` are both checked, so the bay's ground may not
                // fall inside this wing or any other grounded wing.
                if (h.insideOtherWing(w, oc[0], oc[1]) || inAnyWing(h, oc[0], oc[1])) return false;
                if (h.porch != null && h.porch.grow(1).contains(oc[0], oc[1])) return false;
                if (nearDoor(h, oc[0], oc[1], 1)) return false;
                // On the ground floor, clearance starts just above ground level. Upper bays only
                // need two rows below their floor, for brackets.
                int from = r.floor == 0 ? h.G + 1 : fy - 2;
                // The `k <= 2` test means the third row out, which only gets the slab lip, is
                // checked for wings, porch and doors but not for emptiness.
                for (int y = from; y <= fy + 5; y++) if (k <= 2 && !empty(h, oc[0], y, oc[1])) return false;
            }
        }
        // No other opening may sit in the wall right beside the bay.
        for (Region.Opening o : h.openings)
            for (int[] oc : o.cells()) {
                int oa = alongX ? oc[0] : oc[1], ol = alongX ? oc[1] : oc[0];
                // An opening counts as beside the bay when it is in the same wall line, within
                // three cells of the centre (one past the bay's ends), and within three rows of
                // the bay's floor.
                if (ol == line && oa >= c - 3 && oa <= c + 3 && Math.abs(o.floorY() - fy) < 4) return false;
            }

        BS floorB = BS.of(h.floorFor(r));
        String glass = h.st.glass;
        // Timber styles frame the two outer front corners with upright posts. Other styles use the
        // trim block.
        BS frame = BS.of(h.st.post != null ? h.st.post + "[axis=y]" : h.st.trimBlock);
        // Cut the opening in the wall and floor it.
        for (int a = c - 1; a <= c + 1; a++) {
            int[] wc = cell(alongX, line, a);
            // Only the middle three wall cells are opened, three rows high. The outer two stay as
            // wall and meet the glazed side faces.
            for (int y = fy + 1; y <= fy + 3; y++) put(h, wc[0], y, wc[1], BS.AIR);
            // The wall cell itself gets the room's floor, so the room floor continues into the
            // bay.
            put(h, wc[0], fy, wc[1], floorB);
        }
        // The three faces, and a sloped roof over them.
        for (int a = c - 2; a <= c + 2; a++) {
            int[] wc = cell(alongX, line, a);
            h.reservedWall.add(ProcHouse.xz(wc[0], wc[1]));
            for (int k = 1; k <= 2; k++) {
                int[] oc = cell(alongX, line + s * k, a);
                // Bay cells are arranged with `k` 1 as the inner row and `k` 2 as the front. The
                // end columns at `c ± 2` are the sides. Corners get the frame, the inner middle
                // cells get a seat stair facing out with air above, and every other face cell is
                // glazed.
                boolean side = a == c - 2 || a == c + 2;
                boolean front = k == 2;
                // The sides and the front rest on trim, and only the three inner cells carry the
                // room's floor.
                put(h, oc[0], fy, oc[1], side || front ? BS.of(h.st.trimBlock) : floorB);
                for (int y = fy + 1; y <= fy + 3; y++)
                    if (side && front) put(h, oc[0], y, oc[1], frame);
                    else if (!side && !front) put(h, oc[0], y, oc[1],
                            y == fy + 1 ? stair(h.stairMat(), out, false) : BS.AIR);
                    else put(h, oc[0], y, oc[1], glass);
                // roof of the bay: a full block against the wall, a stair on the outer row
                put(h, oc[0], fy + 4, oc[1], k == 1 ? BS.of(h.st.roofBlock) : stair(h.st.roofMat, out.opp(), false));
                // A second stair on the inner row at `fy + 5` raises the back of the bay roof
                // against the wall. It is placed only if that cell is empty.
                if (k == 1) putIfEmpty(h, oc[0], fy + 5, oc[1], stair(h.st.roofMat, out.opp(), false));
                // foundation under a ground-floor bay, brackets under an upper one
                if (r.floor == 0) {
                    // A ground-floor bay is filled down to ground level `G`. The top course takes
                    // the plinth, pluralised when its id ends in "_brick", and the lower courses
                    // take the foundation.
                    for (int y = h.G; y < fy; y++)
                        put(h, oc[0], y, oc[1], BS.of(y == fy - 1
                                ? (h.st.plinth.endsWith("_brick") ? h.st.plinth + "s" : h.st.foundation)
                                : h.st.foundation));
                } else {
                    // An upper bay hangs on brackets placed in the row just below its floor, and
                    // only where that row is still empty.
                    if (empty(h, oc[0], fy - 1, oc[1]))
                        put(h, oc[0], fy - 1, oc[1], stair(bracketMat(h), out.opp(), true));
                }
                // `builtGround` is updated so that later ground passes treat the bay's footprint
                // as built on.
                h.builtGround.add(ProcHouse.xz(oc[0], oc[1]));
            }
            // a slab lip a row past the face
            int[] lip = cell(alongX, line + s * 3, a);
            // A slab one row past the front lip finishes the sloped roof. It uses `putIfEmpty` so
            // it never overwrites something already there.
            putIfEmpty(h, lip[0], fy + 4, lip[1], BS.of(h.st.roofMat + "_slab[type=bottom]"));
        }
        for (int a = c - 1; a <= c + 1; a++)
            for (int k = 1; k <= 2; k++) {
                int[] ic = cell(alongX, line - s * k, a);
                // The two rows inside the room behind the opening are added to `keepClear`, so
                // later furnishing leaves the path to the bay seat open.
                r.keepClear.add(new int[]{ic[0], ic[1]});
            }
        return true;
    }

    /** Build the decided jetties: on both sides, the upper floors' wall cells that may move
     *  are shifted one cell out, with brackets under the overhang and the run ends closed. */
    static void jetties(ProcHouse h) {
        for (Wing w : h.wings) {
            if (!w.jetty || w.kind != Wing.Kind.BLOCK || w.underground || w.floors < 2) continue;
            // The overhang starts at the floor above the wing's first floor, so the first storey
            // keeps its wall line.
            int y1 = h.floorY(w, w.firstFloor + 1);   // first overhung floor
            int y2 = h.topY(w);                       // top of the walls
            // Both sides perpendicular to `dirV`, given by sign -1 and +1, are shifted out. The
            // gable ends are never shifted.
            for (int sgn : new int[]{-1, 1}) jettySide(h, w, ProcBuilder.dirV(w, sgn), y1, y2);
        }
    }

    /** True when {@code y} is the floor level of one of {@code w}'s upper floors. */
    private static boolean floorLine(ProcHouse h, Wing w, int y) {
        // Only upper floors count. The first floor is not in the loop, so its slab is never
        // treated as a floor line here.
        for (int f = w.firstFloor + 1; f <= w.lastFloor(); f++) if (h.floorY(w, f) == y) return true;
        return false;
    }

    /** True when a door stands in the cell or one of its four neighbours. */
    private static boolean doorNear(ProcHouse h, int x, int y, int z) {
        // The offsets cover the cell itself and its four horizontal neighbours at the same height.
        for (int[] d : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            BS b = get(h, x + d[0], y, z + d[1]);
            if (b != null && b.id().endsWith("_door")) return true;
        }
        return false;
    }

    private static void jettySide(ProcHouse h, Wing w, Dir out, int y1, int y2) {
        boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
        // `line` is the wall line before any shift. After the shift, moved walls stand one step
        // beyond it.
        int line = edge(w, out);                         // the lower walls' face line
        int a1 = alongX ? w.r.x1() : w.r.z1(), a2 = alongX ? w.r.x2() : w.r.z2();
        // `moved` records which columns were actually shifted, so the end-closing step only fills
        // beside corners whose neighbour moved.
        boolean[] moved = new boolean[a2 - a1 + 1];
        String bracket = bracketMat(h);
        // Which cells may move out (corners stay).
        boolean[] ok = new boolean[a2 - a1 + 1];
        // Indices `a1` and `a2` are never set, so both corner columns stay false and never move.
        for (int a = a1 + 1; a <= a2 - 1; a++) ok[a - a1] = mayJetty(h, w, alongX, line, out, a, y1, y2);
        // In edition 2, a column that holds glass or panes joins itself to both neighbours. A run
        // such as 2..4 around a pane at 3 must be allowed in full to move. Runs touching a corner
        // column always drop out, because the corners are false.
        if (h.edition2()) {
            // Runs joined by glazing move out only as a whole.
            int from = a1;
            for (int a = a1; a <= a2; a++) {
                // A run ends at `a` when neither `a` nor `a+1` is glazed, or at the last column.
                // `from..a` is then that run.
                if (a >= a2 || !glazed(h, alongX, line, a, y1, y2) && !glazed(h, alongX, line, a + 1, y1, y2)) {
                    boolean all = true;
                    for (int k = from; k <= a; k++) all &= ok[k - a1];
                    if (!all) for (int k = from; k <= a; k++) ok[k - a1] = false;
                    from = a + 1;
                }
            }
        }
        for (int a = a1 + 1; a <= a2 - 1; a++) {
            if (!ok[a - a1]) continue;
            int[] wc = cell(alongX, line, a);
            int x = wc[0], z = wc[1];
            // `ox, oz` is where the wall goes, and `px, pz` is one step further out, where any
            // decoration that sat on the old face is moved.
            int ox = x + out.dx, oz = z + out.dz, px = ox + out.dx, pz = oz + out.dz;   // new face, one beyond
            for (int y = y1; y <= y2; y++) {
                BS wb = get(h, x, y, z);
                // decoration on the old face moves out with the wall
                BS o1 = get(h, ox, y, oz);
                // Decoration is moved only into an empty cell. Otherwise the wall block written
                // next overwrites it.
                if (decoration(o1) && empty(h, px, y, pz)) put(h, px, y, pz, o1);
                put(h, ox, y, oz, wb);              // the wall block moves out
                // The top row keeps its original block, because the roof or wall plate above rests
                // on the old line.
                if (y == y2) continue;              // the top row stays
                if (floorLine(h, w, y))             // floor rows get floor
                    put(h, x, y, z, BS.of(h.st.floor));
                else {                              // elsewhere keep a partition that meets the wall, else open up
                    // `in` is the cell one step inward. A full, non-glass block there is an
                    // interior partition reaching the wall, so it is extended one cell to meet the
                    // moved face.
                    BS in = get(h, x - out.dx, y, z - out.dz);
                    // Glass is excluded so that inner windows do not leave a stray block in the
                    // gap where the old wall stood.
                    boolean partitionEnd = in != null && !in.isAir() && BlockInfo.isFull(in)
                            && !in.id().contains("glass");
                    put(h, x, y, z, partitionEnd ? in : BS.AIR);
                }
            }
            // bracket under the overhang
            if (empty(h, ox, y1 - 1, oz))
                put(h, ox, y1 - 1, oz, stair(bracket, out.opp(), true));
            moved[a - a1] = true;
        }
        // Close the ends: where the bay next to a corner moved, fill the cell beside it.
        for (int a : new int[]{a1, a2}) {
            // For corner `a1` the neighbour is `a1 + 1`, and for `a2` it is `a2 - 1`. If that
            // neighbour did not move, the corner needs no filling.
            int n = a == a1 ? a1 + 1 : a2 - 1;   // the bay next to the corner
            if (n < a1 || n > a2 || !moved[n - a1]) continue;
            int[] cc = cell(alongX, line, a);
            int ox = cc[0] + out.dx, oz = cc[1] + out.dz;
            // A wing that butts against the corner already closes it, so nothing is copied there.
            if (inAnyWing(h, ox, oz)) continue;             // a butting building covers it
            for (int y = y1; y <= y2; y++) {
                BS o1 = get(h, ox, y, oz);
                // Air, decoration and roof cells are overwritten with the corner column's block.
                // Any other block is kept.
                if (o1 == null || o1.isAir() || decoration(o1) || h.roofCells.contains(ProcHouse.xyz(ox, y, oz)))
                    put(h, ox, y, oz, get(h, cc[0], y, cc[1]));
            }
            // The corner fill also gets a bracket underneath, so the ends of the overhang look
            // supported like the inner columns.
            if (empty(h, ox, y1 - 1, oz))
                put(h, ox, y1 - 1, oz, stair(bracket, out.opp(), true));
        }
    }

    /** May the wall column at {@code a} move out one cell? Not when its wall is reserved,
     *  another wing or the porch is in the way, the column has gaps or doors beside it, or
     *  the cell outside holds anything but decoration or roof. */
    private static boolean mayJetty(ProcHouse h, Wing w, boolean alongX, int line, Dir out, int a,
                                    int y1, int y2) {
        int[] wc = cell(alongX, line, a);
        int x = wc[0], z = wc[1], ox = x + out.dx, oz = z + out.dz;
        int px = ox + out.dx, pz = oz + out.dz;   // the new face cell and the one beyond it
        // Walls claimed by bays or other features in `reservedWall` are left alone.
        if (h.reservedWall.contains(ProcHouse.xz(x, z))) return false;
        // Both the new face cell and the one beyond it must stay clear of other wings, so the
        // decoration shifted outward never ends up inside a neighbour.
        if (h.insideOtherWing(w, ox, oz) || h.insideOtherWing(w, px, pz)) return false;
        if (h.porch != null && h.porch.grow(1).contains(ox, oz)) return false;
        for (int y = y1; y <= y2; y++) {
            BS wb = get(h, x, y, z), o1 = get(h, ox, y, oz);
            // Any air in the wall column, such as a window or door gap, stops the column from
            // moving. A window would otherwise be left hanging open.
            if (wb == null || wb.isAir()) return false;                          // an opening in the wall
            // A door in this cell or beside it at any row in the range blocks the move, so door
            // frames stay intact.
            if (doorNear(h, x, y, z)) return false;
            // Something other than decoration or roof standing outside blocks the move, because
            // the wall would overwrite it.
            if (o1 != null && !o1.isAir() && !decoration(o1)                     // something stands outside
                    && !h.roofCells.contains(ProcHouse.xyz(ox, y, oz))) return false;
        }
        return true;
    }

    private static boolean glazed(ProcHouse h, boolean alongX, int line, int a, int y1, int y2) {
        int[] wc = cell(alongX, line, a);
        // `isPaneLike` marks the column as glazed if any row between `y1` and `y2` holds glass or
        // a pane.
        for (int y = y1; y <= y2; y++) if (BlockInfo.isPaneLike(get(h, wc[0], y, wc[1]))) return true;
        return false;
    }

    // --- balconies: build the planned decks ---------------------------------------------

    static void balconies(ProcHouse h) {
        // Plans are built in the order `planBalconies` added them. An earlier deck becomes an
        // obstacle for later ones through `inAnyWing` or block checks.
        for (Balcony b : h.balconyPlans) buildBalcony(h, b);
    }

    private static void buildBalcony(ProcHouse h, Balcony b) {
        Wing w = b.w();
        Dir out = b.side();
        boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
        int s = alongX ? out.dz : out.dx;             // unit step outward
        int line = edge(w, out);                      // the facade line
        // The deck's floor is the floor level of the planned floor on this wing, the same level
        // where the planner put the door.
        int deckY = h.floorY(b.w(), b.f());
        int a1 = alongX ? w.r.x1() : w.r.z1(), a2 = alongX ? w.r.x2() : w.r.z2();
        // The door the planner opened onto the deck.
        Region.Opening door = null;
        // A door with no `b()` faces outward. Matching side and floor level finds the door opened
        // for this deck. If several match, the last one is used.
        for (Region.Opening o : b.room().openings)
            if (o.b() == null && o.dir() == out && o.floorY() == deckY) door = o;
        // A plan with no matching door (for example, one that later work removed) is skipped.
        if (door == null) return;
        int doorA = alongX ? door.x() : door.z();
        // Decks stand two cells out from the facade everywhere, including the corner returns.
        int depth = 2;
        // The deck runs along the facade as far as it is free on both sides of the door,
        // and returns along the side faces where it reaches a corner.
        int lo = a1 - 1, hi = a2 + 1;
        // The `free` array covers one column past each end of the facade, so a deck can reach past
        // a corner and continue around it.
        boolean[] free = new boolean[hi - lo + 1];
        for (int a = lo; a <= hi; a++) free[a - lo] = deckFree(h, w, alongX, line, s, a, deckY, depth);
        // If the column in front of the door is blocked, the doorway is filled with glass in both
        // its rows, so no door opens onto nothing.
        if (!free[doorA - lo]) {
            // no room for a deck: glaze the door opening instead
            for (int[] dc : door.cells()) {
                put(h, dc[0], deckY + 1, dc[1], h.st.glass);
                put(h, dc[0], deckY + 2, dc[1], h.st.glass);
            }
            return;
        }
        // The run grows outward from the door in both directions while columns stay free. A
        // blocked column stops the run on that side.
        int from = doorA, to = doorA;
        while (from - 1 >= lo && free[from - 1 - lo]) from--;
        while (to + 1 <= hi && free[to + 1 - lo]) to++;
        // Deck cells are kept as xz keys in a set, so return cells and facade cells overlapping at
        // the corner are stored only once.
        Set<Long> deck = new HashSet<>();
        for (int a = from; a <= to; a++)
            for (int k = 1; k <= depth; k++) {
                int[] c = cell(alongX, line + s * k, a);
                deck.add(ProcHouse.xz(c[0], c[1]));
            }
        // `end` -1 is the low end of the run and +1 the high end. A return is only added when the
        // run reached the column just past the wing's corner.
        for (int end : new int[]{-1, 1}) {               // run ends past a corner return along the other face
            // `corner` is the column just past the wing's extent; the deck reaches it only if
            // `free` held there.
            int corner = end < 0 ? a1 - 1 : a2 + 1;
            // This uses `from` for the low end and `to` for the high end.
            if ((end < 0 ? from : to) != corner) continue;
            Dir side = end < 0 ? (alongX ? Dir.WEST : Dir.NORTH) : (alongX ? Dir.EAST : Dir.SOUTH);
            int sideLine = edge(w, side);
            int ss = alongX ? side.dx : side.dz;         // outward step on the side face
            // The return runs along the side face for at most five cells, and at most the wing's
            // depth minus three, so a short wing gets a short return or none.
            int len = Math.min(5, (alongX ? w.r.d() : w.r.w()) - 3);
            for (int i = 0; i < len; i++) {
                // `along` starts on the facade line and steps inward, away from `out`. The return
                // grows back along the side wall from the corner.
                int along = line - s * i;
                boolean ok = true;
                for (int k = 1; k <= depth && ok; k++) {
                    int[] c = alongX ? new int[]{sideLine + ss * k, along} : new int[]{along, sideLine + ss * k};
                    if (!columnFree(h, w, c[0], c[1], deckY)) ok = false;
                }
                // The return stops at the first blocked cell. Cells after a gap are never added.
                if (!ok) break;
                for (int k = 1; k <= depth; k++) {
                    int[] c = alongX ? new int[]{sideLine + ss * k, along} : new int[]{along, sideLine + ss * k};
                    deck.add(ProcHouse.xz(c[0], c[1]));
                }
            }
        }
        // The deck is made of planks of the style's slab wood, whatever the walls are made of.
        BS plank = BS.of(h.st.slabWood + "_planks");
        // The two stone styles named here get solid wall-block railings. All other styles use the
        // fence material.
        boolean stone = h.st.id == StyleId.MOUNTAIN_KEEP || h.st.id == StyleId.DESERT_OASIS;
        BS rail = BS.of(stone ? h.st.wallBlock : h.st.fence);
        String bracket = bracketMat(h);
        List<int[]> corners = new ArrayList<>();
        // Iteration follows `HashSet` order, so rails and brackets may be placed in any order.
        // Each cell's result depends only on the deck set and the wings, not on cells visited
        // before it.
        for (long key : deck) {
            // Keys from `ProcHouse.xz` are unpacked with x in the upper 32 bits and z in the lower
            // 32.
            int x = (int) (key >> 32), z = (int) key;
            put(h, x, deckY, z, plank);
            // no stair may stand on the deck
            BS above = get(h, x, deckY + 1, z);
            if (above != null && BlockInfo.isStairs(above)) put(h, x, deckY + 1, z, BS.AIR);
            // railings on every cell with an edge open to the air; edges against the house stay open
            int openSides = 0;
            // A neighbour counts as open only if it is neither another deck cell nor inside a
            // wing. Sides facing the house stay without rails.
            for (Dir d : Dir.values()) {
                int nx = x + d.dx, nz = z + d.dz;
                // A cell on a straight edge has one open side and gets a rail. An outer corner
                // cell has two or more and is also added to `corners`.
                if (!deck.contains(ProcHouse.xz(nx, nz)) && !inAnyWing(h, nx, nz)) openSides++;
            }
            if (openSides > 0 && empty(h, x, deckY + 1, z)) put(h, x, deckY + 1, z, rail);
            // Corner cells collected here later get a light and, on first-floor decks, a post down
            // to the ground.
            if (openSides >= 2) corners.add(new int[]{x, z});
            // brackets under cells against the house and under every third cell elsewhere
            boolean againstWall = false;
            for (Dir d : Dir.values())
                if (inAnyWing(h, x + d.dx, z + d.dz)) { againstWall = true; }
            // Brackets go under every cell touching the house, and elsewhere under cells where `(x
            // + z)` is a multiple of three. For example, cells (4,5) and (6,6) get one and (5,5)
            // does not.
            if (empty(h, x, deckY - 1, z) && (againstWall || (x + z) % 3 == 0)) {
                Dir toWall = out.opp();
                // If several sides touch a wing, the last one in `Dir` order sets the bracket's
                // facing.
                for (Dir d : Dir.values()) if (inAnyWing(h, x + d.dx, z + d.dz)) toWall = d;
                // Cells away from the wall face the bracket toward the side where the deck
                // continues on one side but not the other, so it leans back under the deck.
                if (!againstWall) for (Dir d : Dir.values())
                    if (deck.contains(ProcHouse.xz(x + d.dx, z + d.dz))
                            && !deck.contains(ProcHouse.xz(x - d.dx, z - d.dz))) toWall = d;
                put(h, x, deckY - 1, z, stair(bracket, toWall, true));
            }
        }
        // Light placement also requires the cell at `deckY + 1` to be the railing. A corner whose
        // rail was not placed because something stood there gets no light.
        for (int[] c : corners) {
            // a light on the rail at each corner
            if (empty(h, c[0], deckY + 2, c[1]) && get(h, c[0], deckY + 1, c[1]) != null
                    && get(h, c[0], deckY + 1, c[1]).equals(rail))
                put(h, c[0], deckY + 2, c[1], h.st.light);
            // first-floor decks are short enough for a post to the ground
            if (b.f() == 1 && !nearDoor(h, c[0], c[1], 2)) {
                // The column from ground to deck may hold only air or stairs. A stair does not
                // block, and is overwritten by the post.
                boolean clear = true;
                // The post fills from `G + 1` up to just below the deck floor.
                for (int y = h.G + 1; y < deckY && clear; y++) {
                    BS bb = get(h, c[0], y, c[1]);
                    // A null block from `get` counts as clear, the same as air.
                    if (bb != null && !bb.isAir() && !BlockInfo.isStairs(bb)) clear = false;
                }
                if (clear) {
                    BS post = BS.of(h.st.post != null ? h.st.post + "[axis=y]" : h.st.fence);
                    for (int y = h.G + 1; y < deckY; y++) put(h, c[0], y, c[1], post);
                    h.builtGround.add(ProcHouse.xz(c[0], c[1]));
                }
            }
        }
    }

    /** True when every cell of the deck's depth at {@code a} is a free column. */
    private static boolean deckFree(ProcHouse h, Wing w, boolean alongX, int line, int s, int a,
                                    int deckY, int depth) {
        // Every row of the deck's depth at column `a` must be free; one blocked cell makes the
        // whole column unusable.
        for (int k = 1; k <= depth; k++) {
            int[] c = cell(alongX, line + s * k, a);
            if (!columnFree(h, w, c[0], c[1], deckY)) return false;
        }
        return true;
    }

    private static boolean columnFree(ProcHouse h, Wing w, int x, int z, int deckY) {
        // The plot's outer ring is off limits, like in `sideFree`.
        if (x < 1 || z < 1 || x >= h.LX - 1 || z >= h.LZ - 1) return false;
        if (inAnyWing(h, x, z)) return false;
        if (h.porch != null && h.porch.grow(1).contains(x, z)) return false;
        // the deck height and the headroom above it must hold nothing that is not air or decor
        for (int y = deckY - 1; y <= deckY + 2; y++) {
            // The rows checked run from one below the deck (where brackets go) to two above it
            // (the rail and its light).
            BS b = get(h, x, y, z);
            if (b == null || b.isAir() || decoration(b)) continue;
            return false;
        }
        return true;
    }

    // --- wall-gables ------------------------------------------------------------------

    private static boolean pitched(Wing w) {
        // Flat and dome roofs, and underground wings, have no eaves or gables, so all eave and
        // gable detail skips them.
        return w.roof != null && w.roof != Style.RoofKind.FLAT && w.roof != Style.RoofKind.DOME && !w.underground;
    }

    /**
     * Hip, pyramid, bell and low-hip roofs slope down to every side and have no gable end. Gabled
     * roofs are the pitched ones not listed here.
     */
    private static boolean hipped(Wing w) {
        return w.roof == Style.RoofKind.HIP || w.roof == Style.RoofKind.PYRAMID
                || w.roof == Style.RoofKind.BELL || w.roof == Style.RoofKind.LOW_HIP;
    }

    /** The lowest roof board of the first roof run found scanning down column (x,z) from
     *  {@code top + 1} to {@code top - 6}. */
    private static int eaveAt(ProcHouse h, int x, int z, int top) {
        // The scan checks eight rows, from one above the wall top down to six below, to catch
        // eaves that hang past the wall.
        for (int y = top + 1; y >= top - 6; y--) {
            if (h.roofCells.contains(ProcHouse.xyz(x, y, z)) && !empty(h, x, y, z)) {
                int yy = y;
                while (h.roofCells.contains(ProcHouse.xyz(x, yy - 1, z)) && !empty(h, x, yy - 1, z)) yy--;
                // After finding a roof board, the loop follows the contiguous roof cells downward
                // and returns the lowest one, which is the eave's outer edge.
                return yy;
            }
        }
        // `Integer.MIN_VALUE` means no roof in that column. Callers test for it and skip the
        // column.
        return Integer.MIN_VALUE;
    }

    /** Roof detail: wall-gables on gabled block wings, then for pitched wings brackets and
     *  flared slabs along the eaves, roof bands, gable-end windows and dormers. */
    static void roofDetail(ProcHouse h) {
        // Every wing uses the same bracket material, so eave brackets match the jetty and balcony
        // brackets.
        String bracket = bracketMat(h);
        // Wall-gables first, on every gabled block wing.
        for (Wing w : h.wings)
            if (w.kind == Wing.Kind.BLOCK && pitched(w) && !hipped(w) && h.st.wallGables > 0)
                wallGables(h, w, h.topY(w));
        // This loop runs after every wall-gable is done, so the eave checks below see gable roof
        // cells already in `roofCells`.
        for (Wing w : h.wings) {
            // Round towers are skipped because the straight-line eave logic does not fit them.
            if (!pitched(w) || (w.kind == Wing.Kind.TOWER && w.round)) continue;
            int top = h.topY(w);
            // Eave detail rides the eaves actually built — every side of a hip, the two long
            // sides of a gabled roof.
            List<Dir> eaveSides = new ArrayList<>();
            // Hipped roofs have eaves on all four sides, and gabled roofs only on the two
            // `eaveDir` sides. Gable ends get windows instead.
            if (hipped(w)) eaveSides.addAll(List.of(Dir.values()));
            else { eaveSides.add(ProcBuilder.eaveDir(w, 1)); eaveSides.add(ProcBuilder.eaveDir(w, -1)); }
            for (Dir out : eaveSides) {
                boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
                int line = edge(w, out);
                int s = alongX ? out.dz : out.dx;
                int a1 = alongX ? w.r.x1() : w.r.z1(), a2 = alongX ? w.r.x2() : w.r.z2();
                // The scan runs two columns past each end of the wall, to decorate the overhang at
                // the corners.
                for (int a = a1 - 2; a <= a2 + 2; a++) {
                    // `wallK` is 0 when the face itself is solid below the eave, and 1 when a
                    // jettied wing's shifted face stands one out. -1 means neither, so brackets
                    // are not placed.
                    int wallK = -1;   // the wall row under the eave: the face, or the jettied face one out
                    for (int k = 1; k >= 0; k--) {
                        int[] c = cell(alongX, line + s * k, a);
                        BS b = get(h, c[0], top - 1, c[1]);
                        // Row 1 is tested first, and it only counts on a jettied wing. An
                        // unjettied wing therefore never treats something standing outside as its
                        // wall.
                        if (b != null && BlockInfo.isFull(b) && (k == 0 || w.jetty)) { wallK = k; break; }
                    }
                    // Even when `wallK` is -1, `Math.max` moves `e` one step out from the face
                    // line, so flared slabs can still go on the overhang past the wall's ends.
                    int[] e = cell(alongX, line + s * (Math.max(0, wallK) + 1), a);  // one out from the wall
                    // Columns inside another wing are skipped, so eave detail stops where wings
                    // meet.
                    if (h.insideOtherWing(w, e[0], e[1])) continue;
                    int ye = eaveAt(h, e[0], e[1], top);
                    if (ye == Integer.MIN_VALUE) continue;
                    // `inner` excludes the end columns `a1` and `a2`, so brackets only go between
                    // the corners.
                    boolean inner = a > a1 && a < a2;
                    if (h.st.brackets && wallK >= 0) {
                        // Every third column gets a bracket, starting one in from `a1`. With `a1`
                        // 4 that is 5, 8, 11 and so on. The wall under the bracket must be a full
                        // block at that height.
                        if (inner && Math.floorMod(a - a1, 3) == 1 && empty(h, e[0], ye - 1, e[1])
                                && BlockInfo.isFull(get(h, cell(alongX, line + s * wallK, a)[0], ye - 1,
                                        cell(alongX, line + s * wallK, a)[1])))
                            put(h, e[0], ye - 1, e[1], stair(bracket, out.opp(), true));
                    }
                    if (h.st.flaredEaves) {   // a slab flaring the eave one row further out
                        // The flare slab sits two rows out from the wall, one past the bracket
                        // column, at the eave's own height.
                        int[] f = cell(alongX, line + s * (Math.max(0, wallK) + 2), a);
                        // The `G + 3` limit keeps flare slabs off eaves that come down near the
                        // ground.
                        if (empty(h, f[0], ye, f[1]) && !inAnyWing(h, f[0], f[1]) && ye > h.G + 3)
                            put(h, f[0], ye, f[1], BS.of(roofMat(h, w) + "_slab[type=bottom]"));
                    }
                }
            }
            // Whimsical styles: acacia bands across the roof stairs.
            if (h.st.whimsy >= 2) roofBands(h, w, top);
            // Gable windows and dormers only on gabled, non-tower wings.
            if (!hipped(w) && w.kind != Wing.Kind.TOWER) gableWindows(h, w, top);
            // Dormers come after the gable windows, and always after every wall-gable, so
            // `gableCols` is complete before any dormer checks it.
            if (w.kind != Wing.Kind.TOWER && h.st.dormers > 0 && !hipped(w)) dormers(h, w, top);
        }
    }

    /** The roof material a wing actually wears: its own, unless the config chose one for the
     *  whole house. */
    private static String roofMat(ProcHouse h, Wing w) {
        // A house-wide roof choice in the config overrides each wing's own material. Only
        // `Materials.Roof.DEFAULT` lets the wing's material show.
        return w.roofMat != null && h.cfg.roof == Materials.Roof.DEFAULT ? w.roofMat : h.st.roofMat;
    }

    private static String roofBlock(ProcHouse h, Wing w) {
        return w.roofBlock != null && h.cfg.roof == Materials.Roof.DEFAULT ? w.roofBlock : h.st.roofBlock;
    }

    /** Topmost roof board in the column (x, z) between rows {@code lo} and {@code hi}. */
    private static int roofTop(ProcHouse h, int x, int z, int lo, int hi) {
        // The scan goes downward from `hi`, so the first roof board found is the highest in that
        // range.
        for (int y = hi; y >= lo; y--)
            if (h.roofCells.contains(ProcHouse.xyz(x, y, z)) && !empty(h, x, y, z)) return y;
        return Integer.MIN_VALUE;
    }

    /** Wall-gables for one wing: small gables rising out of each eave wall, by the style's
     *  chance. The front wall gets one over its entry bay (and, for strong styles on long
     *  walls, two more); other walls get one to a few spread along. Each gable tries
     *  steeper and wider shapes first and falls back to smaller ones. */
    private static void wallGables(ProcHouse h, Wing w, int top) {
        // Wings shorter than 13 along their length, or narrower than 9 across, get no wall-gables
        // at all.
        if (w.longLen() < 13 || w.crossLen() < 9) return;
        for (int sgn : new int[]{1, -1}) {
            Dir out = ProcBuilder.eaveDir(w, sgn);
            // the entrance wall with a bay gets a better chance
            boolean front = w == h.stairWing && out == h.frontDir(w) && w.bay != Wing.BayPos.NONE;
            // The front wall with a bay gets the style's chance plus 0.3, capped at 1.0. A style
            // chance of 0.8 therefore becomes certain there.
            if (!h.chance(front ? Math.min(1.0, h.st.wallGables + 0.3) : h.st.wallGables)) continue;
            boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
            int s = alongX ? out.dz : out.dx;
            int line = edge(w, out);
            int a1 = alongX ? w.r.x1() : w.r.z1(), a2 = alongX ? w.r.x2() : w.r.z2();
            // `faceRow` normally matches the wall line. A jettied wing's upper face stands one
            // step out, which the mid-wall probe below detects.
            int faceRow = line;                                    // the wall row the gable stands on
            int[] probe = cell(alongX, line + s, (a1 + a2) / 2);
            // The probe checks only the middle column, so the whole gable stands on the jettied
            // face or none of it does.
            if (w.jetty && BlockInfo.isFull(get(h, probe[0], top - 1, probe[1])))
                faceRow = line + s;
            // Walls 30 or longer get gables seven wide (half width 3), and shorter walls five
            // wide.
            int hw = w.longLen() >= 30 ? 3 : 2;                    // half width

            List<Integer> centres = new ArrayList<>();
            // The front gable is centred over the entry bay given by `bayRange`. Long walls of
            // strong styles add two more, each a fifth of the way in from an end.
            if (front) {
                int[] b = h.bayRange(w);
                centres.add((b[0] + b[1]) / 2);
                // long walls of strong styles get a gable to each side as well
                if (a2 - a1 >= h.st.gableRowMin && h.st.wallGables >= 0.8) {
                    // For example, with `a1` 0 and `a2` 30 the two extra centres fall at 7 and 23.
                    centres.add(a1 + (a2 - a1) / 5 + 1);
                    centres.add(a2 - (a2 - a1) / 5 - 1);
                }
            } else {
                // Without edition 2, a wall gets one gable, or two when its span is 32 or more. A
                // span of 40 puts them at `a1 + 13` and `a1 + 26`.
                int n = Math.max(1, Math.min(2, (a2 - a1) / 16));
                // Edition 2 uses a separate generator per wing and side (stream 320 + 2 × wing
                // index, +1 for the positive side), so these draws do not shift the shared random
                // stream.
                Random v = h.edition2() ? h.stream(320 + h.wings.indexOf(w) * 2 + (sgn > 0 ? 1 : 0)) : null;
                // In edition 2 the count is drawn from 1 up to the span divided by 12, at most
                // three, and each centre is moved by up to two columns.
                if (v != null) n = ProcBuilder.rnd(v, 1, Math.max(1, Math.min(3, (a2 - a1) / 12)));
                for (int i = 0; i < n; i++)
                    centres.add(a1 + (a2 - a1) * (i + 1) / (n + 1) + (v != null ? ProcBuilder.rnd(v, -2, 2) : 0));
            }
            // {pitch, half width} shapes, tried in order; styles with a steeper cross-gable pitch
            // try that first.
            int[][] tries = {{2, hw}, {2, hw - 1}, {1, hw}, {1, hw - 1}};
            // If a style's cross-gable pitch is steeper than 2, that pitch is tried first at both
            // widths before falling back to the standard shapes.
            if (h.st.crossGablePitch > 2) {
                int p = h.st.crossGablePitch;
                tries = new int[][]{{p, hw}, {p, hw - 1}, {2, hw}, {2, hw - 1}, {1, hw}, {1, hw - 1}};
            }
            // For each centre the shapes are tried in order until one is built. A shape must leave
            // two columns of plain wall beyond its edge on each side. With `hw` 2, the `hw - 1`
            // shapes are never tried.
            for (int c : centres)
                for (int[] t : tries)
                    if (t[1] >= 2 && c - t[1] - 2 > a1 && c + t[1] + 2 < a2
                            && wallGable(h, w, alongX, s, out, faceRow, c, t[1], t[0], top)) break;
        }
    }

    /**
     * Prints only when the generator's `DEBUG` flag is set. Otherwise the message string is built
     * but not printed.
     */
    private static void debug(String msg) {
        if (ProcGenerator.DEBUG) System.out.println("   [exterior] " + msg);
    }

    /** One wall-gable centred at {@code a}, half width {@code hw}, rising {@code pm} rows per
     *  column to its apex. Its rows run inward from the face until the main roof reaches the
     *  apex; if a row has no roof, the roof never gets that high, another wing is in the way or
     *  anything but roof stands in the space, nothing is built. Returns whether it was built. */
    private static boolean wallGable(ProcHouse h, Wing w, boolean alongX, int s, Dir out,
                                     int faceRow, int a, int hw, int pm, int top) {
        // The message is always built, even when nothing is printed.
        debug("wall gable " + w.name + " " + out + " at " + a + " hw=" + hw + " pitch=" + pm);
        // `yb` is the first row above the wall top. Every gable row height is counted from there.
        int yb = top + 1;
        // The apex rises `pm` rows for each column of half width. With `hw` 3 and `pm` 2 it sits
        // at `top + 7`.
        int apex = yb + hw * pm;
        Dir alongPlus = alongX ? Dir.EAST : Dir.SOUTH;
        String mat = roofMat(h, w);
        String block = roofBlock(h, w);
        String gable = w.gable != null ? w.gable : h.st.gable;
        BS gableB = BS.of(gable.endsWith("_log") ? gable + "[axis=y]" : gable);

        // Rows inward from the face, each with the roof surface it meets, until the roof
        // reaches the apex.
        List<Integer> rows = new ArrayList<>(), surfs = new ArrayList<>();
        // At most fourteen rows inward are tried. A roof that has not reached the apex by then
        // means the gable is not built.
        for (int j = 0; j < 14; j++) {
            int r = faceRow - s * j;
            int[] c = cell(alongX, r, a);
            int surf = roofTop(h, c[0], c[1], top - 3, apex + 6);
            // Only the face row (`j` 0) may lack a roof board. Any inner row without one means the
            // slope is broken there and the gable is abandoned.
            if (j > 0 && surf == Integer.MIN_VALUE) { debug(" no roof on row " + j); return false; }
            rows.add(r);
            // The face row's surface is taken as the wall top, because the gable wall rises
            // directly from there.
            surfs.add(j == 0 ? top : surf);
            // The search stops at the first row where the main roof reaches the apex. The gable's
            // roof dies into the main slope there.
            if (j > 0 && surf >= apex) break;
        }
        // A gable needs the face row plus at least one roof row, and the last roof row must reach
        // the apex. Otherwise it would leave a gap against the main roof.
        if (rows.size() < 2 || surfs.get(surfs.size() - 1) < apex) { debug(" never meets the roof " + surfs + " apex=" + apex); return false; }

        // Clearance, one row out and one column wider included: only our own roof may stand there.
        for (int i = -1; i < rows.size(); i++) {
            // Row index -1 is the row one step out from the face, where the gable's front eave
            // goes. It is checked against the wall top like the face row.
            int r = i < 0 ? faceRow + s : rows.get(i), sf = i <= 0 ? top : surfs.get(i);
            for (int da = -hw - 1; da <= hw + 1; da++) {
                int[] c = cell(alongX, r, a + da);
                if (h.insideOtherWing(w, c[0], c[1])) { debug(" other wing at row " + i); return false; }
                for (int y = sf + 1; y <= apex + 1; y++) {
                    BS b = get(h, c[0], y, c[1]);
                    // Air, null and this house's own roof cells may be overwritten. Anything else
                    // above the surface blocks the gable.
                    if (b == null || b.isAir() || h.roofCells.contains(ProcHouse.xyz(c[0], y, c[1]))) continue;
                    debug(" blocked by " + b + " row " + i + " da " + da + " y " + y);
                    return false;
                }
            }
        }

        // The gable wall on the face row, with posts beside the centre on timber styles.
        for (int da = -hw; da <= hw; da++) {
            int[] c = cell(alongX, faceRow, a + da);
            // Column height falls by `pm` per column away from the centre. With `hw` 2 and `pm` 2,
            // columns at `da` 0, ±1 and ±2 reach `yb + 4`, `yb + 2` and `yb`.
            int hm = yb + (hw - Math.abs(da)) * pm;
            // Timber styles set posts in the columns next to the gable's outer edges, and only on
            // gables at least five wide.
            boolean post = h.st.post != null && Math.abs(da) == hw - 1 && hw >= 2;
            for (int y = top + 1; y < hm; y++)
                put(h, c[0], y, c[1], post ? BS.of(h.st.post + "[axis=y]") : gableB);
            // a beam along the foot of the gable
            if (h.st.beam != null && Math.abs(da) < hw)
                put(h, c[0], top + 1, c[1], BS.of(h.st.beam + "[axis=" + (alongX ? 'x' : 'z') + "]"));
        }
        // A window in the gable, with a sill outside and a hanging light under the peak when there's height.
        int wy1 = top + 2, wy2 = Math.min(apex - 2, top + 4);
        // The window needs `wy2 >= wy1`. A gable with `hw` 2 and `pm` 1 has its apex at `top + 3`,
        // so `wy2` is `top + 1` and no window is cut.
        if (wy2 >= wy1) {
            // Gables seven wide get a three-wide window, and narrower ones a single column.
            int ww = hw >= 3 ? 1 : 0;
            for (int da = -ww; da <= ww; da++) {
                int[] c = cell(alongX, faceRow, a + da);
                for (int y = wy1; y <= wy2; y++) put(h, c[0], y, c[1], h.st.glass);
                int[] o = cell(alongX, faceRow + s, a + da);
                putIfEmpty(h, o[0], wy1 - 1, o[1], stair(h.st.trim, out.opp(), true));
            }
            int[] lamp = cell(alongX, faceRow + s, a);
            // The lamp hangs under the peak on the outside row, and only when at least one empty
            // row is left between the window top and the lamp.
            if (empty(h, lamp[0], apex - 1, lamp[1]) && wy2 + 1 < apex - 1)
                put(h, lamp[0], apex - 1, lamp[1], BS.of(h.st.light + "[hanging=true]"));
        }
        // Fill under the gable's roof on the inner rows, down to the main roof.
        for (int i = 1; i < rows.size(); i++) {
            // Inner rows are filled from just above the main roof surface up to the gable's slope,
            // so no hollow is left under the gable roof.
            int r = rows.get(i), sf = surfs.get(i);
            for (int da = -hw; da <= hw; da++) {
                int hm = yb + (hw - Math.abs(da)) * pm;
                int[] c = cell(alongX, r, a + da);
                for (int y = sf + 1; y < hm; y++) put(h, c[0], y, c[1], gableB);
            }
        }
        // The gable's roof: stairs down each side, full blocks on the ridge.
        for (int i = -1; i < rows.size(); i++) {
            int r = i < 0 ? faceRow + s : rows.get(i), sf = i <= 0 ? top : surfs.get(i);
            for (int da = -hw; da <= hw; da++) {
                int hm = yb + (hw - Math.abs(da)) * pm;
                // Where the main roof is already at or above the gable's slope height, the gable
                // roof is not drawn, so it never cuts into the main roof.
                if (hm <= sf) continue;                              // the main roof is already higher here
                int[] c = cell(alongX, r, a + da);
                // The ridge column gets a full roof block. On steep gables a second block below it
                // fills the step that a single row would leave.
                if (da == 0) {
                    put(h, c[0], hm, c[1], BS.of(block));
                    if (pm >= 2) put(h, c[0], hm - 1, c[1], BS.of(block));
                } else {
                    Dir face = da < 0 ? alongPlus : alongPlus.opp();
                    put(h, c[0], hm, c[1], stair(mat, face, false));
                    // On steep pitches an upside-down stair under each slope stair fills the
                    // underside, unless that row is at or below the main roof surface.
                    if (pm >= 2 && hm - 1 > sf) put(h, c[0], hm - 1, c[1], stair(mat, face.opp(), true));
                }
                // Only the top board of each column is recorded in `roofCells`. Later roof passes
                // use it to find these boards as part of the roof.
                h.roofCells.add(ProcHouse.xyz(c[0], hm, c[1]));
                // `gableTips` keeps only the tip of the outermost row, the front peak of this
                // gable.
                if (i < 0 && da == 0) h.gableTips.add(new int[]{c[0], hm, c[1]});
            }
        }
        // Mark the gable's columns so dormers keep away.
        for (int i = -1; i < rows.size(); i++)
            for (int da = -hw - 1; da <= hw + 1; da++) {
                // The marked area is one column wider on each side than the gable and runs from
                // the outer eave row to the last roof row. Dormers test this set and keep their
                // distance.
                int[] c = cell(alongX, i < 0 ? faceRow + s : rows.get(i), a + da);
                h.gableCols.add(ProcHouse.xz(c[0], c[1]));
            }
        return true;
    }

    /** Roof bands: the roof's own stairs at two heights above the eave become acacia stairs,
     *  breaking long planes with a stripe. */
    private static void roofBands(ProcHouse h, Wing w, int top) {
        // Only stairs whose id exactly matches the wing's roof stairs are swapped, so gable and
        // dormer stairs of other materials stay.
        String mat = roofMat(h, w) + "_stairs";
        // The scan covers the wing's box plus its overhang and one more cell, so bands reach the
        // eave edge.
        int ov = Math.max(1, w.overhang) + 1;
        for (int x = w.r.x1() - ov; x <= w.r.x2() + ov; x++)
            for (int z = w.r.z1() - ov; z <= w.r.z2() + ov; z++)
                for (int band : new int[]{top + 2, top + 6}) {
                    // `roofCells` is checked first, so stairs that are not part of a roof (bay
                    // seats, brackets) are never recoloured.
                    if (!h.roofCells.contains(ProcHouse.xyz(x, band, z))) continue;
                    BS b = get(h, x, band, z);
                    // `withId` swaps only the block id, so each stair keeps its place and the
                    // other properties that `withId` carries over.
                    if (b != null && b.id().equals(mat)) put(h, x, band, z, b.withId("acacia_stairs"));
                }
    }

    /** A window in each gable end of a wing, halfway up its solid gable wall, with a sill. */
    private static void gableWindows(ProcHouse h, Wing w, int top) {
        for (int sgn : new int[]{-1, 1}) {
            Dir out = ProcBuilder.gableDir(w, sgn);
            boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
            int line = edge(w, out);
            // The window is centred on the gable end, at the middle of the wing's width.
            int a = alongX ? w.r.cx() : w.r.cz();
            int[] c = cell(alongX, line, a);
            int[] o = {c[0] + out.dx, c[1] + out.dz};
            // If another wing stands right outside this gable end, it is skipped, because the
            // window and sill would face into that wing.
            if (inAnyWing(h, o[0], o[1])) continue;
            // height of the solid gable wall above the walls' top
            int hgt;
            // This counts full, non-roof blocks rising above the wall top at the centre, up to
            // twenty. For example, six solid rows give `hgt` 6.
            for (hgt = 0; hgt < 20; hgt++) {
                BS b = get(h, c[0], top + 1 + hgt, c[1]);
                if (b == null || b.isAir() || h.roofCells.contains(ProcHouse.xyz(c[0], top + 1 + hgt, c[1]))
                        || !BlockInfo.isFull(b)) break;
            }
            // Gable walls under four rows high have no room for a window and sill.
            if (hgt < 4) continue;
            // With `hgt` 6 the window sits at `top + 4`, is two tall (up to `top + 5`) and has its
            // sill outside at `top + 3`.
            int y = top + 1 + hgt / 2;
            if (!empty(h, o[0], y, o[1]) || !empty(h, o[0], y - 1, o[1])) continue;
            put(h, c[0], y, c[1], h.st.glass);
            // Only gables six or more rows tall get a two-high window.
            if (hgt >= 6) put(h, c[0], y + 1, c[1], h.st.glass);
            put(h, o[0], y - 1, o[1], stair(h.st.trim, out.opp(), true));
        }
    }

    /** Dormers: small gabled windows rising out of each eave slope by the style's chance,
     *  spread along the wall; edition 2 varies their count and spacing. */
    private static void dormers(ProcHouse h, Wing w, int top) {
        // Dormers need a wing at least 9 across and 11 long. Smaller roofs have too short a slope.
        if (w.crossLen() < 9 || w.longLen() < 11) return;
        String mat = roofMat(h, w);
        String block = roofBlock(h, w);
        String gable = w.gable != null ? w.gable : h.st.gable;
        if (gable.endsWith("_log")) gable = gable + "[axis=y]";
        for (int sgn : new int[]{-1, 1}) {
            if (!h.chance(h.st.dormers)) continue;
            Dir out = ProcBuilder.eaveDir(w, sgn);
            boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
            int s = alongX ? out.dz : out.dx;
            int line = edge(w, out);
            int a1 = alongX ? w.r.x1() : w.r.z1(), a2 = alongX ? w.r.x2() : w.r.z2();
            // For example, a span of 20 gives (20 - 4) / 8 = 2 dormers. Anything under 12 gives
            // one.
            int count = Math.max(1, (a2 - a1 - 4) / 8);
            // Edition 2 uses its own generator per wing and side (stream 300 + 2 × wing index, +1
            // for the positive side), apart from the wall-gable streams in the 320s.
            Random v = h.edition2() ? h.stream(300 + h.wings.indexOf(w) * 2 + (sgn > 0 ? 1 : 0)) : null;
            if (v != null) count = Math.max(1, count + ProcBuilder.rnd(v, -1, 1));
            for (int i = 0; i < count; i++) {
                // Dormers are spaced evenly. With span 20 and two dormers they sit at `a1 + 6` and
                // `a1 + 13`. Edition 2 moves each by up to one column.
                int a = a1 + (a2 - a1) * (i + 1) / (count + 1) + (v != null ? ProcBuilder.rnd(v, -1, 1) : 0);
                // The face row is `line - s`, one row inside the wall line, so the dormer front
                // stands back from the eave.
                dormer(h, w, alongX, s, out, line - s, a, mat, block, gable);
            }
        }
    }

    /** One dormer at {@code a}, its face on {@code row}: a three-wide gabled box with a window,
     *  running up the slope until the roof rises over it. Built only if its space is clear. */
    private static void dormer(ProcHouse h, Wing w, boolean alongX, int s, Dir out, int row, int a,
                               String mat, String block, String gable) {
        int[] c0 = cell(alongX, row, a);
        // the roof surface at the face
        int yR = Integer.MIN_VALUE;
        // This finds the highest roof board in the face column, scanning down from two below the
        // grid's top to just above ground.
        for (int y = h.bp.sy - 2; y > h.G; y--)
            if (h.roofCells.contains(ProcHouse.xyz(c0[0], y, c0[1])) && !empty(h, c0[0], y, c0[1])) { yR = y; break; }
        if (yR == Integer.MIN_VALUE) return;
        Dir alongPlus = alongX ? Dir.EAST : Dir.SOUTH;
        // rows up the slope until the roof is three above the face's surface
        List<Integer> rows = new ArrayList<>(), surfs = new ArrayList<>();
        // Rows climb the slope for at most eight steps. The roof must be found within one row
        // below and six above the face surface in each row, or the dormer is abandoned.
        for (int j = 0; j < 8; j++) {
            int r = row - s * j;
            int[] c = cell(alongX, r, a);
            int surf = Integer.MIN_VALUE;
            for (int y = yR + 6; y >= yR - 1; y--)
                if (h.roofCells.contains(ProcHouse.xyz(c[0], y, c[1])) && !empty(h, c[0], y, c[1])) { surf = y; break; }
            if (surf == Integer.MIN_VALUE) return;
            rows.add(r);
            surfs.add(surf);
            // The dormer ends where the main roof reaches three rows above the face surface, the
            // height of the dormer's roof.
            if (surf >= yR + 3) break;
        }
        // At least two rows are needed: the face and one more where the dormer meets the main
        // roof.
        if (rows.size() < 2) return;
        // clearance: no other wing, no wall-gable, nothing but roof in the way
        for (int r : rows)
            for (int da = -2; da <= 2; da++) {
                int[] c = cell(alongX, r, a + da);
                // A column inside another wing or in a wall-gable's marked area rejects the
                // dormer. This keeps dormers and wall-gables from overlapping.
                if (h.insideOtherWing(w, c[0], c[1]) || h.gableCols.contains(ProcHouse.xz(c[0], c[1]))) return;
                for (int y = yR; y <= yR + 4; y++) {
                    // The outer clearance columns (`da` ±2) are checked only at `yR + 2`. A dormer
                    // may therefore sit beside things lower or higher on the roof.
                    if (Math.abs(da) == 2 && y != yR + 2) continue;
                    BS b = get(h, c[0], y, c[1]);
                    // Only air, null or this house's roof may occupy the dormer's volume.
                    if (b != null && !b.isAir() && !h.roofCells.contains(ProcHouse.xyz(c[0], y, c[1]))) return;
                }
            }
        cell(alongX, row + s, a);
        // the row in front of the face must be open too
        for (int da = -2; da <= 2; da++) {
            // The row outside the face is checked from `yR + 2` up. Lower rows there hold the eave
            // itself and are not checked.
            int[] c = cell(alongX, row + s, a + da);
            for (int y = yR + 2; y <= yR + 4; y++)
                if (!empty(h, c[0], y, c[1]) && !h.roofCells.contains(ProcHouse.xyz(c[0], y, c[1]))) return;
        }
        // walls, with the window in the face
        for (int i = 0; i < rows.size(); i++) {
            int r = rows.get(i);
            boolean face = r == row;
            // The face row's walls start at the roof surface. Rows further in start just above
            // their own surface, so the walls sit on the slope.
            int from = face ? yR : surfs.get(i) + 1;
            for (int da = -1; da <= 1; da++) {
                int[] c = cell(alongX, r, a + da);
                for (int y = from; y <= yR + 2; y++)
                    put(h, c[0], y, c[1], face && da == 0 && y == yR + 1 ? BS.of(h.st.glass) : BS.of(gable));
            }
        }
        // the dormer's roof
        for (int i = 0; i < rows.size(); i++) {
            int r = rows.get(i);
            int surf = surfs.get(i);
            int[] l = cell(alongX, r, a - 1);
            int[] m = cell(alongX, r, a);
            int[] rr = cell(alongX, r, a + 1);
            // Left and right stairs face each other across the ridge block, forming a tiny gable
            // three wide at `yR + 3`.
            put(h, l[0], yR + 3, l[1], stair(mat, alongPlus, false));
            put(h, rr[0], yR + 3, rr[1], stair(mat, alongPlus.opp(), false));
            put(h, m[0], yR + 3, m[1], BS.of(block));
            // A bottom slab above the ridge goes only where the main roof is lower than `yR + 4`.
            // Where the main roof is that high it already covers the spot.
            if (surf < yR + 4) putIfEmpty(h, m[0], yR + 4, m[1], BS.of(mat + "_slab[type=bottom]"));
            for (int[] c : new int[][]{l, m, rr}) h.roofCells.add(ProcHouse.xyz(c[0], yR + 3, c[1]));
            // Only the face row's ridge is recorded as a tip, the same way wall-gables record
            // their outer peak.
            if (i == 0) h.gableTips.add(new int[]{m[0], yR + 3, m[1]});
        }
    }

    /** True when the material is masonry rather than wood. */
    private static boolean masonry(String m) {
        // The test uses substrings, so any id containing "stone", such as "stone_bricks", counts
        // as masonry. "calcite" is matched only as an exact id.
        return m.contains("stone") || m.contains("brick") || m.contains("cobble")
                || m.contains("deepslate") || m.contains("sandstone") || m.contains("mud")
                || m.equals("calcite") || m.contains("andesite") || m.contains("blackstone");
    }

    /** The material for window frames: the post's wood on timber-framed styles, the trim on
     *  all-masonry houses, planks otherwise. */
    private static String frameMat(ProcHouse h) {
        // A timber-framed style always frames windows in its post wood, even when its walls are
        // masonry.
        if (h.st.post != null) return woodOf(h.st.post);
        // Only houses whose upper walls and trim are both masonry use the trim. A mix of masonry
        // and wood falls back to planks.
        return masonry(h.st.wallUpper) && masonry(h.st.trim) ? h.st.trim : h.st.plankStairs;
    }

    /** The wood type of a log-like block, without any "stripped_" prefix. */
    private static String woodOf(String log) {
        // Removes "stripped_" anywhere in the id, then one recognised wood suffix. Ids without a
        // listed suffix come back unchanged apart from the prefix.
        String s = log.replace("stripped_", "");
        for (String suffix : new String[]{"_log", "_wood", "_stem", "_hyphae", "_planks"})
            if (s.endsWith(suffix)) return s.substring(0, s.length() - suffix.length());
        return s;
    }

    /** Wall detail: hoods and sills around windows, corner posts on grounded block wings, and
     *  a rough base course at the foot of ground-floor walls. */
    static void wallDetail(ProcHouse h) {
        // The config switch turns off hoods, sills, corner posts and the base course together.
        if (!h.cfg.wallDetail) return;
        String frame = frameMat(h);
        for (int[] win : h.windowList) {
            // Window records are {x, z, bottom y, width, height, side ordinal}. The side is read
            // back as a `Dir` ordinal.
            Dir side = Dir.values()[win[5]];
            // Find the glass of this window (it may sit one cell further out).
            int fx = win[0], fz = win[1], y0 = win[2], ww = win[3], wh = win[4];
            // The glass may stand in the recorded cell or one step outward (for example on a
            // jettied face). Windows with glass in neither place are skipped.
            BS g = get(h, fx, y0, fz);
            if (g == null || !g.id().contains("glass")) {
                fx += side.dx;
                fz += side.dz;
                g = get(h, fx, y0, fz);
                if (g == null || !g.id().contains("glass")) continue;
            }
            Dir along = (side == Dir.NORTH || side == Dir.SOUTH) ? Dir.EAST : Dir.SOUTH;
            // The hood spans the window width plus one cell beyond each side. `i` -1 and `ww` are
            // the overhang ends.
            for (int i = -1; i <= ww; i++) {
                int ox = fx + along.dx * i + side.dx, oz = fz + along.dz * i + side.dz;
                if (inAnyWing(h, ox, oz)) continue;
                if (empty(h, ox, y0 + wh, oz) && empty(h, ox, y0 + wh + 1, oz))   // a hood over the window
                    put(h, ox, y0 + wh, oz, stair(frame, side.opp(), true));
                // Sills only span the window width. The overhang ends get a hood but no sill.
                if (i < 0 || i >= ww) continue;                                   // a sill under it
                // Windows whose sill would be at or below `G + 1` get none, so no sill sits on the
                // ground.
                if (y0 - 1 > h.G + 1 && empty(h, ox, y0 - 1, oz))
                    put(h, ox, y0 - 1, oz, stair(frame, side.opp(), true));
            }
        }
        // Annex houses get no corner posts. The test checks the house-wide annex for every wing.
        for (Wing w : h.wings) {
            // Only block wings whose first floor is floor 0 and that are not underground get
            // corner posts.
            if (h.annex != null || w.kind != Wing.Kind.BLOCK || w.underground || w.firstFloor != 0) continue;
            // Posts run from just above ground to two rows below the next floor level. The cap
            // then sits one row below that floor.
            int y1 = h.G + 1, y2 = h.floorY(w, w.firstFloor + 1) - 2;   // the ground storey
            String wall = h.wallMat(w, 0);
            boolean stone = masonry(wall);
            // Corner posts: plinth blocks on masonry, logs on timber.
            String post = stone ? Roofs.fullBlock(h.st.plinth)
                    : (h.st.post != null ? h.st.post : h.st.treeLog) + "[axis=y]";
            // The cap material follows the post: plinth for stone, window-frame material for
            // timber.
            String cap = stone ? h.st.plinth : frame;
            for (int[] c : new int[][]{{w.r.x1(), w.r.z1()}, {w.r.x2(), w.r.z1()},
                    {w.r.x1(), w.r.z2()}, {w.r.x2(), w.r.z2()}}) {
                // `dx` and `dz` point outward at each corner, so the cell offsets below always
                // land outside the wing.
                Dir dx = c[0] == w.r.x1() ? Dir.WEST : Dir.EAST;
                Dir dz = c[1] == w.r.z1() ? Dir.NORTH : Dir.SOUTH;
                // Any wing occupying one of the three cells just outside the corner means another
                // building joins here, so the corner is skipped.
                if (inAnyWing(h, c[0] + dx.dx, c[1]) || inAnyWing(h, c[0], c[1] + dz.dz)
                        || inAnyWing(h, c[0] + dx.dx, c[1] + dz.dz)) continue;
                // Stone wraps the corner with three cells; timber takes one cell on one face.
                int[][] cells = stone ? new int[][]{{dx.dx, 0}, {0, dz.dz}, {dx.dx, dz.dz}}
                        : new int[][]{{0, dz.dz}};
                // Every cell of the post must be free in every row up to the cap. Stairs are
                // allowed and get replaced, because stair skirts often run along the walls.
                boolean free = true;
                for (int[] o : cells) {
                    int px = c[0] + o[0], pz = c[1] + o[1];
                    // Posts also keep off doorways and the porch, so they never crowd an entrance.
                    if (nearDoor(h, px, pz, 1) || (h.porch != null && h.porch.grow(1).contains(px, pz)))
                        free = false;
                    for (int y = y1; y <= y2 + 1 && free; y++)
                        if (!empty(h, px, y, pz) && !BlockInfo.isStairs(get(h, px, y, pz))) free = false;
                }
                if (!free) continue;
                for (int[] o : cells) {
                    int px = c[0] + o[0], pz = c[1] + o[1];
                    for (int y = y1; y <= y2; y++) put(h, px, y, pz, post);
                    // The diagonal cell on stone corners is capped with a plinth slab, and the
                    // face cells with stairs leaning back toward the wall.
                    BS capB = (o[0] != 0 && o[1] != 0)
                            ? BS.of(h.st.plinth + "_slab[type=bottom]")
                            : stair(cap, o[0] != 0 ? dx.opp() : dz.opp(), false);
                    // An existing bottom-half stair at cap height, such as a skirt, is replaced.
                    // Other blocks are kept.
                    if (empty(h, px, y2 + 1, pz)
                            || (BlockInfo.isStairs(get(h, px, y2 + 1, pz))
                                && "bottom".equals(get(h, px, y2 + 1, pz).get("half"))))
                        put(h, px, y2 + 1, pz, capB);
                    // Post cells are added to `builtGround`, so later yard passes treat them as
                    // built.
                    h.builtGround.add(ProcHouse.xz(px, pz));
                }
            }
        }
        // Base course: the lowest two plain wall courses (sometimes three on masonry) are
        // swapped for rougher stone.
        String[] rough = baseCourse(h);
        for (Wing w : h.wings) {
            if (w.underground || w.firstFloor != 0) continue;
            // The base course starts at the ground floor level of each wing that has one and is
            // not underground.
            int y1 = h.floorY(w, 0);
            String wall = h.wallMat(w, 0);
            boolean ragged = masonry(wall);
            for (int x = w.r.x1(); x <= w.r.x2(); x++)
                for (int z = w.r.z1(); z <= w.r.z2(); z++) {
                    if (!w.wall(x, z)) continue;
                    // Two courses are always tried. A third is added only on masonry walls, and
                    // there only three times in ten, which gives the ragged top edge.
                    for (int k = 0; k < 3; k++) {
                        // A random draw is made only for masonry walls, so timber houses use no
                        // extra draws here.
                        if (k == 2 && (!ragged || h.rnd.nextDouble() >= 0.3)) break;   // a ragged top edge
                        BS b = get(h, x, y1 + k, z);
                        if (b == null || b.isAir()) break;
                        String id = b.id();
                        // only plain wall blocks are replaced
                        boolean plain = id.equals(wall) || (id.startsWith(wall.replace("_log", ""))
                                && id.endsWith("_log")) || (h.st.post != null && id.equals(h.st.post))
                                || id.startsWith("mossy_") || id.startsWith("cracked_");
                        // A course that is not plain wall, or not a full block, ends that column,
                        // so courses above it stay untouched.
                        if (!plain || !BlockInfo.isFull(b)) break;
                        // Each block is drawn at random from the rough set. Repeated entries are
                        // picked more often.
                        put(h, x, y1 + k, z, rough[h.rnd.nextInt(rough.length)]);
                    }
                }
        }
    }

    private static String[] baseCourse(ProcHouse h) {
        // The base course is chosen as a set of three ids, where an id repeated in the set is
        // drawn more often.
        String f = h.st.foundation;
        // Sand-ground styles get sandstone.
        if (h.st.ground.equals("sand")) return new String[]{"sandstone", "sandstone", "smooth_sandstone"};
        // If the foundation is the same as the ground-floor wall, or is not masonry, cobblestone
        // is used so the course contrasts with the wall.
        if (f.equals(h.st.wallGround) || !masonry(f)) f = "cobblestone";
        return switch (f) {
            case "cobblestone", "mossy_cobblestone" -> new String[]{"cobblestone", "cobblestone", "mossy_cobblestone"};
            case "stone_bricks" -> new String[]{"stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks"};
            // Any other masonry foundation uses itself twice and cobblestone once, so about a
            // third of the blocks are cobblestone.
            default -> new String[]{f, f, "cobblestone"};
        };
    }

    /** Lived-in touches: ivy, roof growth, flower boxes, eave lanterns, door decor and props. */
    static void life(ProcHouse h, Grounds g) {
        // Order matters. Ivy and roof growth run first, flower boxes then check for vines and
        // leaves, and props run after door decor so that marked decor cells count as taken.
        ivy(h);
        roofGrowth(h);
        flowerBoxes(h);
        eaveLanterns(h);
        // Without a `Grounds` map there is no ground height or open-cell data, so door decor and
        // props are skipped.
        if (g != null) doorDecor(h, g);
        // Props also need the config switch. Door decor does not.
        if (g != null && h.cfg.props) props(h, g);
    }

    /** The yard props this style draws from; repeated entries are drawn more often. */
    private static String[] propKit(ProcHouse h) {
        // A kind listed twice, such as firewood for lodges, is drawn twice as often by `props`.
        return switch (h.st.id) {
            case VILLAGE_HOMESTEAD -> new String[]{"hay", "barrels", "firewood", "pumpkins", "composter", "bench"};
            case RANGER_LODGE, NORDIC_LONGHOUSE -> new String[]{"firewood", "firewood", "barrels", "hay", "grindstone", "bench"};
            case SWAMP_MANOR, ALCHEMIST_HOUSE -> new String[]{"cauldron", "pumpkins", "barrels", "mushroom", "firewood", "pots"};
            case FAIRY_HUT -> new String[]{"mushroom", "pots", "pumpkins", "barrels", "bench", "mushroom"};
            case DESERT_OASIS -> new String[]{"jars", "barrels", "jars", "crates"};
            case COASTAL_ESTATE -> new String[]{"barrels", "crates", "crates", "pots", "bench"};
            case MOUNTAIN_KEEP -> new String[]{"barrels", "grindstone", "anvil", "firewood", "crates"};
            case WIZARD_TOWER -> new String[]{"cauldron", "pots", "barrels", "jars"};
            default -> new String[]{"barrels", "firewood", "pots", "pumpkins", "bench", "crates"};
        };
    }

    /** Yard props against the ground-floor walls, away from doors and two cells apart. The
     *  count scales with the length of wall-facing ground, between two and eight. */
    private static void props(ProcHouse h, Grounds g) {
        // candidate spots on open ground next to a ground-floor wall
        List<int[]> spots = new ArrayList<>();
        int perimeter = 0;   // open ground cells that face a wall
        // Candidates come from the plot's interior only, not its outer ring.
        for (int z = 1; z < h.LZ - 1; z++)
            for (int x = 1; x < h.LX - 1; x++) {
                // Only cells the ground map marks as open can hold a prop.
                if (!g.open(x, z)) continue;
                int walls = 0;
                Dir wall = null;                                 // the adjacent wall to lean on
                // `walls` counts how many sides touch a grounded wing's wall. The `break` leaves
                // only the wing loop, so one side is counted once. `wall` ends up as the last such
                // side in `Dir` order.
                for (Dir d : Dir.values())
                    for (Wing w : h.wings)
                        if (!w.underground && w.firstFloor == 0 && w.covers(x + d.dx, z + d.dz)
                                && w.wall(x + d.dx, z + d.dz)) { walls++; wall = d; break; }
                // Cells by doorways are skipped before they are counted, so they add nothing to
                // the perimeter.
                if (wall == null || nearDoor(h, x, z, 1)) continue;
                // The perimeter counts every qualifying wall-side cell, including ones whose spot
                // moved out past a skirt.
                perimeter++;
                // Where a stair skirt runs along the wall, use the cell beyond it.
                if (skirt(h, g, x, z)) {
                    // When a stair skirt fills the cell by the wall, the prop moves one step
                    // further out, away from the wall, if that cell is open and free.
                    int ox = x - wall.dx, oz = z - wall.dz;
                    if (g.open(ox, oz) && !skirt(h, g, ox, oz) && !nearDoor(h, ox, oz, 1))
                        spots.add(new int[]{ox, oz, wall.ordinal(), walls});
                } else spots.add(new int[]{x, z, wall.ordinal(), walls});
            }
        // Corners (more adjacent walls) first, shuffled among equals.
        Collections.shuffle(spots, h.rnd);
        // The sort keeps the shuffled order among spots with the same count, so corner spots (two
        // walls) come first and ties stay random.
        spots.sort((a, b) -> Integer.compare(b[3], a[3]));
        String[] kit = propKit(h);
        // One prop per twelve wall-side cells, kept between 2 and 8. A perimeter of 60 wants 5,
        // and 200 is capped at 8.
        int want = Math.max(2, Math.min(8, perimeter / 12));
        int placed = 0;
        for (int[] s : spots) {
            if (placed >= want) break;
            int x = s[0], z = s[1];
            if (!g.open(x, z)) continue;
            boolean crowded = false;
            // Only ground cells marked 3 (the mark props and decor leave) that actually hold a
            // prop block count as crowding. The gap is checked over a 5×5 square.
            for (int dx = -2; dx <= 2 && !crowded; dx++)        // two-block gap from every prop
                for (int dz = -2; dz <= 2; dz++)
                    if (g.at(x + dx, z + dz) == 3 && Math.abs(dx) + Math.abs(dz) > 0
                            && propAt(h, g, x + dx, z + dz)) { crowded = true; break; }
            if (crowded) continue;
            // A prop kind may still fail, for example a bench without a second cell. A failure
            // does not count toward `want`, and the next spot is tried.
            if (prop(h, g, x, z, Dir.values()[s[2]], kit[h.rnd.nextInt(kit.length)])) placed++;
        }
        // A warning is recorded when no prop at all could be placed.
        if (placed == 0) h.warnings.add(new GenResult.Msg("props_unused"));
    }

    /** True when a prop already stands on this ground cell. */
    private static boolean propAt(ProcHouse h, Grounds g, int x, int z) {
        // Looks at the block just above the ground surface. The ids listed cover every block
        // `prop` and `doorDecor` leave there, including bench stairs.
        BS b = get(h, x, g.top(x, z) + 1, z);
        if (b == null) return false;
        String id = b.id();
        return id.equals("barrel") || id.endsWith("_log") || id.equals("hay_block")
                || id.contains("pumpkin") || id.contains("jack_o") || id.equals("composter")
                || id.contains("cauldron") || id.equals("grindstone") || id.contains("anvil")
                || id.equals("decorated_pot") || id.endsWith("_stairs") || id.equals("mushroom_stem")
                || id.startsWith("potted_") || id.equals("lantern");
    }

    /** Empty cells above the ground at (x,z), up to two, that have solid wall beside them
     *  (not glass, a pane or air). */
    private static int headroom(ProcHouse h, Grounds g, int x, int z, Dir wall) {
        // This counts at most two cells, starting just above the ground surface.
        int n = 0, base = g.top(x, z) + 1;
        for (int y = base; y <= base + 1 && empty(h, x, y, z); y++) {
            BS wb = get(h, x + wall.dx, y, z + wall.dz);
            // Counting stops at the first row whose wall neighbour is glass, a pane or air, so
            // props never stand in front of windows or openings.
            if (wb != null && (wb.id().contains("glass") || wb.id().endsWith("_pane") || wb.isAir())) break;
            n++;
        }
        return n;
    }

    /** One cell a prop may stand on: open ground on a full block, away from doors, with
     *  {@code need} cells of headroom. */
    private static boolean propCell(ProcHouse h, Grounds g, int x, int z, Dir wall, int need) {
        // Cells next to a doorway are refused, so nothing a prop adds blocks an entrance.
        if (!g.open(x, z) || nearDoor(h, x, z, 1)) return false;
        BS below = get(h, x, g.top(x, z), z);
        // The ground block must be full, so props never stand on slabs, stairs or paths.
        if (below == null || !BlockInfo.isFull(below)) return false;
        return headroom(h, g, x, z, wall) >= need;
    }

    /** Place a prop of {@code kind} at (x,z) against its {@code wall} side. Some props may
     *  extend to a second cell along the wall, and firewood and benches need it. Returns false
     *  if nothing was placed. */
    private static boolean prop(ProcHouse h, Grounds g, int x, int z, Dir wall, String kind) {
        Dir along = (wall == Dir.NORTH || wall == Dir.SOUTH) ? Dir.EAST : Dir.SOUTH;
        // The pair cell's direction is chosen at random, so paired props lean either way along the
        // wall.
        if (h.rnd.nextBoolean()) along = along.opp();
        int y = g.top(x, z) + 1;
        int room = headroom(h, g, x, z, wall);
        // `room` is checked first and `propCell` repeats the same test with need 1. Only spots
        // with at least one clear row continue.
        if (room < 1 || !propCell(h, g, x, z, wall, 1)) return false;
        int nx = x + along.dx, nz = z + along.dz;
        // The second cell must be usable, at the same ground height, and backed by wall directly
        // or across a skirt, like the first spot.
        boolean pair = propCell(h, g, nx, nz, wall, 1) && g.top(nx, nz) == g.top(x, z)
                && (wallAt(h, nx + wall.dx, nz + wall.dz)
                    || (skirt(h, g, nx + wall.dx, nz + wall.dz)
                        && wallAt(h, nx + 2 * wall.dx, nz + 2 * wall.dz)));
        // Drawn every time, even for kinds that use no flower, so each call uses the same number
        // of draws up to here.
        String flower = h.st.flowers[h.rnd.nextInt(h.st.flowers.length)];
        switch (kind) {
            case "barrels" -> {                               // upright barrels, something on top
                put(h, x, y, z, "barrel[facing=up,open=false]");
                // An item goes on top only when there are two clear rows. Half the time it is a
                // potted flower, otherwise the style's light.
                if (room >= 2 && h.rnd.nextBoolean())
                    put(h, x, y + 1, z, h.rnd.nextBoolean() ? "potted_" + flower : h.st.light);
                if (pair && h.rnd.nextBoolean()) {
                    put(h, nx, y, nz, "barrel[facing=" + along.n() + ",open=false]");
                    g.mark(nx, nz, (byte) 3);
                }
            }
            case "crates" -> {                                // barrels laid on their sides, stacked
                put(h, x, y, z, "barrel[facing=" + along.n() + ",open=false]");
                if (room >= 2 && h.rnd.nextInt(3) == 0)
                    put(h, x, y + 1, z, "barrel[facing=" + along.opp().n() + ",open=false]");
                if (pair) {
                    put(h, nx, y, nz, "barrel[facing=up,open=false]");
                    g.mark(nx, nz, (byte) 3);
                }
            }
            case "firewood" -> {                              // a stack of logs
                // Firewood needs two cells. Without a pair it returns before placing anything and
                // uses no more draws.
                if (!pair) return false;
                String log = (h.st.treeLog != null ? h.st.treeLog : "oak_log")
                        + "[axis=" + (along == Dir.EAST || along == Dir.WEST ? "x" : "z") + "]";
                // The stack is two high only when both cells have two rows of headroom, otherwise
                // one.
                int hgt = Math.min(room, propCell(h, g, nx, nz, wall, 2) ? 2 : 1);
                for (int k = 0; k < hgt; k++) { put(h, x, y + k, z, log); put(h, nx, y + k, nz, log); }
                g.mark(nx, nz, (byte) 3);
            }
            case "hay" -> {                                   // hay bales
                put(h, x, y, z, "hay_block[axis=y]");
                if (room >= 2 && h.rnd.nextBoolean())
                    put(h, x, y + 1, z, "hay_block[axis=" + (along == Dir.EAST || along == Dir.WEST ? "x" : "z") + "]");
                if (pair && h.rnd.nextBoolean()) {
                    put(h, nx, y, nz, "hay_block[axis=y]");
                    g.mark(nx, nz, (byte) 3);
                }
            }
            case "pumpkins" -> {                              // a pumpkin or jack o'lantern, maybe a carved one
                Dir out = wall.opp();
                put(h, x, y, z, h.rnd.nextBoolean() ? "pumpkin" : "jack_o_lantern[facing=" + out.n() + "]");
                if (pair && h.rnd.nextBoolean()) {
                    put(h, nx, y, nz, "carved_pumpkin[facing=" + out.n() + "]");
                    g.mark(nx, nz, (byte) 3);
                }
            }
            // Single-cell kinds never use the pair cell, so only the main cell is marked.
            case "composter" -> put(h, x, y, z, "composter");
            case "cauldron" -> put(h, x, y, z, h.rnd.nextBoolean() ? "water_cauldron[level=3]" : "cauldron");
            case "grindstone" -> put(h, x, y, z, "grindstone[face=floor,facing=" + along.n() + "]");
            case "anvil" -> put(h, x, y, z, "chipped_anvil[facing=" + along.n() + "]");
            case "jars" -> {                                  // a decorated pot, maybe a potted plant
                put(h, x, y, z, "decorated_pot[facing=" + wall.opp().n() + "]");
                if (pair && h.rnd.nextBoolean()) {
                    put(h, nx, y, nz, "potted_" + (h.st.ground.equals("sand") ? "cactus" : flower));
                    g.mark(nx, nz, (byte) 3);
                }
            }
            case "pots" -> {                                  // potted plants
                put(h, x, y, z, "potted_" + (h.rnd.nextBoolean() ? "azalea_bush" : flower));
                if (pair) {
                    put(h, nx, y, nz, "potted_" + (h.rnd.nextBoolean() ? "fern" : flower));
                    g.mark(nx, nz, (byte) 3);
                }
            }
            case "mushroom" -> {                              // a big mushroom, or a potted one when low
                // With one row of headroom a potted mushroom is used. With two, a stem topped by a
                // mushroom block.
                if (room < 2) put(h, x, y, z, h.rnd.nextBoolean() ? "potted_red_mushroom" : "potted_brown_mushroom");
                else { put(h, x, y, z, "mushroom_stem"); put(h, x, y + 1, z, "red_mushroom_block"); }
            }
            case "bench" -> {                                 // a two-seat stair bench along the wall
                // A bench needs two seats. Without a pair it returns before placing anything.
                if (!pair) return false;
                String mat = h.st.plankStairs;
                put(h, x, y, z, stair(mat, wall, false));
                put(h, nx, y, nz, stair(mat, wall, false));
                // open trapdoors as armrests at the ends that stand on level open ground
                for (int[] end : new int[][]{{x - along.dx, z - along.dz}, {nx + along.dx, nz + along.dz}}) {
                    // Armrests need open ground exactly one below the seat, an empty cell at seat
                    // height, and no doorway at that very cell.
                    if (!g.open(end[0], end[1]) || g.top(end[0], end[1]) != y - 1
                            || !empty(h, end[0], y, end[1]) || nearDoor(h, end[0], end[1], 0)) continue;
                    // Each armrest faces outward: the end before the first seat faces back along
                    // `along`, and the end after the second seat faces forward.
                    Dir face = (end[0] == x - along.dx && end[1] == z - along.dz) ? along.opp() : along;
                    put(h, end[0], y, end[1], h.st.door + "_trapdoor[facing=" + face.n() + ",half=bottom,open=true]");
                    g.mark(end[0], end[1], (byte) 3);
                }
                g.mark(nx, nz, (byte) 3);
            }
            // Any kind not listed, for example one added to a kit without a case here, becomes the
            // style's light.
            default -> put(h, x, y, z, h.st.light);
        }
        // Marking the main cell with 3 makes later props and decor treat it as taken, and feeds
        // the crowding check.
        g.mark(x, z, (byte) 3);
        return true;
    }

    /** True when a stair stands on the ground at (x,z) — a skirt along the wall. */
    private static boolean skirt(ProcHouse h, Grounds g, int x, int z) {
        // Any stair resting on the ground surface counts as skirt, whatever its facing.
        BS b = get(h, x, g.top(x, z) + 1, z);
        return b != null && BlockInfo.isStairs(b);
    }

    /** True when (x,z) is a wall cell of a grounded wing. */
    private static boolean wallAt(ProcHouse h, int x, int z) {
        // Same rules as the wall test in `props`: grounded wings that are not underground, wall
        // cells only.
        for (Wing w : h.wings)
            if (!w.underground && w.firstFloor == 0 && w.covers(x, z) && w.wall(x, z)) return true;
        return false;
    }

    /** Ivy on outer walls: vines hanging from the top of the wall, or now and then a short
     *  column of leaves, by the style's chance per wall cell. */
    private static void ivy(ProcHouse h) {
        // A zero ivy chance returns here without using any random draws.
        if (h.st.ivy <= 0) return;
        String leaves = leaves(h);
        for (Wing w : h.wings) {
            if (w.underground) continue;
            int top = h.topY(w);
            for (int x = w.r.x1() - 1; x <= w.r.x2() + 1; x++)
                for (int z = w.r.z1() - 1; z <= w.r.z2() + 1; z++) {
                    // Only outside cells qualify: the ring around this wing's box, minus anything
                    // inside this or any other wing.
                    if (w.covers(x, z) || inAnyWing(h, x, z)) continue;
                    for (Dir d : Dir.values()) {
                        int wx = x + d.dx, wz = z + d.dz;
                        // Each side of the outside cell that faces this wing's wall gets its own
                        // chance, so a cell at an outer corner can get ivy on two walls.
                        if (!w.wall(wx, wz)) continue;
                        // The chance is drawn before the door test, so cells near doors still use
                        // a draw.
                        if (h.rnd.nextDouble() >= h.st.ivy) continue;
                        // Doorways and the cells around them stay clear of vines and leaves.
                        if (nearDoor(h, x, z, 1)) continue;
                        Dir face = d.opp();
                        // one in three is a short column of leaves instead
                        if (h.rnd.nextInt(3) == 0) {
                            // Leaves start at a random height from `G + 3`, within the wall.
                            // `Math.max` keeps the bound at least one on short walls.
                            int y0 = h.G + 3 + h.rnd.nextInt(Math.max(1, top - h.G - 4));
                            for (int y = y0; y <= y0 + 1 + h.rnd.nextInt(2); y++) {
                                BS wb = get(h, wx, y, wz);
                                if (!empty(h, x, y, z) || !BlockInfo.isFull(wb)
                                        || wb.id().contains("glass")) break;
                                put(h, x, y, z, leaves);
                            }
                            continue;
                        }
                        // For example, with `top` at `G + 10`, a vine is 3 to 9 long. It hangs
                        // from `top - 1` and never reaches `G + 1`.
                        int len = 3 + h.rnd.nextInt(Math.max(1, top - h.G - 3));
                        // The vine stops at the first occupied outside cell, or where the wall is
                        // not a full block or is glass, so it never hangs over windows.
                        for (int y = top - 1; y > top - 1 - len && y > h.G + 1; y--) {
                            BS wb = get(h, wx, y, wz);
                            if (!empty(h, x, y, z) || !BlockInfo.isFull(wb) || wb.id().contains("glass")) break;
                            put(h, x, y, z, "vine[" + d.n() + "=true]");
                        }
                    }
                }
        }
    }

    /** Growth on the roof: small patches grown out from random roof cells, where bottom-half
     *  stairs become leaves or get a moss carpet. */
    private static void roofGrowth(ProcHouse h) {
        // No draws are made when the style has no roof growth.
        if (h.st.roofGrowth <= 0) return;
        String leaves = leaves(h);
        List<Long> cells = new ArrayList<>(h.roofCells);
        // Sorting the keys fixes the visiting order, so with the same seed the same cells draw the
        // same numbers whatever order the set iterates in.
        Collections.sort(cells);
        Set<Long> done = new HashSet<>();
        for (long key : cells) {
            // Every roof cell draws, including ones already in a patch. A drawn cell that was
            // already used can still start a new patch.
            if (h.rnd.nextDouble() >= h.st.roofGrowth) continue;
            // Keys from `ProcHouse.xyz` hold three 21-bit fields, x highest and y lowest, which
            // the shifts and masks split apart.
            int x = (int) (key >> 42 & 0x1FFFFF), z = (int) (key >> 21 & 0x1FFFFF), y = (int) (key & 0x1FFFFF);
            // A patch aims for 2 to 7 cells. It stays smaller when not enough connected roof cells
            // are free.
            int size = 2 + h.rnd.nextInt(6);
            List<int[]> patch = new ArrayList<>();
            patch.add(new int[]{x, y, z});
            // Growth is breadth-first: each cell adds its roof neighbours one row up, level or one
            // row down, until the patch reaches `size`.
            for (int i = 0; i < patch.size() && patch.size() < size; i++) {
                int[] c = patch.get(i);
                for (Dir d : Dir.values())
                    for (int dy = -1; dy <= 1; dy++) {
                        int nx = c[0] + d.dx, ny = c[1] + dy, nz = c[2] + d.dz;
                        long nk = ProcHouse.xyz(nx, ny, nz);
                        // Cells used by an earlier patch are never added again, so patches do not
                        // overlap.
                        if (!h.roofCells.contains(nk) || done.contains(nk)) continue;
                        boolean dup = false;
                        for (int[] p : patch) if (p[0] == nx && p[1] == ny && p[2] == nz) dup = true;
                        if (!dup && patch.size() < size) patch.add(new int[]{nx, ny, nz});
                    }
            }
            for (int[] c : patch) {
                long k = ProcHouse.xyz(c[0], c[1], c[2]);
                // Every patch cell is marked used, even one that ends up unchanged, so later
                // patches avoid the whole area.
                done.add(k);
                BS b = get(h, c[0], c[1], c[2]);
                // Only bottom-half stairs, the sloping boards, change. Ridge blocks, slabs and
                // upside-down stairs stay.
                if (b == null || !BlockInfo.isStairs(b) || !"bottom".equals(b.get("half"))) continue;
                // The cell above must be empty for both outcomes. Carpet needs space, and leaves
                // there would look buried.
                if (!empty(h, c[0], c[1] + 1, c[2])) continue;
                // A third gets a moss carpet on the stair, the rest turn into leaves.
                if (h.rnd.nextInt(3) == 0) put(h, c[0], c[1] + 1, c[2], "moss_carpet");
                else put(h, c[0], c[1], c[2], leaves);
            }
        }
    }

    /** Flower boxes under windows: rooted dirt with flowers, held by trapdoors on the front
     *  and ends. A window is skipped if any part of the box can't be placed cleanly or a door
     *  is below it. */
    private static void flowerBoxes(ProcHouse h) {
        // Returns before any draws when the style has no flower boxes.
        if (h.st.flowerBoxes <= 0) return;
        String trap = h.st.shutter;
        for (int[] win : h.windowList) {
            if (h.rnd.nextDouble() >= h.st.flowerBoxes) continue;
            Dir side = Dir.values()[win[5]];
            int y0 = win[2], ww = win[3];
            // Windows whose box would sit at `G + 2` or lower are skipped. Ground-floor boxes
            // would rest almost on the ground.
            if (y0 - 1 <= h.G + 2) continue;                            // too close to the ground
            int fx = win[0], fz = win[1];
            BS g = get(h, fx, y0, fz);
            // As in `wallDetail`, the glass may be one step outward from the recorded cell. The
            // box is then built one step further out.
            if (g == null || !g.id().contains("glass")) {
                fx += side.dx; fz += side.dz;
                g = get(h, fx, y0, fz);
                if (g == null || !g.id().contains("glass")) continue;
            }
            Dir along = (side == Dir.NORTH || side == Dir.SOUTH) ? Dir.EAST : Dir.SOUTH;
            // Check the whole row first.
            boolean ok = true;
            for (int i = 0; i < ww && ok; i++) {
                int bx = fx + along.dx * i + side.dx, bz = fz + along.dz * i + side.dz;
                // The box row may hold air or a stair, such as a sill left by `wallDetail`, which
                // the rooted dirt then replaces.
                BS sill = get(h, bx, y0 - 1, bz);                       // the box cell: air or a sill stair
                // Any other block at box height rejects the window, so the box never overwrites
                // trim or walls.
                if (sill != null && !sill.isAir() && !BlockInfo.isStairs(sill)) ok = false;
                if (!empty(h, bx, y0, bz)) ok = false;                  // the flower
                if (!empty(h, bx + side.dx, y0 - 1, bz + side.dz)) ok = false;   // the front trapdoor
                if (inAnyWing(h, bx, bz)) ok = false;
                // The wall column under the window is checked three rows down for a door, so a box
                // never hangs over a doorway.
                for (int k = 1; k <= 3; k++) {                          // no door below the window
                    BS w = get(h, fx + along.dx * i, y0 - k, fz + along.dz * i);
                    if (w != null && w.id().endsWith("_door")) ok = false;
                }
            }
            if (!ok) continue;
            // The whole row was checked first, so a window either gets a complete box or none.
            for (int i = 0; i < ww; i++) {
                int bx = fx + along.dx * i + side.dx, bz = fz + along.dz * i + side.dz;
                // the box: dirt with a flower on it
                put(h, bx, y0 - 1, bz, "rooted_dirt");
                put(h, bx, y0, bz, h.st.flowers[h.rnd.nextInt(h.st.flowers.length)]);
                // a trapdoor on the front
                put(h, bx + side.dx, y0 - 1, bz + side.dz,
                        BS.of(trap + "_trapdoor[facing=" + side.n() + ",half=bottom,open=true]"));
            }
            // trapdoors closing both ends
            for (int end : new int[]{-1, ww}) {
                // The end trapdoors face outward along the wall, closing each end of the box. They
                // are placed only if the end cell is empty.
                Dir face = end < 0 ? along.opp() : along;
                int ex = fx + along.dx * end + side.dx, ez = fz + along.dz * end + side.dz;
                putIfEmpty(h, ex, y0 - 1, ez, BS.of(trap + "_trapdoor[facing=" + face.n() + ",half=bottom,open=true]"));
            }
        }
    }

    /** Hanging lanterns under the eaves near both ends of each eave side of pitched non-tower
     *  wings with an overhang. */
    private static void eaveLanterns(ProcHouse h) {
        for (Wing w : h.wings) {
            // Lanterns need an overhang, because the light hangs under eave boards past the wall.
            if (!pitched(w) || w.kind == Wing.Kind.TOWER || w.overhang <= 0) continue;
            int top = h.topY(w);
            for (int sgn : new int[]{-1, 1}) {
                Dir out = ProcBuilder.eaveDir(w, sgn);
                boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
                int s = alongX ? out.dz : out.dx;
                int line = edge(w, out);
                int a1 = alongX ? w.r.x1() : w.r.z1(), a2 = alongX ? w.r.x2() : w.r.z2();
                // Only the columns one in from each end are tried, and each is skipped one time in
                // three.
                for (int a : new int[]{a1 + 1, a2 - 1}) {              // near each end, two times in three
                    if (h.rnd.nextInt(3) == 0) continue;
                    // Rows are tried from two out to one out. The lantern hangs under the
                    // outermost eave board that fits.
                    for (int k = 2; k >= 1; k--) {
                        int[] c = cell(alongX, line + s * k, a);
                        if (inAnyWing(h, c[0], c[1])) continue;
                        int ye = eaveAt(h, c[0], c[1], top);
                        if (ye == Integer.MIN_VALUE) continue;
                        BS above = get(h, c[0], ye, c[1]);
                        // The board above must be a bottom-half stair with two empty rows below
                        // it, so the lantern has room and clears the wall. Eaves at `G + 4` or
                        // below are skipped.
                        if (above == null || !BlockInfo.isStairs(above) || !"bottom".equals(above.get("half"))
                                || !empty(h, c[0], ye - 1, c[1]) || !empty(h, c[0], ye - 2, c[1])
                                || ye - 1 <= h.G + 3) continue;
                        put(h, c[0], ye - 1, c[1], h.st.light + "[hanging=true]");
                        break;
                    }
                }
            }
        }
    }

    /** Small decor beside exterior doors: a barrel with a potted flower, a potted bush, or a
     *  light, on open ground to either side of the doorway. */
    private static void doorDecor(ProcHouse h, Grounds g) {
        // Returns before any draws when the style has no door decor.
        if (h.st.doorDecor <= 0) return;
        for (int[] d : h.exteriorDoors) {
            Dir out = Dir.values()[d[3]];
            int width = d.length > 4 ? d[4] : 1;
            Dir along = (out == Dir.EAST || out == Dir.WEST) ? Dir.SOUTH : Dir.EAST;
            // The two decor spots sit one cell beyond each side of the doorway, at -1 and at
            // `width` along the wall, one step outside.
            for (int end : new int[]{-1, width}) {
                if (h.rnd.nextDouble() >= h.st.doorDecor) continue;
                // Decor stands one row above the door's stored y.
                int x = d[0] + along.dx * end + out.dx, z = d[1] + along.dz * end + out.dz, y = d[2] + 1;
                // The ground cell must be open and two rows of air must be free above it, enough
                // for a barrel with a pot on top.
                if (!g.open(x, z) || !empty(h, x, y, z) || !empty(h, x, y + 1, z)) continue;
                BS below = get(h, x, y - 1, z);
                // The block below must be full ground, so decor never floats or sits on a stair.
                if (below == null || !BlockInfo.isFull(below)) continue;               // needs ground under it
                String flower = h.st.flowers[h.rnd.nextInt(h.st.flowers.length)];
                // Each spot gets one of three kinds with equal chance.
                switch (h.rnd.nextInt(3)) {
                    case 0 -> {                                   // a barrel with a potted flower on top
                        put(h, x, y, z, "barrel[facing=up,open=false]");
                        put(h, x, y + 1, z, "potted_" + flower);
                    }
                    // a dead bush for the desert, an azalea elsewhere
                    case 1 -> put(h, x, y, z, h.st.id == StyleId.DESERT_OASIS
                            ? "potted_dead_bush" : "potted_azalea_bush");
                    default -> {                                  // a light
                        put(h, x, y, z, h.st.light);
                    }
                }
                g.mark(x, z, (byte) 3);
            }
        }
    }

    /** A curl ornament: a column that bends over in the {@code lean} direction and curls back,
     *  ending in an upside-down stair. Needs all its cells empty; returns false untouched
     *  otherwise. */
    static boolean curl(ProcHouse h, int x, int y, int z, Dir lean, String mat, String block) {
        // Each path entry is {step along `lean`, rise}. The curl rises three, leans out over two
        // cells, drops back and ends one cell in.
        int[][] path = {{0, 0}, {0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 2}, {3, 1}, {2, 1}};
        // Every cell is checked before any is placed, so a blocked path leaves the grid untouched.
        for (int[] p : path)
            if (!empty(h, x + lean.dx * p[0], y + p[1], z + lean.dz * p[0])) return false;
        for (int i = 0; i < path.length; i++) {
            int[] p = path[i];
            int px = x + lean.dx * p[0], py = y + p[1], pz = z + lean.dz * p[0];
            // Only the last cell differs: an upside-down stair facing back toward the column,
            // closing the curl.
            BS b = i < 3 ? BS.of(block)
                    : i == path.length - 1 ? stair(mat, lean.opp(), true)   // the end of the curl
                            : BS.of(block);
            put(h, px, py, pz, b);
        }
        return true;
    }
}
