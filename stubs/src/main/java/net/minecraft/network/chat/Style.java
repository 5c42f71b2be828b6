// Stand-in of the game for running the mod here: colour, underline and click action of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean underlined, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, null);

    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : f.getColor()); }

    public Style withColor(Integer rgb) { return new Style(rgb, underlined, clickEvent); }

    public Style withUnderlined(Boolean u) { return new Style(color, Boolean.TRUE.equals(u), clickEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, e); }
}
