package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Themed basement dressing: materials, ceiling, ribs and per-theme decoration for the rooms
 *  below the ground floor. */
final class Underground {
    private Underground() {
    }

    /** The theme's palette. walls are picked at random per block (repeats weight them); rib is the
     *  ceiling rib block (null = the beam log laid along the rib); trim is the stair material;
     *  pillar and light dress the rib bays; checker = two-tone floor. */
    record Palette(String[] walls, String floor, String floorAlt, String ceiling, String rib,
                   String beam, String trim, String pillar, String light, boolean checker) {
    }

    static Palette palette(HouseConfig.Underground t) {
        return switch (t) {
            case DWARVEN -> new Palette(new String[]{
                    "deepslate_bricks", "deepslate_bricks", "cracked_deepslate_bricks"},
                    "polished_blackstone", "polished_blackstone_bricks",
                    "deepslate_tiles", "polished_blackstone_bricks", null,
                    "deepslate_brick", "chiseled_deepslate", "lantern", false);
            case CRYPT -> new Palette(new String[]{
                    "cobbled_deepslate", "deepslate_tiles", "mossy_stone_bricks", "cracked_deepslate_tiles"},
                    "polished_deepslate", "deepslate_tiles",
                    "deepslate_bricks", "polished_deepslate", null,
                    "cobbled_deepslate", "polished_basalt[axis=y]", "soul_lantern", true);
            case GROTTO -> new Palette(new String[]{
                    "mossy_cobblestone", "stone", "andesite", "moss_block", "mossy_stone_bricks"},
                    "moss_block", "rooted_dirt",
                    "stone", "mossy_cobblestone", null,
                    "mossy_cobblestone", "stripped_oak_log[axis=y]", "lantern", false);
            case ARCANE -> new Palette(new String[]{"deepslate_bricks", "polished_deepslate"},
                    "polished_blackstone", "purpur_block",
                    "deepslate_tiles", "purpur_pillar[axis=x]", null,
                    "polished_blackstone_brick", "purpur_pillar[axis=y]", "soul_lantern", true);
            default -> new Palette(new String[]{
                    "stone_bricks", "stone_bricks", "cobblestone", "mossy_stone_bricks"},
                    "spruce_planks", "spruce_planks",
                    "spruce_planks", null, "dark_oak_log",
                    "spruce", "spruce_log[axis=y]", "lantern", false);
        };
    }

    // ground blocks that are replaced by the ceiling block where they sit directly over basement air
    private static final Set<String> SOIL = Set.of(
            "grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "moss_block",
            "sand", "dirt_path", "farmland", "mud", "packed_mud");

    /** Replaces soil lying directly over open basement air with the ceiling block, closing the
     *  basement off from the ground above. */
    static void seal(ProcHouse h) {
        if (h.basement == null) return;
        // PLAIN houses take their ceiling from the house's own partition material for floor -1.
        // Every other theme uses the palette ceiling.
        BS ceiling = BS.of(h.theme == HouseConfig.Underground.PLAIN
                ? h.partition(h.basement, -1) : palette(h.theme).ceiling());
        Rect b = h.basement.r;
        for (int x = b.x1(); x <= b.x2(); x++) for (int z = b.z1(); z <= b.z2(); z++) {
            // Scans from just above the basement floor up to the ground level G, looking for the
            // topmost air cell capped by soil. A soil block sitting at G itself is never replaced,
            // because set then writes back to y rather than y+1.
            for (int y = h.floorY(-1) + 1; y < h.G; y++) {
                BS here = h.bp.get(x, y, z), above = h.bp.get(x, y + 1, z);
                if (here != null && here.isAir() && above != null && SOIL.contains(above.id()))
                    h.bp.set(x, y + 1 < h.G ? y + 1 : y, z, ceiling);
            }
        }
    }

    private static boolean plain(ProcHouse h, BS b) {
        if (b == null || b.isAir()) return false;
        String id = b.id();
        return id.equals("stone_bricks") || id.equals("cracked_stone_bricks") || id.equals("mossy_stone_bricks")
                || id.equals("cobblestone") || id.equals("mossy_cobblestone")
                || id.equals(h.st.foundation) || id.equals(h.st.floorStone) || id.equals(h.st.mineFloor);
    }

    static void build(ProcHouse h) {
        if (h.theme == HouseConfig.Underground.PLAIN || h.basement == null) return;
        Palette p = palette(h.theme);
        // ceil is the highest basement cell, one below ground level G; ceil+1 is the ground
        // surface itself.
        int fy = h.floorY(-1), ceil = h.G - 1;
        Rect b = h.basement.r;
        List<Region> rooms = new ArrayList<>();
        for (Region r : h.regions) if (r.floor < 0) rooms.add(r);
        Rect mineArea = h.mine == null ? null
                : Rect.sized(h.mine.x(), h.mine.z(), h.mine.templateW(), h.mine.templateL()).grow(1);
        Set<Long> doorNear = new HashSet<>();
        for (Region.Opening o : h.openings) {
            // Only openings on the basement floor count. Every door cell marks its full 3x3
            // neighbourhood as no-furnish, so pieces never block a doorway's approach.
            if (o.floorY() != fy) continue;
            for (int[] c : o.cells()) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                doorNear.add(ProcHouse.xz(c[0] + dx, c[1] + dz));
        }
        Ctx c = new Ctx(h, p, fy, ceil, rooms, mineArea, doorNear);
        c.materials(b);
        c.ceiling();
        c.ribs();
        switch (h.theme) {
            case DWARVEN -> c.dwarven();
            case CRYPT -> c.crypt();
            case GROTTO -> c.grotto();
            case ARCANE -> c.arcane();
            case TIMBER -> c.timber();
            default -> {
            }
        }
    }

    private static final class Ctx {
        final ProcHouse h;
        final Palette p;
        final int fy, ceil;
        final List<Region> rooms;
        final Rect mineArea;
        final Set<Long> doorNear;
        final Set<Long> ceiled = new HashSet<>();
        final List<Object[]> ribMids = new ArrayList<>(); // {x, z, region, end0, end1, end0 side}

        Ctx(ProcHouse h, Palette p, int fy, int ceil, List<Region> rooms, Rect mineArea, Set<Long> doorNear) {
            this.h = h;
            this.p = p;
            this.fy = fy;
            this.ceil = ceil;
            this.rooms = rooms;
            this.mineArea = mineArea;
            this.doorNear = doorNear;
        }

        BS get(int x, int y, int z) {
            return h.bp.get(x, y, z);
        }

        boolean empty(int x, int y, int z) {
            return h.bp.inside(x, y, z) && h.bp.isEmpty(x, y, z);
        }

        void put(int x, int y, int z, String s) {
            // Cells reserved by magicCell are never overwritten by any dressing. Direct h.bp.set
            // calls in this class get around that check.
            if (h.magicCell(x, y, z)) return;
            h.bp.set(x, y, z, BS.of(s));
        }

        Region regionAt(int x, int z) {
            for (Region r : rooms) if (r.contains(x, z)) return r;
            return null;
        }

        boolean inMine(int x, int z) {
            return mineArea != null && mineArea.contains(x, z);
        }

        String wall() {
            return p.walls()[h.rnd.nextInt(p.walls().length)];
        }

        /** A tile safe to furnish: clear room floor outside the mine, away from doors, off the
         *  access path, and empty and stair-free for the given height above the floor. */
        boolean freeFloor(Region r, int x, int z, int height) {
            if (r == null || inMine(x, z) || !r.isClear(x, z) || doorNear.contains(ProcHouse.xz(x, z))) return false;
            for (int y = fy + 1; y <= fy + height; y++) {
                if (!empty(x, y, z) || h.stairCells.contains(ProcHouse.xyz(x, y, z))) return false;
                // This check depends only on the floor cell, so it gives the same answer on every
                // pass of the loop. A height of 0 or less skips the loop entirely and passes any
                // cell that meets the region and door tests.
                if (h.accessCells.contains(ProcHouse.xyz(x, fy, z))) return false;
            }
            return true;
        }

        /** The direction of the room edge a cell lies on, or null for interior cells. */
        Dir wallSide(Region r, int x, int z) {
            // Checks run in a fixed order, so a corner cell reports WEST or EAST before NORTH or
            // SOUTH.
            if (x == r.r.x1()) return Dir.WEST;
            if (x == r.r.x2()) return Dir.EAST;
            if (z == r.r.z1()) return Dir.NORTH;
            if (z == r.r.z2()) return Dir.SOUTH;
            return null;
        }

        /** Floors and walls. Plain room floor is repainted from the palette - a checker of two
         *  tiles, or a border band along the walls - plain stone outside the rooms or under stairs
         *  becomes random wall blocks, and basement stair treads become trim stairs. */
        void materials(Rect b) {
            for (int x = b.x1(); x <= b.x2(); x++) for (int z = b.z1(); z <= b.z2(); z++) {
                if (inMine(x, z)) continue;
                Region r = regionAt(x, z);
                BS f = get(x, fy, z);
                if (r != null && plain(h, f)) {
                    // The checker keys on x+z parity. In Java a negative odd sum gives -1, not 1,
                    // so both parities still alternate correctly, because only ==0 is tested.
                    boolean alt = p.checker() ? (x + z) % 2 == 0 : wallSide(r, x, z) != null;
                    put(x, fy, z, alt ? p.floorAlt() : p.floor());
                }
                for (int y = fy; y <= ceil; y++) {
                    BS bl = get(x, y, z);
                    if (bl == null || bl.isAir()) continue;
                    // Plain stone inside a room is kept as room fill, except where a stair runs
                    // above it. Those support blocks are repainted like walls so they match the
                    // palette.
                    boolean support = r != null && y > fy && stairAbove(x, y, z);
                    if ((r == null || support) && plain(h, bl))
                        put(x, y, z, wall());
                    // Only stairs registered as house stair cells below the ground-floor level are
                    // retrimmed. withId keeps the facing, half and shape state.
                    if (BlockInfo.isStairs(bl) && h.stairCells.contains(ProcHouse.xyz(x, y, z)) && y < h.floorY(0))
                        h.bp.set(x, y, z, bl.withId(p.trim() + "_stairs"));
                }
            }
        }

        /** Puts the palette ceiling under solid ground over each room, remembering the cells. */
        void ceiling() {
            for (Region r : rooms) {
                if (r.type == RoomType.MINE) continue;
                for (int x = r.r.x1(); x <= r.r.x2(); x++) for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                    if (inMine(x, z) || !r.contains(x, z)) continue;
                    BS above = get(x, ceil + 1, z);
                    // The ceiling goes only where ground actually sits overhead and the whole
                    // column is free of stairs, so stairwells stay open. The cells placed are
                    // recorded in ceiled, and later steps use that set as the rule for where
                    // hanging decoration may go.
                    if (empty(x, ceil, z) && above != null && !above.isAir() && !stairColumn(x, z)) {
                        put(x, ceil, z, p.ceiling());
                        ceiled.add(ProcHouse.xz(x, z));
                    }
                }
            }
        }

        boolean stairAbove(int x, int y, int z) {
            for (int yy = y + 1; yy <= ceil + 1; yy++)
                if (h.stairCells.contains(ProcHouse.xyz(x, yy, z))) return true;
            return false;
        }

        boolean stairColumn(int x, int z) {
            for (int y = fy; y <= ceil + 1; y++) if (h.stairCells.contains(ProcHouse.xyz(x, y, z))) return true;
            return false;
        }

        /** Ceiling ribs across each room every four blocks along its long axis, with corbels at
         *  both ends, pillars under them in larger rooms and a hanging light under every other rib. */
        void ribs() {
            for (Region r : rooms) {
                if (r.type == RoomType.MINE) continue;
                boolean alongX = r.r.w() >= r.r.d();
                int len = alongX ? r.r.w() : r.r.d();
                if (len < 4) continue;
                int start = alongX ? r.r.x1() : r.r.z1();
                // Centres the rib run in the room's length: the slack (len-1)%4 is split so the
                // first rib sits 1 to 2 cells in. For len 9, (8%4)/2=0, so first=1 and ribs land
                // at start+1 and start+5; for len 7, (6%4)/2=1, so ribs land at start+2 only,
                // since start+6 passes len-2.
                int first = 1 + ((len - 1) % 4) / 2;
                int n = 0;
                // Ribs stop at start+len-2, so no rib ever lies on the far edge. n counts placed
                // rib positions, and it advances even when a line is skipped, so the lamp pattern
                // keeps to the grid rather than to the ribs actually built.
                for (int a = start + first; a <= start + len - 2; a += 4, n++) {
                    List<int[]> line = new ArrayList<>();
                    int from = alongX ? r.r.z1() : r.r.x1(), to = alongX ? r.r.z2() : r.r.x2();
                    for (int k = from; k <= to; k++) {
                        int x = alongX ? a : k, z = alongX ? k : a;
                        if (ceiled.contains(ProcHouse.xz(x, z))) line.add(new int[]{x, z});
                    }
                    // A rib whose cross line has any unceiled gap is skipped whole, which keeps
                    // ribs and corbels from ending in mid-air.
                    if (line.size() < to - from + 1) continue;   // only fully ceiled lines get a rib
                    String rib = p.rib() != null ? p.rib() : p.beam() + "[axis=" + (alongX ? "z" : "x") + "]";
                    // A rib block with an axis property is turned to run across the room. This
                    // only rewrites "axis=x", so a palette rib with any other axis value is kept
                    // as it stands.
                    if (p.rib() != null && p.rib().contains("axis="))
                        rib = p.rib().replace("axis=x", "axis=" + (alongX ? "z" : "x"));
                    for (int[] cell : line) put(cell[0], ceil, cell[1], rib);
                    // corbel stairs under both rib ends
                    Dir lo = alongX ? Dir.NORTH : Dir.WEST, hi = lo.opp();
                    // After the full-line check, line covers the whole width, so e1 and e2 are the
                    // two wall-side ends and mid is the centre cell, the lower-middle one when the
                    // count is even.
                    int[] e1 = line.get(0), e2 = line.get(line.size() - 1);
                    corbel(e1[0], e1[1], lo);
                    corbel(e2[0], e2[1], hi);
                    int[] mid = line.get(line.size() / 2);
                    ribMids.add(new Object[]{mid[0], mid[1], r, e1, e2, lo});
                    if (!r.circulation && r.type != RoomType.MAGIC && r.type != RoomType.STORAGE
                            && r.r.w() >= 5 && r.r.d() >= 5) {
                        pillar(r, e1[0], e1[1]);
                        pillar(r, e2[0], e2[1]);
                    }
                    if (n % 2 == 0) hang(r, mid[0], mid[1]);
                }
            }
        }

        void corbel(int x, int z, Dir towardWall) {
            if (empty(x, ceil - 1, z))
                h.bp.set(x, ceil - 1, z, Roofs.stair(p.trim(), towardWall, true));
        }

        /** A pillar under a rib end, from the floor up to the corbel, where the column is free. */
        void pillar(Region r, int x, int z) {
            // A column that is blocked only by the corbel stair just under the ceiling still gets
            // a pillar, provided everything below that stair is free. Any other obstruction skips
            // the pillar.
            if (!freeFloor(r, x, z, ceil - 1 - fy))
                if (BlockInfo.isStairs(get(x, ceil - 1, z)) && freeFloor(r, x, z, ceil - 2 - fy)) {
                } else
                    return;
            // The pillar stops one below ceil-1, leaving the corbel (or that cell) in place above
            // it.
            for (int y = fy + 1; y < ceil - 1; y++) put(x, y, z, p.pillar());
        }

        /** A chain and hanging light under the middle of a rib, where there is headroom. */
        void hang(Region r, int x, int z) {
            if (r.type == RoomType.MAGIC || inMine(x, z) || stairColumn(x, z)) return;
            int chain = ceil - 1, lamp = ceil - 2;
            // A lamp is hung only when at least four cells lie between the floor and the lamp,
            // which keeps headroom beneath it.
            if (lamp - fy < 4 || !empty(x, chain, z) || !empty(x, lamp, z)) return;
            put(x, chain, z, "chain[axis=y]");
            put(x, lamp, z, p.light() + "[hanging=true]");
        }

        /** Free floor cells along room walls backed by a full block, as {x, z, wall side ordinal,
         *  room index}, shuffled. halls = also take circulation rooms at least three wide. */
        List<int[]> wallCells(boolean halls) {
            List<int[]> out = new ArrayList<>();
            for (Region r : rooms) {
                if (r.type == RoomType.MINE || r.type == RoomType.MAGIC) continue;
                // Circulation rooms are used only when halls is set and the room is at least 3
                // wide on its narrow side.
                if (r.circulation && !(halls && Math.min(r.r.w(), r.r.d()) >= 3)) continue;
                for (int x = r.r.x1(); x <= r.r.x2(); x++) for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                    Dir d = wallSide(r, x, z);
                    if (d == null || !freeFloor(r, x, z, 3)) continue;
                    BS wall = get(x + d.dx, fy + 1, z + d.dz);
                    // The block behind the cell at head-foot height must be full; otherwise the
                    // edge is likely an opening.
                    if (wall == null || !BlockInfo.isFull(wall)) continue; // doorway into next room
                    // The index is taken from rooms so the caller can look the region up again;
                    // w[2] is a Dir ordinal.
                    out.add(new int[]{x, z, d.ordinal(), rooms.indexOf(r)});
                }
            }
            Collections.shuffle(out, h.rnd);
            return out;
        }

        // ---- themes ----

        /** Timber cellar: barrels along the walls, some upright with a second one stacked on top. */
        void timber() {
            int n = 0;
            for (int[] w : wallCells(true)) {
                // The n++ > 14 check allows up to 15 wall cells. The list is shuffled, so which
                // cells are chosen varies with rnd.
                if (n++ > 14) break;
                Dir wall = Dir.values()[w[2]];
                Region r = rooms.get(w[3]);
                if (h.rnd.nextInt(3) == 0) {
                    put(w[0], fy + 1, w[1], "barrel[facing=up,open=false]");
                    if (!r.circulation && h.rnd.nextBoolean())
                        put(w[0], fy + 2, w[1], "barrel[facing=" + wall.opp().n() + ",open=false]");
                } else put(w[0], fy + 1, w[1], "barrel[facing=" + wall.opp().n() + ",open=false]");
            }
        }

        /** Dwarven work: one forge (blast furnace, lava cauldron under iron bars, anvil) along a
         *  clear wall, and scattered gilded blackstone in the floor. */
        void dwarven() {
            boolean forge = false;
            for (int[] w : wallCells(false)) {
                if (forge) break;
                Dir wall = Dir.values()[w[2]];
                Region r = rooms.get(w[3]);
                // The forge runs parallel to its wall: EAST along north and south walls, SOUTH
                // along east and west walls.
                Dir along = (wall != Dir.NORTH && wall != Dir.SOUTH) ? Dir.SOUTH : Dir.EAST;
                int x = w[0], z = w[1];
                int[][] cells = {{x - along.dx, z - along.dz}, {x, z}, {x + along.dx, z + along.dz}};
                boolean ok = true;
                for (int[] c : cells)
                    if (!r.r.contains(c[0], c[1]) || !freeFloor(r, c[0], c[1], 3)
                            || wallSide(r, c[0], c[1]) != wall) ok = false;
                if (!ok) continue;
                put(cells[0][0], fy + 1, cells[0][1], "blast_furnace[facing=" + wall.opp().n() + ",lit=true]");
                put(cells[1][0], fy + 1, cells[1][1], "lava_cauldron");
                put(cells[1][0], fy + 2, cells[1][1], "iron_bars");
                put(cells[2][0], fy + 1, cells[2][1], "anvil[facing=" + along.n() + "]");
                // The chiseled band sits in the wall blocks behind the forge at y fy+3.
                for (int[] c : cells) put(c[0] + wall.dx, fy + 3, c[1] + wall.dz, "chiseled_deepslate");
                forge = true;
            }
            for (Region r : rooms) {
                if (r.type == RoomType.MINE) continue;
                for (int x = r.r.x1() + 1; x < r.r.x2(); x++) for (int z = r.r.z1() + 1; z < r.r.z2(); z++) {
                    // A fixed hash makes the gilded spots deterministic. With negative coordinates
                    // the remainder can be negative but still reaches 0, so spots still appear
                    // there.
                    if ((x * 7 + z * 13) % 23 != 0 || !empty(x, fy + 1, z) || inMine(x, z)) continue;
                    put(x, fy, z, "gilded_blackstone");
                }
            }
        }

        /** Crypt: candles, wall skulls, cobwebs and hanging chains along the walls. */
        void crypt() {
            int n = 0;
            for (int[] w : wallCells(true)) {
                if (n++ > 18) break;
                Dir wall = Dir.values()[w[2]];
                int roll = h.rnd.nextInt(4);
                if (roll == 0) put(w[0], fy + 1, w[1], "candle[candles=" + (2 + h.rnd.nextInt(3)) + ",lit=true]");
                else if (roll == 1 && empty(w[0], fy + 3, w[1]))
                    put(w[0], fy + 3, w[1], "skeleton_wall_skull[facing=" + wall.opp().n() + "]");
                else if (roll == 2 && empty(w[0], ceil - 1, w[1])) put(w[0], ceil - 1, w[1], "cobweb");
                else if (ceiled.contains(ProcHouse.xz(w[0], w[1])) && empty(w[0], ceil - 1, w[1])
                        && empty(w[0], ceil - 2, w[1])) {
                    put(w[0], ceil - 1, w[1], "chain[axis=y]");
                    put(w[0], ceil - 2, w[1], "chain[axis=y]");
                }
            }
        }

        /** Grotto: moss carpet, and cave vines and spore blossoms only under the built ceiling,
         *  azaleas along the walls, and a skylit pool. */
        void grotto() {
            for (Region r : rooms) {
                if (r.type == RoomType.MINE) continue;
                for (int x = r.r.x1(); x <= r.r.x2(); x++) for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                    if (inMine(x, z) || !r.contains(x, z)) continue;
                    double roll = h.rnd.nextDouble();
                    if (roll < 0.25 && empty(x, fy + 1, z) && r.type != RoomType.MAGIC
                            && !h.stairCells.contains(ProcHouse.xyz(x, fy + 1, z))
                            && BlockInfo.isFull(get(x, fy, z)))
                        put(x, fy + 1, z, "moss_carpet");
                    // Vines need three empty cells below the ceiling, so a two-block vine never
                    // ends flush against something below.
                    if (!ceiled.contains(ProcHouse.xz(x, z)) || !empty(x, ceil - 1, z)
                            || !empty(x, ceil - 2, z) || !empty(x, ceil - 3, z)) continue;
                    double hang = h.rnd.nextDouble();
                    if (hang < 0.06) {
                        put(x, ceil - 1, z, "cave_vines_plant[berries=true]");
                        // Bottom piece of the vine; the plant block above carries the rest.
                        put(x, ceil - 2, z, "cave_vines[age=25,berries=true]");
                    } else if (hang < 0.075)
                        put(x, ceil - 1, z, "spore_blossom");
                }
            }
            int n = 0;
            for (int[] w : wallCells(false)) {
                if (n++ > 6) break;
                put(w[0], fy + 1, w[1], h.rnd.nextBoolean() ? "flowering_azalea" : "azalea");
            }
            skylight(true);
        }

        /** Arcane: end rods and amethyst hanging from the ceiling, purple carpet along the walls,
         *  and a skylight. */
        void arcane() {
            for (Region r : rooms) {
                if (r.type == RoomType.MINE) continue;
                for (int x = r.r.x1(); x <= r.r.x2(); x++) for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                    if (inMine(x, z) || !r.contains(x, z)) continue;
                    if (ceiled.contains(ProcHouse.xz(x, z)) && empty(x, ceil - 1, z) && empty(x, ceil - 2, z)
                            && h.rnd.nextDouble() < 0.05)
                        put(x, ceil - 1, z, h.rnd.nextInt(3) == 0 ? "end_rod[facing=down]"
                                : "amethyst_cluster[facing=down]");
                    if (!r.circulation && r.type != RoomType.MAGIC
                            && wallSide(r, x, z) != null && empty(x, fy + 1, z)
                            && !doorNear.contains(ProcHouse.xz(x, z)) && BlockInfo.isFull(get(x, fy, z)))
                        put(x, fy + 1, z, "purple_carpet");
                }
            }
            skylight(false);
        }

        /** Opens a 3x3 glass skylight over the centre of the largest suitable room, away from the
         *  house above, ringed with stone at ground level; with pool the floor beneath becomes water.
         *  Nothing is changed when no room qualifies. */
        void skylight(boolean pool) {
            Region best = null;
            int bx = 0, bz = 0, bestArea = 0;
            for (Region r : rooms) {
                if (r.type == RoomType.MINE || r.type == RoomType.MAGIC || r.r.w() < 5 || r.r.d() < 5) continue;
                int cx = r.r.cx(), cz = r.r.cz();
                boolean ok = true;
                for (int x = cx - 1; x <= cx + 1 && ok; x++) for (int z = cz - 1; z <= cz + 1 && ok; z++) {
                    if (!ceiled.contains(ProcHouse.xz(x, z)) || inMine(x, z)) ok = false;
                    // The 3x3 opening must not lie under any above-ground wing or within one block
                    // of the porch, so the glass never falls inside the house footprint.
                    for (Wing w : h.wings) if (!w.underground && w.covers(x, z)) ok = false;
                    if (h.porch != null && h.porch.grow(1).contains(x, z)) ok = false;
                    // A pool also needs two clear cells above the floor and clear, door-free
                    // cells, because the floor there becomes water.
                    if (pool) for (int y = fy + 1; y <= fy + 2; y++) if (!empty(x, y, z)) ok = false;
                    if (pool && (!r.isClear(x, z) || doorNear.contains(ProcHouse.xz(x, z)))) ok = false;
                }
                // When rooms tie on area, the first one wins; the choice uses the room's centre cx
                // and cz.
                if (ok && r.area() > bestArea) {
                    best = r;
                    bestArea = r.area();
                    bx = cx;
                    bz = cz;
                }
            }
            if (best == null) return;
            for (int x = bx - 1; x <= bx + 1; x++) for (int z = bz - 1; z <= bz + 1; z++) {
                for (int y = ceil - 1; y > fy; y--) {
                    BS hanging = get(x, y, z);
                    // Walks down from just under the ceiling, clearing non-full hanging blocks
                    // such as chains and vines, and stops at the first air or full block.
                    if (hanging == null || hanging.isAir() || BlockInfo.isFull(hanging)) break;
                    put(x, y, z, "air");   // clear hanging decoration below the opening
                }
                put(x, ceil, z, "air");
                put(x, ceil + 1, z, "glass");
                // The cells are recorded in builtGround so surface generation leaves the glass and
                // ring alone.
                h.builtGround.add(ProcHouse.xz(x, z));
                if (pool) put(x, fy, z, "water");
            }
            // a ring of stone around the opening at the surface
            for (int x = bx - 2; x <= bx + 2; x++) for (int z = bz - 2; z <= bz + 2; z++) {
                if (Math.abs(x - bx) < 2 && Math.abs(z - bz) < 2) continue;
                BS g = get(x, ceil + 1, z);
                boolean underHouse = false;
                for (Wing w : h.wings) if (!w.underground && w.covers(x, z)) underHouse = true;
                if (underHouse || g == null || g.isAir()) continue;
                // A trim that ends in "brick" is pluralised into its full block, as in
                // deepslate_brick to deepslate_bricks. Other trims fall back to mossy cobblestone.
                put(x, ceil + 1, z, p.trim().endsWith("brick") ? p.trim() + "s" : "mossy_cobblestone");
                h.builtGround.add(ProcHouse.xz(x, z));
            }
        }
    }
}
