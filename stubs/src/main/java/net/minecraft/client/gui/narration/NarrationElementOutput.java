// Stand-in of the game for running the mod here: where a widget's narration goes (no narrator here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
