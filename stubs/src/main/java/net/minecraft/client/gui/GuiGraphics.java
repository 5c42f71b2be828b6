// Stand-in of the game for running the mod here: GUI drawing, recorded (strings, filled rectangles, images, tooltips) so a screen can be read as text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** One drawn thing: kind is "text", "fill", "image" or "tooltip". */
    public record Drawn(String kind, int x, int y, int x2, int y2, int color, String text) {}

    public final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissor = new ArrayDeque<>();
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers;

    public GuiGraphics(Minecraft mc, MultiBufferSource.BufferSource buffers) { this.buffers = buffers; }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return buffers; }

    public int guiWidth() { return Minecraft.getInstance().getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return Minecraft.getInstance().getWindow().getGuiScaledHeight(); }

    public void flush() { buffers.endBatch(); }

    /**
     * Unlike the game, which intersects each new scissor with the one below it, this pushes the
     * rectangle as given, and only the top one is checked when something is recorded.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) { scissor.push(new int[] {x1, y1, x2, y2}); }

    /**
     * An empty stack is ignored here, while the game throws an IllegalStateException on scissor
     * underflow.
     */
    public void disableScissor() { scissor.poll(); }

    /**
     * Something only partly hidden is recorded whole, while the game clips it to the scissor.
     */
    private void add(String kind, int x, int y, int x2, int y2, int color, String text) {
        int[] s = scissor.peek();
        // What the scissor hides entirely is not drawn.
        if (s != null && (x2 <= s[0] || x >= s[2] || y2 <= s[1] || y >= s[3])) return;
        drawn.add(new Drawn(kind, x, y, x2, y2, color, text));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        add("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        add("text", x, y, x + font.width(text), y + font.lineHeight, color, text);
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.text(), x, y, color, shadow); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {
        add("image", x, y, x + w, y + h, -1, texture.toString());
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence l : lines) drawn.add(new Drawn("tooltip", x, y, x, y, -1, l.text()));
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (Component l : lines) drawn.add(new Drawn("tooltip", x, y, x, y, -1, l.getString()));
    }
}
