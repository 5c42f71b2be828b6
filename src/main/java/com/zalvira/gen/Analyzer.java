/*
 * Checks a Blueprint and collects plain-text findings. analyze first floods block light through
 * the volume with computeLight, then makes separate passes for non-vanilla blocks, unlit covered
 * spawn spots, enchanting-table bookshelf power, required blocks and rooms, and per-block
 * placement support, appending to an errors list and an info list. The light grid is returned in
 * the Report so callers can reuse it. integrity reruns analyze and drops the functional findings
 * by matching message prefixes, so the wording of those messages is shared between the two
 * methods. All methods are static and keep no state.
 */
package com.zalvira.gen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Validation &amp; QA: static block rules, light flood fill, and
 * functional checks (enchanting bookshelf count, required blocks and rooms,
 * dark covered cells where mobs could spawn).  Returns plain-text issues.
 */
public final class Analyzer {
    private Analyzer() {}

    /**
     * errors holds failed checks, info holds enchanting power and room-size lines, and light is
     * the grid from computeLight, indexed [y][z * sx + x].
     */
    public record Report(List<String> errors, List<String> info, int[][] light) {}

    public static Report analyze(Blueprint bp) {
        List<String> errors = new ArrayList<>(), info = new ArrayList<>();
        // Light is computed once up front because the dark-cell pass reads it for every candidate
        // cell.
        int[][] light = computeLight(bp);
        // only vanilla blocks, except in vault and magic-mod cells
        for (int y = 0; y < bp.sy; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z);
            // Cells listed in bp.vault or bp.magicMods may hold other namespaces; null cells are
            // skipped.
            if (b != null && !b.name.startsWith("minecraft:") && !vaultCell(bp, x, y, z))
                errors.add("Non-vanilla block " + b + " at " + x + "," + y + "," + z);
        }
        // torch-less dark spawning area
        int dark = 0; List<String> darkSamples = new ArrayList<>();
        // y runs from 1 to sy - 2 so that y - 1 and y + 1 both exist. A cell counts when it and
        // the cell above are air, the block below is a spawn surface, something solid sits at y +
        // 2 or higher, and block light there is exactly 0.
        for (int y = 1; y < bp.sy - 1; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z), above = bp.get(x, y + 1, z), below = bp.get(x, y - 1, z);
            if (b == null || !b.isAir() || above == null || !above.isAir()) continue;
            if (!spawnSurface(below)) continue;
            if (!covered(bp, x, y, z)) continue;
            if (light[y][z * bp.sx + x] > 0) continue;
            dark++;
            // Only the first 12 positions are kept as examples, while dark still counts every one.
            if (darkSamples.size() < 12) darkSamples.add(x + "," + y + "," + z);
        }
        if (dark > 0) errors.add("Dark spawnable covered cells: " + dark + " e.g. " + darkSamples);
        // enchanting bookshelf power
        int tables = 0;
        for (int y = 0; y < bp.sy; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z);
            if (b == null || !b.is("enchanting_table")) continue;
            tables++;
            int power = 0;
            // Scans the ring at horizontal distance 2 (16 positions) on the table's level and one
            // above, 32 candidates in all. A bookshelf counts only if the cell halfway toward the
            // table is air; dx / 2 truncates toward zero, so for dx = -2, dz = 1 the checked
            // midpoint is (x - 1, z).
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = 0; dy <= 1; dy++) {
                // Skips the inner 3x3, leaving only positions where |dx| or |dz| equals 2.
                if (Math.abs(dx) != 2 && Math.abs(dz) != 2) continue;
                BS s = bp.get(x + dx, y + dy, z + dz);
                BS mid = bp.get(x + dx / 2, y + dy, z + dz / 2);
                if (s != null && s.is("bookshelf") && mid != null && mid.isAir()) power++;
            }
            info.add("Enchanting table at " + x + "," + y + "," + z + " bookshelf power " + power);
            // 15 is treated as the maximum, so any table with 15 or more counted shelves passes.
            if (power < 15) errors.add("Enchanting table below max power (" + power + ")");
        }
        if (tables == 0) errors.add("No enchanting table");
        // required functional blocks
        String[] required = {"anvil", "grindstone", "barrel", "chest"};
        for (String r : required) if (count(bp, r) == 0) errors.add("Missing " + r);
        // required rooms
        Set<String> needRooms = Set.of("magic", "storage", "mine");
        for (String r : needRooms) {
            // Room names match case-insensitively by prefix, so a room named Magic Library
            // satisfies magic.
            if (bp.rooms.stream().noneMatch(rm -> rm.name().toLowerCase().startsWith(r)))
                errors.add("Missing room " + r);
        }
        // placement checks: attachments, multi-part blocks, fluids, falling blocks and plants
        for (int y = 0; y < bp.sy; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z);
            if (b == null) continue;
            String id = b.id();
            String at = " at " + x + "," + y + "," + z;
            // Only lower halves are checked: the block above must have the same door id, and the
            // floor must be a full block, a non-bottom slab or top-half stairs.
            if (id.endsWith("_door") && "lower".equals(b.get("half"))) {
                BS up = bp.get(x, y + 1, z);
                if (up == null || !up.is(id)) errors.add("Door missing upper half" + at);
                if (!BlockInfo.isFull(bp.get(x, y - 1, z)) && !isSlabTopLike(bp.get(x, y - 1, z)))
                    errors.add("Door without solid floor" + at + " below=" + bp.get(x, y - 1, z));
            }
            if (id.endsWith("_bed") && "foot".equals(b.get("part"))) {
                Dir f = Dir.byName(b.get("facing"));
                // The head is expected one step along the foot's facing direction.
                BS head = bp.get(x + f.dx, y, z + f.dz);
                if (head == null || !head.is(id)) errors.add("Bed missing head" + at);
            }
            if (id.equals("lantern") || id.equals("soul_lantern")) {
                boolean hanging = "true".equals(b.get("hanging"));
                // A hanging lantern needs a block above and a standing one a block below; any
                // non-air block counts as support.
                BS sup = hanging ? bp.get(x, y + 1, z) : bp.get(x, y - 1, z);
                if (sup == null || sup.isAir()) errors.add("Floating lantern" + at);
            }
            if (id.equals("wall_torch") || id.equals("soul_wall_torch")) {
                Dir f = Dir.byName(b.get("facing"));
                // The supporting block is one step opposite the facing direction and must be a
                // full block.
                BS sup = bp.get(x - f.dx, y, z - f.dz);
                if (!BlockInfo.isFull(sup)) errors.add("Wall torch without wall" + at + " (" + sup + ")");
            }
            if (id.equals("torch")) {
                BS sup = bp.get(x, y - 1, z);
                if (sup == null || sup.isAir()) errors.add("Floating torch" + at);
            }
            if (id.equals("chain")) {
                BS up = bp.get(x, y + 1, z);
                if (up == null || up.isAir()) errors.add("Chain hanging from nothing" + at);
            }
            if (id.equals("water")) {
                BS below = bp.get(x, y - 1, z);
                if (below == null || below.isAir()) errors.add("Water can flow down" + at);
                // Plants count like air here, so water next to a plant is reported as able to flow
                // into it.
                for (Dir d : Dir.values()) {
                    BS n = bp.get(x + d.dx, y, z + d.dz);
                    if (n != null && (n.isAir() || isPlant(n.id())))
                        errors.add("Water can flow sideways" + at + " into " + n);
                }
            }
            if (id.equals("sand") || id.equals("gravel") || id.endsWith("concrete_powder")) {
                BS below = bp.get(x, y - 1, z);
                if (below == null || below.isAir()) errors.add("Unsupported falling block" + at);
            }
            if (isPlant(id)) {
                BS below = bp.get(x, y - 1, z);
                boolean soil = below != null && (below.is("grass_block") || below.is("dirt") || below.is("podzol")
                    || below.is("farmland") || below.is("moss_block") || below.is("coarse_dirt")
                    || below.is("rooted_dirt") || below.is(id) // same plant below (double plants)
                    || below.is("mud") || (id.equals("dead_bush")
                        && (below.is("sand") || below.is("red_sand") || below.id().endsWith("terracotta"))));
                // Upper halves of double plants are exempt, and a same-id block below counts as
                // soil, so stacked plants pass.
                if (!soil && !"upper".equals(b.get("half")))
                    errors.add("Plant on invalid soil" + at + " soil=" + below);
            }
        }
        // room sizes
        for (Blueprint.Room r : bp.rooms)
            info.add(String.format("Room %-26s %3dx%-3d h%d", r.name(), r.w(), r.d(), r.height()));
        return new Report(errors, info, light);
    }

    private static final Set<String> PLANTS = Set.of(
        "poppy", "dandelion", "azure_bluet", "oxeye_daisy", "cornflower", "allium",
        "lily_of_the_valley", "blue_orchid", "grass", "fern", "tall_grass", "large_fern",
        "rose_bush", "peony", "lilac", "sunflower", "wheat", "carrots", "potatoes",
        "beetroots", "sweet_berry_bush", "oak_sapling", "spruce_sapling", "dead_bush");
    private static boolean isPlant(String id) {
        // && binds tighter than ||, so a plant is any non-potted id ending in _tulip, or any id in
        // PLANTS.
        return id.endsWith("_tulip") && !id.startsWith("potted_") || PLANTS.contains(id);
    }

    private static boolean isSlabTopLike(BS b) {
        // Accepts slabs whose type is not bottom (top, double or absent) and stairs in the top
        // half; null gives false.
        return b != null && ((b.id().endsWith("_slab") && !"bottom".equals(b.get("type")))
            || (BlockInfo.isStairs(b) && "top".equals(b.get("half"))));
    }

    private static int count(Blueprint bp, String id) {
        int n = 0;
        for (int y = 0; y < bp.sy; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
            BS b = bp.get(x, y, z); if (b != null && b.is(id)) n++;
        }
        return n;
    }

    /**
     * Glass, leaves, bedrock and fluids never allow spawning; slabs do unless bottom type; stairs
     * only in the top half; anything else must be a full block. Null gives false.
     */
    public static boolean spawnSurface(BS below) {
        if (below == null) return false;
        String id = below.id();
        if (id.contains("glass") || id.endsWith("_leaves") || id.equals("bedrock")
            || id.equals("water") || id.equals("lava")) return false;
        if (id.endsWith("_slab")) return !"bottom".equals(below.get("type"));  // top/double slab ok; bottom slab → false
        if (BlockInfo.isStairs(below)) return "top".equals(below.get("half"));
        return BlockInfo.isFull(below);
    }

    public static boolean covered(Blueprint bp, int x, int y, int z) {
        // Starts at y + 2 because y and y + 1 are the two air cells being tested; leaves and vines
        // do not count as a roof.
        for (int yy = y + 2; yy < bp.sy; yy++) {
            BS b = bp.get(x, yy, z);
            if (b != null && !b.isAir() && !b.id().endsWith("_leaves") && !b.id().equals("vine")) return true;
        }
        return false;
    }

    private static boolean vaultCell(Blueprint bp, int x, int y, int z) {
        return in(bp.vault, x, y, z) || in(bp.magicMods, x, y, z);
    }
    /**
     * cells is a flat array of x, y, z triples; a trailing incomplete triple is ignored and null
     * means no cells.
     */
    private static boolean in(int[] cells, int x, int y, int z) {
        if (cells == null) return false;
        for (int i = 0; i + 2 < cells.length; i += 3)
            if (cells[i] == x && cells[i + 1] == y && cells[i + 2] == z) return true;
        return false;
    }

    /** Structural-integrity errors only (orientation, plants, floors below
     *  doors, …).  Functional checks (missing blocks/rooms, dark cells,
     *  bookshelves) are left out. */
    public static List<String> integrity(Blueprint bp) {
        Report r = analyze(bp);
        List<String> out = new ArrayList<>();
        for (String e : r.errors()) {
            // These prefixes must match the messages written by analyze; renaming a message there
            // moves it into or out of the result. Door missing upper half stays because it does
            // not start with Missing.
            if (e.startsWith("Missing ") || e.startsWith("Dark spawnable") || e.startsWith("Enchanting table below")
                || e.equals("No enchanting table")) continue;
            out.add(e);
        }
        return out;
    }

    /** Flood-fill block light from emitters, opaque = {@link BlockInfo#blocksLight}.
     *  Layout {@code [y][z * sx + x]}. */
    public static int[][] computeLight(Blueprint bp) {
        // Each y layer is a flat array of sx * sz cells.
        int[][] light = new int[bp.sy][bp.sx * bp.sz];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        for (int y = 0; y < bp.sy; y++) for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
            int e = BlockInfo.emission(bp.get(x, y, z));
            // Every emitter is queued before spreading starts, so all sources spread together.
            if (e > 0) { light[y][z * bp.sx + x] = e; q.add(new int[]{x, y, z}); }
        }
        int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!q.isEmpty()) {
            int[] c = q.poll();
            int lv = light[c[1]][c[2] * bp.sx + c[0]];
            // A level of 1 would give neighbours 0, so spreading stops there; a torch at 14
            // reaches level 1 thirteen steps out.
            if (lv <= 1) continue;
            for (int[] d : dirs) {
                int x = c[0] + d[0], y = c[1] + d[1], z = c[2] + d[2];
                if (!bp.inside(x, y, z)) continue;
                BS b = bp.get(x, y, z);
                // Opaque and null neighbours receive no light; an emitter that itself blocks
                // light, such as glowstone, still spreads because only the neighbour is tested.
                if (b == null || BlockInfo.blocksLight(b)) continue;
                int nl = lv - 1;
                // A cell is queued again whenever a brighter path reaches it, so each cell ends
                // with the highest level that reaches it from any source, whatever the queue
                // order.
                if (light[y][z * bp.sx + x] < nl) { light[y][z * bp.sx + x] = nl; q.add(new int[]{x, y, z}); }
            }
        }
        return light;
    }
}
