// Stand-in of the game for running the mod here.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * valueOf always allocates; the game's reuses one zero tag.
 */
public final class FloatTag extends NumericTag {
    private final float data;
    private FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float v) { return new FloatTag(v); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return 5; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public String toString() { return data + "f"; }
}
