/*
 * Builds the outdoor features of a lot into a Blueprint. build() sends a Feature to one method,
 * which paves its Rect at height G, places furnishings above it and returns the column just
 * outside the gate edge, where a trail can start. Every block write goes through set(), which
 * drops anything below G over a basement. All random choices draw from the Grounds' Random, so
 * what a feature gets depends on the draws made before it. Several methods read back blocks they
 * placed earlier, so write order inside a method matters. Tree builders only fill empty cells with
 * leaves, so trunks and logs survive.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Blueprint;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One method per {@link Feature}. Each paves and furnishes its rect and
 * returns the block just outside its entry, where the stub trail starts.
 */
final class Features {

    /**
     * Source of the blueprint, style, ground height and random generator copied below, and of the
     * basement, natural, open and top queries used later.
     */
    private final Grounds g;
    private final Blueprint bp;
    private final Style st;
    /**
     * Ground height: features pave at G, stand furnishings from G+1 upward, and dig into G-1 and
     * G-2 for water, clay and soil.
     */
    private final int G;
    /**
     * Shared with Grounds, so every draw here also advances the generator the rest of the lot
     * uses.
     */
    private final Random rnd;

    /**
     * Reads the Grounds fields once, so the Grounds must already hold its blueprint, style and
     * Random when this is constructed.
     */
    Features(Grounds g) {
        this.g = g;
        this.bp = g.bp;
        this.st = g.st;
        this.G = g.G;
        this.rnd = g.rnd;
    }

    /**
     * Single write path for features. A block below G over a basement, as g.overBasement reports,
     * is silently skipped, so wells, ponds and beds never cut into a cellar. Anything at G or
     * above is always written and replaces what was there.
     */
    private void set(int x, int y, int z, String state) {
        if (y < G && g.overBasement(x, z)) return;
        bp.set(x, y, z, BS.of(state));
    }

    private boolean empty(int x, int y, int z) {
        return bp.isEmpty(x, y, z);
    }

    /** Block just outside the rect, through the centre of the given edge. */
    private static int[] outside(Rect r, Dir gateSide) {
        int gx = gateSide == Dir.EAST ? r.x2() + 1
                : gateSide == Dir.WEST ? r.x1() - 1 : r.cx();
        int gz = gateSide == Dir.SOUTH ? r.z2() + 1
                : gateSide == Dir.NORTH ? r.z1() - 1 : r.cz();
        return new int[]{gx, gz};
    }

    /** Middle of the given edge. */
    private static int[] edgeMid(Rect r, Dir d) {
        // Unlike outside(), this stays on the rim. fenced() puts its gate here, and several
        // features clear or repave this cell as their entrance.
        int x = d == Dir.EAST ? r.x2() : d == Dir.WEST ? r.x1() : r.cx();
        int z = d == Dir.SOUTH ? r.z2() : d == Dir.NORTH ? r.z1() : r.cz();
        return new int[]{x, z};
    }

    private String wood() { return st.slabWood; }

    private String planks() {
        // A floor such as "stone_bricks" with slabWood "oak" gives "oak_planks"; a floor already
        // ending in "_planks" is reused as is.
        return st.floor.endsWith("_planks") ? st.floor : st.slabWood + "_planks";
    }

    private String log() {
        // Falls back to spruce whenever treeLog lacks the "_log" suffix, which firePit() strips
        // and rebuilds and every "[axis=..]" state is appended to.
        return st.treeLog.endsWith("_log") ? st.treeLog : "spruce_log";
    }

    // ---------- shared helpers ----------

    /** Fence the rim with the given fence block, leave a gate on gateSide. */
    private int[] fenced(Rect r, String fence, Dir gateSide) {
        // Fence goes on every rim cell at G+1, corners included, with nothing paved beneath; the
        // gate then replaces the fence at the midpoint of gateSide.
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                if (!r.onEdge(x, z)) continue;
                set(x, G + 1, z, fence);
            }
        int[] mid = edgeMid(r, gateSide);
        // "oak_fence" becomes "oak_fence_gate"; any fence id without that suffix gets a gate of
        // the style's slab wood instead.
        String gate = fence.endsWith("_fence")
                ? fence.replace("_fence", "_fence_gate")
                : wood() + "_fence_gate";
        // Gates on an edge whose axis is 'z' face SOUTH, all others EAST, so the facing always
        // points across the fence line.
        Dir facing = gateSide.axis() == 'z' ? Dir.SOUTH : Dir.EAST;
        set(mid[0], G + 1, mid[1], gate + "[facing=" + facing.n() + "]");
        // The returned point lies one block beyond the gate, outside the fence.
        return outside(r, gateSide);
    }

    /** Fill a rect with randomly-mixed paving materials at ground level. */
    private void ground(Rect r, String... mats) {
        // Each cell draws uniformly from mats, so a repeated entry is weighted: ("a", "a", "b")
        // gives "a" on about two cells in three. mats must be non-empty, or nextInt throws.
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++)
                set(x, G, z, mats[rnd.nextInt(mats.length)]);
    }

    /**
     * Three-block lamp standard on one column. It overwrites whatever stands at G+1..G+3 and paves
     * nothing.
     */
    private void lanternPost(int x, int z) {
        set(x, G + 1, z, st.wallBlock);
        set(x, G + 2, z, st.fence);
        set(x, G + 3, z, st.light);
    }

    /** Build one feature. Returns the gate point for the stub trail. */
    int[] build(Feature f, Rect r, Dir gateSide) {
        // Any Feature not listed yields null, so a caller must handle a null trail point.
        return switch (f) {
            case GARDEN -> garden(r, gateSide);
            case VEGETABLE_GARDEN -> vegetables(r, gateSide);
            case ORCHARD -> orchard(r, gateSide);
            case WORK_AREA -> workArea(r, gateSide);
            case WOODPILE -> woodpile(r, gateSide);
            case WELL -> well(r, gateSide);
            case ANIMAL_PEN -> pen(r, gateSide);
            case TRAINING_YARD -> training(r, gateSide);
            case FIRE_PIT -> firePit(r, gateSide);
            case STORAGE_SHED -> shed(r, gateSide);
            case DOCK -> dock(r, gateSide);
            case FISHING_AREA -> fishing(r, gateSide);
            case MERCHANT_YARD -> merchantYard(r, gateSide);
            case OASIS -> oasis(r, gateSide);
            case FOUNTAIN -> fountain(r, gateSide);
            case POND -> pond(r, gateSide);
            case HERB_GARDEN -> herbs(r, gateSide);
            case MUSHROOMS -> mushrooms(r, gateSide);
            case DEAD_TREES -> deadTrees(r, gateSide);
            case GRAVEYARD -> graveyard(r, gateSide);
            case OUTDOOR_BREWING -> brewing(r, gateSide);
            case BOARDWALK -> boardwalk(r, gateSide);
            case PORTAL_ARCH -> portal(r, gateSide);
            case OUTDOOR_ENCHANTING -> enchanting(r, gateSide);
            case CARAVAN_YARD -> caravan(r, gateSide);
            case WEAPON_RACKS -> racks(r, gateSide);
            case WATCHTOWER -> watchtower(r, gateSide);
            case ARCHERY_RANGE -> archery(r, gateSide);
            case TERRACES -> terraces(r, gateSide);
            case OUTDOOR_FORGE -> forge(r, gateSide);
            case LILY_POND -> lilyPond(r, gateSide);
            case PERGOLA -> pergola(r, gateSide);
            default -> null;
        };
    }

    private int[] forge(Rect r, Dir gateSide) {
        ground(r, st.path1, st.path2, "cobbled_deepslate");
        // hub is the midpoint of the edge opposite the gate, so the forge backs onto the far side
        // and faces the entrance.
        Dir inward = gateSide.opp();
        boolean alongZ = inward.axis() == 'z';
        int[] hub = edgeMid(r, inward);
        // the forge row runs across the inward direction
        Dir side = alongZ ? Dir.EAST : Dir.SOUTH;
        String stone = st.chimney.equals("bricks") ? "bricks" : st.chimney;
        for (int n = -1; n <= 1; n++) {
            // n runs -1..1 across the hub. The centre gets a lit blast furnace facing the gate,
            // the two flanks get magma. Each of the three carries stone at G+2 and G+3, with a
            // hood stair one block toward the gate at G+3.
            int x = hub[0] + side.dx * n, z = hub[1] + side.dz * n;
            if (n == 0) set(x, G + 1, z, "blast_furnace[facing=" + gateSide.n() + ",lit=true]");
            else set(x, G + 1, z, "magma_block");
            set(x, G + 2, z, stone);                      // forge body
            set(x + gateSide.dx, G + 3, z + gateSide.dz,  // hood over the firemouth
                    Roofs.stair(st.trim, inward, true).toString());
            set(x, G + 3, z, stone);
        }
        // Three-block chimney over the furnace, capped at G+7 with a lit campfire.
        for (int y = G + 4; y <= G + 6; y++) set(hub[0], y, hub[1], stone);  // chimney
        set(hub[0], G + 7, hub[1], "campfire[lit=true,facing=north,signal_fire=false]");
        // anvil + grindstone flank the work bay on either side
        int[] anv = {hub[0] + side.dx * 3, hub[1] + side.dz * 3};
        // Anvil and grindstone sit three blocks either side of the hub, past the magma. contains()
        // drops either one when r is too narrow along that side.
        int[] gri = {hub[0] - side.dx * 3, hub[1] - side.dz * 3};
        if (r.contains(anv[0], anv[1])) set(anv[0], G + 1, anv[1], "anvil[facing=" + side.n() + "]");
        if (r.contains(gri[0], gri[1]))
            set(gri[0], G + 1, gri[1], "grindstone[face=floor,facing=" + side.n() + "]");
        // Cauldron and barrel go two blocks toward the gate from the anvil and grindstone
        // respectively, again only if still inside r.
        int[] hq = {anv[0] + gateSide.dx * 2, anv[1] + gateSide.dz * 2};
        int[] bq = {gri[0] + gateSide.dx * 2, gri[1] + gateSide.dz * 2};
        if (r.contains(hq[0], hq[1])) set(hq[0], G + 1, hq[1], "water_cauldron[level=3]");
        if (r.contains(bq[0], bq[1])) set(bq[0], G + 1, bq[1], "barrel[facing=up]");
        // The lantern post goes on the midpoint of one side edge, stepped one block toward the
        // gate, and only if that cell is inside r.
        int[] f = edgeMid(r, side);
        if (r.contains(f[0] + gateSide.dx, f[1] + gateSide.dz))
            lanternPost(f[0] + gateSide.dx, f[1] + gateSide.dz);
        return outside(r, gateSide);
    }

    private int[] garden(Rect r, Dir gateSide) {
        // Border paving is cut sandstone for the desert style, otherwise the style's first path
        // material.
        String edge = st.id == StyleId.DESERT_OASIS ? "cut_sandstone" : st.path1;
        String[] blooms = switch (st.id) {
            case WIZARD_TOWER -> new String[]{"allium", "blue_orchid", "lily_of_the_valley", "azure_bluet", "cornflower"};
            case DESERT_OASIS -> new String[]{"orange_tulip", "red_tulip", "dandelion"};
            case ALCHEMIST_HOUSE -> new String[]{"wither_rose", "allium", "red_tulip", "lily_of_the_valley"};
            default -> new String[]{"poppy", "dandelion", "azure_bluet", "oxeye_daisy", "cornflower",
                    "red_tulip", "white_tulip", "pink_tulip", "allium"};
        };
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                // Rim cells take the border paving. Inner cells become grass and carry a random
                // bloom 55% of the time.
                if (r.onEdge(x, z)) {
                    set(x, G, z, edge);
                } else {
                    set(x, G, z, "grass_block");
                    if (rnd.nextDouble() < 0.55)
                        set(x, G + 1, z, blooms[rnd.nextInt(blooms.length)]);
                }
            }
        // azalea bushes in two opposite corners
        for (int[] c : new int[][]{{r.x1() + 1, r.z1() + 1}, {r.x2() - 1, r.z2() - 1}}) {
            // The bushes go one cell in from the (x1, z1) and (x2, z2) corners and replace any
            // bloom placed there.
            String bush = st.id == StyleId.WIZARD_TOWER ? "flowering_azalea_leaves" : "azalea_leaves";
            set(c[0], G + 1, c[1], bush);
        }
        int[] gm = edgeMid(r, gateSide);
        set(gm[0], G, gm[1], edge);                    // gate point paved like the border
        return outside(r, gateSide);
    }

    private int[] vegetables(Rect r, Dir gateSide) {
        // The fence and gate come first; their lane point is what this feature returns.
        int[] lane = fenced(r, st.fence, gateSide);
        Rect in = r.grow(-1);
        // Beds run along the interior's longer side, with the channel on its centre line. For
        // example, an interior wider in x than in z gets a full-length water row at in.cz().
        boolean alongX = in.w() >= in.d();
        int chan = alongX ? in.cz() : in.cx();        // irrigation channel, full length
        String[] rows = {"wheat[age=7]", "carrots[age=7]", "potatoes[age=7]", "beetroots[age=3]"};
        int[] gate = edgeMid(r, gateSide);
        for (int x = in.x1(); x <= in.x2(); x++)
            for (int z = in.z1(); z <= in.z2(); z++) {
                // Cells within one step of the gate midpoint become path. Because the gate sits on
                // the rim, this is only the single interior cell just inside it.
                if (Math.abs(x - gate[0]) + Math.abs(z - gate[1]) <= 1) {
                    set(x, G, z, "dirt_path");      // entry splay
                    continue;
                }
                boolean wet = alongX ? z == chan : x == chan;
                set(x, G - 1, z, "dirt");
                if (wet) {
                    set(x, G, z, "water");
                } else {
                    set(x, G, z, "farmland[moisture=7]");
                    // The crop changes every three blocks along the beds. Offsets 0-2 are wheat,
                    // 3-5 carrots, 6-8 potatoes and 9-11 beetroots, then wheat again from 12.
                    int seg = alongX ? (x - in.x1()) / 3 : (z - in.z1()) / 3;
                    set(x, G + 1, z, rows[seg % rows.length]);
                }
            }
        // The composter stands on grass at the interior's (x1, z1) corner, replacing whatever the
        // loop put there.
        int[] comp = {in.x1(), in.z1()};
        set(comp[0], G, comp[1], "grass_block");
        set(comp[0], G + 1, comp[1], "composter");
        return lane;
    }

    private int[] pen(Rect r, Dir gateSide) {
        int[] lane = fenced(r, st.fence, gateSide);
        Rect in = r.grow(-1);
        // Interior ground is about one third coarse dirt, two thirds grass.
        for (int x = in.x1(); x <= in.x2(); x++)
            for (int z = in.z1(); z <= in.z2(); z++)
                set(x, G, z, rnd.nextInt(3) == 0 ? "coarse_dirt" : "grass_block");
        // roofed hay feeder against the far fence
        Dir far = gateSide.opp();
        // tm is the interior cell against the fence opposite the gate; the feeder is three cells
        // wide along that fence.
        int[] tm = edgeMid(in, far);
        Dir along = far.axis() == 'z' ? Dir.EAST : Dir.SOUTH;
        for (int n = -1; n <= 1; n++) {
            // The centre bale stands upright with air above it. The flanking bales lie along the
            // fence with fences above them, and slabs at G+3 roof the row.
            int x = tm[0] + along.dx * n, z = tm[1] + along.dz * n;
            set(x, G + 1, z, n == 0 ? "hay_block[axis=y]" : "hay_block[axis=" + along.axis() + "]");
            set(x, G + 3, z, wood() + "_slab[type=bottom]");
            // A second row one cell toward the gate carries slabs at G+3. Its two outer cells have
            // two-high fence posts under the slab; its centre gets only the slab.
            int bx = x - far.dx, bz = z - far.dz;   // posts on the inner side
            if (n != 0) {
                set(bx, G + 1, bz, st.fence);
                set(bx, G + 2, bz, st.fence);
            }
            set(bx, G + 3, bz, wood() + "_slab[type=bottom]");
            set(x, G + 2, z, n == 0 ? "air" : st.fence);
        }
        // water trough by a corner
        int[] wt = {in.x1(), in.z1()};
        // The trough uses the interior's (x1, z1) corner unless that corner is within two
        // Manhattan steps of the lane point, where it would crowd the entrance. In that case it
        // goes to the (x2, z2) corner.
        if (Math.abs(wt[0] - lane[0]) + Math.abs(wt[1] - lane[1]) > 2)
            set(wt[0], G + 1, wt[1], "water_cauldron[level=3]");
        else
            set(in.x2(), G + 1, in.z2(), "water_cauldron[level=3]");
        return lane;
    }

    private int[] orchard(Rect r, Dir gateSide) {
        boolean olive = st.id == StyleId.GREEK_VILLA;
        // Trees go on a 4-block grid starting two in from the low corner and stopping at least two
        // short of the far edges: x1 = 0, x2 = 10 gives columns 2 and 6. Nothing is paved, so the
        // existing ground stays.
        for (int x = r.x1() + 2; x <= r.x2() - 2; x += 4)
            for (int z = r.z1() + 2; z <= r.z2() - 2; z += 4) {
                // Olive trees for the Greek villa style, otherwise small oak or birch at even
                // odds.
                if (olive) olive(x, z);
                else smallTree(x, z, rnd.nextBoolean() ? "oak" : "birch");
            }
        return outside(r, gateSide);
    }

    private int[] pergola(Rect r, Dir gateSide) {
        // Paving is about two parts path1 to one part path2.
        ground(r, st.path1, st.path1, st.path2);
        Rect in = r.grow(-1);
        // The roof runs along the interior's longer side. a1..a2 is its length, s1..s2 its width,
        // and each (l, s) maps back to (x, z) through alongX.
        boolean alongX = in.w() >= in.d();                  // span of the roof
        Dir len = alongX ? Dir.EAST : Dir.SOUTH;            // pillars run this way
        Dir span = alongX ? Dir.SOUTH : Dir.EAST;
        int a1 = alongX ? in.x1() : in.z1(), a2 = alongX ? in.x2() : in.z2();
        int s1 = alongX ? in.z1() : in.x1(), s2 = alongX ? in.z2() : in.x2();
        for (int l = a1; l <= a2; l++) {                     // cross beams
            // A cross beam stands every third block from a1, plus one at a2: a1 = 5, a2 = 12 gives
            // beams at 5, 8, 11 and 12.
            boolean beam = (l - a1) % 3 == 0 || l == a2;
            for (int s = s1; s <= s2; s++) {
                int x = alongX ? l : s, z = alongX ? s : l;
                // Pillars stand only where a beam meets one of the two side rows.
                if (beam && (s == s1 || s == s2))
                    for (int y = 1; y <= 3; y++) set(x, G + y, z, st.fence);  // pillars
                // The lattice at G+4 covers every beam and both side rows. Each lattice cell gets
                // foliage at G+5 half the time, a quarter of that flowering.
                if (beam || s == s1 || s == s2) {
                    set(x, G + 4, z, st.fence);              // lattice top
                    if (rnd.nextDouble() < 0.5)
                        set(x, G + 5, z, rnd.nextInt(4) == 0 ? "flowering_azalea_leaves" : "azalea_leaves");
                }
            }
        }
        // seat + hanging lantern
        int cx = in.cx(), cz = in.cz();
        // The bench runs three long along the length at the centre: top slabs as the seat, with
        // stairs on both sides facing away from it.
        for (int n = -1; n <= 1; n++) {
            int x = cx + len.dx * n, z = cz + len.dz * n;
            set(x, G + 1, z, st.trim + "_slab[type=top]");
            set(x - span.dx, G + 1, z - span.dz, st.trim + "_stairs[facing=" + span.opp().n() + ",half=bottom]");
            set(x + span.dx, G + 1, z + span.dz, st.trim + "_stairs[facing=" + span.n() + ",half=bottom]");
        }
        // Snaps the centre to the nearest beam so the lantern hangs from one, clamped to a2. With
        // a1 = 5 and centre 9, (9 - 5) / 3 rounds to 1, giving 8.
        int bl = Math.min(a2, a1 + Math.round(((alongX ? cx : cz) - a1) / 3f) * 3);
        set(alongX ? bl : cx, G + 3, alongX ? cz : bl, st.light + "[hanging=true]");  // snap to a beam
        // Pots go one block in from two opposite interior corners along the length, and only on
        // empty cells.
        int[] e1 = {in.x1() + len.dx, in.z1() + len.dz}, e2 = {in.x2() - len.dx, in.z2() - len.dz};
        for (int[] e : new int[][]{e1, e2})
            if (empty(e[0], G + 1, e[1])) set(e[0], G + 1, e[1], "potted_red_tulip");
        return outside(r, gateSide);
    }

    private int[] herbs(Rect r, Dir gateSide) {
        String[] beds = {"fern", "sweet_berry_bush[age=3]", "azure_bluet", "allium",
                "blue_orchid", "lily_of_the_valley", "grass"};
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                // bed marks the central walk along the longer side, e.g. z == r.cz() when w() >=
                // d().
                boolean bed = r.w() >= r.d() ? z == r.cz() : x == r.cx();   // central walk
                // The rim gets grass with a low slab edging. Walk cells are packed mud in the
                // swamp style, dirt path otherwise. All other cells mix podzol and grass, with a
                // plant 70% of the time.
                if (r.onEdge(x, z)) {
                    set(x, G, z, "grass_block");
                    set(x, G + 1, z, wood() + "_slab[type=bottom]");    // low wood edging
                } else if (bed) {
                    set(x, G, z, st.id == StyleId.SWAMP_MANOR ? "packed_mud" : "dirt_path");
                } else {
                    set(x, G, z, rnd.nextBoolean() ? "podzol" : "grass_block");
                    if (rnd.nextDouble() < 0.7)
                        set(x, G + 1, z, beds[rnd.nextInt(beds.length)]);
                }
            }
        // The gate midpoint is a rim cell, so the loop has already given it grass and a slab; both
        // are replaced below.
        int[] gm = edgeMid(r, gateSide);
        set(gm[0], G + 1, gm[1], "air");             // a true gap in the low edging,
        set(gm[0], G, gm[1], "dirt_path");           // so the stub trail meets the path
        return outside(r, gateSide);
    }

    private int[] mushrooms(Rect r, Dir gateSide) {
        // Ground is about two thirds podzol, one third mycelium; 30% of cells get a small red or
        // brown mushroom.
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                set(x, G, z, rnd.nextInt(3) == 0 ? "mycelium" : "podzol");
                if (rnd.nextDouble() < 0.3)
                    set(x, G + 1, z, rnd.nextBoolean() ? "red_mushroom" : "brown_mushroom");
            }
        // A three-block stem at the centre, topped by a 3x3 cap at G+4 and one block above that,
        // replaces any small mushroom on those cells.
        int cx = r.cx(), cz = r.cz();
        for (int y = 1; y <= 3; y++) set(cx, G + y, cz, "mushroom_stem");
        for (int mx = -1; mx <= 1; mx++)
            for (int mz = -1; mz <= 1; mz++)
                set(cx + mx, G + 4, cz + mz, "red_mushroom_block");
        set(cx, G + 5, cz, "red_mushroom_block");
        return outside(r, gateSide);
    }

    private int[] workArea(Rect r, Dir gateSide) {
        ground(r, st.path1, st.path2, "coarse_dirt");
        String[] tools = {"crafting_table", "grindstone[face=floor,facing=north]",
                "stonecutter[facing=north]", "barrel[facing=up]", "barrel[facing=up]",
                "smithing_table"};
        int i = 0;
        // Tools stand on every second cell of the z1 row from x1, stopping when the six run out or
        // the row ends. A row of x1..x1+4 fits only the crafting table, grindstone and
        // stonecutter.
        for (int x = r.x1(); x <= r.x2() && i < tools.length; x += 2)   // row along the north side
            set(x, G + 1, r.z1(), tools[i++]);
        // chopping block + a bench beside it
        set(r.x2(), G + 1, r.z2(), log() + "[axis=y]");
        set(r.x2() - 1, G + 1, r.z2(), wood() + "_stairs[facing=east,half=bottom]");
        // The lantern post shares the z2 row with the chopping block and bench at the x2 end.
        lanternPost(r.x1(), r.z2());
        return outside(r, gateSide);
    }

    private int[] woodpile(Rect r, Dir gateSide) {
        // The stack runs the full length of the longer side along the x1 or z1 edge. It is two
        // logs high, laid across the run (axis z for a run along x), under a slab cap.
        boolean alongX = r.w() >= r.d();
        int run = alongX ? r.w() : r.d();
        for (int n = 0; n < run; n++) {
            int x = alongX ? r.x1() + n : r.x1();
            int z = alongX ? r.z1() : r.z1() + n;
            for (int y = 1; y <= 2; y++) set(x, G + y, z, log() + "[axis=" + (alongX ? 'z' : 'x') + "]");
            set(x, G + 3, z, wood() + "_slab[type=bottom]");
        }
        // a chopping block on the opposite side
        int bx = alongX ? r.cx() : r.x2(), bz = alongX ? r.z2() : r.cz();
        set(bx, G + 1, bz, log() + "[axis=y]");
        return outside(r, gateSide);
    }

    private int[] shed(Rect r, Dir gateSide) {
        // walled shed: log corners, plank walls, door on the gate side
        String wall = planks();
        String corner = log() + "[axis=y]";
        // Every cell gets the foundation. Rim cells become three-high plank walls with logs at the
        // four corners, inner cells are cleared to air, and G+4 is a solid deck over the whole
        // rect.
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                set(x, G, z, st.foundation);
                boolean edge = r.onEdge(x, z);
                boolean cor = (x == r.x1() || x == r.x2()) && (z == r.z1() || z == r.z2());
                for (int y = 1; y <= 3; y++)
                    set(x, G + y, z, edge ? (cor ? corner : wall) : "air");
                set(x, G + 4, z, edge ? (cor ? corner : wall) : wall);   // flat roofing deck
            }
        // gable roof over the short span, overhanging by one on every side
        boolean alongX = r.w() >= r.d();
        // The gable spans the shorter side.
        int span = alongX ? r.d() : r.w();
        // Layer k places a stair pair at y = G+4+k, starting one block outside the walls and
        // stepping one cell inward per side each layer. For d() = 5 with z 0..4: k = 0 at z -1 and
        // 5, k = 1 at 0 and 4, k = 2 at 1 and 3, and k = 3 is a single plank ridge at z 2, height
        // G+7.
        for (int k = 0; k <= span / 2 + 1; k++) {
            for (int c = (alongX ? r.x1() : r.z1()) - 1; c <= (alongX ? r.x2() : r.z2()) + 1; c++) {
                int a = (alongX ? r.z1() : r.x1()) - 1 + k, b = (alongX ? r.z2() : r.x2()) + 1 - k;
                // With an even span the last k has crossed over, so a > b and that layer is
                // skipped.
                if (a > b) break;
                int y = G + 4 + k;
                // The two slopes get opposite stair facings, up on the a side and up.opp() on the
                // b side.
                Dir up = alongX ? Dir.SOUTH : Dir.EAST;
                if (a == b) set(alongX ? c : a, y, alongX ? a : c, wall);
                else {
                    set(alongX ? c : a, y, alongX ? a : c, Roofs.stair(st.roofMat, up, false).toString());
                    set(alongX ? c : b, y, alongX ? b : c, Roofs.stair(st.roofMat, up.opp(), false).toString());
                }
            }
        }
        // door + storage
        int[] g = edgeMid(r, gateSide);
        set(g[0], G + 1, g[1], "air");
        set(g[0], G + 2, g[1], "air");
        // The door's lower and upper halves fill the wall cell at the gate midpoint and face the
        // gate side.
        String dk = st.door + "_door[facing=" + gateSide.n() + ",hinge=left,half=";
        set(g[0], G + 1, g[1], dk + "lower]");
        set(g[0], G + 2, g[1], dk + "upper]");
        // Storage goes in three interior corners, and a lantern hangs at G+3 under the deck.
        Rect in = r.grow(-1);
        set(in.x1(), G + 1, in.z1(), "barrel[facing=up]");
        set(in.x2(), G + 1, in.z1(), "barrel[facing=up]");
        set(in.x1(), G + 1, in.z2(), "chest[facing=east]");
        set(in.cx(), G + 3, in.cz(), "lantern[hanging=true]");
        return outside(r, gateSide);
    }

    private int[] merchantYard(Rect r, Dir gateSide) {
        ground(r, "gravel", st.path1, "coarse_dirt");
        // striped awning over a sales corner + crates/barrels
        int ax = r.x1() + 1, az = r.z1() + 1;
        for (int[] c : new int[][]{{ax, az}, {ax + 3, az}, {ax, az + 2}, {ax + 3, az + 2}})
            for (int y = 1; y <= 3; y++) set(c[0], G + y, c[1], st.fence);
        String[] fabric = {"red_wool", "white_wool"};
        for (int x = ax; x <= ax + 3; x++)
            for (int z = az; z <= az + 2; z++)
                set(x, G + 4, z, fabric[(x + z) % 2]);
        // Two top slabs between the posts on the az + 2 side form the counter.
        for (int x = ax + 1; x <= ax + 2; x++) set(x, G + 1, az + 2, wood() + "_slab[type=top]");
        // stock along the back
        for (int i = 0; i < 4; i++) {
            // i = 0..3 fills a 2x2 block: (x2-1, z1+1), (x2-2, z1+1), (x2-1, z1+2), (x2-2, z1+2).
            // The even i, the x2-1 column, get a second barrel stacked on top.
            int x = r.x2() - 1 - (i % 2), z = r.z1() + 1 + (i / 2);
            set(x, G + 1, z, "barrel[facing=up]");
            if (i % 2 == 0) set(x, G + 2, z, "barrel[facing=up]");
        }
        set(r.x2() - 1, G + 1, r.z2() - 1, "hay_block[axis=y]");
        set(r.x1() + 1, G + 1, r.z2() - 1, "chest[facing=north]");
        set(r.cx(), G + 1, r.z2() - 1, wood() + "_slab[type=top]");
        set(r.cx() + 1, G + 1, r.z2() - 1, wood() + "_slab[type=top]");
        lanternPost(r.x1(), r.z2());
        return outside(r, gateSide);
    }

    private int[] caravan(Rect r, Dir gateSide) {
        // Paving is about two parts sand to one part smooth sandstone.
        ground(r, "sand", "smooth_sandstone", "sand");
        // two wool tents
        for (int t = 0; t < 2; t++) {
            // Tents start five apart from x1+1, and each needs x up to tx+3. For x1 = 0, x2 = 8
            // only the first fits; the second would start at 6 and reach 9.
            int tx = r.x1() + 1 + t * 5, tz = r.z1() + 1;
            if (tx + 3 > r.x2()) break;
            String cloth = t == 0 ? "orange_wool" : "white_wool";
            // Each tent is four long in z: cloth walls at tx and tx+3 at G+1 and a two-wide ridge
            // at G+2, with a barrel at the tz+3 end inside.
            for (int z = tz; z <= tz + 3; z++) {
                set(tx, G + 1, z, cloth);
                set(tx + 3, G + 1, z, cloth);
                set(tx + 1, G + 2, z, cloth);
                set(tx + 2, G + 2, z, cloth);
            }
            set(tx + 1, G + 1, tz + 3, "barrel[facing=up]");
        }
        // bales, a barrel and a cook fire outside the tents
        set(r.x2() - 1, G + 1, r.z2() - 1, "hay_block[axis=y]");
        set(r.x2() - 2, G + 1, r.z2() - 1, "hay_block[axis=x]");
        set(r.x1() + 1, G + 1, r.z2() - 1, "barrel[facing=up]");
        set(r.cx(), G + 1, r.z2() - 1, "campfire[lit=true,facing=north,signal_fire=false]");
        return outside(r, gateSide);
    }

    private int[] well(Rect r, Dir gateSide) {
        // The well is a 3x3 shaft centred on r. Its outer ring is cobblestone at G and G-1, with
        // the style's wall block as coping at G+1.
        int cx = r.cx(), cz = r.cz();
        // cobblestone rim, water at the centre
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                int wx = cx + x, wz = cz + z;
                // Over a basement, set() drops the G-1 and G-2 writes, leaving water only at G.
                if (x == 0 && z == 0) {               // two-deep water on stone
                    set(wx, G, wz, "water");
                    set(wx, G - 1, wz, "water");
                    set(wx, G - 2, wz, "stone");
                } else {                     // rubble ring
                    set(wx, G, wz, "cobblestone");
                    set(wx, G - 1, wz, "cobblestone");
                    set(wx, G + 1, wz, st.wallBlock);     // coping
                }
            }
        for (Dir d : Dir.values()) set(cx + d.dx, G - 1, cz + d.dz, "cobblestone");
        // windlass posts + roof + bucket
        for (int[] c : new int[][]{{cx - 1, cz}, {cx + 1, cz}}) {
            set(c[0], G + 2, c[1], st.fence);
            set(c[0], G + 3, c[1], st.fence);
        }
        // A slab roof covers the whole 3x3 at G+4, on fence posts over the coping at cx-1 and
        // cx+1. The chain and lantern hang under its centre.
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                set(cx + x, G + 4, cz + z, wood() + "_slab[type=bottom]");
        set(cx, G + 3, cz, "chain[axis=y]");
        set(cx, G + 2, cz, "lantern[hanging=true]");
        return outside(r, gateSide);
    }

    /** A natural-looking pond: oval water, grassy(ish) bank, clay depth. */
    private void waterPatch(Rect r, double rx, double rz, int depth) {
        // The ellipse is normalised by rx and rz, so a cell is water when ((x-cx)/rx)² +
        // ((z-cz)/rz)² <= 1. With rx = 3, rz = 2, the cell two east and one south scores 0.69:
        // shallow water on clay. The cell one east scores 0.11, under 0.4, so it is deep.
        int cx = r.cx(), cz = r.cz();
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                double dx = (x - cx) / rx, dz = (z - cz) / rz;
                if (dx * dx + dz * dz > 1.0) continue;
                // depth only counts as greater than 1 or not. Deep cells get a second water block
                // at G-1 and clay at G-2; all other water cells get clay at G-1.
                boolean deep = dx * dx + dz * dz < 0.4 && depth > 1;
                set(x, G, z, "water");
                if (deep) {
                    set(x, G - 1, z, "water");
                    set(x, G - 2, z, "clay");
                } else {
                    set(x, G - 1, z, "clay");
                }
            }
        // bank one ring out, then decide each: bank whenever a neighbour is water.
        // (do it after the whole pond is placed, so pond cells are never overwritten)
        for (int x = r.x1() - 1; x <= r.x2() + 1; x++)
            for (int z = r.z1() - 1; z <= r.z2() + 1; z++) {
                // The bank pass scans one ring beyond r and skips water cells. It runs after the
                // pond is placed, so touches() sees the whole pond. Separately, any non-water cell
                // at G-1 beside water at G-1 becomes clay, walling the deep part in below ground.
                BS here = bp.get(x, G, z);
                if (here != null && here.is("water")) continue;
                // A dry cell beside surface water keeps its block if the id contains grass, sand,
                // mud, dirt, clay, planks or slab. Anything else, including nothing or air,
                // becomes sand for the desert style and grass otherwise.
                if (touches(x, G, z, "water")) {
                    BS h = bp.get(x, G, z);
                    if (h == null || h.isAir()
                            || !(h.id().contains("grass") || h.id().contains("sand")
                            || h.id().contains("mud") || h.id().contains("dirt")
                            || h.id().contains("clay") || h.id().contains("planks")
                            || h.id().contains("slab")))
                        set(x, G, z, st.id == StyleId.DESERT_OASIS ? "sand" : "grass_block");
                    // Water standing at G+1 on a bank cell is cleared to air.
                    if (!bp.isEmpty(x, G + 1, z) && bp.get(x, G + 1, z).is("water"))
                        set(x, G + 1, z, "air");
                }
                // seal the bank below ground with clay next to underground water
                if (touches(x, G - 1, z, "water")
                        && (bp.get(x, G - 1, z) == null || !bp.get(x, G - 1, z).is("water")))
                    set(x, G - 1, z, "clay");
            }
    }

    /**
     * Looks at the cell offset by each Dir's dx and dz at the same y; a null neighbour never
     * matches.
     */
    private boolean touches(int x, int y, int z, String what) {
        for (Dir d : Dir.values()) {
            BS n = bp.get(x + d.dx, y, z + d.dz);
            if (n != null && n.is(what)) return true;
        }
        return false;
    }

    private int[] pond(Rect r, Dir gateSide) {
        // The water sits inside a one-block margin, with radii one less than half of w() and d():
        // w() = 9, d() = 7 gives 3.5 and 2.5, leaving room for the bank.
        waterPatch(r.grow(-1), r.w() / 2.0 - 1, r.d() / 2.0 - 1, 2);
        // lily pads and a lantern post in a corner
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                // Lily pads go on 12% of surface water cells with nothing above them.
                BS w = bp.get(x, G, z);
                if (w != null && w.is("water") && rnd.nextDouble() < 0.12
                        && empty(x, G + 1, z))
                    set(x, G + 1, z, "lily_pad");
            }
        lanternPost(r.x1(), r.z1());
        return outside(r, gateSide);
    }

    private int[] lilyPond(Rect r, Dir gateSide) {
        Rect in = r.grow(-1);
        double rx = in.w() / 2.0, rz = in.d() / 2.0;
        // wet is a w-by-d mask over r, stored by row in z: cell (x, z) sits at (z - z1) * w + (x -
        // x1). Only cells of r.grow(-1) inside the ellipse are set true; all other entries stay
        // false.
        boolean[] wet = new boolean[r.w() * r.d()];
        for (int x = in.x1(); x <= in.x2(); x++)
            for (int z = in.z1(); z <= in.z2(); z++) {
                double dx = (x - in.cx()) / rx, dz = (z - in.cz()) / rz;
                wet[(z - r.z1()) * r.w() + (x - r.x1())] = dx * dx + dz * dz <= 1.0;
            }
        // basin: raised water over clay, stone kerb around it
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++)
                if (wet[(z - r.z1()) * r.w() + (x - r.x1())]) {
                    // The water sits at G+1, above ground, on a clay bed at G. Clay goes down only
                    // where G is empty, so existing ground stays.
                    if (bp.isEmpty(x, G, z)) set(x, G, z, "clay");      // never overwrite
                    set(x, G + 1, z, "water");
                } else {
                    // A dry cell with a wet neighbour in any Dir direction, checked against the
                    // mask bounds, gets a kerb block at G+1: about half mossy cobblestone, a
                    // quarter each cobblestone and stone.
                    boolean bank = false;
                    for (Dir d : Dir.values()) {
                        int nx = x + d.dx - r.x1(), nz = z + d.dz - r.z1();
                        if (nx >= 0 && nz >= 0 && nx < r.w() && nz < r.d()
                                && wet[nz * r.w() + nx]) bank = true;
                    }
                    if (bank) set(x, G + 1, z,
                            rnd.nextDouble() < 0.5 ? "mossy_cobblestone"
                                    : rnd.nextBoolean() ? "cobblestone" : "stone");
                }
        // arched mangrove bridge across the pond, along the gate axis
        boolean alongZ = gateSide.axis() == 'z';
        // The bridge runs along the gate axis for the pond's full length, from one block before r
        // to one after (t = -1..len). It is three wide around the centre line cL.
        int len = alongZ ? r.d() : r.w();
        int cL = alongZ ? r.cx() : r.cz();
        int lo0 = alongZ ? r.z1() : r.x1();
        Dir up = alongZ ? Dir.SOUTH : Dir.EAST;
        Dir down = up.opp();
        // When len is under 5 the loop condition fails at once, so no bridge is built.
        for (int t = -1; t <= len && len >= 5; t++)
            for (int l = cL - 1; l <= cL + 1; l++) {
                int x = alongZ ? l : lo0 + t, z = alongZ ? lo0 + t : l;
                // Stairs with t < len/2 face up, the rest face down, so both ramps climb toward
                // the middle.
                boolean first = t < len / 2;
                Dir face = first ? up : down;
                // Profile for len 7: t = -1 and 7 are ground steps; 0 and 6 are stone with a stair
                // on top; 1 and 5 are an upside-down stair under a bottom stair; 2..4 are the
                // plank deck at G+3.
                if (t == -1 || t == len) {              // the two outer steps
                    if (empty(x, G + 1, z))
                        set(x, G + 1, z, "mangrove_stairs[facing=" + face.n() + ",half=bottom]");
                } else if (t == 0 || t == len - 1) {    // the two end rows
                    set(x, G + 1, z, "stone");
                    set(x, G + 2, z, "mangrove_stairs[facing=" + face.n() + ",half=bottom]");
                } else if (t == 1 || t == len - 2) {
                    set(x, G + 2, z, "mangrove_stairs[facing=" + face.opp().n() + ",half=top]");
                    set(x, G + 3, z, "mangrove_stairs[facing=" + face.n() + ",half=bottom]");
                } else {
                    set(x, G + 3, z, "mangrove_planks");  // deck
                }
                // Railings stand at G+4 on the two outer lines for every row except the end rows
                // and outer steps.
                if (l != cL && t > 0 && t < len - 1)
                    set(x, G + 4, z, "mangrove_fence");
            }
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                // Lily pads float at G+2 on 15% of raised-water cells whose G+2 and G+3 are both
                // empty, so none land under the bridge.
                BS w = bp.get(x, G + 1, z);
                if (w != null && w.is("water") && empty(x, G + 2, z) && empty(x, G + 3, z)
                        && rnd.nextDouble() < 0.15)
                    set(x, G + 2, z, "lily_pad");
            }
        lanternPost(r.x1(), r.z1());
        return outside(r, gateSide);
    }

    private int[] fishing(Rect r, Dir gateSide) {
        // pond inset + a two-row plank landing along the south edge
        Rect water = new Rect(r.x1(), r.z1(), r.x2(), r.z2() - 2);
        // The pond fills the part of r that stops two rows short of z2, with radii of its full
        // half-width and half-depth, so it runs nearer its edges than pond()'s.
        waterPatch(water, water.w() / 2.0, water.d() / 2.0, 2);
        // The two landing rows at z2-1 and z2 are laid after the pond, so they replace any bank
        // the pond's pass left on them.
        for (int x = r.x1(); x <= r.x2(); x++) {
            set(x, G, r.z2() - 1, planks());
            set(x, G, r.z2(), planks());
        }
        // barrels, a step and a lantern post on the landing
        set(r.x1(), G + 1, r.z2(), "barrel[facing=up]");
        set(r.x1() + 1, G + 1, r.z2(), "barrel[facing=up]");
        set(r.x2(), G + 1, r.z2(), wood() + "_stairs[facing=south,half=bottom]");  // mooring step
        // The lantern post goes on the inner landing row at the x2 end, beside the mooring step.
        lanternPost(r.x2(), r.z2() - 1);
        return outside(r, gateSide);
    }

    private int[] dock(Rect r, Dir gateSide) {
        // The slip runs along the longer side.
        boolean alongX = r.w() >= r.d();
        // plank deck over the whole patch with a water slip cut down the middle
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                set(x, G, z, planks());
                set(x, G - 1, z, "stone");     // stone bed under the deck
            }
        // water slip three wide, two deep
        int open = alongX ? r.cz() - 1 : r.cx() - 1;
        // The slip is the three lines open..open+2 around the centre, inside the rim, with water
        // at G and G-1 over stone. For example, with r.cz() = 5, open = 4 and the slip covers rows
        // 4 to 6.
        for (int x = r.x1() + 1; x <= r.x2() - 1; x++)
            for (int z = r.z1() + 1; z <= r.z2() - 1; z++) {
                int perp = alongX ? z : x;
                if (perp >= open && perp <= open + 2) {
                    set(x, G, z, "water");
                    set(x, G - 1, z, "water");
                    set(x, G - 2, z, "stone");
                }
            }
        // stone under the rows flanking the slip
        for (int x = r.x1() + 1; x <= r.x2() - 1; x++)
            for (int z = r.z1() + 1; z <= r.z2() - 1; z++) {
                int perp = alongX ? z : x;
                if (perp == open - 1 || perp == open + 3) set(x, G - 1, z, "stone");
            }
        // slab roof over the slip, log posts every third block along its edges
        int roof = G + 4;
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                int perp = alongX ? z : x;
                if (perp < open - 1 || perp > open + 3) continue;   // roof only over the slip and its edges
                // Log posts stand on the two flank rows every third block from the low end
                // (offsets 0, 3, 6 ...), from G+1 up to the roof. Rows open-1..open+3 get slabs at
                // G+4.
                boolean corner = (perp == open - 1 || perp == open + 3)
                        && ((alongX ? x - r.x1() : z - r.z1()) % 3 == 0);
                if (corner) for (int y = G + 1; y < roof; y++) set(x, y, z, log() + "[axis=y]");
                set(x, roof, z, wood() + "_slab[type=bottom]");
            }
        // fences, barrels, chest, lantern
        set(r.x1(), G + 1, r.z1(), st.fence);
        set(r.x2(), G + 1, r.z1(), st.fence);
        set(r.x1(), G + 1, r.z2(), "barrel[facing=up]");
        set(r.x1() + 1, G + 1, r.z2(), "barrel[facing=up]");
        set(r.x2(), G + 1, r.z2(), "chest[facing=north]");
        set(r.x2(), G + 2, r.z1(), "lantern");
        return outside(r, gateSide);
    }

    private int[] oasis(Rect r, Dir gateSide) {
        // sand ring with grass patches, deep small pool, palms, sugar cane, lily pad
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                set(x, G, z, rnd.nextInt(4) == 0 ? "grass_block" : "sand");
            }
        // The pool sits two blocks in from r, using its full half-width and half-depth as radii,
        // so a ring of sand and grass stays around it.
        Rect pool = r.grow(-2);
        waterPatch(pool, pool.w() / 2.0, pool.d() / 2.0, 2);
        for (int x = pool.x1(); x <= pool.x2(); x++)
            for (int z = pool.z1(); z <= pool.z2(); z++) {
                BS w = bp.get(x, G, z);
                // 8% of surface water cells with an empty cell above get a lily pad.
                if (w != null && w.is("water") && rnd.nextDouble() < 0.08
                        && empty(x, G + 1, z))
                    set(x, G + 1, z, "lily_pad");
            }
        // Palms go one cell in from each corner unless the pool reached that cell; sand is laid
        // there first as the palm's footing.
        int[][] fronds = {{r.x1() + 1, r.z1() + 1}, {r.x2() - 1, r.z1() + 1},
                {r.x1() + 1, r.z2() - 1}, {r.x2() - 1, r.z2() - 1}};
        for (int[] p : fronds) {
            BS w = bp.get(p[0], G, p[1]);
            if (w == null || !w.is("water")) { set(p[0], G, p[1], "sand"); palm(p[0], p[1]); }
        }
        // cane along the water's edge
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                // Two-high cane goes on 25% of dry cells that touch water and have an empty G+1.
                // The palms are already placed, so their trunks keep cane off their own cells.
                BS b = bp.get(x, G, z);
                if (b == null || b.is("water")) continue;
                if (empty(x, G + 1, z) && touches(x, G, z, "water") && rnd.nextDouble() < 0.25) {
                    set(x, G + 1, z, "sugar_cane");
                    set(x, G + 2, z, "sugar_cane");
                }
            }
        return outside(r, gateSide);
    }

    private int[] fountain(Rect r, Dir gateSide) {
        // Bowl material per style; the default is the style's trim block.
        String bowl = switch (st.id) {
            case DESERT_OASIS -> "cut_sandstone";
            case WIZARD_TOWER, COASTAL_ESTATE -> "prismarine_bricks";
            default -> st.trimBlock;
        };
        int cx = r.cx(), cz = r.cz();
        // A 5x5 basin centred on r: a floor of bowl material at G, and at G+1 a rim of it around a
        // 3x3 of water, none of it checked against r. The spout then replaces the centre water.
        // The paved ring at distance 3 is clipped to r.
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) {
                int fx = cx + x, fz = cz + z;
                set(fx, G, fz, bowl);
                boolean rim = Math.abs(x) == 2 || Math.abs(z) == 2;
                set(fx, G + 1, fz, rim ? bowl : "water");
            }
        // central spout
        set(cx, G + 1, cz, bowl);
        set(cx, G + 2, cz, st.wallBlock);
        set(cx, G + 3, cz, st.light.equals("soul_lantern") ? "soul_lantern" : "sea_lantern");
        // paved ring around the bowl
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++)
                if ((Math.abs(x) == 3 || Math.abs(z) == 3) && r.contains(cx + x, cz + z))
                    set(cx + x, G, cz + z, st.path1);
        return outside(r, gateSide);
    }

    private int[] boardwalk(Rect r, Dir gateSide) {
        boolean alongX = r.w() >= r.d();
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                // `<= 0` makes the walk a single line through the centre, along the longer side.
                boolean walk = alongX ? Math.abs(z - r.cz()) <= 0 : Math.abs(x - r.cx()) <= 0;
                boolean edge = r.onEdge(x, z);
                // Walk cells are planks on mud, and the rim is solid mud. Inner cells get mud at
                // G-1, which is then read back.
                if (walk) {
                    set(x, G, z, planks());
                    set(x, G - 1, z, "mud");
                } else if (edge) {
                    set(x, G, z, "mud");
                } else {
                    set(x, G - 1, z, "mud");
                    // The read-back is non-air wherever the mud was written, so those cells become
                    // water. Where set() dropped the write over a basement and no non-air block is
                    // at G-1, the cell stays mud with no lily pad.
                    BS b = bp.get(x, G - 1, z);
                    boolean water = b != null && !b.isAir();
                    set(x, G, z, water ? "water" : "mud");
                    if (rnd.nextDouble() < 0.15 && water) set(x, G + 1, z, "lily_pad");
                }
            }
        // lamp posts every 4 beside the walk
        for (int n = 0; n < (alongX ? r.w() : r.d()); n += 4) {
            int px = alongX ? r.x1() + n : r.cx() - 1;
            int pz = alongX ? r.cz() - 1 : r.z1() + n;
            BS b = bp.get(px, G, pz);
            if (b != null && b.is("water")) {
                set(px, G, pz, log() + "[axis=y]");
                set(px, G + 1, pz, st.fence);
                set(px, G + 2, pz, st.light);
            }
        }
        // The trail point is one block before the low end of the walk, on its centre line;
        // gateSide plays no part in it.
        return new int[]{alongX ? r.x1() - 1 : r.cx(), alongX ? r.cz() : r.z1() - 1};
    }

    private int[] training(Rect r, Dir gateSide) {
        // trampled mixed ground, dummies along one side, a rod rack along the other
        ground(r, "coarse_dirt", "gravel", "coarse_dirt", "dirt");
        int[] lane = fenced(r, st.fence, gateSide);
        // Dummies and racks use r.grow(-2), leaving a clear ring inside the fence.
        Rect in = r.grow(-2);
        // Up to three dummies stand three apart along the in.z1() side: fence post, hay body and a
        // pumpkin head facing south.
        for (int i = 0, x = in.x1(); x <= in.x2() && i < 3; x += 3, i++) {
            int z = in.z1();
            set(x, G + 1, z, st.fence);            // post
            set(x, G + 2, z, "hay_block[axis=y]"); // body
            set(x, G + 3, z, "carved_pumpkin[facing=" + Dir.SOUTH.n() + "]");
        }
        // Rack posts go every second block along the in.z2() side, each topped with a lightning
        // rod. The two lights then sit at G+2 on the fence at corners (x1, z1) and (x2, z2).
        for (int x = in.x1(); x <= in.x2(); x += 2) {   // weapon rack
            int z = in.z2();
            set(x, G + 1, z, st.fence);
            set(x, G + 2, z, "lightning_rod[facing=up]");
        }
        set(r.x1(), G + 2, r.z1(), st.light);
        set(r.x2(), G + 2, r.z2(), st.light);
        return lane;
    }

    private int[] racks(Rect r, Dir gateSide) {
        // bare hardpan, a long rack of weapon stands, a stacked target opposite
        ground(r, "gravel", "coarse_dirt");
        // A fence rail runs along the whole z1 edge with a lightning rod on every even offset from
        // x1. Two stacked targets stand at the middle of z2.
        for (int x = r.x1(); x <= r.x2(); x++) {
            set(x, G + 1, r.z1(), st.fence);
            if ((x - r.x1()) % 2 == 0)
                set(x, G + 2, r.z1(), "lightning_rod[facing=up]");
        }
        set(r.cx(), G + 1, r.z2(), "target");
        set(r.cx(), G + 2, r.z2(), "target");
        return outside(r, gateSide);
    }

    private int[] archery(Rect r, Dir gateSide) {
        // The range runs along the longer side.
        boolean alongX = r.w() >= r.d();
        ground(r, "grass_block", "coarse_dirt", "grass_block");
        int run = alongX ? r.w() : r.d();
        // Both long edges get a fence post on every even offset: (x, z) walks one edge and (x2,
        // z2) the opposite one.
        for (int n = 0; n < run; n++) {
            int x = alongX ? r.x1() + n : r.x1(), z = alongX ? r.z1() : r.z1() + n;
            int x2 = alongX ? r.x1() + n : r.x2(), z2 = alongX ? r.z2() : r.z1() + n;
            if (n % 2 == 0) {
                set(x, G + 1, z, st.fence);
                set(x2, G + 1, z2, st.fence);
            }
        }
        // targets at the far end
        for (int k = 1; k <= 3; k++) {
            // Targets on hay bales stand at the far end, k = 1..3 in from the corner; contains()
            // drops any outside r. The arrow barrel then goes one block in from the near end, on
            // the centre line.
            int tx = alongX ? r.x2() : r.x1() + k, tz = alongX ? r.z1() + k : r.z2();
            if (r.contains(tx, tz)) {
                set(tx, G + 1, tz, "hay_block[axis=y]");
                set(tx, G + 2, tz, "target");
            }
        }
        // arrow barrel at the shooting end
        int sx = alongX ? r.x1() + 1 : r.cx(), sz = alongX ? r.cz() : r.z1() + 1;
        set(sx, G + 1, sz, "barrel[facing=up]");
        return outside(r, gateSide);
    }

    private int[] firePit(Rect r, Dir gateSide) {
        // A 3x3 cobblestone hearth at the centre, with bottom slabs at G+1 around a lit campfire.
        int cx = r.cx(), cz = r.cz();
        // cobble ring + campfire + log benches
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                set(cx + x, G, cz + z, "cobblestone");
                if (x != 0 || z != 0)
                    set(cx + x, G + 1, cz + z, "cobblestone_slab[type=bottom]");
            }
        set(cx, G + 1, cz, "campfire[lit=true,facing=north,signal_fire=false]");
        // stripped-log benches on all four sides
        String stripped = "stripped_" + log().replace("_log", "") + "_log";
        // The bench wood is built from log(), so "spruce_log" becomes "stripped_spruce_log".
        for (Dir d : Dir.values()) {
            // Each bench is centred three blocks from the fire in one Dir direction and runs three
            // long across it. ax is the bench's own axis, so an EAST bench lies along z. Benches
            // are clipped to r and never replace a placed block.
            int x = cx + d.dx * 3, z = cz + d.dz * 3;
            char ax = d.axis() == 'x' ? 'z' : 'x';
            for (int n = -1; n <= 1; n++) {
                int sx = x + (ax == 'x' ? n : 0), sz = z + (ax == 'z' ? n : 0);
                if (r.contains(sx, sz) && empty(sx, G + 1, sz))
                    set(sx, G + 1, sz, stripped + "[axis=" + ax + "]");
            }
        }
        return outside(r, gateSide);
    }

    private int[] graveyard(Rect r, Dir gateSide) {
        // The fence is mangrove for the swamp style, dark oak otherwise.
        int[] gate = fenced(r, st.id == StyleId.SWAMP_MANOR ? "mangrove_fence" : "dark_oak_fence", gateSide);
        Rect in = r.grow(-1);
        // After the floor, headstones go in columns every second block from one in and rows every
        // third block. Each is a wall post at z with a coarse-dirt plot at z+1.
        for (int x = in.x1(); x <= in.x2(); x++)
            for (int z = in.z1(); z <= in.z2(); z++)
                set(x, G, z, rnd.nextBoolean() ? "podzol" : "coarse_dirt");
        // rows of old tombstones with the odd candle
        for (int x = in.x1() + 1; x <= in.x2() - 1; x += 2)
            for (int z = in.z1(); z <= in.z2() - 2; z += 3) {
                set(x, G + 1, z, rnd.nextBoolean() ? "mossy_stone_brick_wall" : "cobblestone_wall");
                // About one headstone in three gets a lit candle.
                if (rnd.nextInt(3) == 0) set(x, G + 2, z, "candle[candles=1,lit=true]");
                set(x, G, z + 1, "coarse_dirt");
            }
        // soul lantern on a post in a corner
        set(in.x1(), G + 1, in.z2(), st.wallBlock);
        set(in.x1(), G + 2, in.z2(), "soul_lantern");
        return gate;
    }

    private int[] brewing(Rect r, Dir gateSide) {
        // Paving mixes packed mud, coarse dirt and mud bricks equally.
        ground(r, "packed_mud", "coarse_dirt", "mud_bricks");
        // bench with brewing stands along one side, cauldrons over campfires along the other
        int z = r.z1();
        // The bench runs along z1, with a brewing stand wherever the offset from x1 is 1 mod 3:
        // x1+1, x1+4, x1+7 ...
        for (int x = r.x1(); x <= r.x2(); x++) {
            set(x, G + 1, z, st.trimBlock);                 // bench
            if ((x - r.x1()) % 3 == 1) set(x, G + 2, z, "brewing_stand");
        }
        // Campfires with a full cauldron above them go every third block along z2 from x1+1,
        // stopping at x2-1.
        for (int x = r.x1() + 1; x <= r.x2() - 1; x += 3) {
            set(x, G + 1, r.z2(), "campfire[lit=true,facing=north,signal_fire=false]");
            set(x, G + 2, r.z2(), "water_cauldron[level=3]");
        }
        // slab awning on fence posts over the bench
        for (int[] c : new int[][]{{r.x1(), r.z1() + 1}, {r.x2(), r.z1() + 1}})
            for (int y = 1; y <= 3; y++) set(c[0], G + y, c[1], st.fence);
        // The awning covers the z1+1 row at G+4, between the two fence posts at that row's ends,
        // with a lantern hung under its centre.
        for (int x = r.x1(); x <= r.x2(); x++) set(x, G + 4, r.z1() + 1, wood() + "_slab[type=bottom]");
        set(r.cx(), G + 3, r.z1() + 1, "lantern[hanging=true]");
        return outside(r, gateSide);
    }

    private int[] portal(Rect r, Dir gateSide) {
        // deepslate plaza with an obsidian arch across the long side
        boolean alongX = r.w() >= r.d();
        // The arch is centred on r and runs across the longer side: n = -2..2 along it, y = 1..6.
        int cx = r.cx(), cz = r.cz();
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++)
                set(x, G, z, "polished_deepslate");
        // the arch: 5 wide x 6 tall, portal 3x4 inside
        for (int n = -2; n <= 2; n++)
            for (int y = 1; y <= 6; y++) {
                int x = alongX ? cx + n : cx, z = alongX ? cz : cz + n;
                // Frame cells are the two outer columns and the bottom and top rows. Their four
                // corners are amethyst; the rest alternates crying obsidian on even y and obsidian
                // on odd y, so column n = 2 reads amethyst, crying, obsidian, crying, obsidian,
                // amethyst. The 3x4 interior is purple glass pane.
                boolean frame = Math.abs(n) == 2 || y == 1 || y == 6;
                if (frame)
                    set(x, G + y, z, Math.abs(n) == 2 && (y == 1 || y == 6) ? "amethyst_block"
                            : (y % 2 == 0 ? "crying_obsidian" : "obsidian"));
                else
                    set(x, G + y, z, "purple_stained_glass_pane");   // stand-in portal glow
            }
        // amethyst clusters either side
        for (int n : new int[]{-3, 3}) {
            // An amethyst cluster stands one block beyond each side of the arch.
            int x = alongX ? cx + n : cx, z = alongX ? cz : cz + n;
            set(x, G + 1, z, "amethyst_cluster[facing=up]");
        }
        return outside(r, gateSide);
    }

    private int[] enchanting(Rect r, Dir gateSide) {
        // ringed bookshelves, an enchanting table, soul lanterns at the corners
        int cx = r.cx(), cz = r.cz();
        // Rim cells get polished deepslate, inner cells deepslate tiles.
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++)
                set(x, G, z, r.onEdge(x, z) ? "polished_deepslate" : "deepslate_tiles");
        // bookshelf ring with a gap on the gate side
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) {
                // Bookshelves stand two high on the 5x5 ring around the centre.
                boolean ring = Math.abs(x) == 2 || Math.abs(z) == 2;
                int gx = x, gz = z;
                // open the gate side
                if (gateSide.dx != 0 && gx == 2 * gateSide.dx && Math.abs(gz) <= 1) continue;
                if (gateSide.dz != 0 && gz == 2 * gateSide.dz && Math.abs(gx) <= 1) continue;
                if (ring) {
                    set(cx + x, G + 1, cz + z, "bookshelf");
                    set(cx + x, G + 2, cz + z, "bookshelf");
                }
            }
        set(cx, G + 1, cz, "enchanting_table");
        // A wall and a soul lantern go on each of r's four corners.
        for (int[] c : new int[][]{{r.x1(), r.z1()}, {r.x2(), r.z1()}, {r.x1(), r.z2()}, {r.x2(), r.z2()}}) {
            set(c[0], G + 1, c[1], "deepslate_brick_wall");
            set(c[0], G + 2, c[1], "soul_lantern");
        }
        return outside(r, gateSide);
    }

    private int[] watchtower(Rect r, Dir gateSide) {
        // 4 corner posts, an open platform at the top, a ladder, a hanging lantern
        int px = r.cx() - 2, pz = r.cz() - 2;
        int ex = px + 4, ez = pz + 4;
        String post = log() + "[axis=y]";
        // The deck sits at G+7. Corner posts rise from G+1 to three above it to carry the roof.
        int top = G + 7;
        for (int x = px; x <= ex; x++)
            for (int z = pz; z <= pz + 4; z++)
                set(x, G, z, st.foundation);
        for (int[] c : new int[][]{{px, pz}, {ex, pz}, {px, ez}, {ex, ez}})
            for (int y = G + 1; y <= top + 3; y++) set(c[0], y, c[1], post);   // 3 above deck
        // deck + low railing
        for (int x = px; x <= ex; x++)
            for (int z = pz; z <= ez; z++) {
                set(x, top, z, planks());
                // The rail runs on the deck's outer ring at top+1, except the corners, where the
                // posts are.
                boolean rail = x == px || x == ex || z == pz || z == ez;
                boolean corner = (x == px || x == ex) && (z == pz || z == ez);
                if (rail && !corner) set(x, top + 1, z, st.fence);
            }
        // ladder up one face, opening in the deck
        int lx = px + 2, lz = pz + 1;
        set(lx, top, lz, "air"); set(lx, top + 1, lz, "air");
        // The ladder shaft is at (px+2, pz+1). Planks back it on the pz row from G+1 to the deck.
        // The ladder runs from G+1 up to top, filling the deck hole cleared just before, and the
        // air at top+1 keeps the exit open.
        for (int y = G + 1; y <= top; y++) set(lx, y, lz - 1, planks());   // backing
        for (int y = G + 1; y <= top; y++) set(lx, y, lz, "ladder[facing=south]");
        // hipped roof over the deck
        for (int m = 0; m <= 3; m++)
            for (int x = px - 1 + m; x <= ex + 1 - m; x++)
                for (int z = pz - 1 + m; z <= ez + 1 - m; z++) {
                    // Roof ring m sits at top+4+m and shrinks by one per side each layer. m = 0
                    // spans px-1..ex+1, and m = 3 is the single apex cell px+2, which takes the
                    // roof block while lower rings are slabs. Only ring cells are set, so the
                    // centre column stays open for the chain.
                    boolean shell = x == px - 1 + m || x == ex + 1 - m
                            || z == pz - 1 + m || z == ez + 1 - m;
                    if (shell)
                        set(x, top + 4 + m, z, m == 3 ? st.roofBlock : wood() + "_slab[type=bottom]");
                }
        // lantern hung on a chain from the apex
        for (int y = top + 4; y <= top + 6; y++) set(r.cx(), y, r.cz(), "chain[axis=y]");
        set(r.cx(), top + 3, r.cz(), "lantern[hanging=true]");
        return outside(r, gateSide);
    }

    private int[] terraces(Rect r, Dir gateSide) {
        // a raised walled bed with steps up on the gate side
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                // A bed raised two blocks above ground on foundation at G: the rim has wallGround
                // then wallBlock, the interior dirt then grass.
                boolean rim = r.onEdge(x, z);
                set(x, G, z, st.foundation);
                set(x, G + 1, z, rim ? st.wallGround : "dirt");
                set(x, G + 2, z, rim ? st.wallBlock : "grass_block");
            }
        Rect in = r.grow(-1);
        for (int x = in.x1(); x <= in.x2(); x++)
            for (int z = in.z1(); z <= in.z2(); z++) {
                // Planting goes at G+3: azaleas on the diagonal lines where x + z is a multiple of
                // 5, grass a quarter of the time elsewhere.
                if ((x + z) % 5 == 0)
                    set(x, G + 3, z, rnd.nextBoolean() ? "azalea" : "flowering_azalea");
                else if (rnd.nextInt(4) == 0) set(x, G + 3, z, "grass");
            }
        // steps up through the gate side
        int[] gm = edgeMid(r, gateSide);
        // The first stair replaces the rim's lower course at the gate midpoint, with the wall
        // above it cleared. A second stair one cell inward replaces the bed's grass top, with any
        // plant above it removed. Both face inward, giving a two-step climb.
        Dir up = gateSide.opp();
        set(gm[0], G + 2, gm[1], "air");
        set(gm[0], G + 1, gm[1], Roofs.stair(st.trim, up, false).toString());
        set(gm[0], G + 2, gm[1], "air");
        set(gm[0] + up.dx, G + 2, gm[1] + up.dz, Roofs.stair(st.trim, up, false).toString());
        set(gm[0] + up.dx, G + 3, gm[1] + up.dz, "air");
        return outside(r, gateSide);
    }

    // ---------- trees ----------

    /** Plant a single tree at (x,z), sitting on y=G. */
    void tree(int x, int z) {
        // Picks the tree kind by style. For the broadleaf styles, g.natural chooses wildTree over
        // roundTree.
        switch (st.id) {
            case ALCHEMIST_HOUSE -> { if (g.natural) wildTree(x, z, "dark_oak_log", "dark_oak_leaves"); else roundTree(x, z, "dark_oak_log", "dark_oak_leaves", 5, 2); }
            case WIZARD_TOWER -> { if (g.natural) wildTree(x, z, "cherry_log", "cherry_leaves"); else roundTree(x, z, "cherry_log", "cherry_leaves", 5, 2); }
            // Conifers are 7 to 10 blocks tall.
            case RANGER_LODGE, MOUNTAIN_KEEP, NORDIC_LONGHOUSE, DWARVEN_HALL, ALPINE_CHALET ->
                    conifer(x, z, 7 + rnd.nextInt(4));
            // The sand is written straight to the blueprint before the palm grows on it.
            case DESERT_OASIS -> { bp.set(x, G, z, BS.of("sand")); palm(x, z); }
            case SWAMP_MANOR -> swampTree(x, z);
            // One tree in three is a cypress, the rest olives.
            case GREEK_VILLA -> { if (rnd.nextInt(3) == 0) cypress(x, z); else olive(x, z); }
            case EASTERN_HOUSE -> {
                // One in three is a bamboo clump, the rest cherry trees.
                if (rnd.nextInt(3) == 0) bamboo(x, z);
                else if (g.natural) wildTree(x, z, "cherry_log", "cherry_leaves");
                else roundTree(x, z, "cherry_log", "cherry_leaves", 5, 2);
            }
            // One in three uses birch logs, the rest oak. roundTree rolls its leaf type separately
            // at the same odds.
            default -> { boolean alt = rnd.nextInt(3) == 0;
                         if (g.natural) wildTree(x, z, alt ? "birch_log" : "oak_log", alt ? "birch_leaves" : "oak_leaves");
                         else roundTree(x, z, alt ? "birch_log" : "oak_log", (rnd.nextInt(3) == 0) ? "birch_leaves" : "oak_leaves", 5, 2); }
        }
    }

    private void bamboo(int x, int z) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                int bx = x + dx, bz = z + dz;
                // The centre always grows. Each neighbour grows only on a 50% roll, where g.open
                // holds, g.top equals G and nothing stands at G+1.
                if (!(dx == 0 && dz == 0) && (rnd.nextDouble() < 0.5 || !g.open(bx, bz) || g.top(bx, bz) != G
                                || !empty(bx, G + 1, bz))) continue;
                set(bx, G, bz, "grass_block");
                // Leaves: the top two segments are large, the one below them small, the rest none.
                // h = 6 gives none at 1..3, small at 4, large at 5 and 6.
                int h = 5 + rnd.nextInt(4);                 // 5..8
                for (int i = 1; i <= h; i++)
                    set(bx, G + i, bz, "bamboo[age=1,leaves=" + (i >= h - 1 ? "large"
                            : i == h - 2 ? "small" : "none") + ",stage=0]");
            }
    }

    /** Stylised clump: trunk that branches, rounded blobs per branch. */
    private void wildTree(int x, int z, String trunkBlock, String leaf) {
        set(x, G, z, "grass_block");
        // The trunk is 4 to 6 tall.
        int h = 4 + rnd.nextInt(3);
        for (int y = 1; y <= h; y++) {
            set(x, G + y, z, trunkBlock + "[axis=y]");
        }
        // branches: up to 2, angled out from the upper trunk
        int top = G + h;
        // Each blob is {x, y, z, radius}: a radius-3 crown just above the trunk, plus a radius-2
        // blob per branch.
        List<int[]> blobs = new ArrayList<>();   // cx, cy, cz, radius
        blobs.add(new int[]{x, top + 1, z, 3});
        // nextInt(3) gives 0 to 2 branches. Their directions are drawn independently, so two
        // branches may share one.
        for (int b = 0, n = rnd.nextInt(3); b < n; b++) {
            Dir d = Dir.values()[rnd.nextInt(4)];
            // A branch leaves one or two below the trunk top. It steps one out horizontally, then
            // one further out and one up, and its blob sits two above the horizontal log.
            int by = top - 1 - rnd.nextInt(2);
            int bx = x + d.dx, bz = z + d.dz;
            set(bx, by, bz, trunkBlock + "[axis=" + (d.dx != 0 ? "x" : "z") + "]");
            set(bx + d.dx, by + 1, bz + d.dz, trunkBlock + "[axis=y]");
            blobs.add(new int[]{bx + d.dx, by + 2, bz + d.dz, 2});
        }
        for (int[] c : blobs) {
            int rad = c[3];
            for (int y = -rad + 1; y <= rad; y++)
                for (int xx = -rad; xx <= rad; xx++)
                    for (int zz = -rad; zz <= rad; zz++) {
                        // The vertical term is scaled by 1.7, flattening the blob, and y starts at
                        // -rad+1, cutting its bottom.
                        double d = xx * xx + zz * zz + y * y * 1.7;   // squashed sphere
                        // The threshold is rad² ± 0.8. For rad 3, cell (2, 0, 2) at 8 is always
                        // kept, (3, 0, 0) at 9 about half the time, and (3, 0, 1) at 10 never.
                        if (d > rad * rad + 0.8 - rnd.nextDouble() * 1.6) continue;    // ragged
                        int px = c[0] + xx, py = c[1] + y, pz = c[2] + zz;
                        // Leaves only fill empty cells, so the trunk and branch logs survive.
                        if (empty(px, py, pz)) set(px, py, pz, leaf);
                    }
        }
    }

    private void olive(int x, int z) {
        set(x, G, z, "coarse_dirt");
        // The trunk is 2 or 3 blocks of acacia wood.
        int h = 2 + rnd.nextInt(2);
        for (int y = 1; y <= h; y++) set(x, G + y, z, "acacia_wood");
        // bifurcated short trunk, each fork topped by a squashed blob of leaves
        Dir d1 = Dir.values()[rnd.nextInt(4)];
        // The second fork is a quarter turn from the first or straight opposite, at even odds.
        Dir d2 = rnd.nextBoolean() ? d1.cw() : d1.opp();
        // The forks sit one out at G+h+1, each with a crown one above. A third crown sits over the
        // trunk.
        int top = G + h + 1;
        for (Dir d : new Dir[]{d1, d2}) {
            set(x + d.dx, top, z + d.dz, "acacia_wood");
            crown(x + d.dx, top + 1, z + d.dz);
        }
        crown(x, top + 1, z);
    }

    private void crown(int cx, int cy, int cz) {
        for (int y = 0; y <= 1; y++)
            for (int dx = -3; dx <= 3; dx++)
                for (int dz = -3; dz <= 3; dz++) {
                    // Two flat layers, with the upper layer costing 3 more. The threshold falls in
                    // (4, 6]: on the lower layer dx² + dz² up to 4 is always kept and 5 about half
                    // the time; on the upper layer 1 is always kept and 2 about half the time.
                    double d = dx * dx + dz * dz + y * 3.0;
                    if (d > 6.0 - rnd.nextDouble() * 2.0) continue;
                    if (empty(cx + dx, cy + y, cz + dz))
                        set(cx + dx, cy + y, cz + dz, "azalea_leaves");
                }
    }

    private void cypress(int x, int z) {
        set(x, G, z, "grass_block");
        // Height 7 to 9. The log reaches h-1, four-sided leaf rings run from 3 to h-1, and two
        // leaves cap the column at h and h+1.
        int h = 7 + rnd.nextInt(3);
        for (int y = 1; y < h; y++) set(x, G + y, z, "spruce_log[axis=y]");
        // tall narrow column of leaf rings
        for (int y = 3; y < h; y++) {
            for (Dir d : Dir.values())
                if (empty(x + d.dx, G + y, z + d.dz))
                    set(x + d.dx, G + y, z + d.dz, "spruce_leaves");
        }
        set(x, G + h, z, "spruce_leaves");
        set(x, G + h + 1, z, "spruce_leaves");
    }

    private void smallTree(int x, int z, String wood) {
        roundTree(x, z, wood + "_log", wood + "_leaves", 4, 1);
    }

    private void roundTree(int x, int z, String log, String leaf, int h, int r) {
        set(x, G, z, "grass_block");
        for (int y = 1; y <= h; y++) set(x, G + y, z, log + "[axis=y]");
        int top = G + h;
        for (int dy = -2; dy <= 2; dy++) {
            // Leaves span top-2..top+2. Below and at the top the radius is r; above it shrinks, so
            // r = 2 gives radius 2 at top+1 and 1 at top+2.
            int rr = dy >= 1 ? r - dy + 1 : r;
            for (int dx = -rr; dx <= rr; dx++)
                for (int dz = -rr; dz <= rr; dz++) {
                    // The disc admits one beyond rr²: for rr = 2, (2, 1) at 5 is in and (2, 2) at
                    // 8 is out.
                    if (dx * dx + dz * dz > rr * rr + 1) continue;
                    if (empty(x + dx, top + dy, z + dz))
                        set(x + dx, top + dy, z + dz, leaf);
                }
        }
        set(x, top + 1, z, log + "[axis=y]"); // keep the log poking through
    }

    private void conifer(int x, int z, int h) {
        set(x, G, z, "podzol");
        for (int y = 1; y <= h; y++) set(x, G + y, z, "spruce_log[axis=y]");
        for (int y = 3; y <= h + 1; y++) {
            // from counts layers down from the top. Where from is a multiple of 3 the radius
            // flares to 1 + from/3, capped at 3; other layers keep from/3 held between 1 and 2.
            // For h = 8, layers 9 down to 3 get radii 0, 1, 1, 2, 1, 1, 3.
            int from = h + 1 - y;
            int r = from % 3 == 0 ? Math.min(3, 1 + from / 3) : Math.max(1, Math.min(2, from / 3));
            if (y == h + 1) r = 0;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // |dx| + |dz| <= r + 1 inside the square gives a clipped diamond; at r = 0 the
                    // loop bounds leave only the trunk cell.
                    if (Math.abs(dx) + Math.abs(dz) > r + 1) continue;
                    if (empty(x + dx, G + y, z + dz))
                        set(x + dx, G + y, z + dz, "spruce_leaves");
                }
        }
        set(x, G + h + 2, z, "spruce_leaves");
    }

    private void palm(int x, int z) {
        // The trunk is 5 to 7 tall.
        int h = 5 + rnd.nextInt(3);
        Dir lean = Dir.values()[rnd.nextInt(4)];
        int cx = x, cz = z;
        for (int y = 1; y <= h; y++) {
            // At y = h/2 + 1 the trunk shifts one block toward lean and continues from there: h =
            // 6 shifts at y = 4.
            if (y == h / 2 + 1) { cx += lean.dx; cz += lean.dz; } // curve
            set(cx, G + y, cz, "stripped_jungle_log[axis=y]");
        }
        int top = G + h + 1;
        set(cx, top, cz, "jungle_leaves");
        // The crown centres on the shifted top: three-block arms in each Dir with the tip one
        // lower, plus one leaf diagonally between each arm and its clockwise neighbour. These
        // writes overwrite rather than fill only empty cells.
        for (Dir d : Dir.values()) {
            for (int k = 1; k <= 3; k++)
                set(cx + d.dx * k, top - (k == 3 ? 1 : 0), cz + d.dz * k, "jungle_leaves");
            Dir s = d.cw();
            set(cx + d.dx + s.dx, top, cz + d.dz + s.dz, "jungle_leaves");
        }
    }

    private void swampTree(int x, int z) {
        set(x, G, z, "mud");
        // The trunk is 5 or 6 tall.
        int h = 5 + rnd.nextInt(2);
        for (int y = 1; y <= h; y++) set(x, G + y, z, "mangrove_log[axis=y]");
        // roots around the base
        for (Dir d : Dir.values()) set(x + d.dx, G + 1, z + d.dz, "mangrove_roots");
        // Vines later hang on the x-1 and x+1 sides from top-1 down to top-3, in empty cells only.
        // Their east or west flag points back toward the trunk.
        int top = G + h;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 0; dy <= 1; dy++) {
                    // The canopy has two layers within 5x5: |dx| + |dz| <= 3 at top and <= 2 one
                    // above.
                    if (Math.abs(dx) + Math.abs(dz) > 3 - dy) continue;   // diamond canopy
                    if (empty(x + dx, top + dy, z + dz))
                        set(x + dx, top + dy, z + dz, "mangrove_leaves");
                }
        // hanging vines on two sides
        for (int dx = -1; dx <= 1; dx += 2)
            for (int y = top - 1; y >= top - 3; y--)
                if (empty(x + dx, y, z))
                    set(x + dx, y, z, "vine[" + (dx < 0 ? "east" : "west") + "=true]");
    }

    private int[] deadTrees(Rect r, Dir gateSide) {
        // Ground is half coarse dirt, half podzol, with dead bushes on 12% of cells.
        for (int x = r.x1(); x <= r.x2(); x++)
            for (int z = r.z1(); z <= r.z2(); z++) {
                set(x, G, z, rnd.nextBoolean() ? "coarse_dirt" : "podzol");
                if (rnd.nextDouble() < 0.12 && empty(x, G + 1, z)) set(x, G + 1, z, "dead_bush");
            }
        // One tree per 30 cells of area, at least one: w() = 8, d() = 8 gives 64 / 30 = 2.
        int n = Math.max(1, (r.w() * r.d()) / 30);
        for (int i = 0; i < n; i++) {
            // Trunks stay off the low rim: x is x1+1 plus 0..w-3. max(1, ...) keeps nextInt's
            // bound positive for rects under three wide.
            int x = r.x1() + 1 + rnd.nextInt(Math.max(1, r.w() - 2));
            int z = r.z1() + 1 + rnd.nextInt(Math.max(1, r.d() - 2));
            // The trunk is 4 to 6 tall.
            int h = 4 + rnd.nextInt(3);
            // The trunk overwrites any bush on its cells. Toward d, a horizontal limb at h-1 is
            // followed by an upright sprig two out at h.
            for (int y = 1; y <= h; y++) set(x, G + y, z, "stripped_dark_oak_log[axis=y]");
            // gnarled bare limbs: one fork and a sprig, no leaves
            Dir d = Dir.values()[rnd.nextInt(4)];
            set(x + d.dx, G + h - 1, z + d.dz, "stripped_dark_oak_log[axis=" + d.axis() + "]");
            set(x + d.dx * 2, G + h, z + d.dz * 2, "stripped_dark_oak_log[axis=y]");
            // The opposite limb sits one lower, and half the time drapes a cobweb under it if that
            // cell is empty.
            Dir e = d.opp();
            set(x + e.dx, G + h - 2, z + e.dz, "stripped_dark_oak_log[axis=" + e.axis() + "]");
            if (rnd.nextBoolean() && empty(x + e.dx, G + h - 3, z + e.dz))
                set(x + e.dx, G + h - 3, z + e.dz, "cobweb");   // draped
        }
        return outside(r, gateSide);
    }
}
