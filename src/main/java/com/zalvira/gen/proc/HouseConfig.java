package com.zalvira.gen.proc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The complete description of one generated house, convertible to and from a
 * shareable design code.
 */
public final class HouseConfig {

    /** Enum whose constants map onto a {@link Size} tier; NONE maps to no tier. */
    public interface Tiered {
        String name();
        /**
         * Relies on matching constant names: every constant but NONE must also exist in Size, or
         * valueOf throws.
         */
        default Size tier() { return name().equals("NONE") ? null : Size.valueOf(name()); }
    }

    /** How much of the house goes underground. */
    public enum Basement implements Tiered { NONE, SMALL, MEDIUM, LARGE, HUGE, MASSIVE }

    /** Over-all building size, scaled per the style. */
    public enum Size implements Tiered {
        SMALL, MEDIUM, LARGE, HUGE, MASSIVE;

        /** Position on the small-to-massive scale, 0 to 1. */
        double t() { return ordinal() / 4.0; }
    }
    public static final int MIN_SIZE = 16, MAX_SIZE = 64;
    public static final int MAX_FLOORS = 5;

    private static final String VERSION = "3", V4 = "4", V5 = "5", V6 = "6", V2 = "2", LEGACY_VERSION = "1";
    /** Current edition. */
    public static final int EDITION = 2;

    public static final int MASSIVE_BASEMENT_GROW = 4;
    /** Smallest cottage footprint. */
    public static final int COTTAGE_MIN_W = 20, COTTAGE_MIN_D = 18;
    /** The tiny-cottage footprint band. */
    public static final int TINY_MIN_W = 17, TINY_MAX_W = 20, TINY_MIN_D = 17, TINY_MAX_D = 20;
    /** Floor cap for tiny cottages. */
    public static final int TINY_MAX_FLOORS = 2;
    /** Largest cottage depth on the size scale. */
    private static final int COTTAGE_MAX_D = 53;
    public static final int COTTAGE_OPTIONAL_ROOMS = 2;
    public static final int TINY_OPTIONAL_ROOMS = 1;

    /** Mine scale. */
    public enum MineSize implements Tiered {
        SMALL(7, 9, 7, 4, 2, 5, 0, 0), MEDIUM(7, 11, 9, 5, 2, 6, 0, 0),
        LARGE(9, 15, 13, 6, 3, 7, 1, 10), HUGE(11, 19, 17, 7, 3, 9, 2, 16), MASSIVE(13, 23, 21, 8, 3, 11, 2, 22);
        public final int shaft, chamberW, chamberD, chamberH, lane, run, drifts, driftLength;
        MineSize(int shaft, int chamberW, int chamberD, int chamberH, int lane, int run, int drifts, int driftLength) {
            this.shaft = shaft; this.chamberW = chamberW; this.chamberD = chamberD; this.chamberH = chamberH;
            this.lane = lane; this.run = run; this.drifts = drifts; this.driftLength = driftLength;
        }
        /**
         * LARGE and above have alcoves, following declaration order.
         */
        public boolean alcoves() { return ordinal() >= LARGE.ordinal(); }

        /** Maps a name, including the old STANDARD and VERY_LARGE. */
        public static MineSize byName(String name) {
            // Accepts names from older configs; any other unknown name throws from valueOf.
            return switch (name) {
                case "STANDARD" -> MEDIUM;
                case "VERY_LARGE" -> HUGE;
                default -> valueOf(name);
            };
        }
    }

    /** How big the individual rooms inside are. */
    public enum RoomSize implements Tiered {
        SMALL(5, 2, 5, 2, -1, -1, 0.8, 5), MEDIUM(6, 3, 5, 2, 0, 0, 1.0, 6),
        LARGE(7, 3, 5, 2, 1, 2, 1.3, 7), HUGE(7, 4, 7, 3, 2, 3, 1.7, 8),
        MASSIVE(8, 4, 7, 3, 3, 4, 2.2, 9);
        public final int floorHeight;      // ceiling height incl. the floor itself
        public final int corridor;         // corridor width
        public final int bay;
        public final int stairWidth;       // footprint width of one stair flight
        public final int shortDelta, longDelta;
        public final double areaFactor;    // capacity weight: room area relative to MEDIUM
        public final int strip;
        RoomSize(int floorHeight, int corridor, int bay, int stairWidth, int shortDelta, int longDelta,
                 double areaFactor, int strip) {
            this.floorHeight = floorHeight; this.corridor = corridor; this.bay = bay;
            this.stairWidth = stairWidth; this.shortDelta = shortDelta; this.longDelta = longDelta;
            this.areaFactor = areaFactor; this.strip = strip;
        }
        /** True if this size is at least as large as the other (ordinal order = size order). */
        public boolean atLeast(RoomSize o) { return ordinal() >= o.ordinal(); }

        /** Smaller tiers, largest first. */
        public RoomSize[] smaller() {
            // Lists the tiers below this one, largest first; LARGE and HUGE skip each other and
            // MASSIVE skips nothing.
            return switch (this) {
                case SMALL -> new RoomSize[0];
                case MEDIUM -> new RoomSize[]{SMALL};
                case LARGE, HUGE -> new RoomSize[]{MEDIUM, SMALL};
                case MASSIVE -> new RoomSize[]{HUGE, LARGE, MEDIUM, SMALL};
            };
        }
    }

    /** How much open space (yard) the plot has. */
    public enum Grounds implements Tiered {
        NONE(2, 2, 2), SMALL(6, 3, 3), MEDIUM(9, 6, 5), LARGE(13, 9, 7), HUGE(17, 12, 10), MASSIVE(22, 16, 14);
        public final int front, back, side; // margin widths around the core
        Grounds(int front, int back, int side) { this.front = front; this.back = back; this.side = side; }
    }

    /** Exterior character, applied on top of the style's own silhouette. */
    public enum Form {
        CLASSIC, OFFSET, COTTAGE, TINY;

        public boolean cottage() { return this == COTTAGE || this == TINY; }
    }

    /** Surroundings of the house: tidy grounds or natural ones. */
    public enum Landscape { TIDY, NATURAL }

    /** Vegetation: the style's own, none, or overgrown. */
    public enum Growth { STYLE, NONE, OVERGROWN }

    /** Door fittings override. */
    public enum Doors { STYLE, SINGLE, DOUBLE }

    /** Pressure plates on doors: none, both sides, or only the inside. */
    public enum Plates { NONE, BOTH, INSIDE }

    /** How much decoration to place, and where. */
    public enum Decor { NONE, SELECTED, ALL }

    /** How the ground meets the house: adapted to the terrain, or leveled flat. */
    public enum Terrain { ADAPTED, FLAT }

    /** Extent of the grounds' paths. */
    public enum PathSize { EXPANDED, COMPACT }

    /** Underground theme. */
    public enum Underground {
        PLAIN,   // plain halls
        GENRE,   // match the house style
        TIMBER,
        DWARVEN,
        CRYPT,
        GROTTO,
        ARCANE;

        /** Maps GENRE to the style's own theme. */
        public Underground resolve(StyleId style) {
            if (this != GENRE) return this;
            return switch (style) {
                case DWARVEN_HALL, MOUNTAIN_KEEP, DESERT_OASIS, NORDIC_LONGHOUSE -> DWARVEN;
                case GOTHIC_MANOR, ALCHEMIST_HOUSE, SWAMP_MANOR -> CRYPT;
                case STORYBOOK_MANOR, FAIRY_HUT, EASTERN_HOUSE, COASTAL_ESTATE, TREEHOUSE -> GROTTO;
                case WIZARD_TOWER -> ARCANE;
                default -> TIMBER;
            };
        }
    }

    public StyleId style;
    public int width, depth, floors;   // footprint in blocks, and story count
    public Basement basement;
    public MineSize mine;
    public RoomSize roomSize;
    public EnumSet<RoomType> rooms;   // selected rooms, core ones included
    public Grounds grounds;
    public boolean porch;       // generate a front porch if the style allows it
    public boolean balcony;     // generate a balcony above the porch
    public boolean tower;       // generate a tower if the style allows it
    public boolean cellarRooms; // rooms in the cellar; forces at least a LARGE basement
    /** Whether the style's rock face is kept. */
    public boolean rockFace = true;
    /** The basement level stands above ground instead; clears basement, cellar rooms and the mine. */
    public boolean aboveGround;
    /** Toms Storage vault; needs edition 2 and a storage room. */
    public boolean tssVault;
    public static final String TSS_CONNECTOR = "toms_storage:inventory_connector";
    public static final String TSS_STORAGE_TERMINAL = "toms_storage:storage_terminal";
    public static final String TSS_CRAFTING_TERMINAL = "toms_storage:crafting_terminal";
    /** Iron's Spells blocks; needs edition 2 and a magic room. */
    public boolean ironsSpells;
    /** Forbidden Arcanus Hephaestus Forge; needs edition 2 and a magic room. */
    public boolean hephaestusForge;
    public static final String IRONS_INSCRIPTION_TABLE = "irons_spellbooks:inscription_table";
    public static final String IRONS_SCROLL_FORGE = "irons_spellbooks:scroll_forge";
    public static final String IRONS_ARCANE_ANVIL = "irons_spellbooks:arcane_anvil";
    // Forbidden Arcanus forge construction blocks
    public static final String FA_POLISHED = "forbidden_arcanus:polished_darkstone";
    public static final String FA_A = "forbidden_arcanus:gilded_chiseled_polished_darkstone";
    public static final String FA_C = "forbidden_arcanus:chiseled_arcane_polished_darkstone";
    public static final String FA_FORGE = "forbidden_arcanus:hephaestus_forge_tier_1";
    /** The forge block with its activated state. */
    public static final String FA_FORGE_STATE = FA_FORGE + "[activated=true]";
    public static final String FA_DUST = "forbidden_arcanus:mundabitur_dust";
    /** A room's relative size in a floor plan. */
    public enum PlanSize { SMALL, NORMAL, LARGE, WHOLE }
    /**
     * One room of a floor plan.
     *
     * @param clear leave the room empty
     * @param tall  the room reaches up into the next floor; only kept below the top floor
     */
    public record PlanRoom(List<RoomType> roles, PlanSize size, boolean clear, boolean tall) {
        /**
         * The copy keeps a plan room's roles from changing after it is built.
         */
        public PlanRoom { roles = List.copyOf(roles); }
        public PlanRoom(List<RoomType> roles, PlanSize size, boolean clear) { this(roles, size, clear, false); }
        public static PlanRoom of(RoomType... roles) { return new PlanRoom(List.of(roles), PlanSize.NORMAL, false); }
        public PlanRoom sized(PlanSize s) { return new PlanRoom(roles, s, clear, tall); }
        public PlanRoom cleared() { return new PlanRoom(roles, size, true, tall); }
    }
    /**
     * Floor plan: floor (-1 for the basement, 0 for the ground floor, up) to the rooms
     * built there. Null lays the house out from {@link #rooms}. Only edition 2 and later.
     */
    public TreeMap<Integer, List<PlanRoom>> plan;
    /** Custom structure positions, null where the structure keeps its default spot. */
    public Pos vaultAt, forgeAt, tableAt, scrollAt, anvilAt;
    public EnumSet<Feature> features;
    public long seed;
    /**
     * Where a structure stands.
     *
     * @param turn 0..3 rotation; always 0 for the vault
     */
    public record Pos(int x, int z, int turn) {}

    // Material overrides on top of the style's palette; DEFAULT keeps the style's own.
    public Materials.Wood wood = Materials.Wood.DEFAULT;
    public Materials.Stone stone = Materials.Stone.DEFAULT;
    public Materials.Roof roof = Materials.Roof.DEFAULT;
    public Materials.Accent accent = Materials.Accent.DEFAULT;
    public boolean tint; // tinted accent; only with a non-default accent

    // Exterior form and world around the silhouette.
    public Form form = Form.CLASSIC;
    public Landscape landscape = Landscape.TIDY;
    public Growth growth = Growth.STYLE;
    public boolean roofTrim;
    public boolean wallDetail;
    public boolean props;
    public Underground underground = Underground.PLAIN;
    public Doors doors = Doors.STYLE;
    public Plates plates = Plates.NONE;
    /** Design-code edition; 1 for codes from before {@link #EDITION}. */
    public int edition = EDITION;
    /** Decoration mode. */
    public Decor decor = Decor.NONE;
    /** SELECTED decoration toggles, see {@link #decorKey}. */
    public TreeSet<Integer> decorated = new TreeSet<>();
    public String site = "";
    public Terrain terrain = Terrain.ADAPTED;
    public PathSize paths = PathSize.EXPANDED;

    /** The toggle key for one room on one floor: (floor + 1) * 64 + room ordinal. */
    public static int decorKey(int floor, RoomType t) { return (floor + 1) * 64 + t.ordinal(); }

    private HouseConfig() {}

    /** The footprint (width, depth) of this style at that form and size. */
    public static int[] sizeOf(Style s, Form form, Size size) {
        if (form.cottage()) {
            if (size == Size.SMALL) // tiny cottage, depth from the style
                return new int[]{TINY_MIN_W, s.smallCottageD};
            // Cottage sizes above SMALL run linearly from the tiny width to MAX_SIZE and to
            // COTTAGE_MAX_D. Example: MEDIUM (t 0.25) gives 17 + 47 * 0.25 = 28.75, rounded to 29
            // wide.
            double t = size.t();
            return new int[]{lerp(TINY_MIN_W, MAX_SIZE, t), lerp(TINY_MIN_W, COTTAGE_MAX_D, t)};
        }
        int[] max = maxFootprint(s);
        int w = Math.max(minWidth(s, form), s.smallW), d = Math.max(minDepth(s, form), s.smallD);
        return new int[]{lerp(w, max[0], size.t()), lerp(d, max[1], size.t())};
    }

    /** The style's size ceiling: its default proportions with the longer side scaled to MAX_SIZE. */
    private static int[] maxFootprint(Style s) {
        // Scales so the longer default side becomes MAX_SIZE. Example: defaults 32x24 give 64x48,
        // each at least the style minimum.
        int big = Math.max(s.defW, s.defD);
        return new int[]{Math.max(s.minW, Math.round((float) (MAX_SIZE * s.defW) / big)),
            Math.max(s.minD, Math.round((float) (MAX_SIZE * s.defD) / big))};
    }

    /** Rounded linear interpolation. */
    private static int lerp(int lo, int hi, double t) { return (int) Math.round(lo + (hi - lo) * t); }

    /** Position on the small-to-massive scale, from the current width and depth. */
    public Size size() {
        if (form == Form.TINY) return Size.SMALL;
        var s = Styles.get(style);
        // Cottages start the scale at MEDIUM since SMALL means the tiny form.
        var lo = sizeOf(s, form, form.cottage() ? Size.MEDIUM : Size.SMALL);
        var hi = sizeOf(s, form, Size.MASSIVE);
        // Averages the width and depth positions; max(1, ...) avoids dividing by zero when a range
        // collapses.
        double t = ((double) (width - lo[0]) / Math.max(1, hi[0] - lo[0])
            + (double) (depth - lo[1]) / Math.max(1, hi[1] - lo[1])) / 2;
        int first = form.cottage() ? Size.MEDIUM.ordinal() : 0;
        return Size.values()[ProcHouse.clamp(first + (int) Math.round(t * (Size.MASSIVE.ordinal() - first)),
            first, Size.MASSIVE.ordinal())];
    }

    /**
     * Sets width and depth from the single size control. For cottages, SMALL switches
     * to the tiny form and any other size back to a normal cottage.
     *
     * @return rooms dropped by switching to the tiny form
     */
    public int setSize(Size size) {
        int dropped = 0;
        if (form.cottage()) {
            if (size == Size.SMALL && form != Form.TINY)
                dropped = switchForm(Form.TINY);
            else if (size != Size.SMALL)
                form = Form.COTTAGE; // returns to a normal cottage plot
        }
        var wd = sizeOf(Styles.get(style), form, size);
        width = wd[0];
        depth = wd[1];
        return dropped;
    }

    public static int minWidth(Style s, Form form) {
        if (form == Form.TINY) return TINY_MIN_W;
        return Math.max(MIN_SIZE, form == Form.COTTAGE ? COTTAGE_MIN_W : s.minW);
    }
    public static int minDepth(Style s, Form form) {
        if (form == Form.TINY) return s.tinyMinD; // per-style tiny depth
        return Math.max(MIN_SIZE, form == Form.COTTAGE ? COTTAGE_MIN_D : s.minD);
    }
    public static int maxWidth(Form form) { return form == Form.TINY ? TINY_MAX_W : MAX_SIZE; }
    public static int maxDepth(Form form) { return form == Form.TINY ? TINY_MAX_D : MAX_SIZE; }

    /**
     * Basement choices valid for the style and form. Cottages, rooms-below styles and
     * cellar-rooms houses need at least LARGE; styles that need a basement exclude NONE.
     */
    public static Basement[] basementChoices(Style s, Form form) {
        return basementChoices(s, form, false);
    }

    public static Basement[] basementChoices(Style s, Form form, boolean cellarRooms) {
        // Cottage, rooms-below and cellar-rooms houses allow only LARGE and up; otherwise NONE is
        // dropped just for styles that need a basement.
        return Arrays.stream(Basement.values())
            .filter(b -> (!form.cottage() && !s.roomsBelow && !cellarRooms)
                ? b != Basement.NONE || !s.needsBasement
                : b.ordinal() >= Basement.LARGE.ordinal())
            .toArray(Basement[]::new);
    }

    /** Grounds choices: tiny houses need at least HUGE, cellar-rooms houses at least LARGE. */
    public static Grounds[] groundsChoices(Form form) { return groundsChoices(form, false); }

    public static Grounds[] groundsChoices(Form form, boolean cellarRooms) {
        if (form == Form.TINY) return new Grounds[]{Grounds.HUGE, Grounds.MASSIVE};
        return cellarRooms ? new Grounds[]{Grounds.LARGE, Grounds.HUGE, Grounds.MASSIVE} : Grounds.values();
    }

    /** True when the design must keep an underground level. */
    public static boolean undergroundRequired(Style s, Form form) {
        return form.cottage() || s.roomsBelow || s.needsBasement;
    }

    /** A hillside burrow with more floors than the style normally allows. */
    public static boolean bigHill(HouseConfig c, Style s) {
        return c.style == StyleId.HILLSIDE_BURROW && c.floors > s.maxFloors;
    }

    /** The style's default house. */
    public static HouseConfig defaults(StyleId id) {
        var s = Styles.get(id);
        var c = new HouseConfig();
        c.style = id;
        c.width = s.defW;
        c.depth = s.defD;
        c.floors = s.defFloors;
        c.basement = s.defBasement;
        c.mine = MineSize.MEDIUM;
        c.roomSize = RoomSize.MEDIUM;
        c.rooms = EnumSet.noneOf(RoomType.class);
        for (var r : RoomType.values()) if (r.core()) c.rooms.add(r);
        c.rooms.addAll(s.defaultRooms);
        c.grounds = s.defGrounds;
        c.porch = s.porchAllowed && s.defaultPorch;
        c.balcony = s.balconyAllowed && s.defaultBalcony;
        c.tower = s.towerAllowed && s.defaultTower;
        c.features = EnumSet.copyOf(s.defaultFeatures);
        // Gives each style a distinct fixed default seed, spaced by 7919.
        c.seed = 1000L + id.ordinal() * 7919L;
        c.plates = Plates.BOTH;
        return c.normalized();
    }

    /** Tuned cottage defaults, indexed by style ordinal. */
    private record CottageTune(int width, int depth, RoomSize roomSize, Grounds grounds, long seed) {}

    private static final CottageTune[] COTTAGE_TUNES = {
        new CottageTune(32, 27, RoomSize.MEDIUM, Grounds.LARGE, 3000L),
        new CottageTune(30, 27, RoomSize.MEDIUM, Grounds.LARGE, 10919L),
        new CottageTune(30, 27, RoomSize.MEDIUM, Grounds.LARGE, 19040L),
        new CottageTune(32, 25, RoomSize.MEDIUM, Grounds.LARGE, 26757L),
        new CottageTune(30, 27, RoomSize.MEDIUM, Grounds.LARGE, 34676L),
        new CottageTune(32, 27, RoomSize.MEDIUM, Grounds.LARGE, 42898L),
        new CottageTune(30, 27, RoomSize.MEDIUM, Grounds.HUGE, 50514L),
        new CottageTune(32, 27, RoomSize.MEDIUM, Grounds.HUGE, 58736L),
        new CottageTune(30, 25, RoomSize.MEDIUM, Grounds.LARGE, 66352L),
        new CottageTune(30, 27, RoomSize.SMALL, Grounds.LARGE, 74574L),
        new CottageTune(32, 27, RoomSize.MEDIUM, Grounds.LARGE, 82190L),
        new CottageTune(30, 25, RoomSize.MEDIUM, Grounds.MEDIUM, 90210L),
        new CottageTune(30, 25, RoomSize.MEDIUM, Grounds.LARGE, 98129L),
        new CottageTune(30, 25, RoomSize.MEDIUM, Grounds.LARGE, 106048L),
        new CottageTune(30, 27, RoomSize.MEDIUM, Grounds.LARGE, 113866L),
        new CottageTune(30, 25, RoomSize.MEDIUM, Grounds.LARGE, 121785L),
        new CottageTune(32, 25, RoomSize.MEDIUM, Grounds.LARGE, 129704L),
        new CottageTune(32, 25, RoomSize.MEDIUM, Grounds.LARGE, 137623L),
        new CottageTune(30, 25, RoomSize.MEDIUM, Grounds.LARGE, 145542L),
        new CottageTune(30, 25, RoomSize.MEDIUM, Grounds.LARGE, 153461L),
    };
    public static final int MAX_PLAN_FLOOR_ROOMS = 24;
    public static final int MAX_PLAN_ROOMS = 64;
    public static final int MAX_CODE = 4096;

    /**
     * The style's default cottage: cottage form, natural landscape, exterior details on,
     * and size, room size, grounds and seed from the tuned table.
     */
    public static HouseConfig cottageDefaults(StyleId id) {
        var s = Styles.get(id);
        var c = HouseConfig.defaults(id);
        c.switchForm(Form.COTTAGE);
        c.floors = Math.max(2, s.minFloors);
        c.tower = s.towerAllowed;
        c.porch = s.porchAllowed && s.defaultPorch;
        c.landscape = Landscape.NATURAL;
        c.roofTrim = true;
        c.wallDetail = true;
        c.props = true;
        if (id == StyleId.DESERT_OASIS) c.roofTrim = false;
        if (id == StyleId.NORDIC_LONGHOUSE || id == StyleId.WIZARD_TOWER || id == StyleId.GOTHIC_MANOR)
            c.props = false;
        // Styles past the table fall back to a 30x25 MEDIUM cottage keeping the current grounds.
        var t = id.ordinal() < COTTAGE_TUNES.length ? COTTAGE_TUNES[id.ordinal()]
            : new CottageTune(30, 25, RoomSize.MEDIUM, c.grounds, 3000L);
        c.width = t.width();
        c.depth = t.depth();
        c.roomSize = t.roomSize();
        c.grounds = t.grounds();
        c.seed = t.seed();
        return c.normalized();
    }

    public HouseConfig copy() {
        var c = new HouseConfig();
        c.style = style;
        c.width = width; c.depth = depth; c.floors = floors;
        c.basement = basement; c.mine = mine; c.roomSize = roomSize;
        // EnumSet.copyOf throws on an empty plain collection, so empty sets get a fresh noneOf
        // instead.
        c.rooms = rooms.isEmpty() ? EnumSet.noneOf(RoomType.class) : EnumSet.copyOf(rooms);
        c.grounds = grounds;
        c.porch = porch; c.balcony = balcony; c.tower = tower; c.cellarRooms = cellarRooms; c.rockFace = rockFace;
        c.aboveGround = aboveGround; c.tssVault = tssVault; c.ironsSpells = ironsSpells; c.hephaestusForge = hephaestusForge;
        c.vaultAt = vaultAt; c.forgeAt = forgeAt; c.tableAt = tableAt; c.scrollAt = scrollAt; c.anvilAt = anvilAt;
        c.features = features.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(features);
        c.seed = seed;
        c.wood = wood; c.stone = stone; c.roof = roof; c.accent = accent; c.tint = tint;
        c.form = form; c.landscape = landscape; c.growth = growth;
        c.roofTrim = roofTrim; c.wallDetail = wallDetail; c.props = props;
        c.underground = underground; c.doors = doors; c.plates = plates;
        c.decor = decor; c.decorated = new TreeSet<>(decorated); c.site = site;
        c.edition = edition; c.terrain = terrain; c.paths = paths;
        if (plan != null) {
            c.plan = new TreeMap<>();
            // Copies each floor's list so edits to one config's plan do not reach the other;
            // PlanRoom itself is immutable.
            plan.forEach((f, rs) -> c.plan.put(f, new ArrayList<>(rs)));
        }
        return c;
    }

    /**
     * A copy clamped into valid ranges, with mandatory rooms restored and settings
     * equal to the style's own collapsed to their defaults.
     */
    public HouseConfig normalized() {
        var c = copy();
        var s = Styles.get(c.style);
        c.width = ProcHouse.clamp(c.width, minWidth(s, c.form), maxWidth(c.form));
        c.depth = ProcHouse.clamp(c.depth, minDepth(s, c.form), maxDepth(c.form));
        // aboveGround is cleared first where an underground level is required, so the basement
        // rules below still apply.
        if (c.aboveGround && undergroundRequired(s, c.form)) c.aboveGround = false;
        if (c.aboveGround) { c.basement = Basement.NONE; c.cellarRooms = false; }
        // Cottages, rooms-below styles and cellar-rooms houses always get at least a LARGE
        // basement, matching basementChoices.
        if ((c.form.cottage() || s.roomsBelow || c.cellarRooms) && c.basement.ordinal() < Basement.LARGE.ordinal())
            c.basement = Basement.LARGE; // cellars are the cottage's extra space
        if (c.form == Form.TINY) {
            c.grounds = atLeast(c.grounds, Grounds.HUGE);
            if (c.roomSize.atLeast(RoomSize.LARGE)) c.roomSize = RoomSize.MEDIUM; // keep room for the base set
        }
        if (c.cellarRooms) {
            c.grounds = atLeast(c.grounds, Grounds.LARGE); // cellar rooms need breathing room
        }
        if (c.basement == Basement.MASSIVE)
            c.grounds = atLeast(c.grounds, c.form == Form.TINY || c.cellarRooms ? Grounds.MASSIVE : Grounds.LARGE);
        c.floors = ProcHouse.clamp(c.floors, 1, MAX_FLOORS);
        // Runs before the room set is rebuilt: normalizePlan replaces rooms from the plan, and the
        // block below is only for houses without one.
        if (c.plan != null) c.normalizePlan();
        if (HouseConfig.bigHill(c, s)) c.grounds = atLeast(c.grounds, Grounds.HUGE);
        if (c.plan == null) { // implicit rooms follow the style (plan rooms live in plan)
            var rooms = EnumSet.noneOf(RoomType.class);
            for (var r : c.rooms)
                if (r.core() || s.optionalRooms.contains(r)) rooms.add(r);
            for (var r : RoomType.values()) if (r.locked()) rooms.add(r);
            if (s.livingHall && !c.form.cottage()) rooms.add(RoomType.LIVING_ROOM);
            if (s.storageHall && !c.form.cottage()) rooms.add(RoomType.STORAGE);
            c.rooms = rooms;
        }
        if (c.aboveGround) c.rooms.remove(RoomType.MINE);
        var feats = EnumSet.noneOf(Feature.class);
        for (var f : c.features) if (s.features.contains(f)) feats.add(f);
        c.features = feats;
        if (!s.porchAllowed || (s.porchCottageOnly && !c.form.cottage())) c.porch = false;
        // Runs after the porch check so a porch cleared above also clears the balcony.
        if (!s.balconyAllowed || !c.porch || c.floors < 2) c.balcony = false; // balconies need a porch under them
        if (!s.towerAllowed) c.tower = false;
        if (s.towerRequired) c.tower = true;
        // Masks the seed to 48 bits so its decimal form stays short in codes.
        c.seed &= 0xffff_ffff_ffffL; // keep design codes short
        // Materials equal to the style's own collapse back to DEFAULT.
        if (c.accent == Materials.Accent.DEFAULT) c.tint = false;
        if (c.wood == Materials.ownWood(s)) c.wood = Materials.Wood.DEFAULT;
        if (c.stone == Materials.ownStone(s)) c.stone = Materials.Stone.DEFAULT;
        if (c.roof == Materials.ownRoof(s)) c.roof = Materials.Roof.DEFAULT;
        // A theme that GENRE would already resolve to is stored as GENRE, so equal designs share
        // one code.
        if (c.underground != Underground.PLAIN && c.underground == Underground.GENRE.resolve(c.style))
            c.underground = Underground.GENRE; // theme equal to the style's own collapses
        if (c.growth == Growth.NONE && s.ivy <= 0 && s.roofGrowth <= 0)
            c.growth = Growth.STYLE; // nothing to take back
        // Edition-1 codes cannot express terrain or path options, so they are forced to the
        // defaults decode would imply.
        if (c.edition < EDITION) { c.terrain = Terrain.ADAPTED; c.paths = PathSize.EXPANDED; } // old codes
        if (c.terrain == Terrain.FLAT) c.site = "";
        // Mod structures need the current edition and their host room; positions go with them.
        if (c.edition < EDITION || !c.rooms.contains(RoomType.STORAGE)) c.tssVault = false;
        if (c.edition < EDITION || !c.rooms.contains(RoomType.MAGIC)) { c.hephaestusForge = false; c.ironsSpells = false; }
        if (!c.tssVault) c.vaultAt = null;
        if (!c.hephaestusForge) c.forgeAt = null;
        if (!c.ironsSpells) { c.anvilAt = null; c.scrollAt = null; c.tableAt = null; }
        return c;
    }

    /**
     * Keeps floors -1 to MAX_FLOORS - 1, valid unique plan roles and the room limits;
     * drops empty floors, sets the floor count and derives {@link #rooms} from the plan.
     */
    private void normalizePlan() {
        // Edition-1 designs cannot carry a plan, so it is discarded instead of validated.
        if (edition < EDITION) { plan = null; return; } // old designs always lay out implicitly
        var p = new TreeMap<Integer, List<PlanRoom>>();
        // MINE is captured before the plan replaces rooms, since plan roles never include it.
        var mine = rooms.contains(RoomType.MINE);
        plan.forEach((f, list) -> {
            if (f < -1 || f >= MAX_FLOORS) return;
            var out = new ArrayList<PlanRoom>();
            for (var r : list) {
                if (out.size() >= MAX_PLAN_FLOOR_ROOMS) break;
                List<RoomType> roles = new ArrayList<>();
                // Keeps only plan roles, drops MINE and duplicates, in first-seen order.
                for (var t : r.roles()) if (t.planRole() && t != RoomType.MINE && !roles.contains(t)) roles.add(t);
                out.add(new PlanRoom(roles, r.size(), r.clear(), r.tall()));
            }
            if (!out.isEmpty()) p.put(f, out);
        });
        // Tall rooms are only kept on the basement and the top floor.
        p.forEach((f, l) -> {
            // Tall means reaching into the next floor, so it is dropped on every floor with
            // another above; the basement and top floor keep it.
            if (f >= 0 && f != p.lastKey())
                l.replaceAll(r -> r.tall() ? new PlanRoom(r.roles(), r.size(), r.clear()) : r);
        });
        int total = 0;
        for (var l : p.values()) total += l.size();
        // Trims from the highest floor down, last room first, until MAX_PLAN_ROOMS is met.
        // Example: 70 rooms over three floors loses six rooms from the top floor.
        for (var f : p.descendingKeySet()) while (total > MAX_PLAN_ROOMS && !p.get(f).isEmpty()) {
            p.get(f).remove(p.get(f).size() - 1);
            total--;
        }
        p.values().removeIf(List::isEmpty);
        if (p.isEmpty()) { plan = null; return; }
        // A plan with basement rooms gets a MEDIUM basement unless the house is above ground.
        if (p.firstKey() < 0 && !aboveGround && basement == Basement.NONE)
            basement = Basement.MEDIUM; // basement rooms need a basement
        // Only reached above ground: basement rooms are prepended to the ground floor so their
        // order stays first.
        if (p.firstKey() < 0 && basement == Basement.NONE) { // no basement: its rooms move to the ground floor
            p.computeIfAbsent(0, f -> new ArrayList<>()).addAll(0, p.remove(-1));
        }
        // The floor count follows the highest planned floor; a basement-only plan still has one
        // floor.
        floors = ProcHouse.clamp(p.lastKey() + 1, 1, MAX_FLOORS);
        plan = p;
        // With a plan, rooms is derived, so earlier selections not in the plan are lost.
        rooms = EnumSet.noneOf(RoomType.class); // the plan IS the program
        for (var r : RoomType.values()) if (r.locked()) rooms.add(r);
        p.values().forEach(l -> l.forEach(r -> rooms.addAll(r.roles())));
        if (mine && !aboveGround) rooms.add(RoomType.MINE);
    }

    /** True once any structure has a custom position. */
    public boolean arranged() {
        return vaultAt != null || forgeAt != null || tableAt != null || scrollAt != null || anvilAt != null;
    }

    /** A copy with every structure position cleared. */
    public HouseConfig unarranged() {
        var c = copy();
        c.vaultAt = c.forgeAt = c.tableAt = c.scrollAt = c.anvilAt = null;
        return c;
    }

    private static final String POSITION_KEYS = "vftsa"; // fixed order, absent skipped

    private Pos[] positions() { return new Pos[]{vaultAt, forgeAt, tableAt, scrollAt, anvilAt}; }

    private String encodePositions() {
        var sb = new StringBuilder();
        var p = positions();
        for (int i = 0; i < p.length; i++)
            if (p[i] != null)
                sb.append(POSITION_KEYS.charAt(i))
                  .append(base36(p[i].x)).append(base36(p[i].z))
                  .append(Character.forDigit(p[i].turn, 36));
        return sb.toString();
    }

    /** Floors separated by '.', each its number + 1 followed by "_" size, flags and role digits per room. */
    private String encodePlan() {
        var sb = new StringBuilder();
        plan.forEach((f, list) -> {
            if (!sb.isEmpty()) sb.append('.');
            sb.append(Character.forDigit(f + 1, 36));
            for (var r : list) {
                sb.append('_').append(Character.forDigit(r.size().ordinal(), 36))
                    .append((char) ('0' + (r.clear() ? 1 : 0) + (r.tall() ? 2 : 0)));
                for (var t : r.roles()) sb.append(Character.forDigit(t.ordinal(), 36));
            }
        });
        return sb.toString();
    }

    /**
     * Validates the string shape first and bounds every ordinal; cross-constraints are
     * {@link #normalizePlan}'s job.
     */
    private void decodePlan(String f) {
        // The regex fixes the shape before any parsing: a floor digit, then rooms of "_" plus
        // size, flag and at least zero role digits. Anything else fails here, so the loops below
        // can index charAt(0) and charAt(1) without bounds checks.
        if (!f.matches("[0-9a-z](_[0-9a-z]{2,})*([.][0-9a-z](_[0-9a-z]{2,})*)*"))
            throw new IllegalArgumentException("Bad floor plan");
        plan = new TreeMap<>();
        for (String floor : f.split("[.]")) {
            String[] rs = floor.split("_");
            // The floor digit is stored as floor + 1, so '0' decodes to -1 (the basement). A floor
            // below -1 cannot be written in one base-36 digit, only too-high floors need
            // rejecting.
            int fl = Character.digit(rs[0].charAt(0), 36) - 1;
            if (plan.containsKey(fl) || fl >= MAX_FLOORS) throw new IllegalArgumentException("Bad floor plan");
            var list = new ArrayList<PlanRoom>();
            for (int i = 1; i < rs.length; i++) {
                String r = rs[i];
                int size = Character.digit(r.charAt(0), 36);
                // The flag character holds clear (1) plus tall (2), so only '0' to '3' are valid;
                // the regex already rules out characters below '0'.
                if (size >= PlanSize.values().length || r.charAt(1) > '3')
                    throw new IllegalArgumentException("Bad floor plan");
                List<RoomType> roles = new ArrayList<>();
                for (int k = 2; k < r.length(); k++) {
                    int o = Character.digit(r.charAt(k), 36);
                    if (o >= RoomType.values().length) throw new IllegalArgumentException("Bad floor plan");
                    roles.add(RoomType.values()[o]);
                }
                // Flags decode as bits: '3' gives clear and tall, '2' tall only.
                int flags = r.charAt(1) - '0';
                list.add(new PlanRoom(roles, PlanSize.values()[size], (flags & 1) != 0, (flags & 2) != 0));
            }
            plan.put(fl, list);
        }
    }

    /** Two base-36 digits. */
    private static String base36(int v) {
        // Holds 0..1295. The positions written here are 0..63, so the first digit is 0 or 1; 47
        // encodes as "1b".
        return "" + Character.forDigit(v / 36, 36) + Character.forDigit(v % 36, 36);
    }

    private void decodePositions(String f) {
        // Each entry is exactly six characters: key, two x digits, two z digits, one turn digit.
        // An empty segment is rejected here; a plan code passes an empty one only when it skips
        // this call.
        if (f.isEmpty() || f.length() % 6 != 0) throw new IllegalArgumentException("Bad structure positions");
        Pos[] p = new Pos[POSITION_KEYS.length()];
        int last = -1;
        for (int i = 0; i < f.length(); i += 6) {
            // An unknown key gives -1, which the k <= last check then rejects since last starts at
            // -1.
            int k = POSITION_KEYS.indexOf(f.charAt(i));
            int x = digits(f, i + 1), z = digits(f, i + 3);
            int turn = Character.digit(f.charAt(i + 5), 36);
            // Keys must appear in strictly increasing "vftsa" order, which also rejects
            // duplicates. Coordinates must stay below 64 even though two base-36 digits reach
            // 1295, and the vault (key 0) must have turn 0.
            if (k <= last || x < 0 || z < 0 || x >= 64 || z >= 64 || turn < 0 || turn > 3 || (k == 0 && turn != 0))
                throw new IllegalArgumentException("Bad structure positions");
            last = k;
            p[k] = new Pos(x, z, turn);
        }
        vaultAt = p[0]; forgeAt = p[1]; tableAt = p[2]; scrollAt = p[3]; anvilAt = p[4];
    }

    private static int digits(String s, int i) {
        int a = Character.digit(s.charAt(i), 36), b = Character.digit(s.charAt(i + 1), 36);
        // Returns -1 on a non-digit so the caller's range check rejects it. Example: "1b" gives 1
        // * 36 + 11 = 47.
        return a >= 0 && b >= 0 ? a * 36 + b : -1;
    }

    private static <E extends Enum<E>> E atLeast(E v, E min) { return v.ordinal() < min.ordinal() ? min : v; }

    /** @param fixedStyle the style to randomize, or null to roll it too. */
    public static HouseConfig random(Random r, StyleId fixedStyle) {
        return random(r, fixedStyle, null);
    }

    /** As {@link #random(Random, StyleId)}, with the form pinned (null rolls the weighted mix). */
    public static HouseConfig random(Random r, StyleId fixedStyle, Form fixedForm) {
        var id = fixedStyle != null ? fixedStyle : StyleId.values()[r.nextInt(StyleId.values().length)];
        var s = Styles.get(id);
        var c = HouseConfig.defaults(id);

        // ranges extend a touch past the style's defaults
        c.width = s.minW + r.nextInt(Math.max(1, Math.min(MAX_SIZE, s.defW + 16) - s.minW + 1));
        c.depth = s.minD + r.nextInt(Math.max(1, Math.min(MAX_SIZE, s.defD + 14) - s.minD + 1));
        // Random floors never exceed 5 or the style maximum; the later 20% reroll can still pick
        // outside the style range before normalized() clamps to 1..5.
        c.floors = s.minFloors + r.nextInt(Math.min(5, s.maxFloors) - s.minFloors + 1);
        c.basement = Basement.values()[r.nextInt(Basement.values().length)];
        if (s.needsBasement && c.basement == Basement.NONE) c.basement = Basement.MEDIUM;
        c.mine = MineSize.values()[r.nextInt(MineSize.values().length)];
        c.roomSize = RoomSize.values()[r.nextInt(RoomSize.values().length)];
        // Index starts at 1 so NONE is never rolled.
        c.grounds = Grounds.values()[1 + r.nextInt(Grounds.values().length - 1)]; // never NONE

        // rooms: optionals chosen with a chance scaled by the capacity the footprint and floor count provide
        c.rooms.removeIf(t -> !t.core());
        double capacity = (double) c.width * c.depth * c.floors
            / ((double) s.defW * s.defD * Math.max(1, s.defFloors));
        // The optional-room chance is 40% of capacity relative to the default house, held between
        // 10% and 60%. Example: double the default volume gives 0.8, capped to 0.6.
        float p = (float) Math.max(0.10, Math.min(0.60, 0.4 * capacity));
        for (var t : s.optionalRooms) if (r.nextFloat() < p) c.rooms.add(t);

        c.features.clear();
        for (var f : s.features) if (r.nextFloat() < 0.55f) c.features.add(f);
        c.porch = s.porchAllowed && r.nextFloat() < 0.7f;
        c.balcony = s.balconyAllowed && r.nextFloat() < 0.6f;
        c.tower = s.towerAllowed && r.nextFloat() < 0.5f;

        c.seed = 100000 + r.nextInt(900000);

        // materials: usually the style's own, sometimes a swap
        if (r.nextFloat() < 0.35f) c.wood = Materials.Wood.values()[1 + r.nextInt(Materials.Wood.values().length - 1)];
        if (r.nextFloat() < 0.25f) c.stone = Materials.Stone.values()[1 + r.nextInt(Materials.Stone.values().length - 1)];
        if (r.nextFloat() < 0.35f) c.roof = Materials.Roof.values()[1 + r.nextInt(Materials.Roof.values().length - 1)];
        if (r.nextFloat() < 0.35f) c.accent = Materials.Accent.values()[1 + r.nextInt(Materials.Accent.values().length - 1)];

        // form: the weighted mix unless pinned; a cottage sometimes becomes tiny
        float form = r.nextFloat();
        c.form = fixedForm != null ? fixedForm
            : form < 0.5f ? Form.CLASSIC : form < 0.72f ? Form.OFFSET : Form.COTTAGE;
        if (c.form == Form.COTTAGE && r.nextFloat() < 0.2f) c.form = Form.TINY;
        if (c.form.cottage()) randomCottage(c, r);
        c.landscape = r.nextFloat() < 0.4f ? Landscape.NATURAL : Landscape.TIDY;
        float growth = r.nextFloat();
        c.growth = growth < 0.6f ? Growth.STYLE : growth < 0.85f ? Growth.OVERGROWN : Growth.NONE;
        c.roofTrim = r.nextFloat() < 0.4f;
        c.wallDetail = r.nextFloat() < 0.5f;
        c.props = r.nextFloat() < 0.5f;
        // genre themes are the common case, the rest spread evenly
        float under = r.nextFloat();
        c.underground = under < 0.25f ? Underground.PLAIN
            : under < 0.7f ? Underground.GENRE
            : Underground.values()[2 + r.nextInt(Underground.values().length - 2)];
        float doors = r.nextFloat();
        c.doors = doors < 0.7f ? Doors.STYLE : doors < 0.85f ? Doors.SINGLE : Doors.DOUBLE;
        float plates = r.nextFloat();
        c.plates = plates < 0.5f ? Plates.BOTH : plates < 0.8f ? Plates.INSIDE : Plates.NONE;

        if (r.nextFloat() < 0.2f) c.floors = 1 + r.nextInt(5);
        // one-story non-cottage houses get cellar rooms
        if (c.floors == 1 && !c.form.cottage()) c.cellarRooms = true;
        // styles with a rock face sometimes drop it
        if (s.rockFace && r.nextFloat() < 0.20f) c.rockFace = false;
        return c.normalized();
    }

    /**
     * Changes the house's form. Entering a cottage form shrinks the footprint, sets a
     * HUGE basement, switches a plain underground to GENRE and trims optional rooms.
     *
     * @return optional rooms dropped (0 otherwise)
     */
    public int switchForm(Form to) {
        int dropped = 0;
        boolean tiny = to == Form.TINY;
        // Only a change into a cottage form, or into tiny from any other form, shrinks and trims;
        // switching tiny back to cottage changes only the form.
        if ((to.cottage() && !form.cottage()) || (tiny && form != Form.TINY)) {
            width = Math.min(width, tiny ? TINY_MAX_W : 28);
            depth = Math.min(depth, tiny ? TINY_MAX_D : 26);
            basement = Basement.HUGE;
            if (underground == Underground.PLAIN) underground = Underground.GENRE;
            // tiny keeps one optional room, a cottage two: optionals past the budget go
            // (declaration order, so the earlier ones survive)
            int kept = 0;
            for (var t : RoomType.values()) {
                if (t.kind != RoomType.Kind.OPTIONAL || !rooms.contains(t)) continue;
                // Budgets count in RoomType declaration order, so earlier optional rooms survive.
                // Example: a cottage with four optional rooms keeps the first two and returns 2.
                if (kept++ >= (tiny ? TINY_OPTIONAL_ROOMS : COTTAGE_OPTIONAL_ROOMS)) { rooms.remove(t); dropped++; }
            }
        }
        form = to;
        return dropped;
    }

    /** Randomizes size, floors, room size, basement, mine, optional rooms and underground for a cottage. */
    public static void randomCottage(HouseConfig c, Random r) {
        var s = Styles.get(c.style);
        if (c.form != Form.TINY) c.form = Form.COTTAGE;
        c.width = 22 + r.nextInt(11); // 22..32
        c.depth = 20 + r.nextInt(8);  // 20..27
        // One to three floors, capped by the style's maximum and floored at its minimum.
        c.floors = Math.max(s.minFloors, Math.min(Math.min(3, s.maxFloors), 1 + r.nextInt(3)));
        if (c.form == Form.TINY) {
            // Folds the cottage roll into 17..20 while reusing the same random draws. Example:
            // width 29 gives 17 + 7 % 4 = 20.
            c.width = 17 + (c.width - 22) % 4; // 17..20
            c.depth = 17 + (c.depth - 20) % 4; // 17..20
            c.floors = Math.min(c.floors, Math.max(s.minFloors, TINY_MAX_FLOORS));
        }
        float size = r.nextFloat();
        // LARGE is never rolled for cottages; the tiers skip from MEDIUM to HUGE.
        c.roomSize = size < 0.45f ? RoomSize.SMALL : size < 0.92f ? RoomSize.MEDIUM : RoomSize.HUGE;
        // cottages keep at least a LARGE basement
        if (c.basement.ordinal() < Basement.LARGE.ordinal()) c.basement = r.nextBoolean() ? Basement.LARGE : Basement.HUGE;
        float mine = r.nextFloat();
        c.mine = mine < 0.7f ? MineSize.MEDIUM : mine < 0.95f ? MineSize.LARGE : MineSize.HUGE;
        c.rooms.removeIf(t -> !t.core());
        for (var t : s.optionalRooms) if (r.nextFloat() < 0.15f) c.rooms.add(t); // room budgets rule
        // genre underground is the usual look; plain stays a minority
        if (c.underground == Underground.PLAIN && r.nextFloat() < 0.8f) c.underground = Underground.GENRE;
    }

    /** True when every exterior setting is at its default. */
    public boolean classicExterior() {
        return form == Form.CLASSIC && landscape == Landscape.TIDY && growth == Growth.STYLE
            && !roofTrim && !wallDetail && !props && doors == Doors.STYLE && plates == Plates.NONE
            && underground == Underground.PLAIN
            && terrain == Terrain.ADAPTED && paths == PathSize.EXPANDED;
    }

    /** Number of optional rooms selected. */
    public int optionalRoomCount() {
        int n = 0;
        for (var r : rooms) if (r.kind == RoomType.Kind.OPTIONAL) n++;
        return n;
    }

    /** @return the design code with an optional "~" site-name suffix */
    public String encode() {
        String code = encodeDesign();
        return edition >= EDITION && !site.isEmpty() ? code + "~" + site : code;
    }

    /**
     * Compact, versioned design code: dash-separated segments, flags in bit fields,
     * later segments only present when needed.
     *
     * @return the design code without the site-name suffix
     */
    public String encodeDesign() {
        long roomBits = 0;
        // Bit per ordinal in a long, so RoomType and Feature must each stay at 64 constants or
        // fewer.
        for (var r : rooms) roomBits |= 1L << r.ordinal();
        long featBits = 0;
        for (var f : features) featBits |= 1L << f.ordinal();
        // rockFace is stored inverted so the usual true value leaves the bit clear.
        int flags = (porch ? 1 : 0) | (balcony ? 2 : 0) | (tower ? 4 : 0)
            | (cellarRooms ? 8 : 0) | (rockFace ? 0 : 16) | (aboveGround ? 32 : 0)
            | (tssVault ? 64 : 0) | (ironsSpells ? 128 : 0) | (hephaestusForge ? 256 : 0);
        String opts = "" + basement.ordinal() + mine.ordinal() + roomSize.ordinal() + grounds.ordinal();
        boolean planned = plan != null;
        // Since version 6 implies version 5's position segment, a planned house always writes it,
        // empty if nothing is placed.
        boolean arranged = arranged() || planned; // a plan implies the position segment
        // The version tag follows the richest segment present: 6 with a plan, 5 with positions, 4
        // for edition 2, else 3.
        String code = String.join("-", planned ? V6 : arranged ? V5 : edition >= EDITION ? V4 : VERSION,
            style.key, Integer.toString(width), Integer.toString(depth), Integer.toString(floors),
            opts, Integer.toString(flags), Long.toHexString(roomBits), Long.toHexString(featBits),
            Long.toString(seed));
        // Materials segment: omitted when all default and nothing follows. Exterior,
        // decoration, positions and plan segments are added only when needed.
        String mats = "" + Character.forDigit(wood.ordinal(), 36) + Character.forDigit(stone.ordinal(), 36)
            + Character.forDigit(roof.ordinal(), 36) + Character.forDigit(accent.ordinal(), 36) + (tint ? '1' : '0');
        // Segments are dropped from the end only: once a later segment is needed, every earlier
        // one is written even when at defaults.
        if (classicExterior() && decor == Decor.NONE && !arranged)
            return mats.equals("00000") ? code : code + "-" + mats;
        int ext = (roofTrim ? 1 : 0) | (wallDetail ? 2 : 0) | (props ? 4 : 0);
        String exterior = "" + Character.forDigit(form.ordinal(), 36) + Character.forDigit(landscape.ordinal(), 36)
            + Character.forDigit(growth.ordinal(), 36) + Character.forDigit(ext, 36);
        // trailing digits appear only when they or a later one are off their defaults
        int door = doors.ordinal() + 3 * plates.ordinal(); // both still fit one digit
        int land = terrain.ordinal() + 2 * paths.ordinal();
        // Each optional digit is written when it or any later digit is off its default, because
        // decode reads them by position.
        if (underground != Underground.PLAIN || door != 0 || land != 0)
            exterior += Character.forDigit(underground.ordinal(), 36);
        if (door != 0 || land != 0) exterior += Character.forDigit(door, 36);
        if (land != 0) exterior += Character.forDigit(land, 36);
        if (decor == Decor.NONE && !arranged) return code + "-" + mats + "-" + exterior;
        var d = new StringBuilder().append(Character.forDigit(decor.ordinal(), 36));
        if (decor == Decor.SELECTED)
            for (int k : decorated) d.append(Character.forDigit(k / 64, 36)).append(Character.forDigit(k % 64, 36));
        return code + "-" + mats + "-" + exterior + "-" + d + (arranged ? "-" + encodePositions() : "")
            + (planned ? "-" + encodePlan() : "");
    }

    private static <E extends Enum<E>> E pick(E[] values, char c) {
        int i = Character.digit(c, 36);
        return i >= 0 && i < values.length ? values[i] : values[0];
    }

    /**
     * Decodes a design code.
     *
     * @throws IllegalArgumentException if malformed
     */
    public static HouseConfig decode(String code) {
        try {
            String[] whole = code.trim().split("~", 2);
            String[] p = whole[0].split("-");
            // Versions 1 and 2 are the "old" codes whose mine and room-size digits need remapping
            // below.
            boolean legacy = p.length > 0 && p[0].equals(LEGACY_VERSION), old = legacy || p.length > 0 && p[0].equals(V2);
            boolean v6 = p.length > 0 && p[0].equals(V6);
            // Version 6 is a superset of version 5: both carry a position segment, and 6 adds a
            // plan segment after it.
            boolean v5 = v6 || p.length > 0 && p[0].equals(V5);
            // Pre-5 codes have 10 to 13 segments: base fields plus optional materials, exterior
            // and decoration. Only v5 and v6 may be longer.
            if (p.length < 10 || p.length > 13 && !v5
                    || (!old && !v5 && !p[0].equals(VERSION) && !p[0].equals(V4)))
                throw new IllegalArgumentException("Unknown design code version");
            // v5 codes always write every segment up to positions (14 segments), and v6 adds the
            // plan (15), so a shorter code is truncated rather than defaulted.
            if (v5 && p.length != (v6 ? 15 : 14))
                throw new IllegalArgumentException("Bad structure positions"); // a v5 position tail is mandatory
            var style = StyleId.byKey(p[1]);
            if (style == null) throw new IllegalArgumentException("Unknown style " + p[1]);
            var c = HouseConfig.defaults(style);
            // Only versions 4, 5 and 6 carry edition 2; everything else decodes as edition 1,
            // which later makes normalized() reset terrain, paths, site and the mod structures.
            c.edition = p[0].equals(V4) || v5 ? EDITION : 1;
            c.width = Integer.parseInt(p[2]);
            c.depth = Integer.parseInt(p[3]);
            c.floors = Integer.parseInt(p[4]);
            if (legacy) { // version 1 codes: floors clamped to the style's range
                var s = Styles.get(style);
                int max = Math.min(5, s.maxFloors);
                // Tiny cottages are capped at TINY_MAX_FLOORS, but never below the style's own
                // minimum floors.
                if (p.length == 12 && !p[11].isEmpty() && pick(Form.values(), p[11].charAt(0)) == Form.TINY)
                    max = Math.max(s.minFloors, Math.min(max, TINY_MAX_FLOORS));
                c.floors = ProcHouse.clamp(c.floors, s.minFloors, max);
            }
            // Options digits: basement, mine, room size, grounds. Version 1 and 2 codes
            // shift the mine up one step and map room sizes 2 and up to HUGE.
            String o = p[5];
            if (o.length() != 4) throw new IllegalArgumentException("Bad options");
            // Digits are clamped, not rejected, so an out-of-range digit picks the nearest valid
            // tier.
            c.basement = Basement.values()[ProcHouse.clamp(o.charAt(0) - '0', 0, Basement.values().length - 1)];
            int mine = o.charAt(1) - '0', roomSize = o.charAt(2) - '0';
            // Old codes stored mine one tier lower and had fewer room sizes. Example: old "0" mine
            // becomes MEDIUM, old room size 3 becomes HUGE.
            if (old) { mine++; if (roomSize >= 2) roomSize = RoomSize.HUGE.ordinal(); }
            c.mine = MineSize.values()[ProcHouse.clamp(mine, 0, MineSize.values().length - 1)];
            c.roomSize = RoomSize.values()[ProcHouse.clamp(roomSize, 0, RoomSize.values().length - 1)];
            c.grounds = Grounds.values()[ProcHouse.clamp(o.charAt(3) - '0', 0, Grounds.values().length - 1)];
            int flags = Integer.parseInt(p[6]);
            c.porch = (flags & 1) != 0; c.balcony = (flags & 2) != 0; c.tower = (flags & 4) != 0;
            c.cellarRooms = (flags & 8) != 0; c.rockFace = (flags & 16) == 0; c.aboveGround = (flags & 32) != 0;
            c.tssVault = (flags & 64) != 0; c.ironsSpells = (flags & 128) != 0; c.hephaestusForge = (flags & 256) != 0;
            // Hex masks are parsed unsigned so that bit 63 round-trips from Long.toHexString.
            long roomBits = Long.parseUnsignedLong(p[7], 16);
            c.rooms = EnumSet.noneOf(RoomType.class);
            for (var r : RoomType.values()) if ((roomBits & (1L << r.ordinal())) != 0) c.rooms.add(r);
            long featBits = Long.parseUnsignedLong(p[8], 16);
            c.features = EnumSet.noneOf(Feature.class);
            for (var f : Feature.values()) if ((featBits & (1L << f.ordinal())) != 0) c.features.add(f);
            c.seed = Long.parseLong(p[9]);
            // Defaults() sets BOTH plates; a code without the door digit means NONE, so this must
            // run before the exterior segment can set plates again.
            c.plates = Plates.NONE; // codes without the door digit have no plates
            // A v6 code with no positions writes an empty segment, which decodePositions would
            // reject, so it is skipped only then.
            if (v5 && (!v6 || !p[13].isEmpty())) c.decodePositions(p[13]);
            if (v6) c.decodePlan(p[14]);
            if (p.length >= 13) { // decoration: mode, then two digits per SELECTED key
                String d = p[12];
                // Mode digit plus two digits per key makes the length always odd.
                if (d.isEmpty() || d.length() % 2 != 1) throw new IllegalArgumentException("Bad decoration");
                c.decor = pick(Decor.values(), d.charAt(0));
                for (int i = 1; i + 1 < d.length(); i += 2)
                    c.decorated.add(Math.max(0, Character.digit(d.charAt(i), 36)) * 64
                        + Math.max(0, Character.digit(d.charAt(i + 1), 36)));
            }
            // Exterior segment: form, landscape, growth, roofTrim|wallDetail|props, then optionally
            // underground, doors + 3 * plates, and terrain + 2 * paths.
            if (p.length >= 12) {
                String e = p[11];
                // Four fixed digits plus up to three optional trailing ones, matching
                // encodeDesign.
                if (e.length() < 4 || e.length() > 7) throw new IllegalArgumentException("Bad exterior");
                if (e.length() >= 5) c.underground = pick(Underground.values(), e.charAt(4));
                if (e.length() == 7) {
                    int land = Math.max(0, Character.digit(e.charAt(6), 36));
                    // land = terrain + 2 * paths. Example: land 3 gives FLAT terrain and COMPACT
                    // paths.
                    c.terrain = Terrain.values()[land % 2];
                    c.paths = PathSize.values()[Math.min(PathSize.values().length - 1, land / 2)];
                }
                if (e.length() >= 6) {
                    int door = Math.max(0, Character.digit(e.charAt(5), 36));
                    // door = doors + 3 * plates. Example: door 5 gives DOUBLE doors and INSIDE
                    // plates.
                    c.doors = Doors.values()[door % 3];
                    c.plates = Plates.values()[Math.min(Plates.values().length - 1, door / 3)];
                }
                c.form = pick(Form.values(), e.charAt(0));
                c.landscape = pick(Landscape.values(), e.charAt(1));
                c.growth = pick(Growth.values(), e.charAt(2));
                int ext = Math.max(0, Character.digit(e.charAt(3), 36));
                c.roofTrim = (ext & 1) != 0; c.wallDetail = (ext & 2) != 0; c.props = (ext & 4) != 0;
            }
            // Materials segment
            if (p.length >= 11) {
                String m = p[10];
                if (m.length() != 5) throw new IllegalArgumentException("Bad materials");
                c.wood = pick(Materials.Wood.values(), m.charAt(0));
                c.stone = pick(Materials.Stone.values(), m.charAt(1));
                c.roof = pick(Materials.Roof.values(), m.charAt(2));
                c.accent = pick(Materials.Accent.values(), m.charAt(3));
                c.tint = m.charAt(4) == '1';
            }
            // site suffix: lowercase letters and digits only, otherwise ignored
            if (whole.length == 2 && c.edition >= EDITION && whole[1].matches("[0-9a-z]{1,40}"))
                c.site = whole[1];
            // Decoded values are only range-checked per field; normalized() applies the
            // cross-field rules, so a hand-written code cannot produce an inconsistent house.
            return c.normalized();
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Malformed design code", e);
        }
    }

    /**
     * Equality goes through the design code, so two configs match exactly when they encode alike,
     * site suffix included.
     */
    @Override public boolean equals(Object o) { return o instanceof HouseConfig h && h.encode().equals(encode()); }
    @Override public int hashCode() { return encode().hashCode(); }
    @Override public String toString() { return String.format(Locale.ROOT, "%s %dx%d %df seed %d", style.key, width, depth, floors, seed); }

    /** Null-safe design equality. */
    public static boolean sameDesign(HouseConfig a, HouseConfig b) {
        return Objects.equals(a == null ? null : a.encode(), b == null ? null : b.encode());
    }
}
