package com.zalvira.gen.proc;

import com.zalvira.gen.Blueprint;

import java.util.List;

/**
 * The outcome of one generation request. {@link #blueprint} is the built plan
 * and is null when generation failed; {@link #errors} then explains why.
 * {@link #warnings} are non-fatal notes.
 */
public final class GenResult {

    /** A message key plus its arguments. */
    public record Msg(String key, Object... args) {
        /**
         * Keys and arguments are joined by single spaces, so a key with no arguments prints as the
         * bare key.
         */
        @Override public String toString() {
            StringBuilder sb = new StringBuilder(key);
            for (Object a : args) sb.append(' ').append(a);
            return sb.toString();
        }
    }

    /** Per-room facts: bounds, floor level and height, whether the room is
     *  circulation, the roles it holds, and its plan index. */
    public record RoomInfo(String label, int floor, int x1, int z1, int x2, int z2,
                           int floorY, int height, boolean circulation,
                           List<RoomType> roles, int plan) {
        /**
         * Bounds are inclusive on both ends, so a room spanning x1=4 to x2=8 is 5 blocks wide.
         */
        public int w() { return x2 - x1 + 1; }
        public int d() { return z2 - z1 + 1; }
    }

    public final HouseConfig config;
    public final Blueprint blueprint;
    public Blueprint draft;

    /** Starts out as {@link #config}. */
    public HouseConfig variant;

    public final List<RoomInfo> rooms;
    /** Mine description, or null. */
    public final MineSpec mine;
    public final List<Msg> errors;
    public final List<Msg> warnings;

    public final int floors;
    public final boolean basement;
    /** Footprint in blocks. */
    public final int buildingW, buildingD;
    /** How many solve attempts it took. */
    public final int attempts;
    public Blueprint debugBlueprint;

    public List<int[]> volumes = List.of();
    public List<int[]> openArches = List.of();
    public List<RoomType> roomTypes = List.of();
    /** A room whose built size differs from what was asked. */
    public record PlanNote(int room, int asked, int built) {}
    public List<PlanNote> planNotes = List.of();

    /** One placed piece: its kind, room, position, whether it fits, and its
     *  cells and slots. */
    public record Piece(String kind, int room, HouseConfig.Pos at, boolean fits,
                        List<int[]> cells, List<int[]> slots) {}
    public List<Piece> pieces = List.of();

    public GenResult(HouseConfig config, Blueprint blueprint, List<RoomInfo> rooms,
                     MineSpec mine,
                     List<Msg> errors, List<Msg> warnings, int floors, boolean basement,
                     int buildingW, int buildingD, int attempts) {
        this.config = config;
        this.blueprint = blueprint;
        this.rooms = rooms;
        this.mine = mine;
        this.errors = errors;
        this.warnings = warnings;
        this.floors = floors;
        this.basement = basement;
        this.buildingW = buildingW;
        this.buildingD = buildingD;
        this.attempts = attempts;
        // Callers may later replace variant, while config keeps the request as asked.
        this.variant = config;
    }

    /**
     * Builds a failed result with no blueprint or rooms, reporting the requested floors and
     * footprint as given.
     */
    public static GenResult internalError(HouseConfig cfg, String detail, int attempts) {
        return new GenResult(cfg, null, List.of(), null,
            List.of(new Msg("internal", detail)), List.of(),
            cfg.floors, false, cfg.width, cfg.depth, attempts);
    }

    /**
     * Both conditions are needed: a result with a blueprint but any error still counts as failed.
     */
    public boolean ok() { return errors.isEmpty() && blueprint != null; }
}
