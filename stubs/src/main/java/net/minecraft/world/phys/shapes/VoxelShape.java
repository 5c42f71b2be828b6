// Stand-in of the game for running the mod here.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** A shape as the box around it: enough for the height and emptiness tests callers make. */
public final class VoxelShape {
    private final double[] min, max;
    private final boolean empty;
    public VoxelShape(double x1, double y1, double z1, double x2, double y2, double z2) {
        min = new double[]{x1, y1, z1}; max = new double[]{x2, y2, z2}; empty = x2 <= x1 || y2 <= y1 || z2 <= z1;
    }
    public boolean isEmpty() { return empty; }
    public double min(Direction.Axis a) { return empty ? Double.POSITIVE_INFINITY : min[a.ordinal()]; }
    public double max(Direction.Axis a) { return empty ? Double.NEGATIVE_INFINITY : max[a.ordinal()]; }
    public boolean isFullBlock() { return !empty && min[0] == 0 && min[1] == 0 && min[2] == 0 && max[0] == 1 && max[1] == 1 && max[2] == 1; }
}
