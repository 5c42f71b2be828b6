// Stand-in of the game for running the mod here.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}
    public static int blockToSectionCoord(int v) { return v >> 4; }
    public static int blockToSectionCoord(double v) { return (int) Math.floor(v) >> 4; }
    public static int sectionToBlockCoord(int s) { return s << 4; }
}
