/*
 * Lets the player choose an annex and previews it before placement is handed to the expansion
 * controller. The choice is held in kind, room, size, floors and seed. Any change clears every
 * widget and runs init again, so labels and the floor row always match the state. spec() turns the
 * state into an AnnexSpec. GeneratedHouses.annex(spec) gives a future that tick and render poll
 * without blocking: a spinner shows until it is done, a message if the result is not buildable,
 * otherwise a rotating mesh. The static tab strip and header are shared with FixtureScreen, which
 * can hand control back here.
 */
package com.zalvira.client.gui;

import com.zalvira.client.placement.ExpansionController;
import com.zalvira.client.render.GuiStructureRenderer;
import com.zalvira.expansion.ExpansionService;
import com.zalvira.gen.proc.AnnexSpec;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.RoomType;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.gen.proc.Styles;
import com.zalvira.network.ExpandInfoPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The builder's hammer's panel: pick the kind, room, size and floors of an annex, with a rotating
 * preview of the generated structure, or a message when it cannot be built.
 */
public class ExpandScreen extends Screen {
    /**
     * Panel size in pixels; the tab strip sits TABS_Y below the top.
     */
    static final int W = 360, H = 214;
    static final int TABS_Y = 34;

    private final ExpandInfoPacket info;
    private final StyleId style;
    /**
     * The house's decoded design, or null when the packet carries none or it fails to decode.
     */
    @Nullable private final HouseConfig design;

    private AnnexSpec.Kind kind = AnnexSpec.Kind.WING;
    private RoomType room;
    private AnnexSpec.Size size = AnnexSpec.Size.MEDIUM;
    /**
     * Only towers use this; spec() gives every wing one storey.
     */
    private int floors = 3;
    /**
     * Generator seed, kept to its low 24 bits wherever it is set.
     */
    private long seed;
    /**
     * Preview rotation in degrees, advanced 0.6 per tick.
     */
    private float yaw = 35f;

    private int px, py;
    private FlatButton go, sizeBack, sizeLabel, sizeNext;

    public ExpandScreen(ExpandInfoPacket info, @Nullable AnnexSpec previous) {
        super(Component.translatable("ui.zalvira.expand.title"));
        this.info = info;
        HouseConfig cfg = null;
        // An empty design means no design; one that throws IllegalArgumentException is ignored,
        // and the style then comes from the house id.
        if (!info.design().isEmpty()) {
            try {
                cfg = HouseConfig.decode(info.design());
            } catch (IllegalArgumentException ignored) {
            }
        }
        this.design = cfg;
        StyleId s = cfg != null ? cfg.style : StyleId.byKey(info.houseId());
        // Fallback when neither the design nor the house id yields a style.
        this.style = s != null ? s : StyleId.MEDIEVAL_MANOR;
        // The multiply binds tighter than the xor, so the annex count times the constant is mixed
        // into the house UUID's low bits, then masked to 24 bits. Each further annex of a house
        // starts with a different look.
        seed = (info.house().getLeastSignificantBits() ^ info.annexes() * 0x9E3779B97F4A7C15L) & 0xFFFFFFL;
        // A previous choice, seed included, is restored only if it was made for this same style.
        if (previous != null && previous.style() == style) {
            kind = previous.kind();
            room = previous.room();
            size = previous.size();
            floors = previous.floors();
            seed = previous.seed();
        }
        // Makes sure the room is one the current kind offers, falling back to STORAGE if none are
        // offered.
        if (room == null || !rooms().contains(room)) room = rooms().isEmpty() ? RoomType.STORAGE : rooms().get(0);
    }

    private List<RoomType> rooms() {
        List<RoomType> out = kind == AnnexSpec.Kind.TOWER ? AnnexSpec.towerRooms(style) : AnnexSpec.wingRooms(style);
        // A designed house without a magic room gets no magic annex either:
                if (design != null && !design.rooms.contains(RoomType.MAGIC)) out.remove(RoomType.MAGIC);
        return out;
    }

    private AnnexSpec spec() {
        // Wings always get a single storey whatever floors holds.
        int f = kind == AnnexSpec.Kind.TOWER ? floors : 1;
        return design != null ? AnnexSpec.forHouse(design, kind, room, size, f, seed)
                : AnnexSpec.forStyle(style, kind, room, size, f, seed);
    }

    private boolean full() {
        // Full once the count reaches the cap; the same test appears in drawHeader.
        return info.annexes() >= info.maxAnnexes();
    }

    private Component roomName(RoomType t) {
        return Component.translatable("room.zalvira."
                + Styles.get(style).label(t));
    }

    @Override
    protected void init() {
        px = (width - W) / 2;
        py = (height - H) / 2;
        // The left column is 176 wide; the room row sits 34 below the tab strip.
        int x = px + 12, y = py + 34 + 34, cw = 176;

        for (FlatButton b : tabs(this, px, py, kind.name(), info)) addRenderableWidget(b);

        addRenderableWidget(new FlatButton(x, y, 16, 16, Component.literal("<"), () -> cycleRoom(-1)));
        // The wide middle button also steps forward, like ">".
        addRenderableWidget(new FlatButton(x + 20, y, cw - 40, 16, roomName(room), () -> cycleRoom(1)));
        addRenderableWidget(new FlatButton(x + cw - 16, y, 16, 16, Component.literal(">"), () -> cycleRoom(1)));

        y += 32;
        sizeBack = addRenderableWidget(new FlatButton(x, y, 16, 16, Component.literal("<"), () -> cycleSize(-1)));
        sizeLabel = addRenderableWidget(new FlatButton(x + 20, y, cw - 40, 16,
                com.zalvira.client.gui.CustomiseScreen.tierText("size", size), () -> cycleSize(1))
                .tooltip(Component.translatable("ui.zalvira.expand.size.tooltip")));
        sizeNext = addRenderableWidget(new FlatButton(x + cw - 16, y, 16, 16, Component.literal(">"), () -> cycleSize(1)));

        // The three floor buttons (2, 3, 4) split the column: (176 - 8) / 3 = 56 pixels each.
        int third = (cw - 8) / 3;
        if (kind == AnnexSpec.Kind.TOWER) {
            y += 32;
            for (int f = 2; f <= 4; f++) {
                // Copied because the lambda needs an effectively final value.
                int ff = f;
                FlatButton b = new FlatButton(x + (f - 2) * (third + 4), y, third, 16,
                        Component.literal(Integer.toString(f)), () -> { floors = ff; rebuild(); });
                b.setSelected(floors == f);
                addRenderableWidget(b);
            }
        }

        int by = py + H - 26;
        addRenderableWidget(new FlatButton(x, by, 60, 18, Component.translatable("gui.cancel"), this::onClose));
        addRenderableWidget(new FlatButton(x + 64, by, 72, 18,
                Component.translatable("ui.zalvira.expand.new_look"),
                () -> { seed = (seed * 0x5DEECE66DL + 11) & 0xFFFFFFL; rebuild(); })
                .tooltip(Component.translatable("ui.zalvira.expand.reroll")));
        go = new FlatButton(px + W - 12 - 124, by, 124, 18,
                Component.translatable("ui.zalvira.expand.choose"), this::choose)
                .accent(style.accent);
        addRenderableWidget(go);

        // Prefetch + readout refresh for the button tooltip:
        AnnexSpec a = spec();
        // Starts generation for the current spec early so the future is likely ready by the next
        // poll; the result is not used here.
        com.zalvira.structure.GeneratedHouses.annex(a);
        updateGo();
    }

    // The tab strip, shared with the fixture page.
    static List<FlatButton> tabs(Screen screen, int px, int py, String selected, ExpandInfoPacket info) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        List<FlatButton> out = new ArrayList<>();
        // Three tabs across the panel: (360 - 32) / 3 = 109 pixels each.
        int tw = (W - 24 - 8) / 3;
        String[] keys = {"WING", "TOWER", "MODS"};
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            Component label = k.equals("MODS")
                    ? Component.translatable("fixture.zalvira.open")
                    : Component.translatable("ui.zalvira.expand.kind."
                    + k.toLowerCase(Locale.ROOT));
            // Clicking the selected tab does nothing. MODS opens FixtureScreen over the current
            // screen. A kind tab switches kind in place, or, from a FixtureScreen whose parent is
            // an ExpandScreen, returns to that parent first.
            FlatButton b = new FlatButton(px + 12 + i * (tw + 4), py + 34, tw, 18, label, () -> {
                if (k.equals(selected)) return;
                if (k.equals("MODS")) mc.setScreen(new FixtureScreen(info, screen));
                else if (screen instanceof ExpandScreen e) e.showKind(AnnexSpec.Kind.valueOf(k));
                else if (screen instanceof FixtureScreen f && f.parent() instanceof ExpandScreen e) {
                    mc.setScreen(e);
                    e.showKind(AnnexSpec.Kind.valueOf(k));
                }
            });
            if (k.equals("MODS")) b.tooltip(Component.translatable("fixture.zalvira.open.tooltip"));
            b.setSelected(k.equals(selected));
            out.add(b);
        }
        return out;
    }

    // The header shared by the expansion panels: the annex count and the name of the house's style.
    static void drawHeader(GuiGraphics g, net.minecraft.client.gui.Font font, int px, int py,
                                   StyleId style, ExpandInfoPacket info) {
        int x = px + 12, right = px + W - 12;
        // The count is drawn in red once the cap is reached.
        boolean full = info.annexes() >= info.maxAnnexes();
        Component count = Component.translatable("ui.zalvira.expand.count", info.annexes(), info.maxAnnexes());
        int cx = right - font.width(count);
        g.drawString(font, count, cx, py + 9, full ? 0xFFF07474 : 0xFF9BA1AB, false);
        String title = UiTheme.ellipsize(font,
                Component.translatable("item.zalvira.builders_hammer").getString(), cx - x - 8);
        g.drawString(font, title, x, py + 9, 0xFFE6C473, false);
        String house = Component.translatable("prefab.zalvira."
                + style.key + ".name").getString();
        g.drawString(font, UiTheme.ellipsize(font, house, right - x), x, py + 21, 0xFFEDEBE6, false);
    }

    void showKind(AnnexSpec.Kind k) {
        kind = k;
        // The current room is kept if the new kind also offers it.
        if (!rooms().contains(room)) room = rooms().get(0);
        rebuild();
    }

    private void updateGo() {
        // Polled every tick, so the button enables as soon as generation finishes.
        var g = generated();
        go.active = !full() && g != null && g.ok();
        // The tooltip says why the button is disabled, or what it will add:
        go.tip(full()
                ? Component.translatable("expand.zalvira.limit", info.maxAnnexes())
                : g == null ? Component.translatable("ui.zalvira.place.wait")
                : !g.ok() ? Component.translatable("ui.zalvira.expand.not_buildable")
                : Component.translatable("ui.zalvira.expand.hint", ExpansionService.annexName(spec())));
    }

    private void rebuild() {
        // Every widget is recreated from the state, since labels, selection and the floor row
        // depend on it.
        clearWidgets();
        init();
    }

    private void cycleRoom(int dir) {
        List<RoomType> list = rooms();
        int i = list.indexOf(room);
        // floorMod wraps both ways: from index 0 with dir -1 and 5 rooms, it lands on 4.
        room = list.get(Math.floorMod(i + dir, list.size()));
        rebuild();
    }

    private void cycleSize(int dir) {
        var all = AnnexSpec.Size.values();
        // Same wrap-around over all sizes.
        size = all[Math.floorMod(size.ordinal() + dir, all.length)];
        rebuild();
    }

    private void choose() {
        var g = generated();
        // Checked again here, since debugChoose reaches this without going through the button.
        if (full() || g == null || !g.ok()) return;
        AnnexSpec s = spec();
        // The spec is captured before the screen closes and placement starts.
        onClose();
        ExpansionController.begin(info, s);
    }

    @Nullable
    private com.zalvira.structure.GeneratedHouses.Generated generated() {
        var f = com.zalvira.structure.GeneratedHouses.annex(spec());
        // Never blocks: the result is taken only once it is done without failure. A failed
        // generation therefore reads as still waiting.
        return f.isDone() && !f.isCompletedExceptionally() ? f.join() : null;
    }

    @Override
    public void tick() {
        // render adds partialTick times the same 0.6 so the rotation stays smooth between ticks.
        yaw += 0.6f;
        updateGo();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        UiTheme.panel(g, px, py, W, H, 0xD0161A21);
        g.fill(px, py, px + W, py + 2, UiTheme.withAlpha(style.accent, 224));

        int x = px + 12;
        drawHeader(g, font, px, py, style, info);

        g.drawString(font, Component.translatable("ui.zalvira.expand.room"), x, py + 34 + 24, 0xFF9BA1AB, false);
        g.drawString(font, Component.translatable("ui.zalvira.expand.size"), x, py + 34 + 56, 0xFF9BA1AB, false);
        if (kind == AnnexSpec.Kind.TOWER) {
            g.drawString(font, Component.translatable("ui.zalvira.expand.floors"), x, py + 34 + 88, 0xFF9BA1AB, false);
        }

        int vx = px + 200, vy = py + 34 + 24, vw = 148, vh = 110;
        UiTheme.panel(g, vx, vy, vw, vh, 0xE01D222B);
        var gen = generated();
        if (gen == null) {
            com.zalvira.client.gui.PrefabCatalogueScreen.drawSpinner(g, vx + vw / 2, vy + vh / 2,
                    UiTheme.withAlpha(style.accent, 224));
        } else if (!gen.ok()) {
                        Component msg = Component.translatable("ui.zalvira.expand.not_buildable");
            int ty = vy + vh / 2 - 8;
            for (var line : font.split(msg, vw - 12)) {
                g.drawString(font, line, vx + 6, ty, 0xFFF07474, false);
                ty += 10;
            }
        } else {
            var s = gen.structure();
            // The mesh may still be building and come back null; the spinner is shown then.
            var mesh = com.zalvira.client.render.MeshManager.get(s, 0, s.sizeY - 1, true);
            if (mesh != null) {
                // Half the diagonal of the bounding box; a 10 by 6 by 8 structure gives sqrt(200)
                // * 0.5, about 7.07.
                float radius = (float) Math.sqrt(s.sizeX * s.sizeX + s.sizeZ * s.sizeZ + s.sizeY * s.sizeY) * 0.5f;
                GuiStructureRenderer.render(g, s, mesh, vx + 1, vy + 1, vw - 2, vh - 2,
                        yaw + partialTick * 0.6f, 25f, 1f, 0f, s.sizeY * 0.5f, radius, true);
            } else {
                com.zalvira.client.gui.PrefabCatalogueScreen.drawSpinner(g, vx + vw / 2, vy + vh / 2,
                        UiTheme.withAlpha(style.accent, 224));
            }
            // Width, depth and storeys come from the spec, not from the generated structure.
            Component dims = Component.translatable("ui.zalvira.expand.dims",
                    UiTheme.blocks(spec().width(), spec().depth()),
                    Component.translatable("ui.zalvira.summary.floors", spec().storeys()));
            g.drawString(font, UiTheme.ellipsize(font, dims.getString(), vw), vx, vy + vh + 4, 0xFF9BA1AB, false);
        }

        // Above the buttons: the limit warning when full, otherwise the annex name.
        if (full()) {
            Component msg = Component.translatable("expand.zalvira.limit", info.maxAnnexes());
            g.drawString(font, UiTheme.ellipsize(font, msg.getString(), 176), x, py + H - 38, 0xFFF07474, false);
        } else {
            g.drawString(font, UiTheme.ellipsize(font, ExpansionService.annexName(spec()).getString(), 176),
                    x, py + H - 38, 0xFF6B717B, false);
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    // --- debug hooks ---

    public void debugSet(AnnexSpec.Kind k, int roomIndex, AnnexSpec.Size s, int f) {
        kind = k;
        // The index is clamped to the last room the kind offers.
        room = rooms().get(Math.min(roomIndex, rooms().size() - 1));
        size = s;
        floors = f;
        rebuild();
    }

    public void debugClickSize(int which) {
        FlatButton b = which < 0 ? sizeBack : which > 0 ? sizeNext : sizeLabel;
        // Clicks the button's centre through the normal mouse path, so the button's own handler
        // runs.
        mouseClicked(b.getX() + b.getWidth() / 2d, b.getY() + b.getHeight() / 2d, 0);
    }

    public String debugSizeState() {
        // Label text, size constant and width×depth joined with "|", so label, state and spec can
        // be compared at once.
        return sizeLabel.getMessage().getString() + "|" + size + "|" + spec().width() + "x" + spec().depth();
    }

    public boolean debugBuildable() {
        var g = generated();
        return g != null && g.ok();
    }

    public boolean debugReady() {
        return generated() != null;
    }

    public void debugChoose() {
        choose();
    }

    /** Opens the fixture page on top of this screen. */
    public void debugFixtures() {
        minecraft.setScreen(new FixtureScreen(info, this));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
