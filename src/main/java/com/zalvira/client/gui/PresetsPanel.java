/*
 * Draws the saved-preset list inside the owning screen's panel rectangle and turns clicks on it
 * into load, rename and delete actions. Both render and click read the library through
 * Presets.all() and lay rows out with the same geometry (rowsTop, ROW_H, scroll, buttons()), so
 * hit tests land on what was drawn. Rename takes its new name from the screen's name field, and
 * delete needs two clicks, with the armed name kept in confirmDelete between calls.
 */
package com.zalvira.client.gui;

import com.zalvira.gen.proc.HouseConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The presets companion panel: the local library of saved designs, one row
 * each, with load, rename and delete buttons.
 */
final class PresetsPanel {

    /**
     * Row pitch; each row is drawn ROW_H - 2 pixels tall, leaving a 2-pixel gap that clicks fall
     * through.
     */
    static final int ROW_H = 18;

    /**
     * Owning screen: supplies the panel rectangle (pvX, pvY, pvW, pvH), the name field, notices
     * and loadPreset.
     */
    private final CustomiseScreen s;
    /** Scroll offset of the preset list, in pixels. */
    double scroll;
    /** Name of the preset armed for deletion; a second click confirms. */
    @Nullable String confirmDelete;

    PresetsPanel(CustomiseScreen s) {
        this.s = s;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    private int rowsTop() {
        return s.pvY + 48; // below the panel header
    }

    void render(GuiGraphics g, int mx, int my) {
        Font font = font();
        UiTheme.panel(g, s.pvX, s.pvY, s.pvW, s.pvH, 0xE0101317);
        List<Presets.Preset> list = Presets.all();
        String title = Component.translatable("ui.zalvira.presets.title",
                list.size(), Presets.MAX_PRESETS).getString();
        g.drawString(font, UiTheme.ellipsize(font, title, s.pvW - 34),
                s.pvX + 8, s.pvY + 8, 0xFFE6C473, false);

        int top = rowsTop();
        int bottom = s.pvY + s.pvH - 6;
        // Scroll range is content height minus visible height, floored at zero; e.g. 10 rows (180
        // px) in a 100 px list area give a maximum of 80.
        int max = Math.max(0, list.size() * ROW_H - (bottom - top));
        scroll = Mth.clamp(scroll, 0, max);

        // With no presets, the wrapped hint is centred line by line and no scissor is opened.
        if (list.isEmpty()) {
            int y = top + 20;
            for (FormattedCharSequence line : font.split(
                    Component.translatable("ui.zalvira.presets.empty"), s.pvW - 24)) {
                g.drawString(font, line, s.pvX + (s.pvW - font.width(line)) / 2,
                        y, 0xFF9BA1AB, false);
                y += 10;
            }
            return;
        }

        // The scissor clips rows that are partly scrolled out, while the check below skips rows
        // that are wholly outside.
        g.enableScissor(s.pvX + 1, top, s.pvX + s.pvW - 1, bottom);
        int y = top - (int) scroll;
        for (Presets.Preset p : list) {
            if (y + ROW_H >= top && y <= bottom) {
                // Hover also needs the pointer inside the list band, so a clipped row part never
                // highlights.
                boolean hover = PrefabCatalogueScreen.inRect(mx, my, s.pvX + 4, y, s.pvW - 8, ROW_H - 2)
                        && my >= top && my < bottom;
                g.fill(s.pvX + 4, y, s.pvX + s.pvW - 4, y + ROW_H - 2,
                        hover ? 0x30FFFFFF : 0x18FFFFFF);
                HouseConfig config = p.config();
                // A design that fails to decode gets a grey accent and a red name; an outdated one
                // gets an amber name and a " *" suffix.
                int accent = config == null ? 0x888888 : config.style.accent;
                g.fill(s.pvX + 4, y, s.pvX + 6, y + ROW_H - 2, UiTheme.withAlpha(accent, 255));

                int[] bx = buttons();
                String name = UiTheme.ellipsize(font, p.name()
                        + (p.outdated() ? " *" : ""), bx[0] - s.pvX - 14);
                g.drawString(font, name, s.pvX + 10, y + 5,
                        config == null ? 0xFFF07474
                                : p.outdated() ? 0xFFE8C77A : 0xFFEDEBE6, false);
                drawMini(g, bx[0], y + 1, "ui.zalvira.presets.load", mx, my, false);
                drawMini(g, bx[1], y + 1, "ui.zalvira.presets.rename", mx, my, false);
                // Once armed, the delete button switches to the confirm label and the red danger
                // colours.
                drawMini(g, bx[2], y + 1, p.name().equals(confirmDelete)
                        ? "ui.zalvira.presets.confirm_delete"
                        : "ui.zalvira.presets.delete", mx, my,
                        p.name().equals(confirmDelete));
            }
            y += ROW_H;
        }
        g.disableScissor();
    }

    /** The right-aligned three-button strip: {load, rename, delete}. */
    private int[] buttons() {
        int w = miniW();
        int right = s.pvX + s.pvW - 8;
        // Buttons sit flush right with 2-pixel gaps; with w = 40 they start at right - 124, right
        // - 82 and right - 40.
        return new int[] {right - 3 * w - 4, right - 2 * w - 2, right - w};
    }

    /** A mini button is wide enough for its widest label. */
    private int miniW() {
        int w = 0;
        // Measuring every label, the confirm one included, keeps the width fixed when the delete
        // button changes its text.
        for (String key : new String[] {"load", "rename", "delete", "confirm_delete"}) {
            w = Math.max(w, font().width(Component.translatable(
                    "ui.zalvira.presets." + key)));
        }
        return w + 8;
    }

    private void drawMini(GuiGraphics g, int x, int y, String key, int mx, int my, boolean danger) {
        int w = miniW(), h = 14;
        boolean hover = PrefabCatalogueScreen.inRect(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, danger ? (hover ? 0xF0B04848 : 0xD0903838)
                : (hover ? 0xE02A303A : 0xC01E232B));
        UiTheme.outline(g, x, y, w, h, hover ? 0x48FFFFFF : 0x27FFFFFF);
        Component text = Component.translatable(key);
        g.drawString(font(), text, x + (w - font().width(text)) / 2, y + 3, 0xFFEDEBE6, false);
    }

    /** Row buttons: load / rename / delete. A plain click on the row copies its
     * name into the name field. */
    boolean click(double mx, double my) {
        List<Presets.Preset> list = Presets.all();
        int top = rowsTop(), bottom = s.pvY + s.pvH - 6;
        // Clicks above or below the visible list are ignored, so rows scrolled out of view cannot
        // be hit.
        if (my < top || my >= bottom) return false;
        int y = top - (int) scroll;
        int[] bx = buttons();
        int w = miniW();
        for (Presets.Preset p : list) {
            // Hit rectangles match drawMini: y + 1, the shared width and 14 pixels tall.
            if (my >= y && my < y + ROW_H - 2) {
                if (PrefabCatalogueScreen.inRect(mx, my, bx[0], y + 1, w, 14)) {
                    s.loadPreset(p);
                } else if (PrefabCatalogueScreen.inRect(mx, my, bx[1], y + 1, w, 14)) {
                    rename(p);
                } else if (PrefabCatalogueScreen.inRect(mx, my, bx[2], y + 1, w, 14)) {
                    delete(p);
                } else {
                    // Any other click on the row copies its name into the field and disarms a
                    // pending delete.
                    s.presetName.setValue(p.name());
                    confirmDelete = null;
                }
                return true;
            }
            y += ROW_H;
        }
        return false;
    }

    private void rename(Presets.Preset p) {
        // The new name comes from the name field, cleaned the same way Presets stores names; a
        // name that differs only by case counts as no new name.
        String to = Presets.clean(s.presetName.getValue());
        // Tell the user why nothing happened when there is no new name.
        if (to.isEmpty() || to.equalsIgnoreCase(p.name())) {
            s.notice(Component.translatable("ui.zalvira.presets.rename_hint"), true);
            return;
        }
        // Any false from Presets.rename is reported as the name being taken.
        if (Presets.rename(p.name(), to)) {
            s.notice(Component.translatable("ui.zalvira.presets.renamed", p.name(), to), false);
        } else {
            s.notice(Component.translatable("ui.zalvira.presets.name_taken", to), true);
        }
    }

    void delete(Presets.Preset p) {
        // The first click only arms this preset by exact name; a click on another preset's delete
        // button re-arms that one instead.
        if (!p.name().equals(confirmDelete)) {
            confirmDelete = p.name();
            return;
        }
        Presets.delete(p.name());
        confirmDelete = null;
        s.notice(Component.translatable("ui.zalvira.presets.deleted", p.name()), false);
    }
}
