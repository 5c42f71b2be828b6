package com.zalvira.gen.proc;

import java.util.List;

/**
 * Re-arrangement of a generated house's furnishing pieces. Every operation works on a copy of the
 * {@link HouseConfig}, storing pinned poses for the vault, the forge and the workspace stations; the
 * {@link GenResult} supplies each piece's current pose and candidate slots.
 */
public final class Arrangement {

    private Arrangement() {}

    /** The workspace stations: pinning, moving or resetting one of them applies to the whole set. */
    public static final List<String> STATIONS = List.of("table", "scroll", "anvil");
    public static boolean station(String kind) { return STATIONS.contains(kind); }

    /**
     * The first generated piece of this kind, or {@code null} when the house has none.
     */
    public static GenResult.Piece piece(GenResult g, String kind) {
        for (GenResult.Piece p : g.pieces) if (p.kind().equals(kind)) return p;
        return null;
    }

    /**
     * The pinned pose stored for this kind, or {@code null} while the generator still picks it.
     */
    public static HouseConfig.Pos get(HouseConfig c, String kind) {
        return switch (kind) {
            case "vault" -> c.vaultAt;
            case "forge" -> c.forgeAt;
            case "table" -> c.tableAt;
            case "scroll" -> c.scrollAt;
            case "anvil" -> c.anvilAt;
            default -> null;
        };
    }
    private static void set(HouseConfig c, String kind, HouseConfig.Pos p) {
        switch (kind) {
            case "vault" -> c.vaultAt = p;
            case "forge" -> c.forgeAt = p;
            case "table" -> c.tableAt = p;
            case "scroll" -> c.scrollAt = p;
            case "anvil" -> c.anvilAt = p;
            default -> {}
        }
    }

    /**
     * Pins one piece at the given slot ({@code x, z, turn}). Placing a station first pins the other stations at
     * their current poses, so they keep their places.
     */
    public static HouseConfig place(HouseConfig c, GenResult g, String kind, int[] slot) {
        HouseConfig out = c.copy();
        // Pinning the others first keeps the generator from re-placing them around the moved one.
        if (station(kind)) pinStations(out, g);
        set(out, kind, new HouseConfig.Pos(slot[0], slot[1], slot[2]));
        return out;
    }

    /**
     * Moves every pinned station by the same step ({@code dx}/{@code dz}), clamped to 0–63, after pinning the set
     * at its current poses.
     */
    public static HouseConfig moveStations(HouseConfig c, GenResult g, int dx, int dz) {
        HouseConfig out = c.copy();
        pinStations(out, g);
        for (String k : STATIONS) {
            HouseConfig.Pos p = get(out, k);
            if (p != null)
                set(out, k, new HouseConfig.Pos(
                    Math.max(0, Math.min(63, p.x() + dx)),
                    Math.max(0, Math.min(63, p.z() + dz)), p.turn()));
        }
        return out;
    }

    /** Pins every generated station that has no pose yet at its current pose. */
    private static void pinStations(HouseConfig c, GenResult g) {
        for (String k : STATIONS) {
            GenResult.Piece p = piece(g, k);
            // A pose already pinned is kept, not overwritten by the generated one.
            if (get(c, k) == null && p != null) set(c, k, p.at());
        }
    }

    /** Hands the piece back to the generator. Resetting any station clears all of them; any other kind clears
     only itself. */
    public static HouseConfig reset(HouseConfig c, String kind) {
        HouseConfig out = c.copy();
        if (station(kind)) for (String k : STATIONS) set(out, k, null);
        else set(out, kind, null);
        return out;
    }

    /**
     * Where a piece stands: the anchor fields (3–4) of the slot matching its current pose; for the forge, its
     * room's corner offset by its pose.
     */
    public static int[] anchor(GenResult g, GenResult.Piece p) {
        for (int[] s : p.slots())
            if (s[0] == p.at().x() && s[1] == p.at().z() && s[2] == p.at().turn()) return new int[]{s[3], s[4]};
        // The forge has no usable slot for its pose, so its room corner plus its pose gives the
        // spot.
        if (p.kind().equals("forge")) {
            GenResult.RoomInfo r = g.rooms.get(p.room());
            return new int[]{r.x1() + p.at().x(), r.z1() + p.at().z()};
        }
        // No slot matches the current pose: use the piece's first cell, else its room's corner offset by the pose.
        if (!p.cells().isEmpty()) return p.cells().get(0);
        GenResult.RoomInfo r = g.rooms.get(p.room());
        return new int[]{r.x1() + p.at().x(), r.z1() + p.at().z()};
    }

    /**
     * The best candidate slot strictly ahead of the piece's anchor along {@code (dx,dz)}: the shortest reach with
     * the least sideways drift wins, and keeping the current turn breaks ties. {@code null} when none lies ahead.
     */
    public static int[] step(GenResult g, GenResult.Piece p, int dx, int dz) {
        int[] from = anchor(g, p);
        int[] best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int[] s : p.slots()) {
            int ax = s[3] - from[0], az = s[4] - from[1];
            int along = ax * dx + az * dz;            // how far ahead, along the heading
            // Cross product with the heading: the sideways distance when the heading is a unit
            // step.
            int side = Math.abs(ax * dz - az * dx);   // how far off it
            if (along <= 0) continue;
            // Sideways drift costs three times reach; the ×4 leaves room for the turn penalty,
            // which only settles ties. E.g. along 2, side 1, other turn: (2+3)*4+1 = 21.
            int score = (along + 3 * side) * 4 + (s[2] == p.at().turn() ? 0 : 1);
            if (score < bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    /**
     * The piece's pose after one turn, or {@code null} when it cannot turn.
     * <p>
     * The forge turns a quarter in place. A station takes the next turn that has a candidate slot at the same
     * position. Other kinds do not turn.
     */
    public static int[] turn(GenResult.Piece p) {
        HouseConfig.Pos at = p.at();
        if (p.kind().equals("forge")) {
            // & 3 wraps the turn within 0–3.
            return new int[]{at.x(), at.z(), (at.turn() + 1) & 3};
        }
        if (!station(p.kind())) return null;
        // Turns are tried clockwise from one past the current; a full loop back to the current
        // turn is not tried.
        for (int t = 1; t < 4; t++)
            for (int[] s : p.slots())
                if (s[0] == at.x() && s[1] == at.z() && s[2] == ((at.turn() + t) & 3)) return s;
        return null;
    }
}
