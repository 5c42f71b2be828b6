// Stand-in of the game for running the mod here: a shader uniform; keeps the values set.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final float[] values = new float[4];

    public void set(float x, float y, float z) { values[0] = x; values[1] = y; values[2] = z; }

    public float[] values() { return values; }
}
