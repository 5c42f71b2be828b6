/*
 * Holds all the tunable data for one house style. Its public, mostly non-final fields start from
 * the defaults below, and a style overwrites them after construction. Only id is fixed at
 * construction. label resolves display names through roomLabels with the room key as fallback.
 * randomWeather swaps in an occasional wall variant drawn from the caller's Random.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.Site;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Random;

/**
 * All data of a building set.
 */
public final class Style {

    /**
     * The only fixed field; everything else starts from the initializers below.
     */
    public final StyleId id;

    /**
     * Only id is set here, so a fresh Style carries the generic defaults until a style changes
     * them.
     */
    public Style(StyleId id) { this.id = id; }

    /**
     * Rooms with no entry in roomLabels fall back to their RoomType key, so for example an
     * unlabelled KITCHEN shows "kitchen".
     */
    public String label(RoomType t) { return roomLabels.getOrDefault(t, t.key); }

    // ── identities for style-specific overrides ───────────────────────────
    public enum RoofKind { GABLE, STEEP_GABLE, HIP, FLAT, LONGHOUSE, GAMBREL,
                           /**
                            * Roof shapes selectable per style; the style's own roof field defaults
                            * to GABLE.
                            */
                           ASYMMETRIC, DOME, CONE, PYRAMID, BELL, LOW_HIP }
    /**
     * Window treatments; the default is SHUTTERED.
     */
    public enum WindowStyle { SHUTTERED, LOG_FRAMED, SLIT, GOTHIC, LARGE, ARCHED,
                              CROOKED, SMALL, TALL_ARCHED }
    /**
     * Mine layouts; the default is SWITCHBACK.
     */
    public enum MineType { SPIRAL, SWITCHBACK }

    // ── size constraints ──────────────────────────────────────────────────
    public int minW = 20, minD = 18;
    /**
     * Default lot size when no size is chosen, above the minimum of 20 by 18.
     */
    public int defW = 34, defD = 30;
    /**
     * Floor count bounds with the default between them; nothing here checks that minFloors <=
     * defFloors <= maxFloors.
     */
    public int minFloors = 1, maxFloors = 3, defFloors = 2;

    /**
     * No initializer, so both stay zero unless a style assigns them.
     */
    public int smallW, smallD;
    public int smallCottageD = 17;
    public int tinyMinD = 17;

    /**
     * Zero by default.
     */
    public int floorBonus = 0;

    // ── generation bias ───────────────────────────────────────────────────
    public HouseConfig.Basement defBasement = HouseConfig.Basement.MEDIUM;
    /**
     * Defaults used when the configuration gives no grounds choice.
     */
    public HouseConfig.Grounds defGrounds = HouseConfig.Grounds.MEDIUM;
    /**
     * Both flags start off.
     */
    public boolean needsBasement = false;
    public boolean roomsBelow = false;

    // ── roof / facade identity ────────────────────────────────────────────
    public RoofKind roof = RoofKind.GABLE;
    public int roofPitch = 1;
    public int overhang = 1;
    public WindowStyle window = WindowStyle.SHUTTERED;
    public MineType mineType = MineType.SWITCHBACK;

    // ── feature gates (chance 0..1) ───────────────────────────────────────
    public double towerChance = 0.30, balconyChance = 0.50, chimneyChance = 0.60, wingChance = 0.60;
    /**
     * Allowed flags gate a feature entirely, while the chance fields above give its probability.
     */
    public boolean porchAllowed = true, balconyAllowed = true, towerAllowed = true;
    /**
     * Off by default; see towerAllowed.
     */
    public boolean towerRequired = false;
    /**
     * Starting state of each feature for a new configuration.
     */
    public boolean defaultPorch = true, defaultBalcony = false, defaultTower = false;

    // ── rooms ─────────────────────────────────────────────────────────────
    public EnumSet<RoomType> optionalRooms = EnumSet.noneOf(RoomType.class);
    /**
     * Each set starts empty and is a separate instance per Style, so adding to one style's set
     * leaves others untouched.
     */
    public EnumSet<RoomType> defaultRooms  = EnumSet.noneOf(RoomType.class);
    public EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
    public EnumSet<Feature> defaultFeatures = EnumSet.noneOf(Feature.class);
    /**
     * The reference is final but the map is mutable; entries added here override label().
     */
    public final Map<RoomType, String> roomLabels = new EnumMap<>(RoomType.class);

    // ── palette (any material spec) ───────────────────────────────────────
    public String ground = "grass_block";
    /**
     * Palette values are block or material ids kept as plain strings and are not validated here.
     */
    public String foundation = "cobblestone";
    public String plinth = "stone_brick";
    public String wallGround = "stone_bricks";
    public String wallUpper = "stone_bricks";
    /**
     * Empty by default, which makes randomWeather always return its base block.
     */
    public String[] weather = {};                  // occasional wall variants
    /**
     * Fraction of calls that pick a variant, 0.10 meaning roughly one in ten.
     */
    public double weatherChance = 0.10;
    /**
     * These three start null; any reader must handle the missing value.
     */
    public String post = null;
    public String groundPost = null;
    public String beam = null;
    public String floor = "spruce_planks";
    public String floorStone = "stone_bricks";
    /**
     * A material prefix, while roofBlock holds a full block id.
     */
    public String roofMat = "dark_oak";            // stairs/slabs on the roof
    public String roofBlock = "dark_oak_planks";
    public String gable = "stone_bricks";          // gable-end triangles
    public String trim = "stone_brick";
    public String trimBlock = "stone_bricks";
    public String door = "spruce";                 // material id
    public String shutter = "spruce";
    public String fence = "spruce_fence";
    public String wallBlock = "cobblestone_wall";
    public String light = "lantern";
    public String glass = "glass_pane";
    public String accent = "chiseled_stone_bricks";
    public String chimney = "cobblestone";
    /**
     * Three path materials, declared together.
     */
    public String path1 = "gravel", path2 = "cobblestone", path3 = "dirt_path";
    public String bed = "red";
    public String carpet = "red_carpet";
    public String plankStairs = "spruce";
    public String slabWood = "spruce";
    public String leaves = "oak_leaves";
    public String treeLog = "oak_log";

    // ── dressing ──────────────────────────────────────────────────────────
    public double jettyChance = 0;                 // overhanging upper stories
    /**
     * Dressing fields mix on/off flags, chance values and plain integer settings.
     */
    public boolean brackets = true;
    public boolean flaredEaves = false;
    public double dormers = 0;                    // roof windows
    public double wallGables = 0;
    public int crossGablePitch = 2;
    public int gableRowMin = 28;
    public boolean frontChimneys = true;
    public boolean forgeChimneys = false;
    public boolean rockFace = false;
    public boolean lowRoofs = false;
    public boolean podium = false;
    public int terraceStep = 0;
    public int padMargin = 2;
    /**
     * Placement settings start from Site.DEFAULT and these integer defaults.
     */
    public Site site = Site.DEFAULT;
    public int siteBias = 50;
    public int earthwork = 400;
    public boolean wild = false;
    /**
     * Both start at 10.
     */
    public int embed = 10, drop = 10;
    public boolean upturnedCorners = false;
    public boolean canopy = false;
    public String porchPost = null;
    public double balconies = 0.0;
    public double bayWindows = 0;
    public boolean livingHall = false;
    public boolean storageHall = false;
    public boolean porchCottageOnly = false;
    public double ivy = 0;
    public double roofGrowth = 0;
    public double flowerBoxes = 0;
    public double beds = 0.4;
    /**
     * Each Style gets its own copy of this array from the field initializer, so changing one
     * style's flowers does not affect another.
     */
    public String[] flowers = {"red_tulip", "azure_bluet", "oxeye_daisy", "allium", "cornflower", "poppy"};
    public double doorDecor = 0.6;
    public int whimsy = 0;

    // ── mine identity ─────────────────────────────────────────────────────
    public String mineFloor = "cobblestone", mineFloorDeep = "cobbled_deepslate";
    /**
     * Each mine material has a surface value and a Deep counterpart.
     */
    public String mineCore = "stone_bricks", mineCoreDeep = "deepslate_bricks";
    public String mineStair = "stone_brick", mineStairDeep = "deepslate_brick";
    public String minePillar = "spruce_log", minePillarDeep = "dark_oak_log";
    public String mineTorch = "wall_torch";
    /**
     * Unset by default.
     */
    public String mineAccent = null, mineSurface = null, mineSurfaceStair = null;

    /** picks a weather variant with weatherChance, otherwise returns base */
    public String randomWeather(Random r, String base) {
        // The length test runs first, so an empty weather array returns base without drawing from
        // r, keeping the caller's random sequence unchanged; the negated >= also makes a NaN
        // chance pick a variant every time.
        if (weather.length != 0 && !(r.nextDouble() >= weatherChance)) {
            // Each variant is equally likely: with three entries, each gets one third of the
            // chosen cases.
            return weather[r.nextInt(weather.length)];
        }
        // Reached when there are no variants or the roll landed at or above weatherChance.
        return base;
    }
}
