// Stand-in of the game for running the mod here.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;
    private ByteTag(byte data) { this.data = data; }
    /**
     * Makes a new tag on each call, where the game hands out cached shared ones.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return 1; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public String toString() { return data + "b"; }
}
