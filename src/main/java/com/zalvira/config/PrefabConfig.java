/*
 * Builds the mod's server settings as one NeoForge ModConfigSpec, entirely inside a static
 * initializer that defines every value on a single builder and keeps each returned handle in a
 * public static final field. The values fall into three sections, placement, generator and mines,
 * each opened with push and closed with pop before SPEC is built last. String-list values are
 * checked entry by entry with regular expressions, and numeric values are clamped to their
 * defineInRange bounds. Callers read values through get, which supplies a fallback while the
 * config cannot be read yet. The nested enums give the choices for the enum-valued settings.
 */
package com.zalvira.config;

import com.zalvira.gen.proc.StyleId;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class PrefabConfig {
    /**
     * The finished spec holding every value below; it is assigned only at the end of the static
     * block, once all sections are closed.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue REQUIRE_CATALOGUE;
    public static final ModConfigSpec.BooleanValue CONSUME_CATALOGUE;
    public static final ModConfigSpec.BooleanValue EXEMPT_OPERATORS;
    /**
     * Each entry must look like namespace:path=count with a count of one to six digits, so
     * "minecraft:emerald=16" passes and "minecraft:emerald=1000000" does not.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PLACEMENT_COST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COST_BY_SIZE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COST_BY_GENRE;
    public static final ModConfigSpec.DoubleValue BASEMENT_COST;
    public static final ModConfigSpec.DoubleValue MINE_COST;
    public static final ModConfigSpec.IntValue UNDO_MINUTES;
    public static final ModConfigSpec.EnumValue<BuildSpeed> BUILD_SPEED;
    public static final ModConfigSpec.BooleanValue BUILD_EFFECTS;
    public static final ModConfigSpec.EnumValue<BuildMode> BUILD_MODE;
    public static final ModConfigSpec.DoubleValue MATERIAL_MULTIPLIER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MATERIAL_FAMILIES;
    public static final ModConfigSpec.IntValue SITES_PER_PLAYER;
    public static final ModConfigSpec.IntValue MAX_PLACEMENT_DISTANCE;
    public static final ModConfigSpec.IntValue PROTECTED_BLOCK_TOLERANCE;
    public static final ModConfigSpec.BooleanValue BLOCK_STRUCTURE_OVERLAP;
    public static final ModConfigSpec.BooleanValue BLEND_TERRAIN;
    public static final ModConfigSpec.IntValue BLEND_WIDTH;
    public static final ModConfigSpec.IntValue BLEND_MAX_STEP;
    public static final ModConfigSpec.BooleanValue FIT_TERRAIN;
    public static final ModConfigSpec.BooleanValue ALLOW_CUSTOM_HOUSES;
    public static final ModConfigSpec.IntValue MAX_ROOMS;
    public static final ModConfigSpec.BooleanValue DEEP_MINES;
    public static final ModConfigSpec.IntValue MINE_BOTTOM_Y;
    public static final ModConfigSpec.EnumValue<Recovery> MINE_RECOVERY;

    static {
        // Each value defined between a push and its matching pop lands under that section name, so
        // requireCatalogue is stored as placement.requireCatalogue.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("placement");
        REQUIRE_CATALOGUE = b.comment("Survival players must carry a Prefab House Catalogue to place a house.").define("requireCatalogue", true);
        CONSUME_CATALOGUE = b.comment("Consume the catalogue when a survival player places a house.").define("consumeCatalogue", false);
        EXEMPT_OPERATORS = b.comment(
                "Operators, and a single-player world's owner with cheats on, place houses for free and need no",
                "catalogue or hammer. Set to false to make them follow the survival rules too; creative players are always free.")
                .define("exemptOperators", true);
        // The list may be empty, and its default supplier gives an empty list; only lowercase ids
        // pass the check, so "Minecraft:emerald=16" is rejected, while "=0" is accepted.
        PLACEMENT_COST = b.comment(
                "What survival players pay to place a medium-sized house, as item=count entries, e.g.",
                "[\"minecraft:emerald=16\", \"minecraft:gold_ingot=4\"]. Empty: houses are free. Each count is multiplied by the",
                "multipliers below (rounded up) and undo gives it back.")
                .defineListAllowEmpty(List.of("placementCost"), List::of, o -> o instanceof String s && s.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+=[0-9]{1,6}"));
        // The default gives all five size names; any entries given are checked with
        // multiplierEntry, so they must be lowercase key=number pairs.
        COST_BY_SIZE = b.comment(
                "Price multiplier by house size, as size=multiplier entries. A house's size is the floor area of its",
                "rooms above ground: tiny under 400 blocks, small under 650, medium under 1500, large under 2200, huge 2200 or more.")
                .defineListAllowEmpty(List.of("costBySize"),
                        () -> List.of("tiny=0.5", "small=0.75", "medium=1", "large=1.5", "huge=2"),
                        PrefabConfig::multiplierEntry);
        // The genre names in this comment are joined from the key of every StyleId value when the
        // class loads, so the text follows that enum.
        COST_BY_GENRE = b.comment(
                "Price multiplier by genre, as genre=multiplier entries, e.g. [\"wizard_tower=1.5\", \"fairy_hut=0.8\"].",
                "Genres not listed cost 1x. Genres: " + Arrays.stream(StyleId.values())
                        .map(s -> s.key).collect(Collectors.joining(", ")) + ".")
                .defineListAllowEmpty(List.of("costByGenre"), List::of, PrefabConfig::multiplierEntry);
        // Both multipliers accept 0 to 100; a value outside that range is not accepted as it
        // stands.
        BASEMENT_COST = b.comment("Price multiplier for a house with rooms below ground.").defineInRange("basementCostMultiplier", 1.25D, 0D, 100D);
        MINE_COST = b.comment("Price multiplier for a house with a deep mine (only while deepMines is on).").defineInRange("mineCostMultiplier", 1.25D, 0D, 100D);
        // Bounded from 0 up to 1440 minutes, which is one day.
        UNDO_MINUTES = b.comment(
                "How long (minutes) a player can undo the last house they placed with /prefabhouse undo, as long as nothing",
                "of it has been broken and no chest in it used. 0 turns undo off.")
                .defineInRange("undoMinutes", 30, 0, 1440);
        // The timings in the comment follow from BuildSpeed.courseTicks at 20 ticks a second: 6
        // ticks is 0.3 seconds, 12 is 0.6 and 30 is 1.5.
        BUILD_SPEED = b.comment(
                "How a placed house goes up. INSTANT: within a few seconds, as before 2.1. FAST, NORMAL, SLOW: it rises course",
                "by course (about 0.3, 0.6 and 1.5 seconds a course above ground: a three-floor Massive house in about 12, 25 and",
                "60 seconds). The house built is the same.")
                .defineEnum("buildSpeed", BuildSpeed.NORMAL);
        BUILD_EFFECTS = b.comment(
                "A house that rises course by course shows it: a ring of light round the lot as it starts, a glowing line and dust",
                "along each course as it is laid, and sparks, confetti and a fanfare when it stands. Particles and sounds only.")
                .define("buildEffects", true);
        BUILD_MODE = b.comment(
                "FREE: the catalogue places a house at once (for placementCost, if any), as before 2.1. BLUEPRINT: the catalogue sets out a",
                "building site instead; the house's materials are brought to it (its blocks counted in families: wood, stone, glass,",
                "cloth, metal, lighting, garden, furnishings, each paid with any block of that family) and the house is built once its",
                "bill is covered. placementCost and the Mods section's blocks are part of the bill; the Builder's Hammer's extensions",
                "cost their materials too. Creative players and exempt operators build at once and free in both modes.")
                .defineEnum("buildMode", BuildMode.FREE);
        // Defaults to 0.5 and accepts 0 to 100, so a value above 1 asks for more blocks than the
        // house holds.
        MATERIAL_MULTIPLIER = b.comment(
                "BLUEPRINT mode: the share of a house's blocks its bill asks for (1 = every block, 0.5 = half of each family).")
                .defineInRange("materialMultiplier", 0.5D, 0D, 100D);
        MATERIAL_FAMILIES = b.comment(
                "BLUEPRINT mode: a further multiplier by material family, as family=multiplier entries, e.g. [\"glass=2\", \"garden=0\"].",
                "Families: wood, stone, glass, cloth, metal, lighting, garden, furnishings. Unlisted = 1. What counts as which family is",
                "decided by the item tags zalvira:materials/<family> (empty as shipped) and otherwise by the block itself.")
                .defineListAllowEmpty(List.of("materialFamilies"), List::of, PrefabConfig::multiplierEntry);
        // The lower bound of 1 means a player can always have at least one site.
        SITES_PER_PLAYER = b.comment("BLUEPRINT mode: how many building sites a player may have set out at a time.")
                .defineInRange("sitesPerPlayer", 1, 1, 64);
        // Bounded from 16 to 512 blocks, with 128 as the default.
        MAX_PLACEMENT_DISTANCE = b.comment("Maximum distance (blocks) between the player and the house being placed.")
                .defineInRange("maxPlacementDistance", 128, 16, 512);
        // A tolerance of 0 is allowed, up to 1000, with 6 as the default.
        PROTECTED_BLOCK_TOLERANCE = b.comment(
                "How many player-built looking blocks (planks, glass, torches, rails...) may be",
                "overwritten before placement is refused. Containers and other block entities are never overwritten.")
                .defineInRange("protectedBlockTolerance", 6, 0, 1000);
        BLOCK_STRUCTURE_OVERLAP = b.comment("Refuse placement that overlaps a generated surface structure (villages, outposts...).")
                .define("blockStructureOverlap", true);
        BLEND_TERRAIN = b.comment(
                "Reshape the land around a placed house's lot into a gentle slope, so the lot meets the terrain instead",
                "ending in a dirt wall or a ledge. Only natural ground (tag zalvira:blend_ground) and plants on it",
                "are touched, each column keeps its own surface block, and claimed land is left alone.")
                .define("blendTerrain", true);
        // Both blend settings share the range 1 to 12 blocks.
        BLEND_WIDTH = b.comment("Width (blocks) of the blended ring around the lot.").defineInRange("blendWidth", 6, 1, 12);
        BLEND_MAX_STEP = b.comment(
                "Largest height difference (blocks) between the lot and the land that is blended; steeper",
                "terrain such as cliffs is left as it is.").defineInRange("blendMaxStep", 5, 1, 12);
        FIT_TERRAIN = b.comment(
                "Houses of the Varied architecture are laid into the land: the house stands at a height taken from the ground",
                "under it, the ground rises against its walls below the windows and falls away to show its plinth, the garden follows",
                "the terrain in terraces with retaining walls of the house's foundation stone, paths climb in walkable steps and carry",
                "on into the land, trees and water in the garden are kept, and a site that would need too much earthwork is refused.",
                "False places every house on a level lot, as houses of the Original architecture always are.")
                .define("fitTerrain", true);
        // Closes placement before the generator section opens; an unbalanced push would nest the
        // following sections inside it.
        b.pop();
        b.push("generator");
        ALLOW_CUSTOM_HOUSES = b.comment("Allow players to place their own generated (customised) designs.").define("allowCustomHouses", true);
        // Bounded from 0 to 40 optional rooms, with 24 as the default.
        MAX_ROOMS = b.comment("Maximum number of optional rooms a generated design may request.").defineInRange("maxOptionalRooms", 24, 0, 40);
        b.pop();
        b.push("mines");
        DEEP_MINES = b.comment("Dig every house's mine down to the deepslate layer when the house is placed.").define("deepMines", true);
        // The range only bounds the stored number, from -2032 to 2000, with -32 as the default.
        MINE_BOTTOM_Y = b.comment(
                "World height of the mine's bottom chamber floor (deepslate starts below y=0 in the overworld).",
                "Always kept above the bottom of the world and at least one flight below the house.")
                .defineInRange("mineBottomY", -32, -2032, 2000);
        MINE_RECOVERY = b.comment(
                "What the recovery chests at the bottom of the mine contain. Only blocks the mine actually cleared",
                "are ever counted, each exactly once: DROPS = what hand-mining them with an iron pickaxe drops,",
                "BLOCKS = the blocks themselves (silk-touch style), NONE = nothing.")
                .defineEnum("recovery", Recovery.DROPS);
        // The last pop must come before build so that every push is balanced.
        b.pop();
        // Assigned last, after the final pop, so the built spec holds every value defined above.
        SPEC = b.build();
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PrefabConfig() {}

    /**
     * Accepts a lowercase key of letters, digits and underscores, then =, then digits with an
     * optional fraction: "glass=2" and "huge=1.5" pass, while "glass=.5", "glass=-1" and "Glass=2"
     * fail. It checks the entries of the three multiplier lists.
     */
    private static boolean multiplierEntry(Object o) {
        return o instanceof String s && s.matches("[a-z0-9_]+=[0-9]+(\\.[0-9]+)?");
    }

    /**
     * The value, or {@code fallback} when the config cannot be read yet.
     */
    public static <T> T get(ModConfigSpec.ConfigValue<T> key, T fallback) {
        // Reading a ModConfigSpec value before its config is loaded throws IllegalStateException;
        // only that exception is caught, so get(UNDO_MINUTES, 30) gives 30 at that stage, and any
        // other exception still propagates.
        try {
            return key.get();
        } catch (IllegalStateException early) {
            return fallback;
        }
    }

    /**
     * The choices for MINE_RECOVERY, with DROPS as the default.
     */
    public enum Recovery { DROPS, BLOCKS, NONE }

    /**
     * The choices for BUILD_MODE, with FREE as the default.
     */
    public enum BuildMode { FREE, BLUEPRINT }

    /** How a placed house goes up; see {@link #BUILD_SPEED}. */
    public enum BuildSpeed {
        /**
         * Ticks spent on each course of the house; INSTANT's 0 gives no delay per course.
         */
        INSTANT(0), FAST(6), NORMAL(12), SLOW(30);

        /**
         * The course delay in ticks, fixed per constant by the constructor below.
         */
        public final int courseTicks;

        BuildSpeed(int courseTicks) {
            this.courseTicks = courseTicks;
        }
    }
}
