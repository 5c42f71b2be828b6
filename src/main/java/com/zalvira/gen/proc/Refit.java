package com.zalvira.gen.proc;

import java.util.List;

/**
 * The outcome of fitting one fixture into a built house: a problem code, or the cells that
 * change with their block ids before and after, the slot used out of all slots, the piece, the
 * floor blocks under it and the cells it placed.
 */
public record Refit(String problem, List<int[]> cells, List<String> before, List<String> after,
                    int spot, int spots, GenResult.Piece piece, List<String> floor, List<int[]> placed) {

    /** Fixture kinds in menu order: the storage vault, the forge and the Iron's Spells stations. */
    public static final List<String> KINDS = List.of("vault", "forge", "stations");

    /** Reads the namespaced block id standing at a cell. */
    @FunctionalInterface
    public interface Probe {
        String id(int x, int y, int z);
    }

    public static Refit no(String problem) {
        return new Refit(problem, List.of(), List.of(), List.of(), 0, 0, null, List.of(), List.of());
    }

    public boolean ok() { return problem == null; }

    /** The room type a kind goes in. */
    public static RoomType room(String kind) { return kind.equals("vault") ? RoomType.STORAGE : RoomType.MAGIC; }

    /** A cell key, packed like the generator's own. */
    public static long cell(int x, int y, int z) { return ProcHouse.xyz(x, y, z); }
}
