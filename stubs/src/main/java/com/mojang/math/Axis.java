// Stand-in of the game for running the mod here: a rotation axis.
package com.mojang.math;

import org.joml.Quaternionf;

public interface Axis {
    Axis XP = d -> new Quaternionf().rotationX(d);
    Axis YP = d -> new Quaternionf().rotationY(d);
    Axis ZP = d -> new Quaternionf().rotationZ(d);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
