/*
 * Turns a planned house (wings, regions, openings and a porch) into blocks and a finished
 * Blueprint, and for cottages it first chooses the massing of that plan. assemble runs a fixed
 * sequence: it plans exterior doors and builds the basement and wing shells, blocks before towers.
 * It then carves and floors the rooms, cuts stairs, doors and railings, and adds roofs, ceilings,
 * porch, chimneys and windows. Furnishing, grounds and a series of clean-up passes follow, and
 * crop copies the grid into finished. Later steps read what earlier ones leave behind: the
 * packed-coordinate sets such as stairCells, accessCells, reservedWall, sills and doorways, and
 * the exteriorDoors, flightOpenings and doorLights lists, so moving a step changes what later
 * steps avoid or place. result and the cropped blueprint carry rooms, levels and layout data out
 * of the class.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Blueprint;
import com.zalvira.gen.Connections;
import com.zalvira.gen.Dir;
import com.zalvira.gen.Walk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Subclasses can override the three empty hooks and the protected helpers; assemble calls the
 * hooks at fixed points, and calls beforeGrounds only when no annex is set.
 */
public abstract class ProcHouse extends ProcBuilder {
    /**
     * Packed xz wall columns that windows and buttress piers must avoid; hearth adds its breast
     * columns here, so chimneys must run before windows for the reservation to count.
     */
    final Set<Long> reservedWall = new HashSet<>();
    /**
     * Packed xz columns where this class has put structure: shells, the stair-base ring, porch
     * deck and steps, walkways, exterior steps, chimney stacks and buttress piers. Nothing in this
     * class removes entries.
     */
    final Set<Long> builtGround = new HashSet<>();
    final Set<Long> occupiedGround = new HashSet<>();
    /**
     * Set once, by crop at the end of assemble; build and result both return it, so both see null
     * before assemble has run.
     */
    Blueprint finished;
    /**
     * Per-column byte map taken from the grounds when edition2 holds, indexed z * LX + x, with
     * rock cells set to -1; a non-null drape also turns on retain and lifts in crop.
     */
    private byte[] drape;
    final Set<Long> gableCols = new HashSet<>();
    final List<Exterior.Balcony> balconyPlans = new ArrayList<>();
    final Set<Long> roofCells = new HashSet<>();

    /**
     * The lower bound wins when the bounds cross: clamp(7, 3, 5) is 5, but clamp(4, 3, 2) is 3, so
     * the projections drawn in cottageMassing stay at their minimum on shallow plots.
     */
    protected static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Moves an even number down to the odd number below it and leaves odd numbers alone: odd(8) is
     * 7, odd(7) is 7 and odd(-2) is -3.
     */
    protected static int odd(int n) { return n % 2 == 0 ? n - 1 : n; }

    /**
     * Larger of two lower bounds on the cottage's depth. With FH 5, raise and underExtra 0, cw 3
     * and strip 6, the terms are 5 + 0 + 3 + 5 = 13 and 6 + 3 + 3 = 12, giving 13.
     */
    protected int minDepth() {
        int under = raise + underExtra;
        return Math.max(FH + under + cw + 5, strip + cw + 3);
    }
    protected int porchDepth() {
        // A depth of 0 is what cottageMassing reads as no porch; with a porch, HUGE and larger
        // room sizes get 5 rows and the rest get 4.
        if (!cfg.porch) return 0;
        return rs.atLeast(HouseConfig.RoomSize.HUGE) ? 5 : 4;
    }
    protected boolean roundTowers() {
        // Only the listed styles get round towers; cottageTower passes this to addTower and then
        // picks a cone roof when the tower's round flag is set.
        return switch (st.id) {
            case WIZARD_TOWER, ALCHEMIST_HOUSE, MEDIEVAL_MANOR, STORYBOOK_MANOR, FAIRY_HUT,
                    MOUNTAIN_KEEP, HILLSIDE_BURROW -> true;
            default -> false;
        };
    }

    /** Roof kind for the cottage, derived from the style's roof. */
    private Style.RoofKind cottageRoof() {
        // Checked before the switch because GABLE has no case there and would fall to STEEP_GABLE.
        // So low-roofed gable styles keep a plain gable, FLAT and DOME become FLAT, HIP and
        // PYRAMID become HIP, the four listed kinds pass through, and all others turn steep.
        if (st.lowRoofs && st.roof == Style.RoofKind.GABLE) return Style.RoofKind.GABLE;
        return switch (st.roof) {
            case FLAT, DOME -> Style.RoofKind.FLAT;
            case HIP, PYRAMID -> Style.RoofKind.HIP;
            case BELL, GAMBREL, ASYMMETRIC, LOW_HIP -> st.roof;
            default -> Style.RoofKind.STEEP_GABLE;
        };
    }

    /**
     * Lays the cottage out from frontZ northward: a porch, a front tower or a projecting wing
     * takes the front rows, and the main block's south edge mz2 is pulled back by that depth. One
     * massing kind is drawn from those the plot can hold, and its main block and feature are
     * placed with the west flag mirroring them. Afterwards a lean-to may fill the far side, and a
     * porch is set in front of the main block's bay.
     */
    @Override protected void cottageMassing() {
        int front = frontZ();
        int pd = porchDepth();
        // Main depth is a small random margin over minDepth, kept no deeper than D - 4 unless that
        // is below minDepth. With minDepth 13, a draw of 2 and D 16, the value 15 is capped to
        // max(13, 12) = 13.
        int md = clamp(minDepth() + rnd(1, 3), minDepth(), Math.max(minDepth(), D - 4));
        // Tiny houses cap the depth at the plot depth, though never below minDepth.
        if (cfg.form == HouseConfig.Form.TINY) md = Math.min(md, Math.max(minDepth(), D));
        // Narrowest main block the layouts accept; every width test below is measured against it.
        int minMain = bayW + 10;
        // Plots too small for the style record an error with a suggested width and depth. The
        // whole plot then becomes a single cottage block and the method stops, so no tower, wing,
        // lean-to or porch is added.
        if (D < md || W < minMain) {
            errors.add(new GenResult.Msg("too_small_style", Math.max(W, minMain + 3), Math.max(D, md + 4)));
            main = addBlock("cottage", Rect.sized(x0, z0, W, D), true, F);
            return;
        }
        // A porch that would leave fewer than md rows for the main block is dropped, not shrunk.
        if (D - pd < md) pd = 0;

        // Tower radius by room size, shrunk by one on tight plots.
        boolean tower = st.towerRequired || (cfg.tower && st.towerAllowed);
        int tr = rs == HouseConfig.RoomSize.SMALL ? 3
                : rs.atLeast(HouseConfig.RoomSize.HUGE) ? 5 : 4;
        // The radius shrinks only when both tower layouts lack room: the depth cannot take md plus
        // a front tower, and the width cannot take a side tower, the main block and six more
        // columns. With tr 4, md 13 and minMain 20 that means D under 21 and W under 34.
        if (tr > 3 && D < md + 2 * tr && W < 2 * tr + minMain + 6) tr--;
        // One draw mirrors every layout: it decides which side of the main block gets the tower or
        // wing and which gets the lean-to, and the bay position argument follows it.
        boolean west = chance(0.5);
        Style.RoofKind roof = cottageRoof();
        // Flat and low-roofed styles accept a pitch of 1; all others are raised to at least 2.
        int pitch = roof == Style.RoofKind.FLAT || st.lowRoofs ? Math.max(1, st.roofPitch)
                : Math.max(2, st.roofPitch);
        // Cross-wing width is 11 when the plot has ten or more columns beyond minMain, else 9.
        int cw2 = (W - minMain >= 10) ? 11 : 9;

        // Massings the plot can hold; tighter fallbacks when none fit.
        List<Integer> kinds = new ArrayList<>();
        // First-choice kinds keep seven spare columns for a lean-to; kind 0 puts the tower beside
        // the main block, kind 1 in front of it.
        if (tower && W >= 2 * tr + minMain + 7) kinds.add(0);          // side tower
        if (tower && W >= minMain + 7 && D >= md + 2 * tr) kinds.add(1);   // front tower
        // The wing layouts 2 and 3 are offered when no tower kind fits, or on a 30% draw alongside
        // the tower kinds. chance is not called at all when the list is empty, which changes the
        // random sequence that follows.
        if (kinds.isEmpty() || chance(0.3)) {
            if (W - cw2 + 1 >= minMain + 7 && D >= md + 3) kinds.add(2);   // cross wing
            if (W >= minMain + 9 + 7 && D >= md + 6) kinds.add(3);          // front gable
        }
        // Fallback with the seven-column lean-to margin taken out of each test.
        if (kinds.isEmpty()) {
            if (tower && W >= 2 * tr + minMain) kinds.add(0);
            if (tower && W >= minMain && D >= md + 2 * tr) kinds.add(1);
            if (W - cw2 + 1 >= minMain && D >= md + 3) kinds.add(2);
            if (W >= minMain + 9 && D >= md + 6) kinds.add(3);
        }
        // -1 when nothing fits, which the switch handles as the plain cottage; the pick draws from
        // var.
        int kind = kinds.isEmpty() ? -1 : kinds.get(var.nextInt(kinds.size()));
        // Tower footprint along one axis, twice the radius.
        int span = 2 * tr;
        Wing feature = null;
        boolean lean;
        int mx1;
        int mx2;
        int mz2;

        switch (kind) {
            case 0 -> {     // tower beside the main block
                // Width left after the tower; the lean-to shares one column with the main block,
                // hence lw - 1. With W 40, tr 4 and minMain 20: rest is 32, lean is true, lw is 9
                // and the main block is 24 wide.
                int rest = W - span;
                lean = rest >= minMain + 7;
                int lw = rest >= minMain + 9 ? 9 : 8;
                int mw = rest - (lean ? lw - 1 : 0);
                // West puts the tower at x0 and the main block just past its span; east leaves the
                // first lw - 1 columns for the lean-to.
                mx1 = west ? x0 + span : x0 + (lean ? lw - 1 : 0);
                mx2 = mx1 + mw - 1;
                mz2 = front - pd;
                int mz1 = mz2 - md + 1;
                main = cottageMain(mx1, mz1, mx2, mz2, roof, pitch,
                        west ? Wing.BayPos.NEAR : Wing.BayPos.FAR);
                // The tower centre sits tr rows back from the main front, one row further south
                // when a porch takes the front.
                int tcz = mz2 - tr + (pd > 0 ? 1 : 0);
                feature = cottageTower(west ? mx1 - tr : mx2 + tr, tcz, tr);
                // The centre is tr outside the main block's side wall, and the tower is attached
                // at that wall, facing back toward the main block.
                attach(feature, west ? mx1 : mx2, tcz, west ? Dir.EAST : Dir.WEST);
            }
            case 1 -> {     // tower in front of the main block
                lean = W >= minMain + 7;
                int lw = W >= minMain + 10 ? 9 : 8;
                int mw = W - (lean ? lw - 1 : 0);
                mx1 = west ? x0 : x0 + (lean ? lw - 1 : 0);
                mx2 = mx1 + mw - 1;
                // The main block moves back by the whole tower span, leaving the rows in front of
                // it for the tower.
                mz2 = front - span;
                int mz1 = mz2 - md + 1;
                main = cottageMain(mx1, mz1, mx2, mz2, roof, pitch,
                        west ? Wing.BayPos.FAR : Wing.BayPos.NEAR);
                // The centre is one column more than the radius in from the main block's west or
                // east end, tr rows south of its front wall, and is attached on that wall.
                int tcx = west ? mx1 + tr + 1 : mx2 - tr - 1;
                feature = cottageTower(tcx, mz2 + tr, tr);
                attach(feature, tcx, mz2, Dir.NORTH);
            }
            case 2 -> {     // cross wing running to the front
                // Projection of the cross wing past the main front; where D - md is under 3 the
                // clamp still returns 3.
                int proj = clamp(rnd(3, 5), 3, D - md);
                // Width left for the main block and lean-to; the + 1 lets the wing and the main
                // block share a wall column.
                int rest = W - cw2 + 1;
                lean = rest >= minMain + 7;
                int lw = rest >= minMain + 9 ? 9 : 8;
                int mw = rest - (lean ? lw - 1 : 0);
                // West: the main block starts on the cross wing's east wall. East: it starts after
                // the lean-to columns, and the wing begins at its east wall mx2.
                mx1 = west ? x0 + cw2 - 1 : x0 + (lean ? lw - 1 : 0);
                mx2 = mx1 + mw - 1;
                mz2 = front - proj;
                int mz1 = mz2 - md + 1;
                // The porch cannot reach further forward than the wing beside it.
                if (pd > proj) pd = proj;
                main = cottageMain(mx1, mz1, mx2, mz2, roof, pitch,
                        west ? Wing.BayPos.NEAR : Wing.BayPos.FAR);
                // The wing starts up to two rows behind the main block's north wall and runs to
                // frontZ, proj rows past the main front.
                int cz1 = mz1 + rnd(0, 2);
                Rect cr = west ? new Rect(x0, cz1, x0 + cw2 - 1, front)
                        : new Rect(mx2, cz1, mx2 + cw2 - 1, front);
                feature = addBlock("cross_wing", cr, false, F);
                // Flat and low-hip roofs carry over; every other roof kind becomes a steep gable
                // on the wing.
                feature.roof = roof == Style.RoofKind.FLAT || roof == Style.RoofKind.LOW_HIP
                        ? roof : Style.RoofKind.STEEP_GABLE;
                feature.pitch = pitch;
                feature.overhang = Math.max(1, st.overhang);
                // Corridor side follows west, the opposite of the lean-to's choice below.
                feature.corridor = west ? Wing.CorridorMode.FAR : Wing.CorridorMode.NEAR;
            }
            case 3 -> {     // front gable beside the bay
                // Gable projection is 6 or 7 rows, or 6 when the clamp bounds cross.
                int proj = clamp(rnd(6, 7), 6, D - md);
                // Needs sixteen columns beyond minMain; the lean-to in this layout is always 8
                // wide.
                lean = W >= minMain + 9 + 7;
                int lw = 8;
                int mw = W - (lean ? lw - 1 : 0);
                mx1 = west ? x0 : x0 + (lean ? lw - 1 : 0);
                mx2 = mx1 + mw - 1;
                mz2 = front - proj;
                int mz1 = mz2 - md + 1;
                main = cottageMain(mx1, mz1, mx2, mz2, roof, pitch,
                        west ? Wing.BayPos.NEAR : Wing.BayPos.FAR);
                // The gable is 7 columns wide and butts against the bay columns from bayRange:
                // just past the last bay column when west is set, just before the first otherwise.
                // It runs from the main front proj rows forward.
                int[] b = bayRange(main);
                int bw = 7;
                Rect fr = west ? new Rect(b[1] + 1, mz2, b[1] + bw, mz2 + proj)
                        : new Rect(b[0] - bw, mz2, b[0] - 1, mz2 + proj);
                feature = addBlock("front_gable", fr, false, F);
                feature.roof = roof == Style.RoofKind.FLAT || roof == Style.RoofKind.LOW_HIP
                        ? roof : Style.RoofKind.STEEP_GABLE;
                feature.pitch = pitch;
                feature.overhang = Math.max(1, st.overhang);
                // NONE keeps corridors out of the gable.
                feature.corridor = Wing.CorridorMode.NONE;
            }
            default -> {    // plain: the cottage block alone
                // Plain cottage: the main block takes the plot width, less the lean-to's columns
                // when one fits, and stands back from the front by the porch depth.
                lean = W >= minMain + 7;
                int lw = 8;
                int mw = W - (lean ? lw - 1 : 0);
                mx1 = west ? x0 : x0 + (lean ? lw - 1 : 0);
                mx2 = mx1 + mw - 1;
                mz2 = front - pd;
                int mz1 = mz2 - md + 1;
                main = cottageMain(mx1, mz1, mx2, mz2, roof, pitch,
                        west ? Wing.BayPos.NEAR : Wing.BayPos.FAR);
            }
        }

        // Lean-to on the far side, set back from the main front.
        if (lean) {
            // Lean-to depth is md less rnd(0, 3), kept between 9 and md + 2; with md 13 and a draw
            // of 2 it is 11.
            int ld = clamp(md - rnd(0, 3), 9, md + 2);
            // Its front sits rnd(1, 2) rows behind the main front, and its back stops at the plot
            // edge z0.
            int lz2 = mz2 - rnd(1, 2), lz1 = Math.max(z0, lz2 - ld + 1);
            // It fills the side away from the feature, from the main block's far wall to the plot
            // edge, sharing that wall column.
            Rect lr = west ? new Rect(mx2, lz1, x0 + W - 1, lz2) : new Rect(x0, lz1, mx1, lz2);
            // Strips narrower or shallower than 7 cells get no lean-to.
            if (lr.w() >= 7 && lr.d() >= 7) {
                // One storey fewer than F, but at least 1. Flat and low-hip roofs give a flat
                // lean-to; others give a gable one pitch lower.
                Wing l = addBlock("lean_to", lr, false, Math.max(1, F - 1));
                l.roof = (roof == Style.RoofKind.FLAT || roof == Style.RoofKind.LOW_HIP)
                        ? Style.RoofKind.FLAT : Style.RoofKind.GABLE;
                l.pitch = Math.max(1, pitch - 1);
                l.overhang = Math.max(1, st.overhang);
                l.corridor = west ? Wing.CorridorMode.NEAR : Wing.CorridorMode.FAR;
            }
        }

        // The porch spans the bay's columns plus one on each side and runs pd rows south from just
        // outside the main block's front wall.
        if (pd > 0) {
            int[] b = bayRange(main);
            porch = new Rect(b[0] - 1, mz2 + 1, b[1] + 1, mz2 + pd);
            porchOnBay = true;
            porchMargin = 1;
        }
    }

    /**
     * Registers the main cottage block with the chosen roof, pitch and bay position and an
     * overhang of at least 1.
     */
    private Wing cottageMain(int x1, int z1, int x2, int z2, Style.RoofKind roof, int pitch,
                             Wing.BayPos bay) {
        Wing m = addBlock("cottage", new Rect(x1, z1, x2, z2), true, F);
        m.roof = roof;
        m.pitch = pitch;
        m.overhang = Math.max(1, st.overhang);
        m.bay = bay;
        // Asymmetric roofs get their ridge shifted one cell to a random side.
        if (roof == Style.RoofKind.ASYMMETRIC) m.ridgeShift = chance(0.5) ? 1 : -1;
        return m;
    }

    /** Cottage tower: a copper dome for the desert style, otherwise a cone on
     * round towers and a pyramid on square ones. */
    private Wing cottageTower(int cx, int cz, int r) {
        // Storey count is F + 2 when F is at most 2, otherwise F + 1, so the tower has one or two
        // more storeys than the cottage block.
        Wing t = addTower("cottage_tower", cx, cz, r, roundTowers(), F + (F <= 2 ? 2 : 1), 0);
        // Desert towers take a copper dome with no overhang and keep the pitch addTower gave them;
        // the cone or pyramid elsewhere uses pitch 3 and overhang 1.
        if (st.id == StyleId.DESERT_OASIS) {
            t.roof = Style.RoofKind.DOME;
            t.roofMat = "waxed_weathered_cut_copper";
            t.roofBlock = "waxed_weathered_cut_copper";
            t.overhang = 0;
        } else {
            t.roof = t.round ? Style.RoofKind.CONE : Style.RoofKind.PYRAMID;
            t.pitch = 3;
            t.overhang = 1;
        }
        return t;
    }

    /** True when the porch spans the stair wing's bay right against its front wall. */
    protected boolean porchCoversBay() {
        // Requires a porch and an x-axis stair wing whose bay columns the porch fully spans, with
        // the porch's first row directly south of that wing's south wall. planExterior and
        // porchAndBalcony both use it to decide the first-floor door and the balcony.
        if (porch == null) return false;
        int[] b = bayRange(stairWing);
        if (!stairWing.axisX) return false;
        return porch.x1() <= b[0] && porch.x2() >= b[1]
                && porch.z1() == stairWing.r.z2() + 1;
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; decoding is (int) (c >> 32) for x and
     * (int) c for z, so xz(3, -1) decodes back to 3 and -1.
     */
    static long xz(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /**
     * Packs three coordinates into 21 bits each, x highest, then z, then y, keeping only the low
     * 21 bits of each; caulk reads them back with >>> 42, >>> 21 and masks.
     */
    static long xyz(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (z & 0x1FFFFF) << 21) | (y & 0x1FFFFF);
    }

    /**
     * Basement floors and underground wings are partitioned in stone bricks. Above ground the
     * upper wall material is reused, unless it is a log or wood: then the plank floor is used, or
     * spruce planks when the floor is not planks.
     */
    protected String partition(Wing w, int f) {
        if (f < 0 || w.underground) return "stone_bricks";
        String m = st.wallUpper;
        if (m.endsWith("_log") || m.endsWith("_wood")) {
            return st.floor.endsWith("_planks") ? st.floor : "spruce_planks";
        }
        return m;
    }

    /** Wall material for a given storey, honouring per-wing overrides. */
    protected String wallMat(Wing w, int storey) {
        // Per-wing overrides win over the style when set. Storey 0 takes the ground material and
        // every higher storey the upper one; underground wings use the foundation on all storeys.
        if (w.underground) return st.foundation;
        String g = w.wallGround != null ? w.wallGround : st.wallGround;
        String u = w.wallUpper != null ? w.wallUpper : st.wallUpper;
        return storey == 0 ? g : u;
    }

    protected String stairMat() {
        // Plank floors take the matching plank stairs, smooth sandstone keeps itself, and every
        // other floor uses the trim material.
        if (st.floor.endsWith("_planks")) return st.plankStairs;
        return st.floor.equals("smooth_sandstone") ? "smooth_sandstone" : st.trim;
    }

    protected String floorFor(Region r) {
        // Below-ground regions get stone bricks, except mine rooms that are not circulation, which
        // take mineFloor. Above ground, work and storage rooms take floorStone, and so does the
        // entrance hall unless that is cobblestone; the rest take the plain floor.
        if (r.floor < 0) return r.circulation ? "stone_bricks"
                : r.type == RoomType.MINE ? st.mineFloor : "stone_bricks";
        String floorStone = switch (r.type) {
            case KITCHEN, WORKSHOP, STORAGE, MINE, ARMORY,
                    BREWING_ROOM, ALCHEMY_ROOM, LABORATORY, FARM_ROOM,
                    PANTRY, HERB_STORAGE, RITUAL_ROOM -> st.floorStone;
            case ENTRANCE_HALL -> st.floorStone.equals("cobblestone") ? st.floor : st.floorStone;
            default -> st.floor;
        };
        return floorStone;
    }

    /**
     * Null until assemble has reached crop.
     */
    @Override protected Blueprint build() { return finished; }

    /**
     * Read once when the class loads. When set, jetties, balconies, bay windows, roof detail,
     * exterior life and caulk are skipped; wallDetail and every other step still run.
     */
    private static final boolean PLAIN =
            Boolean.getBoolean("zalvira.plainExterior");

    /**
     * Jetties and balconies are decided here, before door planning and the shells, and are built
     * only after windows and door lights.
     */
    @Override protected void assemble() {
        if (!PLAIN) Exterior.decideJetties(this);
        planExterior();
        if (!PLAIN) Exterior.planBalconies(this);
        // The basement shell goes in before the wing shells, which then place their own foundation
        // over its top.
        if (basement != null) buildBasementShell();
        // Blocks first, towers over them.
        for (Wing w : wings) if (w.kind != Wing.Kind.TOWER) buildShell(w);
        for (Wing w : wings) if (w.kind == Wing.Kind.TOWER) buildShell(w);
        // partitions fills wing interiors and then carves every region, so region floors, stairs
        // and doors all work in carved space.
        partitions();
        regionFloors();
        // Both stair passes fill stairCells, accessCells and flightOpenings before railings and
        // the later passes read them.
        bayStairs();
        for (Wing w : wings) if (w.kind == Wing.Kind.TOWER && w.floors > 1) towerStairs(w);
        // doors places exterior steps at once but only queues door lights; those are set after
        // windows.
        doors();
        railings();
        Roofs.build(this);
        finials();
        // Ceilings run after the roofs and fill only cells at the wall top that are still empty.
        ceilings();
        porchAndBalcony();
        // Chimneys reserve their hearth walls before windows are cut.
        chimneys();
        if (!PLAIN) Exterior.bayWindows(this);
        // Windows come after doors so both window passes can keep clear of door blocks and doorway
        // cells.
        windows();
        placeDoorLights();
        if (!PLAIN) { Exterior.jetties(this); Exterior.balconies(this); Exterior.roofDetail(this); }
        Exterior.wallDetail(this);
        if (mine != null) mineHead();
        beforeFurnishing();
        Fitout.furnish(this);
        Underground.build(this);

        Fitout.decorate(this);
        // With an annex, beforeGrounds, the grounds and the drape are all skipped, and
        // Exterior.life receives a null grounds object.
        if (annex == null) beforeGrounds();
        Grounds g = null;
        if (annex == null) {
            g = new Grounds(this); g.build(); groundsExtra(g);
            // The drape map from the grounds, with rock cells cleared.
            if (edition2()) {
                drape = g.drapeMap();
                // A rock cell's packed xz gives z as (int) c and x as c >> 32, so it lands at z *
                // LX + x in the drape.
                for (long c : rockCells()) drape[(int) c * LX + (int) (c >> 32)] = -1;
            }
        }
        if (!PLAIN) Exterior.life(this, g);
        decorate();
        Underground.seal(this);
        clearDoorways();
        if (cfg.plates != HouseConfig.Plates.NONE) pressurePlates(cfg.plates == HouseConfig.Plates.INSIDE);
        // Caulk runs after every decorating step so it sees the final blocks; lowEavePlinths and
        // raiseTrappedFloors follow it. With an annex, everything south of the main block is
        // cleared before materials are applied.
        if (!PLAIN) caulk();
        lowEavePlinths();
        raiseTrappedFloors();
        if (annex != null) clearHouseSide();
        Materials.apply(this);
        settleLooseBlocks();
        // Connections.apply runs again after Checks.fixLighting so it sees the grid as that step
        // leaves it.
        Connections.apply(bp);
        Checks.fixLighting(this);
        Connections.apply(bp);
        Checks.validate(this);
        // Crop is last, after validation, so finished holds the final grid.
        finished = crop();
    }

    /** Hook run before the grounds are built. */
    protected void beforeGrounds() {}

    /** Hook: ground cells whose drape entry is cleared; empty by default. */
    protected Set<Long> rockCells() { return Set.of(); }

    /** Hook run before furnishing. */
    protected void beforeFurnishing() {}

    /** X of the middle of the main wing's south exterior door, or `otherwise`
     * when there is none. */
    protected int frontDoorX(int otherwise) {
        // exteriorDoors entries are {x, z, floorY, direction ordinal} with an optional width. The
        // first south door on the main block's south wall wins, and its middle is x + (width - 1)
        // / 2: a 2-wide door at x 10 gives 10, a 3-wide one 11.
        for (int[] d : exteriorDoors) {
            if (d[3] == Dir.SOUTH.ordinal() && d[1] == main.r.z2()) {
                return d[0] + (d.length > 4 ? (d[4] - 1) / 2 : 0);
            }
        }
        return otherwise;
    }

    /** Buttress piers along the outer walls of ground-standing block wings,
     * each capped with a trim stair. */
    protected void buttresses(int spacing, String pier) {
        // Only BLOCK wings standing on the ground above ground get piers; other kinds, such as
        // towers and halls, fail the kind test.
        for (Wing w : wings) {
            if (w.kind != Wing.Kind.BLOCK || w.underground || w.firstFloor > 0) continue;
            int top = topY(w);
            for (Dir out : Dir.values()) {
                boolean alongX = out == Dir.NORTH || out == Dir.SOUTH;
                // line is the wall's fixed coordinate on side out; a1 to a2 is the run along it.
                int line = out == Dir.NORTH ? w.r.z1() : out == Dir.SOUTH ? w.r.z2()
                        : out == Dir.WEST ? w.r.x1() : w.r.x2();
                int a1 = alongX ? w.r.x1() : w.r.z1(), a2 = alongX ? w.r.x2() : w.r.z2();
                // Starts far below any coordinate so the first candidate passes the spacing test.
                int last = -1073741824;
                // Candidates stay two cells in from each corner. Spacing counts from the last pier
                // actually built, so a rejected column is retried at the next one.
                for (int a = a1 + 2; a <= a2 - 2; a++) {
                    if (a - last < spacing) continue;
                    int wx = alongX ? a : line, wz = alongX ? line : a;
                    int ox = wx + out.dx, oz = wz + out.dz;
                    if (!buttressFits(w, wx, wz, ox, oz, top)) continue;
                    // The pier runs from G + 1 to top - 3 and is capped at top - 2 by a trim stair
                    // facing back toward the wall.
                    for (int y = G + 1; y <= top - 3; y++) set(ox, y, oz, pier);
                    set(ox, top - 2, oz, stairs(st.trim, out.opp(), false));  // set-off cap
                    builtGround.add(xz(ox, oz));
                    last = a;
                }
            }
        }
    }

    private boolean buttressFits(Wing w, int wx, int wz, int ox, int oz, int top) {
        // Checks in order: one cell of margin from the grid edge; not in another wing; not a
        // reserved wall column; clear of the porch by one; more than three cells (Manhattan) from
        // any exteriorDoors entry. The wall column must be solid and glass-free from baseY to
        // below top, the style's ground must be at G, and the outside column must be empty up to
        // top - 2 apart from the replaceable cases.
        if (ox < 1 || oz < 1 || ox >= LX - 1 || oz >= LZ - 1) return false;
        if (insideOtherWing(w, ox, oz)) return false;
        if (reservedWall.contains(xz(wx, wz))) return false;
        if (porch != null && porch.grow(1).contains(ox, oz)) return false;
        for (int[] d : exteriorDoors) if (Math.abs(d[0] - wx) + Math.abs(d[1] - wz) <= 3) return false;
        for (int y = baseY; y < top; y++) {
            BS b = bp.get(wx, y, wz);
            if (b == null || b.isAir() || !BlockInfo.isFull(b) || b.id().contains("glass")) return false;
        }
        BS ground = bp.get(ox, G, oz);
        if (ground == null || !ground.is(st.ground)) return false;
        for (int y = G + 1; y <= top - 2; y++) {
            BS b = bp.get(ox, y, oz);
            if (b == null || b.isAir()) continue;
            String id = b.id();
            if (y == baseY && id.equals(st.plinth + "_stairs")) continue;  // plinth stairs are replaced
            if (y <= G + 2 && (id.contains("leaves") || id.contains("tulip") || id.contains("poppy")
                    || id.contains("allium") || id.contains("lily") || id.contains("fern")
                    || id.equals("grass"))) continue;  // low plants are replaced
            return false;
        }
        return true;
    }

    /** Exterior doors for the stair bay, corridors, halls, detached wings and
     * towers that have no way out yet. */
    protected void planExterior() {
        // An annex gets only its single entrance, and every other rule here is skipped.
        if (annex != null) { annexEntrance(); return; }
        Region bay = bayRegion(stairWing, 0);
        if (bay != null) {
            Dir front = frontDir(stairWing);
            // The stair bay is given a front double door 2 wide, and a plain back door when the
            // opposite side is also exterior.
            exteriorDoor(bay, front, Region.Door.DOUBLE, 2);
            if (exteriorBeyond(bay, front.opp(), 0)) exteriorDoor(bay, front.opp(),
                    Region.Door.DOOR, 1);
            // A first-floor door onto the balcony over the porch.
            if (cfg.balcony && cfg.porch && F >= 2 && porchCoversBay()) {
                Region up = bayRegion(stairWing, 1);
                if (up != null) exteriorDoor(up, front, Region.Door.DOUBLE, 2);
            }
        }
        // Corridor ends reach the outside; every other candidate is a coin toss.
        int side = 0;
        for (Region r : new ArrayList<>(regions)) {
            if (r.floor != 0 || !"corridor".equals(r.tag)) continue;
            Wing w = r.wing;
            for (int sgn : new int[]{-1, 1}) {
                Dir d = dirU(w, sgn);
                // side counts exterior-facing corridor ends across all corridors: the first,
                // third, fifth and so on get a door outright, the others on a 50% draw.
                // Short-circuiting means chance is drawn only for the second, fourth and so on.
                if (exteriorBeyond(r, d, 0) && (side++ % 2 == 0 || chance(0.5))) {
                    exteriorDoor(r, d, Region.Door.DOOR, 1);
                }
            }
        }
        // Halls and rooms of detached wings get their own exterior door.
        for (Region r : new ArrayList<>(regions)) {
            if (r.floor != 0) continue;
            // Halls, and rooms of detached wings that are not circulation, need a way out of their
            // own unless one of their openings already leads outside.
            boolean need = isHall(r) || (r.wing != null && r.wing.detached && !r.circulation);
            if (!need || hasExterior(r)) continue;
            // Sides are tried south, east, west, north; the first exterior one gets the door.
            for (Dir d : new Dir[]{Dir.SOUTH, Dir.EAST, Dir.WEST, Dir.NORTH}) {
                if (exteriorBeyond(r, d, 0)) {
                    // Storage rooms and rooms at least 12 by 12 get a 2-wide double door, the rest
                    // a single door.
                    boolean big = r.type == RoomType.STORAGE
                            || (r.r.w() >= 12 && r.r.d() >= 12);
                    exteriorDoor(r, d, big ? Region.Door.DOUBLE : Region.Door.DOOR,
                            big ? 2 : 1);
                    break;
                }
            }
        }
        // Towers without any opening get a door on the first free side.
        for (Region r : regions) {
            // Towers are tested for openings of any kind, so a tower already linked to a room gets
            // no outer door here.
            if (r.floor != 0 || !isTower(r) || !r.openings.isEmpty()) continue;
            Wing t = r.wing;
            for (Dir d : new Dir[]{Dir.SOUTH, Dir.EAST, Dir.WEST, Dir.NORTH}) {
                // The door cell is radius cells from the tower centre on side d, and a side is
                // skipped when the cell past it lies in another wing. The exteriorDoors entry has
                // no width slot, which frontDoorX and porchAndBalcony treat like width 1.
                int x = t.cx + d.dx * t.radius, z = t.cz + d.dz * t.radius;
                if (insideOtherWing(t, x + d.dx, z + d.dz)) continue;
                addOpening(new Region.Opening(x, z, r.floorY, d, 1, Region.Door.DOOR, r, null));
                exteriorDoors.add(new int[]{x, z, r.floorY, d.ordinal()});
                break;
            }
        }
    }

    private void clearHouseSide() {
        // Clears every cell above G from the row past the main block's south wall to the grid's
        // far z edge, across the full width.
        for (int y = G + 1; y < bp.sy; y++)
            for (int z = main.r.z2() + 1; z < bp.sz; z++)
                for (int x = 0; x < bp.sx; x++) bp.set(x, y, z, BS.AIR);
    }

    /** Annex entrance: a door in the south side of the main wing's ground room. */
    private void annexEntrance() {
        // The last ground-floor region of main in list order is used. A tower main uses its stored
        // door cell directly; a block main gets a double door when the annex room is big or the
        // room is at least 9 wide.
        Region ground = null;
        for (Region r : regions)
            if (r.wing == main && r.floor == 0) ground = r;
        if (ground == null) return;
        if (main.kind == Wing.Kind.TOWER) {
            addOpening(new Region.Opening(main.doorX, main.doorZ, ground.floorY,
                    Dir.SOUTH, 1, Region.Door.DOOR, ground, null));
            exteriorDoors.add(new int[]{main.doorX, main.doorZ, ground.floorY,
                    Dir.SOUTH.ordinal(), 1});
        } else {
            boolean wide = annex.room().big() || ground.r.w() >= 9;
            exteriorDoor(ground, Dir.SOUTH, wide ? Region.Door.DOUBLE : Region.Door.DOOR, wide ? 2 : 1);
        }
    }

    /** A covered walkway out from a wall on side `in`, with steps down to the
     * ground in its middle three columns and posts along its edge. */
    protected void walkway(Dir in, int line, int a1, int a2) {
        // in is the side the walkway leaves from, line the wall's fixed coordinate, and a1 to a2
        // the run along it. Rows 1 and 2 out are a raised deck at baseY; rows further out, up to
        // drop + 2, get only roof edge and stair cleanup. Steps down from row 3 fill the middle
        // three columns.
        boolean ns = in == Dir.NORTH || in == Dir.SOUTH;
        int roofY = baseY + FH - 1;
        int mid = (a1 + a2) / 2;
        // drop is the number of steps down in the middle: with baseY = G + 2 the steps sit at rows
        // 3 and 4, at heights baseY and baseY - 1.
        int drop = baseY - G;
        for (int a = a1; a <= a2; a++) {
            for (int d = 1; d <= drop + 2; d++) {
                int x = ns ? a : line + in.dx * d, z = ns ? line + in.dz * d : a;
                if (d <= 2) {                               // raised deck
                    for (int y = G + 1; y < baseY; y++) set(x, y, z, st.foundation);
                    set(x, baseY, z, st.floor);
                    air(x, baseY + 1, z, x, roofY - 1, z);
                    builtGround.add(xz(x, z));
                } else if (Math.abs(a - mid) > 1) {
                    // Beyond the deck and outside the middle columns, stair blocks of stairMat
                    // left below baseY are removed.
                    for (int y = G + 1; y < baseY; y++) {
                        BS b = bp.get(x, y, z);
                        if (b != null && BlockInfo.isStairs(b)
                                && b.id().equals(stairMat() + "_stairs")) set(x, y, z, BS.AIR);
                    }
                }
                // The roof edge is a stair facing in.opp() over row 1 at roofY + 1, a top slab
                // over row 2 at roofY, and a stair over row 3 only when that cell is still empty.
                if (d == 1) set(x, roofY + 1, z, stairs(st.roofMat, in.opp(), false));
                else if (d == 2) set(x, roofY, z, slab(st.roofMat, "top"));
                else if (d == 3 && bp.isEmpty(x, roofY, z)) set(x, roofY, z, stairs(st.roofMat, in.opp(), false));
            }
            // Steps down to the ground in the middle.
            if (Math.abs(a - mid) <= 1) {
                for (int i = 0; i < drop; i++) {
                    int d = 3 + i;
                    int x = ns ? a : line + in.dx * d, z = ns ? line + in.dz * d : a;
                    set(x, baseY - i, z, stairs(stairMat(), in.opp(), false));
                    for (int y = G + 1; y < baseY - i; y++) set(x, y, z, st.foundation);
                    builtGround.add(xz(x, z));
                }
            } else {
                // Posts every third column and at the end.
                if (((a - a1) % 3 != 0) && a != a2) continue;
                int x = ns ? a : line + in.dx * 2, z = ns ? line + in.dz * 2 : a;
                for (int y = baseY + 1; y < roofY; y++) set(x, y, z, st.porchPost + "[axis=y]");
            }
        }
    }

    /** Open arcade along a ring wing's courtyard face. */
    protected void courtArcade(List<Wing> ring) {
        // Only ground-floor corridor regions of ring wings qualify, and only when one of their
        // sides faces the courtyard.
        for (Region r : new ArrayList<>(regions)) {
            if (r.floor != 0 || !"corridor".equals(r.tag) || !ring.contains(r.wing)) continue;
            Dir toCourt = courtSide(r);
            if (toCourt == null) continue;
            int len = toCourt == Dir.EAST || toCourt == Dir.WEST ? r.r.d() : r.r.w();
            int start = toCourt == Dir.EAST || toCourt == Dir.WEST ? r.r.z1() : r.r.x1();
            // A three-wide arch every fifth cell.
            for (int a = start + 2; a + 2 <= start + len - 2; a += 5) {
                // With start 0 and len 17 the loop tries a = 2, 7 and 12, since 17 fails a + 2 <=
                // 15. An arch is skipped unless the cell one step past the wall lies in the
                // courtyard.
                int x = toCourt == Dir.EAST ? r.r.x2() + 1 : toCourt == Dir.WEST ? r.r.x1() - 1 : a;
                int z = toCourt == Dir.SOUTH ? r.r.z2() + 1 : toCourt == Dir.NORTH ? r.r.z1() - 1 : a;
                int ox = x + toCourt.dx, oz = z + toCourt.dz;
                if (!courtyard.contains(ox, oz)) continue;
                addOpening(new Region.Opening(x, z, r.floorY, toCourt, 3, Region.Door.ARCH, r, null));
                exteriorDoors.add(new int[]{x, z, r.floorY, toCourt.ordinal(), 3});
            }
        }
    }

    private Dir courtSide(Region r) {
        // The first side in Dir order whose point two cells out lies in the courtyard; null when
        // none does.
        for (Dir d : Dir.values()) {
            int[] c = beyond(r, d);
            if (courtyard.contains(c[0], c[1])) return d;
        }
        return null;
    }

    static int[] beyond(Region r, Dir d) {
        // Two past the region's edge steps over the wall cell; on the other axis the point takes
        // the region's centre.
        int x = d == Dir.EAST ? r.r.x2() + 2 : d == Dir.WEST ? r.r.x1() - 2 : r.r.cx();
        int z = d == Dir.SOUTH ? r.r.z2() + 2 : d == Dir.NORTH ? r.r.z1() - 2 : r.r.cz();
        return new int[]{x, z};
    }

    protected boolean hasExterior(Region r) {
        // An opening with no b region leads outside.
        for (Region.Opening o : r.openings) if (o.b() == null) return true;
        return false;
    }

    protected Region bayRegion(Wing w, int f) {
        // First match in region order; null when the wing has no bay on that floor.
        for (Region r : regions) if (r.wing == w && r.floor == f && "bay".equals(r.tag)) return r;
        return null;
    }

    protected Dir frontDir(Wing w) {
        // X-axis wings face south; others face west or east by which half of the plot their centre
        // lies in. With x0 0 and W 40, a centre at 15 gives WEST.
        return w.axisX ? Dir.SOUTH : (w.r.cx() < x0 + W / 2 ? Dir.WEST : Dir.EAST);
    }

    /** True when stepping out of `r` through side `d` leaves the building. */
    protected boolean exteriorBeyond(Region r, Dir d, int f) {
        // Tests the wall cell at the middle of side d. It must be on the wing's outline, the cell
        // past it must keep one cell of margin from the grid edge, and no wing that has floor f
        // may cover that cell. f is passed separately from the region's own floor.
        int mx = r.r.cx(), mz = r.r.cz();
        int wx = d == Dir.EAST ? r.r.x2() + 1 : d == Dir.WEST ? r.r.x1() - 1 : mx;
        int wz = d == Dir.SOUTH ? r.r.z2() + 1 : d == Dir.NORTH ? r.r.z1() - 1 : mz;
        if (r.wing != null && !r.wing.r.onEdge(wx, wz)) return false;
        int ox = wx + d.dx, oz = wz + d.dz;
        if (ox < 1 || oz < 1 || ox >= LX - 1 || oz >= LZ - 1) return false;
        for (Wing w : wings) if (w.covers(ox, oz) && w.hasFloor(f)) return false;
        return true;
    }

    protected boolean insideOtherWing(Wing self, int x, int z) {
        // self may be null, in which case any wing counts.
        for (Wing w : wings) if (w != self && w.covers(x, z)) return true;
        return false;
    }

    /** Drill a door into an exterior wall of region `r` on side `d`. */
    protected void exteriorDoor(Region r, Dir d, Region.Door kind, int width) {
        // doorKind may swap the requested kind; a DOUBLE is then at least 2 wide, a DOOR exactly
        // 1, and others keep their width. The width is capped by the side's length and centred:
        // length 7 and width 2 put the door at offset 2, covering cells 2 and 3.
        kind = doorKind(kind);
        width = kind == Region.Door.DOUBLE ? Math.max(width, 2)
                : kind == Region.Door.DOOR ? 1 : width;
        int len = d == Dir.EAST || d == Dir.WEST ? r.r.d() : r.r.w();
        int wdt = Math.min(width, len);
        int pos = (d == Dir.EAST || d == Dir.WEST)
                ? r.r.z1() + (len - wdt) / 2 : r.r.x1() + (len - wdt) / 2;
        int x = d == Dir.EAST ? r.r.x2() + 1 : d == Dir.WEST ? r.r.x1() - 1 : pos;
        int z = d == Dir.SOUTH ? r.r.z2() + 1 : d == Dir.NORTH ? r.r.z1() - 1 : pos;
        Dir along = (d == Dir.EAST || d == Dir.WEST) ? Dir.SOUTH : Dir.EAST;
        // Never open into another wing that has this floor.
        for (int i = 0; i < wdt; i++) {
            int ox = x + along.dx * i + d.dx, oz = z + along.dz * i + d.dz;
            for (Wing w : wings) if (w.covers(ox, oz) && w.hasFloor(r.floor)) return;
        }
        boolean ns = d == Dir.NORTH || d == Dir.SOUTH;
        // besideOpening can also veto the door, and then nothing is recorded.
        if (besideOpening(d, ns ? z : x, ns ? x : z, wdt, r.floorY)) return;
        addOpening(new Region.Opening(x, z, r.floorY, d, wdt, kind, r, null));
        // Only ground-floor doors enter exteriorDoors, each with its width in the fifth slot.
        if (r.floor == 0) exteriorDoors.add(new int[]{x, z, r.floorY, d.ordinal(), wdt});
    }

    private void buildBasementShell() {
        // Builds the basement as solid stone bricks from its floor y to G, over a foundation layer
        // and inside a foundation ring up to G - 1, then passes the bricks to weather with 0.12
        // and the cracked and mossy variants.
        Rect b = basement.r;
        int fy = floorY(-1);
        fill(b.x1(), fy - 1, b.z1(), b.x2(), fy - 1, b.z2(), st.foundation);
        fill(b.x1(), fy, b.z1(), b.x2(), G, b.z2(), "stone_bricks");
        walls(b.x1(), b.z1(), b.x2(), b.z2(), fy, G - 1,
                st.foundation.equals("cobblestone") ? "cobblestone" : st.foundation);
        fill(b.x1() + 1, fy, b.z1() + 1, b.x2() - 1, fy, b.z2() - 1, "stone_bricks");
        weather(b.x1(), fy, b.z1(), b.x2(), G, b.z2(), "stone_bricks", 0.12,
                "cracked_stone_bricks", "mossy_stone_bricks");
        // Columns not under a wing that starts at or below floor 0 get G and G - 1 set back to
        // ground material, with sandstone for sand styles.
        for (int x = b.x1(); x <= b.x2(); x++) for (int z = b.z1(); z <= b.z2(); z++) {
            boolean underHouse = false;
            for (Wing w : wings) {
                if (w.covers(x, z) && w.firstFloor <= 0) underHouse = true;
            }
            if (underHouse) continue;
            set(x, G, z, st.ground.equals("sand") ? "sandstone" : st.ground);
            set(x, G - 1, z, st.ground.equals("sand") ? "sandstone" : "dirt");
        }
    }

    /** One wing: foundation, floors, walls, plate course, timbers, beams and plinth. */
    protected void buildShell(Wing w) {
        // first is the wing's lowest floor y; top is the wall top used for plates, beams and
        // timber below.
        int first = floorY(w, w.firstFloor);
        int top = topY(w);
        boolean tower = w.kind == Wing.Kind.TOWER;
        for (int x = w.r.x1(); x <= w.r.x2(); x++) for (int z = w.r.z1(); z <= w.r.z2(); z++) {
            // Round towers cover fewer cells than their rectangle, so every pass tests covers,
            // wall or interior per cell.
            if (!w.covers(x, z)) continue;
            builtGround.add(xz(x, z));
            // Wings starting above the ground floor get no foundation.
            boolean skipFoundation = w.firstFloor > 0;
            if (!skipFoundation) {
                // Foundation goes in unless raise is non-zero and the G cell already holds air.
                if (bp.get(x, G, z) == null || !bp.get(x, G, z).is("air") || raise == 0) {
                    set(x, G, z, st.foundation);
                    set(x, G - 1, z, st.foundation);
                    // Lowered wings fill down to their floor, lifted ones up to it.
                    if (w.lift < 0) for (int y = first - 1; y < G - 1; y++) set(x, y, z, st.foundation);
                    if (w.lift > 0) for (int y = G + 1; y < first; y++) set(x, y, z, st.foundation);
                }
                // Raised houses: a podium, or posts along the walls with air between.
                if (raise > 0 && w.firstFloor == 0 && (!insideOtherWing(w, x, z) || w == stairWing)) {
                    // Raised ground-floor wings fill the space under them, skipping cells also
                    // inside another wing unless this is the stair wing: a podium fills it solid,
                    // otherwise wall cells become posts and the rest is cleared. A wall cell is a
                    // post when it is a corner or x - x1 or z - z1 is a multiple of 3: on a wing
                    // starting at x 10, columns 10, 13 and 16 qualify.
                    boolean post = w.wall(x, z) && (((x - w.r.x1()) % 3 == 0)
                            || ((z - w.r.z1()) % 3 == 0) || cornerOf(w, x, z));
                    for (int y = G + 1; y < first; y++) {
                        if (st.podium) set(x, y, z, st.foundation);
                        else if (post) set(x, y, z, st.post != null ? st.post + "[axis=y]" : st.foundation);
                        else air(x, y, z, x, y, z);
                    }
                }
            }
        }
        // Runs after the loop so its walls replace the posts and air just placed under the bay.
        if (raise > 0 && w == stairWing) encloseStairBase(w);
        // Floors (halls have one; a tower's double storey skips the floor above it).
        for (int s = 0; s < w.floors; s++) {
            int f = w.firstFloor + s;
            if (w.kind == Wing.Kind.HALL && s > 0) continue;
            if (tower && w.doubleStorey >= 0 && s == w.doubleStorey + 1) continue;
            int y = floorY(w, f);
            for (int x = w.r.x1(); x <= w.r.x2(); x++) for (int z = w.r.z1(); z <= w.r.z2(); z++) {
                if (w.interior(x, z)) set(x, y, z, st.floor);
            }
        }
        // Walls, floor by floor (halls run unbroken to the roof).
        for (int s = 0; s < w.floors; s++) {
            int f = w.firstFloor + s;
            int y1 = floorY(w, f);
            // Each storey's wall runs from its floor to just below the next floor, and the top
            // storey to top - 1; a hall takes one pass from its first floor to top - 1.
            int y2 = s == w.floors - 1 ? top - 1 : floorY(w, f + 1) - 1;
            if (w.kind == Wing.Kind.HALL) { y2 = top - 1; if (s > 0) continue; }
            for (int x = w.r.x1(); x <= w.r.x2(); x++) for (int z = w.r.z1(); z <= w.r.z2(); z++) {
                if (!w.wall(x, z)) continue;
                for (int y = y1; y <= y2; y++) {
                    // Hall walls switch to the upper material after FH rows: with FH 5, rows 0 to
                    // 4 above the floor count as storey 0 and all higher rows as 1.
                    int storey = w.kind == Wing.Kind.HALL ? Math.min(1, (y - y1) / FH) : s;
                    set(x, y, z, wallBlock(w, storey, x, y, z));
                }
            }
        }
        // Plate course along the wall top.
        for (int x = w.r.x1(); x <= w.r.x2(); x++) for (int z = w.r.z1(); z <= w.r.z2(); z++) {
            if (w.wall(x, z)) set(x, top, z, plateBlock(w, x, z));
        }
        // Timber posts need a post block in the style and skip towers; beam rings sit at every
        // upper floor level of non-hall wings.
        if (st.post != null && !tower) timber(w);
        if (st.beam != null && !tower) {
            for (int s = 1; s < w.floors && w.kind != Wing.Kind.HALL; s++) {
                int y = floorY(w, w.firstFloor + s);
                beamRingAt(w, y);
            }
        }
        // Ground wings get a plinth at their floor when raise is 0, or at G + 1 on a podium;
        // towers get plinth stairs instead.
        if (w.firstFloor == 0 && raise == 0 && !tower) plinth(w.r.x1(), w.r.z1(), w.r.x2(), w.r.z2(), first, st.plinth);
        else if (w.firstFloor == 0 && st.podium && !tower) plinth(w.r.x1(), w.r.z1(), w.r.x2(), w.r.z2(), G + 1, st.plinth);
        if (tower && w.firstFloor == 0 && raise == 0) {
            // Plinth stairs around the tower's foot.
            for (Dir d : Dir.values()) {
                // For each side d, cells just outside the tower whose neighbour back against d is
                // inside get a stair facing d.opp(). A corner cell reached from two sides keeps
                // the first stair, since the second finds the cell filled.
                for (int x = w.r.x1() - 1; x <= w.r.x2() + 1; x++) for (int z = w.r.z1() - 1; z <= w.r.z2() + 1; z++) {
                    if (w.covers(x, z) || !w.covers(x - d.dx, z - d.dz)) continue;
                    if (bp.isEmpty(x, first, z) && !insideOtherWing(w, x, z))
                        set(x, first, z, stairs(st.plinth, d.opp(), false));
                }
            }
        }
    }

    private boolean cornerOf(Wing w, int x, int z) {
        // True only for the four corner cells of the wing's rectangle.
        return (x == w.r.x1() || x == w.r.x2()) && (z == w.r.z1() || z == w.r.z2());
    }

    /** Raised houses: wall in the space under the stair bay down to the ground
     * and clear its inside. */
    private void encloseStairBase(Wing w) {
        // The ring one cell outside the bay gets foundation walls from G + 1 to baseY - 1, the bay
        // footprint below baseY is cleared, and the ring's columns count as built.
        Region bay = bayRegion(w, 0);
        if (bay == null) return;
        Rect r = bay.r.grow(1);
        for (int y = G + 1; y < baseY; y++) {
            walls(r.x1(), r.z1(), r.x2(), r.z2(), y, y, st.foundation);
        }
        air(bay.r.x1(), G + 1, bay.r.z1(), bay.r.x2(), baseY - 1, bay.r.z2());
        for (int x = r.x1(); x <= r.x2(); x++) for (int z = r.z1(); z <= r.z2(); z++) builtGround.add(xz(x, z));
    }

    /** Wall block: logs lie along the wall and stand upright at corners and on
     * towers; masonry is weathered. */
    protected BS wallBlock(Wing w, int storey, int x, int y, int z) {
        // Blocks with an axis lie along their wall: north and south walls (z on the rectangle
        // edge) run along x, east and west walls along z. Corners and every tower cell stand
        // upright. Masonry, matched by substring, goes through st.randomWeather with rnd block by
        // block.
        String m = wallMat(w, storey);
        if (BlockInfo.hasAxis(m)) {
            boolean corner = w.kind != Wing.Kind.TOWER && cornerOf(w, x, z);
            if (corner || w.kind == Wing.Kind.TOWER) return BS.of(m + "[axis=y]");
            char axis = z == w.r.z1() || z == w.r.z2() ? 'x' : 'z';
            return BS.of(m + "[axis=" + axis + "]");
        }
        boolean masonry = m.contains("stone") || m.contains("brick") || m.contains("cobble")
                || m.contains("deepslate") || m.contains("sandstone") || m.contains("mud");
        return masonry ? BS.of(st.randomWeather(rnd, m)) : BS.of(m);
    }

    protected BS plateBlock(Wing w, int x, int z) {
        // Beams along the wall top where the style has them, trim otherwise.
        if (st.beam != null && w.kind != Wing.Kind.TOWER) {
            // Same axis rule as the logs in wallBlock, with corners upright.
            char axis = cornerOf(w, x, z) ? 'y' : ((z == w.r.z1() || z == w.r.z2()) ? 'x' : 'z');
            return BS.of(st.beam + "[axis=" + axis + "]");
        }
        return BS.of(st.trimBlock);
    }

    private void beamRingAt(Wing w, int y) {
        for (int x = w.r.x1(); x <= w.r.x2(); x++) for (int z = w.r.z1(); z <= w.r.z2(); z++) {
            // Same beam rule as plateBlock, at floor level y.
            if (w.wall(x, z)) set(x, y, z, st.beam + "[axis=" + (cornerOf(w, x, z) ? "y"
                    : ((z == w.r.z1() || z == w.r.z2()) ? "x" : "z")) + "]");
        }
    }

    /** Upright posts at the corners and every fourth wall column, on infill
     * walls only; log walls get no corner posts. */
    private void timber(Wing w) {
        // Posts stand at corners and at every fourth cell from the wall's start: x - x1 on north
        // and south walls, z - z1 on east and west. Each height gets storey (y - y0) / FH, and
        // halls count as storey 1 throughout.
        int top = topY(w);
        int y0 = floorY(w, w.firstFloor);
        for (int x = w.r.x1(); x <= w.r.x2(); x++) for (int z = w.r.z1(); z <= w.r.z2(); z++) {
            if (!w.wall(x, z)) continue;
            boolean corner = cornerOf(w, x, z);
            boolean grid = (z == w.r.z1() || z == w.r.z2()) ? ((x - w.r.x1()) % 4 == 0)
                    : ((z - w.r.z1()) % 4 == 0);
            if (!corner && !grid) continue;
            for (int y = y0; y < top; y++) {
                int storey = Math.max(0, (y - y0) / FH);
                if (w.kind == Wing.Kind.HALL) storey = 1;
                String wm = wallMat(w, storey);
                // && binds tighter than ||. A cell is infill when its material is none of log,
                // stone, deepslate, bricks or sandstone, or when it is on an upper storey whose
                // material differs from storey 0's.
                boolean infill = !wm.endsWith("_log") && !wm.contains("stone")
                        && !wm.contains("deepslate") && !wm.contains("bricks")
                        && !wm.contains("sandstone")
                        || storey > 0 && !wm.equals(wallMat(w, 0));
                // Pure log walls need no corner posts.
                if (corner || infill) {
                    if (corner && wm.endsWith("_log")) continue;
                    set(x, y, z, storey == 0 && st.groundPost != null ? st.groundPost
                            : st.post + "[axis=y]");
                }
            }
        }
    }

    private void partitions() {
        // Every interior cell of every wing from allWings is first filled with partition material,
        // from one above the floor to the ceiling, or to G - 1 for underground wings. The second
        // loop then carves each region to air, so only the cells between regions remain as walls.
        for (Wing w : allWings()) for (int s = 0; s < w.floors; s++) {
            int f = w.firstFloor + s;
            if (w.kind == Wing.Kind.HALL && s > 0) continue;
            int y1 = floorY(w, f) + 1;
            int y2 = w.underground ? G - 1 : (w.kind == Wing.Kind.HALL || s == w.floors - 1 ? topY(w) - 1 : floorY(w, f + 1) - 1);
            String mat = partition(w, f);
            for (int x = w.r.x1(); x <= w.r.x2(); x++) for (int z = w.r.z1(); z <= w.r.z2(); z++) {
                if (w.interior(x, z)) fill(x, y1, z, x, y2, z, mat);
            }
        }
        for (Region r : regions) {
            // Air stops one below the region's ceilY.
            int y1 = r.floorY + 1, y2 = ceilY(r) - 1;
            for (int x = r.r.x1(); x <= r.r.x2(); x++) for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                if (r.contains(x, z)) air(x, y1, z, x, y2, z);
            }
        }
    }

    /**
     * Overwrites each region's floor layer with its floorFor material, after partitions and over
     * the wing floors that buildShell laid.
     */
    private void regionFloors() {
        for (Region r : regions) {
            String m = floorFor(r);
            for (int x = r.r.x1(); x <= r.r.x2(); x++) for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                if (r.contains(x, z)) set(x, r.floorY, z, m);
            }
        }
    }

    /** Cuts every opening, places doors and arches, thresholds and approach
     * cells, then exterior steps and split-level steps. */
    private void doors() {
        // Arch height is bounded by the lower of the two sides' ceilings, with y + 4 used for a
        // missing side.
        for (Region.Opening o : openings) {
            int y = o.floorY() + 1;
            int[][] cells = o.cells();
            Dir face = o.dir();
            int ceiling = Math.min(o.a() != null ? ceilY(o.a()) : y + 4,
                    o.b() != null ? ceilY(o.b()) : y + 4);
            switch (o.kind()) {
                case DOOR -> {
                    // A single door clears two cells of headroom and sets the door in the first
                    // cell.
                    int[] c = cells[0];
                    air(c[0], y, c[1], c[0], y + 1, c[1]);
                    door(c[0], y, c[1], st.door, face, false);
                }
                case DOUBLE -> {
                    for (int[] c : cells) air(c[0], y, c[1], c[0], y + 1, c[1]);
                    if (cells.length >= 2) {
                        Dir right = face.cw();
                        // The double door is placed from cells[0] when face.cw() has a positive dx
                        // or dz, else from the last cell.
                        int[] left = (right.dx > 0 || right.dz > 0) ? cells[0] : cells[cells.length - 1];
                        doubleDoor(left[0], y, left[1], st.door, face);
                    } else {
                        door(cells[0][0], y, cells[0][1], st.door, face, false);
                    }
                }
                case ARCH -> {
                    // Arches are up to 4 high, lower under a low ceiling. Arches at least 3 wide
                    // and 3 high get upside-down trim stairs in their two top corners, facing
                    // opposite ways along the wall.
                    int h = Math.min(4, ceiling - y);
                    for (int[] c : cells) air(c[0], y, c[1], c[0], y + h - 1, c[1]);
                    if (cells.length >= 3 && h >= 3) {
                        // Upside-down stairs round the top corners.
                        int[] a = cells[0], b = cells[cells.length - 1];
                        Dir along = (face == Dir.EAST || face == Dir.WEST) ? Dir.SOUTH : Dir.EAST;
                        set(a[0], y + h - 1, a[1], stairs(st.trim, along, true));
                        set(b[0], y + h - 1, b[1], stairs(st.trim, along.opp(), true));
                    }
                }
                case OPENING -> {
                    // Plain openings are 3 high, or 2 when either side is a hidden room.
                    int h = (o.a() != null && o.a().type == RoomType.HIDDEN_ROOM)
                            || (o.b() != null && o.b().type == RoomType.HIDDEN_ROOM) ? 2 : 3;
                    for (int[] c : cells) air(c[0], y, c[1], c[0], y + h - 1, c[1]);
                }
                default -> {}
            }
            // Trim threshold under exterior openings, floor under interior ones
            // where there is none; the cells in front of and behind stay clear.
            for (int[] c : cells) {
                BS under = bp.get(c[0], o.floorY(), c[1]);
                if (o.b() == null) set(c[0], o.floorY(), c[1], st.trimBlock);
                else if (under == null || under.isAir()) set(c[0], o.floorY(), c[1], st.floor);
                // Two cells on each side of the opening, k = -2, -1, 1 and 2 along face, become
                // access cells and are kept clear in whichever region holds them.
                for (int k = -2; k <= 2; k++) {
                    if (k == 0) continue;
                    int ax = c[0] + face.dx * Integer.signum(k) * Math.abs(k);
                    int az = c[1] + face.dz * Integer.signum(k) * Math.abs(k);
                    accessCells.add(xyz(ax, o.floorY(), az));
                    if (o.a() != null && o.a().contains(ax, az)) o.a().keepClear.add(new int[]{ax, az});
                    if (o.b() != null && o.b().contains(ax, az)) o.b().keepClear.add(new int[]{ax, az});
                }
            }
        }
        // Outside steps for ground-floor exterior doors, after every opening is cut.
        for (Region.Opening o : openings) if (o.b() == null && o.a() != null
                && o.a().floor == 0 && o.kind() != Region.Door.ARCH) exteriorThreshold(o);
        // Steps between rooms whose floors differ by one or two blocks.
        for (Region.Opening o : openings) splitLevelSteps(o);
    }

    /**
     * Only interior openings between floors 1 or 2 apart get steps, placed inside the lower room.
     * k cells in, a stair sits at low + 1 + (rise - k) over floor blocks: with rise 2 that is a
     * stair at low + 2 over one filler, then a stair at low + 1. A cell outside the lower room
     * stops that column.
     */
    private void splitLevelSteps(Region.Opening o) {
        if (o.a() == null || o.b() == null || o.a().floorY == o.b().floorY) return;
        boolean bLow = o.b().floorY < o.a().floorY;
        Region low = bLow ? o.b() : o.a();
        int rise = Math.abs(o.a().floorY - o.b().floorY);
        if (rise > 2) return;
        Dir in = bLow ? o.dir() : o.dir().opp();   // into the lower room
        for (int[] c : o.cells()) for (int k = 1; k <= rise; k++) {
            int x = c[0] + in.dx * k, z = c[1] + in.dz * k;
            int y = low.floorY + 1 + (rise - k);
            if (!low.r.contains(x, z)) break;
            for (int yy = low.floorY + 1; yy < y; yy++) set(x, yy, z, st.floor);
            set(x, y, z, stairs(stairMat(), in.opp(), false));
        }
    }

    /**
     * Covers exterior openings other than arches, two cells outward, at heights floorY + 1 to
     * floorY + 2. On the second cell it also clears floorY when the first cell holds a bottom-half
     * stair stepping down. Cells at or below G, missing cells, hitbox-less blocks, plates, doors
     * and bottom stairs at floor level are left; anything else is cleared, along with a
     * hitbox-less block resting on it.
     */
    private void clearDoorways() {
        for (Region.Opening o : openings) {
            if (o.b() != null || o.kind() == Region.Door.ARCH) continue;
            for (int[] c : o.cells()) {
                BS step = bp.get(c[0] + o.dir().dx, o.floorY(), c[1] + o.dir().dz);
                boolean down = BlockInfo.isStairs(step) && "bottom".equals(step.get("half"));
                for (int k = 1; k <= 2; k++) {
                    for (int y = (k == 2 && down) ? o.floorY() : o.floorY() + 1; y <= o.floorY() + 2; y++) {
                        int x = c[0] + o.dir().dx * k, z = c[1] + o.dir().dz * k;
                        BS b = bp.get(x, y, z);
                        if (y <= G || b == null || BlockInfo.noHitbox(b)
                                || b.id().endsWith("_pressure_plate") || b.id().endsWith("_door")
                                || (y == o.floorY() && BlockInfo.isStairs(b) && "bottom".equals(b.get("half")))) continue;
                        air(x, y, z, x, y, z);
                        // Drop anything without a hitbox resting on it.
                        BS above = bp.get(x, y + 1, z);
                        if (above != null && !above.isAir() && BlockInfo.noHitbox(above)) air(x, y + 1, z, x, y + 1, z);
                    }
                }
            }
        }
    }

    /** Steps from an exterior door to the ground: down from raised floors, up
     * out of sunken ones; queues a wall torch beside the door. */
    private void exteriorThreshold(Region.Opening o) {
        // Works per door cell, starting one cell outside the wall.
        int[][] cells = o.cells();
        Dir out = o.dir();
        int y = o.floorY();
        for (int[] c : cells) {
            int ox = c[0] + out.dx, oz = c[1] + out.dz;
            // A raised door gets y - G stairs going out and down one per cell, stopping at the
            // first occupied cell: at y = G + 3 they sit at G + 3, G + 2 and G + 1. A door at G or
            // G + 1 gets neither stairs nor a cut.
            if (y > G + 1) {
                // Raised door: stairs down until something is in the way.
                int steps = y - G;
                for (int i = 0; i < steps; i++) {
                    int sx = ox + out.dx * i, sz = oz + out.dz * i, sy = y - i;
                    if (!bp.isEmpty(sx, sy, sz)) break;
                    set(sx, sy, sz, stairs(stairMat(), out.opp(), false));
                    if (st.podium) for (int yy = G + 1; yy < sy; yy++) {
                        if (bp.isEmpty(sx, yy, sz)) set(sx, yy, sz, st.foundation);
                    }
                    builtGround.add(xz(sx, sz));
                }
            } else if (y < G) {
                // Sunken door: a cut out to grade ending in a stair.
                for (int i = 0; i < G - y; i++) {
                    // A sunken door gets G - y cells cut to y, with a foundation floor and air up
                    // to G, then a stair at G just past the cut when the cell above it is clear.
                    int sx = ox + out.dx * i, sz = oz + out.dz * i;
                    air(sx, y + 1, sz, sx, G, sz);
                    set(sx, y, sz, st.foundation);
                    builtGround.add(xz(sx, sz));
                }
                int sx = ox + out.dx * (G - y), sz = oz + out.dz * (G - y);
                if (bp.get(sx, G + 1, sz) == null || bp.get(sx, G + 1, sz).isAir())
                    set(sx, G, sz, stairs(stairMat(), out.opp(), false));
                builtGround.add(xz(sx, sz));
            }
            builtGround.add(xz(ox, oz));
        }
        // A light beside the door where the wall reaches high enough.
        int[] last = cells[cells.length - 1];
        // The light sits one cell past the last door cell along the wall and one cell out, at
        // floorY + 3. It is queued only when some wing covering the wall cell behind it reaches
        // higher than that.
        Dir along = (out == Dir.EAST || out == Dir.WEST) ? Dir.SOUTH : Dir.EAST;
        int lx = last[0] + along.dx + out.dx, lz = last[1] + along.dz + out.dz;
        if (y + 3 < topAt(lx - out.dx, lz - out.dz)) doorLights.add(new int[]{lx, y + 3, lz, out.ordinal()});
    }

    /**
     * Entries are {x, y, z, outward direction ordinal}.
     */
    private final List<int[]> doorLights = new ArrayList<>();

    private int topAt(int x, int z) {
        // 0 when no wing covers the column.
        int best = 0;
        for (Wing w : wings) if (w.covers(x, z)) best = Math.max(best, topY(w));
        return best;
    }

    private void placeDoorLights() {
        for (int[] d : doorLights) {
            Dir out = Dir.values()[d[3]];
            // Placed only if the cell is still empty and the block behind it, toward the wall, is
            // full; soul_lantern styles get a soul torch.
            if (bp.isEmpty(d[0], d[1], d[2])
                    && BlockInfo.isFull(bp.get(d[0] - out.dx, d[1], d[2] - out.dz)))
                set(d[0], d[1], d[2], st.light.equals("soul_lantern") ? "soul_wall_torch[facing=" + out.n() + "]"
                        : "wall_torch[facing=" + out.n() + "]");
        }
    }

    /** Stair flights in each block wing's bay, alternating sides per storey,
     * plus a flight up from the basement in the stair wing. */
    private void bayStairs() {
        // Each BLOCK wing with a bay gets one flight per storey change: even floors on side A with
        // asc -1, odd floors on side B with asc +1, so consecutive flights alternate side and
        // direction. The stair wing also gets a basement flight on side B in trim material.
        for (Wing w : wings) {
            if (w.kind != Wing.Kind.BLOCK || w.bay == Wing.BayPos.NONE) continue;
            Region bay = bayRegion(w, w.firstFloor);
            if (bay == null) continue;
            for (int f = w.firstFloor; f < w.lastFloor(); f++) {
                boolean sideA = f % 2 == 0;
                flight(w, bay, floorY(f), floorY(f + 1), sideA, sideA ? -1 : 1, stairMat());
            }
            if (w == stairWing && basement != null) {
                flight(w, bay, floorY(-1), floorY(0), false, 1, st.trim);
            }
        }
    }

    private void flight(Wing w, Region bay, int fromY, int toY, boolean sideA, int asc, String mat) {
        // U1 to V2 are u and v at the bay's two corners; placement works in those terms and maps
        // back to x and z through axisX.
        int U1 = u(w, bay.r.x1(), bay.r.z1()), U2 = u(w, bay.r.x2(), bay.r.z2());
        int V1 = v(w, bay.r.x1(), bay.r.z1()), V2 = v(w, bay.r.x2(), bay.r.z2());
        // From floor y 64 to 69 that is 4 steps at 65 to 68, with the landing stair at 69.
        int steps = toY - fromY - 1;              // one step per level below the landing
        // Ascending flights start steps rows before V2 - 2 so the landing falls on V2 - 2.
        // Descending flights start at V2 - 2 and run back, shifted to V1 + steps if they would
        // pass V1.
        int start = asc < 0 ? V2 - 2 : V2 - 2 - steps;
        if (asc < 0 && start - steps < V1) start = V1 + steps;
        // The flight is sw cells wide, starting at U1 on side A or ending at U2 on side B.
        int ua = sideA ? U1 : U2 - sw + 1;
        int ub = sideA ? (U1 + sw - 1) : U2;
        Dir up = dirV(w, asc);
        Set<Long> opening = new HashSet<>();
        // Stone supports underground and below the ground floor.
        String support = (!w.underground && fromY >= floorY(0))
                ? partition(w, 0) : "stone_bricks";
        for (int j = 0; j < steps; j++) {
            int vv = start + asc * j, y = fromY + 1 + j;
            for (int uu = ua; uu <= ub; uu++) {
                int x = w.axisX ? uu : vv, z = w.axisX ? vv : uu;
                set(x, y, z, stairs(mat, up, false));
                for (int sy = fromY + 1; sy < y; sy++) set(x, sy, z, support);
                // Three cells over each step are cleared. Where that cuts the floor at toY, or the
                // G layer for flights starting below G, the column is noted as a floor opening.
                for (int hy = y + 1; hy <= y + 3; hy++) {
                    if (hy >= toY && hy <= toY) opening.add(xz(x, z));
                    if (hy == G && fromY < G) opening.add(xz(x, z));
                    air(x, hy, z, x, hy, z);
                }
                stairCells.add(xyz(x, y, z));
            }
        }
        // arrive is the landing row at toY; before is the row just behind the first step.
        int arrive = start + asc * steps, before = start - asc;
        for (int uu = ua; uu <= ub; uu++) {
            int ax = w.axisX ? uu : arrive, az = w.axisX ? arrive : uu;
            set(ax, toY, az, stairs(mat, up, false));
            stairCells.add(xyz(ax, toY, az));
            accessCells.add(xyz(ax, toY, az));
            // The step past the landing stays walkable.
            accessCells.add(xyz(w.axisX ? uu : arrive + asc, toY, w.axisX ? arrive + asc : uu));
            int bx = w.axisX ? uu : before, bz = w.axisX ? before : uu;
            // The cell behind the first step stays walkable and is kept clear in the bay.
            accessCells.add(xyz(bx, fromY, bz));
            bay.keepClear.add(new int[]{bx, bz});
        }
        // Openings are recorded as {x, z, y, kind}: kind 1 for underground wings and 0 otherwise.
        // Flights from below G add kind 2 holes at G, which railings skips.
        for (long c : opening) flightOpenings.add(new int[]{(int) (c >> 32), (int) c, toY,
                w.underground ? 1 : 0});
        if (fromY < G) for (long c : opening) flightOpenings.add(new int[]{(int) (c >> 32), (int) c, G, 2});
    }

    /** Interior cells along a tower's wall, in order around the ring,
     * starting from the northernmost cell. */
    List<int[]> towerRing(Wing t) {
        // Ring cells are interior cells with at least one of their eight neighbours not interior.
        Set<Long> ring = new HashSet<>();
        for (int x = t.r.x1(); x <= t.r.x2(); x++) for (int z = t.r.z1(); z <= t.r.z2(); z++) {
            if (!t.interior(x, z)) continue;
            boolean edge = false;
            for (int dx = -1; dx <= 1 && !edge; dx++) for (int dz = -1; dz <= 1; dz++)
                if (!t.interior(x + dx, z + dz)) { edge = true; break; }
            if (edge) ring.add(xz(x, z));
        }
        List<int[]> out = new ArrayList<>();
        if (ring.isEmpty()) return out;

        // Start: the northernmost ring cell, ties toward the centre column.
        int sx = t.cx, sz = Integer.MAX_VALUE;
        for (long c : ring) {
            int x = (int) (c >> 32), z = (int) c;
            if (z < sz || (z == sz && Math.abs(x - t.cx) < Math.abs(sx - t.cx))) { sz = z; sx = x; }
        }

        Set<Long> seen = new HashSet<>();
        int x = sx, z = sz;
        double cxr = t.cx, czr = t.cz;
        // Walk to the unvisited neighbour with the smallest forward turn around the centre.
        for (int guard = 0; guard < ring.size() + 4; guard++) {
            out.add(new int[]{x, z});
            seen.add(xz(x, z));
            double a0 = Math.atan2(z - czr, x - cxr);
            int bx = Integer.MIN_VALUE, bz = 0;
            double best = Double.MAX_VALUE;
            for (Dir d : Dir.values()) {
                int nx = x + d.dx, nz = z + d.dz;
                long k = xz(nx, nz);
                if (!ring.contains(k) || seen.contains(k)) continue;
                double a1 = Math.atan2(nz - czr, nx - cxr);
                double diff = a1 - a0;
                while (diff <= -Math.PI) diff += 2 * Math.PI;
                while (diff > Math.PI) diff -= 2 * Math.PI;
                // A forward turn scores its angle and a backward turn 10 plus its size, so
                // backward moves win only when no forward neighbour is left. The walk stops when
                // no unvisited ring neighbour remains or after ring.size() + 4 steps, so the list
                // can be shorter than the ring.
                double score = diff >= -1e-6 ? diff : 10 + (-diff);
                if (score < best) { best = score; bx = nx; bz = nz; }
            }
            if (bx == Integer.MIN_VALUE) break;
            x = bx; z = bz;
        }
        return out;
    }

    /** Spiral stairs along the tower's wall ring, one climb per storey. */
    private void towerStairs(Wing t) {
        // Towers whose ring is shorter than FH + 3 get no stairs.
        List<int[]> ring = towerRing(t);
        int n = ring.size();
        if (n < FH + 3) return;
        int doorIdx = 0;
        if (t.doorX != Integer.MIN_VALUE) {
            // the ring cell nearest the doorway
            int ix = t.doorX - t.doorDir.dx, iz = t.doorZ - t.doorDir.dz;
            // doorIdx starts at the ring cell nearest, by Manhattan distance, to the cell just
            // inside the door.
            int bestD = Integer.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                int d = Math.abs(ring.get(i)[0] - ix) + Math.abs(ring.get(i)[1] - iz);
                if (d < bestD) { bestD = d; doorIdx = i; }
            }
        }
        // Start at the first ring cell whose climb passes no cell just inside an opening.
        Set<Long> approach = new HashSet<>();
        for (Region r : regions) {
            if (r.wing != t) continue;
            for (Region.Opening o : r.openings) for (int[] c : o.cells())
                approach.add(xz(c[0] - o.dir().dx, c[1] - o.dir().dz));
        }
        // span is one storey's climb plus one, or two storeys' for a double-storey tower. The
        // first start at or after doorIdx whose next span cells avoid every approach cell is used;
        // doorIdx is kept when none does.
        int span = (t.doubleStorey >= 0 ? 2 * FH : FH) + 1;
        int start = -1;
        for (int k = 0; k < n && start < 0; k++) {
            int s0 = (doorIdx + k) % n;
            boolean ok = true;
            for (int i = 1; i <= span && ok; i++) {
                int[] c = ring.get((s0 + i) % n);
                if (approach.contains(xz(c[0], c[1]))) ok = false;
            }
            if (ok) start = s0;
        }
        if (start >= 0) doorIdx = start;
        if (ProcGenerator.DEBUG) System.out.println("   [tower] " + t + " ring=" + n
                + " start=" + doorIdx + " firstCell=" + ring.get(doorIdx)[0] + "," + ring.get(doorIdx)[1]
                + " approach=" + approach.size() + " found=" + (start >= 0));
        String mat = stairMat();
        // Every climb starts from the same ring index, so flights stack storey over storey. A
        // double storey gets a single climb over two floors, and only when floor f + 2 exists.
        for (int s = 0; s < t.floors - 1; s++) {
            int f = t.firstFloor + s;
            if (t.doubleStorey >= 0 && s == t.doubleStorey) {
                if (s + 2 < t.floors) climb(t, ring, doorIdx, floorY(f), floorY(f + 2), mat);
                s++;   // one climb spans the double storey
                continue;
            }
            climb(t, ring, doorIdx, floorY(f), floorY(f + 1), mat);
        }
    }

    /** One climb around the ring from fromY to toY, starting after doorIdx. */
    private void climb(Wing t, List<int[]> ring, int doorIdx, int fromY, int toY, String mat) {
        int n = ring.size();
        // steps is capped at n - 2 so the ring still has room for an arrival cell and the cell
        // past it.
        int steps = toY - fromY - 1;
        if (steps + 2 > n) steps = n - 2;   // leave room for approach + arrival cells
        Set<Long> opening = new HashSet<>();
        int i = 1, y = fromY + 1;
        for (int placed = 0; placed < steps && i < n; placed++, i++) {
            int[] c = ring.get((doorIdx + i) % n);
            int[] next = ring.get((doorIdx + i + 1) % n);
            // Each stair faces the next ring cell; from the second step on, an upside-down stair
            // fills an empty cell below it.
            Dir face = dirBetween(c, next);
            set(c[0], y, c[1], stairs(mat, face, false));
            if (y - 1 > fromY && bp.isEmpty(c[0], y - 1, c[1]))
                set(c[0], y - 1, c[1], stairs(mat, face.opp(), true));
            for (int hy = y + 1; hy <= y + 3; hy++) {
                // Cells cleared at or above toY that held something mark a floor opening for
                // railings.
                if (bp.get(c[0], hy, c[1]) != null && !bp.isEmpty(c[0], hy, c[1]) && hy >= toY - 0) {
                    opening.add(xz(c[0], c[1]));
                }
                air(c[0], hy, c[1], c[0], hy, c[1]);
            }
            stairCells.add(xyz(c[0], y, c[1]));
            y++;
        }
        // The arrival stair at toY sits at the index after the last step.
        int[] arrive = ring.get((doorIdx + i) % n);
        set(arrive[0], toY, arrive[1], stairs(mat, dirBetween(arrive, ring.get((doorIdx + i + 1) % n)), false));
        stairCells.add(xyz(arrive[0], toY, arrive[1]));
        // The arrival cell and the one past it stay walkable.
        int[] past = ring.get((doorIdx + i + 1) % n);
        accessCells.add(xyz(past[0], toY, past[1]));
        accessCells.add(xyz(arrive[0], toY, arrive[1]));
        // ...and so does the cell before the first step.
        int[] beforeFirst = ring.get(doorIdx % n);
        accessCells.add(xyz(beforeFirst[0], fromY, beforeFirst[1]));
        for (long c : opening) flightOpenings.add(new int[]{(int) (c >> 32), (int) c, toY, 0});
    }

    private static Dir dirBetween(int[] a, int[] b) {
        // The signs are matched against each Dir's offsets; when no Dir matches, x wins, so a step
        // of (+1, +1) with no matching Dir gives EAST.
        int dx = Integer.signum(b[0] - a[0]), dz = Integer.signum(b[1] - a[1]);
        for (Dir d : Dir.values()) if (d.dx == dx && d.dz == dz) return d;
        return dx != 0 ? (dx > 0 ? Dir.EAST : Dir.WEST) : (dz > 0 ? Dir.SOUTH : Dir.NORTH);
    }

    /**
     * Entries are {x, z, y, kind}, added by both stair passes.
     */
    private final List<int[]> flightOpenings = new ArrayList<>();

    /** Fences around the holes stair flights cut through floors. */
    private void railings() {
        // Keys are xyz(x, y, z), with y taken from the third slot. For each hole cell of kind 0 or
        // 1, a fence goes one above each side neighbour that is a full floor or slab inside a
        // region at that height. It is skipped when the neighbour is another hole, an access cell
        // or in a stair column, or has something above it.
        Set<Long> open = new HashSet<>();
        for (int[] o : flightOpenings) open.add(xyz(o[0], o[2], o[1]));
        for (int[] o : flightOpenings) {
            int x = o[0], z = o[1], y = o[2];
            if (o[3] == 2) continue;   // ground-level openings of basement flights
            for (Dir d : Dir.values()) {
                int nx = x + d.dx, nz = z + d.dz;
                if (open.contains(xyz(nx, y, nz))) continue;
                if (accessCells.contains(xyz(nx, y, nz))) continue;   // keep approaches open
                if (stairColumn(nx, nz, y)) continue;   // a stair passes; a fence would block it
                BS floorB = bp.get(nx, y, nz);
                if (floorB == null || floorB.isAir()) continue;
                if (!BlockInfo.isFull(floorB) && !floorB.id().endsWith("_slab")) continue;
                if (bp.isEmpty(nx, y + 1, nz) && insideAnyRegion(nx, nz, y)) set(nx, y + 1, nz, st.fence);
            }
        }
    }

    private boolean stairColumn(int x, int z, int y) {
        // Any stair cell within FH + 2 above or below marks the column.
        for (int dy = -FH - 2; dy <= FH + 2; dy++) if (stairCells.contains(xyz(x, y + dy, z))) return true;
        return false;
    }

    boolean overFlight(int x, int z, int y1, int y2) {
        // True when some height from y1 to y2 has a stair cell one to three below it in this
        // column.
        for (int y = y1; y <= y2; y++) for (int k = 1; k <= 3; k++)
            if (stairCells.contains(xyz(x, y - k, z))) return true;
        return false;
    }

    protected boolean insideAnyRegion(int x, int z, int floorY) {
        for (Region r : regions) if (r.floorY == floorY && r.contains(x, z)) return true;
        return false;
    }

    /** Roof tips queued for finials. */
    final List<int[]> tipQueue = new ArrayList<>();
    final List<int[]> gableTips = new ArrayList<>();

    /** Finials on the queued roof tips, dropped onto the roof below them. */
    protected void finials() {
        for (int[] t : tipQueue) {
            // The tip drops to rest on the first block below it, no lower than G; tips within 3 of
            // the grid top are then skipped.
            int x = t[0], y = t[1], z = t[2];
            while (y > G && bp.isEmpty(x, y - 1, z)) y--;
            if (y >= bp.sy - 3) continue;   // no headroom
            switch (st.id) {
                case WIZARD_TOWER -> { set(x, y, z, "amethyst_block"); set(x, y + 1, z, "end_rod[facing=up]"); }
                case DESERT_OASIS -> {
                    set(x, y, z, st.accent);
                    set(x, y + 1, z, "lightning_rod[facing=up]");
                }
                // The curl faces Dir.values()[floorMod(x * 31 + z * 17, 4)], fixed per column: x 2
                // and z 1 give 79 mod 4 = 3. A successful curl replaces the finial.
                default -> {
                    // Whimsical styles try a curl first.
                    if (st.whimsy >= 2 && Exterior.curl(this, x, y, z,
                            Dir.values()[Math.floorMod(x * 31 + z * 17, 4)],
                            st.roofMat, st.roofBlock))
                        continue;
                    set(x, y, z, st.wallBlock);              // finial block under a fence spike
                    set(x, y + 1, z, st.fence);
                }
            }
        }
    }

    /** True when a magic modification sits at this column at y or one below. */
    boolean magicCell(int x, int y, int z) {
        // magicMods is a flat run of x, y, z triples; a trailing incomplete triple is never read.
        int[] m = bp.magicMods;
        if (m == null) return false;
        for (int i = 0; i + 2 < m.length; i += 3)
            if (m[i] == x && m[i + 2] == z && (m[i + 1] == y || m[i + 1] == y - 1)) return true;
        return false;
    }

    /** Ceilings over the top storey of every above-ground wing: roof blocks
     * under flat roofs, slabs otherwise; vaulted rooms are skipped. Builds the
     * attic when one is requested. */
    private void ceilings() {
        // A region qualifies when its top storey, floor + storeys - 1, reaches its wing's last
        // floor. Interior cells one beyond the region are included, covering the partitions
        // between rooms. Only empty cells at the wall top are filled, so roof blocks already there
        // stay.
        for (Region r : regions) {
            if (r.wing == null || r.wing.underground) continue;
            Wing w = r.wing;
            boolean top = r.floor + r.storeys - 1 >= w.lastFloor();
            if (!top) continue;
            int y = topY(w);
            if (r.vaulted) continue;
            boolean flat = w.roof == Style.RoofKind.FLAT || w.roof == Style.RoofKind.DOME;
            for (int x = r.r.x1() - 1; x <= r.r.x2() + 1; x++)
                for (int z = r.r.z1() - 1; z <= r.r.z2() + 1; z++) {
                    if (!w.interior(x, z)) continue;
                    if (!bp.isEmpty(x, y, z)) continue;
                    set(x, y, z, flat ? BS.of(st.roofBlock) : slab(st.slabWood, "bottom"));
                }
        }
        // The attic is built only when the config's room list includes one.
        if (cfg.rooms.contains(RoomType.ATTIC)) buildAttic();
    }

    protected Region attic;

    private void buildAttic() {
        Wing w = main;
        // Only the main block gets an attic, and never under a flat or dome roof.
        if (w.roof == Style.RoofKind.FLAT || w.roof == Style.RoofKind.DOME) return;
        int y = topY(w);
        Rect in = w.r.inner();
        int cx = in.cx(), cz = in.cz();
        // clear counts the empty cells above the centre of the inner rectangle; fewer than 4 skips
        // the attic with a warning.
        int clear = 0;
        while (y + 1 + clear < bp.sy && bp.isEmpty(cx, y + 1 + clear, cz)) clear++;
        if (clear < 4) { warnings.add(new GenResult.Msg("attic_skipped")); return; }
        // Full blocks instead of ceiling slabs for the attic floor.
        for (int x = in.x1(); x <= in.x2(); x++)
            for (int z = in.z1(); z <= in.z2(); z++)
                if (bp.get(x, y, z) != null && bp.get(x, y, z).id().endsWith("_slab"))
                    set(x, y, z, st.floor);
        // The attic room covers the cells with two blocks of headroom.
        int ax1 = Integer.MAX_VALUE, az1 = Integer.MAX_VALUE, ax2 = Integer.MIN_VALUE, az2 = Integer.MIN_VALUE;
        // The attic rectangle is the bounding box of cells with two empty blocks over the new
        // floor; its floor index is F.
        for (int x = in.x1(); x <= in.x2(); x++) for (int z = in.z1(); z <= in.z2(); z++) {
            if (bp.isEmpty(x, y + 1, z) && bp.isEmpty(x, y + 2, z)) {
                ax1 = Math.min(ax1, x); az1 = Math.min(az1, z);
                ax2 = Math.max(ax2, x); az2 = Math.max(az2, z);
            }
        }
        if (ax1 > ax2) return;
        attic = new Region(RoomType.ATTIC, w, F, new Rect(ax1, az1, ax2, az2));
        attic.floorY = y;
        attic.label = "attic";
        regions.add(attic);
        // A ladder up from an edge cell of the top bay landing.
        Region land = bayRegion(stairWing, stairWing.lastFloor());
        if (land == null) return;
        int lx = -1, lz = -1; Dir facing = null;
        // Edge cells of the landing are scanned x-first. A cell qualifies when it is neither a
        // stair column nor an access cell, has two clear blocks over the attic floor, and has a
        // direction whose neighbour outside the landing is full two above the landing floor.
        for (int x = land.r.x1(); x <= land.r.x2() && facing == null; x++)
            for (int z = land.r.z1(); z <= land.r.z2() && facing == null; z++) {
                if (x != land.r.x1() && x != land.r.x2() && z != land.r.z1() && z != land.r.z2()) continue;
                if (stairColumn(x, z, floorY(stairWing.lastFloor())) || accessCells.contains(xyz(x, floorY(stairWing.lastFloor()), z))) continue;
                if (!bp.isEmpty(x, y + 1, z) || !bp.isEmpty(x, y + 2, z)) continue;   // headroom above the hatch
                for (Dir d : Dir.values()) {
                    if (land.contains(x - d.dx, z - d.dz)) continue;   // the ladder hangs on a wall outside the landing
                    if (!BlockInfo.isFull(bp.get(x - d.dx, floorY(stairWing.lastFloor()) + 2, z - d.dz))) continue;
                    lx = x; lz = z; facing = d; break;
                }
            }
        if (facing == null) return;
        // The ladder runs from one above the landing floor through the attic floor at y, which
        // opens the hatch, facing the chosen direction.
        for (int yy = floorY(stairWing.lastFloor()) + 1; yy <= y; yy++)
            set(lx, yy, lz, "ladder[facing=" + facing.n() + "]");
        land.keepClear.add(new int[]{lx, lz});
    }

    protected void porchAndBalcony() {
        // The porch always faces south.
        if (porch == null) return;
        Rect p = porch;
        int y = baseY;
        Dir out = Dir.SOUTH;
        // On stilts only the west, east and south edge columns get posts below the deck, and the
        // inside is cleared; otherwise every column is solid foundation. The deck of an unraised
        // porch uses the plank floor, or floorStone when the floor is not planks.
        boolean stilts = raise > 0 && !st.podium;
        // Deck on a solid foundation, or on posts when raised on stilts.
        for (int x = p.x1(); x <= p.x2(); x++) for (int z = p.z1(); z <= p.z2(); z++) {
            builtGround.add(xz(x, z));
            set(x, G, z, st.foundation);
            for (int yy = G + 1; yy < y; yy++)
                set(x, yy, z, stilts && x != p.x1() && x != p.x2() && z != p.z2() ? BS.AIR : BS.of(stilts ? st.post + "[axis=y]" : st.foundation));
            set(x, y, z, raise > 0 ? st.floor : (st.floor.endsWith("_planks") ? st.floor : st.floorStone));
            air(x, y + 1, z, x, y + FH - 1, z);
        }
        if (raise > 0 && st.podium) plinth(p.x1(), p.z1(), p.x2(), p.z2(), G + 1, st.plinth);
        // Posts every third column along the front edge and along the free sides.
        int roofY = y + FH - 1;
        List<int[]> posts = new ArrayList<>();
        // Posts stand every third column from x1 and at x2 on the front row. On the sides they
        // stand every third row counted back from z2, except where another wing adjoins.
        for (int x = p.x1(); x <= p.x2(); x++) if ((x - p.x1()) % 3 == 0 || x == p.x2()) posts.add(new int[]{x, p.z2()});
        for (int z = p.z1(); z < p.z2(); z++) if ((p.z2() - z) % 3 == 0) {
            if (!insideOtherWing(null, p.x1() - 1, z)) posts.add(new int[]{p.x1(), z});
            if (!insideOtherWing(null, p.x2() + 1, z)) posts.add(new int[]{p.x2(), z});
        }
        String column = st.porchPost != null ? st.porchPost : st.post;
        String postBlock = column != null ? column + "[axis=y]" : st.trimBlock;
        for (int[] c : posts) fill(c[0], y + 1, c[1], c[0], roofY - 1, c[1], postBlock);
        // Front rail along the edge, gap where the stair lands.
        int gap1 = p.cx() - 1, gap2 = p.cx() + 1;
        // The gap lines up with the bay when the porch covers it, otherwise
        // with the south door opening onto the porch.
        Region bay = bayRegion(stairWing, 0);
        // The door loop does not stop, so the last south door on the row just north of the porch
        // sets the gap; a door's middle is x + (width - 1) / 2.
        if (bay != null && porchCoversBay()) { gap1 = bay.r.cx() - 1; gap2 = bay.r.cx() + 1; }
        else for (int[] d : exteriorDoors) if (d[3] == Dir.SOUTH.ordinal() && d[1] + 1 == p.z1()
                && d[0] >= p.x1() && d[0] <= p.x2()) { int c = d[0] + (d.length > 4 ? (d[4] - 1) / 2 : 0); gap1 = c - 1; gap2 = c + 1; }
        for (int x = p.x1(); x <= p.x2(); x++) {
            if (x < gap1 || x > gap2) { if (bp.isEmpty(x, y + 1, p.z2())) set(x, y + 1, p.z2(), st.fence); }
        }
        // Stairs down at the gap.
        for (int x = gap1; x <= gap2; x++) for (int i = 0; i < (y - G); i++) {
            // Each stair is one row further out and one lower: with y = G + 2 they land at G + 2
            // and G + 1.
            int sz = p.z2() + 1 + i, sy = y - i;
            if (sy <= G) break;
            set(x, sy, sz, stairs(stairMat(), Dir.NORTH, false));
            if (st.podium) for (int yy = G + 1; yy < sy; yy++) set(x, yy, sz, st.foundation);
            builtGround.add(xz(x, sz));
        }
        // Balcony on the porch roof when the porch covers the bay and the bay
        // has a first floor.
        boolean balcony = cfg.balcony && F >= 2
                && bayRegion(stairWing, 0) != null && bayRegion(stairWing, 1) != null
                && porchCoversBay();
        // A requested balcony with F of 2 or more that fails the other tests only adds a warning.
        if (cfg.balcony && F >= 2 && !balcony) warnings.add(new GenResult.Msg("balcony_skipped"));
        if (balcony) {
            // The balcony floor sits on the porch roof at roofY + 1, with a beam or trim edge
            // under its front, fences around the front and sides, and lights on both front
            // corners.
            for (int x = p.x1(); x <= p.x2(); x++) for (int z = p.z1(); z <= p.z2(); z++) set(x, roofY + 1, z, st.floor);
            for (int x = p.x1(); x <= p.x2(); x++) set(x, roofY, p.z2(), st.beam != null ? st.beam + "[axis=x]" : st.trimBlock);
            for (int x = p.x1(); x <= p.x2(); x++) set(x, roofY + 2, p.z2(), st.fence);
            for (int z = p.z1(); z <= p.z2(); z++) {
                if (bp.isEmpty(p.x1(), roofY + 2, z)) set(p.x1(), roofY + 2, z, st.fence);
                if (bp.isEmpty(p.x2(), roofY + 2, z)) set(p.x2(), roofY + 2, z, st.fence);
            }
            set(p.x1(), roofY + 3, p.z2(), st.light);
            set(p.x2(), roofY + 3, p.z2(), st.light);
            balconyBuilt = true;
        } else {
            // A stepped porch roof sloping forward.
            int depth = p.d();
            for (int z = p.z1() - 1; z <= p.z2() + 1; z++) {
                // k counts rows from one behind the porch, and the height drops by one every two
                // rows. With depth 4, rows k = 0 to 5 sit 2, 2, 1, 1, 0 and 0 above roofY, as
                // slab, stair, slab, stair, slab, stair. Cells behind the porch that lie inside
                // another wing are skipped.
                int k = z - (p.z1() - 1), yy = roofY + (depth + 1 - k) / 2;
                for (int x = p.x1() - 1; x <= p.x2() + 1; x++)
                    if (bp.isEmpty(x, yy, z) && !(insideOtherWing(null, x, z) && z < p.z1()))
                        set(x, yy, z, (depth + 1 - k) % 2 == 0 ? stairs(st.roofMat, Dir.NORTH, false) : slab(st.roofMat, "top"));
            }
        }
        // Under-porch lantern.
        for (int x = p.x1() + 2; x <= p.x2() - 2; x += 5) if (bp.isEmpty(x, roofY - 1, p.cz())
                && !bp.isEmpty(x, roofY, p.cz()))
            set(x, roofY - 1, p.cz(), st.light + "[hanging=true]");
    }

    /** Chimneys for up to three hearth rooms. */
    private void chimneys() {
        // Rooms are taken in region order; made counts only built chimneys, so a failed hearth
        // does not use up one of the three.
        if (st.chimneyChance <= 0) return;
        int made = 0;
        for (Region r : regions) {
            if (made >= 3) break;
            boolean hearthRoom = r.type == RoomType.LIVING_ROOM || r.type == RoomType.KITCHEN
                    || (st.forgeChimneys && r.type == RoomType.WORKSHOP);
            if (!hearthRoom || r.floor < 0 || r.wing == null || r.wing.kind == Wing.Kind.TOWER) continue;
            if (!chance(st.chimneyChance)) continue;
            if (hearth(r)) made++;
        }
    }

    /** Finds a free stretch of outer wall away from openings and builds a
     * hearth and chimney stack there; false if the room has none. */
    private boolean hearth(Region r) {
        // For each side (south only when the style allows front chimneys), the region's edge is
        // scanned. The wall cell just outside is usable when it is on the wing outline, the two
        // cells beyond it are in no other wing and clear of the porch, and no opening cell is
        // within one step. Runs of 5 or more are scored, and the middle of the best run is kept.
        Wing w = r.wing;
        int bestLen = 0, bx = 0, bz = 0; Dir bestDir = null;
        for (Dir d : Dir.values()) {
            if (d == Dir.SOUTH && !st.frontChimneys) continue;
            // Longest free run of outer wall on this side.
            List<int[]> run = new ArrayList<>();
            int len = d == Dir.EAST || d == Dir.WEST ? r.r.d() : r.r.w();
            for (int i = 0; i < len; i++) {
                int x = d == Dir.EAST ? r.r.x2() : d == Dir.WEST ? r.r.x1() : r.r.x1() + i;
                int z = d == Dir.SOUTH ? r.r.z2() : d == Dir.NORTH ? r.r.z1() : r.r.z1() + i;
                int wx = x + d.dx, wz = z + d.dz;   // the wall cell outside the room
                boolean ok = w.r.onEdge(wx, wz) && !insideOtherWing(w, wx + d.dx, wz + d.dz)
                        && !insideOtherWing(w, wx + 2 * d.dx, wz + 2 * d.dz)
                        && (porch == null || !porch.grow(1).contains(wx + d.dx, wz + d.dz));
                for (Region.Opening o : r.openings) for (int[] c : o.cells())
                    if (Math.abs(c[0] - wx) + Math.abs(c[1] - wz) <= 1) ok = false;
                if (ok) run.add(new int[]{wx, wz}); else {
                    // Score by run length, with the front facade discounted.
                    if (run.size() >= 5 && chimneyScore(run.size(), d) > chimneyScore(bestLen, bestDir)) {
                        bestLen = run.size(); int[] m = run.get(run.size() / 2); bx = m[0]; bz = m[1]; bestDir = d;
                    }
                    run.clear();
                }
            }
            // The run still open at the end of a side is scored the same way. chimneyScore weights
            // south by 0.4: a south run of 10 scores 4 and loses to an east run of 5.
            if (run.size() >= 5 && chimneyScore(run.size(), d) > chimneyScore(bestLen, bestDir)) {
                bestLen = run.size(); int[] m = run.get(run.size() / 2); bx = m[0]; bz = m[1]; bestDir = d;
            }
        }
        if (bestDir == null || bestLen < 5) return false;
        Dir out = bestDir;
        Dir along = out == Dir.EAST || out == Dir.WEST ? Dir.SOUTH : Dir.EAST;
        int y = r.floorY;
        String ch = st.chimney;
        // The hearth breast, reserved so no window is cut into it.
        for (int a = -1; a <= 1; a++) for (int dy = 1; dy <= 3; dy++) {
            int x = bx + along.dx * a, z = bz + along.dz * a;
            set(x, y + dy, z, ch); reservedWall.add(xz(x, z));
        }
        // Hearth: a campfire with a hood slab overhead.
        set(bx, y + 1, bz, "campfire[lit=true,facing=" + out.opp().n() + ",signal_fire=false]");
        set(bx - out.dx, y + 3, bz - out.dz, slab(st.trim, "top"));
        // The stack rises two blocks above the highest roof next to it.
        int top = 0;
        for (int a = -1; a <= 1; a++) for (int k = 1; k <= 2; k++) {
            int x = bx + along.dx * a + out.dx * k, z = bz + along.dz * a + out.dz * k;
            // roofTopNear is read at the three breast columns themselves, and the wing's topY is
            // the floor under the result.
            top = Math.max(top, roofTopNear(x - out.dx * k, z - out.dz * k));
        }
        top = Math.max(top, topY(w)) + 2;
        // The stack is 3 wide and 2 deep outside the wall, from the lower of G and the room floor
        // up to top.
        for (int a = -1; a <= 1; a++) for (int k = 1; k <= 2; k++) {
            if (a != 0 && k == 2 && Math.abs(a) == 1) { }
            int x = bx + along.dx * a + out.dx * k, z = bz + along.dz * a + out.dz * k;
            int from = Math.min(G, r.floorY);
            for (int yy = from; yy <= top; yy++) set(x, yy, z, ch);
            builtGround.add(xz(x, z));
        }
        // The cap campfire sits on the stack column next to the breast's centre, with wall blocks
        // beside it along the wall and one on its outer side.
        int cx = bx + out.dx, cz = bz + out.dz;
        set(cx, top + 1, cz, "campfire[lit=true,facing=north,signal_fire=false]");
        for (int a = -1; a <= 1; a += 2) set(cx + along.dx * a, top + 1, cz + along.dz * a, st.wallBlock);
        set(cx + out.dx, top + 1, cz + out.dz, st.wallBlock);
        return true;
    }

    /**
     * A null side scores -1, so the first qualifying run beats having none.
     */
    private static double chimneyScore(int len, Dir d) { return d == null ? -1 : d == Dir.SOUTH ? len * 0.4 : len; }

    private int roofTopNear(int x, int z) {
        // Scans down from the grid top and returns G when the column is empty above it.
        for (int y = bp.sy - 1; y > G; y--) {
            BS b = bp.get(x, y, z);
            if (b != null && !b.isAir()) return y;
        }
        return G;
    }

    /** Window bands on every storey of every above-ground wing, kept clear
     * of doorways. */
    protected void windows() {
        // doorways is rebuilt on every call from the current openings, two cells high over each
        // opening cell.
        doorways.clear();
        for (Region.Opening o : openings) for (int[] c : o.cells())
            for (int y = o.floorY() + 1; y <= o.floorY() + 2; y++) doorways.add(xyz(c[0], y, c[1]));
        for (Wing w : wings) {
            if (w.underground) continue;
            for (int s = 0; s < w.floors; s++) {
                int f = w.firstFloor + s;
                // Hall storeys above the first get bands FH apart, but their regions are matched
                // at the hall's first floor.
                if (w.kind == Wing.Kind.HALL && s > 0) {
                    windowBand(w, floorY(w, w.firstFloor) + s * FH, floorY(w, w.firstFloor), f);
                } else {
                    windowBand(w, floorY(w, f), floorY(w, f), f);
                }
            }
        }
    }

    private void windowBand(Wing w, int bandFloor, int regionFloorY, int f) {
        Style.WindowStyle ws = st.window;
        // Each style has fixed sizes, except CROOKED, which draws each size from rnd per band.
        // Styles without a case, TALL_ARCHED among them, are 1 wide and 4 high with sill 1.
        int ww, wh, gap, sill;   // width, height, spacing, sill height above floor
        switch (ws) {
            case SHUTTERED -> { ww = 2; wh = 3; gap = 3; sill = 2; }
            case LOG_FRAMED -> { ww = 2; wh = 2; gap = 3; sill = 2; }
            case SLIT -> { ww = 1; wh = 3; gap = 3; sill = 2; }
            case GOTHIC -> { ww = 2; wh = 4; gap = 3; sill = 1; }
            case LARGE -> { ww = 3; wh = 3; gap = 3; sill = 1; }
            case ARCHED -> { ww = 1; wh = 3; gap = 3; sill = 2; }
            case CROOKED -> { ww = 1 + rnd.nextInt(2); wh = 2 + rnd.nextInt(2); gap = 3 + rnd.nextInt(2); sill = 1 + rnd.nextInt(2); }
            case SMALL -> { ww = 1; wh = 2; gap = 5; sill = 3; }
            default -> { ww = 1; wh = 4; gap = 3; sill = 1; }
        }
        if (ws == Style.WindowStyle.TALL_ARCHED && rs.atLeast(HouseConfig.RoomSize.HUGE)) ww = 2;
        // Fit sill and height into the storey.
        int storeyH = FH - 1;
        // The storey height is FH - 1. With FH 5, a GOTHIC window (sill 1, height 4) shrinks to
        // height 3, and a SMALL one (sill 3, height 2) keeps height 2 and drops its sill to 2.
        if (sill + wh > storeyH - 0) wh = Math.max(2, storeyH - sill - (ws == Style.WindowStyle.GOTHIC || ws == Style.WindowStyle.ARCHED || ws == Style.WindowStyle.TALL_ARCHED ? 0 : 0));
        if (sill + wh > storeyH) sill = Math.max(1, storeyH - wh);
        int y0 = bandFloor + sill;
        // Towers use their own one-column windows.
        if (w.kind == Wing.Kind.TOWER) { towerWindows(w, y0, ww, wh, regionFloorY); return; }
        for (Dir side : Dir.values()) {
            int len = side == Dir.NORTH || side == Dir.SOUTH ? w.r.w() : w.r.d();
            int fixed = side == Dir.NORTH ? w.r.z1() : side == Dir.SOUTH ? w.r.z2() : side == Dir.WEST ? w.r.x1() : w.r.x2();
            int start = side == Dir.NORTH || side == Dir.SOUTH ? w.r.x1() : w.r.z1();
            // usable leaves out the two end cells of the wall.
            int usable = len - 2;
            // Edition 2 varies the window rhythm per wall.
            List<int[]> slots = edition2() ? rhythm(w, side, usable, ww, gap) : null;
            // Without rhythm slots, as many windows as fit with their gaps are centred. A 13-long
            // wall with width 2 and gap 3 gives usable 11, n 2 and offset 3, so windows start 3
            // and 8 cells in.
            int n = slots != null ? slots.size() : Math.max(0, (usable + gap) / (ww + gap));
            if (n == 0) continue;
            int total = n * ww + (n - 1) * gap;
            int offset = 1 + (usable - total) / 2;
            for (int i = 0; i < n; i++) {
                int a = slots != null ? start + 1 + slots.get(i)[0]
                        : start + offset + i * (ww + gap);
                int sw = slots != null ? slots.get(i)[1] : ww;
                int[] mid = wallCell(side, fixed, a + sw / 2);
                Region behind = null;
                // The last region of this wing on this floor that holds the cell behind the
                // window's middle decides the room type.
                for (Region r : regions) if (r.wing == w && r.floorY == regionFloorY
                        && r.contains(mid[0] - side.dx, mid[1] - side.dz)) behind = r;
                RoomType t = behind == null ? null : behind.type;
                if (t == RoomType.HIDDEN_ROOM) continue;
                // Storage-type rooms get one narrow window, a block shorter, at the slot's middle.
                if (t == RoomType.STORAGE || t == RoomType.PANTRY || t == RoomType.TREASURE_ROOM
                        || t == RoomType.HERB_STORAGE) { tryWindow(w, side, fixed, a + sw / 2, y0, 1, Math.max(2, wh - 1), regionFloorY); continue; }
                // A slot widened by rhythm is tried at full width first; if that fails, the normal
                // width is centred in it.
                if (sw > ww && tryWindow(w, side, fixed, a, y0, sw, wh, regionFloorY)) continue;
                a += (sw - ww) / 2;
                boolean grand = behind != null && (isHall(behind) || t == RoomType.LIVING_ROOM
                        || t == RoomType.LIBRARY || t == RoomType.DINING_ROOM
                        || t == RoomType.ENTRANCE_HALL || t == RoomType.OBSERVATORY);
                // Grand rooms outside halls first try a window one wider and one taller, still
                // within the storey.
                if (grand && w.kind != Wing.Kind.HALL) {
                    int wh2 = Math.min(wh + 1, storeyH - sill);
                    if (tryWindow(w, side, fixed, a, y0, ww + 1, wh2, regionFloorY)) continue;
                }
                tryWindow(w, side, fixed, a, y0, ww, wh, regionFloorY);
            }
        }
    }

    /** Window slots along one wall as {offset, width}: paired windows, every
     * other window, a wide middle window, or an even row. */
    private List<int[]> rhythm(Wing w, Dir side, int usable, int ww, int gap) {
        // One roll per wing and side, from its own stream, picks the pattern: under 0.3 paired
        // windows, 0.3 to 0.45 every other window, 0.45 to 0.65 a widened middle, else an even
        // row. Patterns whose conditions fail fall back to the even row.
        Random rng = stream(200 + wings.indexOf(w) * 4 + side.ordinal());
        double roll = rng.nextDouble();
        List<int[]> out = new ArrayList<>();
        if (roll < 0.3 && usable >= 2 * ww + 6) {   // paired windows
            // Shuttered styles need a wider pier between the pair.
            boolean shutters = st.window == Style.WindowStyle.SHUTTERED
                    || st.window == Style.WindowStyle.SMALL
                    || st.window == Style.WindowStyle.LARGE;
            int pier = shutters ? 2 : 1;
            int unit = 2 * ww + pier;
            int space = gap + rnd(rng, 1, 3);
            // Pairs of width 2 * ww + pier are spaced by gap plus rnd(rng, 1, 3) and centred:
            // usable 20, ww 1, pier 2 and space 4 give 3 pairs starting at 0, 8 and 16.
            int n = (usable + space) / (unit + space);
            if (n >= 1) {
                int off = (usable - n * unit - (n - 1) * space) / 2;
                for (int i = 0; i < n; i++) { int s = off + i * (unit + space);
                    out.add(new int[]{s, ww}); out.add(new int[]{s + ww + pier, ww}); }
                return out;
            }
        }
        // Offsets are counted from the first usable cell, matching windowBand's own even row.
        int n = Math.max(0, (usable + gap) / (ww + gap));
        int off = (usable - n * ww - (n - 1) * gap) / 2;
        for (int i = 0; i < n; i++) out.add(new int[]{off + i * (ww + gap), ww});
        // Keeping every other window of an odd row keeps both ends: n 5 keeps windows 0, 2 and 4.
        if (roll >= 0.3 && roll < 0.45 && n % 2 == 1 && n >= 5) {   // keep every other window
            List<int[]> kept = new ArrayList<>();
            for (int i = 0; i < n; i += 2) kept.add(out.get(i));
            return kept;
        }
        if (roll >= 0.45 && roll < 0.65 && n % 2 == 1 && n >= 3 && gap >= 3) {
            // Widen the middle window by one on each side.
            int[] m = out.get(n / 2);
            // The middle slot grows by one cell on each side, to ww + 2.
            out.set(n / 2, new int[]{m[0] - 1, ww + 2});
        }
        return out;
    }

    /**
     * xyz cells of each opening's two lower rows, filled by windows.
     */
    private final Set<Long> doorways = new HashSet<>();

    /** True when the block can frame a window: solid, and not glass, a door,
     * a gate or a trapdoor. */
    static boolean frames(BS b) {
        // A missing cell or a block with no hitbox cannot frame an opening.
        if (b == null || BlockInfo.noHitbox(b)) return false;
        String id = b.id();
        return !id.contains("glass") && !id.endsWith("_door")
                && !id.endsWith("_fence_gate") && !id.endsWith("_trapdoor");
    }

    private boolean byDoor(int x, int y, int z) {
        // Looks in the 3 by 3 by 3 block around the cell for a door block or a doorway cell.
        for (int dy = -1; dy <= 1; dy++) for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                BS b = bp.get(x + dx, y + dy, z + dz);
                if (b != null && b.id().endsWith("_door")) return true;
                if (doorways.contains(xyz(x + dx, y + dy, z + dz))) return true;
            }
        return false;
    }

    protected boolean tryWindow(Wing w, Dir side, int fixed, int a, int y0, int ww, int wh, int regionFloorY) {
        // Slide a little along the wall before giving up.
        for (int shift : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            // Shifts are tried as 0, +1, -1 and so on out to ±3, and the first fit is placed.
            if (windowFits(w, side, fixed, a + shift, y0, ww, wh, regionFloorY)) {
                placeWindow(w, side, fixed, a + shift, y0, ww, wh);
                return true;
            }
        }
        return false;
    }

    /** Positions along a wall run in conventional coordinates: NORTH/SOUTH
     * sweep x, WEST/EAST sweep z. */
    private int[] wallCell(Dir side, int fixed, int a) {
        return side == Dir.NORTH || side == Dir.SOUTH ? new int[]{a, fixed} : new int[]{fixed, a};
    }

    private boolean windowFits(Wing w, Dir side, int fixed, int a, int y0, int ww, int wh, int regionFloorY) {
        // The window and one cell each side must lie on the wing outline and off its corners; only
        // the window cells themselves must be outside reservedWall.
        for (int i = -1; i <= ww; i++) {
            int[] c = wallCell(side, fixed, a + i);
            if (!w.r.onEdge(c[0], c[1]) || cornerOf(w, c[0], c[1])) return false;
            if (i >= 0 && i < ww && reservedWall.contains(xz(c[0], c[1]))) return false;
        }
        for (int i = 0; i < ww; i++) {
            int[] c = wallCell(side, fixed, a + i);
            int ix = c[0] - side.dx, iz = c[1] - side.dz;
            int ox = c[0] + side.dx, oz = c[1] + side.dz;
            boolean inRegion = false;
            // Each window column needs a region of this wing on this floor behind it, and no other
            // wing may cover a neighbour of the outside cell other than the wall cell.
            for (Region r : regions) if (r.wing == w && r.floorY == regionFloorY && r.contains(ix, iz)) inRegion = true;
            if (!inRegion) return false;
            for (Dir d : Dir.values()) if (d != side.opp() && insideOtherWing(w, ox + d.dx, oz + d.dz)) return false;
            for (int y = y0; y < y0 + wh; y++) {
                BS here = bp.get(c[0], y, c[1]);
                // The wall cell must hold a block that is not a door, campfire or glass.
                if (here == null || here.isAir() || here.id().endsWith("_door") || here.id().contains("campfire")
                        || here.id().contains("glass")) return false;
                // Inside only air or stairs, outside only air.
                if (!bp.isEmpty(ix, y, iz) && !BlockInfo.isStairs(bp.get(ix, y, iz)))
                    return false;
                if (!bp.isEmpty(ox, y, oz)) return false;
                // Never look into another wing's mass.
                if (insideOtherWing(w, ox, oz) && y <= topAt(ox, oz)) return false;
            }
            // A column whose bottom window row already holds the style's post is refused.
            if (st.post != null && here(c, y0).id().equals(st.post)) return false;
            // Keep clear of doors.
            for (int y = y0; y < y0 + wh; y++)
                if (byDoor(c[0], y, c[1])) return false;
        }
        // The ring one cell around the opening (both sides plus the rows under and over it) must
        // all pass frames.
        for (int i = -1; i <= ww; i++) {
            int[] c = wallCell(side, fixed, a + i);
            for (int y = y0 - 1; y <= y0 + wh; y++) {
                if (i < 0 || i >= ww || y < y0 || y >= y0 + wh)
                    if (!frames(bp.get(c[0], y, c[1]))) return false;   // the frame around the opening must be solid
            }
        }
        return true;
    }

    /**
     * A missing cell reads as air.
     */
    private BS here(int[] c, int y) { BS b = bp.get(c[0], y, c[1]); return b == null ? BS.AIR : b; }

    private void placeWindow(Wing w, Dir side, int fixed, int a, int y0, int ww, int wh) {
        Style.WindowStyle ws = st.window;
        // Glass first; style extras come after.
        for (int i = 0; i < ww; i++) {
            int[] c = wallCell(side, fixed, a + i);
            for (int y = y0; y < y0 + wh; y++) set(c[0], y, c[1], st.glass);
        }
        int[] first = wallCell(side, fixed, a), last = wallCell(side, fixed, a + ww - 1);
        // windowList entries are {first x, first z, y0, width, height, side ordinal}.
        windowList.add(new int[]{first[0], first[1], y0, ww, wh, side.ordinal()});
        Dir along = side == Dir.NORTH || side == Dir.SOUTH ? Dir.EAST : Dir.SOUTH;   // a step along the wall
        switch (ws) {
            // Shuttered, small and large windows hang trapdoor shutters outside the wall, one cell
            // past each end, through trySet.
            case SHUTTERED, SMALL -> {
                sill(side, first, last, y0 - 1);
                for (int y = y0; y < y0 + wh; y++) {
                    trySet(first[0] - along.dx + side.dx, y, first[1] - along.dz + side.dz,
                            trapdoor(st.shutter, side, false, true));
                    trySet(last[0] + along.dx + side.dx, y, last[1] + along.dz + side.dz,
                            trapdoor(st.shutter, side, false, true));
                }
                // Only shuttered windows in the village homestead style whose sill is no higher
                // than baseY + 2 get a flower box.
                if (ws == Style.WindowStyle.SHUTTERED && st.id == StyleId.VILLAGE_HOMESTEAD && y0 - 1 <= baseY + 2)
                    flowerBox(side, first, last, y0 - 1);
            }
            case LOG_FRAMED -> { // sill + lintel in trim
                for (int i = -1; i <= ww; i++) { int[] c = wallCell(side, fixed, a + i); set(c[0], y0 + wh, c[1], st.trimBlock); }
                sill(side, first, last, y0 - 1);
            }
            case SLIT -> sill(side, first, last, y0 - 1);
            case GOTHIC, TALL_ARCHED -> {
                int top = y0 + wh - 1;
                // Two-wide windows round their top corners with upside-down trim stairs; other
                // widths get a block above the top, chiseled stone bricks when the accent is
                // amethyst.
                if (ww == 2) {
                    set(first[0], top, first[1], stairs(st.trim, along, true));
                    set(last[0], top, last[1], stairs(st.trim, along.opp(), true));
                } else {
                    set(first[0], top + 1, first[1], st.accent.equals("amethyst_block") ? "chiseled_stone_bricks" : st.trimBlock);
                }
                sill(side, first, last, y0 - 1);
            }
            case LARGE -> {
                for (int i = -1; i <= ww; i++) { int[] c = wallCell(side, fixed, a + i); set(c[0], y0 + wh, c[1], st.trimBlock); }
                sill(side, first, last, y0 - 1);
                for (int y = y0; y < y0 + wh; y++) {
                    trySet(first[0] - along.dx + side.dx, y, first[1] - along.dz + side.dz,
                            trapdoor(st.shutter, side, false, true));
                    trySet(last[0] + along.dx + side.dx, y, last[1] + along.dz + side.dz,
                            trapdoor(st.shutter, side, false, true));
                }
            }
            case ARCHED -> {
                // Arched windows set upside-down trim stairs on the flanking wall cells at the top
                // row and accent blocks over the glass.
                int top = y0 + wh;
                for (int i = -1; i <= ww; i++) {
                    int[] c = wallCell(side, fixed, a + i);
                    if (i == -1) set(c[0], top - 1, c[1], stairs(st.trim, along, true));
                    else if (i == ww) set(c[0], top - 1, c[1], stairs(st.trim, along.opp(), true));
                }
                for (int i = 0; i < ww; i++) { int[] c = wallCell(side, fixed, a + i); set(c[0], top, c[1], st.accent); }
                sill(side, first, last, y0 - 1);
            }
            default -> {}
        }
    }

    private void sill(Dir side, int[] first, int[] last, int y) {
        // Upside-down trim stairs go outside the wall under every window column, only where trySet
        // allows, and each one placed is recorded in sills.
        int x1 = Math.min(first[0], last[0]), x2 = Math.max(first[0], last[0]);
        int z1 = Math.min(first[1], last[1]), z2 = Math.max(first[1], last[1]);
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++)
            if (trySet(x + side.dx, y, z + side.dz, stairs(st.trim, side.opp(), true)))
                sills.add(xyz(x + side.dx, y, z + side.dz));
    }

    /** Sill stair cells placed under windows. */
    private final Set<Long> sills = new HashSet<>();
    /**
     * The largest trapped pocket raiseTrappedFloors will change; bigger pockets are left as they
     * are.
     */
    private static final int MAX_POCKET = 12;

    /** Flower box: dirt in place of the sill stairs, with a flower on top. */
    private void flowerBox(Dir side, int[] first, int[] last, int y) {
        // Only cells holding a sill stair change. The flower, a red tulip or azure bluet by coin
        // flip, is added only when its cell is empty and outside every wing.
        int x1 = Math.min(first[0], last[0]), x2 = Math.max(first[0], last[0]);
        int z1 = Math.min(first[1], last[1]), z2 = Math.max(first[1], last[1]);
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            int ox = x + side.dx, oz = z + side.dz;
            BS cur = bp.get(ox, y, oz);
            if (cur == null || !BlockInfo.isStairs(cur)) continue;   // only where a sill stair sits
            set(ox, y, oz, "dirt");
            trySet(ox, y + 1, oz, BS.of(rnd.nextBoolean() ? "red_tulip" : "azure_bluet"));
        }
    }

    /** Sets a block only into an empty cell outside every wing. */
    private boolean trySet(int x, int y, int z, BS b) {
        // Returns whether the block went in, so callers such as sill record only what was placed.
        if (!bp.isEmpty(x, y, z) || insideOtherWing(null, x, z)) return false;
        set(x, y, z, b);
        return true;
    }

    /** Tower windows: one per side on the wall cell facing out, skipping the
     * door, with a stair sill outside. */
    private void towerWindows(Wing w, int y0, int ww, int wh, int regionFloorY) {
        for (Dir d : Dir.values()) {
            // Round towers start at radius from the centre and square ones at the rectangle's edge
            // midpoint; the cell then moves outward to the wall and back inside the tower's cover.
            int x = w.cx + d.dx * w.radius, z = w.cz + d.dz * w.radius;
            if (!w.round) {
                x = d == Dir.EAST ? w.r.x2() : d == Dir.WEST ? w.r.x1() : w.cx;
                z = d == Dir.SOUTH ? w.r.z2() : d == Dir.NORTH ? w.r.z1() : w.cz;
            }
            while (!w.wall(x, z) && w.covers(x, z)) { x += d.dx; z += d.dz; }
            while (!w.covers(x, z)) { x -= d.dx; z -= d.dz; }
            // The door cell and sides facing another wing are skipped. The inside and outside
            // cells must be empty and the wall solid and away from doors, with frame blocks above
            // and below. The glass is always one column wide.
            if (x == w.doorX && z == w.doorZ) continue;
            int ox = x + d.dx, oz = z + d.dz;
            if (insideOtherWing(w, ox, oz)) continue;
            int ix = x - d.dx, iz = z - d.dz;
            boolean ok = true;
            for (int y = y0; y < y0 + wh; y++) {
                if (!bp.isEmpty(ix, y, iz) || !bp.isEmpty(ox, y, oz)) ok = false;
                BS b = bp.get(x, y, z);
                if (b == null || b.isAir() || b.id().endsWith("_door") || byDoor(x, y, z)) ok = false;
            }
            if (!ok || !frames(bp.get(x, y0 - 1, z)) || !frames(bp.get(x, y0 + wh, z))) continue;
            for (int y = y0; y < y0 + wh; y++) set(x, y, z, st.glass);
            if (trySet(ox, y0 - 1, oz, stairs(st.trim, d.opp(), true))) sills.add(xyz(ox, y0 - 1, oz));
        }
    }

    private void mineHead() {
        // After the mine-head template is applied, cells within two of its footprint are kept
        // clear in the mine room, and a mine room 4 high is registered at mine.y.
        MineHeads.apply(bp, mine);
        Rect fp = Rect.sized(mine.x(), mine.z(), mine.templateW(), mine.templateL());
        for (int x = fp.x1() - 2; x <= fp.x2() + 2; x++) for (int z = fp.z1() - 2; z <= fp.z2() + 2; z++)
            mineRoom.keepClear.add(new int[]{x, z});
        bp.room("mine", fp.x1(), fp.z1(), fp.x2(), fp.z2(), mine.y(), 4);
    }

    private static boolean solidish(BS b) {
        // Counts as solid for caulk: full blocks, stairs, slabs and leaves.
        return b != null && !b.isAir() && (BlockInfo.isFull(b) || BlockInfo.isStairs(b) || b.id().endsWith("_slab")
                || b.id().endsWith("_leaves"));
    }

    /** Blocks whose neighbouring air must stay open. */
    private static boolean keepsSpace(BS b) {
        // Null and air never mark a cell.
        if (b == null || b.isAir()) return false;
        String id = b.id();
        return id.contains("glass") || id.endsWith("_pane") || id.endsWith("_door") || id.equals("ladder")
                || id.endsWith("_trapdoor") || id.endsWith("_fence") || id.endsWith("_wall")
                || id.endsWith("_fence_gate") || id.contains("lantern") || id.equals("chain")
                || id.contains("torch") || id.equals("iron_bars") || id.contains("bed") || id.contains("chest");
    }

    private boolean nearBuilding(int x, int z) {
        // True within two cells of any above-ground wing's rectangle.
        for (Wing w : wings) if (!w.underground && w.r.grow(2).contains(x, z)) return true;
        return false;
    }

    /** Fills outside air cells near the building that are mostly enclosed by
     * solid blocks, repeating until nothing changes. */
    private void caulk() {
        // open is flat over y, z and x, indexed (y * sz + z) * sx + x.
        int sx = bp.sx, sy = bp.sy, sz = bp.sz;
        int[][] n6 = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        boolean[] open = new boolean[sx * sy * sz];
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++)
            open[(y * sz + z) * sx + x] = open(x, y, z);
        // Headroom over stairs is never filled.
        Set<Long> headroom = new HashSet<>();
        // Keys decode as in xyz: x from >>> 42, z from the middle 21 bits, y from the low 21.
        for (long c : stairCells) {
            int x = (int) (c >>> 42), z = (int) (c >>> 21 & 0x1FFFFFL), y = (int) (c & 0x1FFFFFL);
            for (int dy = 1; dy <= 3; dy++) headroom.add(xyz(x, y + dy, z));
        }
        // top ends just above the highest layer that is not fully open, or at sy - 1; the flood is
        // seeded from that layer and the four sides.
        int top = sy - 1;
        while (top > 0 && layerOpen(open, top - 1)) top--;
        boolean[] near = new boolean[sx * sz];
        for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) near[z * sx + x] = nearBuilding(x, z);
        int[] queue = new int[(top + 1) * sz * sx];
        boolean[] out = new boolean[queue.length];
        // edition2 allows up to sy passes, otherwise 30. Each pass floods again from scratch, and
        // the loop ends early once a pass fills nothing.
        int passes = edition2() ? sy : 30;
        for (int pass = 0; pass < passes; pass++) {
            // Flood the outside air from the volume's edges and top.
            Arrays.fill(out, false);
            int head = 0, tail = 0;
            for (int y = 0; y <= top; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
                boolean edge = x == 0 || z == 0 || x == sx - 1 || z == sz - 1 || y == top;
                int i = (y * sz + z) * sx + x;
                if (edge && open[i]) { out[i] = true; queue[tail++] = i; }
            }
            while (head < tail) {
                int c = queue[head++];
                int cx = c % sx, cz = c / sx % sz, cy = c / (sx * sz);
                for (int[] d : n6) {
                    int nx = cx + d[0], ny = cy + d[1], nz = cz + d[2];
                    if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny > top || nz >= sz) continue;
                    int i = (ny * sz + nz) * sx + nx;
                    if (!out[i] && open[i]) { out[i] = true; queue[tail++] = i; }
                }
            }
            // Candidates are outside-reachable air from G + 2 to below top, off the grid edge,
            // near the building and not in stair headroom.
            int filled = 0;
            for (int y = G + 2; y < Math.min(top, sy - 1); y++)
                for (int z = 1; z < sz - 1; z++) for (int x = 1; x < sx - 1; x++) {
                    if (!out[(y * sz + z) * sx + x] || !near[z * sx + x] || headroom.contains(xyz(x, y, z))) continue;
                    BS above = bp.get(x, y + 1, z);
                    int n = 0;
                    boolean keep = false;
                    BS full = null;
                    for (int[] d : n6) {
                        BS b = bp.get(x + d[0], y + d[1], z + d[2]);
                        if (keepsSpace(b) || st.canopy && b != null && b.id().endsWith("_leaves")) keep = true;
                        if (solidish(b)) n++;
                        if (full == null && BlockInfo.isFull(b) && !b.id().endsWith("_leaves")) full = b;
                    }
                    // A cell next to glass, doors, fences and the like, or next to leaves in
                    // canopy styles, stays open. Otherwise it needs 5 solid neighbours, or 4 when
                    // the cell above is solid: a gap with solid above, below and on two sides is
                    // filled.
                    if (keep || n < (solidish(above) ? 4 : 5)) continue;
                    // Fill with the block below, above, a full neighbour, or the roof block.
                    BS below = bp.get(x, y - 1, z);
                    BS fill = BlockInfo.isFull(below) && !below.id().endsWith("_leaves") ? below
                            : BlockInfo.isFull(above) && !above.id().endsWith("_leaves") ? above
                            : full != null ? full : BS.of(st.roofBlock);
                    set(x, y, z, fill);
                    // open is updated at once, so later cells in this pass see the fill, while out
                    // still holds the flood from the start of the pass.
                    open[(y * sz + z) * sx + x] = open(x, y, z);
                    filled++;
                }
            if (filled == 0) break;
        }
    }

    private boolean layerOpen(boolean[] open, int y) {
        // Layer y spans sz * sx entries starting at y * sz * sx.
        int i = y * bp.sz * bp.sx;
        int end = i + bp.sz * bp.sx;
        for (; i < end; i++) if (!open[i]) return false;
        return true;
    }

    /** Plinth stairs near the ground that are walked onto from behind while
     * low headroom sits over that cell become full blocks. */
    private void lowEavePlinths() {
        // Scans from max(1, G) to G + 3 + raise for bottom-half plinth stairs, whose back cell is
        // the one against facing. A stair becomes a full block when Walk.node holds above it and
        // at the back cell, and Walk.open is false two above the back cell.
        String step = st.plinth + "_stairs";
        BS full = BS.of(Roofs.fullBlock(st.plinth));
        for (int y = Math.max(1, G); y <= G + 3 + raise && y < bp.sy - 2; y++)
            for (int z = 1; z < bp.sz - 1; z++) for (int x = 1; x < bp.sx - 1; x++) {
                BS b = bp.get(x, y, z);
                if (b == null || !b.id().equals(step)
                        || !"bottom".equals(b.get("half"))) continue;
                Dir f = Dir.byName(b.get("facing"));
                int ox = x - f.dx, oz = z - f.dz;
                if (!Walk.node(bp, x, y + 1, z) || !Walk.node(bp, ox, y, oz)
                        || Walk.open(bp, ox, y + 2, oz)) continue;
                set(x, y, z, full);
            }
    }

    /** Small unreachable pockets: bare ones get their floor raised by a block;
     * pockets standing on window sills get the sill removed instead. */
    private void raiseTrappedFloors() {
        // Runs up to four passes. Walk.reach and Walk.trapped give pockets as flat indices i = y *
        // layer + z * sx + x: with sx 10 and sz 8, layer is 80, and i 253 is y 3, z 1, x 3.
        int layer = bp.sx * bp.sz;
        for (int pass = 0; pass < 4; pass++) {
            Map<Integer, List<Integer>> back = new HashMap<>();
            boolean[] reach = Walk.reach(bp, 1, bp.sy - 2, back);
            boolean changed = false;
            for (List<Integer> pocket : Walk.trapped(bp, reach, back)) {
                if (pocket.size() > MAX_POCKET) continue;
                // Bare: empty cells over full floors that are not stairs.
                boolean bare = true;
                // A pocket is bare when every cell is empty and stands on a full block that is not
                // a stair cell.
                for (int i : pocket) {
                    int x = i % layer % bp.sx, y = i / layer, z = i % layer / bp.sx;
                    BS feet = bp.get(x, y, z), floor = bp.get(x, y - 1, z);
                    if (feet != null && !feet.isAir()) bare = false;
                    if (floor == null || !BlockInfo.isFull(floor)) bare = false;
                    if (stairCells.contains(xyz(x, y - 1, z))) bare = false;
                }
                if (!bare) {
                    // A pocket that is not bare changes only if every one of its cells stands on a
                    // recorded sill stair, and then those sills are removed.
                    boolean onSills = true;
                    for (int i : pocket) {
                        int x = i % layer % bp.sx, y = i / layer, z = i % layer / bp.sx;
                        if (!sills.contains(xyz(x, y - 1, z))
                                || !BlockInfo.isStairs(bp.get(x, y - 1, z))) onSills = false;
                    }
                    if (!onSills) continue;
                    for (int i : pocket) {
                        int x = i % layer % bp.sx, y = i / layer, z = i % layer / bp.sx;
                        air(x, y - 1, z, x, y - 1, z);
                    }
                    changed = true;
                    continue;
                }
                // Bare pockets copy the block below into each cell, raising the floor by one.
                for (int i : pocket) {
                    int x = i % layer % bp.sx, y = i / layer, z = i % layer / bp.sx;
                    set(x, y, z, bp.get(x, y - 1, z));
                }
                changed = true;
            }
            // Stops after a pass with no change; a change runs reach again on the updated grid.
            if (!changed) return;
        }
    }

    private boolean open(int x, int y, int z) {
        BS b = bp.get(x, y, z);
        // A missing cell counts as open only above G; air and vines are open.
        return b == null ? y > G : b.isAir() || b.is("vine");
    }

    /** Sand and gravel without full support turn into sandstone or cobblestone. */
    private void settleLooseBlocks() {
        // Runs bottom-up, so a block converted on one layer is already in place when the layer
        // above is checked.
        for (int y = 1; y < bp.sy; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z);
            if (b == null || !(b.is("sand") || b.is("gravel") || b.is("red_sand"))) continue;
            BS below = bp.get(x, y - 1, z);
            if (below == null || below.isAir() || !BlockInfo.isFull(below))
                set(x, y, z, b.is("gravel") ? "cobblestone" : "sandstone");
        }
    }

    /** Copies the build into a blueprint cut down to the used height, with its
     * levels, settings and rooms. */
    private Blueprint crop() {
        // maxY is the highest layer above G with any non-air block, or G when there is none.
        int maxY = G;
        for (int y = bp.sy - 1; y > G; y--) {
            boolean any = false;
            for (int z = 0; z < bp.sz && !any; z++) for (int x = 0; x < bp.sx; x++) {
                BS b = bp.get(x, y, z);
                if (b != null && !b.isAir()) { any = true; break; }
            }
            if (any) { maxY = y; break; }
        }
        // Three layers of headroom above maxY are kept: maxY 70 keeps layers 0 to 73.
        int sy = Math.min(bp.sy, maxY + 4);
        Blueprint out = new Blueprint(bp.id, bp.sx, sy, bp.sz, G);
        for (int y = 0; y < sy; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++)
            out.set(x, y, z, bp.get(x, y, z));
        out.levels.addAll(levels());
        out.mineSpec = mine == null ? null : mine.encode();
        out.design = cfg.encode();
        out.styleKey = st.id.key;
        out.drape = drape;
        // retain is the foundation only when a drape exists.
        out.retain = drape == null ? null : st.foundation;
        out.terraceStep = st.terraceStep;
        out.site = st.site;
        out.siteBias = st.siteBias;
        out.earthwork = st.earthwork;
        out.embed = st.embed;
        out.drop = st.drop;
        // posts is set only for raised houses without a podium.
        out.posts = raise > 0 && !st.podium ? st.post : null;
        out.wild = st.wild;
        out.vault = bp.vault;
        out.magicMods = bp.magicMods;
        List<Wing> lw = liftable();
        // Written only with a drape, at least one liftable wing and a positive maxLift. The array
        // is [attempt, minLift, maxLift] followed by x1, z1, x2, z2 for each liftable wing, so two
        // wings give 11 entries.
        if (drape != null && !lw.isEmpty() && maxLift() > 0) {
            int[] a = new int[3 + 4 * lw.size()];
            a[0] = attempt;
            a[1] = minLift();
            a[2] = maxLift();
            for (int k = 0; k < lw.size(); k++) {
                Rect r = lw.get(k).r;
                a[3 + 4 * k] = r.x1();
                a[4 + 4 * k] = r.z1();
                a[5 + 4 * k] = r.x2();
                a[6 + 4 * k] = r.z2();
            }
            out.lifts = a;
        }
        // Circulation regions are left out; room height is ceilY - floorY - 1.
        for (Region r : regions) {
            if (r.circulation) continue;
            out.room(r.label, r.r.x1(), r.r.z1(), r.r.x2(), r.r.z2(), r.floorY, ceilY(r) - r.floorY - 1);
        }
        return out;
    }

    private List<Blueprint.Level> levels() {
        List<Blueprint.Level> out = new ArrayList<>();
        // The basement level runs from floorY(-1) to G - 2. Each floor index up to the highest
        // last floor of any wing is named ground, floor_f while f <= F - 1, and tower_n above:
        // with F 2 and a top floor of 4 that gives ground, floor_1, tower_1, tower_2 and tower_3.
        if (basement != null) out.add(new Blueprint.Level("basement", floorY(-1), G - 2));
        int maxF = 0;
        for (Wing w : wings) maxF = Math.max(maxF, w.lastFloor());
        for (int f = 0; f <= maxF; f++) {
            String key = f == 0 ? "ground" : f <= F - 1 ? "floor_" + f : "tower_" + (f - F + 1);
            out.add(new Blueprint.Level(key, floorY(f), floorY(f) + FH - 2));
        }
        if (attic != null) out.add(new Blueprint.Level("attic", attic.floorY, attic.floorY + 4));
        return out;
    }

    GenResult result() {
        List<GenResult.RoomInfo> rooms = new ArrayList<>();
        List<RoomType> types = new ArrayList<>();
        for (Region r : regions) {
            // Every region is listed with circulation flagged. Roles appear only when there are
            // two or more, and the plan index is -1 for regions with no plan room.
            rooms.add(new GenResult.RoomInfo(r.label, r.floor, r.r.x1(), r.r.z1(), r.r.x2(), r.r.z2(), r.floorY,
                    ceilY(r) - r.floorY - 1, r.circulation, r.roles.size() > 1 ? r.roles : List.of(),
                    r.plan >= 0 ? planRooms.get(r.plan).index : -1));
            types.add(r.type);
        }
        // The blueprint is passed only when there are no errors, while debugBlueprint carries
        // finished either way; the attempt is reported as attempt + 1.
        GenResult r = new GenResult(cfg, errors.isEmpty() ? finished : null, rooms, mine, List.copyOf(errors),
                List.copyOf(warnings), F, basement != null, W, D, attempt + 1);
        r.debugBlueprint = finished;
        r.volumes = volumes();
        r.openArches = openArches();
        r.roomTypes = List.copyOf(types);
        r.pieces = List.copyOf(pieces);
        List<GenResult.PlanNote> notes = new ArrayList<>();
        for (ProcBuilder.PlanRoom pr : planRooms) {
            // A plan note is written for each indexed plan room placed on a floor other than the
            // one asked for.
            if (pr.index >= 0 && pr.placed != pr.floor) notes.add(new GenResult.PlanNote(pr.index, pr.floor, pr.placed));
        }
        r.planNotes = List.copyOf(notes);
        return r;
    }

    List<int[]> volumes() {
        List<int[]> vols = new ArrayList<>();
        for (Wing w : wings) {
            if (w.underground) continue;
            boolean round = w.kind == Wing.Kind.TOWER && w.round;
            // Each above-ground wing gives {round flag, x1, z1, x2, z2, floor y, top y, cx, cz,
            // radius}; the flag is 1 only for round towers.
            vols.add(new int[]{round ? 1 : 0, w.r.x1(), w.r.z1(), w.r.x2(), w.r.z2(), floorY(w, w.firstFloor), topY(w),
                    w.cx, w.cz, w.radius});
        }
        return vols;
    }

    List<int[]> openArches() {
        List<int[]> arches = new ArrayList<>();
        for (Region.Opening o : openings) {
            // Only exterior openings of kind ARCH or OPENING count, four cells high above their
            // floor.
            if (o.b() != null || (o.kind() != Region.Door.ARCH && o.kind() != Region.Door.OPENING)) continue;
            for (int[] c : o.cells())
                for (int y = o.floorY() + 1; y <= o.floorY() + 4; y++) arches.add(new int[]{c[0], y, c[1]});
        }
        return arches;
    }

    /**
     * Filled by placeWindow, one entry per window.
     */
    final List<int[]> windowList = new ArrayList<>();
}
