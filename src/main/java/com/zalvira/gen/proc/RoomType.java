/*
 * Lists the room types the generator knows. Each constant carries a lookup key, a minimum
 * footprint, an area cap, style-preference letters, a Group and a Kind. The boolean helpers work
 * out planning roles from the Kind, plus a few constants named directly. byKey turns a stored key
 * string back into its constant.
 */
package com.zalvira.gen.proc;

/**
 * Every room the layout planner can place.
 * Sizes are the minimum interior footprint of one room and the largest
 * area it may take.
 *
 * prefs holds one capital letter per style preference. Empty means no
 * style preference.
 */
public enum RoomType {
    /**
     * Arguments follow the constructor order: key, minShort, minLong, maxArea, prefs, group, kind;
     * minShort never exceeds minLong in any constant here, though nothing enforces it.
     */
    ENTRANCE_HALL ("entrance_hall",  5,  7, 999, "G",    Group.SOCIAL, Kind.CORE_LOCKED),
    LIVING_ROOM   ("living_room",    7,  8, 160, "GU",   Group.SOCIAL, Kind.CORE),
    KITCHEN       ("kitchen",        6,  7, 120, "GB",   Group.FOOD,   Kind.CORE),
    BEDROOM       ("bedroom",        6,  7, 100, "UTG",  Group.SLEEP,  Kind.CORE),
    STORAGE       ("storage",        9,  9, 240, "BG",   Group.CRAFT,  Kind.REQUIRED),
    MAGIC         ("magic",         11, 11, 300, "TUWGB",Group.MAGIC,  Kind.REQUIRED),
    MINE          ("mine",          10, 10, 180, "BG",   Group.CRAFT,  Kind.REQUIRED),
    DINING_ROOM   ("dining_room",    6,  8, 130, "G",    Group.FOOD,   Kind.OPTIONAL),
    WORKSHOP      ("workshop",       7,  8, 150, "GB",   Group.CRAFT,  Kind.OPTIONAL),
    LIBRARY       ("library",        7,  8, 170, "UTWG", Group.MAGIC,  Kind.OPTIONAL),
    STUDY         ("study",          5,  6,  70, "UTWG", Group.MAGIC,  Kind.OPTIONAL),
    ARMORY        ("armory",         6,  7, 110, "GB",   Group.CRAFT,  Kind.OPTIONAL),
    TROPHY_ROOM   ("trophy_room",    6,  7, 120, "GU",   Group.SOCIAL, Kind.OPTIONAL),
    BREWING_ROOM  ("brewing_room",   5,  6,  80, "BGU",  Group.MAGIC,  Kind.OPTIONAL),
    ALCHEMY_ROOM  ("alchemy_room",   7,  8, 160, "UBGW", Group.MAGIC,  Kind.OPTIONAL),
    LABORATORY    ("laboratory",     7,  8, 160, "UWBT", Group.MAGIC,  Kind.OPTIONAL),
    MAP_ROOM      ("map_room",       6,  6,  90, "UWG",  Group.SOCIAL, Kind.OPTIONAL),
    TREASURE_ROOM ("treasure_room",  5,  6,  80, "BTW",  Group.TREASURE, Kind.OPTIONAL),
    GUEST_BEDROOM ("guest_bedroom",  6,  6,  90, "UTG",  Group.SLEEP,  Kind.OPTIONAL),
    PANTRY        ("pantry",         4,  5,  45, "GB",   Group.FOOD,   Kind.OPTIONAL),
    FARM_ROOM     ("farm_room",      7,  9, 170, "G",    Group.FOOD,   Kind.OPTIONAL),
    RITUAL_ROOM   ("ritual_room",    9,  9, 170, "BTW",  Group.MAGIC,  Kind.OPTIONAL),
    OBSERVATORY   ("observatory",    7,  7, 130, "WT",   Group.MAGIC,  Kind.OPTIONAL),
    MERCHANT_OFFICE("merchant_office",6, 7, 100, "GU",   Group.SOCIAL, Kind.OPTIONAL),
    CLAN_ROOM     ("clan_room",      7,  8, 140, "GU",   Group.SOCIAL, Kind.OPTIONAL),
    HERB_STORAGE  ("herb_storage",   5,  6,  70, "GB",   Group.MAGIC,  Kind.OPTIONAL),
    HIDDEN_ROOM   ("hidden_room",    4,  5,  40, "BU",   Group.TREASURE, Kind.OPTIONAL),
    ATTIC         ("attic",          0,  0,   0, "T",    Group.SLEEP,  Kind.OPTIONAL),
    SPARE_ROOM    ("spare_room",     5,  5, 140, "GUTB", Group.SOCIAL, Kind.FILLER),

    // ── circulation (never planned) ───────────────────────────────────────
    CORRIDOR      ("corridor",       2,  2, 9999,"",     Group.SOCIAL, Kind.CIRCULATION),
    LANDING       ("landing",        3,  3, 9999,"",     Group.SOCIAL, Kind.CIRCULATION);

    /**
     * Coarse grouping of rooms; several Kinds share each Group, so Group says nothing about
     * whether a room is planned.
     */
    public enum Group { SOCIAL, FOOD, CRAFT, SLEEP, MAGIC, TREASURE }

    /**
     * Lifecycle class of a room, read by locked, planRole, core and selectable below.
     */
    public enum Kind {
        CORE_LOCKED,
        CORE,
        REQUIRED,
        OPTIONAL,
        /** never planned */
        FILLER,
        /** corridor/landing shapes; never planned */
        CIRCULATION
    }

    /**
     * Lowercase identifier matched by byKey and used by Style.label as the fallback display text.
     */
    public final String key;
    /** minimum interior footprint */
    public final int minShort, minLong;
    /** upper bound on interior area */
    public final int maxArea;
    /** preferred style keys, one letter each */
    public final String prefs;
    /**
     * Functional cluster, independent of kind.
     */
    public final Group group;
    /**
     * Decides which of the role predicates below return true.
     */
    public final Kind kind;

    /**
     * Stores the values unchecked, so a bad size or an unknown preference letter is accepted as
     * given.
     */
    RoomType(String key, int minShort, int minLong, int maxArea,
             String prefs, Group group, Kind kind) {
        this.key = key; this.minShort = minShort; this.minLong = minLong;
        this.maxArea = maxArea; this.prefs = prefs; this.group = group;
        this.kind = kind;
    }

    /**
     * With the constants shown, every REQUIRED room is one of the three excluded ones, so only
     * ENTRANCE_HALL returns true; a newly added REQUIRED constant would count as locked.
     */
    public boolean locked()    { return kind == Kind.CORE_LOCKED
                                     || (kind == Kind.REQUIRED && this != MAGIC
                                         && this != MINE && this != STORAGE); }
    /**
     * Excludes CORE_LOCKED, FILLER, CIRCULATION and ATTIC, so ENTRANCE_HALL has no plan role even
     * though core() is true for it.
     */
    public boolean planRole()  { return (kind == Kind.CORE || kind == Kind.REQUIRED
                                     || kind == Kind.OPTIONAL) && this != ATTIC; }
    /**
     * True for ENTRANCE_HALL, every CORE room and the three REQUIRED rooms; OPTIONAL rooms never
     * count.
     */
    public boolean core()      { return kind == Kind.REQUIRED || kind == Kind.CORE_LOCKED
                                     || kind == Kind.CORE; }
    /**
     * Unlike planRole, this keeps ATTIC and ENTRANCE_HALL; only SPARE_ROOM, CORRIDOR and LANDING
     * are rejected.
     */
    public boolean selectable(){ return kind != Kind.FILLER && kind != Kind.CIRCULATION; }

    /** rooms that count as big */
    public boolean big() { return this == MAGIC || this == STORAGE || this == MINE
                                 || this == RITUAL_ROOM; }

    /** rooms that can be vaulted */
    public boolean vaultable() { return this == MAGIC || this == LIBRARY
                                     || this == RITUAL_ROOM || this == OBSERVATORY
                                     || this == LIVING_ROOM; }

    /**
     * Scans values() linearly and returns the first match; an unknown key, or null
     * (String.equals(null) is false), yields null, so callers must check the result.
     */
    public static RoomType byKey(String k) {
        for (RoomType r : values()) if (r.key.equals(k)) return r;
        return null;
    }
}
