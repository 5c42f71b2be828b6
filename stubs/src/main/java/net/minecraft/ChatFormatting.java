// Stand-in of the game for running the mod here: the chat colours the mod names.
package net.minecraft;

public enum ChatFormatting {
    AQUA(0x55FFFF), GOLD(0xFFAA00), GRAY(0xAAAAAA), GREEN(0x55FF55), RED(0xFF5555), YELLOW(0xFFFF55);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    public Integer getColor() { return color; }
}
