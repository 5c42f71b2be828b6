/*
 * Lists the house styles, each with its lookup key and a display accent color packed as 0xRRGGBB.
 * byKey maps a stored key back to its constant.
 */
package com.zalvira.gen.proc;

/**
 * The house styles, each with its key and accent color.
 */
public enum StyleId {
    MEDIEVAL_MANOR ("medieval_manor", 0xD4A73A), RANGER_LODGE("ranger_lodge", 0x6FAE5C), MOUNTAIN_KEEP("mountain_keep", 0x8EA7C0),
    VILLAGE_HOMESTEAD("village_homestead", 0xE08A3C), ALCHEMIST_HOUSE("alchemist_house", 0xA67BE0), COASTAL_ESTATE("coastal_estate", 0x4FB8C9),
    DESERT_OASIS("desert_oasis", 0xE6C27A), SWAMP_MANOR("swamp_manor", 0x8DB255), NORDIC_LONGHOUSE("nordic_longhouse", 0xC0703F),
    WIZARD_TOWER("wizard_tower", 0x8F82F2), STORYBOOK_MANOR("storybook_manor", 0x9CC56B), RUSTIC_TOWNHOUSE("rustic_townhouse", 0xC98B52),
    FAIRY_HUT("fairy_hut", 0x5FCDB4), HILLSIDE_BURROW("hillside_burrow", 0x8FB04F), GOTHIC_MANOR("gothic_manor", 0xA8475A),
    DWARVEN_HALL("dwarven_hall", 0xC98B4A), EASTERN_HOUSE("eastern_house", 0xD2453A), GREEK_VILLA("greek_villa", 0xC8693E),
    TREEHOUSE("treehouse", 0x6E9B3F), ALPINE_CHALET("alpine_chalet", 0x9C6B3E);

    /**
     * Lowercase identifier matched by byKey.
     */
    public final String key;
    /** accent color as 0xRRGGBB */
    public final int accent;
    /**
     * Stores the values as given; the keys are unique, which byKey relies on.
     */
    StyleId(String key, int accent) { this.key = key; this.accent = accent; }

    /**
     * Linear scan; an unknown or null key returns null, so callers must handle that.
     */
    public static StyleId byKey(String k) {
        for (StyleId s : values()) if (s.key.equals(k)) return s;
        return null;
    }
}
