/*
 * Holds a build as a flat array of block states, one per cell of an sx by sy by sz box. get and
 * set ignore cells outside the box, and fill and isEmpty are built on them. The level and room
 * lists and the public fields carry the build's other data beside the cells.
 */
package com.zalvira.gen;

import java.util.ArrayList;
import java.util.List;

/** A box of block states (null = unset) with the levels, rooms and settings a build carries. */
public class Blueprint {
    public final String id;
    public final int sx, sy, sz, groundY;
    public final List<Level> levels = new ArrayList<>();
    public final List<Room> rooms = new ArrayList<>();
    private final BS[] cells;

    public String mineSpec, design, styleKey, retain, posts;
    public byte[] drape;
    public int terraceStep, siteBias, earthwork, embed, drop;
    public Site site;
    public boolean wild;
    /** xyz triples. */
    public int[] vault, magicMods;
    public int[] lifts, annexDoor, footprint;

    public Blueprint(String id, int sx, int sy, int sz, int groundY) {
        this.id = id; this.sx = sx; this.sy = sy; this.sz = sz; this.groundY = groundY;
        // Every cell starts null. The index (y * sz + z) * sx + x runs x fastest, then z, then y,
        // so in a 4 by 3 by 5 box cell (1, 2, 3) is (2*5+3)*4+1 = 53.
        this.cells = new BS[sx * sy * sz];
    }

    public boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz;
    }

    /** Null when unset or out of bounds. */
    public BS get(int x, int y, int z) { return inside(x, y, z) ? cells[(y * sz + z) * sx + x] : null; }

    /** Null unsets; writes out of bounds are dropped. */
    public void set(int x, int y, int z, BS s) { if (inside(x, y, z)) cells[(y * sz + z) * sx + x] = s; }

    /** Inclusive box. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, BS s) {
        // Min and max let the corners come in either order; cells outside the box are dropped by
        // set.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) set(x, y, z, s);
    }

    /** True for unset and for air. */
    public boolean isEmpty(int x, int y, int z) {
        BS b = get(x, y, z);
        return b == null || b.isAir();
    }

    public void level(String key, int floorY, int cutY) { levels.add(new Level(key, floorY, cutY)); }

    public void room(String name, int x1, int z1, int x2, int z2, int floorY, int height) {
        rooms.add(new Room(name, x1, z1, x2, z2, floorY, height));
    }

    public record Level(String key, int floorY, int cutY) {}

    public record Room(String name, int x1, int z1, int x2, int z2, int floorY, int height) {
        /**
         * Bounds are inclusive, so x1 = 2 and x2 = 5 give a width of 4.
         */
        public int w() { return x2 - x1 + 1; }
        public int d() { return z2 - z1 + 1; }
    }
}
