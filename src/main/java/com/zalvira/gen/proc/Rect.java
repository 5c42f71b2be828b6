package com.zalvira.gen.proc;

/** Inclusive rectangle of columns x1..x2 by z1..z2. */
record Rect(int x1, int z1, int x2, int z2) {
    static Rect sized(int x, int z, int w, int d) { return new Rect(x, z, x + w - 1, z + d - 1); }

    int w() { return x2 - x1 + 1; }
    int d() { return z2 - z1 + 1; }
    int cx() { return (x1 + x2) / 2; }
    int cz() { return (z1 + z2) / 2; }
    int area() { return w() * d(); }
    boolean valid() { return x1 <= x2 && z1 <= z2; }

    boolean contains(int x, int z) { return x >= x1 && x <= x2 && z >= z1 && z <= z2; }
    /** The other rect lies wholly inside this one. */
    boolean contains(Rect o) { return o.x1 >= x1 && o.x2 <= x2 && o.z1 >= z1 && o.z2 <= z2; }
    boolean intersects(Rect o) { return o.x1 <= x2 && o.x2 >= x1 && o.z1 <= z2 && o.z2 >= z1; }
    /** On the border ring. */
    boolean onEdge(int x, int z) { return contains(x, z) && (x == x1 || x == x2 || z == z1 || z == z2); }

    /** Every side out by n; negative shrinks. */
    Rect grow(int n) { return new Rect(x1 - n, z1 - n, x2 + n, z2 + n); }
    Rect inner() { return grow(-1); }
    /** Bounding box of both. */
    Rect union(Rect o) {
        return new Rect(Math.min(x1, o.x1), Math.min(z1, o.z1), Math.max(x2, o.x2), Math.max(z2, o.z2));
    }
}
