/*
 * Keeps furniture kits per room type, filled once by the static initializer and extendable at run
 * time through add, and answers the questions a decorating pass asks about a room. decorable and
 * wanted decide whether a region gets furniture at all. count turns a room's area into a number of
 * placements capped by a kit length, and kit(RoomType) hands out a read-only snapshot of one kit.
 * essentials collects per-floor type keys for four core room types, in the same decorKey form that
 * wanted tests in SELECTED mode.
 */
package com.zalvira.gen.proc;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Per-room-type furniture kits. */
public final class Decoration {
    /**
     * Only static members exist, so the private constructor leaves nothing to instantiate.
     */
    private Decoration() {}

    // One kit per room type. Entries are block specs; '|' separates alternatives,
    // and {f}/{w}/{wood} are placeholder tokens. add() extends a type's kit.
    private static final Map<RoomType, List<String>> KITS =
            new EnumMap<>(RoomType.class);

    static {
        // Each registration replaces any list already stored for that type; the kits here range
        // from two pieces (FARM_ROOM, RITUAL_ROOM, HIDDEN_ROOM) to eight (KITCHEN, LIVING_ROOM).
        kit(RoomType.BEDROOM,
                "chest[facing={f}]",
                "barrel[facing=up]|lantern[hanging=false]",
                "bookshelf",
                "potted_azalea_bush",
                "{wood}_stairs[facing={w},half=bottom]",
                "decorated_pot",
                "barrel[facing=up]|potted_red_tulip");
        kit(RoomType.GUEST_BEDROOM,
                "chest[facing={f}]",
                "barrel[facing=up]|lantern[hanging=false]",
                "potted_azalea_bush",
                "{wood}_stairs[facing={w},half=bottom]");
        kit(RoomType.KITCHEN,
                "barrel[facing=up]",
                "{wood}_slab[type=top]",
                "smoker[facing={f}]",
                "barrel[facing=up]|potted_fern",
                "composter",
                "{wood}_slab[type=top]",
                "cauldron",
                "barrel[facing=up]");
        kit(RoomType.DINING_ROOM,
                "barrel[facing=up]|lantern[hanging=false]",
                "decorated_pot",
                "bookshelf",
                "potted_azalea_bush",
                "barrel[facing=up]|potted_red_tulip",
                "decorated_pot");
        kit(RoomType.LIVING_ROOM,
                "bookshelf|bookshelf",
                "barrel[facing=up]|lantern[hanging=false]",
                "potted_azalea_bush",
                "{wood}_stairs[facing={w},half=bottom]",
                "jukebox",
                "bookshelf",
                "decorated_pot",
                "potted_fern");
        kit(RoomType.LIBRARY,
                "bookshelf|bookshelf",
                "chiseled_bookshelf[facing={f}]|bookshelf",
                "bookshelf|bookshelf",
                "barrel[facing=up]|candle[candles=3,lit=true]",
                "lectern[facing={f}]",
                "potted_fern",
                "bookshelf|bookshelf");
        kit(RoomType.STUDY,
                "bookshelf|bookshelf",
                "cartography_table",
                "barrel[facing=up]|candle[candles=2,lit=true]",
                "potted_azalea_bush",
                "chiseled_bookshelf[facing={f}]");
        kit(RoomType.MAGIC,
                "brewing_stand",
                "lectern[facing={f}]",
                "amethyst_block|amethyst_cluster[facing=up]",
                "cauldron",
                "barrel[facing=up]|candle[candles=4,lit=true]",
                "amethyst_block|amethyst_cluster[facing=up]",
                "chest[facing={f}]");
        kit(RoomType.WORKSHOP,
                "barrel[facing=up]",
                "chest[facing={f}]",
                "anvil[facing={w}]",
                "cartography_table",
                "barrel[facing=up]|barrel[facing=up]",
                "grindstone[face=floor,facing={f}]",
                "barrel[facing=up]");
        kit(RoomType.STORAGE,
                "barrel[facing=up]|barrel[facing=up]",
                "chest[facing={f}]",
                "barrel[facing=up]|barrel[facing=up]",
                "barrel[facing=up]",
                "chest[facing={f}]",
                "barrel[facing=up]|barrel[facing=up]");
        kit(RoomType.ARMORY,
                "anvil[facing={w}]",
                "barrel[facing=up]",
                "chest[facing={f}]",
                "grindstone[face=floor,facing={f}]",
                "barrel[facing=up]|barrel[facing=up]");
        kit(RoomType.TROPHY_ROOM,
                "barrel[facing=up]|lantern[hanging=false]",
                "bookshelf",
                "decorated_pot",
                "potted_fern");
        kit(RoomType.BREWING_ROOM,
                "barrel[facing=up]|potted_crimson_fungus",
                "cauldron",
                "barrel[facing=up]",
                "brewing_stand");
        kit(RoomType.ALCHEMY_ROOM,
                "barrel[facing=up]|candle[candles=3,lit=true]",
                "bookshelf",
                "potted_warped_fungus",
                "cauldron");
        kit(RoomType.LABORATORY,
                "barrel[facing=up]|candle[candles=2,lit=true]",
                "bookshelf",
                "chest[facing={f}]",
                "cauldron");
        kit(RoomType.MAP_ROOM,
                "bookshelf",
                "barrel[facing=up]|lantern[hanging=false]",
                "potted_fern",
                "chest[facing={f}]");
        kit(RoomType.TREASURE_ROOM,
                "chest[facing={f}]",
                "decorated_pot",
                "barrel[facing=up]|candle[candles=4,lit=true]");
        kit(RoomType.PANTRY,
                "barrel[facing=up]|barrel[facing=up]",
                "hay_block[axis=y]",
                "barrel[facing=up]");
        kit(RoomType.FARM_ROOM,
                "composter",
                "barrel[facing=up]");
        kit(RoomType.RITUAL_ROOM,
                "barrel[facing=up]|candle[candles=4,lit=true]",
                "bookshelf");
        kit(RoomType.OBSERVATORY,
                "bookshelf",
                "barrel[facing=up]|lantern[hanging=false]",
                "potted_fern");
        kit(RoomType.MERCHANT_OFFICE,
                "bookshelf",
                "barrel[facing=up]|lantern[hanging=false]",
                "chest[facing={f}]",
                "potted_azalea_bush",
                "{wood}_stairs[facing={w},half=bottom]");
        kit(RoomType.CLAN_ROOM,
                "bookshelf",
                "barrel[facing=up]|lantern[hanging=false]",
                "decorated_pot",
                "potted_fern");
        kit(RoomType.HERB_STORAGE,
                "barrel[facing=up]|potted_fern",
                "composter",
                "barrel[facing=up]");
        kit(RoomType.HIDDEN_ROOM, "chest[facing={f}]",
                "barrel[facing=up]|candle[candles=1,lit=true]");
        kit(RoomType.SPARE_ROOM,
                "barrel[facing=up]|lantern[hanging=false]",
                "bookshelf",
                "potted_azalea_bush",
                "chest[facing={f}]");
    }

    /**
     * The varargs are copied into an ArrayList because List.of is immutable and add() later
     * appends to this same list. A call with no pieces would never land here: Java prefers the
     * non-varargs kit(RoomType) overload, which only reads.
     */
    private static void kit(RoomType t, String... pieces) {
        KITS.put(t, new ArrayList<>(List.of(pieces)));
    }

    /** Extend a room type's kit with one more piece, creating the kit if needed. */
    public static synchronized void add(RoomType t, String piece) {
        // For a type without a kit, computeIfAbsent starts an empty ArrayList, so the first add
        // gives it a one-piece kit. Like kit(RoomType), this is synchronized on the class, so
        // appends and snapshots do not interleave.
        KITS.computeIfAbsent(t, k -> new ArrayList<>()).add(piece);
    }

    /**
     * The copy is taken under the class lock, so later add calls never show through to a caller
     * holding the list, and a type with no kit gives an empty list. List.copyOf rejects null
     * elements, so a null piece passed to add makes this call throw.
     */
    static synchronized List<String> kit(RoomType t) {
        return List.copyOf(KITS.getOrDefault(t, List.of()));
    }

    /** Decor keys of the living rooms, kitchens, dining rooms and bedrooms
     *  present in the result. */
    public static TreeSet<Integer> essentials(GenResult r) {
        // TreeSet sorts the keys and collapses repeats, so two bedrooms on one floor give one
        // entry whenever decorKey maps them to the same integer.
        TreeSet<Integer> keys = new TreeSet<>();
        // Rooms are walked by index, and roomTypes is read at that same index, so roomTypes must
        // be at least as long as rooms and aligned with it.
        for (int i = 0; i < r.rooms.size(); i++) {
            RoomType t = r.roomTypes.get(i);
            if (t == RoomType.LIVING_ROOM || t == RoomType.KITCHEN
                    || t == RoomType.DINING_ROOM || t == RoomType.BEDROOM) {
                keys.add(HouseConfig.decorKey(r.rooms.get(i).floor(), t));
            }
        }
        return keys;
    }

    /** Room types that truly cannot hold furniture; everything else decorates. */
    public static boolean decorable(RoomType t, boolean circulation) {
        // Circulation regions are refused whatever their type. Otherwise only MINE, ATTIC,
        // CORRIDOR and LANDING return false, and any other type returns true, including one with
        // no kit.
        return !circulation && t != RoomType.MINE && t != RoomType.ATTIC
                && t != RoomType.CORRIDOR && t != RoomType.LANDING;
    }

    /** Should this region receive decor? SELECTED opts in by the room's per-floor
     *  type key. */
    static boolean wanted(HouseConfig cfg, Region r) {
        // The decorable test runs before the mode switch, so even ALL never furnishes a
        // circulation region or a corridor.
        if (!decorable(r.type, r.circulation)) return false;
        return switch (cfg.decor) {
            case NONE -> false;
            case ALL -> true;
            // The region's floor and type are combined by decorKey, the same key form essentials
            // builds, so only listed floor-type pairs get decor.
            case SELECTED -> cfg.decorated.contains(
                    HouseConfig.decorKey(r.floor, r.type));
        };
    }

    /** How many placements one room gets: one per size-dependent share of the
     *  area, at least one and at most the kit size. */
    static int count(HouseConfig.Size size, int area, int kit) {
        // Larger house sizes use smaller per values, which means more pieces for the same area.
        int per = switch (size) {
            case SMALL -> 30;
            case MEDIUM -> 22;
            case LARGE -> 16;
            case HUGE -> 13;
            case MASSIVE -> 11;
        };
        // Worked examples: MEDIUM with area 50 and kit 8 gives 50/22 = 2. SMALL with area 20 gives
        // 20/30 = 0, which is raised to 1. HUGE with area 200 and kit 5 gives 15, which is cut to
        // 5. With kit 0, max still returns 1.
        return Math.max(1, Math.min(kit, area / per));
    }
}
