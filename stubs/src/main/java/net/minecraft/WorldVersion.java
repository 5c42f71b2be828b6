// Stand-in of the game for running the mod here.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
