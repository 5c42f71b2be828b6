package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Player-choice materials and the post-pass that applies them, plus owned-state
 * extraction and palette enumeration.
 *
 * The post-pass works by primary-material families rather than role keys: every block of the
 * style's primary wood or stone family gets the corresponding block of the chosen kind, cell by cell.
 */
public final class Materials {
    private Materials() {}

    public enum Wood {
        DEFAULT, OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, DARK_OAK, MANGROVE, CHERRY,
        BAMBOO, CRIMSON, WARPED;
        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
    public enum Stone { DEFAULT, STONE_BRICKS, COBBLESTONE, DEEPSLATE_BRICKS, BLACKSTONE, SANDSTONE, RED_SANDSTONE,
        MUD_BRICKS, BRICKS, NETHER_BRICKS, END_STONE, PRISMARINE, ANDESITE }
    public enum Roof {
        DEFAULT(null, null),
        DARK_OAK("dark_oak", "dark_oak_planks"), SPRUCE("spruce", "spruce_planks"),
        OAK("oak", "oak_planks"), BIRCH("birch", "birch_planks"), JUNGLE("jungle", "jungle_planks"),
        ACACIA("acacia", "acacia_planks"), MANGROVE("mangrove", "mangrove_planks"),
        CHERRY("cherry", "cherry_planks"), BAMBOO("bamboo", "bamboo_planks"),
        CRIMSON("crimson", "crimson_planks"), WARPED("warped", "warped_planks"),
        SLATE("deepslate_tile", "deepslate_tiles"), BLACKSTONE("polished_blackstone_brick", "polished_blackstone_bricks"),
        STONE_BRICK("stone_brick", "stone_bricks"), BRICK("brick", "bricks"),
        MUD_BRICK("mud_brick", "mud_bricks"), SANDSTONE("sandstone", "sandstone"),
        NETHER_BRICK("nether_brick", "nether_bricks"), RED_NETHER_BRICK("red_nether_brick", "red_nether_bricks"),
        COPPER("waxed_cut_copper", "waxed_cut_copper"), VERDIGRIS("waxed_oxidized_cut_copper", "waxed_oxidized_cut_copper"),
        PRISMARINE("dark_prismarine", "dark_prismarine"), PURPUR("purpur", "purpur_block");
        public final String mat, block;
        Roof(String m, String b) { mat = m; block = b; }
    }
    public enum Accent { DEFAULT, WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY,
        CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;
        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    // ---- customise: apply the overrides onto a per-build Style copy -----------------------------

    static Style customise(Style base, HouseConfig cfg) {
        // Copies every public non-final, non-static field by reflection so new Style fields are
        // carried over without editing this method; final fields are left to the constructor.
        Style s = new Style(base.id);
        try {
            for (Field f : Style.class.getFields()) {
                if (Modifier.isFinal(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) continue;
                f.set(s, f.get(base));
            }
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        // roomLabels is final and so skipped by the loop; its entries are copied into the new
        // instance's own map.
        s.roomLabels.putAll(base.roomLabels);

        if (cfg.roof != Roof.DEFAULT) { s.roofMat = cfg.roof.mat; s.roofBlock = cfg.roof.block; }
        // Growth rescales the style's own values, clamped to fixed ranges; anything else keeps them.
        switch (cfg.growth) {
            case NONE -> { s.ivy = 0; s.roofGrowth = 0; }
            case OVERGROWN -> {
                // Example: ivy 0.04 scales to 0.10 and is raised to 0.14; ivy 0.2 scales to 0.5
                // and is capped at 0.30.
                s.ivy = Math.min(0.30, Math.max(0.14, s.ivy * 2.5));
                s.roofGrowth = Math.min(0.15, Math.max(0.06, s.roofGrowth * 2));
                s.beds = Math.min(0.9, s.beds + 0.3);
                s.flowerBoxes = Math.max(s.flowerBoxes, 0.3);
                s.weatherChance = Math.max(s.weatherChance, 0.22);
            }
            default -> {}
        }
        return s;
    }

    /**
     * Apply the overrides to an already-placed blueprint.
     *
     * Touches only blocks inside the massing envelope, never roof blocks when a roof material is
     * chosen, and never the area around the mineshaft.
     */
    static void apply(ProcHouse h) {
        HouseConfig cfg = h.cfg;
        boolean wood = cfg.wood != Wood.DEFAULT, stone = cfg.stone != Stone.DEFAULT, colour = cfg.accent != Accent.DEFAULT;
        // With no wood, stone or accent choice the blueprint is left untouched, even if only the
        // roof changed, since the roof is already set through customise.
        if (!wood && !stone && !colour) return;
        String fromWood = wood ? primaryWood(h.st) : null;
        Stone fromStone = stone ? primaryStone(h.st) : null;
        // A no-op request (same wood as the preset) must not pass as an edit.
        if (fromWood != null && fromWood.equals(cfg.wood.key())) fromWood = null;
        // Also null when the style has no stone family, so swapStone is never reached with a null
        // source.
        if (fromStone == cfg.stone) fromStone = null;

        // envelope mask: wing footprints grown 2 plus the basement and porch plans grown 1,
        // minus a ring around the mineshaft
        boolean[] inside = envelope(h);

        for (int y = 0; y < h.bp.sy; y++)
            for (int z = 0; z < h.bp.sz; z++)
                for (int x = 0; x < h.bp.sx; x++) {
                    if (!inside[z * h.bp.sx + x]) continue;
                    BS b = h.bp.get(x, y, z);
                    // Roof cells are skipped only when a roof material is chosen, so the chosen
                    // roof keeps its blocks while a default roof still takes the new wood or
                    // stone.
                    if (b == null || b.isAir() || (cfg.roof != Roof.DEFAULT && h.roofCells.contains(ProcHouse.xyz(x, y, z)))) continue;
                    String id = b.id(), to = null;
                    // Wood is tried first, then stone, then colour; the first match wins, so a
                    // block is changed at most once per pass.
                    if (fromWood != null) to = swapWood(id, fromWood, cfg.wood.key());
                    if (to == null && fromStone != null) to = swapStone(id, fromStone, cfg.stone);
                    if (to == null && colour) to = swapColour(id, cfg.accent.key(), cfg.tint);
                    // Equal ids are skipped so an unchanged block is never rewritten.
                    if (to != null && !to.equals(id)) {
                        h.bp.set(x, y, z, b.withId(to));
                        // a recoloured bed is two blocks wearing one id: the partner cell must
                        // follow, or the sheets render their old colour from exactly one end
                        BS other = bedPartner(h, x, y, z, b);
                        if (other != null) {
                            // Foot looks forward along facing and head looks backward, the same
                            // offset bedPartner used.
                            int s = "foot".equals(b.get("part")) ? 1 : -1;
                            Dir f = Dir.valueOf(b.get("facing").toUpperCase(java.util.Locale.ROOT));
                            h.bp.set(x + f.dx * s, y, z + f.dz * s, other.withId(to));
                        }
                    }
                }
    }

    private static BS bedPartner(ProcHouse h, int x, int y, int z, BS b) {
        String part = b.get("part");
        if (part == null || !b.id().endsWith("_bed")) return null;
        int s = part.equals("foot") ? 1 : -1;
        Dir f = Dir.valueOf(b.get("facing").toUpperCase(java.util.Locale.ROOT));
        BS o = h.bp.get(x + f.dx * s, y, z + f.dz * s);
        // Only a cell with the same bed id and facing counts, so two adjacent beds are never
        // paired by mistake.
        return o != null && o.id().equals(b.id()) && b.get("facing").equals(o.get("facing")) ? o : null;
    }

    /** Footprint mask: the wings grown 2, plus any basement or porch plan grown 1, minus the mine. */
    private static boolean[] envelope(ProcHouse h) {
        int sx = h.bp.sx, sz = h.bp.sz;
        // Column mask indexed z * sx + x; one entry covers all heights.
        boolean[] in = new boolean[sx * sz];
        List<Rect> rects = new ArrayList<>();
        for (Wing w : h.wings) rects.add(w.r.grow(2));
        if (h.basement != null) rects.add(h.basement.r.grow(1));
        if (h.porch != null) rects.add(h.porch.grow(1));
        for (Rect r : rects)
            for (int x = Math.max(0, r.x1()); x <= Math.min(sx - 1, r.x2()); x++)
                for (int z = Math.max(0, r.z1()); z <= Math.min(sz - 1, r.z2()); z++)
                    in[z * sx + x] = true;
        // Cleared after all rectangles are marked, so the mine ring wins over any wing or porch
        // overlap.
        if (h.mine != null) {
            // the mine keeps its own colours: a 2-plus ring around it is off-limits, not just the shaft cells
            Rect m = Rect.sized(h.mine.x(), h.mine.z(), h.mine.templateW(), h.mine.templateL()).grow(2);
            for (int x = Math.max(0, m.x1()); x <= Math.min(sx - 1, m.x2()); x++)
                for (int z = Math.max(0, m.z1()); z <= Math.min(sz - 1, m.z2()); z++)
                    in[z * sx + x] = false;
        }
        return in;
    }

    // ---- owned-state extraction ------------------------------------------------------------------

    public static Wood ownWood(Style st) {
        String w = primaryWood(st);
        if (w == null) return null;
        for (Wood v : Wood.values()) if (v.key().equals(w)) return v;
        return null;
    }

    public static Stone ownStone(Style st) { return primaryStone(st); }

    public static Roof ownRoof(Style st) {
        for (Roof r : Roof.values())
            if (r.mat != null && r.mat.equals(st.roofMat) && r.block.equals(st.roofBlock)) return r;
        return null;
    }

    public static Accent ownColour(Style st) {
        for (Accent a : Accent.values())
            if (a != Accent.DEFAULT && st.carpet.equals(a.key() + "_carpet")) return a;
        return null;
    }

    /** Primary wood kind a style is clad in: first wood found in floor, stairs, slab, door. */
    static String primaryWood(Style st) {
        // Each slot is turned into a full id before parsing, so a style whose floor is not a wood
        // still yields its wood from stairs, slab or door; null when none of the four parses.
        for (String s : new String[]{st.floor, st.plankStairs + "_stairs", st.slabWood + "_slab", st.door + "_door"}) {
            String[] w = parseWood(s);
            if (w != null) return w[1];
        }
        return null;
    }

    /** Primary masonry family a style is clad in. */
    static Stone primaryStone(Style st) {
        for (String s : new String[]{st.wallGround, st.foundation, st.floorStone, st.trimBlock, st.plinth + "_stairs"}) {
            Object[] f = STONE_OF.get(s);
            if (f != null) return (Stone) f[0];
        }
        return null;
    }

    /** [strip-prefix, wood, role] for ids like {@code stripped_dark_oak_log}, else null. */
    private static String[] parseWood(String id) {
        // The stripped prefix is tried first; with the empty prefix second, an unstripped id still
        // parses, and a stripped id never reaches the empty pass with the prefix left on.
        for (String prefix : new String[]{"stripped_", ""}) {
            if (!id.startsWith(prefix)) continue;
            String rest = id.substring(prefix.length());
            for (String w : WOODS)
                if (rest.startsWith(w + "_")) {
                    String role = rest.substring(w.length() + 1);
                    // A known wood with an unknown role ends the search with null rather than
                    // trying shorter wood names.
                    return WOOD_ROLES.contains(role) ? new String[]{prefix, w, role} : null;
                }
        }
        return null;
    }

    /** Rewrite a block id's wood, role-aware: a crimson {@code log} is a {@code stem}, its
     *  {@code wood} is {@code hyphae}, and bamboo has only a {@code block}. */
    private static String swapWood(String id, String from, String to) {
        String[] p = parseWood(id);
        if (p == null || !p[1].equals(from)) return null;
        String role = p[2];
        boolean nether = to.equals("crimson") || to.equals("warped");
        switch (role) {
            // Trunk roles follow the target wood: crimson or warped get stem or hyphae, bamboo
            // collapses both to block, the rest get log or wood. Example: stripped_oak_log to
            // warped gives stripped_warped_stem.
            case "log", "stem", "block" ->
                    role = nether ? "stem" : to.equals("bamboo") ? "block" : "log";
            case "wood", "hyphae" ->
                    role = nether ? "hyphae" : to.equals("bamboo") ? "block" : "wood";
            default -> {}
        }
        return p[0] + to + "_" + role;
    }

    /**
     * Returns null when the id is not in the family being replaced, so other masonry stays as
     * placed.
     */
    private static String swapStone(String id, Stone from, Stone to) {
        Object[] f = STONE_OF.get(id);
        if (f == null || f[0] != from) return null;
        String role = (String) f[1];
        Map<String, String> target = STONES.get(to);
        String out = target.get(role);
        if (out != null) return out;
        // no exact counterpart: fall to the generic block of the same shape
        String base = role.endsWith("stairs") ? "stairs" : role.endsWith("slab") ? "slab"
                : role.endsWith("wall") ? "wall" : "block";
        return target.get(base);
    }

    private static String swapColour(String id, String colour, boolean tint) {
        // with tint, plain and stained glass and panes take the accent colour too
        if (tint) {
            // Tinted panes are checked before plain glass because "_stained_glass" is not a suffix
            // of a pane id.
            if (id.equals("glass_pane") || id.endsWith("_stained_glass_pane"))
                return colour + "_stained_glass_pane";
            if (id.equals("glass") || id.endsWith("_stained_glass"))
                return colour + "_stained_glass";
        }
        for (String c : COLOURS)
            if (id.startsWith(c + "_")) {
                String role = id.substring(c.length() + 1);
                // An id that starts with a dye colour but has another role (for example a concrete
                // block) is left alone, and no later colour is tried.
                return COLOUR_ROLES.contains(role) ? colour + "_" + role : null;
            }
        return null;
    }

    /**
     * Order matters: longer names come before names they contain, so "dark_oak_planks" matches
     * dark_oak before oak could claim it as "dark_planks".
     */
    private static final String[] WOODS = {"dark_oak", "mangrove", "crimson", "warped", "spruce", "acacia", "jungle",
            "cherry", "bamboo", "birch", "oak"};
    private static final Set<String> WOOD_ROLES = Set.of("planks", "log", "stem", "block", "wood", "hyphae",
            "stairs", "slab", "fence", "fence_gate", "door", "trapdoor", "pressure_plate", "button");
    /**
     * Compound colours come first so "light_blue_wool" is read as light_blue, never as a "blue"
     * role of "light_".
     */
    private static final String[] COLOURS = {"light_blue", "light_gray", "magenta", "orange", "yellow", "purple",
            "white", "brown", "green", "black", "lime", "pink", "gray", "cyan", "blue", "red"};
    private static final Set<String> COLOUR_ROLES = Set.of("carpet", "bed", "banner", "wall_banner", "wool");

    // ---- stone families --------------------------------------------------------------------------

    private static final Map<Stone, Map<String, String>> STONES = new HashMap<>();
    private static final Map<String, Object[]> STONE_OF = new HashMap<>();

    static {
        family(Stone.STONE_BRICKS, "block","stone_bricks", "stairs","stone_brick_stairs", "slab","stone_brick_slab",
               "wall","stone_brick_wall", "cracked","cracked_stone_bricks", "chiseled","chiseled_stone_bricks",
               "mossy","mossy_stone_bricks", "mossy_stairs","mossy_stone_brick_stairs", "mossy_slab","mossy_stone_brick_slab",
               "mossy_wall","mossy_stone_brick_wall");
        family(Stone.COBBLESTONE, "block","cobblestone", "stairs","cobblestone_stairs", "slab","cobblestone_slab",
               "wall","cobblestone_wall", "mossy","mossy_cobblestone", "mossy_stairs","mossy_cobblestone_stairs",
               "mossy_slab","mossy_cobblestone_slab", "mossy_wall","mossy_cobblestone_wall");
        family(Stone.DEEPSLATE_BRICKS, "block","deepslate_bricks", "stairs","deepslate_brick_stairs", "slab","deepslate_brick_slab",
               "wall","deepslate_brick_wall", "cracked","cracked_deepslate_bricks", "chiseled","chiseled_deepslate");
        family(Stone.BLACKSTONE, "block","polished_blackstone_bricks", "stairs","polished_blackstone_brick_stairs",
               "slab","polished_blackstone_brick_slab", "wall","polished_blackstone_brick_wall",
               "cracked","cracked_polished_blackstone_bricks", "chiseled","chiseled_polished_blackstone");
        family(Stone.SANDSTONE, "block","sandstone", "stairs","sandstone_stairs", "slab","sandstone_slab",
               "wall","sandstone_wall", "chiseled","chiseled_sandstone", "cut","cut_sandstone",
               "cut_slab","cut_sandstone_slab", "smooth","smooth_sandstone", "smooth_stairs","smooth_sandstone_stairs",
               "smooth_slab","smooth_sandstone_slab");
        family(Stone.RED_SANDSTONE, "block","red_sandstone", "stairs","red_sandstone_stairs", "slab","red_sandstone_slab",
               "wall","red_sandstone_wall", "chiseled","chiseled_red_sandstone", "cut","cut_red_sandstone",
               "cut_slab","cut_red_sandstone_slab", "smooth","smooth_red_sandstone", "smooth_stairs","smooth_red_sandstone_stairs",
               "smooth_slab","smooth_red_sandstone_slab");
        family(Stone.MUD_BRICKS, "block","mud_bricks", "stairs","mud_brick_stairs", "slab","mud_brick_slab", "wall","mud_brick_wall");
        family(Stone.BRICKS, "block","bricks", "stairs","brick_stairs", "slab","brick_slab", "wall","brick_wall");
        family(Stone.NETHER_BRICKS, "block","nether_bricks", "stairs","nether_brick_stairs", "slab","nether_brick_slab",
               "wall","nether_brick_wall", "cracked","cracked_nether_bricks", "chiseled","chiseled_nether_bricks");
        family(Stone.END_STONE, "block","end_stone_bricks", "stairs","end_stone_brick_stairs", "slab","end_stone_brick_slab",
               "wall","end_stone_brick_wall");
        family(Stone.PRISMARINE, "block","prismarine_bricks", "stairs","prismarine_brick_stairs", "slab","prismarine_brick_slab",
               "wall","prismarine_wall");
        family(Stone.ANDESITE, "block","polished_andesite", "stairs","polished_andesite_stairs", "slab","polished_andesite_slab",
               "wall","andesite_wall");
    }

    /** Registers a stone family: varargs role,id,role,id,... */
    private static void family(Stone s, String... roleIdPairs) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < roleIdPairs.length; i += 2) {
            m.put(roleIdPairs[i], roleIdPairs[i + 1]);
            // Each id maps back to its family and role; an id listed by two families keeps the
            // later one.
            STONE_OF.put(roleIdPairs[i + 1], new Object[]{s, roleIdPairs[i]});
        }
        STONES.put(s, m);
    }

    // ---- palette enumeration ---------------------------------------------------------------------

    /**
     * Every block id any family above could produce, including the roof list, the dye colours
     * and the tinted glass.
     */
    public static Set<String> allBlockIds() {
        Set<String> out = new TreeSet<>();
        //  woods: expand each role over every wood, stripped pairs where they exist
        for (Wood w : Wood.values()) {
            if (w == Wood.DEFAULT) continue;
            for (String role : WOOD_ROLES)
                for (String prefix : new String[]{"", "stripped_"}) {
                    // Only log and wood get stripped variants; swapWood turns these into stripped
                    // stems or hyphae for nether woods.
                    if (!prefix.isEmpty() && !(role.equals("log") || role.equals("wood"))) continue;
                    // swap from an oak base so the role's canonical shape travels with the wood
                    String probe = swapWood(prefix + "oak_" + role, "oak", w.key());
                    if (probe != null) out.add(probe);
                }
        }
        for (Map<String, String> fam : STONES.values()) out.addAll(fam.values());
        // Stairs and slab ids come from mat and the full block from block, matching customise's
        // two fields.
        for (Roof r : Roof.values()) if (r != Roof.DEFAULT) { out.add(r.mat + "_stairs"); out.add(r.mat + "_slab"); out.add(r.block); }
        for (String c : COLOURS)
            for (String role : COLOUR_ROLES) out.add(c + "_" + role);
        // glass follows a selected colour (tint): the id the painter would write must be puttable
        for (String c : COLOURS) { out.add(c + "_stained_glass"); out.add(c + "_stained_glass_pane"); }
        return out;
    }
}
