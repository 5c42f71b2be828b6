// Stand-in of the game for running the mod here: a screen with widgets, focus, and mouse/key/text routing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private Tooltip deferredTooltip;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    public void added() {}

    public void removed() {}

    public void tick() {}

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) { children.add(widget); return widget; }

    protected void removeWidget(GuiEventListener widget) {
        children.remove(widget);
        renderables.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    public List<? extends GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override public void setFocused(boolean f) {}

    @Override public boolean isFocused() { return true; }

    public void setTooltipForNextRenderPass(Tooltip tooltip) { deferredTooltip = tooltip; }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderBackground(g, mouseX, mouseY, partial);
        for (Renderable r : List.copyOf(renderables)) r.render(g, mouseX, mouseY, partial);
        if (deferredTooltip != null) {
            g.renderTooltip(font, font.split(deferredTooltip.message(), 170), mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) { renderTransparentBackground(g); }

    public void renderTransparentBackground(GuiGraphics g) { g.fill(0, 0, width, height, 0xC0101010); }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener c : List.copyOf(children)) {
            if (c.mouseClicked(x, y, button)) {
                setFocused(c);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0) dragging = false;
        return focused != null && focused.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener c : List.copyOf(children)) if (c.isMouseOver(x, y) && c.mouseScrolled(x, y, scrollX, scrollY)) return true;
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Only escape is handled before the focused widget; the game also moves focus with tab and
        // the arrow keys.
        return focused != null && focused.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) { return focused != null && focused.charTyped(c, mods); }

    /** Shift held: set by the console for the next input. */
    public static boolean shiftDown, controlDown;

    /**
     * These read the static flags instead of the keyboard, while the game asks the window whether
     * a shift or control key is held.
     */
    public static boolean hasShiftDown() { return shiftDown; }

    public static boolean hasControlDown() { return controlDown; }
}
