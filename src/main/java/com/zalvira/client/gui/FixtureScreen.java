package com.zalvira.client.gui;

import com.zalvira.client.placement.FixtureController;
import com.zalvira.expansion.Fixtures;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.network.ExpandInfoPacket;
import com.zalvira.network.FixtureInfoPacket;
import com.zalvira.network.FixtureRequestPacket;
import com.zalvira.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** The MODS tab: a list of the mod's optional fixtures with an install / move button each.
 *  It installs nothing itself — placement is handed to the client-side
 *  {@link FixtureController}, which reopens this screen when done. The entries are requested
 *  from the server each time the screen is opened.
 */
public class FixtureScreen extends Screen {
    /**
     * Panel is a fixed 360×214, centred in init; BTN_W sits inside its right edge with a 12px
     * margin.
     */
    private static final int W = 360, H = 214;
    private static final int BTN_W = 72;

    private final ExpandInfoPacket info;
    private final Screen parent;
    private final StyleId style;
    /**
     * Stays null until onFixtures accepts a reply for this house; init and render both branch on
     * it, so a null list means "still checking", not "no fixtures".
     */
    @Nullable private List<FixtureInfoPacket.Entry> entries;   // null while the server's reply is pending
    private int px, py;

    public FixtureScreen(ExpandInfoPacket info, Screen parent) {
        super(Component.translatable("fixture.zalvira.title"));
        this.info = info;
        this.parent = parent;
        // The style comes from the encoded design when there is one, then from the house id, then
        // falls back to MEDIEVAL_MANOR, so the accent colour never ends up null.
        StyleId s = null;
        if (!info.design().isEmpty()) {
            // A design that fails to decode is treated like an empty one and falls through to the
            // house-id lookup.
            try { s = HouseConfig.decode(info.design()).style; } catch (IllegalArgumentException ignored) {}
        }
        if (s == null) s = StyleId.byKey(info.houseId());
        this.style = s != null ? s : StyleId.MEDIEVAL_MANOR;
        // Each new screen sends its own request, so the list is fresh every time the controller
        // reopens it.
        ModNetwork.sendToServer(new FixtureRequestPacket(info.house(), 0, "", 0, 0));
    }

    Screen parent() { return parent; }

    public void onFixtures(FixtureInfoPacket msg) {
        // Replies are matched by house, so a late answer for another house cannot fill this list.
        if (!msg.house().equals(info.house())) return;   // a stale reply for a different house
        entries = msg.entries();
        rebuild();
    }

    /**
     * Widgets depend on the entries, so the whole set is cleared and laid out again once they
     * arrive.
     */
    private void rebuild() { clearWidgets(); init(); }

    /** Width of the text column, which keeps the buttons clear of the text. */
    private int textW() { return 256; }

    /** How much vertical room one entry needs — its name row plus a wrapped detail line or two. */
    private int rowH(FixtureInfoPacket.Entry e) {
        List<String> lines = detailLines(e);
        // Example: two detail lines give 14 + 20 + 6 = 40px. init and render both step y by this,
        // which keeps buttons lined up with their rows.
        return 14 + lines.size() * 10 + 6;
    }

    private List<String> detailLines(FixtureInfoPacket.Entry e) {
        List<String> out = new ArrayList<>();
        for (FormattedText ft : font.getSplitter().splitLines(e.detail(), textW(), Style.EMPTY)) {
            out.add(ft.getString());
        }
        // At most two lines are kept. The second and third are joined and ellipsized, so rowH
        // never exceeds 40px and the full text is left to the tooltip.
        if (out.size() <= 2) return out;
        String second = out.get(1) + " " + out.get(2);
        return List.of(out.get(0), UiTheme.ellipsize(font, second, textW()));
    }

    @Override
    protected void init() {
        px = (width - W) / 2;
        py = (height - H) / 2;

        for (FlatButton b : ExpandScreen.tabs(this, px, py, "MODS", info)) addRenderableWidget(b);
        addRenderableWidget(new FlatButton(px + 12, py + H - 26, 60, 18,
                Component.translatable("gui.cancel"), () -> minecraft.setScreen(null)));

        // Until the reply arrives, only the tabs and Cancel exist.
        if (entries == null) return;   // waiting on the FixtureInfoPacket reply

        int y = py + 34 + 26;   // right below the tab row
        for (FixtureInfoPacket.Entry e : entries) {
            // An out-of-range state from the packet is clamped to the nearest valid ordinal
            // instead of throwing.
            var state = Fixtures.State.values()[Math.max(0, Math.min(Fixtures.State.values().length - 1, e.state()))];
            // Only available, materials-pending, or movable installed fixtures get a button; any
            // other row is text only.
            boolean canAct = state == Fixtures.State.AVAILABLE || state == Fixtures.State.MATERIALS
                    || (state == Fixtures.State.INSTALLED && e.movable());
            if (canAct) {
                boolean move = state == Fixtures.State.INSTALLED;
                FlatButton btn = new FlatButton(px + W - 12 - BTN_W, y + 2, BTN_W, 16,
                        Component.translatable(move ? "fixture.zalvira.move" : "fixture.zalvira.install"),
                        () -> start(e.kind(), move));
                // The accent marks the install action; the move button keeps the neutral look.
                if (!move) btn.accent(0xE6C473);
                addRenderableWidget(btn);
            }
            y += rowH(e);
        }
    }

    private void start(String kind, boolean move) {
        Minecraft mc = Minecraft.getInstance();
        // The screen must be closed before placement starts. The controller's callback builds a
        // new instance, which sends a fresh request.
        mc.setScreen(null);   // close us, then hand placement to the controller — which reopens
                              // a fresh copy of us once it is done
        FixtureController.begin(info, kind, move, () -> mc.setScreen(new FixtureScreen(info, parent)));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) { }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // renderBackground is a no-op, so the dimmed background is drawn here once, before the
        // panel.
        renderTransparentBackground(g);
        UiTheme.panel(g, px, py, W, H, 0xD0161A21);
        g.fill(px, py, px + W, py + 2, UiTheme.withAlpha(style.accent, 0xE0));
        ExpandScreen.drawHeader(g, font, px, py, style, info);

        int y = py + 34 + 26;
        if (entries == null) {
            PrefabCatalogueScreen.drawSpinner(g, px + W / 2, y + 40, 0xE0E6C473);
            g.drawCenteredString(font, Component.translatable("fixture.zalvira.checking"),
                    px + W / 2, y + 54, 0xFF9BA1AB);
        } else if (entries.isEmpty()) {
            int ty = y + 20;
            for (FormattedCharSequence line : font.split(Component.translatable("fixture.zalvira.none"), W - 24)) {
                g.drawString(font, line, px + 12, ty, 0xFF9BA1AB, false);
                ty += 10;
            }
        } else {
            Component hovered = null;
            for (FixtureInfoPacket.Entry e : entries) {
                int rh = rowH(e);
                int rowBg = 0x18FFFFFF;
                g.fill(px + 8, y, px + W - 8, y + rh - 3, rowBg);
                Component name = Component.translatable("fixture.zalvira.name." + e.kind());
                g.drawString(font, UiTheme.ellipsize(font, name.getString(), textW()),
                        px + 12, y + 4, 0xFFEDEBE6, false);
                // The detail text is grey only for installed or available fixtures; every other
                // state draws it in red.
                boolean good = e.state() == Fixtures.State.INSTALLED.ordinal()
                        || e.state() == Fixtures.State.AVAILABLE.ordinal();
                int color = good ? 0xFF9BA1AB : 0xFFE8A0A0;
                int dy = y + 15;
                for (String line : detailLines(e)) {
                    g.drawString(font, line, px + 12, dy, color, false);
                    dy += 10;
                }
                // Hover tooltip with the name and the full detail text
                if (mouseX >= px + 8 && mouseX < px + 12 + textW() && mouseY >= y && mouseY < y + rh - 3) {
                    hovered = Component.empty().append(name).append("\n").append(e.detail());
                }
                y += rh;
            }
            // Widgets render after the rows but before the tooltip, so the tooltip ends up on top;
            // the early return keeps them from rendering twice.
            super.render(g, mouseX, mouseY, partial);   // buttons before the tooltip, so it wins z-order
            if (hovered != null) g.renderTooltip(font, font.split(hovered, 220), mouseX, mouseY);
            return;
        }
        super.render(g, mouseX, mouseY, partial);
    }

    /** Esc — back to the screen we came from. */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }

    // ---- Test access ----
    @Nullable public List<FixtureInfoPacket.Entry> debugEntries() { return entries; }
    public void debugStart(String kind, boolean move) { start(kind, move); }
}
