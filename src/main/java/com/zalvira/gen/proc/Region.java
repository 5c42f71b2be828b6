package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.List;

/**
 * One room or circulation space on one floor of a wing (wing null for spaces outside any wing;
 * floor -1 is the basement). Air runs from floorY+1 to below the builder's ceilY.
 */
public final class Region {

    public RoomType type;
    public final Wing wing;
    public final int floor;
    public Rect r;
    public String label;
    public int floorY;
    /** Hallway, stair bay or landing rather than a room; tag says which ("bay", "corridor"). */
    public boolean circulation;
    public String tag;
    /** Index into the builder's planRooms, or -1. */
    public int plan = -1;
    /** A planned room's types, furnished in order; empty for other regions. */
    public final List<RoomType> roles = new ArrayList<>();
    /** Left unfurnished. */
    public boolean clear;
    public boolean tall, vaulted;
    /** Floors spanned from {@code floor}. */
    public int storeys = 1;
    /** {x, z} cells that must stay free of furniture. */
    public final List<int[]> keepClear = new ArrayList<>();
    public final List<Opening> openings = new ArrayList<>();

    public Region(RoomType type, Wing wing, int floor, Rect r) {
        this.type = type;
        this.wing = wing;
        this.floor = floor;
        this.r = r;
        this.label = type.key;
    }

    /** In the rect and, in a round tower, inside its circular interior. */
    public boolean contains(int x, int z) {
        return r.contains(x, z) && (wing == null || wing.kind != Wing.Kind.TOWER || !wing.round || wing.interior(x, z));
    }

    public boolean isClear(int x, int z) {
        for (int[] c : keepClear) if (c[0] == x && c[1] == z) return false;
        return true;
    }

    public boolean has(RoomType t) { return type == t || roles.contains(t); }

    /** Cells the region holds. */
    public int area() {
        int n = 0;
        for (int x = r.x1(); x <= r.x2(); x++) for (int z = r.z1(); z <= r.z2(); z++) if (contains(x, z)) n++;
        return n;
    }

    @Override
    public String toString() { return label + "(" + type + " " + r + " f" + floor + ")"; }

    public enum Door { DOOR, DOUBLE, ARCH, OPENING }

    /**
     * A doorway of {@code width} cells starting at the wall cell (x, z) just outside {@code a},
     * facing {@code dir} out of it; {@code b} is the region beyond, null for outside.
     */
    public record Opening(int x, int z, int floorY, Dir dir, int width, Door kind, Region a, Region b) {
        /** The doorway cells, running east along north/south walls and south along east/west walls. */
        public int[][] cells() {
            Dir along = dir == Dir.EAST || dir == Dir.WEST ? Dir.SOUTH : Dir.EAST;
            int[][] c = new int[width][];
            for (int i = 0; i < width; i++) c[i] = new int[]{x + along.dx * i, z + along.dz * i};
            return c;
        }
    }
}
