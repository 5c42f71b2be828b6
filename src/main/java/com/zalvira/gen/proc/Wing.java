package com.zalvira.gen.proc;

import com.zalvira.gen.Dir;

/**
 * One named building mass ({@code gate_hall}, {@code west_tower}, ...): a rectangular block or hall,
 * or a tower, which may be round. A wing spans its footprint rect on the floors it reaches.
 */
public final class Wing {

    public final String name;
    public final Kind kind;
    /** Footprint rect (for a tower, the bounding square). */
    public Rect r;
    /** Longer along X. */
    public boolean axisX;
    /** Height in floors. */
    public int floors;
    /** First floor index. */
    public int firstFloor;

    // ---- round towers -----------------------------------------------------
    public boolean round;
    public int cx, cz, radius;

    // ---- composition ------------------------------------------------------
    public BayPos bay = BayPos.NONE;
    public int bayWidth;
    public CorridorMode corridor = CorridorMode.AUTO;
    public boolean hub, detached, underground;

    // ---- roof -------------------------------------------------------------
    public Style.RoofKind roof;
    public int pitch, overhang;
    public String roofMat, roofBlock;
    public int ridgeShift;
    public boolean ridgeAcross;

    // ---- walls ------------------------------------------------------------
    public int knee;
    public int lift;
    public String wallGround, wallUpper;
    public String gable;
    public boolean jetty;
    public Dir lean;

    // ---- door and rooms ---------------------------------------------------
    /** Front door position and facing; doorX stays Integer.MIN_VALUE until one is set. */
    public int doorX = Integer.MIN_VALUE, doorZ;
    public Dir doorDir;
    public RoomType fixedRoom;
    /** Per-floor room assignment for a tower. */
    public RoomType[] towerRooms;
    /** Storey holding a double-height room; −1 ⇒ none. */
    public int doubleStorey = -1;

    public Wing(String name, Kind kind, Rect r, boolean axisX, int floors) {
        this.name = name;
        this.kind = kind;
        this.r = r;
        this.axisX = axisX;
        this.floors = floors;
    }

    /**
     * The bounding rect spans 2*radius+1 columns each way, centred on (cx, cz); axisX is fixed
     * true for towers.
     */
    public static Wing tower(String name, int cx, int cz, int radius, boolean round, int floors) {
        Wing w = new Wing(name, Kind.TOWER,
                new Rect(cx - radius, cz - radius, cx + radius, cz + radius), true, floors);
        w.cx = cx;
        w.cz = cz;
        w.radius = radius;
        w.round = round;
        return w;
    }

    /**
     * With floors = 0 this is firstFloor−1, so hasFloor is false for every f.
     */
    public int lastFloor() { return firstFloor + floors - 1; }
    public boolean hasFloor(int f) { return f >= firstFloor && f <= lastFloor(); }

    /** Every footprint column this wing stands on. Round towers use the circle test
     *  {@code dx²+dz² ≤ r²+r}; all other wings use their rect. */
    public boolean covers(int x, int z) {
        if (kind == Kind.TOWER && round) {
            return inCircle(x - cx, z - cz, radius);
        }
        return r.contains(x, z);
    }

    /**
     * Interior is one column inside the footprint: radius−1 for round towers, the inner rect
     * otherwise; wall() is the ring between.
     */
    public boolean interior(int x, int z) {
        if (kind == Kind.TOWER && round) {
            return inCircle(x - cx, z - cz, radius - 1);
        }
        return r.inner().contains(x, z);
    }

    public boolean wall(int x, int z) { return covers(x, z) && !interior(x, z); }

    public static boolean inCircle(int dx, int dz, int r) {
        // The r*r + r bound rounds the circle outward so edge columns at half a block out still
        // count; for r=4 it admits dx²+dz² up to 20, so (4,2) is in but (4,3) is not.
        return dx * dx + dz * dz <= r * r + r;
    }

    /**
     * Long and cross lengths swap with axisX, so a block along Z reports its depth as longLen.
     */
    public int longLen() { return axisX ? r.w() : r.d(); }
    public int crossLen() { return axisX ? r.d() : r.w(); }

    /** Where a bay sits along the main run. */
    public enum BayPos { NONE, CENTER, NEAR, FAR }
    public enum CorridorMode { AUTO, CENTER, NEAR, FAR, NONE }
    public enum Kind { BLOCK, HALL, TOWER }

    @Override
    public String toString() {
        return name + "(" + kind + " " + r + " f" + firstFloor + "+" + floors + ")";
    }
}
