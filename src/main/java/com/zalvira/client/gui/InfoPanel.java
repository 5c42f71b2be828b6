package com.zalvira.client.gui;

import com.zalvira.gen.proc.GenResult;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.prefab.GenMessages;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** InfoPanel — the right column of the customiser: live-build status, a timed notice,
 *  errors and foldable notes, then a summary of the house and foldable per-floor room
 *  lists. Pure rendering plus two pieces of owned state (scroll, folds); clicks land
 *  through {@link #click}. The summary shows for a valid house, or — while nothing has
 *  been generated for the design yet — for the last good house of the same style.
 */
final class InfoPanel {
    private final CustomiseScreen screen;

    double scroll;
    private int contentH;            // laid-out panel content height, for the scroll clamp
    /**
     * Floor 0 starts unfolded, and the notes start folded.
     */
    private final Set<Integer> openFloors = new HashSet<>(Set.of(0));
    private boolean notesOpen;
    // Per-frame fold hit-boxes: {x, y, w, h, id} — id Integer.MIN_VALUE = the notes fold.
    private final List<int[]> folds = new ArrayList<>();

    InfoPanel(CustomiseScreen screen) { this.screen = screen; }

    /** A fold header row: ▶/▼ + name + right-aligned count, registered as a hit-box.
     *  Returns the y after the header. */
    private int foldHeader(GuiGraphics g, Font font, int x, int y, int w, int id, boolean open,
                           String name, String right, int nameColor, int mx, int my) {
        // Hover also needs the pointer inside the scroll body, so rows scrolled out under the
        // scissor do not highlight.
        boolean hover = mx >= x - 2 && mx < x + w && my >= y - 1 && my < y + 10
                && my >= screen.infoY + 6 && my < screen.infoBodyBottom;
        if (hover) g.fill(x - 2, y - 1, x + w, y + 10, 0x18FFFFFF);
        g.drawString(font, open ? "▼" : "▶", x, y, 0xFF6B717B, false);
        g.drawString(font, UiTheme.ellipsize(font, name, w - 12 - font.width(right) - 4), x + 9, y,
                nameColor, false);
        g.drawString(font, right, x + w - font.width(right), y, 0xFF6B717B, false);
        folds.add(new int[]{x - 2, y - 1, w + 2, 11, id});
        return y + 11;
    }

    /** A click in the panel body: fold toggles. Returns whether it was ours. */
    boolean click(double mx, double my) {
        // Clicks outside the visible body are ignored, so hidden hit-boxes under the scissor
        // cannot toggle.
        if (my < screen.infoY + 6 || my >= screen.infoBodyBottom) return false;
        for (int[] f : folds) {
            if (mx >= f[0] && mx < f[0] + f[2] && my >= f[1] && my < f[1] + f[3]) {
                if (f[4] == Integer.MIN_VALUE) notesOpen = !notesOpen;
                else if (!openFloors.remove(f[4])) openFloors.add(f[4]);
                return true;
            }
        }
        return false;
    }

    /** The room plan's placement notes — rooms moved to another floor, and rooms left
     *  out — as two colored note boxes. Returns the y after the block. */
    private int planNotes(GuiGraphics g, Font font, GeneratedHouses.Generated cur, int x, int y, int w) {
        List<Component> moved = new ArrayList<>();
        List<Component> left = new ArrayList<>();
        for (GenResult.PlanNote n : cur.result().planNotes) {
            HouseConfig.PlanRoom pr = screen.planEditor.roomAtFlat(n.room());
            Component name = pr == null ? Component.literal("?") : PlanEditor.name(screen, pr);
            // A built floor of Integer.MIN_VALUE marks a room that was left out, not moved.
            if (n.built() == Integer.MIN_VALUE) {
                left.add(Component.translatable("ui.zalvira.plan.note.left_out", name));
            } else {
                moved.add(Component.translatable("ui.zalvira.plan.note.moved", name,
                        CustomiseScreen.floorName(n.asked()), CustomiseScreen.floorName(n.built())));
            }
        }
        y = noteBox(g, font, moved, x, y, w, 0x40241D10, 0xFF7A5A22, 0xFFF0C27A);
        y = noteBox(g, font, left, x, y, w, 0x40251212, 0xFF7A2F2F, 0xFFF2A3A3);
        return y;
    }

    /** A wrapped note box with a background and outline. No-op for an empty list. */
    private static int noteBox(GuiGraphics g, Font font, List<Component> bullets, int x, int y, int w,
                               int bg, int border, int color) {
        if (bullets.isEmpty()) return y;
        List<net.minecraft.util.FormattedCharSequence> lines = new ArrayList<>();
        for (Component c : bullets) lines.addAll(font.split(c, w - 6));
        int h = lines.size() * 10 + 5;
        g.fill(x, y, x + w, y + h, bg);
        UiTheme.outline(g, x, y, w, h, border);
        for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), x + 3, y + 3 + i * 10, color, false);
        return y + h + 3;
    }

    void render(GuiGraphics g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        UiTheme.panel(g, screen.infoX, screen.infoY, screen.infoW, screen.infoH, 0xD0161A21);
        g.fill(screen.infoX, screen.infoY, screen.infoX + screen.infoW, screen.infoY + 2,
                UiTheme.withAlpha(screen.config.style.accent, 0xFF));
        int x = screen.infoX + 8, w = screen.infoW - 16;
        // Scrollable body, clamped to the content height of the last frame.
        int y0 = screen.infoY + 8;
        int bodyBottom = screen.infoBodyBottom;
        // The clamp uses last frame's contentH, so a change in content settles one frame later;
        // max(0, …) keeps short content at scroll 0.
        int maxScroll = Math.max(0, contentH - (bodyBottom - y0));
        scroll = Mth.clamp(scroll, 0, maxScroll);
        g.enableScissor(screen.infoX + 1, y0 - 2, screen.infoX + screen.infoW - 1, bodyBottom);
        // The content is shifted up by the scroll; top records the unscrolled start, so y - top is
        // the height whatever the offset.
        int y = y0 - (int) scroll;
        int top = y;
        folds.clear();

        GeneratedHouses.Generated cur = screen.current();
        // Status row, then any timed notice.
        Component status;
        int statusColor;
        // A null current result while not busy also reads as generating, since nothing has come
        // back yet.
        if (screen.busy()) { status = Component.translatable("ui.zalvira.status.generating"); statusColor = 0xFF9BA1AB; }
        else if (cur != null && cur.ok()) { status = Component.translatable("ui.zalvira.status.ready"); statusColor = 0xFF7EE08A; }
        else if (cur != null) { status = Component.translatable("ui.zalvira.status.failed"); statusColor = 0xFFF07474; }
        else { status = Component.translatable("ui.zalvira.status.generating"); statusColor = 0xFF9BA1AB; }
        g.fill(x, y + 2, x + 5, y + 7, statusColor);
        g.drawString(font, status, x + 9, y, statusColor, false);
        y += 13;
        // The notice disappears on its own once Util.getMillis() passes noticeUntil; no timer
        // clears it.
        if (screen.notice != null && Util.getMillis() < screen.noticeUntil) {
            for (var line : font.split(screen.notice, w)) {
                g.drawString(font, line, x, y, screen.noticeBad ? 0xFFF3B0B0 : 0xFFB8E0B0, false);
                y += 10;
            }
            y += 3;
        }
        // Notes / errors (from last generation — should be empty when valid).
        GeneratedHouses.Generated info = cur;
        if (info != null) {
            for (GenResult.Msg el : info.result().errors) {
                for (var line : font.split(GenMessages.text(el), w)) {
                    g.drawString(font, line, x, y, 0xFFF3B0B0, false);
                    y += 10;
                }
                y += 2;
            }
            // Notes — foldable like the rooms list.
            int notes = info.result().warnings.size();
            if (notes > 0) {
                y = foldHeader(g, font, x, y, w, Integer.MIN_VALUE, notesOpen,
                        Component.translatable("ui.zalvira.summary.notes", notes).getString(),
                        "", 0xFFE8C77A, mx, my);
                if (notesOpen) {
                    for (GenResult.Msg wm : info.result().warnings) {
                        for (var line : font.split(GenMessages.text(wm), w - 8)) {
                            g.drawString(font, line, x + 8, y, 0xFFE8C77A, false);
                            y += 10;
                        }
                        y += 2;
                    }
                }
            }
        }

        // The structure block + room list show for a valid house, or — while nothing has
        // been generated for this design yet — for the last good house of the same style.
        GeneratedHouses.Generated sum = (cur != null && cur.ok()) ? cur
                : cur == null ? screen.lastGoodSameStyle() : null;
        if (sum != null && sum.structure() != null) {
            y += 2;
            g.fill(x, y, x + w, y + 1, 0x26FFFFFF);
            y += 5;
            GenResult ok = sum.result();
            PrefabStructure s = sum.structure();
            y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.size", CustomiseScreen.enumText("size", sum.config().size()));
            y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.footprint", UiTheme.blocks(ok.buildingW, ok.buildingD));
            y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.lot", UiTheme.blocks(s.sizeX, s.sizeZ));
            y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.height", UiTheme.blocks(s.heightAboveGround()));
            y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.floors",
                    Component.translatable(ok.basement ? "ui.zalvira.summary.floors_basement"
                            : "ui.zalvira.summary.floors", ok.floors));
            y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.mine",
                    ok.mine != null ? CustomiseScreen.mineText(ok.mine) : Component.translatable("ui.zalvira.mine.off"));
            y += 5;

            if (screen.config.plan != null) {
                // Room-Plan mode: no room list.
                g.disableScissor();
                contentH = y - top;
                scrollbar(g, y0, bodyBottom, maxScroll);
                return;
            }

            // Per-floor room lists — each floor foldable, with each room's name and size.
            java.util.TreeSet<Integer> floors = new java.util.TreeSet<>();
            int rooms = 0;
            for (GenResult.RoomInfo ri : ok.rooms) {
                // Circulation rooms are left out of both the count and the floor set, so a floor
                // holding only them gets no header.
                if (ri.circulation()) continue;
                floors.add(ri.floor());
                rooms++;
            }
            g.drawString(font, Component.translatable("ui.zalvira.summary.rooms", rooms), x, y,
                    0xFF6B717B, false);
            y += 11;
            // Floors are listed top floor first; fold ids are floor numbers and cannot clash with
            // the notes id, MIN_VALUE.
            for (int f : floors.descendingSet()) {
                int count = 0;
                for (GenResult.RoomInfo ri : ok.rooms) if (!ri.circulation() && ri.floor() == f) count++;
                boolean open = openFloors.contains(f);
                y = foldHeader(g, font, x, y, w, f, open, CustomiseScreen.floorName(f).getString(),
                        Integer.toString(count), UiTheme.withAlpha(screen.config.style.accent, 0xFF), mx, my);
                if (!open) continue;
                for (GenResult.RoomInfo ri : ok.rooms) {
                    if (ri.circulation() || ri.floor() != f) continue;
                    String size = ri.w() + "×" + ri.d();
                    String name = font.plainSubstrByWidth(RoomPlan.roomName(screen, ri),
                            w - 10 - font.width(size) - 4);
                    g.drawString(font, name, x + 6, y, 0xFFEDEBE6, false);
                    g.drawString(font, size, x + w - font.width(size), y, 0xFF6B717B, false);
                    y += 10;
                }
                y += 3;
            }
        }
        g.disableScissor();
        contentH = y - top;
        scrollbar(g, y0, bodyBottom, maxScroll);
    }

    /** Draws the scrollbar when the body overflows. */
    private void scrollbar(GuiGraphics g, int y0, int bodyBottom, int maxScroll) {
        // Scrollbar when the body overflows.
        if (maxScroll > 0) {
            int trackH = bodyBottom - y0;
            // The thumb is scaled to the visible share, with at least 12px. For example, a 100px
            // track with 250px of content gives a 40px thumb.
            int thumbH = Math.max(12, trackH * trackH / Math.max(1, contentH));
            int thumbY = y0 + (int) ((trackH - thumbH) * (scroll / maxScroll));
            g.fill(screen.infoX + screen.infoW - 4, thumbY,
                    screen.infoX + screen.infoW - 2, thumbY + thumbH, 0x60FFFFFF);
        }
    }
}
