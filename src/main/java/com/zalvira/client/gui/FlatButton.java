package com.zalvira.client.gui;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A styled flat button drawn with solid fills — no vanilla button texture, so it can
 * carry an accent colour. {@code setSelected} gives a clickable button a persistent
 * "current choice" look, for segmented toggle rows.
 *
 * Optional extras: an {@link Icon} drawn in place of the text label for icon-only
 * buttons; a status dot in the top-right that can be flipped at runtime; and a tooltip
 * either passed explicitly or attached automatically when the label has to be
 * ellipsized, so the player still gets the full name.
 *
 * Runs on the client only.
 */
public class FlatButton extends AbstractButton {
    private final Runnable action;
    private boolean selected;
    private boolean dot;
    private boolean autoTip;
    /**
     * accent(int) cannot be set back to neutral. A colour with the top bit set is negative, so it
     * would be treated as neutral by the accent >= 0 check.
     */
    private int accent = -1;   // -1 = neutral; otherwise a solid accent colour
    private Icon icon;
    @Nullable private Component tipText;

    public FlatButton(int x, int y, int w, int h, Component label, Runnable action) {
        super(x, y, w, h, label);
        this.action = action;
    }

    /** An icon-only button — the icon is drawn instead of the label. */
    public FlatButton(int x, int y, int w, int h, Icon icon, Component label, Runnable action) {
        this(x, y, w, h, label, action);
        this.icon = icon;
    }

    /** Chain-friendly: button.tooltip(component) while constructing. */
    public FlatButton tooltip(Component tip) { tip(tip); return this; }

    /** Set or clear the tooltip (null clears). */
    public void tip(@Nullable Component tip) {
        // The check stops setTooltip from rebuilding the same tooltip on repeated calls.
        if (Objects.equals(tip, tipText)) return;
        tipText = tip;
        setTooltip(tip == null ? null : Tooltip.create(tip));
    }

    /** Fill with a solid accent colour. Overrides selected. */
    public FlatButton accent(int rgb) { this.accent = rgb; return this; }
    public void setSelected(boolean selected) { this.selected = selected; }
    /** A small accent square in the top-right corner. */
    public void setDot(boolean dot) { this.dot = dot; }

    @Override public void onPress() { action.run(); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        boolean hover = isHoveredOrFocused() && active;
        int fill, border, text;
        // The branches run in priority order: disabled first, then accent (which overrides
        // selected), then selected, then plain.
        if (!active) {
            // Disabled — flat dark slab with faded text, clearly distinct from clickable.
            fill = 0x60181B21;
            border = 0x18FFFFFF;
            text = 0xFF6B717B;
        } else if (accent >= 0) {
            fill = UiTheme.withAlpha(accent, hover ? 0xF0 : 0xC8);
            border = UiTheme.withAlpha(0xFFFFFF, hover ? 0x90 : 0x50);
            text = 0xFF15171B;   // dark text on the accent
        } else if (selected) {
            fill = hover ? 0xF0363C48 : 0xE02E3440;
            border = 0xFFE6C473;
            text = 0xFFE6C473;
        } else {
            fill = hover ? 0xE02A303A : 0xC01E232B;
            border = hover ? 0x48FFFFFF : 0x26FFFFFF;
            text = hover ? 0xFFEDEBE6 : 0xFFD0D3D8;
        }
        g.fill(x, y, x + w, y + h, fill);
        UiTheme.outline(g, x, y, w, h, border);
        if (dot) g.fill(x + w - 5, y + 2, x + w - 2, y + 5, 0xFFE6C473);
        // Icon buttons return before the label code runs, so they never get an auto-tooltip.
        if (icon != null) {
            icon.draw(g, x + w / 2, y + h / 2, text);
            return;
        }
        Font font = Minecraft.getInstance().font;
        Component label = getMessage();
        // Leave 2px padding each side; truncate with an ellipsis if the label is too wide
        // for a small button and auto-tooltip the full name.
        int room = w - (dot ? 10 : 4);
        int tw = font.width(label);
        if (tw > room) {
            String clipped = UiTheme.ellipsize(font, label.getString(), room - 2);
            g.drawString(font, clipped, x + (w - font.width(clipped)) / 2, y + (h - 8) / 2,
                    text, false);
            // The auto-tooltip is attached only once, and never replaces an explicit tip. It stays
            // even if the label later fits again.
            if (tipText == null && !autoTip) {
                autoTip = true;   // an explicit tooltip wins over the automatic one
                setTooltip(Tooltip.create(label));
            }
        } else {
            g.drawString(font, label, x + (w - tw) / 2, y + (h - 8) / 2, text, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
