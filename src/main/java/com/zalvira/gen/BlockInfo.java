/*
 * Answers shape, collision, light-blocking and light-emission questions about a BS using exact-id
 * sets, suffix lists and a switch. Results of isFull, noHitbox, blocksLight and emission are
 * memoized in the state's byte fields, where 0 means not computed, so repeat calls on the same
 * instance skip the lookup. blocksLight falls back to isFull, and the remaining predicates are
 * plain id tests with no caching.
 */
package com.zalvira.gen;

import java.util.Set;

/** Vanilla block rules. */
public final class BlockInfo {
    private BlockInfo() {}

    /** Exact ids of blocks that are not full cubes. */
    private static final Set<String> NON_FULL_EXACT = Set.of(
        "air", "cave_air", "water", "lava", "torch", "wall_torch", "soul_torch",
        "soul_wall_torch", "lantern", "soul_lantern", "chain", "iron_bars",
        "ladder", "rail", "powered_rail", "detector_rail", "enchanting_table",
        "anvil", "chipped_anvil", "damaged_anvil", "grindstone", "cauldron",
        "water_cauldron", "brewing_stand", "lectern", "campfire", "soul_campfire",
        "flower_pot", "stonecutter", "bell", "lightning_rod", "end_rod", "lever",
        "cobweb", "vine", "glow_lichen", "moss_carpet", "dirt_path", "farmland",
        "snow", "scaffolding", "chest", "trapped_chest", "ender_chest",
        "decorated_pot", "grass", "tall_grass", "fern", "large_fern", "dead_bush",
        "sweet_berry_bush", "sugar_cane", "wheat", "carrots", "potatoes",
        "beetroots", "pumpkin_stem", "melon_stem", "lily_pad", "dandelion",
        "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
        "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley",
        "wither_rose", "sunflower", "lilac", "rose_bush", "peony", "brown_mushroom",
        "red_mushroom", "azalea", "flowering_azalea", "pink_petals", "hanging_roots",
        "spore_blossom", "big_dripleaf", "small_dripleaf",
        "hopper", "composter", "skeleton_skull",
        "skeleton_wall_skull", "candle_cake", "cake", "bamboo", "nether_wart",
        "torchflower", "pitcher_plant", "crimson_roots", "warped_roots",
        "nether_sprouts", "crimson_fungus", "warped_fungus", "twisting_vines",
        "weeping_vines", "potted_fern", "amethyst_cluster", "pointed_dripstone",
        "tripwire_hook", "barrier", "structure_void", "sea_pickle", "kelp",
        "seagrass", "dried_kelp_block_slab");

    private static final String[] NON_FULL_SUFFIX = {
        "_slab", "_stairs", "_wall", "_fence", "_fence_gate", "_pane", "_door",
        "_trapdoor", "_leaves", "_carpet", "_bed", "_sign", "_wall_sign",
        "_hanging_sign", "_banner", "_wall_banner", "_button", "_pressure_plate",
        "_candle", "_sapling", "_head", "_wall_head", "_skull", "_coral", "_coral_fan",
        "_tulip", "_potted", "_rod", "_terminal"
    };

    /**
     * Cached as 1 for full and 2 for not full; null is never full.
     */
    public static boolean isFull(BS b) {
        if (b == null) return false;
        byte c = b.fullCache;
        if (c == 0) b.fullCache = c = computeFull(b.id()) ? (byte) 1 : (byte) 2;
        return c == 1;
    }

    /**
     * Any id not matched by the exact set, candle, a potted_ prefix or a suffix is a full cube, so
     * a new non-cube block counts as full until it is listed here.
     */
    private static boolean computeFull(String id) {
        if (NON_FULL_EXACT.contains(id)) return false;
        // plain candles and potted plants
        if (id.equals("candle") || id.startsWith("potted_")) return false;
        for (String s : NON_FULL_SUFFIX) if (id.endsWith(s)) return false;
        return true;
    }

    /** Blocks without a collision box. */
    private static final Set<String> NO_HITBOX = Set.of(
        "grass", "tall_grass", "fern", "large_fern", "dead_bush", "sugar_cane",
        "wheat", "carrots", "potatoes", "beetroots", "dandelion", "poppy",
        "blue_orchid", "allium", "azure_bluet", "oxeye_daisy", "cornflower",
        "lily_of_the_valley", "wither_rose", "sunflower", "lilac", "rose_bush",
        "peony", "brown_mushroom", "red_mushroom", "torchflower", "pink_petals",
        "vine", "glow_lichen", "hanging_roots", "torch", "wall_torch",
        "soul_torch", "soul_wall_torch", "crimson_roots", "warped_roots",
        "nether_sprouts", "seagrass", "kelp");

    /**
     * Null counts as having no hitbox, unlike isFull, where null is not full.
     */
    public static boolean noHitbox(BS b) {
        if (b == null) return true;
        byte c = b.hitboxCache;
        if (c == 0) {
            String id = b.id();
            b.hitboxCache = c = (b.isAir() || NO_HITBOX.contains(id)
                || id.endsWith("_tulip") || id.endsWith("_sapling")
                || id.endsWith("_button")) ? (byte) 1 : (byte) 2;
        }
        return c == 1;
    }

    /** Blocks that stop block-light propagation (opaque cubes-ish). */
    public static boolean blocksLight(BS b) {
        if (b == null) return false;
        byte c = b.lightCache;
        if (c == 0) b.lightCache = c = computeBlocksLight(b) ? (byte) 1 : (byte) 2;
        return c == 1;
    }

    /**
     * Glass, leaves and ice let light through; slabs block only when double; stairs never block;
     * everything else blocks exactly when full. A bottom oak_slab therefore passes light.
     */
    private static boolean computeBlocksLight(BS b) {
        if (b.isAir()) return false;
        String id = b.id();
        if (id.contains("glass")) return false;
        if (id.endsWith("_leaves") || id.equals("ice")) return false; // allow light
        if (id.endsWith("_slab")) return "double".equals(b.get("type"));
        if (id.endsWith("_stairs")) return false;
        return isFull(b);
    }

    /** Emitted light 0–15. */
    public static int emission(BS b) {
        if (b == null) return 0;
        // Stored as level + 1 so that 0 still means not computed; level 15 is kept as 16.
        if (b.emissionCache == 0) b.emissionCache = (byte) (computeEmission(b) + 1);
        return b.emissionCache - 1;
    }

    private static int computeEmission(BS b) {
        String id = b.id();
        return switch (id) {
            case "lantern", "glowstone", "sea_lantern", "jack_o_lantern",
                 "shroomlight", "lava", "ochre_froglight", "verdant_froglight",
                 "pearlescent_froglight", "beacon" -> 15;
            case "torch", "wall_torch", "end_rod" -> 14;
            case "soul_lantern", "soul_torch", "soul_wall_torch", "crying_obsidian" -> 10;
            // Campfires count as lit unless lit is explicitly false.
            case "campfire" -> "false".equals(b.get("lit")) ? 0 : 15;
            case "soul_campfire" -> "false".equals(b.get("lit")) ? 0 : 10;
            case "enchanting_table", "glow_lichen" -> 7;
            case "amethyst_cluster" -> 5;
            case "magma_block" -> 3;
            default -> {
                // lit candles glow 3 per candle
                if (id.equals("candle") || id.endsWith("_candle")) {
                    // Candles glow only when lit is true; candles defaults to 1, so four lit
                    // candles give 12. A non-numeric candles value makes parseInt throw.
                    if (!"true".equals(b.get("lit"))) yield 0;
                    int n = Integer.parseInt(b.props.getOrDefault("candles", "1"));
                    yield 3 * n;
                }
                yield 0;
            }
        };
    }

    public static boolean isFenceLike(BS b) {
        // nether_brick_fence is left out of the fence family.
        return b != null && b.id().endsWith("_fence") && !b.id().equals("nether_brick_fence");
    }
    public static boolean isPaneLike(BS b) {
        // Any id ending in glass_pane, plus iron bars.
        return b != null && (b.id().endsWith("glass_pane") || b.is("iron_bars"));
    }
    /** True building walls (stone_brick_wall …), not signs/torches/heads. */
    public static boolean isWall(BS b) {
        // Requires the _wall suffix, e.g. cobblestone_wall.
        return b != null && b.id().endsWith("_wall")
            && !b.id().endsWith("_sign") && !b.id().endsWith("_banner")
            && !b.id().endsWith("_torch") && !b.id().endsWith("_head") && !b.id().endsWith("_skull");
    }
    public static boolean hasAxis(String id) {
        // True for ids ending in _log, _wood, _stem or _hyphae, except mushroom_stem and pumpkin
        // and melon stems; crimson_stem counts.
        return (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_stem")
            || id.endsWith("_hyphae")) && !id.equals("mushroom_stem")
            && !id.endsWith("pumpkin_stem") && !id.endsWith("melon_stem");
    }
    /**
     * Matches by suffix only, so every stairs material qualifies.
     */
    public static boolean isStairs(BS b) { return b != null && b.id().endsWith("_stairs"); }
    public static boolean isGate(BS b) { return b != null && b.id().endsWith("_fence_gate"); }
}
