package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Blueprint;
import com.zalvira.gen.Dir;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Furnishing pass. Fills each room according to its type, using the style's palette. A piece
 * that would cut part of the floor off from the doors is taken back.
 */
final class Fitout {

    private final ProcHouse h;
    private final Blueprint bp;
    private final Style st;
    /** Block ids already in the room before the current role was furnished; later roles skip them. */
    private Set<String> placedBefore;
    private static final String TSS_CONNECTOR = "toms_storage:inventory_connector";
    private static final String TSS_STORAGE_TERMINAL = "toms_storage:storage_terminal";
    private static final String TSS_CRAFTING_TERMINAL = "toms_storage:crafting_terminal";
    static final int VAULT_COLUMNS = 10;

    private Fitout(ProcHouse h) { this.h = h; this.bp = h.bp; this.st = h.st; }

    /**
     * Furnish every room: the vault room tries the vault first, planned rooms get each of their
     * roles, and then every room is lit.
     */
    static void furnish(ProcHouse h) {
        Fitout f = new Fitout(h);
        // The vault goes in the largest storage room when the config asks for it.
        Region vault = h.cfg.tssVault ? vaultRoom(h) : null;
        for (Region r : h.regions) {
            if (r.plan < 0 && !r.clear) {
                if (r == vault && f.vault(r)) continue;
                f.room(r);
            } else {
                f.planned(r, vault);
            }
        }
        // Lights go in after all rooms are furnished.
        for (Region r : h.regions) f.lights(r);
    }

    /** Dress the rooms the decor setting asks for. */
    static void decorate(ProcHouse h) {
        if (h.cfg.decor == HouseConfig.Decor.NONE) return;
        Fitout f = new Fitout(h);
        for (Region r : h.regions) if (Decoration.wanted(h.cfg, r)) f.dress(r);
    }

    /** Furnish a room once for each of its roles, skipping storage when the vault took the room. */
    private void planned(Region r, Region vault) {
        RoomType own = r.type;
        boolean vaulted = r == vault && vault(r);
        if (!r.clear) {
            for (int i = 0; i < r.roles.size(); i++) {
                RoomType t = r.roles.get(i);
                if (t == RoomType.STORAGE && vaulted) continue;
                // Later roles don't repeat block ids an earlier role already placed.
                placedBefore = i == 0 ? null : idsIn(r);
                r.type = t;
                room(r);
                // The area around an enchanting table stays clear for the roles that follow.
                int[] table = t == RoomType.MAGIC ? find(r, "enchanting_table") : null;
                if (table != null) {
                    for (int dx = -2; dx <= 2; dx++) {
                        for (int dz = -2; dz <= 2; dz++) {
                            r.keepClear.add(new int[] { table[0] + dx, table[1] + dz });
                        }
                    }
                }
            }
        }
        // Cleared and the room's own type restored, so later passes on the room see no trace of
        // the roles.
        placedBefore = null;
        r.type = own;
    }

    /** Block ids standing in the room's three layers above the floor. */
    private Set<String> idsIn(Region r) {
        Set<String> ids = new HashSet<>();
        for (int x = r.r.x1(); x <= r.r.x2(); x++) {
            for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                for (int y = r.floorY + 1; y <= r.floorY + 3; y++) {
                    BS b = bp.get(x, y, z);
                    if (b != null && !b.isAir()) ids.add(b.id());
                }
            }
        }
        return ids;
    }

    /**
     * Put decoration from the room type's kit into the room, never cutting off more floor than
     * is already cut off.
     */
    private void dress(Region r) {
        List<String> kit = Decoration.kit(r.type);
        HouseConfig.Size size = h.cfg.size();
        // Decoration stays away from the enchanting table.
        int[] table = r.type == RoomType.MAGIC ? find(r, "enchanting_table") : null;
        // The floor already cut off is the limit: a piece may leave more floor unreachable only if
        // the room was already that bad.
        int lost = cutOff(r);
        int n = Decoration.count(size, r.area(), kit.size());
        int placed = 0;
        // Nothing from the kit goes into a tower that holds a stair.
        boolean stairTower = ProcBuilder.isTower(r) && r.wing != null && r.wing.floors > 1;
        if (stairTower) n = 0;
        List<Spot> sp = spots(r, 1);
        for (String piece : kit) {
            if (placed >= n) break;
            // A stairs piece becomes the house's own wood, so the kit stays one list.
            String[] col = piece.replace("{wood}", st.plankStairs).split("\\|");
            for (int i = 0; i < sp.size(); i++) {
                Spot s = sp.get(i);
                // A tall piece never stands in front of a window.
                BS behind = bp.get(s.x + s.wall.dx, r.floorY + 2, s.z + s.wall.dz);
                // A piece two or more high is never set against a wall with glass two above the
                // floor.
                if (col.length >= 2 && behind != null && behind.id().contains("glass")) continue;
                if (piece(r, s.x, s.z, col, s.wall, table, lost)) {
                    // A used spot is removed from the list; the loop breaks at once, so removing
                    // by index is safe.
                    sp.remove(i);
                    placed++;
                    break;
                }
            }
        }
        // A rug on medium and larger houses, unless the room has carpet or an enchanting table.
        if (size.ordinal() >= HouseConfig.Size.MEDIUM.ordinal()
                && find(r, "_carpet") == null && table == null && rug(r, st.carpet)) placed++;
        // Potted ferns in the corners on large houses.
        if (size.ordinal() >= HouseConfig.Size.LARGE.ordinal() && !stairTower) for (Spot s : spots(r, 1)) {
            if (corner(r, s.x, s.z) && piece(r, s.x, s.z, new String[] { "potted_fern" }, s.wall, table, lost)) placed++;
        }
        // A room that got nothing gets a single plain piece.
        if (placed > 0) return;
        String one = "potted_azalea_bush";
        // The last single-block kit entry wins; with none the potted azalea stays.
        for (String p : kit) if (!p.contains("|") && !p.contains("{")) one = p; // a single block, no placeholders
        // Farthest from the doors first.
        List<int[]> cells = new ArrayList<>();
        for (int x = r.r.x1(); x <= r.r.x2(); x++)
            for (int z = r.r.z1(); z <= r.r.z2(); z++) cells.add(new int[] { x, z });
        // Farthest from the doors first, ties broken by position; x * 1000 + z stays in order only
        // while z keeps within a thousand.
        cells.sort(Comparator.comparingInt((int[] s) -> -doorDistance(r, s[0], s[1]))
                .thenComparingInt(s -> s[0] * 1000 + s[1]));
        for (int[] c : cells) {
            if (piece(r, c[0], c[1], new String[] { one }, Dir.NORTH, table, lost)) return;
        }
    }

    /** Set a column of blocks down, unless it is near the table, stairs or roof, or cuts off floor. */
    private boolean piece(Region r, int x, int z, String[] col, Dir wall, int[] table, int lost) {
        // Nothing within three cells of the enchanting table in either direction.
        if (table != null && Math.max(Math.abs(x - table[0]), Math.abs(z - table[1])) <= 3) return false;
        if (!free(r, x, z, col.length) || nearStairs(r, x, z)
                || nearRoof(x, z, r.floorY + col.length + 2)) return false;
        for (int y = 0; y < col.length; y++) {
            put(x, r.floorY + 1 + y, z, col[y].replace("{f}", wall.opp().n()).replace("{w}", wall.n()));
        }
        // A piece that cuts off more floor than before is taken back.
        if (cutOff(r) <= lost) return true;
        for (int y = 0; y < col.length; y++) put(x, r.floorY + 1 + y, z, BS.AIR);
        return false;
    }

    /** Is there a roof in the way of a piece this tall? */
    private boolean nearRoof(int x, int z, int top) {
        // A roof cell anywhere in the 3x3 around the cell, from top - 3 to top, blocks the piece.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            for (int y = top - 3; y <= top; y++)
                if (h.roofCells.contains(ProcHouse.xyz(x + dx, y, z + dz))) return true;
        return false;
    }

    private boolean nearStairs(Region r, int x, int z) {
        // A stair cell in the 3x3 around the cell, from two below the floor to four above, counts
        // as near.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            for (int y = r.floorY - 2; y <= r.floorY + 4; y++)
                if (h.stairCells.contains(ProcHouse.xyz(x + dx, y, z + dz))) return true;
        return false;
    }

    private static boolean corner(Region r, int x, int z) {
        boolean ex = x == r.r.x1() || x == r.r.x2(), ez = z == r.r.z1() || z == r.r.z2();
        return ex && ez;
    }

    /** The first cell whose block just above the floor has this id fragment, or null. */
    private int[] find(Region r, String what) {
        for (int x = r.r.x1(); x <= r.r.x2(); x++)
            for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                BS b = bp.get(x, r.floorY + 1, z);
                if (b != null && b.id().contains(what)) return new int[] { x, z };
            }
        return null;
    }

    /** Whether a player can stand here: a floor below and two passable blocks above. */
    private boolean standable(Region r, int x, int z) {
        BS floor = bp.get(x, r.floorY, z);
        if (floor == null || floor.isAir()) return false;
        for (int y = 1; y <= 2; y++) {
            BS b = bp.get(x, r.floorY + y, z);
            // Blocks with no hitbox don't block standing.
            if (b == null || b.isAir() || BlockInfo.noHitbox(b)) continue;
            // A carpet or pressure plate at foot level doesn't block walking.
            if (y == 1 && (b.id().endsWith("_carpet") || b.id().endsWith("_pressure_plate"))) continue;
            return false;
        }
        return true;
    }

    /** How many standable cells of the room can't be reached from its openings or access cells. */
    private int cutOff(Region r) {
        Rect in = r.r;
        int w = in.w(), d = in.d();
        // seen is indexed by (z - z1) * w + (x - x1) over the room's rectangle.
        boolean[] seen = new boolean[w * d];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        for (Region.Opening o : r.openings) {
            // A flood fill starts from the standable cells beside each opening cell and spreads
            // through standable cells.
            for (int[] c : o.cells()) for (Dir dir : Dir.values()) seed(r, c[0] + dir.dx, c[1] + dir.dz, seen, q);
        }
        // Access cells count as entry points too.
        for (int x = in.x1(); x <= in.x2(); x++) for (int z = in.z1(); z <= in.z2(); z++) {
            if (h.accessCells.contains(ProcHouse.xyz(x, r.floorY, z))) seed(r, x, z, seen, q);
        }
        while (!q.isEmpty()) {
            int[] c = q.poll();
            for (Dir dir : Dir.values()) seed(r, c[0] + dir.dx, c[1] + dir.dz, seen, q);
        }
        int lost = 0;
        for (int x = in.x1(); x <= in.x2(); x++)
            for (int z = in.z1(); z <= in.z2(); z++)
                if (r.contains(x, z) && !seen[(z - in.z1()) * w + (x - in.x1())] && standable(r, x, z)) lost++;
        return lost;
    }

    private void seed(Region r, int x, int z, boolean[] seen, ArrayDeque<int[]> q) {
        // Both the region and its rectangle must contain the cell, since seen covers only the
        // rectangle.
        if (!r.contains(x, z) || !r.r.contains(x, z)) return;
        int i = (z - r.r.z1()) * r.r.w() + (x - r.r.x1());
        if (!seen[i] && standable(r, x, z)) { seen[i] = true; q.add(new int[] { x, z }); }
    }

    /** A furnishing slot: a floor cell, with {@code wall} pointing at the wall beside it. */
    record Spot(int x, int z, Dir wall) {}

    /**
     * Whether the cell is in the room, clear, not an access cell, on a full or slab floor, with
     * {@code height} blocks of air above.
     */
    private boolean free(Region r, int x, int z, int height) {
        // A cell marked keep-clear, or outside the region, takes nothing.
        if (!r.contains(x, z) || !r.isClear(x, z)) return false;
        // Access cells must stay clear.
        if (h.accessCells.contains(ProcHouse.xyz(x, r.floorY, z))) return false;
        BS floor = bp.get(x, r.floorY, z);
        if (floor == null || floor.isAir()) return false;
        // Only full blocks and slabs count as floor to stand a piece on.
        if (!BlockInfo.isFull(floor) && !floor.id().endsWith("_slab")) return false;
        for (int y = r.floorY + 1; y <= r.floorY + height; y++) {
            if (!bp.isEmpty(x, y, z)) return false;
        }
        return true;
    }

    /** Free cells with a full wall block beside them, farthest from the doors first. */
    private List<Spot> spots(Region r, int height) {
        List<Spot> out = new ArrayList<>();
        for (int x = r.r.x1(); x <= r.r.x2(); x++) {
            for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                if (!free(r, x, z, height)) continue;
                // Needs a solid wall directly behind it to be worth calling a spot.
                for (Dir d : Dir.values()) {
                    int wx = x + d.dx, wz = z + d.dz;
                    // Only neighbours outside the room can be the wall behind a spot.
                    if (r.contains(wx, wz)) continue;
                    BS wall = bp.get(wx, r.floorY + 1, wz);
                    if (wall == null || !BlockInfo.isFull(wall)) continue;
                    BS above = bp.get(wx, r.floorY + 2, wz);
                    // A tall spot doesn't go in front of a window.
                    if (height >= 2 && above != null && above.id().contains("glass")) continue;
                    out.add(new Spot(x, z, d));
                    // One spot per cell: the first direction with a full wall behind it wins.
                    break;
                }
            }
        }
        out.sort(Comparator.comparingInt((Spot s) -> -doorDistance(r, s.x, s.z))
                .thenComparingInt(s -> s.x * 1000 + s.z));
        return out;
    }

    private int doorDistance(Region r, int x, int z) {
        // With no openings every cell is 99 from a door, so the door sorts fall back to position.
        int best = 99;
        for (Region.Opening o : r.openings) for (int[] c : o.cells())
            best = Math.min(best, Math.abs(c[0] - x) + Math.abs(c[1] - z));
        return best;
    }

    // ---- primitives ---------------------------------------------------------------------

    /** Write a state by id; ids an earlier role already placed in the room are skipped. */
    private void put(int x, int y, int z, String s) {
        BS b = BS.of(s);
        // Only the string form skips ids placed by an earlier role; the BS form always writes, so
        // rollbacks can put anything back.
        if (placedBefore != null && placedBefore.contains(b.id())) return;
        bp.set(x, y, z, b);
    }

    private void put(int x, int y, int z, BS s) { bp.set(x, y, z, s); }

    /** Lay a list of pieces along free spots. Returns how many were placed. */
    private int line(Region r, List<Spot> spots, String... items) {
        int i = 0;
        for (String item : items) {
            Spot s = take(r, spots, 1);
            if (s == null) break;
            put(s.x, r.floorY + 1, s.z, item.replace("{f}", s.wall.opp().n())
                    .replace("{w}", s.wall.n()));
            i++;
        }
        return i;
    }

    private Spot take(Region r, List<Spot> spots, int height) {
        while (!spots.isEmpty()) {
            Spot s = spots.remove(0);
            // Something may have been placed there since; re-check.
            if (free(r, s.x, s.z, height)) return s;
        }
        return null;
    }

    /** A double chest against a wall. */
    private boolean doubleChest(Region r, List<Spot> spots) {
        for (int i = 0; i < spots.size(); i++) {
            Spot s = spots.get(i);
            Dir facing = s.wall.opp();
            // The partner sits one step clockwise of the facing and takes the right half.
            Dir partner = facing.cw();
            int px = s.x + partner.dx, pz = s.z + partner.dz;
            if (!free(r, s.x, s.z, 1) || !free(r, px, pz, 1)) continue;
            // The partner must also have a wall behind it.
            BS wall2 = bp.get(px + s.wall.dx, r.floorY + 1, pz + s.wall.dz);
            if (wall2 == null || !BlockInfo.isFull(wall2)) continue;
            put(s.x, r.floorY + 1, s.z, "chest[facing=" + facing.n() + ",type=left]");
            put(px, r.floorY + 1, pz, "chest[facing=" + facing.n() + ",type=right]");
            spots.remove(i);
            return true;
        }
        return false;
    }

    /** A two-block bed with its head against the wall. */
    private boolean bed(Region r, List<Spot> spots, String color) {
        for (int i = 0; i < spots.size(); i++) {
            Spot s = spots.get(i);
            // The foot sits one step toward the room.
            int fx = s.x - s.wall.dx, fz = s.z - s.wall.dz;
            if (!free(r, s.x, s.z, 2) || !free(r, fx, fz, 2)) continue;
            put(fx, r.floorY + 1, fz, color + "_bed[facing=" + s.wall.n() + ",part=foot]");
            put(s.x, r.floorY + 1, s.z, color + "_bed[facing=" + s.wall.n() + ",part=head]");
            spots.remove(i);
            return true;
        }
        return false;
    }

    /** Up to {@code n} columns of a block, {@code height} blocks tall. */
    private void tall(Region r, List<Spot> spots, String block, int n, int height) {
        int placed = 0;
        for (int i = 0; i < spots.size() && placed < n; i++) {
            Spot s = spots.get(i);
            if (!free(r, s.x, s.z, height)) continue;
            for (int y = 1; y <= height; y++) put(s.x, r.floorY + y, s.z, block);
            placed++;
        }
    }

    /** Carpet over the free floor of a room at least 5x5, two cells in from its edges. */
    private boolean rug(Region r, String carpet) {
        Rect in = r.r;
        // Rooms under 5x5 get no rug; the rug keeps two cells in from each edge.
        if (in.w() < 5 || in.d() < 5) return false;
        boolean laid = false;
        for (int x = in.x1() + 2; x <= in.x2() - 2; x++) {
            for (int z = in.z1() + 2; z <= in.z2() - 2; z++) {
                if (free(r, x, z, 1)) {
                    put(x, r.floorY + 1, z, carpet);
                    laid = true;
                }
            }
        }
        return laid;
    }

    /** A slab table down the middle of the room, with stair seats on both sides. */
    private void table(Region r, int len) {
        Rect in = r.r;
        boolean alongX = in.w() >= in.d();
        int cx = in.cx(), cz = in.cz();
        // The table is at most the room's length along its longer side minus four; under two cells
        // none is laid.
        int n = Math.min(len, (alongX ? in.w() : in.d()) - 4);
        if (n < 2) return;
        for (int i = 0; i < n; i++) {
            // The table is centred: with n = 4 and centre 10 it runs from 8 to 11.
            int x = alongX ? cx - n / 2 + i : cx;
            int z = alongX ? cz : cz - n / 2 + i;
            if (!free(r, x, z, 2)) continue;
            put(x, r.floorY + 1, z, st.slabWood + "_slab[type=top]");
            Dir side = alongX ? Dir.NORTH : Dir.WEST;
            for (Dir d : new Dir[] { side, side.opp() }) {
                int sx = x + d.dx, sz = z + d.dz;
                // Seats go on both sides of every even table cell, where there is room two high.
                if (i % 2 == 0 && free(r, sx, sz, 2)) {
                    // A seat at every other table cell.
                    put(sx, r.floorY + 1, sz, st.plankStairs + "_stairs[facing=" + d.n() + ",half=bottom]");
                }
            }
        }
    }

    // ---- Tom's Simple Storage vault ---------------------------------------------------------

    /** The largest non-circulation room with a storage role. */
    private static Region vaultRoom(ProcHouse h) {
        Region best = null;
        for (Region r : h.regions)
            if (!r.circulation && r.has(RoomType.STORAGE) && (best == null || r.area() > best.area())) best = r;
        return best;
    }

    /**
     * Place the vault: a run of eleven wall-backed cells along the room's edge, filled with
     * chests around a connector and terminals. Records the piece and any error.
     */
    private boolean vault(Region r) {
        Rect in = r.r;
        // The room's edge cells, walked around once.
        List<int[]> ring = new ArrayList<>();
        // Rooms narrower than three in either direction get an empty ring and so never hold a
        // vault.
        if (in.w() >= 3 && in.d() >= 3) {
            for (int x = in.x1(); x <= in.x2(); x++) ring.add(new int[] {x, in.z1()});
            for (int z = in.z1() + 1; z <= in.z2(); z++) ring.add(new int[] {in.x2(), z});
            for (int x = in.x2() - 1; x >= in.x1(); x--) ring.add(new int[] {x, in.z2()});
            // The last side stops short of z1 so the corner already walked on the first side isn't
            // listed twice.
            for (int z = in.z2() - 1; z > in.z1(); z--) ring.add(new int[] {in.x1(), z});
        }
        int n = ring.size(), need = 11;
        Dir[] wall = new Dir[n];
        for (int i = 0; i < n; i++) wall[i] = vaultWall(r, ring.get(i)[0], ring.get(i)[1]);
        int lost = cutOff(r);
        // Every start of a wall-backed run, farthest from the doors first.
        List<int[]> runs = new ArrayList<>();
        // A run is eleven consecutive ring cells, wrapping past the end of the ring; a ring
        // shorter than that gives no runs at all.
        for (int s = 0; need <= n && s < n; s++) {
            int near = Integer.MAX_VALUE, sum = 0;
            // A cell with no wall behind it sets near to -1, which ends the loop and drops this
            // start.
            for (int k = 0; k < need && near >= 0; k++) {
                int[] c = ring.get((s + k) % n);
                if (wall[(s + k) % n] == null) near = -1;
                else {
                    int d = doorDistance(r, c[0], c[1]);
                    near = Math.min(near, d);
                    sum += d;
                }
            }
            if (near >= 0) runs.add(new int[] {s, near, sum});
        }
        // Runs whose nearest cell is farthest from a door come first, then the larger total
        // distance, then the lower start index so the order is repeatable.
        runs.sort(Comparator.comparingInt((int[] z) -> -z[1])
                .thenComparingInt(z -> -z[2]).thenComparingInt(z -> z[0]));
        // When arranging, every run that fits is offered as a slot, then undone.
        List<int[]> slots = null;
        if (h.arrange) {
            slots = new ArrayList<>();
            for (int[] run : runs) {
                Trial t = trial(r);
                // Each fitting run is placed for real to find out whether it works, and the trial
                // puts the room back either way.
                if (vaultRun(r, ring, wall, run[0], need, lost)) {
                    int[] first = ring.get(run[0]);
                    int[] mid = ring.get((run[0] + need / 2) % n);
                    slots.add(new int[] {
                            first[0] - in.x1(), first[1] - in.z1(), 0, mid[0], mid[1] });
                }
                t.undo();
            }
        }
        HouseConfig.Pos want = h.cfg.vaultAt;
        if (want != null) {
            int start = -1;
            for (int i = 0; i < n; i++)
                if (ring.get(i)[0] == in.x1() + want.x() && ring.get(i)[1] == in.z1() + want.z()) start = i;
            boolean ok = false;
            // A requested position is tried only if it begins a wall-backed run; anything else is
            // refused.
            for (int[] run : runs) if (run[0] == start) ok = vaultRun(r, ring, wall, start, need, lost);
            // The cells the vault covers, or would cover, at the requested position.
            List<int[]> cells = new ArrayList<>();
            if (ok) cells = vaultCells();
            else if (start < 0) cells.add(new int[] { in.x1() + want.x(), in.z1() + want.z() });
            else for (int i = 0; i < need; i++) cells.add(ring.get((start + i) % n));
            piece("vault", r, want, ok, cells, slots);
            if (!ok) h.errors.add(new GenResult.Msg("tss_vault_position"));
            return ok;
        }
        for (int[] run : runs) {
            if (vaultRun(r, ring, wall, run[0], need, lost)) {
                int[] first = ring.get(run[0]);
                piece("vault", r, new HouseConfig.Pos(first[0] - in.x1(), first[1] - in.z1(), 0), true, vaultCells(), slots);
                return true;
            }
        }
        h.errors.add(new GenResult.Msg("tss_vault_no_space"));
        return false;
    }

    /** Try the console at each position of the run, from the middle outward. */
    private boolean vaultRun(Region r, List<int[]> ring, Dir[] wall, int start, int need, int lost) {
        for (int j = 0; j < need; j++) {
            // Positions run out from the middle: with eleven cells, j from zero up gives k = 5, 4,
            // 6, 3, 7, 2, 8, 1, 9, 0, 10.
            int k = need / 2 + (j % 2 == 0 ? j / 2 : -(j + 1) / 2);
            if (k < 0 || k >= need) continue;
            if (vaultAt(r, ring, wall, start, need, k, lost)) return true;
        }
        return false;
    }

    /** The vault's cells, one per column, from the blueprint's record of it. */
    private List<int[]> vaultCells() {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < bp.vault.length; i += 3) {
            int x = bp.vault[i], z = bp.vault[i + 2];
            // The record holds both chest layers; only the first of each x and z is kept.
            if (out.stream().noneMatch(c -> c[0] == x && c[1] == z)) out.add(new int[] { x, z });
        }
        return out;
    }

    /** Record a placed or refused piece with its cells and offered slots. */
    private void piece(String kind, Region r, HouseConfig.Pos at, boolean fits, List<int[]> cells,
            List<int[]> slots) {
        h.pieces.add(new GenResult.Piece(kind, h.regions.indexOf(r), at, fits, List.copyOf(cells),
                slots == null ? List.of() : List.copyOf(slots)));
    }

    /** A snapshot of the room's lower three layers, keep-clear cells and mod cells, restored by undo. */
    private final class Trial {
        private final Region r; private final BS[] blocks;
        private final List<int[]> clear; private final int[] vault, magic;
        Trial(Region r) {
            this.r = r;
            Rect in = r.r;
            blocks = new BS[in.w() * in.d() * 3];
            int i = 0;
            for (int y = 0; y < 3; y++)
                for (int x = in.x1(); x <= in.x2(); x++)
                    for (int z = in.z1(); z <= in.z2(); z++) blocks[i++] = bp.get(x, r.floorY + y, z);
            clear = new ArrayList<>(r.keepClear);
            vault = bp.vault;
            magic = bp.magicMods;
        }
        void undo() {
            Rect in = r.r;
            int i = 0;
            for (int y = 0; y < 3; y++)
                for (int x = in.x1(); x <= in.x2(); x++)
                    for (int z = in.z1(); z <= in.z2(); z++) bp.set(x, r.floorY + y, z, blocks[i++]);
            r.keepClear.clear();
            r.keepClear.addAll(clear);
            bp.vault = vault;
            bp.magicMods = magic;
        }
    }

    private Trial trial(Region r) { return new Trial(r); }

    /** Which wall a vault cell can back onto, or null if it cannot. */
    private Dir vaultWall(Region r, int x, int z) {
        if (!free(r, x, z, 2) || nearStairs(r, x, z) || nearRoof(x, z, r.floorY + 4)) return null;
        for (Dir d : Dir.values()) {
            int wx = x + d.dx, wz = z + d.dz;
            if (r.contains(wx, wz)) continue;
            // Two blocks of opaque wall behind it.
            BS low = bp.get(wx, r.floorY + 1, wz), high = bp.get(wx, r.floorY + 2, wz);
            if (BlockInfo.isFull(low) && BlockInfo.isFull(high)
                    && !low.id().contains("glass") && !high.id().contains("glass")) return d;
        }
        return null;
    }

    /**
     * Build the vault with the console at position {@code k} of the run, rolling everything back
     * if it cuts off floor.
     */
    private boolean vaultAt(Region r, List<int[]> ring, Dir[] wall, int start, int need, int k, int lost) {
        int n = ring.size();
        int[] c = ring.get((start + k) % n);
        Dir w = wall[(start + k) % n];
        int fx = c[0] - w.dx, fz = c[1] - w.dz;
        if (!free(r, fx, fz, 1) || nearStairs(r, fx, fz)) return false;
        for (int i = 0; i < need; i++) {
            int[] o = ring.get((start + i) % n);
            // The crafting terminal sits in front of the console; if that cell is itself part of
            // the run, the two would overlap.
            if (o[0] == fx && o[1] == fz) return false; // the console's front cell can't be in the run
        }
        // Every placed cell is logged so it can be rolled back.
        List<int[]> placed = new ArrayList<>();
        List<BS> before = new ArrayList<>();
        for (int i = 0; i < need; i++) {
            if (i == k) continue;
            int[] first = ring.get((start + i) % n);
            Dir wa = wall[(start + i) % n];
            Dir facing = wa.opp();
            // A cell pairs with the next one only if that one is inside the run and is not the
            // console.
            int[] second = (i + 1 < need && i + 1 != k) ? ring.get((start + i + 1) % n) : null;
            // Neighbouring cells on the same wall become double chests, two high.
            if (second != null && wall[(start + i + 1) % n] == wa) {
                // Chest halves depend on which side the partner lies, seen from the chest's
                // facing, so the left and right types are swapped when the partner is on the other
                // side.
                boolean firstLeft = first[0] + facing.cw().dx == second[0]
                        && first[1] + facing.cw().dz == second[1];
                for (int y = 1; y <= 2; y++) {
                    vaultPut(placed, before, first[0], r.floorY + y, first[1],
                            "chest[facing=" + facing.n() + ",type=" + (firstLeft ? "left" : "right") + "]");
                    vaultPut(placed, before, second[0], r.floorY + y, second[1],
                            "chest[facing=" + facing.n() + ",type=" + (firstLeft ? "right" : "left") + "]");
                }
                // The partner cell is already filled, so it is skipped.
                i++;
            } else for (int y = 1; y <= 2; y++)
                vaultPut(placed, before, first[0], r.floorY + y, first[1], "chest[facing=" + facing.n() + "]");
        }
        vaultPut(placed, before, c[0], r.floorY + 1, c[1], "toms_storage:inventory_connector");
        vaultPut(placed, before, c[0], r.floorY + 2, c[1], "toms_storage:storage_terminal[facing=" + w.n() + ",pos=down]");
        vaultPut(placed, before, fx, r.floorY + 1, fz, "toms_storage:crafting_terminal[facing=" + w.n() + ",pos=center]");
        if (cutOff(r) > lost) {
            // Rolled back in reverse so a cell written twice ends on the block it first had.
            for (int i = placed.size() - 1; i >= 0; i--)
                put(placed.get(i)[0], placed.get(i)[1], placed.get(i)[2], before.get(i));
            return false;
        }
        // The vault's cells are recorded in the blueprint.
        int[] cells = new int[placed.size() * 3];
        for (int i = 0; i < placed.size(); i++) System.arraycopy(placed.get(i), 0, cells, 3 * i, 3);
        bp.vault = cells;
        return true;
    }

    /** One vault cell, logged for the rollback and for the plan. */
    private void vaultPut(List<int[]> placed, List<BS> before, int x, int y, int z, String s) {
        before.add(bp.get(x, y, z));
        put(x, y, z, s);
        placed.add(new int[] { x, y, z });
    }

    // ---- rooms ----------------------------------------------------------------------------

    private void room(Region r) {
        if (r.circulation) {
            // Circulation rooms get nothing but a carpet in the ground-floor entry bay.
            if ("bay".equals(r.tag) && r.floor == 0) entrance(r);
            return;
        }
        List<Spot> sp = spots(r, 1);
        String light = st.light;
        switch (r.type) {
            case BEDROOM -> {
                bed(r, sp, st.bed);
                line(r, sp, "chest[facing={f}]", "barrel[facing=up]");
                rug(r, st.carpet);
            }
            case GUEST_BEDROOM -> {
                bed(r, sp, st.bed);
                bed(r, sp, st.bed);
                line(r, sp, "chest[facing={f}]", "barrel[facing=up]");
                rug(r, st.carpet);
            }
            case SPARE_ROOM -> {
                if ("spare_bedroom".equals(r.label)) {
                    bed(r, sp, st.bed);
                    line(r, sp, "chest[facing={f}]");
                }
            }
            case KITCHEN -> {
                // A kitchen wall: smoker, furnace, workbench, storage and water.
                line(r, sp, "smoker[facing={f}]", "furnace[facing={f}]", "crafting_table",
                        "barrel[facing=up]", "water_cauldron[level=3]", "barrel[facing=up]");
                if (r.area() > 60) table(r, 3);
            }
            case PANTRY -> line(r, sp, "barrel[facing=up]", "barrel[facing=up]", "barrel[facing=up]",
                    "smoker[facing={f}]", "composter", "hay_block[axis=y]");
            case DINING_ROOM -> {
                table(r, 8);
                line(r, sp, "barrel[facing=up]");
            }
            case HERB_STORAGE -> {
                line(r, sp, "barrel[facing=up]", "composter", "barrel[facing=up]",
                        "potted_fern", "potted_azalea_bush", "barrel[facing=up]");
                // Hanging roots from the ceiling.
                hangingRoots(r, 5);
            }
            case FARM_ROOM -> farm(r);
            case LIBRARY -> {
                tall(r, spots(r, 2), "bookshelf", Math.max(6, r.area() / 4), 2);
                line(r, spots(r, 1), "lectern[facing={f}]");
                table(r, 3);
            }
            case STUDY -> {
                tall(r, spots(r, 2), "bookshelf", 3, 2);
                line(r, spots(r, 1), "lectern[facing={f}]", "cartography_table");
                candles(r, 2);
            }
            case OBSERVATORY -> {
                telescope(r);
                line(r, sp, "lectern[facing={f}]", "cartography_table", "barrel[facing=up]");
                rug(r, "blue_carpet");
            }
            case LIVING_ROOM -> {
                // A Nordic great hall gets a long hearth instead of a rug.
                if (ProcBuilder.isHall(r) && st.id == StyleId.NORDIC_LONGHOUSE) longHearth(r);
                else rug(r, st.carpet);
                tall(r, sp, "bookshelf", 2, 2);
                if (ProcBuilder.isHall(r)) { table(r, 10); banners(r, sp, 4); }
                couch(r, sp);
            }
            case CLAN_ROOM -> {
                table(r, 6);
                banners(r, sp, 4);
                line(r, sp, "lectern[facing={f}]");
            }
            case ARMORY -> {
                line(r, sp, "anvil[facing={w}]", "smithing_table", "grindstone[face=floor,facing={f}]",
                        "barrel[facing=up]");
                racks(r, sp, 4);
            }
            case TROPHY_ROOM -> {
                trophies(r, sp, 4);
                banners(r, spots(r, 1), 3);
                rug(r, "brown_carpet");
            }
            case LABORATORY -> {
                line(r, sp, "brewing_stand", "crafting_table", "cartography_table",
                        "lectern[facing={f}]", "cauldron", "barrel[facing=up]", "smithing_table");
                counter(r, 4);
                candles(r, 2);
            }
            case ALCHEMY_ROOM -> {
                line(r, sp, "brewing_stand", "water_cauldron[level=3]", "brewing_stand",
                        "lectern[facing={f}]", "barrel[facing=up]", "flower_pot",
                        "brewing_stand", "cauldron");
                pots(r, sp, 3);
                candles(r, 3);
            }
            case BREWING_ROOM -> line(r, sp, "brewing_stand", "water_cauldron[level=3]",
                    "brewing_stand", "barrel[facing=up]", "barrel[facing=up]");
            case MAP_ROOM -> {
                line(r, sp, "cartography_table", "lectern[facing={f}]", "barrel[facing=up]");
                table(r, 4);
                banners(r, spots(r, 1), 2);
            }
            case TREASURE_ROOM -> {
                doubleChest(r, sp);
                doubleChest(r, sp);
                line(r, sp, "barrel[facing=up]", "decorated_pot", "decorated_pot");
                candles(r, 3);
                rug(r, "yellow_carpet");
            }
            case STORAGE -> {
                boolean big = r.area() >= 150;
                doubleChest(r, sp);
                doubleChest(r, sp);
                if (big) doubleChest(r, sp);
                line(r, sp, "barrel[facing=up]", "barrel[facing=up]", "barrel[facing=up]", "barrel[facing=up]");
                if (st.id == StyleId.COASTAL_ESTATE || st.id == StyleId.VILLAGE_HOMESTEAD) crates(r, sp);
            }
            case ATTIC -> line(r, sp, "chest[facing={f}]", "barrel[facing=up]",
                    "barrel[facing=up]", "hay_block[axis=y]");
            case MINE -> line(r, sp, "furnace[facing={f}]", "blast_furnace[facing={f}]",
                    "chest[facing={f}]", "barrel[facing=up]", "crafting_table", "barrel[facing=up]");
            case WORKSHOP -> line(r, sp, "crafting_table", "smithing_table",
                    "stonecutter[facing={f}]", "grindstone[face=floor,facing={f}]",
                    "loom[facing={f}]", "fletching_table", "barrel[facing=up]", "barrel[facing=up]");
            case HIDDEN_ROOM -> {
                line(r, sp, "chest[facing={f}]", "skeleton_skull[rotation=0]");
                candles(r, 2);
            }
            case MAGIC -> magic(r);
            case RITUAL_ROOM -> ritual(r);
            case MERCHANT_OFFICE -> {
                line(r, sp, "lectern[facing={f}]", "cartography_table", "chest[facing={f}]",
                        "barrel[facing=up]", "bell[attachment=floor,facing={f}]");
                table(r, 3);
            }
            default -> { }
        }
        if (light == null) return;
    }

    /** A carpet runs three blocks in from the entry bay's first outside door. */
    private void entrance(Region r) {
        for (Region.Opening o : r.openings) {
            // Only an outside door of this room counts, one with no room on its far side; only the
            // first such door gets a carpet.
            if (o.b() != null || o.a() != r) continue;
            Dir in = o.dir().opp();
            for (int[] c : o.cells())
                for (int k = 1; k <= 3; k++) {
                    int x = c[0] + in.dx * k, z = c[1] + in.dz * k;
                    if (free(r, x, z, 2)) put(x, r.floorY + 1, z, st.carpet);
                }
            break;
        }
    }

    private void crates(Region r, List<Spot> sp) {
        for (int i = 0; i < 3; i++) {
            Spot s = take(r, sp, 2);
            if (s == null) return;
            put(s.x, r.floorY + 1, s.z, "barrel[facing=up]");
            put(s.x, r.floorY + 2, s.z, i % 2 == 0 ? "barrel[facing=up]" : "composter");
        }
    }

    /** A two-stair couch against a wall. */
    private void couch(Region r, List<Spot> sp) {
        Spot s = take(r, sp, 2);
        if (s == null) return;
        Dir f = s.wall.opp();
        put(s.x, r.floorY + 1, s.z, st.plankStairs + "_stairs[facing=" + s.wall.n() + ",half=bottom]");
        Dir along = f.cw();
        int x2 = s.x + along.dx, z2 = s.z + along.dz;
        if (free(r, x2, z2, 2))
            put(x2, r.floorY + 1, z2, st.plankStairs + "_stairs[facing=" + s.wall.n() + ",half=bottom]");
    }

    private void banners(Region r, List<Spot> sp, int n) {
        String color = st.bed;
        int placed = 0;
        for (Spot s : new ArrayList<>(sp)) {
            if (placed >= n) break;
            // Banners hang on the wall above floor level, below the ceiling.
            int y = r.floorY + 3;
            // Banners hang three above the floor, lowered to two below the ceiling in low rooms.
            if (y >= h.ceilY(r) - 1) y = h.ceilY(r) - 2;
            // The banner cell and the one below it must be air.
            if (!bp.isEmpty(s.x, y, s.z) || !bp.isEmpty(s.x, y - 1, s.z)) continue;
            BS wall = bp.get(s.x + s.wall.dx, y, s.z + s.wall.dz);
            if (wall == null || !BlockInfo.isFull(wall)) continue;
            put(s.x, y, s.z, color + "_wall_banner[facing=" + s.wall.opp().n() + "]");
            placed++;
        }
    }

    private void racks(Region r, List<Spot> sp, int n) {
        // Each rack: a fence post with a lightning rod on top.
        for (int i = 0; i < n; i++) {
            Spot s = take(r, sp, 2);
            if (s == null) return;
            put(s.x, r.floorY + 1, s.z, st.fence);
            put(s.x, r.floorY + 2, s.z, "lightning_rod[facing=up]");
        }
    }

    private void trophies(Region r, List<Spot> sp, int n) {
        String[] heads = { "skeleton_skull", "zombie_head", "creeper_head", "skeleton_skull" };
        for (int i = 0; i < n; i++) {
            Spot s = take(r, sp, 2);
            if (s == null) return;
            put(s.x, r.floorY + 1, s.z, i % 2 == 0 ? "polished_andesite" : st.treeLog + "[axis=y]");
            // Face out from the wall, with a base under it.
            int rot = s.wall.opp() == Dir.SOUTH ? 0 : s.wall.opp() == Dir.WEST ? 4
                    : s.wall.opp() == Dir.NORTH ? 8 : 12;
            put(s.x, r.floorY + 2, s.z, heads[i % heads.length] + "[rotation=" + rot + "]");
        }
    }

    private void pots(Region r, List<Spot> sp, int n) {
        for (int i = 0; i < n; i++) {
            Spot s = take(r, sp, 1);
            if (s == null) return;
            put(s.x, r.floorY + 1, s.z, i % 2 == 0 ? "decorated_pot" : "potted_red_mushroom");
        }
    }

    private void candles(Region r, int n) {
        List<Spot> sp = spots(r, 1);
        for (int i = 0; i < n; i++) {
            Spot s = take(r, sp, 1);
            if (s == null) return;
            put(s.x, r.floorY + 1, s.z, "candle[candles=" + (2 + (i % 3)) + ",lit=true]");
        }
    }

    private void counter(Region r, int n) {
        List<Spot> sp = spots(r, 2);
        for (int i = 0; i < n; i++) {
            Spot s = take(r, sp, 2);
            if (s == null) return;
            put(s.x, r.floorY + 1, s.z, st.trimBlock);
            if (i % 2 == 0) put(s.x, r.floorY + 2, s.z, "brewing_stand");
        }
    }

    /** Roots hang from the ceiling in scattered columns. */
    private void hangingRoots(Region r, int n) {
        int placed = 0;
        // Roots are tried every two cells along x and every three along z, one in from the edges.
        for (int x = r.r.x1() + 1; x <= r.r.x2() - 1 && placed < n; x += 2)
            for (int z = r.r.z1() + 1; z <= r.r.z2() - 1 && placed < n; z += 3) {
                int cy = h.ceilY(r);
                // It needs a full block above it to hang from.
                BS ceil = bp.get(x, cy, z);
                if (ceil == null || !BlockInfo.isFull(ceil)) continue;
                if (bp.isEmpty(x, cy - 1, z)) { put(x, cy - 1, z, "hanging_roots"); placed++; }
            }
    }

    /** A cobblestone hearth down the middle of a hall, with a campfire every third block. */
    private void longHearth(Region r) {
        Rect in = r.r;
        boolean alongX = in.w() >= in.d();
        // The hearth is the longer side less eight; in a room twelve or less long it is not laid.
        int cx = in.cx(), cz = in.cz(), len = (alongX ? in.w() : in.d()) - 8;
        for (int i = 0; i < len; i++) {
            int x = alongX ? cx - len / 2 + i : cx;
            int z = alongX ? cz : cz - len / 2 + i;
            // Cobblestone set into the floor along the middle, slabs on either side.
            for (int s = -1; s <= 1; s++) {
                int xx = alongX ? x : x + s, zz = alongX ? z + s : z;
                // Later roles touch only cells not kept clear, and write to the floor layer
                // itself.
                if (r.contains(xx, zz) && (placedBefore == null || r.isClear(xx, zz)))
                    if (s == 0) put(xx, r.floorY, zz, "cobblestone");
                    else put(xx, r.floorY + 1, zz, "cobblestone_slab[type=bottom]");
            }
            // A campfire on every third cell, starting with the second.
            if (i % 3 == 1 && (placedBefore == null || r.isClear(x, z)))
                put(x, r.floorY + 1, z, "campfire[lit=true,facing=north,signal_fire=false]");
        }
    }

    /** Tilled rows of crops, with a water channel down the middle in rooms on or below the ground floor. */
    private void farm(Region r) {
        Rect in = r.r;
        int midZ = in.cz();
        boolean alongX = in.w() >= in.d();
        String[] crops = { "wheat[age=7]", "carrots[age=7]", "potatoes[age=7]", "beetroots[age=3]" };
        for (int x = in.x1() + 1; x <= in.x2() - 1; x++)
            for (int z = in.z1() + 1; z <= in.z2() - 1; z++) {
                if (!free(r, x, z, 2)) continue;
                // The channel runs along the longer axis, only where a block lies beneath it.
                boolean channel = (alongX ? z == midZ : x == in.cx()) && r.floor <= 0
                        && bp.get(x, r.floorY - 1, z) != null
                        && !bp.isEmpty(x, r.floorY - 1, z);
                if (channel) put(x, r.floorY, z, "water");
                else {
                    put(x, r.floorY, z, "farmland[moisture=7]");
                    // floorMod keeps the index in range for negative coordinates.
                    put(x, r.floorY + 1, z, crops[Math.floorMod(x + z * 3, crops.length)]);
                }
            }
    }

    /** A blackstone ring with crying obsidian and a lantern at its heart and candles at the cardinals. */
    private void ritual(Region r) {
        int cx = r.r.cx(), cz = r.r.cz();
        // Radius is half the shorter side less two, at least two: a 12-wide room gives four.
        int rad = Math.max(2, Math.min(r.r.w(), r.r.d()) / 2 - 2);
        for (int x = cx - rad; x <= cx + rad; x++)
            for (int z = cz - rad; z <= cz + rad; z++) {
                int d2 = (x - cx) * (x - cx) + (z - cz) * (z - cz);
                if (!r.contains(x, z)) continue;
                // The ring takes cells between (rad - 1)^2 and rad^2 + rad from the centre, which
                // keeps it about a block thick.
                if (d2 <= rad * rad + rad && d2 >= (rad - 1) * (rad - 1))
                    put(x, r.floorY, z, "polished_blackstone_bricks");
                if (d2 <= 2) put(x, r.floorY, z, "chiseled_polished_blackstone");
            }
        put(cx, r.floorY + 1, cz, "crying_obsidian");
        put(cx, r.floorY + 2, cz, st.light.equals("soul_lantern") ? "soul_lantern" : "lantern");
        for (Dir d : Dir.values()) {
            int x = cx + d.dx * rad, z = cz + d.dz * rad;
            if (free(r, x, z, 1)) put(x, r.floorY + 1, z, "black_candle[candles=4,lit=true]");
        }
    }

    /** A telescope at the room's centre: two fence posts with a lightning rod on top. */
    private void telescope(Region r) {
        int cx = r.r.cx(), cz = r.r.cz();
        if (!free(r, cx, cz, 3)) return; // the centre may already be taken
        put(cx, r.floorY + 1, cz, st.fence);
        put(cx, r.floorY + 2, cz, st.fence);
        put(cx, r.floorY + 3, cz, "lightning_rod[facing=north]");
    }

    /**
     * Set out a magic room: the optional mod pieces, a bookshelf ring around an enchanting table,
     * and workstations along the walls.
     */
    private void magic(Region r) {
        List<int[]> mods = new ArrayList<>();
        // Requested Iron's Spells stations keep their cells clear while the forge and circle go in.
        List<int[]> reserved = h.magicMods() && h.cfg.ironsSpells ? stationCells(r) : List.of();
        int reserveFrom = r.keepClear.size();
        r.keepClear.addAll(reserved);
        int reserveTo = r.keepClear.size();
        int[] forge = h.magicMods() && h.cfg.hephaestusForge ? forge(r, mods, reserved) : null;
        // A requested forge position reports its own error.
        if (h.magicMods() && h.cfg.hephaestusForge && forge == null && h.cfg.forgeAt == null) {
            h.errors.add(new GenResult.Msg("hephaestus_forge_no_space"));
        }
        int[] best = circle(r);
        if (best == null) {
            h.errors.add(new GenResult.Msg("magic_no_space"));
            return;
        }
        int bestX = best[0], bestZ = best[1];
        Dir open = Dir.SOUTH;
        int bestD = Integer.MAX_VALUE;
        for (Region.Opening o : r.openings) for (int[] c : o.cells()) {
            int dx = c[0] - bestX, dz = c[1] - bestZ, d = Math.abs(dx) + Math.abs(dz);
            // The open side follows the larger of the two offsets to the nearest door cell; with
            // no openings it stays south.
            if (d < bestD) { bestD = d; open = Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Dir.EAST : Dir.WEST) : (dz > 0 ? Dir.SOUTH : Dir.NORTH); }
        }
        int y = r.floorY + 1;
        // A 5x5 ring of bookshelves, open toward the nearest door.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
            int x = bestX + dx, z = bestZ + dz;
            if (ring) {
                int along = open.dx != 0 ? dx : dz, across = open.dx != 0 ? dz : dx;
                int sign = open.dx != 0 ? open.dx : open.dz;
                // The middle three cells of the side facing the door are left out, so the ring
                // opens toward the nearest opening.
                if (along == 2 * sign && Math.abs(across) <= 1) continue; // the way in
                put(x, y, z, "bookshelf");
                put(x, y + 1, z, "bookshelf");
            }
        }
        put(bestX, y, bestZ, "enchanting_table");
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            r.keepClear.add(new int[] { bestX + dx, bestZ + dz });
        // The whole 5x5 around the table is kept clear; the inner 3x3 marks from the loop above
        // are repeated inside it.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            r.keepClear.add(new int[] { bestX + dx, bestZ + dz });
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            put(bestX + dx, r.floorY, bestZ + dz, magicFloor());
        }
        // Lanterns at the forge's corners where there is room.
        if (forge != null) for (int dx = -4; dx <= 4; dx += 8) for (int dz = -4; dz <= 4; dz += 8) {
            if (free(r, forge[0] + dx, forge[1] + dz, 2))
                put(forge[0] + dx, r.floorY + 1, forge[1] + dz,
                        st.light.equals("soul_lantern") ? "soul_lantern" : "lantern");
        }
        // The range recorded before the forge went in removes exactly the station reservations;
        // anything added after them stays.
        r.keepClear.subList(reserveFrom, reserveTo).clear();

        List<Spot> sp = spots(r, 1);
        // Iron's Spells stations along the walls.
        if (h.magicMods() && h.cfg.ironsSpells && !irons(r, sp, mods)) {
            h.errors.add(new GenResult.Msg("irons_spells_no_space"));
        }
        if (!mods.isEmpty()) {
            bp.magicMods = new int[mods.size() * 3];
            for (int i = 0; i < mods.size(); i++) System.arraycopy(mods.get(i), 0, bp.magicMods, 3 * i, 3);
        }
        line(r, sp, "anvil[facing={w}]", "grindstone[face=floor,facing={f}]",
                "lectern[facing={f}]", "brewing_stand", "barrel[facing=up]", "chest[facing={f}]");
        if (st.id == StyleId.WIZARD_TOWER) {
            // Up to four clusters on the first wall spots, re-checked since the line pieces may
            // have taken some.
            for (Spot s : spots(r, 1).subList(0, Math.min(4, spots(r, 1).size())))
                if (free(r, s.x, s.z, 1)) put(s.x, r.floorY + 1, s.z, "amethyst_cluster[facing=up]");
        }
        candles(r, 2);
    }

    /** The best clear 5x5 for the enchanting circle: far from doors, near the centre; null if none. */
    private int[] circle(Region r) {
        Rect in = r.r;
        int bestX = in.cx(), bestZ = in.cz(), bestScore = Integer.MIN_VALUE;
        // Centres stay three cells in from each edge, and all twenty-five cells around one must be
        // free two high.
        for (int x = in.x1() + 3; x <= in.x2() - 3; x++)
            for (int z = in.z1() + 3; z <= in.z2() - 3; z++) {
                // The whole 5x5 must be free floor.
                boolean ok = true;
                for (int dx = -2; dx <= 2 && ok; dx++) for (int dz = -2; dz <= 2 && ok; dz++)
                    if (!free(r, x + dx, z + dz, 2)) ok = false;
                if (!ok) continue;
                // Door distance counts twice as much as closeness to the centre: a cell five from
                // a door and two off centre scores 8.
                int score = doorDistance(r, x, z) * 2 - Math.abs(x - in.cx()) - Math.abs(z - in.cz());
                if (score > bestScore) { bestScore = score; bestX = x; bestZ = z; }
            }
        return bestScore == Integer.MIN_VALUE ? null : new int[] { bestX, bestZ };
    }

    /**
     * The Hephaestus Forge floor: {@code P} polished darkstone, {@code A} gilded chiseled
     * polished darkstone, {@code C} chiseled arcane polished darkstone; {@code *} is left alone.
     */
    static final String[] FORGE_PATTERN = {
            "***PPP***", "*PPPAPPP*", "*PAPPPAP*", "PPPPCPPPP", "PAPCACPAP",
            "PPPPCPPPP", "*PAPPPAP*", "*PPPAPPP*", "***PPP***" };

    /**
     * dx and dz run from -4 to 4 and are shifted to 0 to 8 to index the nine-by-nine pattern;
     * anything outside throws.
     */
    static char forgeCell(int dx, int dz) { return FORGE_PATTERN[dz + 4].charAt(dx + 4); }

    /** Place the Hephaestus Forge at the requested position, or at the best centre that fits. */
    private int[] forge(Region r, List<int[]> mods, List<int[]> reserved) {
        Rect in = r.r;
        boolean alongX = in.w() >= in.d();
        // Every centre that fits, four cells in from the edges, farthest from the doors first.
        List<int[]> centres = new ArrayList<>();
        for (int x = in.x1() + 4; x <= in.x2() - 4; x++)
            for (int z = in.z1() + 4; z <= in.z2() - 4; z++)
                if (forgeFits(r, x, z) && !forgeOver(x, z, reserved)) centres.add(new int[] { x, z });
        centres.sort(Comparator.comparingInt((int[] c) -> -doorDistance(r, c[0], c[1]))
                .thenComparingInt(c -> -(alongX ? Math.abs(c[0] - in.cx()) : Math.abs(c[1] - in.cz())))
                .thenComparingInt(c -> c[0] * 1000 + c[1]));
        HouseConfig.Pos want = h.cfg.forgeAt;
        int turn = want == null ? 0 : want.turn();
        // When arranging, every centre that fits clear of the doors is offered as a slot.
        List<int[]> slots = null;
        if (h.arrange) {
            slots = new ArrayList<>();
            for (int[] c : centres) {
                int clear = r.keepClear.size();
                // Reserving a candidate adds its footprint to keepClear; those marks are removed
                // again so the next candidate is judged against the same room.
                if (!byDoor(r, c) && reserveForge(r, c)) {
                    r.keepClear.subList(clear, r.keepClear.size()).clear();
                    slots.add(new int[] { c[0] - in.x1(), c[1] - in.z1(), turn, c[0], c[1] });
                }
            }
        }
        // A requested position is tried on its own.
        if (want != null) {
            int[] c = { in.x1() + want.x(), in.z1() + want.z() };
            // A requested centre must lie four cells in from every edge, as the search does, so
            // the nine-wide pattern stays inside the room.
            boolean ok = c[0] >= in.x1() + 4 && c[0] <= in.x2() - 4
                    && c[1] >= in.z1() + 4 && c[1] <= in.z2() - 4
                    && forgeFits(r, c[0], c[1]) && !forgeOver(c[0], c[1], reserved)
                    && !byDoor(r, c) && reserveForge(r, c);
            if (ok) layForge(r, c, turn, mods);
            piece("forge", r, want, ok, forgeCells(c), slots);
            if (!ok) h.errors.add(new GenResult.Msg("hephaestus_forge_position"));
            return ok ? c : null;
        }
        for (int[] c : centres) {
            if (!reserveForge(r, c)) continue;
            if (slots != null) {
                // A slot matches on the absolute centre stored in its last two entries; a new one
                // is put first in the list.
                boolean offered = false; // the slot may already have been offered above
                for (int[] s : slots) offered |= s[3] == c[0] && s[4] == c[1];
                if (!offered) slots.add(0, new int[] { c[0] - in.x1(), c[1] - in.z1(), 0, c[0], c[1] });
            }
            layForge(r, c, 0, mods);
            piece("forge", r, new HouseConfig.Pos(c[0] - in.x1(), c[1] - in.z1(), 0), true,
                    forgeCells(c), slots);
            return c;
        }
        return null;
    }

    /** Whether any cell of the forge's footprint is within one step of a door. */
    private boolean byDoor(Region r, int[] c) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            if (forgeCell(dx, dz) != '*' && doorDistance(r, c[0] + dx, c[1] + dz) <= 1) return true;
        return false;
    }

    /** Whether any of the cells falls on the footprint of a forge centred here. */
    private static boolean forgeOver(int x, int z, List<int[]> cells) {
        for (int[] c : cells) {
            int dx = c[0] - x, dz = c[1] - z;
            if (Math.abs(dx) <= 4 && Math.abs(dz) <= 4 && forgeCell(dx, dz) != '*') return true;
        }
        return false;
    }

    /** Whether the footprint lies in the room on full floor with two blocks of air above, away from stairs. */
    private boolean forgeFits(Region r, int x, int z) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            if (forgeCell(dx, dz) == '*') continue;
            int cx = x + dx, cz = z + dz;
            if (!r.contains(cx, cz) || nearStairs(r, cx, cz)) return false;
            BS floor = bp.get(cx, r.floorY, cz);
            if (floor == null || !BlockInfo.isFull(floor)) return false;
            if (!bp.isEmpty(cx, r.floorY + 1, cz) || !bp.isEmpty(cx, r.floorY + 2, cz)) return false;
        }
        return true;
    }

    private boolean reserveForge(Region r, int[] c) {
        // When refitting, the footprint must already be clear.
        if (refit) for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            if (forgeCell(dx, dz) != '*' && !r.isClear(c[0] + dx, c[1] + dz)) return false;
        }
        // The footprint is kept clear, as long as the enchanting circle still fits.
        int clear = r.keepClear.size();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            if (forgeCell(dx, dz) != '*') r.keepClear.add(new int[] { c[0] + dx, c[1] + dz });
        }
        // In a refit the existing room is kept as it is, so the circle check is skipped; otherwise
        // the forge is given up if it would leave no room for the enchanting circle.
        if (!refit && circle(r) == null) {
            r.keepClear.subList(clear, r.keepClear.size()).clear();
            return false;
        }
        return true;
    }

    /** Lay the forge floor and the forge, remembering the blocks that were under it. */
    private void layForge(Region r, int[] c, int turn, List<int[]> mods) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            char k = forgeCell(dx, dz, turn);
            if (k == '*') continue;
            // The block under each forge cell is remembered, so a later refit can put it back when
            // the forge is removed.
            h.under.put(ProcHouse.xyz(c[0] + dx, r.floorY, c[1] + dz), bp.get(c[0] + dx, r.floorY, c[1] + dz));
            put(c[0] + dx, r.floorY, c[1] + dz, k == 'P' ? "forbidden_arcanus:polished_darkstone"
                    : k == 'A' ? "forbidden_arcanus:gilded_chiseled_polished_darkstone"
                    : "forbidden_arcanus:chiseled_arcane_polished_darkstone");
            mods.add(new int[] { c[0] + dx, r.floorY, c[1] + dz });
        }
        put(c[0], r.floorY + 1, c[1], "forbidden_arcanus:hephaestus_forge_tier_1[activated=true]");
        mods.add(new int[] { c[0], r.floorY + 1, c[1] });
    }

    /** The pattern turned a quarter-turn {@code turn} times. */
    static char forgeCell(int dx, int dz, int turn) {
        // Each quarter-turn maps (dx, dz) to (dz, -dx); turn & 3 keeps any turn in 0 to 3, so five
        // acts like one.
        for (int t = 0; t < (turn & 3); t++) { int x = dx; dx = dz; dz = -x; }
        return forgeCell(dx, dz);
    }

    /** Every cell of the forge footprint centred at {@code c}. */
    private static List<int[]> forgeCells(int[] c) {
        List<int[]> out = new ArrayList<>();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            if (forgeCell(dx, dz) != '*') out.add(new int[] { c[0] + dx, c[1] + dz });
        return out;
    }

    /** Place the Iron's Spells stations, at requested positions or along the walls. */
    private boolean irons(Region r, List<Spot> sp, List<int[]> mods) {
        int lost = cutOff(r);
        int clear = r.keepClear.size();
        int first = mods.size();
        List<BS> before = new ArrayList<>();
        HouseConfig.Pos[] want = stationsWanted();
        boolean placed = want[0] != null || want[1] != null || want[2] != null;
        int[][] at = new int[3][];
        boolean ok;
        // With no requested positions all three stations go along the walls or, failing any, every
        // one placed so far is taken back.
        if (!placed) {
            // All three along the walls, or none.
            ok = station(r, sp, mods, before, lost, 2, at) && station(r, sp, mods, before, lost, 1, at)
                    && station(r, sp, mods, before, lost, 0, at);
            if (!ok) {
                // before holds the replaced blocks in the same order as mods from first on, so
                // index i matches i - first.
                for (int i = mods.size() - 1; i >= first; i--)
                    put(mods.get(i)[0], mods.get(i)[1], mods.get(i)[2], before.get(i - first));
                mods.subList(first, mods.size()).clear();
                r.keepClear.subList(clear, r.keepClear.size()).clear();
                at = new int[3][];
            }
        } else {
            ok = true;
            // Requested positions first, reporting the ones that don't fit.
            for (int kind = 2; kind >= 0; kind--) {
                HouseConfig.Pos p = want[kind];
                if (p == null) continue;
                Dir wall = Dir.values()[p.turn()];
                if (stationAt(r, r.r.x1() + p.x(), r.r.z1() + p.z(), wall, kind, mods, before, lost))
                    at[kind] = new int[] { p.x(), p.z(), p.turn() };
                else h.errors.add(new GenResult.Msg("irons_station_position",
                        "ui.zalvira.piece." + STATION_KINDS[kind]));
            }
            // The rest go along the walls.
            for (int kind = 2; kind >= 0; kind--)
                if (want[kind] == null && !station(r, sp, mods, before, lost, kind, at)) ok = false;
        }
        // Every requested or placed station is recorded as a piece.
        for (int kind = 2; kind >= 0; kind--) {
            HouseConfig.Pos p = want[kind] != null ? want[kind]
                    : at[kind] == null ? null : new HouseConfig.Pos(at[kind][0], at[kind][1], at[kind][2]);
            // The three stations are recorded as pieces; a station whose requested position failed
            // is recorded as not fitting.
            if (p != null) piece(STATION_KINDS[kind], r, p, at[kind] != null, stationCells(r, p, kind),
                    h.arrange ? stationSlots(r, p, kind, at[kind] != null) : null);
        }
        return ok;
    }

    /** Piece names of the three stations, by kind index. */
    private static final String[] STATION_KINDS = { "anvil", "scroll", "table" };

    /** Whether this pass is fitting a piece into an already built house. */
    private boolean refit;

    private HouseConfig.Pos[] stationsWanted() {
        return new HouseConfig.Pos[] { h.cfg.anvilAt, h.cfg.scrollAt, h.cfg.tableAt };
    }

    /** The cells a station covers: two for the inscription table, one otherwise. */
    private List<int[]> stationCells(Region r, HouseConfig.Pos p, int kind) {
        int x = r.r.x1() + p.x(), z = r.r.z1() + p.z();
        Dir f = Dir.values()[p.turn() & 3];
        // The inscription table's second cell lies one step clockwise of its facing, matching the
        // cells stationAt fills.
        return kind == 2 ? List.of(new int[] { x, z }, new int[] { x + f.opp().cw().dx, z + f.opp().cw().dz })
                : List.of(new int[] { x, z });
    }

    /** The requested stations' cells and the cells in front of them. */
    private List<int[]> stationCells(Region r) {
        List<int[]> out = new ArrayList<>();
        HouseConfig.Pos[] want = stationsWanted();
        for (int kind = 0; kind < 3; kind++) if (want[kind] != null) {
            Dir f = Dir.values()[want[kind].turn() & 3].opp();
            for (int[] c : stationCells(r, want[kind], kind)) { out.add(c); out.add(new int[] { c[0] + f.dx, c[1] + f.dz }); }
        }
        return out;
    }

    /**
     * Every position and facing where the station could stand, with the station itself lifted
     * out first. The room is restored afterwards.
     */
    private List<int[]> stationSlots(Region r, HouseConfig.Pos p, int kind, boolean standing) {
        Trial t = trial(r);
        if (standing) {
            List<int[]> cells = stationCells(r, p, kind);
            Dir f = Dir.values()[p.turn() & 3].opp();
            // A standing station is removed along with the clear mark in front of it.
            for (int[] c : cells) {
                put(c[0], r.floorY + 1, c[1], BS.AIR);
                // Only one keepClear mark per cell is removed, the latest, since the same cell may
                // be kept clear for something else too.
                for (int i = r.keepClear.size() - 1; i >= 0; i--)
                    if (r.keepClear.get(i)[0] == c[0] + f.dx && r.keepClear.get(i)[1] == c[1] + f.dz) { r.keepClear.remove(i); break; }
            }
        }
        int lost = cutOff(r);
        List<int[]> out = new ArrayList<>();
        // Each successful probe is undone, so the next starts from the same room.
        Trial empty = trial(r);
        for (int x = r.r.x1(); x <= r.r.x2(); x++) for (int z = r.r.z1(); z <= r.r.z2(); z++)
            for (Dir wall : Dir.values()) {
                // Each probe starts from the same emptied room: a fitting station is undone before
                // the next is tried, and one that doesn't fit has already rolled itself back.
                if (stationAt(r, x, z, wall, kind, new ArrayList<>(), new ArrayList<>(), lost)) {
                    empty.undo();
                    out.add(new int[] { x - r.r.x1(), z - r.r.z1(), wall.ordinal(), x, z });
                }
            }
        // The room is restored, putting back the lifted station too.
        t.undo();
        return out;
    }

    /** Place a station at the first wall spot that takes it. */
    private boolean station(Region r, List<Spot> sp, List<int[]> mods, List<BS> before, int lost, int kind, int[][] at) {
        for (int i = 0; i < sp.size(); i++) {
            Spot s = sp.get(i);
            if (!stationAt(r, s.x, s.z, s.wall, kind, mods, before, lost)) continue;
            at[kind] = new int[] { s.x - r.r.x1(), s.z - r.r.z1(), s.wall.ordinal() };
            sp.remove(i);
            return true;
        }
        return false;
    }

    /** Place a station with its back to the wall, rolling it back if it cuts off floor. */
    private boolean stationAt(Region r, int x, int z, Dir wall, int kind,
            List<int[]> mods, List<BS> before, int lost) {
        Dir f = wall.opp();
        // The inscription table takes two cells side by side.
        int[][] cells = kind == 2 ? new int[][] { { x, z }, { x + f.cw().dx, z + f.cw().dz } }
                : new int[][] { { x, z } };
        // Each cell needs room to stand, a full wall behind and free floor in front.
        for (int[] c : cells) {
            BS behind = bp.get(c[0] + wall.dx, r.floorY + 1, c[1] + wall.dz);
            // The wall cell must be outside the room and full, and the cell in front must be free
            // two high so the station can be reached.
            if (!free(r, c[0], c[1], 2) || nearStairs(r, c[0], c[1]) || r.contains(c[0] + wall.dx, c[1] + wall.dz)
                    || behind == null || !BlockInfo.isFull(behind)
                    || !free(r, c[0] + f.dx, c[1] + f.dz, 2)) return false;
        }
        String[] ss = switch (kind) {
            case 1 -> new String[] { "irons_spellbooks:scroll_forge[facing=" + f.n() + "]" };
            case 2 -> new String[] { "irons_spellbooks:inscription_table[facing=" + f.n() + ",type=right]",
                    "irons_spellbooks:inscription_table[facing=" + f.n() + ",type=left]" };
            // The anvil faces along the wall, not out from it.
            default -> new String[] { "irons_spellbooks:arcane_anvil[facing=" + wall.cw().n() + "]" };
        };
        int at = mods.size();
        for (int k = 0; k < cells.length; k++) {
            before.add(bp.get(cells[k][0], r.floorY + 1, cells[k][1]));
            put(cells[k][0], r.floorY + 1, cells[k][1], ss[k]);
            mods.add(new int[] { cells[k][0], r.floorY + 1, cells[k][1] });
        }
        if (cutOff(r) > lost) {
            for (int k = mods.size() - 1; k >= at; k--)
                put(mods.get(k)[0], mods.get(k)[1], mods.get(k)[2], before.remove(before.size() - 1));
            mods.subList(at, mods.size()).clear();
            return false;
        }
        // The cell in front stays clear so the station can be used.
        for (int[] c : cells) r.keepClear.add(new int[] { c[0] + f.dx, c[1] + f.dz });
        return true;
    }

    /** The largest non-circulation room with a magic role. */
    private static Region magicRoom(ProcHouse h) {
        Region best = null;
        for (Region r : h.regions)
            if (!r.circulation && r.has(RoomType.MAGIC) && (best == null || r.area() > best.area())) best = r;
        return best;
    }

    /**
     * Work out how to fit one piece into a built house: compare the room with the world, apply
     * removals, place the piece at the chosen slot and list the cells that change.
     */
    static Refit refit(ProcHouse h, String kind, Refit.Probe probe, int spot, List<int[]> remove,
            List<String> become, Set<Long> known) {
        Fitout f = new Fitout(h);
        f.refit = true;
        Region r = kind.equals("vault") ? vaultRoom(h) : magicRoom(h);
        if (r == null) return Refit.no("no_room");
        Rect in = r.r;
        // Mod cells, installed or recorded, are left out of the comparison.
        Set<Long> mods = new HashSet<>(known);
        for (int[] cells : new int[][] { f.bp.vault, f.bp.magicMods })
            for (int i = 0; cells != null && i + 2 < cells.length; i += 3)
                mods.add(ProcHouse.xyz(cells[i], cells[i + 1], cells[i + 2]));
        for (int[] c : remove) mods.add(ProcHouse.xyz(c[0], c[1], c[2]));
        int same = 0, all = 0;
        boolean present = false;
        // Cells where the world differs from the plan; the plan takes on what the world has.
        Set<Long> mirrored = new HashSet<>();
        Map<Long, String> world = new HashMap<>();
        for (int y = r.floorY; y <= r.floorY + 3; y++)
            for (int x = in.x1() - 1; x <= in.x2() + 1; x++)
                for (int z = in.z1() - 1; z <= in.z2() + 1; z++) {
                    BS plan = f.bp.get(x, y, z);
                    String planId = plan == null || plan.isAir() ? "minecraft:air" : plan.name;
                    String now = probe.id(x, y, z);
                    world.put(ProcHouse.xyz(x, y, z), now);
                    boolean inside = r.contains(x, z);
                    // The room's floor and its full outer wall blocks must mostly match the plan.
                    if ((inside && y == r.floorY || !inside && y > r.floorY && y <= r.floorY + 2 && plan != null && BlockInfo.isFull(plan))
                            && !mods.contains(ProcHouse.xyz(x, y, z))) {
                        all++;
                        if (planId.equals(now)) same++;
                    }
                    // A block of this kind of piece already in the room.
                    if (inside && y > r.floorY && y <= r.floorY + 2 && own(kind, now)) present = true;
                    // Where the world differs, the plan takes the world's block, so the placement
                    // that follows works on what is really standing there.
                    if (!planId.equals(now)) {
                        mirrored.add(ProcHouse.xyz(x, y, z));
                        f.bp.set(x, y, z, now.equals("minecraft:air") ? BS.AIR : BS.of(now));
                    }
                }
        // The room counts as recognised only when at least nine in ten compared floor and outer
        // wall cells match the plan; with nothing compared it is refused outright.
        if (all == 0 || same < all * 0.9) return Refit.no("unrecognised");
        if (remove.isEmpty() && present) return Refit.no("installed");
        // Removed cells become what was asked, or what lay under them.
        Set<Long> removed = new HashSet<>();
        for (int i = 0; i < remove.size(); i++) {
            int[] c = remove.get(i);
            long k = ProcHouse.xyz(c[0], c[1], c[2]);
            BS to = become.get(i) != null ? BS.of(become.get(i)) : h.under.getOrDefault(k, BS.AIR);
            f.bp.set(c[0], c[1], c[2], to == null ? BS.AIR : to);
            removed.add(k);
        }
        // Place with no requested positions, collecting every slot.
        h.cfg.vaultAt = h.cfg.forgeAt = h.cfg.tableAt = h.cfg.anvilAt = h.cfg.scrollAt = null;
        Trial start = f.trial(r);
        h.arrange = true;
        h.pieces.clear();
        List<int[]> placed = f.refitTry(r, kind);
        h.arrange = false;
        GenResult.Piece first = h.pieces.isEmpty() ? null : h.pieces.get(0);
        if (placed == null || first == null) return Refit.no("no_space");
        // The placed position first, then the other slots.
        List<int[]> places = new ArrayList<>();
        // Index zero is always the position the first placement chose, so a spot of zero keeps it
        // without a second placement.
        places.add(new int[] { first.at().x(), first.at().z(), first.at().turn() });
        for (int[] s : first.slots()) {
            if (s[0] == first.at().x() && s[1] == first.at().z() && s[2] == first.at().turn()) continue;
            places.add(s);
        }
        // floorMod wraps any spot index, negative included, into the slot list; with five places a
        // spot of -1 picks index 4 and a spot of 7 picks index 2.
        int index = Math.floorMod(spot, places.size());
        // Any other slot is placed again at that position.
        if (index > 0) {
            // Another slot means undoing the first placement and placing again with that slot set
            // as the requested position.
            start.undo();
            int[] s = places.get(index);
            HouseConfig.Pos p = new HouseConfig.Pos(s[0], s[1], s[2]);
            switch (kind) {
                case "vault" -> h.cfg.vaultAt = p;
                case "forge" -> h.cfg.forgeAt = p;
                default -> h.cfg.tableAt = p;
            }
            h.pieces.clear();
            placed = f.refitTry(r, kind);
            h.cfg.tableAt = h.cfg.forgeAt = h.cfg.vaultAt = null;
            if (placed == null) return Refit.no("no_space");
        }
        // The cells that change, with their blocks before and after.
        List<int[]> cells = new ArrayList<>();
        List<String> before = new ArrayList<>(), after = new ArrayList<>(), floor = new ArrayList<>();
        Set<Long> mine = new HashSet<>();
        for (int[] c : placed) mine.add(ProcHouse.xyz(c[0], c[1], c[2]));
        for (int y = r.floorY; y <= r.floorY + 3; y++)
            for (int x = in.x1() - 1; x <= in.x2() + 1; x++)
                for (int z = in.z1() - 1; z <= in.z2() + 1; z++) {
                    long k = ProcHouse.xyz(x, y, z);
                    BS now = f.bp.get(x, y, z);
                    String to = now == null || now.isAir() ? "minecraft:air" : now.toString();
                    String was = world.get(k);
                    // A cell is listed only if it was removed or written by the piece, and a piece
                    // cell still appears even when its block is unchanged.
                    if (!removed.contains(k) && !mine.contains(k) || was.equals(to) && !mine.contains(k)
                            && !removed.contains(k)) continue;
                    if (!removed.contains(k)) {
                        // New floor cells must replace full, unchanged blocks; new cells above must be air.
                        boolean underForge = y == r.floorY;
                        // A floor cell under the new piece must have been full in the world and
                        // unchanged from the plan; any cell above must have been air, or the refit
                        // is refused as blocked.
                        if (underForge ? mirrored.contains(k) || !BlockInfo.isFull(BS.of(was))
                                : !was.equals("minecraft:air")) return Refit.no("blocked");
                        if (underForge) floor.add(was);
                    }
                    cells.add(new int[] { x, y, z });
                    before.add(was);
                    after.add(to);
                }
        // Moving a piece onto exactly the cells it left changes nothing.
        if (!remove.isEmpty() && mine.equals(removed)) return Refit.no("same_place");
        GenResult.Piece piece = h.pieces.isEmpty() ? null : h.pieces.get(0);
        return new Refit(null, cells, before, after, index, places.size(), piece, floor,
                List.copyOf(placed));
    }

    /** Whether the block id belongs to this kind of piece. */
    private static boolean own(String kind, String id) {
        return switch (kind) {
            case "vault" -> id.startsWith("toms_storage:");
            case "forge" -> id.equals("forbidden_arcanus:hephaestus_forge_tier_1");
            default -> id.equals("irons_spellbooks:inscription_table")
                    || id.equals("irons_spellbooks:scroll_forge")
                    || id.equals("irons_spellbooks:arcane_anvil");
        };
    }

    /** Place the piece and return the cells it wrote, or null if it doesn't fit. */
    private List<int[]> refitTry(Region r, String kind) {
        List<int[]> mods = new ArrayList<>();
        switch (kind) {
            case "vault" -> {
                if (!vault(r)) return null;
                for (int i = 0; i < bp.vault.length; i += 3) mods.add(new int[] { bp.vault[i], bp.vault[i + 1], bp.vault[i + 2] });
            }
            case "forge" -> { if (forge(r, mods, List.of()) == null) return null; }
            default -> { if (!irons(r, spots(r, 1), mods) || h.pieces.stream().anyMatch(p -> !p.fits())) return null; }
        }
        return mods;
    }

    private String magicFloor() {
        return switch (st.id) {
            case WIZARD_TOWER -> "purpur_block";
            case SWAMP_MANOR, ALCHEMIST_HOUSE -> "polished_blackstone_bricks";
            case DESERT_OASIS -> "chiseled_sandstone";
            case COASTAL_ESTATE -> "prismarine_bricks";
            default -> "chiseled_stone_bricks";
        };
    }

    // ---- lighting -------------------------------------------------------------------------

    /**
     * Hang lanterns across the room in an even grid, about five cells apart, or six in halls
     * and vaulted rooms.
     */
    private void lights(Region r) {
        // Only rooms in a wing, and the attic, are lit.
        if (r.wing == null && r != h.attic) return;
        String lantern = st.light.equals("soul_lantern") && !r.circulation ? "soul_lantern" : "lantern";
        // An alchemist's kitchen keeps an ordinary lantern.
        if (st.id == StyleId.ALCHEMIST_HOUSE && r.type == RoomType.KITCHEN) lantern = "lantern";
        Rect in = r.r;
        int spacing = r.vaulted || ProcBuilder.isHall(r) ? 6 : 5;
        // Lantern count per side rounds up after allowing one: a 12-wide room at spacing 5 gets
        // (12 + 3) / 5 = 3.
        int nx = Math.max(1, (in.w() + spacing - 2) / spacing);
        int nz = Math.max(1, (in.d() + spacing - 2) / spacing);
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < nz; j++) {
                // Lanterns sit in the middle of equal shares: width 12 with three lanterns gives
                // offsets 2, 6 and 10.
                int x = in.x1() + (int) Math.round((i + 0.5) * in.w() / nx - 0.5);
                int z = in.z1() + (int) Math.round((j + 0.5) * in.d() / nz - 0.5);
                hang(r, x, z, lantern);
            }
    }

    private void hang(Region r, int x, int z, String lantern) {
        if (!r.contains(x, z)) return;
        int y = r.floorY + 2;
        // Walk up to the first ceiling, at most forty blocks.
        int limit = r.floorY + 40;
        while (y < limit && y < bp.sy && bp.isEmpty(x, y, z)) y++;
        if (y >= limit || y >= bp.sy) return;
        BS ceil = bp.get(x, y, z);
        if (ceil == null || ceil.isAir()) return;
        if (!BlockInfo.isFull(ceil) && !ceil.id().endsWith("_slab") && !BlockInfo.isStairs(ceil)) return;
        // Never from glass or leaves.
        if (ceil.id().contains("glass") || ceil.id().contains("leaves")) return;
        // Rooms with less than three blocks of air get none.
        if (y - r.floorY - 1 < 3) return;
        // Taller rooms get a longer chain, up to eight links.
        int chain = Math.max(0, Math.min(8, y - r.floorY - 6));
        // Never over a stair flight.
        if (h.overFlight(x, z, y - chain - 1, y - 1)) return;
        for (int c = 1; c <= chain; c++) put(x, y - c, z, "chain[axis=y]");
        put(x, y - chain - 1, z, lantern + "[hanging=true]");
    }
}
