/*
 * Abstract base for structure builders: a subclass implements build() and must first call init,
 * which creates the shared Blueprint, ground level G and seeded Random that every helper here
 * reads or writes. The helpers turn coordinates and material names into spec strings, then place
 * them with set, fill and air; later calls overwrite earlier ones unless a helper checks for empty
 * cells first. Some passes, such as pressurePlates, seedOres and weather, scan blocks already
 * placed, so they belong after the structure they work on. All randomness draws from rnd, so a
 * given seed and call order gives the same layout.
 */
package com.zalvira.gen;

import java.util.ArrayDeque;
import java.util.Random;

/** Helpers shared by every house/structure builder. */
public abstract class HouseBase {
    /**
     * Shared target of every helper; null until init runs, so any helper called before init fails.
     */
    public Blueprint bp;
    /**
     * Set by init to the same groundY given to the Blueprint; ground-level helpers write at G and
     * things standing on the ground start at G+1.
     */
    public int G; // ground y
    /**
     * Seeded once in init; every random helper draws from it in call order, so reordering calls
     * changes the output for the same seed.
     */
    public Random rnd;

    /**
     * Implemented by each concrete house; it is expected to call init before using any helper.
     */
    protected abstract Blueprint build();

    /**
     * Must run before any other helper, since it creates bp, G and rnd together.
     */
    protected void init(String id, int sx, int sy, int sz, int groundY, long seed) {
        this.bp = new Blueprint(id, sx, sy, sz, groundY);
        this.G = groundY;
        this.rnd = new Random(seed);
    }

    /**
     * Shorthand used where a spec string must be turned into a value, as in the lean-to fill
     * blocks.
     */
    protected static BS b(String spec) { return BS.of(spec); }

    protected void set(int x, int y, int z, String spec) { bp.set(x, y, z, BS.of(spec)); }
    protected void set(int x, int y, int z, BS s) { bp.set(x, y, z, s); }

    protected void fill(int x1, int y1, int z1, int x2, int y2, int z2, String spec) {
        bp.fill(x1, y1, z1, x2, y2, z2, BS.of(spec));
    }
    protected void fill(int x1, int y1, int z1, int x2, int y2, int z2, BS s) {
        bp.fill(x1, y1, z1, x2, y2, z2, s);
    }
    /**
     * Clears the inclusive box by writing BS.AIR, so later isEmpty checks see those cells as set,
     * not unset.
     */
    protected void air(int x1, int y1, int z1, int x2, int y2, int z2) {
        bp.fill(x1, y1, z1, x2, y2, z2, BS.AIR);
    }

    /** Four walls of a material around the rectangle x1..x2 / z1..z2, from yA to yB. */
    protected void walls(int x1, int z1, int x2, int z2, int yA, int yB, String mat) {
        // Four fills, one per side. The corner columns are written twice, which leaves the same
        // material.
        BS m = BS.of(mat);
        bp.fill(x1, yA, z1, x2, yB, z1, m);
        bp.fill(x1, yA, z2, x2, yB, z2, m);
        bp.fill(x1, yA, z1, x1, yB, z2, m);
        bp.fill(x2, yA, z1, x2, yB, z2, m);
    }

    protected static BS stairs(String material, Dir facing, boolean upsideDown) {
        // Builds a spec such as material "oak" with facing and half added; upsideDown picks
        // half=top.
        return BS.of(material + "_stairs[facing=" + facing.n() + ",half=" + (upsideDown ? "top" : "bottom") + "]");
    }

    protected static BS slab(String material, String type) {
        return BS.of(material + "_slab[type=" + type + "]");
    }

    protected static BS log(String woodLog, char axis) {
        return BS.of(woodLog + "[axis=" + axis + "]");
    }

    protected static BS trapdoor(String wood, Dir facing, boolean top, boolean open) {
        return BS.of(wood + "_trapdoor[facing=" + facing.n() + ",half=" + (top ? "top" : "bottom") + ",open=" + open + "]");
    }

    /** Place a 2-block door at (x,y,z) (lower half) — (x,y+1,z) upper. wood e.g. "oak". */
    protected void door(int x, int y, int z, String wood, Dir facing, boolean hingeRight) {
        // Shared prefix so the two halves differ only in the half property; the lower half goes at
        // y and the upper at y+1.
        String base = wood + "_door[facing=" + facing.n() + ",hinge=" + (hingeRight ? "right" : "left") + ",half=";
        set(x, y, z, base + "lower]");
        set(x, y + 1, z, base + "upper]");
    }

    /**
     * Put pressure plates of the door's wood on both sides of every non-iron door, on air
     * standing over a full block. With insideOnly, cells reachable from outside get none.
     */
    protected void pressurePlates() { pressurePlates(false); }
    /**
     * Scans y from 1 to sy-2, so the cell below (y-1) is always a valid row; only lower door
     * halves are handled, so each door is processed once.
     */
    protected void pressurePlates(boolean insideOnly) {
        // The exterior mask is computed only when needed; a null mask means no cell is skipped.
        boolean[] outdoors = insideOnly ? outdoors() : null;
        for (int y = 1; y < bp.sy - 1; y++) {
            for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
                BS d = bp.get(x, y, z);
                // Skips empty cells, ids not ending in "_door", and ids starting with "iron".
                if (d == null || !d.id().endsWith("_door") || d.id().startsWith("iron")) continue;
                if (!"lower".equals(d.get("half"))) continue;
                Dir f = Dir.byName(d.get("facing"));
                // Derives the plate id from the door id, e.g. "oak_door" becomes
                // "oak_pressure_plate".
                BS plate = BS.of(d.id().replace("_door", "_pressure_plate"));
                // Tries the cell in front of the door and the one behind it, along facing and its
                // opposite.
                for (Dir s : new Dir[]{f, f.opp()}) {
                    BS here = bp.get(x + s.dx, y, z + s.dz);
                    if (outdoors != null && outdoors[(y * bp.sz + (z + s.dz)) * bp.sx + (x + s.dx)]) continue;
                    // A plate is placed only on an air cell whose block below counts as full, so
                    // plates never float or replace other blocks.
                    if (here != null && here.isAir() && BlockInfo.isFull(bp.get(x + s.dx, y - 1, z + s.dz)))
                        set(x + s.dx, y, z + s.dz, plate);
                }
            }
        }
    }

    /**
     * Exterior mask: true = cell above G reachable through blocks without a hitbox,
     * flooding from the side faces and the top layer of the blueprint.
     */
    private boolean[] outdoors() {
        // Flat mask indexed (y*sz + z)*sx + x; the same formula is used in pressurePlates.
        boolean[] seen = new boolean[bp.sx * bp.sy * bp.sz];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        // Seeds the flood with every hitbox-free cell above G on the four side faces or the top
        // layer.
        for (int y = G + 1; y < bp.sy; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
            if ((x == 0 || z == 0 || x == bp.sx - 1 || z == bp.sz - 1 || y == bp.sy - 1)
                    && BlockInfo.noHitbox(bp.get(x, y, z))) {
                seen[(y * bp.sz + z) * bp.sx + x] = true;
                q.add(new int[]{x, y, z});
            }
        }
        // Six face neighbours; the flood never moves diagonally, so a gap meeting only at an edge
        // or corner does not connect inside to outside.
        int[][] D = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // Breadth-first flood; each cell is marked before it is queued, so it is visited at most
        // once.
        while (!q.isEmpty()) {
            int[] c = q.poll();
            for (int[] dd : D) {
                int x = c[0] + dd[0], y = c[1] + dd[1], z = c[2] + dd[2];
                // Never spreads to y <= G, so the ground layer and everything below stays false.
                if (y <= G || !bp.inside(x, y, z) || seen[(y * bp.sz + z) * bp.sx + x]) continue;
                if (!BlockInfo.noHitbox(bp.get(x, y, z))) continue;
                seen[(y * bp.sz + z) * bp.sx + x] = true;
                q.add(new int[]{x, y, z});
            }
        }
        return seen;
    }

    /** Two doors side by side: the second lies clockwise of `facing`; hinges on the outer sides. */
    protected void doubleDoor(int x, int y, int z, String wood, Dir facing) {
        // The partner door goes one step clockwise of facing; the first door hinges left and the
        // second right, so the hinges sit on the outer edges.
        Dir right = facing.cw();
        door(x, y, z, wood, facing, false);
        door(x + right.dx, y, z + right.dz, wood, facing, true);
    }

    /** 2-block bed; facing = direction the head points. */
    protected void bed(int x, int y, int z, Dir facing, String color) {
        set(x, y, z, color + "_bed[facing=" + facing.n() + ",part=foot]");
        set(x + facing.dx, y, z + facing.dz, color + "_bed[facing=" + facing.n() + ",part=head]");
    }

    /** 2-block tall plant (double_plant). */
    protected void tallPlant(int x, int y, int z, String plantId) {
        set(x, y, z, plantId + "[half=lower]");
        set(x, y + 1, z, plantId + "[half=upper]");
    }

    /** Hang a lantern from a ceiling with a chain. ceilY = the ceiling block y; chain drops chainLen. */
    protected void hangingLantern(int x, int ceilY, int z, int chainLen, boolean soul) {
        // Chains fill ceilY-1 down to ceilY-chainLen and the lantern goes just below them. E.g.
        // ceilY=10, chainLen=2 gives chains at 9 and 8 and the lantern at 7; chainLen=0 hangs the
        // lantern right under the ceiling.
        for (int i = 1; i <= chainLen; i++) set(x, ceilY - i, z, "chain[axis=y]");
        set(x, ceilY - chainLen - 1, z, (soul ? "soul_lantern" : "lantern") + "[hanging=true]");
    }

    /** Place a double chest spanning two columns. `facing` is the direction the FRONT faces. */
    protected void doubleChest(int x, int y, int z, Dir facing) {
        // The left half stays at (x,y,z) and the right half goes one step clockwise of facing.
        Dir rightOfLeft = facing.cw();   // partner of the left half lies on the clockwise side
        set(x, y, z, "chest[facing=" + facing.n() + ",type=left]");
        set(x + rightOfLeft.dx, y, z + rightOfLeft.dz, "chest[facing=" + facing.n() + ",type=right]");
    }

    // ------------------------------------------------------------------ roofs
    // Roofs overhang the walls by the given amounts. steep=1 → one stair layer per
    // course; steep=2 → two (a stair plus an upside-down stair below it).

    /** Gable roof whose ridge runs along X. */
    protected void gableX(int x1, int x2, int z1, int z2, int wallTopY, String stairMat,
                          String ridgeFull, String gableFill, int overX, int overZ, int steep) {
        // Starts the lowest course low enough that the eave overhangs by overZ, one course per
        // steep rows. E.g. wallTopY=5, overZ=1, steep=1 gives ay=5; steep=2 gives ay=4.
        int ay = wallTopY + 1 - overZ * steep;
        if (steep == 2) ay = wallTopY - overZ * 2 + 1;
        // zn and zs walk inward from both eaves while y rises by steep per course, until they meet
        // (odd span) or become adjacent (even span). E.g. z1=0, z2=4, overZ=1, steep=1: rows
        // (-1,5) at y5, (0,4) at y6, (1,3) at y7, and the ridge at z=2, y8.
        for (int zn = z1 - overZ, zs = z2 + overZ, y = ay; zn <= zs; zn++, zs--, y += steep) {
            for (int x = x1 - overX; x <= x2 + overX; x++) {
                // On an odd span the single centre row becomes the ridge; with steep=2 it is two
                // blocks high to match the stair pairs.
                if (zn == zs) { set(x, y, zn, ridgeFull); if (steep == 2) set(x, y - 1, zn, ridgeFull); }
                else {
                    set(x, y, zn, stairs(stairMat, Dir.SOUTH, false));
                    set(x, y, zs, stairs(stairMat, Dir.NORTH, false));
                    // With steep=2, upside-down stairs under each stair fill the two-block rise so
                    // the underside has no holes.
                    if (steep == 2) {
                        set(x, y - 1, zn, stairs(stairMat, Dir.NORTH, true));
                        set(x, y - 1, zs, stairs(stairMat, Dir.SOUTH, true));
                    }
                }
            }
            // Gable ends are filled between the stair rows of this course, clamped to z1..z2 so
            // overhang rows stay open. Only rows above wallTopY are written. In the example above,
            // the y6 course fills z=1..3 at x1 and x2, while y5 is skipped.
            if (gableFill != null && zn + 1 <= zs - 1)
                for (int dy = 0; dy < steep; dy++) {
                    int yy = y - dy;
                    if (yy > wallTopY) for (int z = Math.max(zn + 1, z1); z <= Math.min(zs - 1, z2); z++) {
                        set(x1, yy, z, gableFill); set(x2, yy, z, gableFill);
                    }
                }
            // Stops once the rows meet or touch; e.g. z1=0, z2=3 with no overhang reaches (1,2) at
            // y+1 and caps both rows with slabs one higher.
            if (zn == zs || zn + 1 == zs) {
                if (zn + 1 == zs) for (int x = x1 - overX; x <= x2 + overX; x++) { // even span: slab cap
                    set(x, y + 1, zn, slabOf(ridgeFull));
                    set(x, y + 1, zs, slabOf(ridgeFull));
                }
                return;
            }
        }
    }

    /** Gable roof along X with separate overhangs and gable fills for the west (x1) and east (x2) ends. */
    protected void gableXo(int x1, int x2, int z1, int z2, int wallTopY, String stairMat,
                           String ridgeFull, String fillW, String fillE, int overW, int overE, int overZ) {
        // Same scheme as gableX at a fixed steepness of one row per course, with separate west and
        // east overhangs along X.
        int ay = wallTopY + 1 - overZ;
        for (int zn = z1 - overZ, zs = z2 + overZ, y = ay; zn <= zs; zn++, zs--, y++) {
            for (int x = x1 - overW; x <= x2 + overE; x++) {
                if (zn == zs) set(x, y, zn, ridgeFull);
                else { set(x, y, zn, stairs(stairMat, Dir.SOUTH, false)); set(x, y, zs, stairs(stairMat, Dir.NORTH, false)); }
            }
            // The gable fill is written only for this course's row and only above wallTopY; either
            // end's fill may be null on its own.
            if (y > wallTopY && zn + 1 <= zs - 1)
                for (int z = Math.max(zn + 1, z1); z <= Math.min(zs - 1, z2); z++) {
                    if (fillW != null) set(x1, y, z, fillW);
                    if (fillE != null) set(x2, y, z, fillE);
                }
            // Same finish as gableX: an odd span ends on the ridge row, and an even span adds a
            // slab cap over both centre rows.
            if (zn == zs || zn + 1 == zs) {
                if (zn + 1 == zs) for (int x = x1 - overW; x <= x2 + overE; x++) { // even span: slab cap
                    set(x, y + 1, zn, slabOf(ridgeFull));
                    set(x, y + 1, zs, slabOf(ridgeFull));
                }
                return;
            }
        }
    }

    /** Gable roof whose ridge runs along Z. */
    protected void gableZ(int x1, int x2, int z1, int z2, int wallTopY, String stairMat,
                          String ridgeFull, String gableFill, int overX, int overZ, int steep) {
        // Mirror of gableX with the roles of X and Z swapped: xw and xe close in from the west and
        // east eaves, and overX sets the starting height.
        int ay = wallTopY + 1 - overX * steep;
        if (steep == 2) ay = wallTopY - overX * 2 + 1;
        // E.g. x1=0, x2=3, overX=0, steep=1: pairs (0,3) at wallTopY+1, then (1,2) one higher,
        // which ends with slabs on both.
        for (int xw = x1 - overX, xe = x2 + overX, y = ay; xw <= xe; xw++, xe--, y += steep) {
            for (int z = z1 - overZ; z <= z2 + overZ; z++) {
                // The centre column on an odd span becomes the ridge, doubled when steep=2.
                if (xw == xe) { set(xw, y, z, ridgeFull); if (steep == 2) set(xw, y - 1, z, ridgeFull); }
                else {
                    set(xw, y, z, stairs(stairMat, Dir.EAST, false));
                    set(xe, y, z, stairs(stairMat, Dir.WEST, false));
                    // The upside-down stairs below each stair match the gableX treatment for
                    // steep=2.
                    if (steep == 2) {
                        set(xw, y - 1, z, stairs(stairMat, Dir.WEST, true));
                        set(xe, y - 1, z, stairs(stairMat, Dir.EAST, true));
                    }
                }
            }
            // Fills the z1 and z2 gable faces between the stair columns, clamped to x1..x2 and
            // above wallTopY.
            if (gableFill != null && xw + 1 <= xe - 1)
                for (int dy = 0; dy < steep; dy++) {
                    int yy = y - dy;
                    if (yy > wallTopY) for (int x = Math.max(xw + 1, x1); x <= Math.min(xe - 1, x2); x++) {
                        set(x, yy, z1, gableFill); set(x, yy, z2, gableFill);
                    }
                }
            // Ends when the columns meet (ridge) or are adjacent (slab cap over both).
            if (xw == xe || xw + 1 == xe) {
                if (xw + 1 == xe) for (int z = z1 - overZ; z <= z2 + overZ; z++) { // even span: slab cap
                    set(xw, y + 1, z, slabOf(ridgeFull));
                    set(xe, y + 1, z, slabOf(ridgeFull));
                }
                return;
            }
        }
    }

    /** Hip roof: four stair faces stepping inward, finished with a flat ridge of full blocks
     *  topped by slabs once either span is two blocks or less. */
    protected void hipRoof(int x1, int x2, int z1, int z2, int wallTopY, String stairMat, String ridgeFull, int over) {
        // a* is the eave rectangle; it shrinks by one on every side per course while y rises by
        // one.
        int ax1 = x1 - over, ax2 = x2 + over, az1 = z1 - over, az2 = z2 + over;
        // Starts `over` rows under wallTopY+1 so the overhang slopes down past the wall top.
        int y = wallTopY + 1 - over;
        // E.g. x 0..6, z 0..4, over=1: rings at -1..7/-1..5, 0..6/0..4, 1..5/1..3, then 2..4/2..2
        // becomes the ridge.
        while (ax1 <= ax2 && az1 <= az2) {
            // Once either side spans one or two blocks, the rest is filled flat with full blocks
            // and a slab layer on top, ending the roof.
            if (ax1 == ax2 || az1 == az2 || ax1 + 1 == ax2 || az1 + 1 == az2) {
                for (int x = ax1; x <= ax2; x++) for (int z = az1; z <= az2; z++) set(x, y, z, ridgeFull);
                for (int x = ax1; x <= ax2; x++) for (int z = az1; z <= az2; z++) set(x, y + 1, z, slabOf(ridgeFull));
                return;
            }
            // The north and south rows take full-length stairs, so they also hold the corners; the
            // east and west loops skip those corners.
            for (int x = ax1; x <= ax2; x++) { set(x, y, az1, stairs(stairMat, Dir.SOUTH, false)); set(x, y, az2, stairs(stairMat, Dir.NORTH, false)); }
            for (int z = az1 + 1; z <= az2 - 1; z++) { set(ax1, y, z, stairs(stairMat, Dir.EAST, false)); set(ax2, y, z, stairs(stairMat, Dir.WEST, false)); }
            ax1++; ax2--; az1++; az2--; y++;
        }
    }

    /** Bottom slab of a full block id: "spruce_planks" → "spruce_slab", "stone_bricks" → "stone_brick_slab". */
    protected static String slabOf(String full) {
        // Drops any "namespace:" prefix before matching suffixes.
        String id = full.contains(":") ? full.substring(full.indexOf(':') + 1) : full;
        String base;
        // Cuts the 7 characters of "_planks"; a name not ending in planks, bricks or tiles is used
        // as-is.
        if (id.endsWith("_planks")) base = id.substring(0, id.length() - 7);          // strip "_planks"
        else if (id.endsWith("bricks")) base = id.substring(0, id.length() - 1);      // stone_bricks → stone_brick
        else if (id.endsWith("tiles")) base = id.substring(0, id.length() - 1);       // stone_tiles → stone_tile
        else base = id;
        // Always returns a bottom slab spec, e.g. "stone_bricks" gives
        // "stone_brick_slab[type=bottom]".
        return base + "_slab[type=bottom]";
    }

    // ------------------------------------------------------------------ openings
    /** w x h glass-pane window in a wall along X at z, with optional sill stairs and open-trapdoor shutters outside. */
    protected void windowX(int x1, int y1, int z, int w, int h, Dir outward, String sillMat, String shutterWood) {
        // Panes fill x1..x1+w-1 and y1..y1+h-1 in the wall plane z.
        for (int x = x1; x < x1 + w; x++) for (int y = y1; y < y1 + h; y++) set(x, y, z, "glass_pane");
        // Sill stairs sit one row under the window and one block outward, upside down and facing
        // back toward the wall.
        if (sillMat != null) for (int x = x1; x < x1 + w; x++)
            set(x, y1 - 1, z + outward.dz, stairs(sillMat, outward.opp(), true));
        // Open trapdoor shutters flank the opening one block outward, at x1-1 and x1+w, on every
        // window row.
        if (shutterWood != null) for (int y = y1; y < y1 + h; y++) {
            set(x1 - 1, y, z + outward.dz, trapdoor(shutterWood, outward, false, true));
            set(x1 + w, y, z + outward.dz, trapdoor(shutterWood, outward, false, true));
        }
    }

    /** Window on a wall along Z at x, facing `outward`. */
    protected void windowZ(int z1, int y1, int x, int w, int h, Dir outward, String sillMat, String shutterWood) {
        // Same layout as windowX rotated: panes run along z at x, and the sill and shutters sit at
        // x + outward.dx.
        for (int z = z1; z < z1 + w; z++) for (int y = y1; y < y1 + h; y++) set(x, y, z, "glass_pane");
        // Sill stairs sit one row below, upside down and facing back into the wall.
        if (sillMat != null) for (int z = z1; z < z1 + w; z++)
            set(x + outward.dx, y1 - 1, z, stairs(sillMat, outward.opp(), true));
        // Shutters go at z1-1 and z1+w on the outward side.
        if (shutterWood != null) for (int y = y1; y < y1 + h; y++) {
            set(x + outward.dx, y, z1 - 1, trapdoor(shutterWood, outward, false, true));
            set(x + outward.dx, y, z1 + w, trapdoor(shutterWood, outward, false, true));
        }
    }

    /** Opening along Z cleared to air, with upside-down stairs in both top corners when at least 3 wide. */
    protected void archZ(int x, int y, int z1, int w, int h, String archMat) {
        // Clears w cells along z (z1..z1+w-1) and h cells up from y in the single column x.
        air(x, y, z1, x, y + h - 1, z1 + w - 1);
        // Narrower openings get no corner stairs, since both corners would land on the same or
        // adjacent cells.
        if (archMat != null && w >= 3) {
            set(x, y + h - 1, z1, stairs(archMat, Dir.NORTH, true));
            set(x, y + h - 1, z1 + w - 1, stairs(archMat, Dir.SOUTH, true));
        }
    }

    /** Straight staircase: steps ASCEND in the +`up` direction; each tread gets a cleared
     * headroom column above and, if `support` is given, a filled column below down to y. */
    protected void staircase(int x, int y, int z, Dir up, int width, int steps, String mat, String support) {
        // Delegates with headroom 3.
        staircase(x, y, z, up, width, steps, mat, support, 3); // default headroom
    }

    /** Like above but with a custom headroom (blocks cleared above each stair tread). */
    protected void staircase(int x, int y, int z, Dir up, int width, int steps, String mat, String support, int headroom) {
        // Width extends clockwise of `up`, so width 2 going up adds its second column on the
        // clockwise side.
        Dir side = up.cw();
        // Tread i rises one block and moves one step along `up`, e.g. x=0, y=5, up with dx=1 and 3
        // steps gives treads at x=0,1,2 and y=5,6,7.
        for (int i = 0; i < steps; i++) {
            for (int w = 0; w < width; w++) {
                // Cell of tread i in width column w.
                int cx = x + up.dx * i + side.dx * w, cz = z + up.dz * i + side.dz * w;
                set(cx, y + i, cz, stairs(mat, up, false));
                // Clears from just above the tread up to headroom blocks, so it overwrites
                // anything the caller built there.
                air(cx, y + i + 1, cz, cx, y + i + headroom, cz); // head clearance over this tread
                // Tread 0 gets no support; tread i gets i blocks from y up to y+i-1.
                if (support != null)
                    for (int sy = y; sy < y + i; sy++) set(cx, sy, cz, support); // fill under the tread down to y
            }
        }
    }

    /** Staircase enclosed in a shell: every unset cell around the passage, one block to
     *  each side, below the treads and above the headroom, gets `shell`. */
    protected void stairTunnel(int x, int y, int z, Dir up, int width, int steps, String mat, String shell, int headroom) {
        // Width grows clockwise of `up`, as in staircase.
        Dir side = up.cw();
        for (int i = 0; i < steps; i++) {
            int fx = x + up.dx * i, fz = z + up.dz * i; // first column of this step
            int sy = y + i;
            // s runs from -1 to width so the shell includes one column on each side of the
            // passage.
            for (int s = -1; s <= width; s++) {
                int cx = fx + side.dx * s, cz = fz + side.dz * s;
                // Covers from one below the tread to one above the headroom, so the shell has a
                // floor and a ceiling layer.
                for (int yy = sy - 1; yy <= sy + headroom + 1; yy++) {
                    // Cells inside the passage get no shell; the tread and air writes below handle
                    // them.
                    boolean inner = s >= 0 && s < width && yy >= sy && yy <= sy + headroom; // the passage
                    // Only cells that bp.get reports as null take the shell, so existing blocks,
                    // including earlier treads and air, are kept.
                    if (!inner && bp.get(cx, yy, cz) == null) set(cx, yy, cz, shell);
                }
            }
            // Treads and headroom are written after the shell, so they always win over it.
            for (int s = 0; s < width; s++) {
                int cx = fx + side.dx * s, cz = fz + side.dz * s;
                set(cx, sy, cz, stairs(mat, up, false));
                air(cx, sy + 1, cz, cx, sy + headroom, cz);
            }
        }
    }

    /** Shed roof from the eave at xEave toward xHigh: stairs and full blocks alternate,
     *  rising one block every two columns. */
    protected void leanToX(int xEave, int xHigh, int z1, int z2, int yEave, String stairMat, String fill) {
        // The roof climbs toward xHigh; the eave column gets i=0.
        Dir up = xHigh > xEave ? Dir.EAST : Dir.WEST;
        int n = Math.abs(xHigh - xEave);
        // Even i gets a stair and odd i a fill block, and y rises every two columns. E.g. xEave=0,
        // xHigh=4, yEave=5: stair y5, fill y5, stair y6, fill y6, stair y7.
        for (int i = 0; i <= n; i++) {
            int x = xEave + up.dx * i, y = yEave + i / 2;
            for (int z = z1; z <= z2; z++)
                set(x, y, z, i % 2 == 0 ? stairs(stairMat, up, false) : b(fill));
        }
    }

    /**
     * Same as leanToX along Z: columns step from zEave toward zHigh, alternating stairs and full
     * blocks and rising one block per two rows.
     */
    protected void leanToZ(int zEave, int zHigh, int x1, int x2, int yEave, String stairMat, String fill) {
        // The direction is picked from the sign of zHigh - zEave.
        Dir up = zHigh > zEave ? Dir.SOUTH : Dir.NORTH;
        int n = Math.abs(zHigh - zEave);
        for (int i = 0; i <= n; i++) {
            // i/2 rounds down, so rows 0 and 1 share yEave, rows 2 and 3 share yEave+1, and so on.
            int z = zEave + up.dz * i, y = yEave + i / 2;
            for (int x = x1; x <= x2; x++)
                set(x, y, z, i % 2 == 0 ? stairs(stairMat, up, false) : b(fill));
        }
    }

    /** Simple four-wall log house shell (hollow). */
    protected void logRing(int x1, int z1, int x2, int z2, int yA, int yB, String logId, String trimLog) {
        // On each row, the X-facing walls get logs lying along x and the Z-facing walls logs lying
        // along z; the corners are then overwritten with upright trimLog.
        for (int y = yA; y <= yB; y++) {
            for (int x = x1; x <= x2; x++) { set(x, y, z1, log(logId, 'x')); set(x, y, z2, log(logId, 'x')); }
            for (int z = z1; z <= z2; z++) { set(x1, y, z, log(logId, 'z')); set(x2, y, z, log(logId, 'z')); }
            // Corners are written last so the trim always replaces the horizontal logs placed
            // there.
            for (int[] c : new int[][]{{x1, z1}, {x2, z1}, {x1, z2}, {x2, z2}}) set(c[0], y, c[1], log(trimLog, 'y'));
        }
    }

    /** Enchanting table at cx,cz inside a two-high 5x5 ring of bookshelves, open toward `open`. */
    protected void enchantingCircle(int cx, int y, int cz, Dir open) {
        // border of the 5x5 is bookshelves, the inner 3x3 is cleared
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // Cells on the 5x5 border form the ring; the inner 3x3 around the table is cleared two
            // blocks high.
            boolean ring = (Math.abs(dx) == 2) || (Math.abs(dz) == 2);
            if (!ring) { air(cx + dx, y, cz + dz, cx + dx, y + 1, cz + dz); continue; }
            // `along` is the offset on the open axis, `across` the offset on the other axis;
            // open.dx decides which is which.
            int along = open.dx != 0 ? dx : dz, across = open.dx != 0 ? dz : dx;
            // sign is the open direction's step on that axis, so the gap row sits at offset
            // 2*sign.
            int sign = open.dx != 0 ? open.dx : open.dz;
            // leave a 3-wide gap on the open side
            if (along == 2 * sign && Math.abs(across) <= 1) { air(cx + dx, y, cz + dz, cx + dx, y + 1, cz + dz); continue; }
            // Shelves are stacked two high, at y and y+1.
            fill(cx + dx, y, cz + dz, cx + dx, y + 1, cz + dz, "bookshelf");
        }
        set(cx, y, cz, "enchanting_table");
    }

    // ------------------------------------------------------------------ plants

    private static final String[] FLOWERS = {"poppy", "dandelion", "azure_bluet", "oxeye_daisy",
            "cornflower", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "allium",
            "lily_of_the_valley", "blue_orchid"};

    /**
     * Uniform pick from FLOWERS; it uses rnd, so calling it shifts later random results.
     */
    protected String randomFlower() { return FLOWERS[rnd.nextInt(FLOWERS.length)]; }

    /** Grass bed at ground level with an optional border; plants from `palette` (random
     *  flowers when empty) at `density`, two-block plants placed as both halves. */
    protected void flowerBed(int x1, int z1, int x2, int z2, String kerb, double density, String... palette) {
        // Corners are normalised with min/max, so the rectangle can be given in any order.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                boolean edge = x == Math.min(x1, x2) || x == Math.max(x1, x2)
                        || z == Math.min(z1, z2) || z == Math.max(z1, z2);
                // With a kerb, the edge cells take the kerb block and never get plants; without
                // one, the whole area becomes grass.
                if (kerb != null && edge) { set(x, G, z, kerb); continue; }
                set(x, G, z, "grass_block");
                // Each inner cell is planted independently with probability density.
                if (rnd.nextDouble() < density) {
                    // An empty palette falls back to randomFlower.
                    String f = palette.length > 0 ? palette[rnd.nextInt(palette.length)] : randomFlower();
                    // These ids are two-block plants, so they go through tallPlant and take the
                    // cell above as well.
                    if (f.equals("rose_bush") || f.equals("peony") || f.equals("lilac") || f.equals("tall_grass")
                            || f.equals("large_fern") || f.equals("sunflower")) tallPlant(x, G + 1, z, f);
                    else set(x, G + 1, z, f);
                }
            }
    }

    /** Flattened dome of leaves of radius `r` on the ground, only into empty cells. */
    protected void bush(int x, int z, String leaves, int r) {
        // Scans a square of side 2r+1 and r+1 rows above ground.
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
            for (int dy = 0; dy <= r; dy++) {
                // Doubling dy squared flattens the dome; e.g. r=2 allows dx²+dz² ≤ 5 at dy=0 and ≤
                // 3 at dy=1, and nothing at dy=2.
                if (dx * dx + dz * dz + dy * dy * 2 > r * r + 1) continue; // flattened dome
                // Only empty cells get leaves, so walls and other blocks already placed are kept.
                if (bp.isEmpty(x + dx, G + 1 + dy, z + dz)) set(x + dx, G + 1 + dy, z + dz, leaves);
            }
    }

    /** Round-crowned tree; leaves only go into empty cells, corners are randomly trimmed. */
    protected void tree(int x, int z, String log, String leaves, int trunkH, int r) {
        // Trunk fills G+1..G+trunkH.
        for (int y = 1; y <= trunkH; y++) set(x, G + y, z, log + "[axis=y]");
        // The crown spans five rows, from top-2 to top+2.
        int top = G + trunkH;
        for (int dy = -2; dy <= 2; dy++) {
            // Rows at or below the trunk top use full radius r; the rows above shrink to r-1 and
            // r-2.
            int rr = dy >= 1 ? r - dy : r;
            // Corner cells with |dx| = |dz| = rr are kept only when nextBoolean is false; since
            // 2·rr² exceeds rr²+1 once rr ≥ 2, this random trim only matters on rows of radius 1
            // or less.
            for (int dx = -rr; dx <= rr; dx++) for (int dz = -rr; dz <= rr; dz++)
                if (dx * dx + dz * dz <= rr * rr + 1 && (Math.abs(dx) != rr || Math.abs(dz) != rr || !rnd.nextBoolean())) {
                    // Empty cells only, so the trunk and nearby structures are not overwritten by
                    // leaves.
                    int y = top + dy;
                    if (bp.isEmpty(x + dx, y, z + dz)) set(x + dx, y, z + dz, leaves);
                }
        }
        set(x, top + 1, z, log + "[axis=y]");
    }

    /**
     * Uses the lot's ground level G as the base.
     */
    protected void conifer(int x, int z, int h) { coniferAt(x, G, z, h); }

    /** Conifer whose base starts at groundY. */
    protected void coniferAt(int x, int groundY, int z, int h) {
        // Trunk from groundY+1 to groundY+h.
        for (int y = 1; y <= h; y++) set(x, groundY + y, z, "spruce_log[axis=y]");
        // Leaf rows run from trunk height 3 to one above the trunk top.
        for (int y = 3; y <= h + 1; y++) {
            // Radius depends on distance from the top. E.g. h=7: fromTop 5 and 4 give 1, fromTop 3
            // gives 2, fromTop 2 and 1 give 1; the topmost row is forced to 0.
            int fromTop = h + 1 - y;
            // Every third row from the top is wider (up to 3), and the rows between are capped at
            // 2, which gives the layered look.
            int r = fromTop % 3 == 0 ? Math.min(3, 1 + fromTop / 3) : Math.max(1, Math.min(2, fromTop / 3));
            if (y == h + 1) r = 0;
            // The |dx|+|dz| ≤ r+1 test cuts the corners of the wider rows; at r=1 all nine cells
            // pass. Only empty cells are filled.
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                if (Math.abs(dx) + Math.abs(dz) <= r + 1 && bp.isEmpty(x + dx, groundY + y, z + dz))
                    set(x + dx, groundY + y, z + dz, "spruce_leaves");
        }
        set(x, groundY + h + 2, z, "spruce_leaves");
    }

    /**
     * Every other cell, starting from x1, becomes a two-high merlon and the rest one high; parity
     * is counted from x1, not from the smaller end.
     */
    protected void battlementX(int x1, int x2, int z, int y, String m) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            if ((x - x1) % 2 == 0) { set(x, y, z, m); set(x, y + 1, z, m); } else set(x, y, z, m);
    }

    /**
     * Same alternation along Z, with merlons at z offsets from z1 that are multiples of 2.
     */
    protected void battlementZ(int z1, int z2, int x, int y, String m) {
        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
            if ((z - z1) % 2 == 0) { set(x, y, z, m); set(x, y + 1, z, m); } else set(x, y, z, m);
    }

    // ------------------------------------------------------------------ stone

    /** Flattened dome of random rock() blocks of radius `r`, only into empty cells. */
    protected void boulder(int x, int y, int z, int r) {
        // Uses the same flattened-dome test as bush, but centred at y instead of ground level.
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
            for (int dy = 0; dy <= r; dy++) {
                if (dx * dx + dz * dz + dy * dy * 2 > r * r + 1) continue;
                // Each cell draws its own rock(), so neighbouring blocks vary; occupied cells are
                // kept.
                if (bp.isEmpty(x + dx, y + dy, z + dz)) set(x + dx, y + dy, z + dz, rock());
            }
    }

    /** Random rubble block: mostly stone, then andesite, cobblestone, tuff and mossy cobblestone. */
    protected String rock() {
        // Cumulative thresholds give stone 45%, andesite 20%, cobblestone 15%, tuff 12% and mossy
        // cobblestone 8%.
        double r = rnd.nextDouble();
        return r < 0.45 ? "stone" : r < 0.65 ? "andesite" : r < 0.80 ? "cobblestone" : r < 0.92 ? "tuff" : "mossy_cobblestone";
    }

    // ------------------------------------------------------------------ yard

    /** Lantern on a two-block post standing on a base block. */
    protected void lanternPost(int x, int z, String postBlock, String base) {
        set(x, G + 1, z, base);
        set(x, G + 2, z, postBlock);
        set(x, G + 3, z, postBlock);
        set(x, G + 4, z, "lantern");
    }

    /**
     * Fence posts ring the rectangle at G+1; the corners are written twice with the same block.
     */
    protected void fenceRect(int x1, int z1, int x2, int z2, String fenceType) {
        // Rows along X at z1 and z2 cover the corners.
        for (int x = x1; x <= x2; x++) { set(x, G + 1, z1, fenceType); set(x, G + 1, z2, fenceType); }
        for (int z = z1; z <= z2; z++) { set(x1, G + 1, z, fenceType); set(x2, G + 1, z, fenceType); }
    }

    /**
     * Single gate at G+1, placed on the same layer as fenceRect.
     */
    protected void gate(int x, int z, String wood, Dir facing) {
        set(x, G + 1, z, wood + "_fence_gate[facing=" + facing.n() + "]");
    }

    /** Row of stacked logs along X (logs lying along Z), each column topped by `top`. */
    protected void woodpile(int x, int z, int len, int h, String logType, String top) {
        // Columns step along +x from x; each is h logs lying along z, topped at G+h+1.
        for (int i = 0; i < len; i++) {
            for (int y = 1; y <= h; y++) set(x + i, G + y, z, logType + "[axis=z]");
            set(x + i, G + h + 1, z, top);
        }
    }

    /** Row of stacked logs along Z (logs lying along X), each column topped by `top`. */
    protected void woodpileZ(int x, int z, int len, int h, String logType, String top) {
        // Same as woodpile, stepping along +z with logs lying along x.
        for (int i = 0; i < len; i++) {
            for (int y = 1; y <= h; y++) set(x, G + y, z + i, logType + "[axis=x]");
            set(x, G + h + 1, z + i, top);
        }
    }

    /** Moist farmland with crops of the given age, and a water channel along the middle z row. */
    protected void cropField(int x1, int z1, int x2, int z2, String crop, int age) {
        // Integer division picks the water row, e.g. z1=0, z2=5 gives mid=2.
        int mid = (z1 + z2) / 2;
        // Every cell gets dirt underneath; the water row has no crop.
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            if (z == mid) { set(x, G, z, "water"); set(x, G - 1, z, "dirt"); }
            else { set(x, G, z, "farmland[moisture=7]"); set(x, G - 1, z, "dirt"); set(x, G + 1, z, crop + "[age=" + age + "]"); }
        }
    }

    // ------------------------------------------------------------------ mines

    /** Mined room: unset cells of the box one block larger get `shell`, then the floor at y
     *  and `h` cleared blocks above it. */
    protected void mineRoom(int x1, int z1, int x2, int z2, int y, int h, String floor, String shell) {
        // Corners are normalised so the room can be given in any order.
        int ax = Math.min(x1, x2), bx = Math.max(x1, x2), az = Math.min(z1, z2), bz = Math.max(z1, z2);
        // The shell covers the room grown by one on every horizontal side, from the floor row up
        // to y+h+1, and only fills cells where bp.get returns null.
        for (int x = ax - 1; x <= bx + 1; x++) for (int z = az - 1; z <= bz + 1; z++)
            for (int yy = y; yy <= y + h + 1; yy++) { BS cur = bp.get(x, yy, z); if (cur == null) set(x, yy, z, shell); }
        // Floor and air are then written over the interior, so the shell remains only as side
        // walls and the ceiling row at y+h+1.
        fill(ax, y, az, bx, y, bz, floor);
        air(ax, y + 1, az, bx, y + h, bz);
    }

    /** Fence posts at x1 and x2, a log beam along X at y+h and a hanging lantern in the middle. */
    protected void mineSupportZ(int x1, int x2, int z, int y, int h, String log, String beam) {
        // Posts fill y+1..y+h-1 at both ends; h ≤ 1 gives no posts.
        for (int yy = y + 1; yy < y + h; yy++) { set(x1, yy, z, "spruce_fence"); set(x2, yy, z, "spruce_fence"); }
        // Beam of logs lying along x across x1..x2 at y+h.
        for (int x = x1; x <= x2; x++) set(x, y + h, z, log + "[axis=x]");
        set((x1 + x2) / 2, y + h - 1, z, "lantern[hanging=true]");
    }

    /** Fence posts at z1 and z2, a log beam along Z at y+h and a hanging lantern in the middle. */
    protected void mineSupportX(int z1, int z2, int x, int y, int h, String log) {
        // Mirror of mineSupportZ: posts at z1 and z2, a beam along z at x.
        for (int yy = y + 1; yy < y + h; yy++) { set(x, yy, z1, "spruce_fence"); set(x, yy, z2, "spruce_fence"); }
        for (int z = z1; z <= z2; z++) set(x, y + h, z, log + "[axis=z]");
        set(x, y + h - 1, (z1 + z2) / 2, "lantern[hanging=true]");
    }

    /** Turns `rock` blocks that touch air into random ores with the given chance
     *  (deepslate ores when the rock is deepslate). */
    protected void seedOres(int x1, int y1, int z1, int x2, int y2, int z2, String rock, double chance) {
        // The rock name decides which ore list is used; in the stone list coal and iron appear
        // twice each, so each has a 2/6 chance per pick.
        String[] ores = rock.contains("deepslate")
                ? new String[]{"deepslate_iron_ore", "deepslate_coal_ore", "deepslate_copper_ore", "deepslate_gold_ore", "deepslate_redstone_ore", "deepslate_lapis_ore"}
                : new String[]{"iron_ore", "coal_ore", "copper_ore", "coal_ore", "iron_ore", "gold_ore"};
        // The box is normalised so the corners can be given in any order.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    BS b = bp.get(x, y, z);
                    // Only blocks matching rock are candidates; anything else in the box is left
                    // alone.
                    if (b == null || !b.is(rock)) continue;
                    // Requires an air face, so only exposed surfaces show ore.
                    if (!touchesAir(x, y, z)) continue;
                    // Each candidate draws twice from rnd: once for the chance and once for the
                    // ore.
                    if (rnd.nextDouble() < chance) set(x, y, z, ores[rnd.nextInt(ores.length)]);
                }
    }

    /**
     * True if any of the six face neighbours holds a block reporting isAir; null neighbours do not
     * count.
     */
    protected boolean touchesAir(int x, int y, int z) {
        int[][] D = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] d : D) { BS b = bp.get(x + d[0], y + d[1], z + d[2]); if (b != null && b.isAir()) return true; }
        return false;
    }

    /**
     * Rails sit at y+1, on top of a floor at y, over the inclusive normalised range.
     */
    protected void railX(int x1, int x2, int z, int y) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            set(x, y + 1, z, "rail[shape=east_west]");
    }

    /**
     * North-south rails at y+1 along z, range normalised as in railX.
     */
    protected void railZ(int z1, int z2, int x, int y) {
        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
            set(x, y + 1, z, "rail[shape=north_south]");
    }

    // ------------------------------------------------------------------ walls and trim

    /** Fills each column upward from y while the cell is empty, up to maxY. */
    protected void wallUpToRoof(int x1, int z1, int x2, int z2, int y, int maxY, String s) {
        // Each column fills upward from y and stops at the first non-empty cell or at maxY, so it
        // fills the gap up to an existing roof without replacing it.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                for (int yy = y; yy <= maxY && bp.isEmpty(x, yy, z); yy++) set(x, yy, z, s);
    }

    /** Walls of `infill` with upright `post` logs every `every` blocks and at the far ends. */
    protected void timberRing(int x1, int z1, int x2, int z2, int y1, int y2, String infill, String post, int every) {
        // Infill goes first; the posts then overwrite it.
        walls(x1, z1, x2, z2, y1, y2, infill);
        // Posts go at every `every`-th x from x1 and always at x2, e.g. x1=0, x2=7, every=3 gives
        // 0, 3, 6 and 7.
        for (int x = x1; x <= x2; x++)
            if ((x - x1) % every == 0 || x == x2) {
                fill(x, y1, z1, x, y2, z1, log(post, 'y'));
                fill(x, y1, z2, x, y2, z2, log(post, 'y'));
            }
        // Same spacing along z for the west and east walls, counted from z1.
        for (int z = z1; z <= z2; z++)
            if ((z - z1) % every == 0 || z == z2) {
                fill(x1, y1, z, x1, y2, z, log(post, 'y'));
                fill(x2, y1, z, x2, y2, z, log(post, 'y'));
            }
    }

    /** Horizontal log beams around the rectangle at height y. */
    protected void beamRing(int x1, int z1, int x2, int z2, int y, String logId) {
        // The north and south beams span the full length, corners included, lying along x.
        for (int x = x1; x <= x2; x++) { set(x, y, z1, log(logId, 'x')); set(x, y, z2, log(logId, 'x')); }
        // The east and west beams skip the corners, so the corner blocks keep their x-axis logs.
        for (int z = z1 + 1; z < z2; z++) { set(x1, y, z, log(logId, 'z')); set(x2, y, z, log(logId, 'z')); }
    }

    /** Stair skirt just outside the rectangle at height y, only into empty cells. */
    protected void plinth(int x1, int z1, int x2, int z2, int y, String mat) {
        // Stairs go one block outside the north and south edges, facing SOUTH at z1-1 and NORTH at
        // z2+1; the corners outside the rectangle stay empty.
        for (int x = x1; x <= x2; x++) {
            if (bp.isEmpty(x, y, z1 - 1)) set(x, y, z1 - 1, stairs(mat, Dir.SOUTH, false));
            if (bp.isEmpty(x, y, z2 + 1)) set(x, y, z2 + 1, stairs(mat, Dir.NORTH, false));
        }
        // The same is done outside the west and east edges, with EAST at x1-1 and WEST at x2+1.
        for (int z = z1; z <= z2; z++) {
            if (bp.isEmpty(x1 - 1, y, z)) set(x1 - 1, y, z, stairs(mat, Dir.EAST, false));
            if (bp.isEmpty(x2 + 1, y, z)) set(x2 + 1, y, z, stairs(mat, Dir.WEST, false));
        }
    }

    /** Replaces blocks of `from` in the box with random `variants` at the given chance. */
    protected void weather(int x1, int y1, int z1, int x2, int y2, int z2, String from, double chance, String... variants) {
        // Scans the normalised box; every matching block is tested on its own.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    BS b = bp.get(x, y, z);
                    // rnd is drawn only for matching blocks, and a second time to pick the
                    // variant.
                    if (b != null && b.is(from) && rnd.nextDouble() < chance)
                        set(x, y, z, variants[rnd.nextInt(variants.length)]);
                }
    }

    /**
     * Writes fence at one fixed y across the normalised x range.
     */
    protected void fenceLineX(int x1, int x2, int z, int y, String fence) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) set(x, y, z, fence);
    }

    /**
     * The same along z.
     */
    protected void fenceLineZ(int z1, int z2, int x, int y, String fence) {
        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) set(x, y, z, fence);
    }

    /** Evenly spread hanging lanterns under a ceiling; skipped where the ceiling cell is
     *  empty or the lantern would hang over bottom stairs. */
    protected void lanternGrid(int x1, int z1, int x2, int z2, int ceilY, int spacing, int chain, boolean soul) {
        // w and d are the inclusive span minus one, e.g. x1=0, x2=9 gives w=9.
        int w = x2 - x1, d = z2 - z1;
        // The count per axis is about one lantern per `spacing` blocks, at least one. E.g. w=9,
        // spacing=4 gives nx=(9+4)/4=3.
        int nx = Math.max(1, (w + spacing) / spacing), nz = Math.max(1, (d + spacing) / spacing);
        // Each lantern is centred in its equal share of the span.
        for (int i = 0; i < nx; i++) for (int j = 0; j < nz; j++) {
            // Continuing the example, (i+0.5)*10/3-0.5 rounds to x=1, 5 and 8.
            int x = x1 + (int) Math.round((i + 0.5) * (w + 1) / nx - 0.5);
            int z = z1 + (int) Math.round((j + 0.5) * (d + 1) / nz - 0.5);
            // Needs a block at the ceiling cell to hang from, and skips the spot when bottom
            // stairs lie within three cells below the lantern's own cell (ceilY-chain-1).
            if (!bp.isEmpty(x, ceilY, z) && !overStairs(x, ceilY - chain - 1, z))
                hangingLantern(x, ceilY, z, chain, soul);
        }
    }

    /** True if one of the three cells below y holds bottom-half stairs. */
    private boolean overStairs(int x, int y, int z) {
        // Checks y-1, y-2 and y-3 under the given y.
        for (int k = 1; k <= 3; k++)
            if (BlockInfo.isStairs(bp.get(x, y - k, z)) && "bottom".equals(bp.get(x, y - k, z).get("half"))) return true;
        return false;
    }

    /** Ground layer of `ground` over dirt across the whole lot, everything above cleared. */
    protected void prepareLot(String ground) {
        // Ground layer at G, dirt at G-1, and everything from G+1 to the top cleared, so it wipes
        // any blocks placed before it.
        fill(0, G, 0, bp.sx - 1, G, bp.sz - 1, ground);
        fill(0, G - 1, 0, bp.sx - 1, G - 1, bp.sz - 1, "dirt");
        air(0, G + 1, 0, bp.sx - 1, bp.sy - 1, bp.sz - 1);
    }

    /** Ground-level path of randomly mixed materials. */
    protected void path(int x1, int z1, int x2, int z2, String... mats) {
        // Each cell picks its own material at random; it replaces the ground at G, including grass
        // or a kerb.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                set(x, G, z, mats[rnd.nextInt(mats.length)]);
    }

    /** Random plants on grass blocks with two empty cells above. */
    protected void scatterGrass(int x1, int z1, int x2, int z2, double chance, String... plants) {
        // Corners are not normalised here, so x1 > x2 or z1 > z2 covers nothing.
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            BS g = bp.get(x, G, z);
            // Requires grass and two empty cells above, even for one-block plants, so tall plants
            // always have room.
            if (g != null && g.is("grass_block") && bp.isEmpty(x, G + 1, z) && bp.isEmpty(x, G + 2, z)
                    && rnd.nextDouble() < chance) {
                // Plants are picked uniformly; tall_grass and large_fern are placed as two halves.
                String p = plants[rnd.nextInt(plants.length)];
                if (p.equals("tall_grass") || p.equals("large_fern")) tallPlant(x, G + 1, z, p);
                else set(x, G + 1, z, p);
            }
        }
    }
}
