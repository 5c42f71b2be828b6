// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation o) { return values()[(ordinal() + o.ordinal()) % 4]; }

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        for (int i = 0; i < ordinal(); i++) d = d.getClockWise();
        return d;
    }

    /** Rotates a 0..n-1 rotation value of n steps per turn (e.g. a sign's 16). */
    public int rotate(int v, int n) { return Math.floorMod(v + ordinal() * n / 4, n); }
}
