package com.zalvira.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** The shared look of the screens: colours, panels, outlines, stat rows and a few formatted values. */
public final class UiTheme {
    private UiTheme() {}

    /** The colour's RGB with the given alpha, e.g. withAlpha(0xE6C473, 0x80) = 0x80E6C473. */
    public static int withAlpha(int rgb, int alpha) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /** The text cut to fit the width, ending in "..." when it had to be cut. */
    public static String ellipsize(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        String cut = font.plainSubstrByWidth(text, Math.max(0, width - font.width("...")));
        return cut.stripTrailing() + "...";
    }

    /** A one-pixel frame just inside the box. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** A filled panel with a faint frame. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, color);
        outline(g, x, y, w, h, 0x26FFFFFF);
    }

    /** A label on the left and its value on the right of one row; returns the next row's y. */
    public static int stat(GuiGraphics g, Font font, int x, int y, int w, String labelKey, Component value) {
        Component label = Component.translatable(labelKey);
        g.drawString(font, label, x, y, 0xFF6B717B, false);
        String v = ellipsize(font, value.getString(), w - font.width(label) - 6);
        g.drawString(font, v, x + w - font.width(v), y, 0xFFEDEBE6, false);
        return y + 10;
    }

    /** A length in blocks, e.g. "9 blocks". */
    public static Component blocks(int n) {
        return Component.literal(n + (n == 1 ? " block" : " blocks"));
    }

    /** An area in blocks, width by depth, e.g. "14 × 12". */
    public static Component blocks(int w, int d) {
        return Component.literal(w + " × " + d);
    }

    /** The translated compass name of a direction. */
    public static Component directionName(Direction d) {
        return Component.translatable("placement.zalvira.dir." + d.getName());
    }

    /** The UI click sound. */
    public static void click(float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch, volume));
    }
}
