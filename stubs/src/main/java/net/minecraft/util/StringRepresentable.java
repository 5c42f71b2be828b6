// Stand-in of the game for running the mod here.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
