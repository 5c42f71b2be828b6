/*
 * Builds, once during class initialisation, a fixed table that maps each StyleId to a filled-in
 * Style. Each Style holds footprint and floor limits, roof and window kinds, chance fractions,
 * material names as plain strings, room and feature sets, and mine materials. The static block
 * runs in three passes that must stay in order. First each style is constructed, filled and put
 * into the EnumMap (Hillside Burrow's decoration is added right after its own put). Then a tuning
 * pass fetches some of those same objects back through get and adds decorative values, and finally
 * site() gives every registered style its terrain-shaping numbers. Both later passes look styles
 * up in the map, so a style must be put before it is tuned or shaped, and get hands every caller
 * the same mutable instance.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.Site;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/** Table of the aesthetic styles, keyed by id. */
public final class Styles {

    /**
     * Private and empty, so no instance is ever made; the table lives only in static state and is
     * read through get.
     */
    private Styles() {}

    /**
     * Filled entirely by the static block below, and this class never adds or removes entries
     * afterwards, though the Style values inside stay mutable. Because the whole table is built
     * during class initialisation, the JVM finishes it before any other thread can reach get.
     * Being an EnumMap, a lookup for a StyleId that was never put returns null rather than
     * throwing.
     */
    private static final Map<StyleId, Style> ALL = new EnumMap<>(StyleId.class);

    static {
        // ---- Medieval Manor ----
        Style s = new Style(StyleId.MEDIEVAL_MANOR);
        // Footprint limits in this table keep minW ≤ smallW ≤ defW and minD ≤ smallD ≤ defD for
        // every style that sets the small pair; here that is 24 ≤ 26 ≤ 42 and 20 ≤ 21 ≤ 32.
        // Nothing checks this ordering, so edits must keep it by hand. Only maxFloors is set, so
        // minFloors and defFloors keep whatever a fresh Style starts with.
        s.smallW = 26; s.smallD = 21; s.minW = 24; s.minD = 20; s.defW = 42; s.defD = 32; s.maxFloors = 3;
        // Across the table, roofPitch is 1 for the plain gable, hip, low-hip and flat kinds and 2
        // for the steep, asymmetric, longhouse, cone and bell kinds. Overhang runs from 0 on flat
        // roofs up to 3 on the Alpine Chalet.
        s.roof = Style.RoofKind.GABLE; s.roofPitch = 1; s.overhang = 1;
        s.window = Style.WindowStyle.SHUTTERED;
        s.mineType = Style.MineType.SWITCHBACK;
        // Every chance and adornment fraction in this table stays within 0.0 to 1.0, and both ends
        // are used: chimneyChance is 1.0 for several styles and exactly 0.0 for Desert Oasis,
        // Nordic Longhouse and Treehouse.
        s.towerChance = 0.35; s.balconyChance = 0.6; s.chimneyChance = 0.9; s.wingChance = 0.8;
        // balconyAllowed and towerAllowed are left untouched here, so they hold the Style starting
        // values; only some later styles assign them explicitly.
        s.defaultPorch = true; s.defaultBalcony = true;
        // Material fields are bare name strings that nothing here validates, so a misspelt name is
        // stored as is and only surfaces where it is read. Some fields take the full block name
        // (stone_bricks) and others a stem (stone_brick, spruce), so the same word family appears
        // in both forms depending on the field.
        s.foundation = "cobblestone"; s.plinth = "stone_brick"; s.wallGround = "stone_bricks"; s.wallUpper = "calcite";
        // weather lists the alternate wall blocks that go with weatherChance; here two names share
        // a 0.12 chance. The arrays run from one entry (Coastal Estate, Desert Oasis) to three,
        // and styles that never assign weather keep the Style default.
        s.weather = new String[]{"mossy_stone_bricks", "cracked_stone_bricks"}; s.weatherChance = 0.12;
        s.post = "dark_oak_log"; s.beam = "dark_oak_log"; s.floor = "spruce_planks"; s.floorStone = "stone_bricks";
        s.roofMat = "dark_oak"; s.roofBlock = "dark_oak_planks"; s.gable = "calcite";
        s.trim = "stone_brick"; s.trimBlock = "stone_bricks";
        s.door = "spruce"; s.shutter = "spruce"; s.fence = "dark_oak_fence"; s.wallBlock = "cobblestone_wall";
        s.accent = "chiseled_stone_bricks"; s.chimney = "cobblestone";
        s.path1 = "stone_bricks"; s.path2 = "cobblestone"; s.path3 = "gravel";
        // bed takes a colour word while carpet takes the full name, so the two are kept in step by
        // hand (red with red_carpet). Swamp Manor and Fairy Hut instead pair a colour bed with
        // moss_carpet.
        s.bed = "red"; s.carpet = "red_carpet";
        s.plankStairs = "spruce"; s.slabWood = "spruce";
        // EnumSet.of ignores the written order and drops repeats, so these sets iterate in
        // RoomType declaration order whatever order is listed. optionalRooms is the style's full
        // room pool, and in every entry of this table defaultRooms is drawn from it.
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.LIBRARY, RoomType.STUDY,
                RoomType.ARMORY, RoomType.TROPHY_ROOM, RoomType.BREWING_ROOM, RoomType.GUEST_BEDROOM, RoomType.PANTRY,
                RoomType.TREASURE_ROOM, RoomType.MAP_ROOM, RoomType.ALCHEMY_ROOM, RoomType.ATTIC);
        // In every style of this table, defaultRooms is a subset of optionalRooms; here
        // DINING_ROOM, WORKSHOP and STUDY all appear in the thirteen-room pool above. Nothing
        // enforces this, so adding a default without also adding it to the pool breaks the
        // pattern.
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.STUDY);
        // features is the style's pool of outdoor extras; like the room sets it is an EnumSet, so
        // the listing order carries no meaning.
        s.features = EnumSet.of(Feature.GARDEN, Feature.VEGETABLE_GARDEN, Feature.WORK_AREA, Feature.WOODPILE,
                Feature.WELL, Feature.ORCHARD, Feature.STORAGE_SHED, Feature.LOT_FENCE, Feature.LANTERN_POSTS,
                Feature.TREES, Feature.FIRE_PIT);
        // defaultFeatures is likewise a subset of features for every style in the table; here it
        // holds seven of the eleven pooled features.
        s.defaultFeatures = EnumSet.of(Feature.GARDEN, Feature.VEGETABLE_GARDEN, Feature.WORK_AREA,
                Feature.WOODPILE, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        // The key is read from s.id rather than written out again by hand. Putting a style whose
        // id is already present would replace the earlier entry, as Map.put does.
        ALL.put(s.id, s);

        // ---- Ranger Lodge ----
        s = new Style(StyleId.RANGER_LODGE);
        // Ranger Lodge sets no smallW or smallD, so those keep the Style starting values and the
        // small-size ordering above does not apply. defFloors equals maxFloors at 2.
        s.minW = 30; s.minD = 20; s.defW = 48; s.defD = 34; s.maxFloors = 2; s.defFloors = 2;
        s.roof = Style.RoofKind.GABLE; s.roofPitch = 1; s.overhang = 2;
        s.window = Style.WindowStyle.LOG_FRAMED;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.15; s.balconyChance = 0.4; s.chimneyChance = 1.0; s.wingChance = 0.9;
        // balconyAllowed is set true explicitly while defaultBalcony is false, so balconies are
        // permitted but not on by default.
        s.defaultPorch = true; s.balconyAllowed = true; s.defaultBalcony = false;
        // Both wall fields use spruce_log, unlike the stone-under-other-material split of most
        // styles; the foundation is mossy while the plinth is plain cobblestone.
        s.foundation = "mossy_cobblestone"; s.plinth = "cobblestone"; s.wallGround = "spruce_log"; s.wallUpper = "spruce_log";
        s.post = "stripped_spruce_log"; s.beam = "spruce_log"; s.floor = "spruce_planks"; s.floorStone = "cobblestone";
        s.roofMat = "spruce"; s.roofBlock = "spruce_planks"; s.gable = "spruce_planks";
        s.trim = "spruce"; s.trimBlock = "stripped_spruce_wood";
        s.door = "spruce"; s.shutter = "spruce"; s.fence = "spruce_fence"; s.wallBlock = "mossy_cobblestone_wall";
        s.accent = "stripped_spruce_wood"; s.chimney = "cobblestone";
        s.path1 = "dirt_path"; s.path2 = "coarse_dirt"; s.path3 = "podzol";
        s.bed = "green"; s.carpet = "green_carpet";
        s.plankStairs = "spruce"; s.slabWood = "spruce";
        // leaves and treeLog are first set here. Medieval Manor, Village Homestead and Coastal
        // Estate never assign them, so those styles use the Style starting values.
        s.leaves = "spruce_leaves"; s.treeLog = "spruce_log";
        // roomLabels is never assigned in this class, so put relies on each Style already owning a
        // map. The label renames LIVING_ROOM for this style only, and livingHall is set alongside
        // it. Nordic Longhouse repeats the same pairing, while Dwarven Hall uses the great_hall
        // label without setting livingHall.
        s.roomLabels.put(RoomType.LIVING_ROOM, "great_hall"); s.livingHall = true;
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.TROPHY_ROOM, RoomType.ARMORY,
                RoomType.STUDY, RoomType.PANTRY, RoomType.GUEST_BEDROOM, RoomType.MAP_ROOM, RoomType.BREWING_ROOM,
                RoomType.FARM_ROOM, RoomType.LIBRARY, RoomType.HERB_STORAGE);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.TROPHY_ROOM);
        s.features = EnumSet.of(Feature.ARCHERY_RANGE, Feature.FIRE_PIT, Feature.WOODPILE, Feature.WORK_AREA,
                Feature.HERB_GARDEN, Feature.POND, Feature.STORAGE_SHED, Feature.ANIMAL_PEN, Feature.LOT_FENCE,
                Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.ARCHERY_RANGE, Feature.FIRE_PIT, Feature.WOODPILE, Feature.WORK_AREA,
                Feature.LANTERN_POSTS, Feature.TREES);
        // defGrounds is set to LARGE for most styles. Medieval Manor, Mountain Keep, Alchemist
        // House, Wizard Tower and Rustic Townhouse never assign it and keep the Style starting
        // value.
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // ---- Mountain Keep ----
        s = new Style(StyleId.MOUNTAIN_KEEP);
        // Mountain Keep keeps the footprint ordering: 26 ≤ 32 ≤ 46 wide and 24 ≤ 28 ≤ 38 deep.
        s.smallW = 32; s.smallD = 28; s.minW = 26; s.minD = 24; s.defW = 46; s.defD = 38;
        // Floor limits stay ordered min ≤ def ≤ max (2 ≤ 3 ≤ 5), as they do for every style that
        // sets all three. floorBonus 1 appears only on Mountain Keep, Alchemist House, Wizard
        // Tower and Gothic Manor.
        s.minFloors = 2; s.maxFloors = 5; s.defFloors = 3; s.floorBonus = 1;
        // A FLAT roof comes with overhang 0 here, as it does for Desert Oasis and Hillside Burrow;
        // roofPitch is still given as 1.
        s.roof = Style.RoofKind.FLAT; s.roofPitch = 1; s.overhang = 0;
        s.window = Style.WindowStyle.SLIT;
        s.mineType = Style.MineType.SPIRAL;
        s.towerChance = 0.90; s.balconyChance = 0.3; s.chimneyChance = 0.5; s.wingChance = 0.7;
        // porchCottageOnly is true while defaultPorch is false. Desert Oasis is the only other
        // style with porchCottageOnly, and it sets defaultPorch true.
        s.defaultPorch = false; s.porchCottageOnly = true; s.defaultTower = true;
        // defBasement takes one of HouseConfig's Basement values (MEDIUM, LARGE and HUGE appear in
        // this table). Styles without such a line keep the Style default.
        s.defBasement = HouseConfig.Basement.LARGE;
        s.foundation = "cobblestone"; s.plinth = "cobblestone"; s.wallGround = "stone_bricks"; s.wallUpper = "stone_bricks";
        // Three weathering alternates share a 0.14 chance, with andesite joining the two
        // stone-brick variants.
        s.weather = new String[]{"mossy_stone_bricks", "cracked_stone_bricks", "andesite"}; s.weatherChance = 0.14;
        // post and beam are not assigned for this style, so the Style starting values stand. The
        // same holds for Desert Oasis, Wizard Tower, Fairy Hut, Gothic Manor and Greek Villa.
        s.floor = "spruce_planks"; s.floorStone = "polished_andesite";
        s.roofMat = "deepslate_tile"; s.roofBlock = "deepslate_tiles"; s.gable = "stone_bricks";
        s.trim = "stone_brick"; s.trimBlock = "polished_andesite";
        s.door = "dark_oak"; s.shutter = "dark_oak"; s.fence = "dark_oak_fence"; s.wallBlock = "stone_brick_wall";
        s.accent = "chiseled_stone_bricks"; s.chimney = "stone_bricks";
        s.path1 = "cobblestone"; s.path2 = "gravel"; s.path3 = "andesite";
        s.bed = "blue"; s.carpet = "blue_carpet";
        s.plankStairs = "spruce"; s.slabWood = "spruce";
        s.leaves = "spruce_leaves"; s.treeLog = "spruce_log";
        s.optionalRooms = EnumSet.of(RoomType.ARMORY, RoomType.TREASURE_ROOM, RoomType.WORKSHOP, RoomType.LIBRARY,
                RoomType.STUDY, RoomType.MAP_ROOM, RoomType.DINING_ROOM, RoomType.GUEST_BEDROOM, RoomType.TROPHY_ROOM,
                RoomType.CLAN_ROOM, RoomType.BREWING_ROOM, RoomType.RITUAL_ROOM, RoomType.OBSERVATORY);
        s.defaultRooms = EnumSet.of(RoomType.ARMORY, RoomType.TREASURE_ROOM, RoomType.WORKSHOP, RoomType.MAP_ROOM);
        s.features = EnumSet.of(Feature.TERRACES, Feature.TRAINING_YARD, Feature.WELL, Feature.WORK_AREA,
                Feature.STORAGE_SHED, Feature.WEAPON_RACKS, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES,
                Feature.GARDEN);
        s.defaultFeatures = EnumSet.of(Feature.TERRACES, Feature.TRAINING_YARD, Feature.WELL, Feature.LOT_FENCE,
                Feature.LANTERN_POSTS);
        // Mine materials come in plain and Deep pairs, and only the fields a style assigns change.
        // A style that sets mineCore but not mineCoreDeep, such as Village Homestead, keeps the
        // Style starting value for the deep variant.
        s.mineCore = "stone_bricks"; s.mineCoreDeep = "polished_deepslate";
        s.minePillar = "stone_bricks"; s.minePillarDeep = "deepslate_tiles";
        s.mineFloor = "andesite"; s.mineAccent = "chiseled_stone_bricks";
        ALL.put(s.id, s);

        // ---- Village Homestead ----
        s = new Style(StyleId.VILLAGE_HOMESTEAD);
        s.smallW = 26; s.smallD = 21; s.minW = 24; s.minD = 20; s.defW = 46; s.defD = 34; s.maxFloors = 3;
        // Same gable roof, pitch and overhang as Medieval Manor.
        s.roof = Style.RoofKind.GABLE; s.roofPitch = 1; s.overhang = 1;
        s.window = Style.WindowStyle.SHUTTERED;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.10; s.balconyChance = 0.30; s.chimneyChance = 1.0; s.wingChance = 0.9;
        s.defaultPorch = true; s.towerAllowed = false;  // lean farmhouse, no tower
        // Both wall fields are oak_planks over a cobblestone foundation and plinth, with
        // stripped_oak_log for posts and beams on the next line.
        s.foundation = "cobblestone"; s.plinth = "cobblestone"; s.wallGround = "oak_planks"; s.wallUpper = "oak_planks";
        s.post = "stripped_oak_log"; s.beam = "stripped_oak_log";
        s.floor = "oak_planks"; s.floorStone = "bricks";
        s.roofMat = "spruce"; s.roofBlock = "spruce_planks"; s.gable = "oak_planks";
        s.trim = "spruce"; s.trimBlock = "stripped_oak_wood";
        s.door = "oak"; s.shutter = "spruce"; s.fence = "oak_fence"; s.wallBlock = "cobblestone_wall";
        s.accent = "stripped_spruce_wood"; s.chimney = "bricks";
        s.path1 = "dirt_path"; s.path2 = "gravel"; s.path3 = "coarse_dirt";
        s.bed = "yellow"; s.carpet = "yellow_carpet";
        s.plankStairs = "oak"; s.slabWood = "oak";
        // STORAGE gets its own label and storageHall is set with it, the same pairing Coastal
        // Estate uses. Dwarven Hall relabels STORAGE without setting storageHall.
        s.roomLabels.put(RoomType.STORAGE, "storage_barn"); s.storageHall = true;
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.PANTRY, RoomType.WORKSHOP, RoomType.FARM_ROOM,
                RoomType.GUEST_BEDROOM, RoomType.STUDY, RoomType.BREWING_ROOM, RoomType.LIBRARY, RoomType.ATTIC);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.PANTRY, RoomType.WORKSHOP);
        s.features = EnumSet.of(Feature.VEGETABLE_GARDEN, Feature.GARDEN, Feature.ANIMAL_PEN, Feature.WELL,
                Feature.ORCHARD, Feature.WOODPILE, Feature.STORAGE_SHED, Feature.WORK_AREA, Feature.POND,
                Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.VEGETABLE_GARDEN, Feature.GARDEN, Feature.ANIMAL_PEN, Feature.WELL,
                Feature.WOODPILE, Feature.LOT_FENCE, Feature.TREES);
        // Only three mine fields are given, so every other mine material, including each Deep
        // variant except minePillarDeep, stays at the Style starting value.
        s.minePillar = "oak_log"; s.minePillarDeep = "spruce_log"; s.mineCore = "cobblestone";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // ---- Alchemist House ----
        s = new Style(StyleId.ALCHEMIST_HOUSE);
        // Alchemist House keeps the ordering at 22 ≤ 27 ≤ 36 wide and 20 ≤ 25 ≤ 32 deep.
        s.smallW = 27; s.smallD = 25; s.minW = 22; s.minD = 20; s.defW = 36; s.defD = 32;
        s.minFloors = 2; s.maxFloors = 5; s.defFloors = 3; s.floorBonus = 1;
        // STEEP_GABLE always comes with roofPitch 2 in this table, here and on Storybook Manor,
        // Rustic Townhouse and Gothic Manor.
        s.roof = Style.RoofKind.STEEP_GABLE; s.roofPitch = 2; s.overhang = 1;
        s.window = Style.WindowStyle.GOTHIC;
        s.mineType = Style.MineType.SPIRAL;
        s.towerChance = 0.90; s.balconyChance = 0.40; s.chimneyChance = 0.9; s.wingChance = 0.5;
        s.defaultPorch = true; s.defaultTower = true;
        s.defBasement = HouseConfig.Basement.MEDIUM;
        // plinth uses the singular polished_blackstone_brick against the plural foundation name,
        // following the stem-versus-block split seen in other styles.
        s.foundation = "polished_blackstone_bricks"; s.plinth = "polished_blackstone_brick";
        s.wallGround = "deepslate_bricks"; s.wallUpper = "deepslate_bricks";
        s.weather = new String[]{"cracked_deepslate_bricks", "deepslate_tiles"}; s.weatherChance = 0.12;
        s.post = "stripped_dark_oak_log"; s.beam = "dark_oak_log"; s.floor = "dark_oak_planks"; s.floorStone = "polished_deepslate";
        s.roofMat = "deepslate_tile"; s.roofBlock = "deepslate_tiles"; s.gable = "deepslate_bricks";
        s.trim = "polished_blackstone_brick"; s.trimBlock = "polished_blackstone_bricks";
        s.door = "dark_oak"; s.shutter = "dark_oak"; s.fence = "dark_oak_fence"; s.wallBlock = "polished_blackstone_brick_wall";
        // light is assigned only for this style; every other style keeps the Style starting light.
        s.light = "soul_lantern"; s.accent = "chiseled_polished_blackstone"; s.chimney = "polished_blackstone_bricks";
        s.path1 = "polished_blackstone"; s.path2 = "blackstone"; s.path3 = "gravel";
        s.bed = "purple"; s.carpet = "purple_carpet";
        s.plankStairs = "dark_oak"; s.slabWood = "dark_oak";
        s.leaves = "dark_oak_leaves"; s.treeLog = "dark_oak_log";
        s.optionalRooms = EnumSet.of(RoomType.LIBRARY, RoomType.ALCHEMY_ROOM, RoomType.BREWING_ROOM, RoomType.STUDY,
                RoomType.LABORATORY, RoomType.HERB_STORAGE, RoomType.RITUAL_ROOM, RoomType.HIDDEN_ROOM,
                RoomType.TREASURE_ROOM, RoomType.OBSERVATORY, RoomType.GUEST_BEDROOM, RoomType.DINING_ROOM,
                RoomType.ATTIC);
        s.defaultRooms = EnumSet.of(RoomType.LIBRARY, RoomType.ALCHEMY_ROOM, RoomType.HIDDEN_ROOM, RoomType.STUDY);
        s.features = EnumSet.of(Feature.HERB_GARDEN, Feature.GARDEN, Feature.GRAVEYARD, Feature.DEAD_TREES,
                Feature.OUTDOOR_BREWING, Feature.FOUNTAIN, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES,
                Feature.MUSHROOMS);
        s.defaultFeatures = EnumSet.of(Feature.HERB_GARDEN, Feature.GRAVEYARD, Feature.DEAD_TREES,
                Feature.LOT_FENCE, Feature.LANTERN_POSTS);
        // This is the fullest mine palette in the first pass: core, pillar and stair each get a
        // Deep variant, plus a torch and an accent.
        s.mineCore = "deepslate_bricks"; s.mineCoreDeep = "polished_blackstone_bricks"; s.minePillar = "polished_blackstone";
        s.minePillarDeep = "polished_blackstone"; s.mineStair = "deepslate_brick"; s.mineStairDeep = "polished_blackstone_brick";
        // mineTorch is assigned only here and on Wizard Tower.
        s.mineTorch = "soul_wall_torch"; s.mineAccent = "chiseled_polished_blackstone";
        ALL.put(s.id, s);

        // ---- Coastal Estate ----
        s = new Style(StyleId.COASTAL_ESTATE);
        // Coastal Estate sets no small footprint; its 28 × 22 minimum rises to a 48 × 36 default.
        s.minW = 28; s.minD = 22; s.defW = 48; s.defD = 36; s.maxFloors = 3;
        s.roof = Style.RoofKind.HIP; s.roofPitch = 1; s.overhang = 1;
        s.window = Style.WindowStyle.LARGE;
        s.mineType = Style.MineType.SWITCHBACK;
        // wingChance 1.0 is the top of the range, shared with Desert Oasis, Greek Villa, Treehouse
        // and Alpine Chalet.
        s.towerChance = 0.60; s.balconyChance = 0.80; s.chimneyChance = 0.7; s.wingChance = 1.0;
        // All three defaults are switched on here: porch, balcony and tower.
        s.defaultPorch = true; s.defaultBalcony = true; s.defaultTower = true;
        // stone-brick base under smooth sandstone, plus a weathered variant.
        s.foundation = "stone_bricks"; s.plinth = "stone_brick"; s.wallGround = "stone_bricks"; s.wallUpper = "smooth_sandstone";
        // A single weathering name with a low chance of 0.06.
        s.weather = new String[]{"mossy_stone_bricks"}; s.weatherChance = 0.06;
        s.post = "stripped_spruce_log"; s.beam = "stripped_spruce_log"; s.floor = "oak_planks"; s.floorStone = "smooth_sandstone";
        s.roofMat = "dark_prismarine"; s.roofBlock = "dark_prismarine"; s.gable = "smooth_sandstone";
        s.trim = "spruce"; s.trimBlock = "stripped_spruce_wood";
        s.door = "spruce"; s.shutter = "spruce"; s.fence = "spruce_fence"; s.wallBlock = "stone_brick_wall";
        s.accent = "cut_sandstone"; s.chimney = "stone_bricks";
        s.path1 = "smooth_sandstone"; s.path2 = "sandstone"; s.path3 = "gravel";
        s.bed = "light_blue"; s.carpet = "light_blue_carpet";
        // plankStairs and slabWood differ here (oak stairs, spruce slabs). Storybook Manor also
        // mixes them, while the other styles give both the same wood.
        s.plankStairs = "oak"; s.slabWood = "spruce";
        s.roomLabels.put(RoomType.STORAGE, "warehouse"); s.storageHall = true;
        s.optionalRooms = EnumSet.of(RoomType.MERCHANT_OFFICE, RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.MAP_ROOM,
                RoomType.TREASURE_ROOM, RoomType.GUEST_BEDROOM, RoomType.STUDY, RoomType.LIBRARY, RoomType.PANTRY,
                RoomType.ATTIC);
        s.defaultRooms = EnumSet.of(RoomType.MERCHANT_OFFICE, RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.MAP_ROOM,
                RoomType.TREASURE_ROOM, RoomType.GUEST_BEDROOM);
        s.features = EnumSet.of(Feature.DOCK, Feature.FISHING_AREA, Feature.MERCHANT_YARD, Feature.VEGETABLE_GARDEN,
                Feature.WORK_AREA, Feature.STORAGE_SHED, Feature.GARDEN, Feature.LOT_FENCE, Feature.LANTERN_POSTS,
                Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.DOCK, Feature.FISHING_AREA, Feature.MERCHANT_YARD, Feature.VEGETABLE_GARDEN,
                Feature.WORK_AREA, Feature.LANTERN_POSTS);
        // mineAccent is a barrel; Swamp Manor likewise uses a non-stone accent, chain.
        s.minePillar = "spruce_log"; s.minePillarDeep = "stripped_spruce_log"; s.mineAccent = "barrel";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // ---- Desert Oasis ----
        s = new Style(StyleId.DESERT_OASIS);
        // Desert Oasis has a square 34 × 34 minimum, the largest minD in the table, and gives no
        // small footprint.
        s.minW = 34; s.minD = 34; s.defW = 50; s.defD = 46; s.maxFloors = 3; s.defFloors = 2;
        s.roof = Style.RoofKind.FLAT; s.roofPitch = 1; s.overhang = 0;
        s.window = Style.WindowStyle.ARCHED;
        s.mineType = Style.MineType.SPIRAL;
        // chimneyChance is exactly 0.0 while towerChance and wingChance are high.
        s.towerChance = 0.90; s.balconyChance = 0.30; s.chimneyChance = 0.0; s.wingChance = 1.0;
        s.porchAllowed = true; // only allowed on the cottage
        s.defaultPorch = true; s.defaultTower = true; s.porchCottageOnly = true;
        // ground is assigned only for Desert Oasis (sand) and Swamp Manor (grass_block).
        s.ground = "sand";
        // sandstone plinth under smooth sandstone walls, plus a weathered variant.
        s.foundation = "sandstone"; s.plinth = "sandstone"; s.wallGround = "smooth_sandstone"; s.wallUpper = "smooth_sandstone";
        // The weathered variant is plain sandstone at 0.05, the lowest weatherChance in the table.
        s.weather = new String[]{"sandstone"}; s.weatherChance = 0.05;
        s.floor = "smooth_sandstone"; s.floorStone = "cut_sandstone";
        s.roofMat = "smooth_sandstone"; s.roofBlock = "smooth_sandstone"; s.gable = "smooth_sandstone";
        s.trim = "sandstone"; s.trimBlock = "cut_sandstone";
        s.door = "dark_oak"; s.shutter = "jungle"; s.fence = "dark_oak_fence"; s.wallBlock = "sandstone_wall";
        s.accent = "chiseled_sandstone"; s.chimney = "sandstone";
        s.path1 = "smooth_sandstone"; s.path2 = "cut_sandstone"; s.path3 = "sandstone";
        s.bed = "orange"; s.carpet = "orange_carpet";
        s.plankStairs = "dark_oak"; s.slabWood = "dark_oak";
        s.leaves = "jungle_leaves"; s.treeLog = "jungle_log";
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.LIBRARY, RoomType.STUDY,
                RoomType.GUEST_BEDROOM, RoomType.TREASURE_ROOM, RoomType.MAP_ROOM, RoomType.BREWING_ROOM,
                RoomType.ALCHEMY_ROOM, RoomType.PANTRY, RoomType.RITUAL_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.LIBRARY, RoomType.GUEST_BEDROOM,
                RoomType.TREASURE_ROOM);
        s.features = EnumSet.of(Feature.OASIS, Feature.CARAVAN_YARD, Feature.WELL, Feature.ANIMAL_PEN, Feature.FIRE_PIT,
                Feature.GARDEN, Feature.FOUNTAIN, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.OASIS, Feature.CARAVAN_YARD, Feature.WELL, Feature.ANIMAL_PEN,
                Feature.FIRE_PIT, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        // mineSurface and mineSurfaceStair are set only here, so the other styles use the Style
        // starting values for them.
        s.mineSurface = "sandstone"; s.mineSurfaceStair = "sandstone"; s.mineCore = "cut_sandstone";
        s.minePillar = "smooth_sandstone"; s.minePillarDeep = "polished_deepslate";
        s.mineFloor = "smooth_sandstone";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // ---- Swamp Manor ----
        s = new Style(StyleId.SWAMP_MANOR);
        // Swamp Manor keeps the ordering at 26 ≤ 27 ≤ 42 wide and 24 ≤ 25 ≤ 36 deep, with floors 2
        // ≤ 2 ≤ 4.
        s.smallW = 27; s.smallD = 25; s.minW = 26; s.minD = 24; s.defW = 42; s.defD = 36;
        s.minFloors = 2; s.maxFloors = 4; s.defFloors = 2;
        // The ASYMMETRIC roof is used only by this style, with pitch 2.
        s.roof = Style.RoofKind.ASYMMETRIC; s.roofPitch = 2; s.overhang = 1;
        s.window = Style.WindowStyle.CROOKED;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.85; s.balconyChance = 0.70; s.chimneyChance = 1.0; s.wingChance = 0.9;
        s.defaultPorch = true; s.defaultBalcony = true; s.defaultTower = true;
        // needsBasement is true here, together with a MEDIUM default basement. smallCottageD 20 is
        // one of three cottage-depth overrides, the others being Eastern House at 23 and Treehouse
        // at 19.
        s.needsBasement = true; s.defBasement = HouseConfig.Basement.MEDIUM; s.smallCottageD = 20;
        // mud-brick plinth under dark-oak half-timbering, plus a weathered variant.
        s.foundation = "mud_bricks"; s.plinth = "mud_brick"; s.wallGround = "mud_bricks"; s.wallUpper = "dark_oak_planks";
        // Weathering mixes a mud block and a mossy stone block at 0.12.
        s.weather = new String[]{"packed_mud", "mossy_cobblestone"}; s.weatherChance = 0.12;
        s.post = "mangrove_log"; s.beam = "dark_oak_log"; s.floor = "spruce_planks"; s.floorStone = "mossy_stone_bricks";
        s.roofMat = "mangrove"; s.roofBlock = "mangrove_planks"; s.gable = "spruce_planks";
        s.trim = "dark_oak"; s.trimBlock = "dark_oak_wood";
        s.door = "mangrove"; s.shutter = "dark_oak"; s.fence = "mangrove_fence"; s.wallBlock = "mossy_cobblestone_wall";
        s.accent = "mossy_stone_bricks"; s.chimney = "mossy_cobblestone";
        s.path1 = "mud"; s.path2 = "packed_mud"; s.path3 = "moss_block";
        s.ground = "grass_block";
        s.bed = "green"; s.carpet = "moss_carpet";
        s.plankStairs = "dark_oak"; s.slabWood = "dark_oak";
        s.leaves = "mangrove_leaves"; s.treeLog = "mangrove_log";
        // Only ALCHEMY_ROOM is relabelled here; Wizard Tower uses the same potion_room label.
        s.roomLabels.put(RoomType.ALCHEMY_ROOM, "potion_room");
        s.optionalRooms = EnumSet.of(RoomType.ALCHEMY_ROOM, RoomType.HERB_STORAGE, RoomType.LIBRARY, RoomType.RITUAL_ROOM,
                RoomType.HIDDEN_ROOM, RoomType.BREWING_ROOM, RoomType.STUDY, RoomType.GUEST_BEDROOM, RoomType.TREASURE_ROOM,
                RoomType.DINING_ROOM, RoomType.ATTIC);
        s.defaultRooms = EnumSet.of(RoomType.ALCHEMY_ROOM, RoomType.HERB_STORAGE, RoomType.LIBRARY, RoomType.RITUAL_ROOM,
                RoomType.HIDDEN_ROOM);
        s.features = EnumSet.of(Feature.HERB_GARDEN, Feature.MUSHROOMS, Feature.POND, Feature.BOARDWALK,
                Feature.OUTDOOR_BREWING, Feature.DEAD_TREES, Feature.GRAVEYARD, Feature.LOT_FENCE, Feature.LANTERN_POSTS,
                Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.HERB_GARDEN, Feature.MUSHROOMS, Feature.POND, Feature.BOARDWALK,
                Feature.OUTDOOR_BREWING, Feature.DEAD_TREES, Feature.GRAVEYARD, Feature.LANTERN_POSTS, Feature.TREES);
        s.mineFloor = "mossy_cobblestone"; s.mineCore = "mossy_stone_bricks"; s.mineCoreDeep = "deepslate_bricks";
        s.mineStair = "mossy_stone_brick";
        s.minePillar = "dark_oak_log"; s.minePillarDeep = "dark_oak_log"; s.mineAccent = "chain";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // ---- Nordic Longhouse ----
        s = new Style(StyleId.NORDIC_LONGHOUSE);
        // Nordic Longhouse has the widest minimum in the table, 48 against a 22 depth, so its
        // minimum footprint is more than twice as wide as it is deep; no small footprint is given.
        s.minW = 48; s.minD = 22; s.defW = 58; s.defD = 36; s.maxFloors = 2; s.defFloors = 2;
        s.defBasement = HouseConfig.Basement.LARGE;
        s.roof = Style.RoofKind.LONGHOUSE; s.roofPitch = 2; s.overhang = 1;
        s.window = Style.WindowStyle.SMALL;
        s.mineType = Style.MineType.SWITCHBACK;
        // Tower, balcony and chimney chances are all 0.0. The next line also sets towerAllowed and
        // balconyAllowed false, so both the chances and the permissions turn these parts off.
        s.towerChance = 0.0; s.balconyChance = 0.0; s.chimneyChance = 0.0; s.wingChance = 0.9;
        s.porchAllowed = true; s.defaultPorch = true; s.balconyAllowed = false; s.towerAllowed = false;
        s.foundation = "cobblestone"; s.plinth = "cobblestone";
        s.wallGround = "stripped_spruce_log"; s.wallUpper = "spruce_planks";
        s.post = "dark_oak_log"; s.beam = "dark_oak_log";
        s.floor = "spruce_planks"; s.floorStone = "cobblestone";
        s.roofMat = "spruce"; s.roofBlock = "spruce_planks"; s.gable = "spruce_planks";
        s.trim = "dark_oak"; s.trimBlock = "stripped_dark_oak_wood";
        s.door = "spruce"; s.shutter = "spruce"; s.fence = "spruce_fence"; s.wallBlock = "cobblestone_wall";
        s.accent = "stripped_dark_oak_wood"; s.chimney = "cobblestone";
        s.path1 = "gravel"; s.path2 = "coarse_dirt"; s.path3 = "cobblestone";
        s.bed = "brown"; s.carpet = "brown_carpet";
        s.plankStairs = "spruce"; s.slabWood = "spruce";
        s.leaves = "spruce_leaves"; s.treeLog = "spruce_log";
        // Four labels go into the same map across these lines. Each put for a distinct RoomType
        // adds an entry, while a repeated type would overwrite the earlier label.
        s.roomLabels.put(RoomType.LIVING_ROOM, "great_hall"); s.livingHall = true;
        s.roomLabels.put(RoomType.DINING_ROOM, "feasting_area"); s.roomLabels.put(RoomType.CLAN_ROOM, "strategy_room");
        s.roomLabels.put(RoomType.BREWING_ROOM, "mead_cellar");
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.ARMORY, RoomType.TROPHY_ROOM, RoomType.CLAN_ROOM,
                RoomType.WORKSHOP, RoomType.TREASURE_ROOM, RoomType.GUEST_BEDROOM, RoomType.PANTRY, RoomType.BREWING_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.ARMORY, RoomType.TROPHY_ROOM, RoomType.CLAN_ROOM, RoomType.WORKSHOP,
                RoomType.TREASURE_ROOM);
        s.features = EnumSet.of(Feature.TRAINING_YARD, Feature.WEAPON_RACKS, Feature.FIRE_PIT, Feature.WOODPILE,
                Feature.ANIMAL_PEN, Feature.VEGETABLE_GARDEN, Feature.STORAGE_SHED, Feature.WATCHTOWER, Feature.WORK_AREA,
                Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.TRAINING_YARD, Feature.WEAPON_RACKS, Feature.FIRE_PIT, Feature.WOODPILE,
                Feature.WATCHTOWER, Feature.ANIMAL_PEN, Feature.LOT_FENCE, Feature.TREES);
        s.minePillar = "spruce_log"; s.minePillarDeep = "dark_oak_log"; s.mineCore = "cobblestone";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // ---- Wizard Tower ----
        s = new Style(StyleId.WIZARD_TOWER);
        // Wizard Tower's minimum is square, 32 × 32, rising to a 50 × 44 default.
        s.minW = 32; s.minD = 32; s.defW = 50; s.defD = 44;
        // minFloors 3 is the highest minimum in the table and equals defFloors.
        s.minFloors = 3; s.maxFloors = 5; s.defFloors = 3; s.floorBonus = 1;
        s.roof = Style.RoofKind.CONE; s.roofPitch = 2; s.overhang = 1;
        s.window = Style.WindowStyle.TALL_ARCHED;
        s.mineType = Style.MineType.SPIRAL;
        // towerChance 1.0 comes together with towerRequired and defaultTower on the next line;
        // this is the only style that sets towerRequired.
        s.towerChance = 1.0; s.balconyChance = 0.8; s.chimneyChance = 0.3; s.wingChance = 0.8;
        s.defaultPorch = true; s.defaultBalcony = true; s.towerRequired = true; s.defaultTower = true;
        s.defBasement = HouseConfig.Basement.LARGE;
        // deepslate plinth under stone-brick walls, plus a weathered variant.
        s.foundation = "polished_deepslate"; s.plinth = "polished_deepslate"; s.wallGround = "stone_bricks"; s.wallUpper = "stone_bricks";
        s.weather = new String[]{"mossy_stone_bricks", "cracked_stone_bricks"}; s.weatherChance = 0.08;
        s.floor = "dark_oak_planks"; s.floorStone = "polished_deepslate";
        s.roofMat = "purpur"; s.roofBlock = "purpur_block"; s.gable = "stone_bricks";
        s.trim = "deepslate_brick"; s.trimBlock = "deepslate_bricks";
        s.door = "dark_oak"; s.shutter = "dark_oak"; s.fence = "dark_oak_fence"; s.wallBlock = "deepslate_brick_wall";
        s.accent = "amethyst_block"; s.chimney = "deepslate_bricks";
        s.path1 = "polished_andesite"; s.path2 = "stone_bricks"; s.path3 = "mossy_stone_bricks";
        s.bed = "purple"; s.carpet = "purple_carpet";
        s.plankStairs = "dark_oak"; s.slabWood = "dark_oak";
        s.leaves = "azalea_leaves"; s.treeLog = "oak_log";
        // Three rooms are relabelled. RITUAL_ROOM gets a different name per style:
        // underground_chamber here, crypt for Gothic Manor and meditation_room for Eastern House.
        s.roomLabels.put(RoomType.LABORATORY, "arcane_laboratory"); s.roomLabels.put(RoomType.ALCHEMY_ROOM, "potion_room");
        s.roomLabels.put(RoomType.RITUAL_ROOM, "underground_chamber");
        s.optionalRooms = EnumSet.of(RoomType.LIBRARY, RoomType.STUDY, RoomType.LABORATORY, RoomType.OBSERVATORY,
                RoomType.ALCHEMY_ROOM, RoomType.WORKSHOP, RoomType.TREASURE_ROOM, RoomType.RITUAL_ROOM,
                RoomType.GUEST_BEDROOM, RoomType.MAP_ROOM, RoomType.BREWING_ROOM, RoomType.DINING_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.LIBRARY, RoomType.STUDY, RoomType.LABORATORY, RoomType.OBSERVATORY,
                RoomType.ALCHEMY_ROOM, RoomType.WORKSHOP, RoomType.TREASURE_ROOM);
        s.features = EnumSet.of(Feature.FOUNTAIN, Feature.GARDEN, Feature.PORTAL_ARCH, Feature.OUTDOOR_ENCHANTING,
                Feature.HERB_GARDEN, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.FOUNTAIN, Feature.GARDEN, Feature.PORTAL_ARCH, Feature.OUTDOOR_ENCHANTING,
                Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        // Every mine pair is filled here, including mineFloorDeep, which no other style sets.
        // mineTorch is the plain wall_torch, against Alchemist House's soul_wall_torch.
        s.mineCore = "polished_deepslate"; s.mineCoreDeep = "deepslate_tiles"; s.minePillar = "deepslate_bricks";
        s.minePillarDeep = "polished_deepslate"; s.mineStair = "polished_deepslate"; s.mineStairDeep = "deepslate_tile";
        s.mineFloor = "polished_deepslate"; s.mineFloorDeep = "deepslate_tiles";
        s.mineAccent = "amethyst_block"; s.mineTorch = "wall_torch";
        ALL.put(s.id, s);

        // ---- Storybook Manor ----
        s = new Style(StyleId.STORYBOOK_MANOR);
        // Storybook Manor keeps the ordering at 26 ≤ 27 ≤ 46 wide and 22 ≤ 23 ≤ 36 deep.
        s.smallW = 27; s.smallD = 23; s.minW = 26; s.minD = 22; s.defW = 46; s.defD = 36;
        s.minFloors = 2; s.maxFloors = 4; s.defFloors = 2;
        s.roof = Style.RoofKind.STEEP_GABLE; s.roofPitch = 2; s.overhang = 1;
        s.window = Style.WindowStyle.SHUTTERED;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.80; s.balconyChance = 0.60; s.chimneyChance = 1.0; s.wingChance = 0.9;
        s.defaultPorch = true; s.defaultBalcony = true; s.defaultTower = true;
        s.foundation = "cobblestone"; s.plinth = "stone_brick"; s.wallGround = "stone_bricks"; s.wallUpper = "mushroom_stem";
        // Three weathering blocks share a 0.2 chance.
        s.weather = new String[]{"mossy_stone_bricks", "cracked_stone_bricks", "mossy_cobblestone"}; s.weatherChance = 0.2;
        s.post = "dark_oak_log"; s.beam = "dark_oak_log"; s.floor = "spruce_planks"; s.floorStone = "stone_bricks";
        s.roofMat = "deepslate_tile"; s.roofBlock = "deepslate_tiles"; s.gable = "mushroom_stem";
        s.trim = "spruce"; s.trimBlock = "stripped_spruce_wood";
        s.door = "dark_oak"; s.shutter = "spruce"; s.fence = "spruce_fence"; s.wallBlock = "mossy_cobblestone_wall";
        s.accent = "chiseled_stone_bricks"; s.chimney = "bricks";
        s.path1 = "stone_bricks"; s.path2 = "mossy_cobblestone"; s.path3 = "gravel";
        s.bed = "red"; s.carpet = "red_carpet";
        s.plankStairs = "dark_oak"; s.slabWood = "spruce";
        s.leaves = "oak_leaves"; s.treeLog = "oak_log";
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.LIBRARY, RoomType.STUDY, RoomType.GUEST_BEDROOM,
                RoomType.ATTIC, RoomType.BREWING_ROOM, RoomType.MAP_ROOM, RoomType.WORKSHOP, RoomType.PANTRY,
                RoomType.TROPHY_ROOM, RoomType.OBSERVATORY);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.LIBRARY, RoomType.STUDY, RoomType.GUEST_BEDROOM);
        s.features = EnumSet.of(Feature.GARDEN, Feature.VEGETABLE_GARDEN, Feature.FOUNTAIN, Feature.ORCHARD, Feature.WELL,
                Feature.HERB_GARDEN, Feature.POND, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.GARDEN, Feature.FOUNTAIN, Feature.HERB_GARDEN, Feature.LOT_FENCE,
                Feature.LANTERN_POSTS, Feature.TREES);
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // ---- Rustic Townhouse ----
        s = new Style(StyleId.RUSTIC_TOWNHOUSE);
        // Rustic Townhouse gives no small footprint, and its floors run 2 ≤ 3 ≤ 4.
        s.minW = 24; s.minD = 20; s.defW = 38; s.defD = 30; s.minFloors = 2; s.maxFloors = 4; s.defFloors = 3;
        s.roof = Style.RoofKind.STEEP_GABLE; s.roofPitch = 2; s.overhang = 1;
        s.window = Style.WindowStyle.SHUTTERED;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.5; s.balconyChance = 0.80; s.chimneyChance = 1.0; s.wingChance = 0.7;
        s.defaultPorch = true; s.defaultBalcony = true; s.defaultTower = false;
        s.foundation = "cobblestone"; s.plinth = "stone_brick"; s.wallGround = "cobblestone"; s.wallUpper = "spruce_planks";
        // weatherChance 0.22 is second only to Alpine Chalet's 0.25.
        s.weather = new String[]{"andesite", "stone_bricks", "mossy_cobblestone"}; s.weatherChance = 0.22;
        // dark-oak struts frame the spruce-plank upper storey over the cobblestone base, stone-brick floor below.
        s.post = "dark_oak_log"; s.beam = "dark_oak_log"; s.floor = "spruce_planks"; s.floorStone = "stone_bricks";
        s.roofMat = "spruce"; s.roofBlock = "spruce_planks"; s.gable = "spruce_planks";
        s.trim = "spruce"; s.trimBlock = "stripped_dark_oak_wood";
        s.door = "spruce"; s.shutter = "dark_oak"; s.fence = "dark_oak_fence"; s.wallBlock = "cobblestone_wall";
        s.accent = "stripped_dark_oak_wood"; s.chimney = "stone_bricks";
        s.path1 = "stone_bricks"; s.path2 = "cobblestone"; s.path3 = "dirt_path";
        s.bed = "brown"; s.carpet = "brown_carpet";
        s.plankStairs = "spruce"; s.slabWood = "spruce";
        s.leaves = "oak_leaves"; s.treeLog = "oak_log";
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.LIBRARY, RoomType.STUDY,
                RoomType.GUEST_BEDROOM, RoomType.PANTRY, RoomType.MERCHANT_OFFICE, RoomType.ATTIC, RoomType.BREWING_ROOM,
                RoomType.MAP_ROOM, RoomType.TROPHY_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.WORKSHOP, RoomType.STUDY, RoomType.GUEST_BEDROOM);
        s.features = EnumSet.of(Feature.GARDEN, Feature.VEGETABLE_GARDEN, Feature.WELL, Feature.WOODPILE,
                Feature.WORK_AREA, Feature.STORAGE_SHED, Feature.HERB_GARDEN, Feature.LOT_FENCE, Feature.LANTERN_POSTS,
                Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.GARDEN, Feature.WELL, Feature.WOODPILE, Feature.LOT_FENCE,
                Feature.LANTERN_POSTS, Feature.TREES);
        ALL.put(s.id, s);

        // ---- Fairy Hut ----
        s = new Style(StyleId.FAIRY_HUT);
        // Fairy Hut's small footprint, 35 × 30, is the largest in the table and sits close to its
        // 42 × 34 default; floors run 1 ≤ 2 ≤ 3.
        s.smallW = 35; s.smallD = 30; s.minW = 32; s.minD = 28; s.defW = 42; s.defD = 34; s.minFloors = 1; s.maxFloors = 3; s.defFloors = 2;
        // The BELL roof is used only here, with overhang 2.
        s.roof = Style.RoofKind.BELL; s.roofPitch = 2; s.overhang = 2;
        s.window = Style.WindowStyle.ARCHED;
        s.mineType = Style.MineType.SPIRAL;
        s.towerChance = 0.8; s.balconyChance = 0.30; s.chimneyChance = 0.6; s.wingChance = 0.5;
        s.defaultPorch = true; s.defaultBalcony = false; s.defaultTower = true;
        s.defBasement = HouseConfig.Basement.LARGE;
        s.foundation = "stone_bricks"; s.plinth = "stone_brick"; s.wallGround = "calcite"; s.wallUpper = "calcite";
        s.weather = new String[]{"smooth_sandstone", "diorite"}; s.weatherChance = 0.08;
        s.floor = "oak_planks"; s.floorStone = "mossy_stone_bricks";
        s.roofMat = "prismarine_brick"; s.roofBlock = "prismarine_bricks"; s.gable = "calcite";
        s.trim = "smooth_sandstone"; s.trimBlock = "smooth_sandstone";
        // door uses the crimson wood stem, the only style to do so; the shutter wood differs
        // again, jungle.
        s.door = "crimson"; s.shutter = "jungle"; s.fence = "oak_fence"; s.wallBlock = "mossy_stone_brick_wall";
        s.accent = "mossy_stone_bricks"; s.chimney = "mossy_cobblestone";
        s.path1 = "stone_bricks"; s.path2 = "mossy_stone_bricks"; s.path3 = "moss_block";
        s.bed = "lime"; s.carpet = "moss_carpet";
        s.plankStairs = "oak"; s.slabWood = "oak";
        s.leaves = "flowering_azalea_leaves"; s.treeLog = "oak_log";
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.LIBRARY, RoomType.STUDY, RoomType.HERB_STORAGE,
                RoomType.BREWING_ROOM, RoomType.ALCHEMY_ROOM, RoomType.GUEST_BEDROOM, RoomType.PANTRY,
                RoomType.OBSERVATORY, RoomType.RITUAL_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.LIBRARY, RoomType.HERB_STORAGE, RoomType.BREWING_ROOM, RoomType.PANTRY);
        s.features = EnumSet.of(Feature.GARDEN, Feature.HERB_GARDEN, Feature.POND, Feature.MUSHROOMS, Feature.FOUNTAIN,
                Feature.VEGETABLE_GARDEN, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.GARDEN, Feature.HERB_GARDEN, Feature.POND, Feature.MUSHROOMS,
                Feature.LANTERN_POSTS, Feature.TREES);
        // Only pillars, core and accent are set for the mine, so the floor, stairs and Deep core
        // keep the Style starting values.
        s.minePillar = "stripped_oak_log"; s.minePillarDeep = "deepslate_bricks"; s.mineCore = "mossy_stone_bricks";
        s.mineAccent = "moss_block";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // ---- Hillside Burrow ----
        s = new Style(StyleId.HILLSIDE_BURROW);
        // Hillside Burrow keeps the ordering at 24 ≤ 27 ≤ 34 wide and 20 ≤ 22 ≤ 26 deep. Its 34 ×
        // 26 default is the smallest in the table.
        s.smallW = 27; s.smallD = 22; s.minW = 24; s.minD = 20; s.defW = 34; s.defD = 26;
        // This is the only style here that sets defFloors to 1.
        s.minFloors = 1; s.maxFloors = 2; s.defFloors = 1;
        s.roof = Style.RoofKind.FLAT; s.roofPitch = 1; s.overhang = 0;
        s.window = Style.WindowStyle.ARCHED;
        s.mineType = Style.MineType.SWITCHBACK;
        // balconyChance is 0.0 and balconyAllowed is false on the next line, the same pairing as
        // Nordic Longhouse and Treehouse.
        s.towerChance = 0.4; s.balconyChance = 0.0; s.chimneyChance = 1.0; s.wingChance = 0.3;
        s.defaultPorch = true; s.balconyAllowed = false; s.defaultBalcony = false; s.defaultTower = true;
        // needsBasement and roomsBelow are set together here and for Treehouse, both with a HUGE
        // default basement.
        s.needsBasement = true; s.roomsBelow = true;
        s.defBasement = HouseConfig.Basement.HUGE;
        s.foundation = "cobblestone"; s.plinth = "stone_brick"; s.wallGround = "mud_bricks"; s.wallUpper = "mud_bricks";
        s.post = "stripped_spruce_log"; s.beam = "spruce_log"; s.floor = "oak_planks"; s.floorStone = "cobblestone";
        s.roofMat = "spruce"; s.roofBlock = "spruce_planks"; s.gable = "mud_bricks";
        s.trim = "spruce"; s.trimBlock = "stripped_spruce_wood";
        s.door = "oak"; s.shutter = "spruce"; s.fence = "oak_fence"; s.wallBlock = "mossy_cobblestone_wall";
        s.accent = "stripped_oak_wood"; s.chimney = "cobblestone";
        s.path1 = "dirt_path"; s.path2 = "mossy_cobblestone"; s.path3 = "coarse_dirt";
        s.bed = "yellow"; s.carpet = "yellow_carpet";
        s.plankStairs = "oak"; s.slabWood = "oak";
        s.leaves = "oak_leaves"; s.treeLog = "oak_log";
        // LIVING_ROOM becomes parlour, the same label Gothic Manor uses.
        s.roomLabels.put(RoomType.LIVING_ROOM, "parlour");
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.PANTRY, RoomType.LIBRARY, RoomType.STUDY,
                RoomType.GUEST_BEDROOM, RoomType.BREWING_ROOM, RoomType.MAP_ROOM, RoomType.HERB_STORAGE,
                RoomType.WORKSHOP, RoomType.FARM_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.PANTRY, RoomType.STUDY);
        s.features = EnumSet.of(Feature.GARDEN, Feature.VEGETABLE_GARDEN, Feature.HERB_GARDEN, Feature.POND,
                Feature.MUSHROOMS, Feature.WOODPILE, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.GARDEN, Feature.VEGETABLE_GARDEN, Feature.MUSHROOMS,
                Feature.LANTERN_POSTS, Feature.TREES);
        s.mineCore = "cobblestone"; s.minePillar = "stripped_oak_log"; s.minePillarDeep = "deepslate_bricks";
        s.mineAccent = "moss_block";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        ALL.put(s.id, s);

        // The burrow's decorative values are added by fetching its object back from ALL. This
        // works only because the put above has already run; otherwise get would return null and
        // the next line would throw. Since the map holds the same reference, the changes land in
        // the stored style.
        s = get(StyleId.HILLSIDE_BURROW);
        // whimsy is an integer level (1 here, 2 for Fairy Hut), while the other adornment values
        // are fractions in 0.0 to 1.0.
        s.bayWindows = 0.2; s.ivy = 0.10; s.flowerBoxes = 0.5; s.beds = 0.7; s.doorDecor = 0.9; s.whimsy = 1;
        // s is reassigned just below, so anything meant for the burrow must be written before the
        // next new Style call.
        s.flowers = new String[]{"poppy","dandelion","cornflower","oxeye_daisy","azure_bluet","lily_of_the_valley"};
        // ---- Gothic Manor ----
        s = new Style(StyleId.GOTHIC_MANOR);
        // Gothic Manor keeps the ordering at 24 ≤ 27 ≤ 40 wide and 20 ≤ 23 ≤ 32 deep.
        s.smallW = 27; s.smallD = 23; s.minW = 24; s.minD = 20; s.defW = 40; s.defD = 32;
        // Floors run 1 ≤ 3 ≤ 4 with floorBonus 1, the widest floor range that starts at one.
        s.minFloors = 1; s.maxFloors = 4; s.defFloors = 3; s.floorBonus = 1;
        s.roof = Style.RoofKind.STEEP_GABLE; s.roofPitch = 2; s.overhang = 1;
        s.window = Style.WindowStyle.GOTHIC;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.5; s.balconyChance = 0.30; s.chimneyChance = 1.0; s.wingChance = 0.9;
        s.defaultPorch = true; s.defaultBalcony = false; s.defaultTower = false;
        s.foundation = "polished_deepslate"; s.plinth = "polished_deepslate"; s.wallGround = "stone_bricks"; s.wallUpper = "stone_bricks";
        s.weather = new String[]{"cracked_stone_bricks", "mossy_stone_bricks"}; s.weatherChance = 0.07;
        s.floor = "dark_oak_planks"; s.floorStone = "polished_deepslate";
        s.roofMat = "polished_blackstone_brick"; s.roofBlock = "polished_blackstone_bricks"; s.gable = "stone_bricks";
        s.trim = "polished_deepslate"; s.trimBlock = "polished_deepslate";
        s.door = "dark_oak"; s.shutter = "dark_oak"; s.fence = "dark_oak_fence"; s.wallBlock = "polished_blackstone_brick_wall";
        s.accent = "chiseled_deepslate"; s.chimney = "bricks";
        // path1 and path2 are both gravel, so two of the three path slots give the same block.
        s.path1 = "gravel"; s.path2 = "gravel"; s.path3 = "polished_andesite";
        s.bed = "red"; s.carpet = "red_carpet";
        s.plankStairs = "dark_oak"; s.slabWood = "dark_oak";
        s.leaves = "dark_oak_leaves"; s.treeLog = "dark_oak_log";
        // BREWING_ROOM becomes wine_cellar here and on Greek Villa, while Nordic Longhouse and
        // Dwarven Hall call it mead_cellar and ale_cellar.
        s.roomLabels.put(RoomType.LIVING_ROOM, "parlour"); s.roomLabels.put(RoomType.BREWING_ROOM, "wine_cellar");
        s.roomLabels.put(RoomType.RITUAL_ROOM, "crypt");
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.LIBRARY, RoomType.STUDY, RoomType.GUEST_BEDROOM,
                RoomType.TROPHY_ROOM, RoomType.HIDDEN_ROOM, RoomType.TREASURE_ROOM, RoomType.BREWING_ROOM,
                RoomType.RITUAL_ROOM, RoomType.OBSERVATORY, RoomType.MAP_ROOM, RoomType.ATTIC);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.LIBRARY, RoomType.STUDY);
        s.features = EnumSet.of(Feature.GARDEN, Feature.FOUNTAIN, Feature.HERB_GARDEN, Feature.GRAVEYARD, Feature.DEAD_TREES,
                Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.GARDEN, Feature.FOUNTAIN, Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.mineCore = "deepslate_bricks"; s.mineCoreDeep = "polished_deepslate"; s.minePillar = "dark_oak_log";
        s.minePillarDeep = "polished_deepslate"; s.mineStair = "deepslate_brick"; s.mineAccent = "chiseled_deepslate";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        // Gothic Manor sets its adornment values inline before its put, unlike the styles tuned in
        // the later block. frontChimneys false is set on this style and on every style after it.
        s.frontChimneys = false;
        // wallGables 1.0 is the top of the range, also used by Rustic Townhouse; crossGablePitch
        // and gableRowMin are integers set only on this style.
        s.wallGables = 1.0; s.crossGablePitch = 3; s.gableRowMin = 20;
        s.dormers = 0.45;
        // balconies is a separate field from balconyChance 0.30 above; both are stored as written.
        s.balconies = 0.0;
        s.bayWindows = 0.6; s.ivy = 0.07; s.flowerBoxes = 0.0; s.beds = 0.35; s.doorDecor = 0.6;
        s.flowers = new String[]{"red_tulip","poppy","allium","lily_of_the_valley","white_tulip"};
        // The put comes after every Gothic field, decoration included, so the tuning block below
        // never revisits this style.
        ALL.put(s.id, s);

        // ---- Dwarven Hall ----
        s = new Style(StyleId.DWARVEN_HALL);
        // Dwarven Hall keeps the ordering at 24 ≤ 26 ≤ 42 wide and 20 ≤ 22 ≤ 32 deep.
        s.smallW = 26; s.smallD = 22; s.minW = 24; s.minD = 20; s.defW = 42; s.defD = 32;
        s.minFloors = 1; s.maxFloors = 3; s.defFloors = 2;
        s.roof = Style.RoofKind.GABLE; s.roofPitch = 1; s.overhang = 2;
        s.window = Style.WindowStyle.LOG_FRAMED;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.0; s.balconyChance = 0.30; s.chimneyChance = 1.0; s.wingChance = 0.9;
        s.defaultPorch = true; s.defaultBalcony = false; s.defaultTower = false;
        // towerAllowed false goes with towerChance 0.0 and defaultTower false above.
        s.towerAllowed = false;
        s.defBasement = HouseConfig.Basement.LARGE;
        s.foundation = "cobbled_deepslate"; s.plinth = "deepslate_brick";
        s.wallGround = "polished_andesite"; s.wallUpper = "dark_oak_planks";
        // groundPost is set only here and on Alpine Chalet; other styles keep the Style starting
        // value.
        s.post = "dark_oak_log"; s.beam = "dark_oak_log"; s.groundPost = "deepslate_bricks";
        s.floor = "spruce_planks"; s.floorStone = "polished_deepslate";
        s.roofMat = "deepslate_tile"; s.roofBlock = "deepslate_tiles"; s.gable = "polished_andesite";
        s.trim = "deepslate_brick"; s.trimBlock = "polished_deepslate";
        s.door = "dark_oak"; s.shutter = "dark_oak"; s.fence = "dark_oak_fence"; s.wallBlock = "deepslate_brick_wall";
        s.accent = "cut_copper"; s.chimney = "polished_blackstone_bricks";
        s.path1 = "polished_andesite"; s.path2 = "andesite"; s.path3 = "cobbled_deepslate";
        s.bed = "orange"; s.carpet = "orange_carpet";
        s.plankStairs = "spruce"; s.slabWood = "spruce";
        s.leaves = "spruce_leaves"; s.treeLog = "spruce_log";
        s.roomLabels.put(RoomType.LIVING_ROOM, "great_hall"); s.roomLabels.put(RoomType.DINING_ROOM, "feasting_area");
        // Six room types are relabelled in all, the most of any style, and each goes into the same
        // roomLabels map.
        s.roomLabels.put(RoomType.WORKSHOP, "forge"); s.roomLabels.put(RoomType.TREASURE_ROOM, "vault");
        s.roomLabels.put(RoomType.BREWING_ROOM, "ale_cellar"); s.roomLabels.put(RoomType.STORAGE, "storehouse");
        s.optionalRooms = EnumSet.of(RoomType.WORKSHOP, RoomType.ARMORY, RoomType.TREASURE_ROOM, RoomType.DINING_ROOM,
                RoomType.BREWING_ROOM, RoomType.MAP_ROOM, RoomType.PANTRY, RoomType.GUEST_BEDROOM, RoomType.TROPHY_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.WORKSHOP, RoomType.ARMORY, RoomType.TREASURE_ROOM, RoomType.DINING_ROOM);
        s.features = EnumSet.of(Feature.OUTDOOR_FORGE, Feature.TERRACES, Feature.WORK_AREA, Feature.STORAGE_SHED,
                Feature.WELL, Feature.WEAPON_RACKS, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.OUTDOOR_FORGE, Feature.WORK_AREA, Feature.LANTERN_POSTS, Feature.TREES);
        s.mineFloor = "cobbled_deepslate"; s.mineCore = "deepslate_bricks"; s.mineCoreDeep = "polished_blackstone_bricks";
        s.mineStair = "deepslate_brick"; s.mineStairDeep = "polished_blackstone_brick";
        s.minePillar = "dark_oak_log"; s.minePillarDeep = "polished_deepslate";
        s.mineAccent = "chiseled_deepslate";
        s.defGrounds = HouseConfig.Grounds.LARGE;
        // forgeChimneys is assigned only for this style.
        s.forgeChimneys = true;
        s.frontChimneys = false;
        // rockFace is set only here; lowRoofs is also set on Alpine Chalet.
        s.rockFace = true; s.lowRoofs = true; s.balconies = 0.5;
        // bayWindows and flowerBoxes are set to 0.0, while ivy and roofGrowth are both small at
        // 0.02.
        s.bayWindows = 0.0; s.ivy = 0.02; s.roofGrowth = 0.02; s.flowerBoxes = 0.0; s.beds = 0.15; s.doorDecor = 0.8;
        s.flowers = new String[]{"fern","poppy","dandelion"};
        ALL.put(s.id, s);

        // ---- Eastern House ----
        s = new Style(StyleId.EASTERN_HOUSE);
        // Eastern House sets smallCottageD to 23, one more than its smallD of 22.
        s.smallW = 26; s.smallD = 22; s.smallCottageD = 23; s.minW = 24; s.minD = 20; s.defW = 42; s.defD = 34;
        s.minFloors = 1; s.maxFloors = 3; s.defFloors = 2;
        s.roof = Style.RoofKind.HIP; s.roofPitch = 1; s.overhang = 2;
        s.window = Style.WindowStyle.LOG_FRAMED;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.0; s.balconyChance = 0.40; s.chimneyChance = 0.2; s.wingChance = 0.9;
        s.defaultPorch = true; s.defaultBalcony = false; s.defaultTower = false;
        s.towerAllowed = false;
        s.defBasement = HouseConfig.Basement.LARGE;
        s.foundation = "stone_bricks"; s.plinth = "stone_brick"; s.wallGround = "calcite"; s.wallUpper = "calcite"; s.gable = "calcite";
        // porchPost is set only here and on Greek Villa, separately from post.
        s.post = "dark_oak_log"; s.beam = "dark_oak_log"; s.porchPost = "stripped_mangrove_log";
        s.floor = "spruce_planks"; s.floorStone = "polished_andesite";
        s.roofMat = "deepslate_tile"; s.roofBlock = "deepslate_tiles"; s.trim = "dark_oak"; s.trimBlock = "dark_oak_planks";
        s.door = "bamboo"; s.shutter = "bamboo"; s.fence = "bamboo_fence"; s.wallBlock = "stone_brick_wall";
        // glass is assigned only for this style.
        s.glass = "white_stained_glass_pane"; s.accent = "mangrove_planks"; s.chimney = "stone_bricks";
        s.path1 = "polished_andesite"; s.path2 = "gravel"; s.path3 = "stone_bricks";
        s.bed = "red"; s.carpet = "red_carpet";
        s.plankStairs = "spruce"; s.slabWood = "spruce";
        s.leaves = "cherry_leaves"; s.treeLog = "cherry_log";
        // LIVING_ROOM, DINING_ROOM and RITUAL_ROOM are relabelled.
        s.roomLabels.put(RoomType.LIVING_ROOM, "main_hall"); s.roomLabels.put(RoomType.DINING_ROOM, "tea_room");
        s.roomLabels.put(RoomType.RITUAL_ROOM, "meditation_room");
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.STUDY, RoomType.RITUAL_ROOM, RoomType.LIBRARY,
                RoomType.FARM_ROOM, RoomType.HERB_STORAGE, RoomType.WORKSHOP, RoomType.GUEST_BEDROOM, RoomType.PANTRY, RoomType.TREASURE_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.STUDY, RoomType.RITUAL_ROOM);
        // This feature pool has no LOT_FENCE, as with Dwarven Hall.
        s.features = EnumSet.of(Feature.LILY_POND, Feature.GARDEN, Feature.HERB_GARDEN, Feature.VEGETABLE_GARDEN,
                Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.LILY_POND, Feature.GARDEN, Feature.LANTERN_POSTS, Feature.TREES);
        s.defGrounds = HouseConfig.Grounds.LARGE;
        s.podium = true;            // raised stone platform under the house
        s.upturnedCorners = true;   // upturned roof corners
        s.frontChimneys = false;
        s.balconies = 0.5;
        // roofGrowth is set to 0.0 explicitly rather than left at the Style starting value.
        s.bayWindows = 0.0; s.ivy = 0.02; s.roofGrowth = 0.0; s.flowerBoxes = 0.0; s.beds = 0.5; s.doorDecor = 0.7;
        s.flowers = new String[]{"pink_tulip","allium","azure_bluet","lily_of_the_valley","white_tulip"};
        ALL.put(s.id, s);

        // ---- Greek Villa ----
        s = new Style(StyleId.GREEK_VILLA);
        // Greek Villa keeps the ordering at 24 ≤ 28 ≤ 46 wide and 24 ≤ 26 ≤ 38 deep.
        s.smallW = 28; s.smallD = 26; s.minW = 24; s.minD = 24; s.defW = 46; s.defD = 38;
        s.minFloors = 1; s.maxFloors = 3; s.defFloors = 2;
        // The LOW_HIP roof is used only here, with pitch 1.
        s.roof = Style.RoofKind.LOW_HIP; s.roofPitch = 1; s.overhang = 1;
        s.window = Style.WindowStyle.SHUTTERED;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.0; s.balconyChance = 0.50; s.chimneyChance = 0.3; s.wingChance = 1.0;
        s.defaultPorch = true; s.defaultBalcony = false; s.defaultTower = false;
        s.towerAllowed = false;
        s.defBasement = HouseConfig.Basement.LARGE;
        s.foundation = "cobblestone"; s.plinth = "stone_brick"; s.wallGround = "calcite"; s.wallUpper = "calcite"; s.gable = "calcite";
        // porchPost is quartz_pillar; post and beam are never set, so the Style starting values
        // stand for them.
        s.porchPost = "quartz_pillar";
        s.floor = "oak_planks"; s.floorStone = "polished_diorite";
        s.roofMat = "brick"; s.roofBlock = "bricks"; s.trim = "smooth_quartz"; s.trimBlock = "smooth_quartz";
        s.door = "spruce"; s.shutter = "warped"; s.fence = "oak_fence"; s.wallBlock = "diorite_wall";
        s.accent = "chiseled_quartz_block"; s.chimney = "bricks";
        s.path1 = "smooth_stone"; s.path2 = "cobblestone"; s.path3 = "gravel";
        s.bed = "light_blue"; s.carpet = "light_blue_carpet";
        s.plankStairs = "oak"; s.slabWood = "oak";
        s.leaves = "azalea_leaves"; s.treeLog = "acacia_log";
        s.roomLabels.put(RoomType.LIVING_ROOM, "atrium"); s.roomLabels.put(RoomType.DINING_ROOM, "banquet_hall");
        // PANTRY becomes olive_press here and cheese_cellar on Alpine Chalet.
        s.roomLabels.put(RoomType.BREWING_ROOM, "wine_cellar"); s.roomLabels.put(RoomType.PANTRY, "olive_press");
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.LIBRARY, RoomType.STUDY, RoomType.GUEST_BEDROOM,
                RoomType.BREWING_ROOM, RoomType.PANTRY, RoomType.WORKSHOP, RoomType.TREASURE_ROOM, RoomType.MAP_ROOM,
                RoomType.HERB_STORAGE, RoomType.OBSERVATORY);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.LIBRARY, RoomType.GUEST_BEDROOM);
        s.features = EnumSet.of(Feature.GARDEN, Feature.FOUNTAIN, Feature.ORCHARD, Feature.PERGOLA,
                Feature.HERB_GARDEN, Feature.VEGETABLE_GARDEN, Feature.TERRACES, Feature.WELL,
                Feature.LOT_FENCE, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.GARDEN, Feature.FOUNTAIN, Feature.PERGOLA, Feature.LOT_FENCE,
                Feature.LANTERN_POSTS, Feature.TREES);
        s.defGrounds = HouseConfig.Grounds.LARGE;
        // podium is true here and on Eastern House only.
        s.podium = true;
        s.frontChimneys = false;
        s.balconies = 0.5;
        s.bayWindows = 0.0; s.ivy = 0.04; s.roofGrowth = 0.0; s.flowerBoxes = 0.5; s.beds = 0.5; s.doorDecor = 0.8;
        s.flowers = new String[]{"pink_tulip","allium","red_tulip","azure_bluet","oxeye_daisy","cornflower"};
        s.mineCore = "stone_bricks"; s.minePillar = "acacia_log";
        s.minePillarDeep = "stripped_acacia_log"; s.mineAccent = "chiseled_stone_bricks";
        ALL.put(s.id, s);

        // ---- Treehouse ----
        s = new Style(StyleId.TREEHOUSE);
        // wild and padMargin are set only for the Treehouse.
        s.wild = true; s.padMargin = 1;
        s.smallW = 32; s.smallD = 30;
        // tinyMinD appears only here; it and smallCottageD are both 19, the smallest cottage depth
        // set.
        s.smallCottageD = 19; s.tinyMinD = 19;
        s.minW = 26; s.minD = 26; s.defW = 44; s.defD = 40; s.minFloors = 1; s.maxFloors = 4; s.defFloors = 3;
        s.roof = Style.RoofKind.HIP; s.roofPitch = 1; s.overhang = 1;
        s.window = Style.WindowStyle.SHUTTERED;
        s.mineType = Style.MineType.SPIRAL;
        s.towerChance = 0.0; s.balconyChance = 0.0; s.chimneyChance = 0.0; s.wingChance = 1.0;
        s.defaultPorch = true; s.balconyAllowed = false; s.towerAllowed = false; s.defaultTower = false;
        // needsBasement, roomsBelow and a HUGE basement repeat the Hillside Burrow combination.
        s.needsBasement = true;
        s.roomsBelow = true;
        s.defBasement = HouseConfig.Basement.HUGE;
        s.foundation = "mossy_cobblestone"; s.plinth = "mossy_cobblestone";
        s.wallGround = "spruce_planks"; s.wallUpper = "spruce_planks"; s.gable = "spruce_planks";
        s.post = "spruce_log"; s.beam = "spruce_log";
        s.floor = "oak_planks"; s.floorStone = "mossy_stone_bricks";
        s.roofMat = "dark_oak"; s.roofBlock = "dark_oak_planks";
        s.trim = "spruce"; s.trimBlock = "stripped_spruce_wood";
        s.door = "spruce"; s.shutter = "dark_oak"; s.fence = "spruce_fence"; s.wallBlock = "mossy_cobblestone_wall";
        s.accent = "stripped_oak_wood"; s.chimney = "cobblestone";
        s.path1 = "dirt_path"; s.path2 = "coarse_dirt"; s.path3 = "moss_block";
        s.bed = "green"; s.carpet = "green_carpet";
        s.plankStairs = "oak"; s.slabWood = "oak";
        s.leaves = "oak_leaves"; s.treeLog = "oak_log";
        s.optionalRooms = EnumSet.of(RoomType.LIBRARY, RoomType.STUDY, RoomType.OBSERVATORY, RoomType.GUEST_BEDROOM, RoomType.HERB_STORAGE,
                RoomType.MAP_ROOM, RoomType.DINING_ROOM, RoomType.PANTRY, RoomType.BREWING_ROOM, RoomType.ALCHEMY_ROOM,
                RoomType.WORKSHOP, RoomType.TROPHY_ROOM);
        s.defaultRooms = EnumSet.of(RoomType.LIBRARY, RoomType.STUDY, RoomType.OBSERVATORY);
        s.features = EnumSet.of(Feature.GARDEN, Feature.HERB_GARDEN, Feature.POND, Feature.MUSHROOMS, Feature.WOODPILE,
                Feature.VEGETABLE_GARDEN, Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.GARDEN, Feature.MUSHROOMS, Feature.HERB_GARDEN, Feature.LANTERN_POSTS, Feature.TREES);
        s.defGrounds = HouseConfig.Grounds.LARGE;
        // canopy is set only for this style.
        s.canopy = true;
        s.frontChimneys = false;
        s.balconies = 0.0;
        s.bayWindows = 0.0; s.ivy = 0.10; s.roofGrowth = 0.08; s.flowerBoxes = 0.4; s.beds = 0.5; s.doorDecor = 0.8;
        s.flowers = new String[]{"lily_of_the_valley","fern","azure_bluet","oxeye_daisy","cornflower","poppy"};
        s.mineCore = "mossy_stone_bricks"; s.minePillar = "oak_log"; s.minePillarDeep = "dark_oak_log"; s.mineAccent = "moss_block";
        ALL.put(s.id, s);

        // ---- Alpine Chalet ----
        s = new Style(StyleId.ALPINE_CHALET);
        // Alpine Chalet keeps the ordering at 24 ≤ 28 ≤ 46 wide and 22 ≤ 24 ≤ 32 deep, with floors
        // 1 ≤ 2 ≤ 3.
        s.smallW = 28; s.smallD = 24; s.minW = 24; s.minD = 22; s.defW = 46; s.defD = 32; s.minFloors = 1; s.maxFloors = 3; s.defFloors = 2;
        // overhang 3 is the largest in the table.
        s.roof = Style.RoofKind.GABLE; s.roofPitch = 1; s.overhang = 3;
        s.lowRoofs = true;
        s.window = Style.WindowStyle.LARGE;
        s.mineType = Style.MineType.SWITCHBACK;
        s.towerChance = 0.0; s.balconyChance = 0.0; s.chimneyChance = 1.0; s.wingChance = 1.0;
        // This is the only style that sets porchAllowed false, and defaultPorch is false with it;
        // towerAllowed false goes with towerChance 0.0 above.
        s.porchAllowed = false; s.defaultPorch = false; s.towerAllowed = false; s.defaultTower = false;
        s.defBasement = HouseConfig.Basement.LARGE;
        s.foundation = "cobblestone"; s.plinth = "cobblestone"; s.wallGround = "cobblestone"; s.wallUpper = "stripped_spruce_log"; s.gable = "spruce_planks";
        // Three weathering blocks at 0.25, the highest weatherChance in the table.
        s.weather = new String[]{"stone","andesite","mossy_cobblestone"}; s.weatherChance = 0.25;
        s.post = "spruce_log"; s.groundPost = "stone_bricks"; s.beam = "spruce_log";
        s.floor = "spruce_planks"; s.floorStone = "polished_andesite";
        s.roofMat = "dark_oak"; s.roofBlock = "dark_oak_planks";
        s.trim = "spruce"; s.trimBlock = "stripped_spruce_wood";
        s.door = "spruce"; s.shutter = "dark_oak"; s.fence = "dark_oak_fence"; s.wallBlock = "cobblestone_wall";
        s.accent = "stripped_dark_oak_wood"; s.chimney = "stone_bricks";
        s.path1 = "gravel"; s.path2 = "cobblestone"; s.path3 = "coarse_dirt";
        s.bed = "red"; s.carpet = "red_carpet";
        s.plankStairs = "spruce"; s.slabWood = "spruce";
        s.leaves = "spruce_leaves"; s.treeLog = "spruce_log";
        s.roomLabels.put(RoomType.LIVING_ROOM, "hearth_room"); s.roomLabels.put(RoomType.PANTRY, "cheese_cellar");
        s.optionalRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.PANTRY, RoomType.GUEST_BEDROOM, RoomType.WORKSHOP,
                RoomType.LIBRARY, RoomType.STUDY, RoomType.TROPHY_ROOM, RoomType.MAP_ROOM, RoomType.BREWING_ROOM,
                RoomType.ARMORY, RoomType.FARM_ROOM, RoomType.ATTIC);
        s.defaultRooms = EnumSet.of(RoomType.DINING_ROOM, RoomType.PANTRY, RoomType.GUEST_BEDROOM);
        s.features = EnumSet.of(Feature.WOODPILE, Feature.ANIMAL_PEN, Feature.VEGETABLE_GARDEN, Feature.HERB_GARDEN,
                Feature.GARDEN, Feature.WELL, Feature.FIRE_PIT, Feature.STORAGE_SHED, Feature.TERRACES, Feature.LOT_FENCE,
                Feature.LANTERN_POSTS, Feature.TREES);
        s.defaultFeatures = EnumSet.of(Feature.WOODPILE, Feature.ANIMAL_PEN, Feature.HERB_GARDEN, Feature.LOT_FENCE,
                Feature.LANTERN_POSTS, Feature.TREES);
        s.defGrounds = HouseConfig.Grounds.LARGE;
        s.frontChimneys = false;
        s.balconies = 0.5;
        s.bayWindows = 0.0; s.ivy = 0.0; s.roofGrowth = 0.0; s.flowerBoxes = 0.9; s.beds = 0.4; s.doorDecor = 0.8;
        // The six entries list poppy and red_tulip twice each; the array is stored exactly as
        // written, repeats included.
        s.flowers = new String[]{"poppy","red_tulip","poppy","pink_tulip","red_tulip","white_tulip"};
        s.mineCore = "stone_bricks"; s.minePillar = "spruce_log"; s.minePillarDeep = "dark_oak_log"; s.mineAccent = "chiseled_stone_bricks";
        ALL.put(s.id, s);

        // ================== adornment tuning (per-style decorative palettes) ==================

        s = get(StyleId.STORYBOOK_MANOR); s.jettyChance = 0.6; s.flaredEaves = true; s.dormers = 0.7;
            // These indented lines are separate statements acting on the same s fetched from ALL
            // just above; the indentation is only layout, so moving the get line would retarget
            // everything after it. Storybook Manor was put earlier with none of these fields set,
            // so these are the first values it gets.
            s.wallGables = 0.8; s.balconies = 0.6; s.bayWindows = 0.7; s.ivy = 0.18; s.roofGrowth = 0.05;
            s.flowerBoxes = 0.6; s.beds = 0.6; s.doorDecor = 0.9; s.whimsy = 1;
            s.flowers = new String[]{"poppy","allium","azure_bluet","oxeye_daisy","red_tulip","cornflower","pink_tulip"};

        // jettyChance 0.9 is the highest jetty value in the table.
        s = get(StyleId.RUSTIC_TOWNHOUSE); s.jettyChance = 0.9; s.dormers = 0.4; s.wallGables = 1.0; s.balconies = 0.6;
            s.bayWindows = 0.6; s.ivy = 0.08; s.roofGrowth = 0.02; s.flowerBoxes = 0.8; s.beds = 0.5;
            s.doorDecor = 0.9; s.flowers = new String[]{"red_tulip","pink_tulip","white_tulip","poppy","azure_bluet","allium"};

        // whimsy 2 is the highest level in the table, and roofGrowth 0.14 is likewise the top
        // roofGrowth value.
        s = get(StyleId.FAIRY_HUT); s.flaredEaves = true; s.dormers = 0.3; s.balconies = 0.3; s.bayWindows = 0.5; s.ivy = 0.20;
            s.roofGrowth = 0.14; s.flowerBoxes = 0.4; s.beds = 0.7; s.doorDecor = 0.9; s.whimsy = 2;
            s.flowers = new String[]{"allium","pink_tulip","azure_bluet","lily_of_the_valley","blue_orchid","oxeye_daisy"};

        get(StyleId.MEDIEVAL_MANOR).wallGables = 0.7;
        get(StyleId.RANGER_LODGE).wallGables = 0.5;
        get(StyleId.VILLAGE_HOMESTEAD).wallGables = 0.6;
        get(StyleId.ALCHEMIST_HOUSE).wallGables = 0.5;
        get(StyleId.SWAMP_MANOR).wallGables = 0.3;
        get(StyleId.WIZARD_TOWER).wallGables = 0.3;
        // This style's wallGables was set in the single-field line above, and this statement fills
        // its remaining adornment fields. Because the two statements touch different fields their
        // order does not matter; if a field were assigned in both, the later assignment would win.
        s = get(StyleId.MEDIEVAL_MANOR); s.dormers = 0.6; s.balconies = 0.5; s.bayWindows = 0.5; s.ivy = 0.060; s.roofGrowth = 0.010;
            s.flowerBoxes = 0.35; s.beds = 0.45; s.doorDecor = 0.7; s.flowers = new String[]{"red_tulip","allium","azure_bluet","oxeye_daisy","cornflower"};
        s = get(StyleId.RANGER_LODGE); s.dormers = 0.4; s.balconies = 0.6; s.bayWindows = 0.3; s.ivy = 0.030; s.roofGrowth = 0.020;
            s.flowerBoxes = 0.25; s.beds = 0.35; s.doorDecor = 0.8; s.flowers = new String[]{"fern","poppy","lily_of_the_valley","dandelion"};
        // Mountain Keep gets no dormers, jettyChance or wallGables here, so those keep the Style
        // starting values.
        s = get(StyleId.MOUNTAIN_KEEP); s.balconies = 0.3; s.bayWindows = 0.2; s.ivy = 0.050; s.flowerBoxes = 0.10; s.beds = 0.20;
            s.doorDecor = 0.5; s.flowers = new String[]{"poppy","cornflower","fern"};
        s = get(StyleId.VILLAGE_HOMESTEAD); s.jettyChance = 0.5; s.dormers = 0.6; s.balconies = 0.3; s.bayWindows = 0.5;
            s.ivy = 0.050; s.roofGrowth = 0.015; s.flowerBoxes = 0.60; s.beds = 0.6; s.doorDecor = 0.8;
            s.flowers = new String[]{"red_tulip","orange_tulip","azure_bluet","oxeye_daisy","poppy","dandelion"};
        // Alchemist House also gets flaredEaves and whimsy 1 in this pass.
        s = get(StyleId.ALCHEMIST_HOUSE); s.jettyChance = 0.4; s.flaredEaves = true; s.dormers = 0.5; s.balconies = 0.4; s.bayWindows = 0.4;
            s.ivy = 0.10; s.roofGrowth = 0.02; s.flowerBoxes = 0.20; s.beds = 0.3; s.doorDecor = 0.6; s.whimsy = 1;
            s.flowers = new String[]{"wither_rose","allium","lily_of_the_valley","blue_orchid"};
        s = get(StyleId.COASTAL_ESTATE); s.balconies = 0.7; s.bayWindows = 0.5; s.ivy = 0.030; s.flowerBoxes = 0.40; s.beds = 0.4;
            s.doorDecor = 0.7; s.flowers = new String[]{"azure_bluet","cornflower","oxeye_daisy","white_tulip"};
        // brackets is set false only here; every other style keeps the Style starting value.
        s = get(StyleId.DESERT_OASIS); s.brackets = false; s.balconies = 0.4; s.flowerBoxes = 0.15; s.beds = 0.2; s.doorDecor = 0.7;
            s.flowers = new String[]{"orange_tulip","red_tulip","dead_bush"};
        // ivy 0.25 is the highest ivy fraction in the table.
        s = get(StyleId.SWAMP_MANOR); s.jettyChance = 0.3; s.flaredEaves = true; s.dormers = 0.4; s.balconies = 0.5; s.bayWindows = 0.2;
            s.ivy = 0.25; s.roofGrowth = 0.06; s.flowerBoxes = 0.2; s.beds = 0.4; s.doorDecor = 0.6; s.whimsy = 1;
            s.flowers = new String[]{"blue_orchid","fern","lily_of_the_valley"};
        // The longhouse gets no dormers, balconies, bayWindows or flowerBoxes here, so it keeps
        // the Style starting values for them.
        s = get(StyleId.NORDIC_LONGHOUSE); s.flaredEaves = true; s.ivy = 0.020; s.roofGrowth = 0.05; s.beds = 0.25; s.doorDecor = 0.7;
            s.flowers = new String[]{"fern","poppy","cornflower"};
        s = get(StyleId.WIZARD_TOWER); s.flaredEaves = true; s.dormers = 0.3; s.balconies = 0.6; s.bayWindows = 0.3;
            s.ivy = 0.080; s.roofGrowth = 0.010; s.flowerBoxes = 0.3; s.beds = 0.4; s.doorDecor = 0.6; s.whimsy = 1;
            s.flowers = new String[]{"allium","blue_orchid","cornflower","azure_bluet","lily_of_the_valley"};

        // Per-style site shaping, in the order of site()'s parameters.
        site(StyleId.MEDIEVAL_MANOR, 50, 0, 0, 0, 6, 0, 6, 6, 8, 8, 8, 8, 2, 350);
        site(StyleId.RANGER_LODGE,   50, 0, 0, 0, 6, 0, 6, 6, 8, 8, 8, 8, 2, 350);
        // Traced, Mountain Keep's row gives bias 35, apron 1, drop 4, wall 4, blend 4, terrace 4,
        // garden raise 9 and cut 14, apron raise 16 and cut 14, embed 16, house drop 12, walls 60
        // and earth 700. So s.drop becomes 12 while the Site receives 4 as its drop, and the 700
        // earthwork cap is the largest in the table.
        site(StyleId.MOUNTAIN_KEEP,  35, 1, 4, 4, 4, 4, 9, 14, 16, 14, 16, 12, 60, 700);
        // Village Homestead and Rustic Townhouse share the common row but lower walls to 1 and the
        // earthwork cap to 300; Desert Oasis does the same with blend 8.
        site(StyleId.VILLAGE_HOMESTEAD, 50, 0, 0, 0, 6, 0, 6, 6, 8, 8, 8, 8, 1, 300);
        site(StyleId.ALCHEMIST_HOUSE, 50, 0, 0, 0, 6, 0, 6, 6, 8, 8, 8, 8, 2, 350);
        site(StyleId.COASTAL_ESTATE, 50, 0, 2, 2, 5, 0, 6, 6, 8, 8, 8, 8, 6, 350);
        site(StyleId.DESERT_OASIS,   50, 0, 0, 0, 8, 0, 6, 6, 8, 8, 8, 8, 1, 300);
        // Swamp Manor raises bias to 60, the highest in the table, and apron to 2, a value it
        // shares only with Treehouse.
        site(StyleId.SWAMP_MANOR,    60, 2, 0, 0, 4, 0, 6, 6, 8, 8, 8, 8, 2, 300);
        site(StyleId.NORDIC_LONGHOUSE, 50, 0, 0, 0, 6, 0, 6, 6, 8, 8, 8, 8, 2, 350);
        // Wizard Tower departs from the common row with apron 1, drop 2, wall 2, blend 4, embed 10
        // and walls 10.
        site(StyleId.WIZARD_TOWER,   50, 1, 2, 2, 4, 0, 6, 6, 8, 8, 10, 8, 10, 350);
        site(StyleId.STORYBOOK_MANOR, 50, 0, 0, 0, 6, 0, 6, 6, 8, 8, 8, 8, 2, 350);
        site(StyleId.RUSTIC_TOWNHOUSE, 50, 0, 0, 0, 6, 0, 6, 6, 8, 8, 8, 8, 1, 300);
        site(StyleId.FAIRY_HUT,      50, 0, 0, 0, 4, 0, 6, 6, 8, 8, 8, 8, 2, 300);
        // Hillside Burrow traced: bias 30, apron 1, drop 0, wall 3, blend 4, terrace 0, garden
        // raise 6 and cut 12, apron raise 8 and cut 10, embed 16, house drop 8, walls 10 and earth
        // 450.
        site(StyleId.HILLSIDE_BURROW,30, 1, 0, 3, 4, 0, 6, 12, 8, 10, 16, 8, 10, 450);
        site(StyleId.GOTHIC_MANOR,   50, 0, 2, 2, 5, 0, 6, 6, 8, 8, 8, 8, 8, 350);
        // Dwarven Hall matches Mountain Keep's terrace step of 4, and it is one of two styles with
        // bias 30.
        site(StyleId.DWARVEN_HALL,    30, 1, 4, 4, 4, 4, 9, 14, 12, 16, 16, 12, 35, 500);
        site(StyleId.EASTERN_HOUSE,  55, 0, 2, 2, 5, 2, 6, 6, 8, 8, 8, 8, 12, 350);
        site(StyleId.GREEK_VILLA,     45, 0, 3, 3, 4, 3, 6, 6, 8, 8, 8, 9, 30, 400);
        // Treehouse passes blend 0, the only zero blend, together with apron 2.
        site(StyleId.TREEHOUSE,      50, 2, 0, 0, 0, 0, 6, 6, 8, 8, 8, 8, 4, 300);
        site(StyleId.ALPINE_CHALET,  35, 1, 3, 2, 4, 0, 6, 10, 8, 10, 12, 10, 12, 450);

    }

    /**
     * Returns the very Style object held in the table, not a copy, so a change any caller makes to
     * it is seen by every later get for that id. An id that was never put gives null.
     */
    public static Style get(StyleId id) {
        return ALL.get(id);
    }

    /** Site shaping for one style: bias, apron, drop, wall, blend, terrace step, garden raise/cut,
     *  apron raise/cut, embed, house drop, walls and earthwork cap. */
    private static void site(StyleId id, int bias, int apron, int drop, int wall, int blend, int terrace,
            int gardenRaise, int gardenCut, int apronRaise, int apronCut, int embed, int houseDrop, int walls,
            int earth) {
        // Looks up the style already registered. If id has no entry, ALL.get returns null and the
        // next line throws a NullPointerException, which inside the static block would fail class
        // initialisation; this is why every site() call sits after all the puts.
        Style s = ALL.get(id);
        // Five of the fourteen numbers land on Style itself. s.drop takes houseDrop, while the
        // separate drop parameter goes into the Site below. Because all fourteen are ints,
        // swapping two arguments still compiles and is not caught here.
        s.siteBias = bias; s.terraceStep = terrace; s.embed = embed; s.drop = houseDrop; s.earthwork = earth;
        // The remaining nine values go to a fresh Site in the Site constructor's order. Calling
        // site() twice for one style would replace both the earlier Site and the earlier Style
        // values.
        s.site = new Site(apron, drop, wall, blend, gardenRaise, gardenCut, apronRaise, apronCut, walls);
    }
}
