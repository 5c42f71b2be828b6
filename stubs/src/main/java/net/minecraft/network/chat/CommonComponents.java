// Stand-in of the game for running the mod here: shared option texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}

    public static MutableComponent optionStatus(boolean on) { return Component.translatable(on ? "options.on" : "options.off"); }
}
