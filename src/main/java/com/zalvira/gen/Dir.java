package com.zalvira.gen;

import java.util.Locale;

/** Horizontal direction in clockwise order; north is -z, east is +x. */
public enum Dir {
    NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

    public final int dx, dz;

    Dir(int dx, int dz) { this.dx = dx; this.dz = dz; }

    public Dir opp() { return values()[(ordinal() + 2) & 3]; }
    public Dir cw() { return values()[(ordinal() + 1) & 3]; }
    public Dir ccw() { return values()[(ordinal() + 3) & 3]; }

    /** Lower-case name as used in block-state properties. */
    public String n() { return name().toLowerCase(Locale.ROOT); }

    /** Axis this direction runs along: 'x' or 'z'. */
    public char axis() { return dx != 0 ? 'x' : 'z'; }

    /** The direction with this lower-case name; null for null or an unknown name. */
    public static Dir byName(String s) {
        if (s != null) for (Dir d : values()) if (d.n().equals(s)) return d;
        return null;
    }
}
