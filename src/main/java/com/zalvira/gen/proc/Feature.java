/*
 * Lists the site features a lot can hold, each with a string key for lookup and a footprint width
 * and depth in cells. Callers find a feature from its key with byKey and use lotWide to tell the
 * lot-wide features from the ones that need a footprint.
 */
package com.zalvira.gen.proc;

/**
 * Site features with their lookup key and footprint width and depth.
 */
public enum Feature {
    GARDEN("garden", 9, 7),
    VEGETABLE_GARDEN("vegetable_garden", 11, 7),
    ORCHARD("orchard", 11, 9),
    WORK_AREA("work_area", 7, 5),
    WOODPILE("woodpile", 6, 3),
    WELL("well", 5, 5),
    ANIMAL_PEN("animal_pen", 11, 9),
    TRAINING_YARD("training_yard", 13, 9),
    FIRE_PIT("fire_pit", 7, 7),
    STORAGE_SHED("storage_shed", 8, 7),
    DOCK("dock", 11, 9),
    FISHING_AREA("fishing_area", 7, 6),
    MERCHANT_YARD("merchant_yard", 11, 8),
    OASIS("oasis", 13, 11),
    FOUNTAIN("fountain", 7, 7),
    POND("pond", 9, 7),
    HERB_GARDEN("herb_garden", 9, 6),
    MUSHROOMS("mushrooms", 6, 5),
    DEAD_TREES("dead_trees", 7, 7),
    GRAVEYARD("graveyard", 10, 7),
    OUTDOOR_BREWING("outdoor_brewing", 7, 6),
    BOARDWALK("boardwalk", 9, 5),
    PORTAL_ARCH("portal_arch", 9, 5),
    OUTDOOR_ENCHANTING("outdoor_enchanting", 9, 9),
    CARAVAN_YARD("caravan_yard", 11, 8),
    WEAPON_RACKS("weapon_racks", 7, 4),
    WATCHTOWER("watchtower", 7, 7),
    ARCHERY_RANGE("archery_range", 13, 5),
    TERRACES("terraces", 12, 7),
    /**
     * This entry and the two after it are the only ones with a zero footprint, so they are the
     * ones lotWide reports as true.
     */
    LOT_FENCE("lot_fence", 0, 0),
    LANTERN_POSTS("lantern_posts", 0, 0),
    TREES("trees", 0, 0),
    OUTDOOR_FORGE("outdoor_forge", 9, 6),
    LILY_POND("lily_pond", 9, 7),
    PERGOLA("pergola", 9, 7);

    public final String key;
    public final int w, d;   // footprint width and depth

    Feature(String key, int w, int d) {
        this.key = key;
        this.w = w;
        this.d = d;
    }

    /** Features without a footprint of their own, spread over the whole lot. */
    public boolean lotWide() {
        // Only the width is tested; each entry with zero width also has zero depth.
        return w == 0;
    }

    public static Feature byKey(String key) {
        // The scan runs in declaration order and matches keys exactly and case-sensitively with
        // equals.
        for (Feature f : values())
            if (f.key.equals(key)) return f;
        // An unknown or null key ends here, so callers must handle a null result.
        return null;
    }
}
