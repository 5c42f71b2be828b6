// Stand-in of the game for running the mod here: text with a fixed width per character; drawing is recorded by GuiGraphics.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String s) { return s == null ? 0 : s.codePointCount(0, s.length()) * CHAR_WIDTH; }

    public int width(FormattedText t) { return width(t.getString()); }

    public int width(FormattedCharSequence s) { return width(s.text()); }

    public StringSplitter getSplitter() { return splitter; }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, style)) out.add(new FormattedCharSequence(line.getString(), style));
        return out;
    }

    /** The longest start of s no wider than maxWidth. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = Math.max(0, Math.min(s.length(), maxWidth / CHAR_WIDTH));
        return s.substring(0, n);
    }

    /** Text drawn in the world (e.g. a label over a block), kept as the last one drawn. */
    public String lastWorldText;

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        lastWorldText = text.getString();
        return (int) x + width(text);
    }
}
