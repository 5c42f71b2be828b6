/*
 * Lets the player browse house styles in two tabs (houses and cottages), with a scrolling card
 * list on the left, a draggable 3D preview in the middle and a scrolling info panel on the right.
 * From here a house can be placed, customised or opened as a surprise customisation. init lays out
 * the three columns and creates the buttons, and tick re-enables them each tick from the style's
 * readiness and the ALLOW_CUSTOM_HOUSES setting. render draws the panels, then the widgets, then
 * the card tooltip. The selected index, tab and rotation are kept in static fields so a reopened
 * screen resumes where it left off, while yaw, pitch, zoom and the interior view start fresh.
 * Meshes and thumbnails come from MeshManager and ThumbnailCache, and each draw path shows a
 * spinner until they exist.
 */
package com.zalvira.client.gui;

import com.zalvira.client.placement.Placeable;
import com.zalvira.client.placement.PlacementController;
import com.zalvira.client.render.GuiStructureRenderer;
import com.zalvira.client.render.MeshManager;
import com.zalvira.client.render.StructureMesh;
import com.zalvira.config.PrefabConfig;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.placement.PlacementMath;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Browser for the prefab house catalogue. */
public final class PrefabCatalogueScreen extends Screen {
    // View state that survives screen reopening.
    private static final float DEFAULT_YAW = 32f, DEFAULT_PITCH = 28f;
    /**
     * Index of the selected card in whichever tab was last shown; the constructor clamps it
     * against the current tab's list, since the two tabs can differ in length.
     */
    private static int lastSelected;
    private static boolean lastCottages;
    /**
     * Null until a rotation has been stored; while null, the constructor derives the rotation from
     * the player's facing instead.
     */
    private static @Nullable Rotation lastRotation;

    private int selected;
    private boolean cottages;
    private Rotation rotation;
    /**
     * Degrees the preview currently draws. animateRotation eases it toward rotation every frame,
     * so a turn animates instead of snapping.
     */
    private float shownRotation;
    private float yaw = DEFAULT_YAW, pitch = DEFAULT_PITCH, zoom = 1f;
    /**
     * Yaw offset fixed at construction and added to yaw when rendering the preview, so dragging
     * and resetView work relative to the player's viewpoint.
     */
    private final float viewBase;
    private boolean interior;
    /**
     * Index into the selected structure's levels. It is reset to the ground level when the
     * selection, tab or interior mode changes, and clamped wherever it is read.
     */
    private int levelIndex;
    private boolean dragging;
    private double infoScroll;
    /**
     * Height the info content had on the previous renderInfo pass; the next pass uses it to bound
     * infoScroll.
     */
    private int infoContentHeight;
    private double listScroll;

    // Layout (computed in init).
    private int listX, listY, listW, listH, cardH, cardGap;
    private int pvX, pvY, pvW, pvH;
    /**
     * infoBodyBottom is where the scrollable info text stops, 70 pixels above the panel bottom so
     * it clears the action buttons.
     */
    private int infoX, infoY, infoW, infoH, infoBodyBottom;

    // Widgets whose state is updated after creation.
    private FlatButton housesBtn, cottagesBtn, exteriorBtn, interiorBtn;
    private FlatButton levelPrevBtn, levelNextBtn;
    private FlatButton placeBtn, customiseBtn, surpriseBtn;

    /** Last edited config per style, kept while this screen lives. */
    private final Map<StyleEntry, HouseConfig> edited = new HashMap<>();
    /**
     * Style whose CustomiseScreen is open. remember stores edits under this key, so it is set
     * before that screen is shown.
     */
    private @Nullable StyleEntry customising;

    public PrefabCatalogueScreen() {
        super(Component.translatable("ui.zalvira.catalogue"));
        cottages = lastCottages;
        // lastSelected may come from a longer list, e.g. lastSelected 9 with 6 entries gives 5.
        selected = Mth.clamp(lastSelected, 0, entries().size() - 1);
        if (lastRotation != null) {
            rotation = lastRotation;
        } else {
            LocalPlayer p = Minecraft.getInstance().player;
            // The direction opposite the player's is handed to PlacementMath.rotationForFacing;
            // with no player the house is not rotated.
            rotation = p != null ? PlacementMath.rotationForFacing(p.getDirection().getOpposite())
                    : Rotation.NONE;
        }
        shownRotation = PlacementMath.degrees(rotation);
        // Default to the player's viewpoint, front toward you.
        LocalPlayer p = Minecraft.getInstance().player;
        // E.g. a player facing south (toYRot 0) gives a base of -180; with no player the base is
        // 0.
        viewBase = p == null ? 0f : p.getDirection().toYRot() - 180f;
        // Every style the library can show, both tabs included.
        ThumbnailCache.refresh();
        // prune receives a supplier that builds a new iterator over both concatenated lists each
        // time it is called; refresh runs first.
        ThumbnailCache.prune(() -> Stream.concat(
                        StyleEntry.ALL.stream(), StyleEntry.COTTAGES.stream())
                .iterator());
        pregenerate();
    }

    /**
     * Warms the generator cache for every procedural style of the current tab,
     * starting at the selected one.
     */
    private void pregenerate() {
        List<StyleEntry> list = entries();
        for (int i = 0; i < list.size(); i++) {
            // Starts at selected and wraps around, e.g. selected 3 of 5 visits 3, 4, 0, 1, 2, so
            // the visible style is requested first.
            StyleEntry e = list.get((selected + i) % list.size());
            // Called only to warm the cache; the returned value is discarded.
            if (e.signature() == null) e.generatedDefault();
        }
    }

    /** Remembers the rotation for the next time the screen opens. */
    static void rememberRotation(Rotation r) {
        // Lets other classes set the rotation that the next screen's constructor picks up instead
        // of the player's facing.
        lastRotation = r;
    }

    // --- model --------------------------------------------------------------

    private List<StyleEntry> entries() {
        // selected indexes into this list, so flipping cottages changes what entry() returns
        // without touching selected.
        return StyleEntry.list(cottages);
    }

    private StyleEntry entry() {
        return entries().get(selected);
    }

    /**
     * Returns null in the exterior view or for a structure without levels, which renderPreview
     * treats as the whole house. Otherwise levelIndex is clamped, e.g. index 4 with 3 levels gives
     * level 2.
     */
    private PrefabStructure.@Nullable Level currentLevel(PrefabStructure s) {
        if (!interior || s.levels.isEmpty()) return null;
        return s.levels.get(Mth.clamp(levelIndex, 0, s.levels.size() - 1));
    }

    /**
     * First level keyed "ground", or 0 when none matches or the list is empty.
     */
    private static int defaultLevelIndex(PrefabStructure s) {
        for (int i = 0; i < s.levels.size(); i++) {
            if (s.levels.get(i).key().equals("ground")) return i;
        }
        return 0;
    }

    // --- layout -------------------------------------------------------------

    @Override
    protected void init() {
        // Columns run list, preview, info, separated by the margin m below a 24-pixel header. E.g.
        // width 480: listW = 124, infoW = clamp(129) = 136, pvX = 136, infoX = 338, pvW = 196.
        int m = 6, top = 24, bottom = height - m;
        listW = Mth.clamp((int) (width * 0.26f), 124, 196);
        infoW = Mth.clamp((int) (width * 0.27f), 136, 214);
        listX = m;
        // The 20 pixels above the list hold the 16-pixel tab buttons.
        listY = top + 20;
        listH = bottom - listY;
        infoX = width - m - infoW;
        infoY = top;
        infoH = bottom - top;
        pvX = listX + listW + m;
        pvY = top;
        pvW = infoX - m - pvX;
        pvH = bottom - top;

        cardGap = 4;
        // Five cards and their four gaps fill the list height, limited to 30..62 pixels; e.g.
        // listH 200 gives (200 - 16) / 5 = 36.
        cardH = Mth.clamp((listH - 4 * cardGap) / 5, 30, 62);
        // Runs after cardH is known, because the scroll offset is measured in card heights.
        ensureVisible(selected);

        // Tabs.
        int tabW = listW / 2;
        // Each time init runs these fields are reassigned to the newly created buttons.
        housesBtn = addRenderableWidget(new FlatButton(listX, top, tabW, 16,
                Component.translatable("ui.zalvira.tab.houses"), () -> setCottages(false))
                .tooltip(Component.translatable("ui.zalvira.tab.houses.tooltip")));
        // The cottages tab takes the odd pixel, e.g. listW 125 gives tabs of 62 and 63.
        cottagesBtn = addRenderableWidget(new FlatButton(listX + tabW, top, listW - tabW, 16,
                Component.translatable("ui.zalvira.tab.cottages"), () -> setCottages(true))
                .tooltip(Component.translatable("ui.zalvira.tab.cottages.tooltip")));

        // Preview toolbar (rotation + zoom), bottom edge of the viewport.
        int by = pvY + pvH - 20;
        addRenderableWidget(new FlatButton(pvX + 4, by, 18, 16, Icon.ROTATE_LEFT,
                Component.translatable("ui.zalvira.rotate_left"), () -> rotateHouse(-1))
                .tooltip(Component.translatable("ui.zalvira.rotate_left")));
        addRenderableWidget(new FlatButton(pvX + 24, by, 18, 16, Icon.ROTATE_RIGHT,
                Component.translatable("ui.zalvira.rotate_right"), () -> rotateHouse(1))
                .tooltip(Component.translatable("ui.zalvira.rotate_right")));
        // Zoom out divides by the same 1.2 that zoom in multiplies by, so one of each restores the
        // zoom unless the clamp cut in.
        addRenderableWidget(new FlatButton(pvX + pvW - 62, by, 18, 16, Icon.MINUS,
                Component.translatable("ui.zalvira.zoom_out"), () -> zoomBy(1f / 1.2f))
                .tooltip(Component.translatable("ui.zalvira.zoom_out")));
        addRenderableWidget(new FlatButton(pvX + pvW - 42, by, 18, 16, Icon.PLUS,
                Component.translatable("ui.zalvira.zoom_in"), () -> zoomBy(1.2f))
                .tooltip(Component.translatable("ui.zalvira.zoom_in")));
        addRenderableWidget(new FlatButton(pvX + pvW - 22, by, 18, 16, Icon.RESET,
                Component.translatable("ui.zalvira.reset_view"), this::resetView)
                .tooltip(Component.translatable("ui.zalvira.reset_view")));

        // Exterior/interior floor-level strip, top edge.
        int segW = Math.min(56, (pvW - 12) / 2);
        // segW is at most 56 and otherwise half the preview width minus padding, so both segments
        // fit in narrow previews.
        exteriorBtn = addRenderableWidget(new FlatButton(pvX + 4, pvY + 4, segW, 16,
                Component.translatable("ui.zalvira.exterior"), () -> setInterior(false)));
        interiorBtn = addRenderableWidget(new FlatButton(pvX + 4 + segW, pvY + 4, segW, 16,
                Component.translatable("ui.zalvira.interior"), () -> setInterior(true)));
        // The level arrows sit below the segment pair, spanning its width; renderPreview centres
        // the level name between them.
        levelPrevBtn = addRenderableWidget(new FlatButton(pvX + 4, pvY + 23, 16, 14, Icon.DOWN,
                Component.translatable("ui.zalvira.level_down"), () -> changeLevel(-1))
                .tooltip(Component.translatable("ui.zalvira.level_down")));
        // pvX + 4 + segW * 2 - 16 right-aligns the up arrow with the interior button's right edge.
        levelNextBtn = addRenderableWidget(new FlatButton(pvX + 4 + segW * 2 - 16, pvY + 23, 16, 14, Icon.UP,
                Component.translatable("ui.zalvira.level_up"), () -> changeLevel(1))
                .tooltip(Component.translatable("ui.zalvira.level_up")));

        // Info panel actions, bottom-anchored.
        placeBtn = addRenderableWidget(new FlatButton(infoX + 6, infoY + infoH - 64, infoW - 12, 20,
                Component.translatable("ui.zalvira.place"), this::startPlacement).accent(0xE6C473));
        // Customise and surprise share the row with a 2-pixel gap: 6 + halfW + 2 + (infoW - 14 -
        // halfW) + 6 adds up to infoW.
        int halfW = (infoW - 14) / 2;
        customiseBtn = addRenderableWidget(new FlatButton(infoX + 6, infoY + infoH - 40, halfW, 16,
                Component.translatable("ui.zalvira.customise"), this::openCustomise)
                .tooltip(Component.translatable("ui.zalvira.customise.tooltip")));
        surpriseBtn = addRenderableWidget(new FlatButton(infoX + 8 + halfW, infoY + infoH - 40,
                infoW - 14 - halfW, 16, Component.translatable("ui.zalvira.surprise"), this::surprise)
                .tooltip(Component.translatable("ui.zalvira.surprise.tooltip")));
        addRenderableWidget(new FlatButton(infoX + 6, infoY + infoH - 21, infoW - 12, 16,
                Component.translatable("ui.zalvira.back"), this::onClose));
        // The place button's top is 64 above the bottom, so the text area ends 6 pixels above it.
        infoBodyBottom = infoY + infoH - 70;

        addRenderableWidget(new FlatButton(width - m - 16, 5, 16, 14, Icon.CLOSE,
                Component.translatable("ui.zalvira.close"), this::onClose)
                .tooltip(Component.translatable("ui.zalvira.close")));
        // The buttons are new, so their selected and visible flags must be brought in line with
        // the current state.
        updateToggleStates();
    }

    private void updateToggleStates() {
        // Before init runs the buttons are still null, so the state changes made from other
        // methods skip syncing.
        if (exteriorBtn == null) return;
        exteriorBtn.setSelected(!interior);
        interiorBtn.setSelected(interior);
        housesBtn.setSelected(!cottages);
        cottagesBtn.setSelected(cottages);
        levelPrevBtn.visible = interior;
        levelNextBtn.visible = interior;
        // While the structure is not yet available the level buttons keep their previous active
        // flags.
        PrefabStructure s = entry().structure();
        if (s != null) {
            levelPrevBtn.active = levelIndex > 0;
            // E.g. 3 levels: down is active at indexes 1 and 2, up at 0 and 1.
            levelNextBtn.active = levelIndex < s.levels.size() - 1;
        }
    }

    // --- list cards ---------------------------------------------------------

    private int cardTop(int i) {
        // E.g. cardH 36, gap 4, scroll 50: card 2 sits at listY + 80 - 50 = listY + 30.
        return listY + i * (cardH + cardGap) - (int) listScroll;
    }

    private int maxListScroll() {
        // Total card height minus the trailing gap minus the visible height, floored at 0; e.g. 8
        // cards of 36 with gap 4 in a 200-pixel list: 320 - 4 - 200 = 116.
        return Math.max(0, entries().size() * (cardH + cardGap) - cardGap - listH);
    }

    private void ensureVisible(int i) {
        // Scrolls only as far as needed: up until the card's top is at the list top, or down until
        // its bottom meets the list bottom; a card already in view leaves the scroll alone.
        int top = i * (cardH + cardGap);
        if (top < listScroll) listScroll = top;
        else if (top + cardH > listScroll + listH) listScroll = top + cardH - listH;
        listScroll = Mth.clamp(listScroll, 0, maxListScroll());
    }

    private void select(int index) {
        int n = entries().size();
        // Wraps both ways so arrow keys cycle, e.g. -1 with 6 entries gives 5 and 6 gives 0;
        // adding n undoes Java's negative remainder.
        index = ((index % n) + n) % n;
        // Reselecting the current card changes nothing and plays no click.
        if (index == selected) return;
        selected = index;
        lastSelected = index;
        infoScroll = 0;
        zoom = 1f;
        ensureVisible(index);
        PrefabStructure s = entry().structure();
        // With no structure yet levelIndex keeps its old value; currentLevel clamps it when it is
        // read.
        if (s != null) levelIndex = defaultLevelIndex(s);
        updateToggleStates();
        playClick();
    }

    private void setCottages(boolean value) {
        if (cottages == value) return;
        cottages = value;
        lastCottages = value;
        infoScroll = 0;
        zoom = 1f;
        // The new tab's styles are warmed, starting from the kept selected index.
        pregenerate();
        ensureVisible(selected);
        PrefabStructure s = entry().structure();
        if (s != null) levelIndex = defaultLevelIndex(s);
        updateToggleStates();
        playClick();
    }

    private void rotateHouse(int dir) {
        // Each call composes a quarter turn, so four presses in one direction return to the start.
        rotation = rotation.getRotated(dir > 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90);
        // Stored at once so a reopened screen resumes with this facing.
        lastRotation = rotation;
    }

    private void zoomBy(float f) {
        // Limited to 0.45..6; e.g. ten presses of 1.2 from 1 would give about 6.19, which the
        // clamp holds at 6.
        zoom = Mth.clamp(zoom * f, 0.45f, 6f);
    }

    /**
     * Only the camera is reset; the interior mode, level and house rotation stay.
     */
    private void resetView() {
        yaw = DEFAULT_YAW;
        pitch = DEFAULT_PITCH;
        zoom = 1f;
    }

    private void setInterior(boolean value) {
        if (interior == value) return;
        interior = value;
        PrefabStructure s = entry().structure();
        // Entering the interior starts at the ground level; leaving keeps levelIndex for the next
        // entry.
        if (value && s != null) levelIndex = defaultLevelIndex(s);
        zoom = 1f;
        updateToggleStates();
    }

    private void changeLevel(int delta) {
        PrefabStructure s = entry().structure();
        if (s == null || !interior) return;
        // Clamped to the structure's levels, so pressing past the top or bottom level leaves it
        // there.
        levelIndex = Mth.clamp(levelIndex + delta, 0, s.levels.size() - 1);
        updateToggleStates();
    }

    private void startPlacement() {
        Placeable p = entry().placeable();
        // Nothing happens when the entry offers no placeable.
        if (p == null) return;
        lastRotation = rotation;
        // The screen is closed before PlacementController.begin is called with the chosen
        // rotation.
        onClose();
        PlacementController.begin(p, rotation);
    }

    private void openCustomise() {
        lastRotation = rotation;
        var mc = minecraft;
        if (mc == null) return;
        customising = entry();
        // An earlier edit for this style is reopened from its copy; otherwise the style's default
        // config is used.
        HouseConfig kept = edited.get(customising);
        CustomiseScreen screen = new CustomiseScreen(this,
                kept != null ? kept.copy() : customising.defaultConfig(), rotation);
        // Changes are measured against the style's default config.
        screen.baseline(customising.defaultConfig());
        mc.setScreen(screen);
        // Called after setScreen, and only when an earlier edit was restored.
        if (kept != null) screen.changesKept();
    }

    /** Called back by {@link CustomiseScreen} to store the edited config of the style being customised. */
    void remember(HouseConfig config) {
        // Stores config.copy() under the style being customised; does nothing when customising is
        // null.
        if (customising != null) edited.put(customising, config.copy());
    }

    private void surprise() {
        lastRotation = rotation;
        var mc = minecraft;
        if (mc == null) return;
        customising = entry();
        // Unlike openCustomise this starts from the default config and ignores any kept edit.
        CustomiseScreen screen = new CustomiseScreen(this, entry().defaultConfig(), rotation);
        screen.baseline(entry().defaultConfig());
        mc.setScreen(screen);
        // Runs after setScreen; cottage entries ask for the cottage form.
        if (entry().cottage()) screen.surprise(HouseConfig.Form.COTTAGE);
        else screen.surprise();
    }

    private void playClick() {
        UiTheme.click(0.25f, 1.6f);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the catalogue.
        return false;
    }

    @Override
    public void tick() {
        StyleEntry e = entry();
        boolean ready = e.structure() != null;
        boolean customAllowed = PrefabConfig.get(PrefabConfig.ALLOW_CUSTOM_HOUSES, true);
        // Placing needs a ready structure and, for a style with no signature, custom houses
        // allowed; customise and surprise depend only on the setting.
        if (placeBtn != null) placeBtn.active = ready && (e.signature() != null || customAllowed);
        if (customiseBtn != null) {
            customiseBtn.active = customAllowed;
            customiseBtn.tip(Component.translatable(customAllowed
                    ? "ui.zalvira.customise.tooltip" : "ui.zalvira.custom_disabled"));
        }
        if (surpriseBtn != null) {
            surpriseBtn.active = customAllowed;
            surpriseBtn.tip(Component.translatable(customAllowed
                    ? "ui.zalvira.surprise.tooltip" : "ui.zalvira.custom_disabled"));
        }
        if (placeBtn != null) {
            // A disabled place button explains itself: the wait message while not ready, otherwise
            // the custom-houses gate.
            placeBtn.tip(placeBtn.active ? null : Component.translatable(ready
                    ? "ui.zalvira.custom_disabled" : "ui.zalvira.place.wait"));
        }
        // Running every tick enables the level buttons once a structure that was still loading
        // arrives.
        updateToggleStates();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dimmed world background is provided by renderTransparentBackground in render().
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        // Order matters: panels first, widgets over them, and the card tooltip last so nothing
        // covers it.
        g.fill(0, 0, width, height, 0xC00B0D11);
        // Smooth rotation turn: the model eases to its facing.
        animateRotation(partialTick);
        renderHeader(g);
        renderCards(g, mouseX, mouseY);
        renderPreview(g, mouseX, mouseY);
        renderInfo(g);
        super.render(g, mouseX, mouseY, partialTick);
        renderCardTooltip(g, mouseX, mouseY);
    }

    private void animateRotation(float partialTick) {
        float target = PlacementMath.degrees(rotation);
        float diff = Mth.wrapDegrees(target - shownRotation);
        // Moves a quarter of the shortest-way difference per frame and snaps within half a degree,
        // e.g. 0 to 90 gives 22.5, 39.4, 52.0 and so on; wrapDegrees makes 270 to 0 a +90 turn
        // rather than -270.
        shownRotation = Math.abs(diff) < 0.5f ? target : shownRotation + diff * 0.25f;
    }

    // --- header -------------------------------------------------------------

    private void renderHeader(GuiGraphics g) {
        Component title = Component.translatable("ui.zalvira.title");
        g.drawString(font, title, 8, 8, 0xFFE6C473, false);
        int tx = 8 + font.width(title) + 6;
        g.drawString(font, Component.translatable("ui.zalvira.subtitle"), tx, 8, 0xFF9BA1AB, false);
        Component hint = Component.translatable("ui.zalvira.hint.view");
        int hx = width - 30 - font.width(hint);
        // The hint is shown only when it fits with 12 pixels to spare right of the subtitle; the
        // 30 pixels on the right leave room for the close button.
        if (hx > tx + font.width(Component.translatable("ui.zalvira.subtitle")) + 12) {
            g.drawString(font, hint, hx, 8, 0xFF6B717B, false);
        }
        g.fill(6, 20, width - 6, 21, 0x26FFFFFF);
    }

    // --- list ---------------------------------------------------------------

    private void renderCards(GuiGraphics g, int mouseX, int mouseY) {
        List<StyleEntry> all = entries();
        // Clamped each frame because card height or list length can change after a resize or tab
        // switch.
        listScroll = Mth.clamp(listScroll, 0, maxListScroll());
        g.enableScissor(listX, listY, listX + listW, listY + listH);
        for (int i = 0; i < all.size(); i++) {
            StyleEntry e = all.get(i);
            int y = cardTop(i);
            // Cards wholly above or below the list area are skipped; the scissor clips the partly
            // visible ones.
            if (y + cardH < listY || y > listY + listH) continue;
            boolean sel = i == selected;
            // Hover also requires the pointer inside the list, so the clipped part of an edge card
            // does not highlight it.
            boolean hover = inRect(mouseX, mouseY, listX, y, listW, cardH)
                    && inRect(mouseX, mouseY, listX, listY, listW, listH);
            int bg = sel ? 0xE01D222B : hover ? 0xD01B2028 : 0xD0161A21;
            g.fill(listX, y, listX + listW, y + cardH, bg);
            UiTheme.outline(g, listX, y, listW, cardH,
                    sel ? UiTheme.withAlpha(e.accent(), 0xC0) : 0x26FFFFFF);
            g.fill(listX, y, listX + 3, y + cardH,
                    UiTheme.withAlpha(e.accent(), sel ? 0xFF : 0x70));

            // Thumbnail: a cached capture of the house, or a live render until one exists.
            int t = cardH - 8;
            int tx = listX + 7, ty = y + 4;
            g.fill(tx, ty, tx + t, ty + t, 0x50000000);
            PrefabStructure s = e.structure();
            // A capture sharp enough for the card's pixel size (or one that can
            // no longer be improved) is blitted; otherwise the house renders live.
            var thumb = ThumbnailCache.get(e);
            // E.g. t 28 at GUI scale 3 needs a capture of at least floor(84) * 0.8 = 67.2, so 68
            // pixels or more.
            boolean sharp = thumb != null
                    && (thumb.size() >= Math.floor(t * minecraft.getWindow().getGuiScale()) * 0.8
                        || ThumbnailCache.failed(e));
            // A mesh is requested only when the thumbnail is not sharp; it may come back null.
            StructureMesh mesh = sharp || s == null ? null
                    : MeshManager.get(s, s.groundY - 1, s.sizeY - 1, sel);
            if (sharp) {
                g.blit(thumb.texture(), tx, ty, t, t, 0, 0,
                        thumb.size(), thumb.size(), thumb.size(), thumb.size());
            } else if (mesh != null) {
                // Fixed thumbnail camera: yaw 35, pitch 28, zoom 1, no rotation, focus at 35% of
                // the height above ground.
                GuiStructureRenderer.render(g, s, mesh, tx, ty, t, t,
                        35f, 28f, 1f, 0f, s.groundY + s.heightAboveGround() * 0.35f,
                        exteriorRadius(s), false);
                // Capture only a card that lies fully inside the list area.
                if (y >= listY && y + cardH <= listY + listH
                        && !ThumbnailCache.failed(e)) {
                    // Pending GUI draws are flushed so the live render is on screen before capture
                    // runs.
                    g.flush();
                    ThumbnailCache.capture(e, tx, ty, t);
                }
            } else if (thumb != null) {
                // No mesh yet: fall back to the lower-resolution icon.
                g.blit(thumb.texture(), tx, ty, t, t, 0, 0,
                        thumb.size(), thumb.size(), thumb.size(), thumb.size());
            } else {
                drawSpinner(g, tx + t / 2, ty + t / 2, UiTheme.withAlpha(e.accent(), 0xC0));
            }

            int textX = tx + t + 6;
            int textW = listX + listW - textX - 4;
            // Tall cards fit a two-line title.
            int maxLines = cardH >= 44 ? 2 : 1;
            // Cards 44 or more pixels tall allow two name lines, shorter ones one.
            List<String> name = nameLines(e, textW, maxLines);
            int lineY = y + 5;
            for (String line : name) {
                g.drawString(font, line, textX, lineY, sel ? 0xFFEDEBE6 : 0xFFD6D8DC, false);
                lineY += 10;
            }
            // The size line is drawn only if it ends at least 2 pixels above the card bottom, e.g.
            // cardH 36 with one name line: 15 + 9 = 24 fits within 34.
            if (lineY + 9 <= y + cardH - 2) {
                // No structure yet means an empty size line.
                String meta = s == null ? ""
                        : Component.translatable("ui.zalvira.card_size",
                                        e.sizeName(), s.sizeX, s.sizeZ).getString();
                g.drawString(font, UiTheme.ellipsize(font, meta, textW),
                        textX, lineY + 1, 0xFF9BA1AB, false);
            }
        }
        g.disableScissor();
        int max = maxListScroll();
        if (max > 0) {
            // Thumb height is proportional to the visible share, at least 14; e.g. listH 200 and
            // max 116 give 40000 / 316 = 126; its top follows listScroll / max along the track.
            int barH = Math.max(14, listH * listH / (listH + max));
            int barY = listY + (int) ((listH - barH) * (listScroll / max));
            g.fill(listX + listW + 1, barY, listX + listW + 3, barY + barH, 0x60FFFFFF);
        }
    }

    /**
     * Tries the full name, then the short name when the full one needs more than max lines; if
     * that still overflows, keeps max - 1 lines and joins the rest into one ellipsized last line.
     * With max 1 everything is joined into that single line.
     */
    private List<String> nameLines(StyleEntry e, int w, int max) {
        List<String> lines = new ArrayList<>();
        for (var c : font.getSplitter().splitLines(e.name(), w, Style.EMPTY)) lines.add(c.getString());
        if (lines.size() > max) {
            // Too long for the slot: fall back to the short name.
            lines.clear();
            for (var c : font.getSplitter().splitLines(e.shortName(), w, Style.EMPTY)) lines.add(c.getString());
        }
        if (lines.size() <= max) return lines;
        List<String> out = new ArrayList<>(lines.subList(0, max - 1));
        out.add(UiTheme.ellipsize(font,
                String.join(" ", lines.subList(max - 1, lines.size())), w));
        return out;
    }

    private void renderCardTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Nothing shows unless the pointer is inside the list, and only the first card under it
        // gets a tooltip.
        if (!inRect(mouseX, mouseY, listX, listY, listW, listH)) return;
        for (int i = 0; i < entries().size(); i++) {
            int y = cardTop(i);
            if (!inRect(mouseX, mouseY, listX, y, listW, cardH)) continue;
            StyleEntry e = entries().get(i);
            PrefabStructure s = e.structure();
            List<Component> lines = new ArrayList<>();
            lines.add(e.name().copy().withStyle(st -> st.withColor(0xFFE6C473)));
            lines.add(e.styleText().copy().withStyle(st -> st.withColor(0xFF9BA1AB)));
            if (s != null) {
                lines.add(Component.translatable("ui.zalvira.size_line", e.sizeName())
                        .withStyle(st -> st.withColor(0xFF9BA1AB)));
                lines.add(Component.translatable("ui.zalvira.lot_line",
                                UiTheme.blocks(s.sizeX, s.sizeZ), UiTheme.blocks(s.heightAboveGround()))
                        .withStyle(st -> st.withColor(0xFF9BA1AB)));
            }
            lines.add(e.floors().copy().withStyle(st -> st.withColor(0xFF9BA1AB)));
            // Each 200-pixel chunk of the description is turned back into plain text, which drops
            // its styling.
            for (var chunk : font.split(e.description(), 200)) lines.add(Component.literal(asString(chunk)));
            List<Component> rooms = e.rooms();
            if (!rooms.isEmpty()) {
                StringBuilder key = new StringBuilder();
                // At most six rooms are named.
                for (int r = 0; r < Math.min(6, rooms.size()); r++) {
                    key.append(r == 0 ? "" : ", ").append(rooms.get(r).getString());
                }
                lines.add(Component.translatable("ui.zalvira.key_rooms", key.toString())
                        .withStyle(st -> st.withColor(0xB8C7A0)));
            }
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
    }

    // --- preview ------------------------------------------------------------

    private void renderPreview(GuiGraphics g, int mouseX, int mouseY) {
        UiTheme.panel(g, pvX, pvY, pvW, pvH, 0xB0101317);
        StyleEntry e = entry();
        PrefabStructure s = e.structure();
        // The interior view reserves 40 pixels at the top for the segments, arrows and level name,
        // the exterior 22; 24 at the bottom are left for the toolbar.
        int areaY = pvY + (interior ? 40 : 22);
        int areaH = pvY + pvH - 24 - areaY;
        if (s == null) {
            int cx = pvX + pvW / 2, cy = areaY + areaH / 2;
            // A missing structure for a style with a signature is shown as an error; one with no
            // signature is shown as still generating.
            if (e.signature() != null) {
                g.drawCenteredString(font, Component.translatable("ui.zalvira.missing"),
                        cx, cy, 0xFFF07474);
            } else {
                drawSpinner(g, cx, cy - 8, UiTheme.withAlpha(e.accent(), 0xE0));
                g.drawCenteredString(font, Component.translatable("ui.zalvira.generating"),
                        cx, cy + 6, 0xFF9BA1AB);
            }
            return;
        }
        PrefabStructure.Level level = currentLevel(s);
        // The exterior spans from one below ground to the top; a level spans from one below its
        // floor up to its cut height.
        int minY = level == null ? s.groundY - 1 : level.floorY() - 1;
        int maxY = level == null ? s.sizeY - 1 : level.cutY();
        StructureMesh mesh = MeshManager.get(s, minY, maxY, true);
        // Keep the exterior mesh warm while an interior section is shown, so
        // switching back to Exterior does not strand the viewport on a spinner.
        if (level != null) MeshManager.get(s, s.groundY - 1, s.sizeY - 1, false);
        if (mesh != null) {
            // The interior view centres 1.5 blocks above the floor and frames only the footprint
            // diagonal, e.g. a 12x16 lot gives radius 10.
            float focus = level == null ? s.groundY + s.heightAboveGround() * 0.35f : level.floorY() + 1.5f;
            float radius = level == null ? exteriorRadius(s)
                    : (float) Math.sqrt(s.sizeX * s.sizeX + s.sizeZ * s.sizeZ) * 0.5f;
            GuiStructureRenderer.render(g, s, mesh, pvX + 1, areaY, pvW - 2, areaH,
                    yaw + viewBase, pitch, zoom, shownRotation, focus, radius, true);
        } else {
            int cx = pvX + pvW / 2, cy = areaY + areaH / 2;
            drawSpinner(g, cx, cy - 8, UiTheme.withAlpha(e.accent(), 0xE0));
            // MeshManager.progress is turned into a whole percentage for the label.
            int pct = Math.round(MeshManager.progress(s, minY, maxY) * 100f);
            g.drawCenteredString(font,
                    Component.translatable("ui.zalvira.preparing", pct), cx, cy + 6,
                    0xFF9BA1AB);
        }

        if (interior && level != null) {
            Component name = levelName(level.key());
            // The level name is cut to fit between the arrows and centred in that span.
            int lx = levelPrevBtn.getX() + 20, rx = levelNextBtn.getX() - 4;
            String txt = font.plainSubstrByWidth(name.getString(), rx - lx);
            g.drawString(font, txt, lx + (rx - lx - font.width(txt)) / 2, pvY + 26,
                    0xFFEDEBE6, false);
        }
        Component facing = Component.translatable("ui.zalvira.facing",
                UiTheme.directionName(PlacementMath.facing(rotation)));
        int fy = pvY + pvH - 16;
        // Each hint is drawn only if it ends left of the zoom buttons, 68 pixels from the right
        // edge; the drag hint's position is computed after the facing text whether or not that
        // text was drawn.
        if (pvX + 48 + font.width(facing) < pvX + pvW - 68) {
            g.drawString(font, facing, pvX + 48, fy, 0xFFEDEBE6, false);
        }
        Component drag = Component.translatable("ui.zalvira.hint.drag");
        int dx = pvX + 48 + font.width(facing) + 10;
        if (dx + font.width(drag) < pvX + pvW - 68) {
            g.drawString(font, drag, dx, fy, 0xFF6B717B, false);
        }
    }

    /** Translated name for a level key like {@code floor_1} or {@code cellar}. */
    static Component levelName(String key) {
        // "floor_" and "tower_" are both 6 characters, so floor_2 becomes floor_n with "2"; other
        // keys map directly, e.g. cellar to ui.zalvira.level.cellar.
        if (key.startsWith("floor_")) {
            return Component.translatable("ui.zalvira.level.floor_n",
                    key.substring(6));
        }
        if (key.startsWith("tower_")) {
            return Component.translatable("ui.zalvira.level.tower_n",
                    key.substring(6));
        }
        return Component.translatable("ui.zalvira.level." + key);
    }

    // --- info panel ---------------------------------------------------------

    private void renderInfo(GuiGraphics g) {
        UiTheme.panel(g, infoX, infoY, infoW, infoH, 0xD0161A21);
        StyleEntry e = entry();
        PrefabStructure s = e.structure();
        g.fill(infoX, infoY, infoX + infoW, infoY + 2, UiTheme.withAlpha(e.accent(), 0xFF));

        int x = infoX + 8, w = infoW - 16;
        int top = infoY + 8, bottom = infoBodyBottom;
        // Uses the content height measured on the previous frame, and also clamps scroll changes
        // made by mouseScrolled.
        int maxScroll = Math.max(0, infoContentHeight - (bottom - top));
        infoScroll = Mth.clamp(infoScroll, 0, maxScroll);
        g.enableScissor(infoX + 1, top - 2, infoX + infoW - 1, bottom);
        int y = top - (int) infoScroll;
        int start = y;

        for (FormattedCharSequence line : font.split(e.name(), w)) {
            g.drawString(font, line, x, y, 0xFFE6C473, false);
            y += 10;
        }
        g.drawString(font, Component.translatable(e.cottage()
                        ? "ui.zalvira.cottage_tag" : "ui.zalvira.style_tag"),
                x, y, UiTheme.withAlpha(e.accent(), 0xE0), false);
        y += 12;
        List<String> desc = new ArrayList<>();
        for (var c : font.getSplitter().splitLines(e.description(), w, Style.EMPTY)) desc.add(c.getString());
        if (desc.size() > 4) {
            // Fold the overflow into a fourth line, truncated to the panel width.
            String last = UiTheme.ellipsize(font,
                    String.join(" ", desc.subList(3, desc.size())), w);
            desc = new ArrayList<>(desc.subList(0, 3));
            desc.add(last);
        }
        for (String line : desc) {
            g.drawString(font, line, x, y, 0xFF9BA1AB, false);
            y += 10;
        }
        y += 4;
        g.fill(x, y, x + w, y + 1, 0x26FFFFFF);
        y += 6;

        y = row(g, x, y, w, "ui.zalvira.label.style", e.styleText());
        y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.size", e.sizeName());
        if (s != null) {
            // Only styles without a signature show a building footprint, read from their generated
            // default result.
            GeneratedHouses.Generated gen = e.signature() == null ? e.generatedDefault() : null;
            if (gen != null) {
                y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.footprint",
                        UiTheme.blocks(gen.result().buildingW, gen.result().buildingD));
            }
            y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.lot",
                    UiTheme.blocks(s.sizeX, s.sizeZ));
            y = UiTheme.stat(g, font, x, y, w, "ui.zalvira.label.height",
                    UiTheme.blocks(s.heightAboveGround()));
        }
        y += 5;
        y = row(g, x, y, w, "ui.zalvira.label.floors", e.floors());
        List<Component> rooms = e.rooms();
        if (!rooms.isEmpty()) {
            g.drawString(font, Component.translatable("ui.zalvira.label.rooms"), x, y,
                    0xFF6B717B, false);
            y += 11;
            int colW = (w - 4) / 2;
            // Rooms split into two columns when each column is at least 58 pixels wide.
            boolean twoCols = colW >= 58;
            for (int i = 0; i < rooms.size(); i++) {
                int col = twoCols ? (i % 2) : 0;
                int cx = x + col * (colW + 4);
                g.fill(cx, y + 3, cx + 3, y + 6, UiTheme.withAlpha(e.accent(), 0xFF));
                String txt = font.plainSubstrByWidth(rooms.get(i).getString(),
                        (twoCols ? colW : w) - 6);
                g.drawString(font, txt, cx + 6, y, 0xFFEDEBE6, false);
                // Moves down after a right-column room, after the last room, or after every room
                // in one column; e.g. five rooms in two columns take three rows.
                if (!twoCols || col == 1 || i == rooms.size() - 1) y += 10;
            }
            y += 6;
        }
        y = row(g, x, y, w, "ui.zalvira.label.best_for", e.bestFor());

        g.disableScissor();
        // Measured from the scrolled start, so it is the full content height, used for next
        // frame's scroll limit.
        infoContentHeight = y - start;
        if (maxScroll > 0) {
            int trackH = bottom - top;
            // Thumb height is proportional to the visible share, at least 12 pixels.
            int barH = Math.max(12, trackH * trackH / Math.max(1, infoContentHeight));
            int barY = top + (int) ((trackH - barH) * (infoScroll / maxScroll));
            g.fill(infoX + infoW - 4, barY, infoX + infoW - 2, barY + barH, 0x60FFFFFF);
        }
    }

    /** Label + wrapped value block; returns the new y. */
    private int row(GuiGraphics g, int x, int y, int w, String labelKey, Component value) {
        g.drawString(font, Component.translatable(labelKey), x, y, 0xFF6B717B, false);
        y += 10;
        for (var line : font.split(value, w)) {
            g.drawString(font, line, x, y, 0xFFEDEBE6, false);
            y += 10;
        }
        // Each call adds 10 pixels for the label and per value line, plus a 5-pixel gap.
        return y + 5;
    }

    /** Loading spinner: a ring of dots with a marching bright segment. */
    static void drawSpinner(GuiGraphics g, int cx, int cy, int color) {
        // t advances every 90 ms; a dot's brightness follows (i - t) mod 8, so the brightest dot
        // moves one step each tick and alpha runs from 0x28 at phase 0 to 0xFF at phase 7.
        long t = System.currentTimeMillis() / 90L;
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            int px = cx + (int) Math.round(Math.cos(a) * 6);
            int py = cy + (int) Math.round(Math.sin(a) * 6);
            // The double remainder keeps the phase in 0..7 even though i - t is negative.
            int alpha = (int) (0x28 + 0xD7 * (((i - t) % 8 + 8) % 8) / 7.0);
            g.fill(px - 1, py - 1, px + 1, py + 1, UiTheme.withAlpha(color, alpha));
        }
    }

    /** Camera radius that frames the whole exterior, envelope included. */
    static float exteriorRadius(PrefabStructure s) {
        // Half the 3D diagonal of the lot and the height plus 2, e.g. a 12x16 lot 8 high: sqrt(144
        // + 256 + 100) = 22.36, radius 11.18.
        float h = s.heightAboveGround() + 2;
        return (float) Math.sqrt(s.sizeX * s.sizeX + s.sizeZ * s.sizeZ + h * h) * 0.5f;
    }

    private static String asString(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        // Right and bottom edges are exclusive, so adjacent cards never both match.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    // --- input --------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so buttons inside the preview do not start a drag.
        if (super.mouseClicked(mx, my, button)) return true;
        if (inRect(mx, my, listX, listY, listW, listH)) {
            for (int i = 0; i < entries().size(); i++) {
                // Only cards inside the list area can be clicked, matching the hover and tooltip
                // rules.
                if (inRect(mx, my, listX, cardTop(i), listW, cardH)) {
                    select(i);
                    return true;
                }
            }
        }
        // Any other click inside the preview starts a camera drag that lasts until release.
        if (inRect(mx, my, pvX, pvY, pvW, pvH)) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // 0.8 degrees of yaw per pixel across; pitch moves 0.6 per pixel and stays within -15
            // to 89.
            yaw += (float) dx * 0.8f;
            pitch = Mth.clamp(pitch + (float) dy * 0.6f, -15f, 89f);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared on any release, even one outside the preview.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double delta) {
        // Checked in order: the preview zooms by 1.12 per notch, the info panel scrolls 14 pixels
        // (clamped on the next render), and the list, including 4 pixels right of it for the
        // scrollbar, scrolls 0.6 of a card.
        if (inRect(mx, my, pvX, pvY, pvW, pvH)) {
            zoomBy(delta > 0 ? 1.12f : 1f / 1.12f);
            return true;
        }
        if (inRect(mx, my, infoX, infoY, infoW, infoH)) {
            infoScroll -= delta * 14;
            return true;
        }
        if (inRect(mx, my, listX, listY, listW + 4, listH)) {
            listScroll = Mth.clamp(listScroll - delta * (cardH + cardGap) * 0.6,
                    0, maxListScroll());
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, delta);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        switch (key) {
            case GLFW.GLFW_KEY_DOWN -> { select(selected + 1); return true; }
            case GLFW.GLFW_KEY_UP -> { select(selected - 1); return true; }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_R -> { rotateHouse(1); return true; }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_Q -> { rotateHouse(-1); return true; }
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> { zoomBy(1.2f); return true; }
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> { zoomBy(1f / 1.2f); return true; }
            case GLFW.GLFW_KEY_C -> {
                // Respect the gate the button shows; a disabled button ignores
                // its own hotkey.
                if (customiseBtn == null || customiseBtn.active) openCustomise();
                return true;
            }
            case GLFW.GLFW_KEY_I, GLFW.GLFW_KEY_TAB -> { setInterior(!interior); return true; }
            // Page up climbs a level and page down descends, as with the arrow buttons.
            case GLFW.GLFW_KEY_PAGE_UP -> { changeLevel(1); return true; }
            case GLFW.GLFW_KEY_PAGE_DOWN -> { changeLevel(-1); return true; }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Like the C key, Enter does nothing while the place button is disabled.
                if (placeBtn == null || placeBtn.active) startPlacement();
                return true;
            }
            // Unlisted keys, such as Escape, go to the base screen.
            default -> { return super.keyPressed(key, scan, mods); }
        }
    }

    // --- debug hooks --------------------------------------------------------

    public void debugCottages(boolean value) {
        // Debug hooks drive the same private paths as the buttons and keys.
        setCottages(value);
    }

    public void debugSelect(int index) {
        // select does nothing for the current index, but the camera is reset either way.
        select(index);
        resetView();
    }

    public void debugInterior(boolean value, int level) {
        setInterior(value);
        PrefabStructure s = entry().structure();
        // An explicit level, clamped to the structure, overrides the ground level that setInterior
        // chose.
        if (value && s != null) levelIndex = Mth.clamp(level, 0, s.levels.size() - 1);
        updateToggleStates();
    }

    public int debugLevelCount() {
        PrefabStructure s = entry().structure();
        // 0 while the structure is not yet available.
        return s == null ? 0 : s.levels.size();
    }

    public boolean debugReady() {
        return entry().structure() != null;
    }

    public void debugRotate() {
        rotateHouse(1);
        // Skips the easing so the preview shows the new facing at once.
        shownRotation = PlacementMath.degrees(rotation);
    }

    public void debugTurn(float degrees) {
        yaw += degrees;
    }

    public void debugView(float yaw, float pitch, float zoom) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.zoom = zoom;
    }

    public void debugPlace() {
        startPlacement();
    }

    public void debugSurprise() {
        surprise();
    }

    public void debugCustomise() {
        openCustomise();
    }
}
