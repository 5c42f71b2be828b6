// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** LEFT_RIGHT flips along z (north and south swap), FRONT_BACK along x (east and west swap). */
    public Direction mirror(Direction d) {
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        return d;
    }

    public int mirror(int v, int n) {
        int h = n / 2;
        return switch (this) { case LEFT_RIGHT -> Math.floorMod(h - v, n); case FRONT_BACK -> Math.floorMod(n - v, n); default -> v; };
    }
}
