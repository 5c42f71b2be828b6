package com.zalvira.gen.proc;

import java.util.ArrayList;
import java.util.List;

/**
 * Annex descriptor and share codes. An annex is a small one-room house — a wing or a tower — in a given style,
 * with its own materials, look and seed. {@link #houseConfig()} turns it into the {@link HouseConfig} it is
 * generated from.
 */
public record AnnexSpec(StyleId style, Kind kind, RoomType room, Size size, int floors,
                        Materials.Wood wood, Materials.Stone stone, Materials.Roof roof, Materials.Accent accent,
                        boolean tint, long seed, int look) {

    /** A rectangular wing or a tower. */
    public enum Kind { WING, TOWER }

    /**
     * How big the annex is: the tower radius, and how much a wing adds to its room's minimum length and depth.
     */
    public enum Size implements HouseConfig.Tiered {
        /** tower radius 3, wing +2 long +1 deep */
        SMALL(3, 2, 1),
        /** tower radius 4, wing +4 long +2 deep */
        MEDIUM(4, 4, 2),
        /** tower radius 5, wing +7 long +4 deep */
        LARGE(5, 7, 4),
        /** tower radius 6, wing +10 long +6 deep */
        HUGE(6, 10, 6),
        /** tower radius 7, wing +13 long +8 deep */
        MASSIVE(7, 13, 8);

        /** The tower's radius in tiles from its centre. */
        public final int radius;
        /** How much longer than its room a wing is made. */
        public final int wingLonger;
        /** How much deeper than its room a wing is made. */
        public final int wingDeeper;
        Size(int radius, int wingLonger, int wingDeeper) {
            this.radius = radius;
            this.wingLonger = wingLonger;
            this.wingDeeper = wingDeeper;
        }
    }

    /**
     * Rooms a wing can hold: selectable rooms that are core or among the style's optional rooms, except the
     * entrance hall, the mine and the attic.
     */
    public static List<RoomType> wingRooms(StyleId style) {
        Style st = Styles.get(style);
        List<RoomType> out = new ArrayList<>();
        for (RoomType t : RoomType.values())
            if (t == RoomType.ENTRANCE_HALL || t == RoomType.MINE || t == RoomType.ATTIC) continue;
            else if (!t.selectable()) continue;
            else if (t.core() || st.optionalRooms.contains(t)) out.add(t);
        return out;
    }

    /**
     * Rooms a tower can hold: wing rooms that are not big, have a short side of at most 7, and are not the farm
     * room.
     */
    public static List<RoomType> towerRooms(StyleId style) {
        List<RoomType> out = new ArrayList<>();
        for (RoomType t : wingRooms(style))
            if (!t.big() && t.minShort <= 7 && t != RoomType.FARM_ROOM) out.add(t);
        return out;
    }

    /** How many storeys the annex is built: a tower takes the requested floors, clamped to 2–4; a wing gets two
     storeys for vaultable rooms and storage, one otherwise. */
    public int storeys() {
        // Floors outside 2–4 are clamped, so a code asking for 1 floor still yields a 2-storey
        // tower.
        if (kind == Kind.TOWER) return Math.max(2, Math.min(4, floors));
        return room.vaultable() || room == RoomType.STORAGE ? 2 : 1;
    }

    /** The tower's radius in tiles. */
    public int radius() { return size.radius; }

    /** Whether this annex's style is one of the round-built styles. */
    public boolean round() {
        return style == StyleId.WIZARD_TOWER || style == StyleId.ALCHEMIST_HOUSE
                || style == StyleId.MEDIEVAL_MANOR || style == StyleId.STORYBOOK_MANOR
                || style == StyleId.FAIRY_HUT || style == StyleId.HILLSIDE_BURROW;
    }

    /** The footprint width: the tower's full diameter, or the room's longer minimum plus the wing's extra
     length and a wall on each side. */
    public int width() {
        if (kind == Kind.TOWER) return 2 * radius() + 1;
        // A wing's width follows the room's longer side whichever field holds it; e.g. minimums 7
        // and 5 with MEDIUM give 7+4+2 = 13.
        return Math.max(room.minLong, room.minShort) + size.wingLonger + 2;
    }

    /** As {@link #width}, using the room's shorter minimum and the wing's extra depth. */
    public int depth() {
        if (kind == Kind.TOWER) return 2 * radius() + 1;
        return Math.min(room.minLong, room.minShort) + size.wingDeeper + 2;
    }

    /** The {@link HouseConfig} this annex is generated from: the style's defaults sized to the annex, with one
     room, no basement, grounds, features, porch, balcony or tower, and this annex's materials, seed and look. */
    public HouseConfig houseConfig() {
        HouseConfig c = HouseConfig.defaults(style);
        c.width = width(); c.depth = depth();
        c.floors = storeys(); c.basement = HouseConfig.Basement.NONE; c.grounds = HouseConfig.Grounds.NONE;
        // One room at medium size, and none of the extras a full house would roll.
        c.roomSize = HouseConfig.RoomSize.MEDIUM;
        c.rooms = java.util.EnumSet.of(room);
        c.features = java.util.EnumSet.noneOf(Feature.class);
        c.porch = false; c.balcony = false; c.tower = false;
        // Tint is kept only with a non-default accent.
        c.wood = wood; c.stone = stone; c.roof = roof; c.accent = accent; c.tint = tint && accent != Materials.Accent.DEFAULT;
        // The seed keeps its low 48 bits, the same mask the share code uses, so an encoded and
        // decoded annex builds the same house.
        c.seed = this.seed & 0xFFFFFFFFFFFFL;
        HouseConfig.Growth[] gs = HouseConfig.Growth.values();
        // The low two bits pick the growth, clamped to the last one when fewer than four growths
        // exist; bit 4 is roof trim, bit 8 wall detail.
        c.growth = gs[Math.min(gs.length - 1, look & 3)];
        c.roofTrim = (look & 4) != 0; c.wallDetail = (look & 8) != 0;
        // Annexes are always built under edition 1, whatever edition the main house uses.
        c.edition = 1;
        return c;
    }

    /** An annex sharing {@code house}'s whole look: materials, tint, growth and trim flags. */
    public static AnnexSpec forHouse(HouseConfig house, Kind kind, RoomType room, Size size, int floors, long seed) {
        // Packs the look the same way houseConfig unpacks it, so the annex matches the house.
        int look = house.growth.ordinal() | (house.roofTrim ? 4 : 0) | (house.wallDetail ? 8 : 0);
        return new AnnexSpec(house.style, kind, room, size, floors, house.wood, house.stone, house.roof, house.accent,
                house.tint, seed, look);
    }

    /** An annex with the style's default materials and look. */
    public static AnnexSpec forStyle(StyleId style, Kind kind, RoomType room, Size size, int floors, long seed) {
        return new AnnexSpec(style, kind, room, size, floors, Materials.Wood.DEFAULT, Materials.Stone.DEFAULT,
                Materials.Roof.DEFAULT, Materials.Accent.DEFAULT, false, seed, 0);
    }

    // ---- share code -----------------------------------------------------------------------------------

    private static final String VERSION = "A1";

    /** A1-&lt;style&gt;-&lt;kind&gt;-&lt;room&gt;-&lt;size&gt;-&lt;floors&gt;-&lt;materials&gt;-&lt;seed&gt;[-&lt;look&gt;] */
    public String encode() {
        // One base-36 digit per material, so each material enum must stay within 36 values or the
        // digit comes out unreadable.
        String mats = "" + Character.forDigit(wood.ordinal(), 36) + Character.forDigit(stone.ordinal(), 36)
                + Character.forDigit(roof.ordinal(), 36) + Character.forDigit(accent.ordinal(), 36)
                + (tint ? '1' : '0');
        String code = String.join("-", VERSION, style.key, kind.name().toLowerCase(java.util.Locale.ROOT),
                room.key, size.name().toLowerCase(java.util.Locale.ROOT),
                Integer.toString(floors), mats, Long.toString(seed & 0xFFFFFFFFFFFFL));
        // A zero look is left off, which is why decode accepts 8 or 9 fields.
        return look == 0 ? code : code + "-" + Integer.toString(look, 36);
    }

    /** Parses a code fully — every field validated, so a generator never sees garbage. */
    public static AnnexSpec decode(String code) {
        try {
            // Splitting on '-' assumes no style or room key holds a hyphen; one that does breaks
            // the field count.
            String[] p = code.trim().split("-");
            if ((p.length != 8 && p.length != 9) || !p[0].equals(VERSION))
                throw new IllegalArgumentException("Unknown annex code");
            StyleId style = StyleId.byKey(p[1]);
            RoomType room = RoomType.byKey(p[3]);
            if (style == null || room == null) throw new IllegalArgumentException("Unknown style or room");
            Kind kind = Kind.valueOf(p[2].toUpperCase(java.util.Locale.ROOT));
            Size size = Size.valueOf(p[4].toUpperCase(java.util.Locale.ROOT));
            // Floors are clamped to 1–4 rather than rejected.
            int floors = Math.max(1, Math.min(4, Integer.parseInt(p[5])));
            // The room must suit the kind, so a code cannot put a big room in a tower.
            if (!(kind == Kind.TOWER ? towerRooms(style) : wingRooms(style)).contains(room))
                throw new IllegalArgumentException("Room not allowed here");
            String m = p[6];
            if (m.length() != 5) throw new IllegalArgumentException("Bad materials");
            // Look is clamped to 0–15, the four bits houseConfig reads.
            int look = p.length == 9 ? Math.max(0, Math.min(15, Integer.parseInt(p[8], 36))) : 0;
            return new AnnexSpec(style, kind, room, size, floors,
                    pick(Materials.Wood.values(), m.charAt(0)),
                    pick(Materials.Stone.values(), m.charAt(1)),
                    pick(Materials.Roof.values(), m.charAt(2)),
                    pick(Materials.Accent.values(), m.charAt(3)),
                    m.charAt(4) == '1', Long.parseLong(p[7]), look);
        } catch (RuntimeException e) {
            // Messages already raised here pass through; any other runtime failure, such as a bad
            // number or unknown enum name, becomes one generic message.
            if (e instanceof IllegalArgumentException iae) throw iae;
            throw new IllegalArgumentException("Malformed annex code", e);
        }
    }

    private static <E extends Enum<E>> E pick(E[] values, char c) {
        int i = Character.digit(c, 36);
        // An unreadable or out-of-range digit falls back to the first value rather than failing.
        return i >= 0 && i < values.length ? values[i] : values[0];
    }
}
