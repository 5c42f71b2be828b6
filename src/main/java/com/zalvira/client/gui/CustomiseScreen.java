package com.zalvira.client.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalvira.client.placement.Placeable;
import com.zalvira.client.placement.PlacementController;
import com.zalvira.client.render.GuiStructureRenderer;
import com.zalvira.client.render.MeshManager;
import com.zalvira.compat.MagicMods;
import com.zalvira.compat.TomsStorage;
import com.zalvira.config.PrefabConfig;
import com.zalvira.gen.proc.Decoration;
import com.zalvira.gen.proc.Feature;
import com.zalvira.gen.proc.GenResult;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.Materials;
import com.zalvira.gen.proc.MineSpec;
import com.zalvira.gen.proc.PlanPresets;
import com.zalvira.gen.proc.RoomType;
import com.zalvira.gen.proc.Style;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.gen.proc.Styles;
import com.zalvira.placement.PlacementCost;
import com.zalvira.placement.PlacementMath;
import com.zalvira.prefab.GenMessages;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * Screen for designing one generated house: the category list on the left, the option rows
 * beside it, the preview in the middle, and the house information with the actions on the right.
 */
public final class CustomiseScreen extends Screen implements SettingRow.Host {
  private static final long DEBOUNCE_MS = 350;
  private static final float DEFAULT_YAW = 32, DEFAULT_PITCH = 28;

  /** What the preview area shows. */
  private enum View {
    EXTERIOR,
    INTERIOR,
    /** The rooms drawn from above, floor by floor. */
    PLAN,
    /** Only offered when the house has a mine; shows what is down there. */
    MINE
  }

  private final Screen parent;
  /** Source of new seeds and of random designs. */
  private final Random random = new Random();
  HouseConfig config;
  Rotation rotation;
  private float shownRotation;

  /** Camera yaw offset taken from the direction the player faced when the screen opened. */
  private final float viewBase;
  /** The direction the player was facing when this screen opened. */
  final Direction viewDir;

  private float yaw = DEFAULT_YAW, pitch = DEFAULT_PITCH;
  float zoom = 1;
  private View view = View.EXTERIOR;
  /** The selected level in the interior or plan view. */
  int levelIndex;

  /** The plan view: drawing, clicks and piece arranging. */
  private final RoomPlan plan = new RoomPlan(this);

  /** Shown only while a piece is being arranged in the plan view. */
  private FlatButton resetPieceBtn;

  private boolean dragging;

  @Nullable private CompletableFuture<GeneratedHouses.Generated> pending;
  /** Asynchronous so searching for a buildable shape never freezes the client. */
  @Nullable private CompletableFuture<HouseConfig> randomising;
  @Nullable private GeneratedHouses.Generated shown;
  @Nullable private GeneratedHouses.Generated lastGood;
  private long changedAt = -1;

  /** The most recent failure or notice, and when it stops being shown. */
  @Nullable Component notice;

  boolean noticeBad;
  long noticeUntil;

  private final List<SettingRow> rows = new ArrayList<>();
  private double settingsScroll;
  private int settingsContentH;

  @Nullable private SettingRow.Slider draggingSlider;

  /** A slider changed the design while it was being dragged; rebuild once the drag ends. */
  private boolean rowsDirty;

  /** The cellar toggle defaults itself on a one-storey build and off again past one; an explicit choice sticks. */
  private boolean autoCellar;

  /** The player has set the cellar toggle themselves, so setFloors leaves it alone. */
  private boolean cellarChosen;

  /** What the house had before ground-only switched underground off, to restore it when it comes back on. */
  @Nullable private HouseConfig.Basement keptBasement;
  private boolean keptMine = true;
  private boolean keptCellar;

  /** The read-out down the right edge - see {@link InfoPanel}. */
  private final InfoPanel info = new InfoPanel(this);

  /** The plan designer. */
  final PlanEditor planEditor = new PlanEditor(this);

  /** Filters the room picker as it is typed. */
  EditBox pickerFind;

  /** The running search that grows the house until its plan fits. */
  @Nullable private CompletableFuture<HouseConfig> fitting;

  private String fitFor = "";
  private int[] fitFrom = {0, 0};
  private int fitMisses;

  /** Whether the last fit changed the footprint; reported once the new house is built. */
  private boolean fitGrew;

  private boolean presetsOpen;

  /** The saved-designs panel: scrolling, deleting and the two-click confirmation live in {@link PresetsPanel}. */
  private final PresetsPanel presets = new PresetsPanel(this);

  EditBox presetName;

  private FlatButton presetSave, presetClose;

  private int setX, setY, setW, setH;
  int pvX, pvY, pvW, pvH;
  /** The house facts panel down the right. */
  int infoX, infoY, infoW, infoH, infoBodyBottom;

  /** Pinned to the bottom of the panel, so it is always in the same place. */
  private EditBox seedBox;

  private FlatButton placeBtn, surpriseBtn;

  /** Settings, organised into fixed categories. */
  enum Tab {
    BASICS,
    ROOMS,
    UNDERGROUND,
    EXTERIOR,
    MATERIALS,
    MODS
  }

  /** Remembered for the session rather than written to disk. */
  private static Tab lastTab = Tab.BASICS;

  private Tab tab = lastTab;
  /** The tab new rows are attached to - set while the option list is being built. */
  private Tab buildingTab = Tab.BASICS;

  private final List<FlatButton> tabButtons = new ArrayList<>();
  private final List<Tab> tabOrder = new ArrayList<>();
  private FlatButton resetTabBtn;
  private int railX, railW;

  /** The baseline the rows compare against to mark changes and to reset to. */
  private HouseConfig base;

  private final List<FlatButton> viewButtons = new ArrayList<>();
  private final List<FlatButton> toolbar = new ArrayList<>();
  private FlatButton levelPrevBtn, levelNextBtn;

  public CustomiseScreen(Screen parent, HouseConfig initial, Rotation rotation) {
    super(Component.translatable("ui.zalvira.customise"));
    this.parent = parent;
    config = withInstalledMods(initial.normalized());
    base = HouseConfig.defaults(config.style).normalized();
    this.rotation = rotation;
    shownRotation = PlacementMath.degrees(rotation);
    var p = Minecraft.getInstance().player;
    viewBase = p == null ? 0 : p.getDirection().toYRot() - 180;
    viewDir = p == null ? Direction.NORTH : p.getDirection();
    requestNow();
  }

  Style style() {
    return Styles.get(config.style);
  }

  private void changed() {
    changedAt = Util.getMillis();
    syncSeedBox();
  }

  private void requestNow() {
    // -1 means no edit is waiting. busy() and the fit check both treat any value of 0 or more as
    // pending.
    changedAt = -1;
    pending = GeneratedHouses.request(config);
    syncSeedBox();
  }

  private void pollGeneration() {
    pollRandomise();
    // Edits only stamp changedAt. The request goes out once 350 ms pass with no newer edit, so
    // dragging a slider does not queue one build per step.
    if (changedAt >= 0 && Util.getMillis() - changedAt >= DEBOUNCE_MS) requestNow();
    if (fitting != null && fitting.isDone()) {
      var f = fitting.isCompletedExceptionally() ? null : fitting.join();
      fitting = null;
      // Discard the result if anything but the size changed since asking.
      if (f != null && fitFor.equals(sizeless(config)) && changedAt < 0) {
        config = f;
        buildRows();
        requestNow();
        // The width and depth before the search are compared with the result. A changed footprint
        // is reported later, once the grown house has been built and its misses can be counted.
        fitGrew = f.width != fitFrom[0] || f.depth != fitFrom[1];
        // An unchanged footprint either already fitted or could not be helped.
        if (!fitGrew) notice(Component.translatable(fitMisses == 0
                ? "ui.zalvira.plan.fit.already" : "ui.zalvira.plan.fit.none"), fitMisses > 0);
      }
    }
    if (pending != null && pending.isDone()) {
      var g = pending.isCompletedExceptionally() ? null : pending.join();
      pending = null;
      if (g != null) {
        shown = g;
        if (g.ok()) {
          // The old model is no longer shown, so its mesh can leave the cache.
          if (lastGood != null && lastGood.structure() != null
                  && !lastGood.structure().id.equals(g.structure().id)) {
            MeshManager.forget(lastGood.structure());
          }
          // Keep the viewer on the same level rather than the same index.
          var at = shownLevel();
          lastGood = g;
          levelIndex = levelIndexOf(at);
          // Plan rows depend on the built result.
          if (config.plan != null && draggingSlider == null) buildRows();
          // Report a grown footprint once the grown house has been built.
          if (fitGrew && current() != null) {
            fitGrew = false;
            int left = planMisses();
            notice(left == 0
                    ? Component.translatable("ui.zalvira.plan.fit.grown", UiTheme.blocks(config.width, config.depth))
                    : Component.translatable("ui.zalvira.plan.fit.partly", UiTheme.blocks(config.width, config.depth), left),
                    left > 0);
          }
          // Selected decoration rows list the rooms of the built house.
          if (config.decor == HouseConfig.Decor.SELECTED && draggingSlider == null) buildRows();
        }
      }
    }
  }

  /** The shown result only when it was built from the current design. */
  @Nullable GeneratedHouses.Generated current() {
    // A result from an older design is never treated as current, even though it may still be
    // shown.
    return shown != null && HouseConfig.sameDesign(shown.config(), config) ? shown : null;
  }

  /** The blueprint needs no model, so its failures must not blank the plan view. */
  @Nullable private GeneratedHouses.Generated displayed() {
    var cur = current();
    // A draft means the plan held but the model failed. Showing it keeps the plan view alive;
    // otherwise the last good model of this style is shown.
    return cur != null && cur.draft() != null ? cur : lastGoodSameStyle();
  }

  /** The structure to show: the current one, a draft for a blueprint, else the last good model. */
  @Nullable private PrefabStructure displayedStructure() {
    var g = displayed();
    return g == null ? null : g.structure() != null ? g.structure() : g.draft();
  }

  /** The last good result, only while it is still this style. */
  @Nullable GeneratedHouses.Generated lastGoodSameStyle() {
    // A model of another style would be misleading after a style switch, so it is hidden until the
    // new one arrives.
    return lastGood != null && lastGood.config().style == config.style ? lastGood : null;
  }

  boolean busy() {
    // Placing is blocked while any of these four is outstanding, including a debounced edit that
    // has not been sent yet.
    return pending != null || changedAt >= 0 || randomising != null || fitting != null;
  }

  /** Starts a search for a footprint the plan's rooms fit in. */
  void makeItFit() {
    // Only one fit search runs at a time, and only in plan mode.
    if (config.plan == null || fitting != null) return;
    var start = config.normalized();
    fitFor = sizeless(start);
    fitFrom = new int[]{start.width, start.depth};
    fitMisses = planMisses();
    fitting = GeneratedHouses.fit(start);
  }

  /** Rooms the blueprint could not place at the current size. */
  int planMisses() {
    var g = current();
    // Returns zero when there is no plan or no good current build, so "no misses" also covers "not
    // known yet".
    return config.plan == null || g == null || !g.ok() ? 0 : g.result().planNotes.size();
  }

  /** Everything except the size, so a fit result can be matched to the design it was asked for. */
  private static String sizeless(HouseConfig c) {
    // Works on a copy so the live design keeps its size.
    var k = c.copy();
    k.depth = 0;
    k.width = 0;
    k.basement = HouseConfig.Basement.NONE;
    return k.encode();
  }

  void notice(Component text, boolean bad) {
    notice = text;
    noticeBad = bad;
    // Notices stay up for four seconds.
    noticeUntil = Util.getMillis() + 4000;
  }

  /** The plan editor keeps every edit the moment it is made, so there is nothing to apply. */
  void changesKept() {
    notice(Component.translatable("ui.zalvira.changes_kept"), false);
  }

  @Override
  protected void init() {
    // Columns, left to right: category rail, settings, preview and info. The preview takes
    // whatever width is left after the clamped side columns and margins.
    int m = 6, top = 24, bottom = height - m;
    railW = Mth.clamp((int) (width * 0.10f), 46, 72);
    setW = Mth.clamp((int) (width * 0.22f), 120, 180);
    infoW = Mth.clamp((int) (width * 0.22f), 112, 196);
    railX = m;
    setX = railX + railW + 2;
    setY = top;
    setH = bottom - top;
    infoX = width - m - infoW;
    infoY = top;
    infoH = bottom - top;
    pvX = setX + setW + m;
    pvY = top;
    pvW = infoX - m - pvX;
    pvH = bottom - top;

    // Preview controls.
    int by = pvY + pvH - 20;
    toolbar.clear();
    toolbar.add(addRenderableWidget(new FlatButton(pvX + 4, by, 18, 16, Icon.ROTATE_LEFT,
            Component.translatable("ui.zalvira.rotate_left"), () -> rotateHouse(-1))
            .tooltip(Component.translatable("ui.zalvira.rotate_left"))));
    toolbar.add(addRenderableWidget(new FlatButton(pvX + 24, by, 18, 16, Icon.ROTATE_RIGHT,
            Component.translatable("ui.zalvira.rotate_right"), () -> rotateHouse(1))
            .tooltip(Component.translatable("ui.zalvira.rotate_right"))));
    toolbar.add(addRenderableWidget(new FlatButton(pvX + pvW - 62, by, 18, 16, Icon.MINUS,
            Component.translatable("ui.zalvira.zoom_out"), () -> zoomBy(1 / 1.2f))
            .tooltip(Component.translatable("ui.zalvira.zoom_out"))));
    toolbar.add(addRenderableWidget(new FlatButton(pvX + pvW - 42, by, 18, 16, Icon.PLUS,
            Component.translatable("ui.zalvira.zoom_in"), () -> zoomBy(1.2f))
            .tooltip(Component.translatable("ui.zalvira.zoom_in"))));
    toolbar.add(addRenderableWidget(new FlatButton(pvX + pvW - 22, by, 18, 16, Icon.RESET,
            Component.translatable("ui.zalvira.reset_view"), this::resetView)
            .tooltip(Component.translatable("ui.zalvira.reset_view"))));

    // The category list.
    tabButtons.clear();
    tabOrder.clear();
    int ty = top;
    for (var tb : Tab.values()) {
      if (tb == Tab.MODS && !modsShown()) continue;
      var b = addRenderableWidget(new FlatButton(railX, ty, railW, 16,
              Component.translatable("ui.zalvira.ctab." + tb.name().toLowerCase(Locale.ROOT)),
              () -> selectTab(tb)));
      tabButtons.add(b);
      tabOrder.add(tb);
      ty += 18;
    }
    var resetLabel = Component.translatable("ui.zalvira.reset_tab");
    int rw = Math.min(setW / 2, font.width(resetLabel) + 8);
    resetTabBtn = addRenderableWidget(new FlatButton(setX + setW - 4 - rw, setY + 4, rw, 12,
            resetLabel, this::resetTab)
            .tooltip(Component.translatable("ui.zalvira.reset_tab.tooltip")));

    // View tabs across the top of the preview.
    viewButtons.clear();
    View[] views = View.values();
    // Each view tab is at most 52 wide. On a narrow preview the four share the width, minus the 4
    // pixel inset on each side.
    int segW = Math.min(52, (pvW - 8) / views.length);
    for (int i = 0; i < views.length; i++) {
      View v = views[i];
      var vk = "ui.zalvira.view." + v.name().toLowerCase(Locale.ROOT);
      // Falls back to the short label when the full one does not fit; the tip still has the full one.
      var label = font.width(Component.translatable(vk)) + 6 <= segW
              ? Component.translatable(vk) : Component.translatable(vk + ".short");
      viewButtons.add(addRenderableWidget(new FlatButton(pvX + 4 + i * segW, pvY + 4, segW, 16,
              label, () -> setView(v))
              .tooltip(Component.translatable(vk))));
    }
    levelPrevBtn = addRenderableWidget(new FlatButton(pvX + 4, pvY + 23, 16, 14, Icon.DOWN,
            Component.translatable("ui.zalvira.level_down"), () -> changeLevel(-1))
            .tooltip(Component.translatable("ui.zalvira.level_down")));
    resetPieceBtn = addRenderableWidget(new FlatButton(pvX + pvW - 112, pvY + 23, 108, 14,
            Component.translatable("ui.zalvira.plan.reset"), this::resetPiece)
            .tooltip(Component.translatable("ui.zalvira.plan.reset.tooltip")));
    // Placed at the right end of the first three view tabs, clamped to the preview width, so the
    // level label has room between the two arrows.
    levelNextBtn = addRenderableWidget(new FlatButton(
            pvX + 4 + Math.min(3 * segW, pvW - 8) - 16, pvY + 23, 16, 14,
            Icon.UP, Component.translatable("ui.zalvira.level_up"),
            () -> changeLevel(1)).tooltip(Component.translatable("ui.zalvira.level_up")));

    // Actions pinned to the bottom of the info panel.
    int bx = infoX + 6, bw = infoW - 12;
    int half = (bw - 4) / 2;
    int y = infoY + infoH - 21;
    addRenderableWidget(new FlatButton(bx, y, bw, 16, Component.translatable("ui.zalvira.back"), this::onClose));
    y -= 24;
    placeBtn = addRenderableWidget(new FlatButton(bx, y, bw, 20,
            Component.translatable("ui.zalvira.place"), this::place).accent(0xE6C473));
    y -= 20;
    // The surprise and presets buttons split the row in proportion to their labels.
    int sw = font.width(Component.translatable("ui.zalvira.surprise")) + 8;
    int pw = font.width(Component.translatable("ui.zalvira.presets")) + 8;
    // Example: labels 40 and 60 wide in a 100 wide row give round(96 × 40/100) = 38 for the first
    // button. The clamp keeps at least 20 for it and 20 for the other.
    int split = Mth.clamp(Math.round((bw - 4) * sw / (float) (sw + pw)), 20, bw - 24);
    surpriseBtn = addRenderableWidget(new FlatButton(bx, y, split, 16,
            Component.translatable("ui.zalvira.surprise"), this::randomise)
            .tooltip(Component.translatable("ui.zalvira.randomise.tooltip")));
    addRenderableWidget(new FlatButton(bx + split + 4, y, bw - split - 4, 16,
            Component.translatable("ui.zalvira.presets"), this::togglePresets)
            .tooltip(Component.translatable("ui.zalvira.presets.tooltip")));
    y -= 20;
    addRenderableWidget(new FlatButton(bx + bw - 18, y, 18, 16, Icon.RESET,
            Component.translatable("ui.zalvira.regenerate"), this::regenerate)
            .tooltip(Component.translatable("ui.zalvira.regenerate.tooltip")));

    // The seed reproduces a house, so it can be read here and typed in.
    int labelW = font.width(Component.translatable("ui.zalvira.seed")) + 4;
    seedBox = new EditBox(font, bx + labelW, y, bw - labelW - 22, 16,
            Component.translatable("ui.zalvira.seed"));
    // Fifteen characters is the length of the largest seed the filter below accepts.
    seedBox.setMaxLength(15);
    // Empty text is allowed so the box can be cleared while typing; onSeedTyped ignores it rather
    // than setting seed 0.
    seedBox.setFilter(s -> s.isEmpty()
            || s.chars().allMatch(Character::isDigit) && Long.parseLong(s) <= 281474976710655L);
    seedBox.setValue(Long.toString(config.seed));
    seedBox.setResponder(this::onSeedTyped);
    addRenderableWidget(seedBox);
    // The info body stops above the seed row so its scroll area never covers the pinned buttons.
    infoBodyBottom = y - 6;

    // The picker is drawn into the preview area; its search field is a strip at the top.
    pickerFind = new EditBox(font, pvX + 8, pvY + 30, Math.max(40, pvW - 16), 16,
            Component.translatable("ui.zalvira.plan.picker.find"));
    pickerFind.setMaxLength(32);
    pickerFind.setHint(Component.translatable("ui.zalvira.plan.picker.find")
            .withStyle(s -> s.withColor(0xFF6B717B)));
    // A new search text starts the picker list from the top.
    pickerFind.setResponder(s -> planEditor.pickerScroll = 0);
    addRenderableWidget(pickerFind);

    // Preset panel - overlays the preview area.
    presetName = new EditBox(font, pvX + 10, pvY + 26, Math.max(40, pvW - 80), 16,
            Component.translatable("ui.zalvira.presets.name"));
    presetName.setMaxLength(32);
    presetName.setHint(Component.translatable("ui.zalvira.presets.name")
            .withStyle(s -> s.withColor(0xFF6B717B)));
    addRenderableWidget(presetName);
    presetSave = addRenderableWidget(new FlatButton(pvX + pvW - 66, pvY + 26, 56, 16,
            Component.translatable("ui.zalvira.presets.save"), this::savePreset).accent(0xE6C473));
    presetClose = addRenderableWidget(new FlatButton(pvX + pvW - 22, pvY + 5, 16, 14, Icon.CLOSE,
            Component.translatable("ui.zalvira.close"), this::togglePresets));

    // Close, in the title row.
    addRenderableWidget(new FlatButton(width - m - 16, 5, 16, 14, Icon.CLOSE,
            Component.translatable("ui.zalvira.close"),
            this::onClose).tooltip(Component.translatable("ui.zalvira.close")));

    buildRows();
    updateWidgets();
  }

  /** Syncs visibility, enabled state, selection and tips of the widgets with the current state. */
  void updateWidgets() {
    boolean mine = hasMine();
    boolean overlay = presetsOpen || planEditor.pickerOpen;
    for (int i = 0; i < viewButtons.size(); i++) {
      var b = viewButtons.get(i);
      // Relies on viewButtons being built in View order in init.
      View v = View.values()[i];
      b.setSelected(v == view);
      b.visible = !overlay;
      // The mine view is disabled, not hidden, so the tab positions stay fixed.
      b.active = v != View.MINE || mine;
      b.tip(v == View.MINE && !mine ? Component.translatable("ui.zalvira.view.mine.none") : null);
    }
    // Arrows appear in the plan view only when the floor tabs do not fit and the design is not in
    // plan mode.
    boolean levels = !overlay && (view == View.INTERIOR
            || view == View.PLAN && !plan.floorTabsFit() && config.plan == null);
    levelPrevBtn.visible = levels;
    levelNextBtn.visible = levels;
    int n = levelCount();
    resetPieceBtn.visible = !overlay && view == View.PLAN && plan.arranging != null;
    levelPrevBtn.active = levelIndex > 0;
    levelNextBtn.active = levelIndex < n - 1;
    for (var b : toolbar) b.visible = !overlay;
    pickerFind.visible = planEditor.pickerOpen && !planEditor.pickingPreset && !presetsOpen;
    presetName.visible = presetsOpen;
    presetSave.visible = presetsOpen;
    presetClose.visible = presetsOpen;
    var g = current();
    boolean allowed = PrefabConfig.get(PrefabConfig.ALLOW_CUSTOM_HOUSES, true);
    placeBtn.active = allowed && g != null && g.ok() && !busy();
    placeBtn.tip(!allowed
            ? Component.translatable("ui.zalvira.custom_disabled")
            : !busy() && g != null
                    ? !g.ok() ? Component.translatable("ui.zalvira.status.failed") : null
                    : Component.translatable("ui.zalvira.place.wait"));
    for (int i = 0; i < tabButtons.size(); i++) {
      tabButtons.get(i).setSelected(tabOrder.get(i) == tab);
      tabButtons.get(i).setDot(tabChanged(tabOrder.get(i)));
    }
    resetTabBtn.visible = tabChanged(tab);
    surpriseBtn.active = randomising == null;
  }

  private boolean hasMine() {
    var g = lastGoodSameStyle();
    // Needs both the mine room chosen and a good build of this style that produced a mine.
    return config.rooms.contains(RoomType.MINE) && g != null && g.result().mine != null;
  }

  /** Shows the current seed, unless the player is typing in the box. */
  private void syncSeedBox() {
    if (seedBox == null) return;
    String s = Long.toString(config.seed);
    // Skipping a focused box keeps a half-typed seed from being overwritten every tick by the
    // stored value.
    if (!seedBox.getValue().equals(s) && !seedBox.isFocused()) seedBox.setValue(s);
  }

  private void onSeedTyped(String s) {
    if (s.isEmpty()) return;
    try {
      // The box filter caps typed text at the largest value a 48-bit mask keeps, and the mask
      // makes the stored seed match it even if the filter is bypassed; 15 digits fit that maximum.
      long v = Long.parseLong(s) & 0xffffffffffffL;
      if (v != config.seed) {
        config.seed = v;
        config = config.normalized();
        changed();
      }
    } catch (NumberFormatException e) {
      // the filter only lets digits through; anything else is ignored
    }
  }

  private static final Component LOCKED = Component.translatable("ui.zalvira.locked");

  /** Builds every option row, each attached to its tab, and records each row's baseline value. */
  private void buildRows() {
    rows.clear();
    Style st = style();
    HouseConfig.Form form = config.form;

    // buildingTab is set before each group, and add() stamps it on every row. Row order inside a
    // tab is the order of the add calls.
    buildingTab = Tab.BASICS;
    add(new SettingRow.Header("ui.zalvira.section.style"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.style", StyleId.values(), () -> config.style,
            this::switchStyle, v -> Component.translatable("prefab.zalvira." + v.key + ".short")));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.form", HouseConfig.Form.values(), () -> config.form,
            this::switchForm, v -> enumText("form", v)).tooltip("ui.zalvira.opt.form.tooltip"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.edition", new Integer[]{1, 2}, () -> config.edition,
            v -> config.edition = v, v -> Component.translatable("ui.zalvira.edition." + v))
            .tooltip("ui.zalvira.opt.edition.tooltip"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.terrain", HouseConfig.Terrain.values(),
            () -> config.terrain, v -> config.terrain = v, v -> enumText("terrain", v))
            .tooltip("ui.zalvira.opt.terrain.tooltip")
            .fixed(config.edition < 2 ? Component.translatable("ui.zalvira.opt.terrain.original") : null));

    add(new SettingRow.Header("ui.zalvira.section.size"));
    HouseConfig.Size[] sizes = HouseConfig.Size.values();
    if (form == HouseConfig.Form.COTTAGE) {
      // Cottages skip the sizes below MEDIUM; this slice assumes the Size enum is declared
      // smallest first.
      sizes = Arrays.copyOfRange(sizes, HouseConfig.Size.MEDIUM.ordinal(), sizes.length);
    }
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.size", sizes, () -> config.size(),
            v -> config.setSize(v), v -> tierText("size", v)).tooltip("ui.zalvira.opt.size.tooltip")
            .detail(v -> {
              int[] wd = HouseConfig.sizeOf(st, config.form, v);
              return Component.translatable("ui.zalvira.opt.size.now",
                      tierText("size", v), UiTheme.blocks(wd[0], wd[1]));
            })
            .fixed(form == HouseConfig.Form.TINY ? Component.translatable("ui.zalvira.opt.size.tiny") : null));
    add(new SettingRow.Slider(this, "ui.zalvira.opt.width", () -> config.width, v -> config.width = v,
            HouseConfig.minWidth(st, form), HouseConfig.maxWidth(form)));
    add(new SettingRow.Slider(this, "ui.zalvira.opt.depth", () -> config.depth, v -> config.depth = v,
            HouseConfig.minDepth(st, form), HouseConfig.maxDepth(form)));
    if (config.plan != null) {
      // The plan decides the floors, so the row only shows the count.
      add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.floors", new Integer[]{config.floors},
              () -> config.floors, v -> {}, v -> Component.literal(Integer.toString(v)))
              .fixed(Component.translatable("ui.zalvira.opt.floors.plan")));
    } else {
      add(new SettingRow.Slider(this, "ui.zalvira.opt.floors", () -> config.floors, this::setFloors, 1, 5));
    }
    var roomSizes = sticking(HouseConfig.RoomSize.values(), (c, v) -> c.roomSize = v, c -> c.roomSize);
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.room_size", roomSizes, () -> config.roomSize,
            v -> config.roomSize = v, v -> tierText("room_size", v))
            .tooltip("ui.zalvira.opt.room_size.tooltip")
            .detail(v -> Component.translatable("ui.zalvira.opt.room_size.now",
                    tierText("room_size", v), v.floorHeight + st.floorBonus, v.corridor, v.stairWidth,
                    UiTheme.blocks(Math.max(4, RoomType.BEDROOM.minShort + v.shortDelta),
                            RoomType.BEDROOM.minLong + v.longDelta)))
            .note(form == HouseConfig.Form.TINY
                    ? Component.translatable("ui.zalvira.opt.room_size.limit.tiny") : null));

    buildingTab = Tab.UNDERGROUND;
    add(new SettingRow.Header("ui.zalvira.section.underground"));
    boolean cottage = form.cottage();
    add(new SettingRow.Toggle(this, Component.translatable("ui.zalvira.opt.underground_all"),
            this::hasUnderground, this::setUnderground, undergroundFixed(st))
            .tip("ui.zalvira.opt.underground_all.tooltip"));
    Component off = hasUnderground() ? null : Component.translatable("ui.zalvira.opt.underground_all.off");
    add(new SettingRow.Toggle(this, Component.translatable("ui.zalvira.opt.cellar_rooms"),
            () -> config.cellarRooms || cottage, v -> {
              config.cellarRooms = v;
              // An explicit choice stops setFloors from changing the cellar automatically.
              autoCellar = false;
              cellarChosen = true;
            }, cottage ? Component.translatable("ui.zalvira.opt.cellar_rooms.cottage") : off)
            .tip("ui.zalvira.opt.cellar_rooms.tooltip"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.basement",
            HouseConfig.basementChoices(st, form, config.cellarRooms), () -> config.basement,
            v -> config.basement = v, v -> tierText("basement", v))
            .tooltip("ui.zalvira.opt.basement.tooltip").note(basementLimit(st)).fixed(off)
            .detail(v -> Component.translatable("ui.zalvira.opt.basement.now", tierText("basement", v),
                    Component.translatable("ui.zalvira.opt.basement." + v.name().toLowerCase(Locale.ROOT)))));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.mine_size", HouseConfig.MineSize.values(),
            () -> config.mine, v -> config.mine = v, v -> tierText("mine_size", v))
            .tooltip("ui.zalvira.opt.mine_size.tooltip")
            .detail(v -> {
              // A throwaway spec with zero placement values, only to read the extent this mine
              // size gives.
              var probe = new MineSpec(config.style, st.mineType, v, 0, 0, 0, 0);
              return Component.translatable("ui.zalvira.opt.mine_size.now",
                      tierText("mine_size", v), UiTheme.blocks(probe.localW(), probe.localL()),
                      UiTheme.blocks(v.chamberW, v.chamberD), v.chamberH,
                      v.drifts == 0 ? Component.translatable("ui.zalvira.opt.mine_size.no_tunnels")
                              : Component.translatable("ui.zalvira.opt.mine_size.tunnels", v.drifts, v.driftLength));
            })
            .fixed(off != null ? off
                    : config.rooms.contains(RoomType.MINE) ? null
                    : Component.translatable("ui.zalvira.opt.mine_size.off")));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.underground",
            sticking(HouseConfig.Underground.values(), (c, v) -> c.underground = v, c -> c.underground),
            () -> config.underground, v -> config.underground = v, this::undergroundText)
            .tooltip("ui.zalvira.opt.underground.tooltip")
            .fixed(off != null ? off
                    : config.basement == HouseConfig.Basement.NONE
                    ? Component.translatable("ui.zalvira.opt.underground.no_basement") : null));

    buildingTab = Tab.MATERIALS;
    add(new SettingRow.Header("ui.zalvira.section.materials"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.wood",
            sticking(Materials.Wood.values(), (c, v) -> c.wood = v, c -> c.wood), () -> config.wood,
            v -> config.wood = v, v -> materialText("wood", v, Materials.ownWood(st)))
            .tooltip("ui.zalvira.opt.wood.tooltip"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.stone",
            sticking(Materials.Stone.values(), (c, v) -> c.stone = v, c -> c.stone), () -> config.stone,
            v -> config.stone = v, v -> materialText("stone", v, Materials.ownStone(st)))
            .tooltip("ui.zalvira.opt.stone.tooltip"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.roof",
            sticking(Materials.Roof.values(), (c, v) -> c.roof = v, c -> c.roof), () -> config.roof,
            v -> config.roof = v, v -> materialText("roof", v, Materials.ownRoof(st)))
            .tooltip("ui.zalvira.opt.roof.tooltip"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.accent", Materials.Accent.values(),
            () -> config.accent, v -> config.accent = v, v -> materialText("accent", v, Materials.ownColour(st)))
            .tooltip("ui.zalvira.opt.accent.tooltip"));
    add(new SettingRow.Toggle(this, Component.translatable("ui.zalvira.opt.tint"), () -> config.tint,
            v -> config.tint = v,
            config.accent == Materials.Accent.DEFAULT
                    ? Component.translatable("ui.zalvira.opt.tint.no_colour") : null)
            .tip("ui.zalvira.opt.tint.tooltip"));

    buildingTab = Tab.EXTERIOR;
    add(new SettingRow.Header("ui.zalvira.section.exterior"));
    var grounds = sticking(HouseConfig.groundsChoices(form, config.cellarRooms),
            (c, v) -> c.grounds = v, c -> c.grounds);
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.grounds", grounds, () -> config.grounds,
            v -> config.grounds = v, v -> tierText("grounds", v)).tooltip("ui.zalvira.opt.grounds.tooltip")
            .detail(v -> Component.translatable("ui.zalvira.opt.grounds.now",
                    tierText("grounds", v), v.front, v.back, v.side))
            .note(groundsLimit(st)).fixed(grounds.length > 1 ? null : groundsLimit(st)));
    if (st.porchAllowed) {
      add(new SettingRow.Toggle(this, Component.translatable("ui.zalvira.opt.porch"), () -> config.porch,
              v -> config.porch = v,
              st.porchCottageOnly && !cottage
                      ? Component.translatable("ui.zalvira.opt.porch.cottage_only") : null)
              .tip("ui.zalvira.opt.porch.tooltip"));
    }
    // A balcony row needs porches allowed as well, since it depends on the porch.
    if (st.balconyAllowed && st.porchAllowed) {
      add(new SettingRow.Toggle(this, Component.translatable("ui.zalvira.opt.balcony"),
              () -> config.balcony, v -> config.balcony = v,
              !config.porch ? Component.translatable("ui.zalvira.opt.balcony.no_porch")
                      : config.floors < 2 ? Component.translatable("ui.zalvira.opt.balcony.one_floor") : null)
              .tip("ui.zalvira.opt.balcony.tooltip"));
    }
    if (st.towerAllowed) {
      add(new SettingRow.Toggle(this, Component.translatable("ui.zalvira.opt.tower"), () -> config.tower,
              v -> config.tower = v, st.towerRequired ? LOCKED : null));
    }
    if (st.rockFace) {
      add(tipToggle("ui.zalvira.opt.rock_face", () -> config.rockFace, v -> config.rockFace = v));
    }
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.landscape", HouseConfig.Landscape.values(),
            () -> config.landscape, v -> config.landscape = v, v -> enumText("landscape", v))
            .tooltip("ui.zalvira.opt.landscape.tooltip"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.paths",
            new HouseConfig.PathSize[]{HouseConfig.PathSize.COMPACT, HouseConfig.PathSize.EXPANDED},
            () -> config.paths, v -> config.paths = v, v -> enumText("paths", v))
            .tooltip("ui.zalvira.opt.paths.tooltip")
            .fixed(config.edition < 2 ? Component.translatable("ui.zalvira.opt.paths.original") : null));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.growth",
            sticking(HouseConfig.Growth.values(), (c, v) -> c.growth = v, c -> c.growth), () -> config.growth,
            v -> config.growth = v, v -> enumText("growth", v)).tooltip("ui.zalvira.opt.growth.tooltip"));
    add(tipToggle("ui.zalvira.opt.roof_trim", () -> config.roofTrim, v -> config.roofTrim = v));
    add(tipToggle("ui.zalvira.opt.wall_detail", () -> config.wallDetail, v -> config.wallDetail = v));
    add(tipToggle("ui.zalvira.opt.props", () -> config.props, v -> config.props = v));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.doors", HouseConfig.Doors.values(), () -> config.doors,
            v -> config.doors = v, v -> enumText("doors", v)).tooltip("ui.zalvira.opt.doors.tooltip"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.plates", HouseConfig.Plates.values(),
            () -> config.plates, v -> config.plates = v, v -> enumText("plates", v))
            .tooltip("ui.zalvira.opt.plates.tooltip"));
    for (var f : Feature.values()) {
      if (!st.features.contains(f)) continue;
      add(new SettingRow.Toggle(this, Component.translatable("feature.zalvira." + f.key),
              () -> config.features.contains(f), v -> {
                if (v) config.features.add(f); else config.features.remove(f);
              }, null));
    }

    buildingTab = Tab.ROOMS;
    add(new SettingRow.Cycle<>(this, "ui.zalvira.plan.mode", new Boolean[]{false, true},
            () -> config.plan != null, planEditor::setMode,
            v -> Component.translatable(v ? "ui.zalvira.plan.mode.plan" : "ui.zalvira.plan.mode.auto"))
            .tooltip("ui.zalvira.plan.mode.tooltip")
            .fixed(config.edition < 2 ? Component.translatable("ui.zalvira.plan.mode.original") : null));
    if (config.plan != null) {
      // In plan mode the plan editor supplies the room rows, in place of the room toggles.
      planEditor.addRows(this::add);
    } else {
      add(new SettingRow.Header("ui.zalvira.section.rooms"));
      add(new SettingRow.AllRooms(this));
      for (var t : RoomType.values()) {
        if (!t.core()) continue;
        add(new SettingRow.Toggle(this, roomName(t), () -> config.rooms.contains(t), v -> setRoom(t, v),
                roomFixed(st, t)));
      }
      add(new SettingRow.Header("ui.zalvira.section.optional_rooms"));
      for (var t : RoomType.values()) {
        if (t.core() || !st.optionalRooms.contains(t)) continue;
        add(new SettingRow.Toggle(this, roomName(t), () -> config.rooms.contains(t), v -> setRoom(t, v), null));
      }
    }
    add(new SettingRow.Header("ui.zalvira.section.decoration"));
    add(new SettingRow.Cycle<>(this, "ui.zalvira.opt.decor", HouseConfig.Decor.values(), () -> config.decor,
            this::setDecor, v -> enumText("decor", v)).tooltip("ui.zalvira.opt.decor.tooltip"));
    if (config.decor == HouseConfig.Decor.SELECTED) decorRows();

    if (modsShown()) {
      buildingTab = Tab.MODS;
      add(new SettingRow.Header("ui.zalvira.section.mods"));
      add(new SettingRow.Toggle(this, Component.translatable("ui.zalvira.mods.tss"),
              () -> config.tssVault, v -> config.tssVault = v, tssFixed())
              .tip("ui.zalvira.mods.tss.tooltip").wrap());
      add(new SettingRow.Note(this::tssStatus));
      for (var m : MagicMods.values()) {
        add(new SettingRow.Toggle(this, Component.translatable("ui.zalvira.mods." + m.key),
                () -> m.wanted(config), v -> setMagicMod(m, v), magicFixed(m))
                .tip("ui.zalvira.mods." + m.key + ".tooltip").wrap());
        add(new SettingRow.Note(() -> magicStatus(m)));
      }
    }
    // Falls back when the mods tab vanished while selected.
    if (tab == Tab.MODS && !modsShown()) tab = Tab.BASICS;

    // Read every row against the baseline, so each knows what it resets to.
    var now = config;
    config = base;
    try {
      for (var r : rows) r.base = r.value();
    } finally {
      config = now;
    }
  }

  private void add(SettingRow r) {
    // Stores the ordinal; showTabOf maps it back with Tab.values().
    r.tab = buildingTab.ordinal();
    rows.add(r);
  }

  /** The mods tab only exists when at least one supported mod is installed. */
  private static boolean modsShown() {
    if (TomsStorage.available()) return true;
    for (var m : MagicMods.values()) if (m.available()) return true;
    return false;
  }

  private List<SettingRow> shownRows() {
    var out = new ArrayList<SettingRow>();
    for (var r : rows) if (r.tab == tab.ordinal()) out.add(r);
    return out;
  }

  /** Whether anything in the tab has been left off its baseline. */
  private boolean tabChanged(Tab t) {
    // Uses all rows, not only shown ones, so the rail dots reflect every tab.
    for (var r : rows) if (r.tab == t.ordinal() && r.changed()) return true;
    return false;
  }

  private void selectTab(Tab t) {
    if (t == tab || t == Tab.MODS && !modsShown()) return;
    tab = t;
    lastTab = t;
    settingsScroll = 0;
    updateWidgets();
  }

  /** Reverts everything in the active category to its baseline, and says so. */
  private void resetTab() {
    boolean any = false;
    // Every row is reset, even after one reports a change, because |= does not short-circuit.
    for (var r : shownRows()) any |= r.reset();
    // Nothing changed means no rebuild, notice or sound.
    if (!any) return;
    afterSettingChanged();
    notice(Component.translatable("ui.zalvira.reset_tab.done",
            Component.translatable("ui.zalvira.ctab." + tab.name().toLowerCase(Locale.ROOT))), false);
    playClick();
  }

  /** Sets the baseline the rows compare against. */
  void baseline(HouseConfig c) {
    base = c.normalized();
  }

  /** Stores one magic mod's toggle. */
  private void setMagicMod(MagicMods m, boolean v) {
    if (m == MagicMods.IRONS) config.ironsSpells = v;
    else config.hephaestusForge = v;
  }

  /** Why a magic mod cannot be ticked, or null. */
  @Nullable private Component magicFixed(MagicMods m) {
    var missing = m.unavailableReason();
    if (missing != null) return missing;
    if (config.edition < 2) return Component.translatable("ui.zalvira.mods.tss.original");
    if (!config.rooms.contains(RoomType.MAGIC)) return Component.translatable("ui.zalvira.mods.no_magic");
    return null;
  }

  /** What the magic settings say they are doing to the build. */
  private Component magicStatus(MagicMods m) {
    var fixed = magicFixed(m);
    if (fixed != null) return fixed;
    if (!m.wanted(config)) return Component.translatable("ui.zalvira.mods." + m.key + ".off", m.version());
    var g = current();
    if (g == null) return Component.translatable("ui.zalvira.mods.magic.planning");
    var price = g.structure() == null ? List.<ItemStack>of() : PlacementCost.magicPrice(g.structure(), m);
    if (price.isEmpty()) {
      return Component.translatable("ui.zalvira.mods." + m.key + ".no_fit");
    }
    GenResult.RoomInfo room = null; // the largest magic room
    for (var r : g.result().rooms) {
      // Magic rooms are found by this style's label for the room. When there are several, the one
      // with the largest floor area wins.
      if (r.label().equals(style().label(RoomType.MAGIC)) && (room == null || r.w() * r.d() > room.w() * room.d())) room = r;
    }
    var size = room == null ? Component.literal("?") : Component.literal(room.w() + " \u00d7 " + room.d());
    var player = Minecraft.getInstance().player;
    return Component.translatable(player != null && PlacementCost.exempt(player)
            ? "ui.zalvira.mods.magic.cost.free" : "ui.zalvira.mods.magic.cost", size, PlacementCost.describe(price));
  }

  /** Why the storage vault cannot be used, or null. */
  @Nullable private Component tssFixed() {
    var missing = TomsStorage.unavailableReason();
    if (missing != null) return missing;
    if (config.edition < 2) return Component.translatable("ui.zalvira.mods.tss.original");
    if (!config.rooms.contains(RoomType.STORAGE)) return Component.translatable("ui.zalvira.mods.tss.no_storage");
    return null;
  }

  /** What the vault settings say they are doing to the build. */
  private Component tssStatus() {
    var fixed = tssFixed();
    if (fixed != null) return fixed;
    if (!config.tssVault) return Component.translatable("ui.zalvira.mods.tss.off", TomsStorage.version());
    var g = current();
    if (g == null) return Component.translatable("ui.zalvira.mods.tss.planning");
    if (g.structure() == null || g.structure().vault == null) {
      return Component.translatable("ui.zalvira.mods.tss.no_fit");
    }
    // The price is shown before placing.
    var cost = PlacementCost.describe(PlacementCost.vaultPrice(g.structure()));
    var player = Minecraft.getInstance().player;
    return Component.translatable(player != null && PlacementCost.exempt(player)
            ? "ui.zalvira.mods.tss.cost.free" : "ui.zalvira.mods.tss.cost", cost);
  }

  /** Drops mod options whose mods are not installed, and says why. */
  private HouseConfig withInstalledMods(HouseConfig c) {
    HouseConfig out = c;
    if (c.tssVault && !TomsStorage.available()) {
      out = out.copy();
      out.tssVault = false;
      notice(Component.translatable("ui.zalvira.mods.tss.dropped",
              TomsStorage.unavailableReason()), true);
    }
    for (var m : MagicMods.values()) {
      if (m.wanted(out) && !m.available()) {
        out = out.copy();
        if (m == MagicMods.IRONS) out.ironsSpells = false;
        else out.hephaestusForge = false;
        notice(Component.translatable("ui.zalvira.mods." + m.key + ".dropped",
                m.unavailableReason()), true);
      }
    }
    return out;
  }

  /** Selecting rooms to decorate starts from the essentials when nothing is chosen yet. */
  private void setDecor(HouseConfig.Decor v) {
    config.decor = v;
    // Only starts the list when it is empty, so an earlier selection is kept.
    var g = lastGoodSameStyle();
    if (v == HouseConfig.Decor.SELECTED && config.decorated.isEmpty() && g != null && g.ok()) {
      config.decorated.addAll(Decoration.essentials(g.result()));
    }
  }

  /** One row per decorable room type on each floor, grouped by floor from the top down. */
  private void decorRows() {
    var g = lastGoodSameStyle();
    if (g == null || !g.ok()) {
      // The rooms come from the built house, so there is nothing to list until one exists.
      add(new SettingRow.Header(Component.translatable("ui.zalvira.opt.decor.waiting")));
      return;
    }
    var r = g.result();
    var floors = new TreeSet<Integer>();
    for (var ri : r.rooms) floors.add(ri.floor());
    // Floors are listed from the top down; each floor gets a header only if it has at least one
    // decorable room.
    for (int f : floors.descendingSet()) {
      var seen = EnumSet.noneOf(RoomType.class); // one row per room type on a floor
      var floorRows = new ArrayList<SettingRow>();
      for (int i = 0; i < r.rooms.size(); i++) {
        var ri = r.rooms.get(i);
        var t = r.roomTypes.get(i);
        // seen.add fails for a repeated type, so each type gets one row per floor however many
        // rooms share it.
        if (ri.floor() != f || !Decoration.decorable(t, ri.circulation()) || !seen.add(t)) continue;
        int key = HouseConfig.decorKey(f, t);
        floorRows.add(new SettingRow.DecorToggle(this,
                Component.translatable("room.zalvira." + ri.label()), f, t.key,
                () -> config.decorated.contains(key), v -> {
                  if (v) config.decorated.add(key); else config.decorated.remove(key);
                }));
      }
      if (floorRows.isEmpty()) continue;
      add(new SettingRow.Header(floorName(f)));
      floorRows.forEach(this::add);
    }
  }

  /** Why the grounds are limited, or null when the user is choosing freely. */
  @Nullable private Component groundsLimit(Style st) {
    String k = "ui.zalvira.opt.grounds.limit.";
    if (config.basement == HouseConfig.Basement.MASSIVE) return Component.translatable(k + "massive_basement");
    if (config.form == HouseConfig.Form.TINY) return Component.translatable(k + "tiny");
    if (config.cellarRooms) return Component.translatable(k + "cellar");
    if (HouseConfig.bigHill(config, st)) return Component.translatable(k + "hill", st.maxFloors);
    return null;
  }

  /** On means underground is allowed - either chosen, or required by the style or form. */
  boolean hasUnderground() {
    return !config.aboveGround || undergroundFixed(style()) != null;
  }

  /**
   * Turning underground off remembers the basement, the mine and the cellar rooms; turning it
   * back on restores them.
   */
  private void setUnderground(boolean on) {
    // Also a no-op when the style or form requires underground, since hasUnderground then stays
    // true.
    if (on == hasUnderground()) return;
    if (!on) {
      // Remembered before clearing so turning it back on restores the exact setup.
      keptBasement = config.basement;
      keptMine = config.rooms.contains(RoomType.MINE);
      keptCellar = config.cellarRooms;
      config.basement = HouseConfig.Basement.NONE;
      config.rooms.remove(RoomType.MINE);
      config.cellarRooms = false;
      config.aboveGround = true;
      autoCellar = false;
      return;
    }
    config.aboveGround = false;
    // A remembered NONE counts as nothing remembered, so the style default is used.
    config.basement = keptBasement != null && keptBasement != HouseConfig.Basement.NONE
            ? keptBasement : style().defBasement;
    if (keptMine) config.rooms.add(RoomType.MINE);
    // Restore what the house had; without a memory, one storey gets cellar rooms.
    config.cellarRooms = keptBasement != null ? keptCellar : config.floors == 1;
    // Only an automatic cellar is marked, so setFloors may remove it later. A restored one counts
    // as the player's own choice.
    autoCellar = keptBasement == null && config.cellarRooms; // an automatic cellar can still be taken back
    keptBasement = null;
  }

  /** What requires underground, or null when the user is really choosing. */
  @Nullable private Component undergroundFixed(Style st) {
    // A null result means the toggle is free to change.
    if (!HouseConfig.undergroundRequired(st, config.form)) return null;
    // Names the cottage form or the style as what requires underground.
    return Component.translatable("ui.zalvira.opt.underground_all."
            + (config.form.cottage() ? "cottage" : "style"));
  }

  /** Why the basement choice is limited, or null when the user is choosing. */
  @Nullable private Component basementLimit(Style st) {
    String k = "ui.zalvira.opt.basement.limit.";
    if (config.form.cottage()) return Component.translatable(k + "cottage");
    if (st.roomsBelow) return Component.translatable(k + "style");
    if (config.cellarRooms) return Component.translatable(k + "cellar");
    if (st.needsBasement) return Component.translatable(k + "needed");
    return null;
  }

  private SettingRow.Toggle tipToggle(String key, BooleanSupplier get, Consumer<Boolean> set) {
    return new SettingRow.Toggle(this, Component.translatable(key), get, set, null)
            .tip(key + ".tooltip");
  }

  /** The values that survive normalisation - the others are not offered. */
  private <E> E[] sticking(E[] values, BiConsumer<HouseConfig, E> set, Function<HouseConfig, E> get) {
    return Arrays.stream(values).filter(v -> {
      var c = config.copy();
      set.accept(c, v);
      // A value is offered only if it survives normalisation of the current design. Example: if
      // normalisation turns a chosen wood back into DEFAULT, that wood is left out. Comparing with
      // == relies on the values being enum constants.
      return get.apply(c.normalized()) == v;
    }).toArray(n -> Arrays.copyOf(values, n));
  }

  /** Switches the form, adjusts the size for tiny and cottage forms, and says when rooms were dropped. */
  private void switchForm(HouseConfig.Form form) {
    if (form == config.form) return;
    var before = config.form;
    // The counts 1 and 2 passed to the notices below are the room counts shown for tiny and
    // cottage forms.
    int dropped = config.switchForm(form);
    if (form == HouseConfig.Form.TINY) config.setSize(HouseConfig.Size.SMALL);
    else if (form == HouseConfig.Form.COTTAGE && before == HouseConfig.Form.TINY) {
      // Moving from tiny to cottage bumps the size to MEDIUM, the smallest size cottages offer.
      config.setSize(HouseConfig.Size.MEDIUM);
    }
    if (dropped > 0) notice(form == HouseConfig.Form.TINY
            ? Component.translatable("ui.zalvira.tiny_rooms", 1)
            : Component.translatable("ui.zalvira.cottage_rooms", 2), false);
  }

  /**
   * A one-storey house with underground gets cellar rooms automatically; adding storeys takes an
   * automatic cellar away again. An explicit choice is left alone.
   */
  private void setFloors(int v) {
    int before = config.floors;
    config.floors = v;
    // Cottages always have cellar rooms, so the automatic cellar rule does not apply.
    if (config.form.cottage()) return;
    if (v == 1 && !config.cellarRooms && !cellarChosen && hasUnderground()) {
      config.cellarRooms = true;
      autoCellar = true;
    } else if (v > 1 && before == 1 && config.cellarRooms && autoCellar) {
      config.cellarRooms = false;
      autoCellar = false;
    }
  }

  /** The room's name as this style labels it. */
  private Component roomName(RoomType t) {
    return Component.translatable("room.zalvira." + style().label(t));
  }

  /** "Default" names the style's own material when it has one. */
  private static Component materialText(String group, Enum<?> v, @Nullable Enum<?> own) {
    // Matched by name because the material enums differ in type but each has a DEFAULT.
    if (!v.name().equals("DEFAULT")) return enumText(group, v);
    return own == null ? Component.translatable("ui.zalvira.material.default")
            : Component.translatable("ui.zalvira.material.default_of", enumText(group, own));
  }

  /** Translation lookup for a simple enum value. */
  static Component enumText(String group, Enum<?> v) {
    return Component.translatable("ui.zalvira." + group + "." + v.name().toLowerCase(Locale.ROOT));
  }

  /** The tier wording: a setting's own name for the tier if it has one, else the shared size names. */
  static Component tierText(String group, HouseConfig.Tiered v) {
    if (v.tier() == null) return Component.translatable("ui.zalvira." + group + ".none");
    String tier = v.tier().name().toLowerCase(Locale.ROOT);
    String own = "ui.zalvira." + group + "." + tier;
    // Uses the setting's own wording for a tier when the language has that key, and otherwise the
    // shared size names.
    return Component.translatable(Language.getInstance().has(own)
            ? own : "ui.zalvira.size." + tier);
  }

  /** The mine's type and size together. */
  static Component mineText(MineSpec spec) {
    return Component.translatable("ui.zalvira.mine.summary",
            enumText("mine_type", spec.type()), tierText("mine_size", spec.size()));
  }

  /** Why a room cannot be toggled, or null. */
  @Nullable private Component roomFixed(Style st, RoomType t) {
    boolean cottage = config.form.cottage();
    if (t.locked()) return LOCKED;
    if (t == RoomType.MINE && !hasUnderground()) {
      return Component.translatable("ui.zalvira.opt.underground_all.off");
    }
    if ((t == RoomType.LIVING_ROOM && st.livingHall && !cottage)
            || (t == RoomType.STORAGE && st.storageHall && !cottage)) {
      return Component.translatable("ui.zalvira.opt.room.hall", roomName(t));
    }
    return null;
  }

  /** Toggles every room the style offers that is not fixed. */
  private void setAllRooms(boolean on) {
    var st = style();
    int max = PrefabConfig.get(PrefabConfig.MAX_ROOMS, 24);
    for (var t : RoomType.values()) {
      if (!t.core() && !st.optionalRooms.contains(t)) continue;
      if (roomFixed(st, t) != null) continue;
      if (!on) {
        config.rooms.remove(t);
      } else if (t.kind != RoomType.Kind.OPTIONAL || config.optionalRoomCount() < max) {
        config.rooms.add(t); // stops at the room limit
      }
    }
  }

  private void setRoom(RoomType t, boolean on) {
    // Says so when the room limit refuses an optional room.
    if (on && t.kind == RoomType.Kind.OPTIONAL) {
      int max = PrefabConfig.get(PrefabConfig.MAX_ROOMS, 24);
      // Refused at the limit with a notice, and the design is left as it was.
      if (config.optionalRoomCount() >= max) {
        notice(Component.translatable("ui.zalvira.limit.rooms", max), true);
        return;
      }
    }
    if (on) config.rooms.add(t);
    else config.rooms.remove(t);
  }

  /** Switching style starts from the new style's defaults, keeping the seed and the mod choices. */
  private void switchStyle(StyleId id) {
    if (id == config.style) return;
    // Picker, automatic cellar and remembered underground belong to the old design.
    forgetEdits();
    long seed = config.seed;
    var before = config;
    config = HouseConfig.defaults(id);
    // The baseline is the new style's defaults, so the rail dots count changes against those.
    base = config.copy().normalized();
    config.seed = seed;
    // Mod features need their rooms, so those rooms come along.
    if (before.tssVault) config.rooms.add(RoomType.STORAGE);
    if (before.ironsSpells || before.hephaestusForge) config.rooms.add(RoomType.MAGIC);
    config.tssVault = before.tssVault;
    config.ironsSpells = before.ironsSpells;
    config.hephaestusForge = before.hephaestusForge;
    config.vaultAt = before.vaultAt;
    config.forgeAt = before.forgeAt;
    config.tableAt = before.tableAt;
    config.scrollAt = before.scrollAt;
    config.anvilAt = before.anvilAt;
    settingsScroll = 0;
  }

  /** Clears editing state that belongs to the design being left. */
  private void forgetEdits() {
    planEditor.pickerOpen = false;
    autoCellar = false;
    cellarChosen = false;
    keptBasement = null;
    // The default for the mine memory is true, so turning underground back on restores a mine when
    // nothing was remembered.
    keptMine = true;
  }

  /** Width available to a settings row. */
  private int rowW() {
    return setW - 18;
  }

  @Override
  public int accent() {
    return config.style.accent;
  }

  @Override
  public int rowWidth() {
    return rowW();
  }

  @Override
  @Nullable public SettingRow.Slider draggingSlider() {
    return draggingSlider;
  }

  @Override
  public void dragSlider(SettingRow.Slider s) {
    draggingSlider = s;
  }

  /** Turns every available room on or off. Returns whether anything changed. */
  @Override
  public boolean allRooms(boolean on) {
    // Compares encoded designs so "changed" means any difference at all, not only in the room set.
    var before = config.encode();
    setAllRooms(on);
    return !config.encode().equals(before);
  }

  /**
   * Applies one setting change: normalises, rebuilds the rows and names any other watched
   * settings that changed because of it. Returns whether the row accepted the change.
   */
  private boolean changeRow(SettingRow r, BooleanSupplier action) {
    var before = config.copy();
    // Used to tell whether the change itself raised a notice, so the auto-changed list can be
    // added to it.
    long noticeBefore = noticeUntil;
    if (!action.getAsBoolean()) return false;
    afterSettingChanged();

    String key = rowKey(r);
    // A style switch resets everything, so listing the changed settings would only be noise.
    if ("ui.zalvira.opt.style".equals(key)) return true;
    var list = Component.empty();
    for (var w : watched()) {
      // A row never reports itself. Size skips the width and depth rows because those sliders are
      // expected to move it.
      if (w.key().equals(key) || w.skipFor().contains(key)) continue;
      if (Objects.equals(w.get().apply(before), w.get().apply(config))) continue;
      if (!list.getSiblings().isEmpty()) list.append(", ");
      list.append(Component.translatable("ui.zalvira.auto_changed.item",
              Component.translatable(w.key()), w.text().apply(config)));
    }
    if (list.getSiblings().isEmpty()) return true;
    var auto = Component.translatable("ui.zalvira.auto_changed", list);
    // Appends to a notice the change itself raised rather than replacing it.
    notice(noticeUntil != noticeBefore && notice != null
            ? Component.empty().append(notice).append(" ").append(auto) : auto, false);
    return true;
  }

  /** A setting worth naming when it moves, with how to say what it is now. */
  private record Watch(String key, Function<HouseConfig, Object> get,
                       Function<HouseConfig, Component> text, Set<String> skipFor) {}

  /** The settings reported when another change alters them. */
  private List<Watch> watched() {
    var st = style();
    String o = "ui.zalvira.opt.";
    Set<String> none = Set.of();
    return List.of(
            new Watch(o + "form", c -> c.form, c -> enumText("form", c.form), none),
            new Watch(o + "size", HouseConfig::size, c -> tierText("size", c.size()),
                    Set.of(o + "width", o + "depth")),
            new Watch(o + "floors", c -> c.floors, c -> Component.literal(Integer.toString(c.floors)), none),
            new Watch(o + "room_size", c -> c.roomSize, c -> tierText("room_size", c.roomSize), none),
            new Watch(o + "cellar_rooms", c -> c.cellarRooms, c -> CommonComponents.optionStatus(c.cellarRooms), none),
            new Watch(o + "basement", c -> c.basement, c -> tierText("basement", c.basement), none),
            new Watch(o + "underground", c -> c.underground, c -> undergroundText(c.underground), none),
            new Watch(o + "grounds", c -> c.grounds, c -> tierText("grounds", c.grounds), none),
            new Watch(o + "porch", c -> c.porch, c -> CommonComponents.optionStatus(c.porch), none),
            new Watch(o + "balcony", c -> c.balcony, c -> CommonComponents.optionStatus(c.balcony), none),
            new Watch(o + "tint", c -> c.tint, c -> CommonComponents.optionStatus(c.tint), none),
            new Watch(o + "wood", c -> c.wood, c -> materialText("wood", c.wood, Materials.ownWood(st)), none),
            new Watch(o + "stone", c -> c.stone, c -> materialText("stone", c.stone, Materials.ownStone(st)), none),
            new Watch(o + "roof", c -> c.roof, c -> materialText("roof", c.roof, Materials.ownRoof(st)), none),
            new Watch(o + "growth", c -> c.growth, c -> enumText("growth", c.growth), none),
            new Watch("ui.zalvira.mods.tss", c -> c.tssVault, c -> CommonComponents.optionStatus(c.tssVault), none),
            new Watch("ui.zalvira.mods.irons", c -> c.ironsSpells, c -> CommonComponents.optionStatus(c.ironsSpells), none),
            new Watch("ui.zalvira.mods.arcanus", c -> c.hephaestusForge, c -> CommonComponents.optionStatus(c.hephaestusForge), none)
    );
  }

  /** The genre option names what it resolves to for this style. */
  private Component undergroundText(HouseConfig.Underground v) {
    return v == HouseConfig.Underground.GENRE
            ? Component.translatable("ui.zalvira.underground.genre_of",
                    enumText("underground", v.resolve(config.style)))
            : enumText("underground", v);
  }

  /** Runs after any row changes something: normalise, mark dirty, and - unless a slider drag owns the rebuild - rebuild now. */
  private void afterSettingChanged() {
    // Normalising comes first so the rebuilt rows and the debounced request both see the corrected
    // design.
    config = config.normalized();
    changed();
    if (draggingSlider == null) {
      rowsDirty = false;
      buildRows();
    } else rowsDirty = true; // keep the dragged widget alive
  }

  private void rotateHouse(int dir) {
    rotation = rotation.getRotated(dir > 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90);
    // Kept in the catalogue so the next screen or placement starts from the same facing.
    PrefabCatalogueScreen.rememberRotation(rotation);
  }

  private void zoomBy(float f) {
    // Zoom stays between 0.3 and 8.
    zoom = Mth.clamp(zoom * f, 0.3f, 8f);
  }

  private void resetView() {
    yaw = DEFAULT_YAW;
    pitch = DEFAULT_PITCH;
    zoom = 1;
  }

  private void setView(View v) {
    if (view == v) return;
    view = v;
    zoom = 1;
    // Each view has its own levels, so the index starts from the view's default.
    levelIndex = defaultLevel();
    updateWidgets();
  }

  /** The ground level inside, the ground floor in the plan, otherwise the first. */
  private int defaultLevel() {
    if (view == View.INTERIOR) {
      var s = displayedStructure();
      if (s != null) {
        for (int i = 0; i < s.levels.size(); i++) if (s.levels.get(i).key().equals("ground")) return i;
      }
      return 0;
    }
    if (view == View.PLAN) {
      var floors = planFloors();
      // The ground floor is floor 0. If it is missing, indexOf gives -1 and the first floor is
      // used.
      int i = floors.indexOf(0);
      return Math.max(0, i);
    }
    return 0;
  }

  /** The shown level as a key, so it can be found again after a rebuild. */
  @Nullable private Object shownLevel() {
    if (view == View.INTERIOR) {
      var s = displayedStructure();
      return s == null || s.levels.isEmpty() ? null
              : s.levels.get(Mth.clamp(levelIndex, 0, s.levels.size() - 1)).key();
    }
    if (view == View.PLAN) {
      var floors = planFloors();
      return floors.isEmpty() ? null
              : floors.get(Mth.clamp(levelIndex, 0, floors.size() - 1));
    }
    return null;
  }

  private int levelIndexOf(@Nullable Object level) {
    if (level == null) return defaultLevel();
    int i = -1;
    if (view == View.INTERIOR) {
      var s = displayedStructure();
      if (s != null) for (int k = 0; k < s.levels.size(); k++) if (s.levels.get(k).key().equals(level)) i = k;
    } else if (view == View.PLAN) {
      i = planFloors().indexOf(level);
    }
    // When the old level is gone, the old index is kept but clamped to the new count.
    return i >= 0 ? i : Mth.clamp(levelIndex, 0, Math.max(0, levelCount() - 1));
  }

  private int levelCount() {
    if (view == View.INTERIOR) {
      var s = displayedStructure();
      return s == null ? 0 : s.levels.size();
    }
    if (view == View.PLAN) return planFloors().size();
    return 0;
  }

  private void changeLevel(int d) {
    // With no levels the index stays 0.
    levelIndex = Mth.clamp(levelIndex + d, 0, Math.max(0, levelCount() - 1));
    planFloorShown();
    updateWidgets();
  }

  /** Makes the plan editor follow the floor shown in the plan view. */
  void planFloorShown() {
    if (config.plan == null || view != View.PLAN) return;
    var floors = planFloors();
    if (floors.isEmpty()) return;
    int f = floors.get(Mth.clamp(levelIndex, 0, floors.size() - 1));
    // Rows are rebuilt only when the editor's floor actually changes, which also clears its
    // selection and combining.
    if (f == planEditor.floor) return;
    planEditor.floor = f;
    planEditor.selected = -1;
    planEditor.combining = false;
    buildRows();
  }

  /** The build's note about one plan room, or null when there is none. */
  @Nullable GenResult.PlanNote planNote(int flat) {
    var g = current();
    if (config.plan == null || g == null || !g.ok()) return null;
    for (var n : g.result().planNotes) if (n.room() == flat) return n;
    return null;
  }

  private void regenerate() {
    // Always six digits, from 100000 to 999999.
    config.seed = 100000 + random.nextInt(900000); // six digits
    config = config.normalized();
    requestNow(); // no debounce for a new seed
  }

  private void randomise() {
    randomise(null);
  }

  /** Asks for a buildable random house, optionally of one form; the result replaces the design. */
  private void randomise(@Nullable HouseConfig.Form form) {
    if (randomising != null) return;
    randomising = GeneratedHouses.randomBuildable(config.style, form, random.nextLong(),
            PrefabConfig.get(PrefabConfig.MAX_ROOMS, 24));
  }

  public void surprise() {
    randomise();
  }

  public void surprise(HouseConfig.Form form) {
    randomise(form);
  }

  private void pollRandomise() {
    if (randomising == null || !randomising.isDone()) return;
    var c = randomising.isCompletedExceptionally() ? null : randomising.join();
    randomising = null;
    // On failure or a null result the design stays as it was.
    if (c == null) return; // the search failed; the button is live again to retry
    forgetEdits();
    config = withInstalledMods(c.copy()); // c is also the cached build's config; edits must not reach it
    buildRows();
    requestNow(); // build the picked house now
  }

  private void place() {
    var g = current();
    // Only a good current build is placed, never a draft or a stale model.
    if (g == null || !g.ok() || g.structure() == null) return;
    PrefabCatalogueScreen.rememberRotation(rotation);
    // The screen closes before placement begins, so placement runs with no screen open.
    if (minecraft != null) minecraft.setScreen(null);
    PlacementController.begin(Placeable.of(config, g.structure()), rotation);
  }

  private void togglePresets() {
    presetsOpen = !presetsOpen;
    presets.confirmDelete = null;
    if (presetsOpen) {
      presetName.setValue(Presets.suggestName(Component.translatable(
              "prefab.zalvira." + config.style.key + ".short").getString()));
      setFocused(presetName);
    }
    updateWidgets();
  }

  private void savePreset() {
    var name = Presets.clean(presetName.getValue());
    if (name.isEmpty()) {
      notice(Component.translatable("ui.zalvira.presets.name_needed"), true);
      return;
    }
    if (Presets.put(name, config)) {
      notice(Component.translatable("ui.zalvira.presets.saved", name), false);
    } else {
      notice(Component.translatable("ui.zalvira.presets.full", 64), true);
    }
  }

  void loadPreset(Presets.Preset p) {
    var c = p.config();
    if (c == null) {
      notice(Component.translatable("ui.zalvira.presets.invalid"), true);
      return;
    }
    forgetEdits(); // a preset is a different design, not a correction of the current one
    config = withInstalledMods(c);
    buildRows();
    requestNow();
    presetsOpen = false;
    updateWidgets();
    if (p.outdated()) notice(Component.translatable("ui.zalvira.presets.outdated", p.name()), true);
    else notice(Component.translatable("ui.zalvira.presets.loaded", p.name()), false);
  }

  @Override
  public void onClose() {
    if (presetsOpen) { // Escape closes an open panel first, not the screen.
      togglePresets();
      return;
    }
    if (planEditor.pickerOpen) {
      planEditor.pickerOpen = false;
      updateWidgets();
      return;
    }
    // The catalogue keeps the design for the session.
    if (parent instanceof PrefabCatalogueScreen catalogue) catalogue.remember(config);
    if (minecraft != null) minecraft.setScreen(parent);
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void tick() {
    if (rowsDirty && draggingSlider == null) {
      rowsDirty = false;
      buildRows();
    }
    // Polled here as well as in render, so results land even when frames are skipped.
    pollGeneration();
    updateWidgets();
  }

  @Override
  public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // Drawn in render instead.
  }

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // Polling before drawing means a finished build shows in this same frame.
    pollGeneration();
    renderTransparentBackground(g);
    g.fill(0, 0, width, height, 0xC00B0D11);

    float target = PlacementMath.degrees(rotation);
    float diff = Mth.wrapDegrees(target - shownRotation);
    // The shown angle eases a quarter of the way to the target each frame and snaps once within
    // half a degree. Wrapping makes it turn the short way, so 270 to 0 goes +90.
    shownRotation = Math.abs(diff) < 0.5f ? target : shownRotation + diff * 0.25f;

    var title = Component.translatable("ui.zalvira.customise.title",
            Component.translatable("prefab.zalvira." + config.style.key + ".name"));
    g.drawString(font, font.plainSubstrByWidth(title.getString(), width - 40), 8, 8, 0xFFE6C473, false);
    g.fill(6, 20, width - 6, 21, 0x26FFFFFF);

    renderSettings(g, mouseX, mouseY);
    if (presetsOpen) presets.render(g, mouseX, mouseY);
    else if (planEditor.pickerOpen) planEditor.renderPicker(g, mouseX, mouseY, pickerFind.getValue());
    else renderPreview(g, mouseX, mouseY);
    info.render(g, mouseX, mouseY);
    g.drawString(font, Component.translatable("ui.zalvira.seed"),
            infoX + 6, seedBox.getY() + 4, 0xFF6B717B, false);

    super.render(g, mouseX, mouseY, partialTick);
    renderTooltips(g, mouseX, mouseY);
  }

  /** First row goes under the tab title. */
  private int rowsTop() {
    return setY + 20;
  }

  /** The settings column: a header, then the scrolling list of option rows. */
  private void renderSettings(GuiGraphics g, int mx, int my) {
    UiTheme.panel(g, setX, setY, setW, setH, 0xD0161A21);
    g.fill(setX, setY, setX + setW, setY + 2, UiTheme.withAlpha(config.style.accent, 255));
    String tabName = Component.translatable("ui.zalvira.ctab." + tab.name().toLowerCase(Locale.ROOT)).getString();
    g.drawString(font, UiTheme.ellipsize(font, tabName, setW - 16
            - (resetTabBtn.visible ? resetTabBtn.getWidth() + 4 : 0)), setX + 8, setY + 6, 0xFFE6C473, false);

    int x = setX + 8, w = rowW();
    int top = rowsTop(), bottom = setY + setH - 4;
    // The scroll range comes from the content height measured in the previous frame, so the first
    // frame after a rebuild may clamp against an old height.
    int max = Math.max(0, settingsContentH - (bottom - top));
    settingsScroll = Mth.clamp(settingsScroll, 0, max);

    g.enableScissor(setX + 1, top, setX + setW - 1, bottom);
    int y = top - (int) settingsScroll;
    int contentStart = y;
    boolean inPanel = PrefabCatalogueScreen.inRect(mx, my, setX, top, setW, bottom - top);
    for (var r : shownRows()) {
      // Off-screen rows are skipped for drawing but still add their height.
      if (y + r.h >= top && y <= bottom) {
        boolean hover = inPanel && my >= y && my < y + r.h && !(r instanceof SettingRow.Header);
        if (hover) g.fill(setX + 2, y, setX + setW - 2, y + r.h, 0x10FFFFFF);
        r.render(g, x, y, w, hover);
      }
      y += r.h;
    }
    settingsContentH = y - contentStart + 4;
    g.disableScissor();

    if (max > 0) {
      int trackH = bottom - top;
      // The bar is proportional to the visible share, at least 14 pixels. Example: track 200 and
      // content 400 give a bar of 100.
      int barH = Math.max(14, trackH * trackH / Math.max(1, settingsContentH));
      int barY = top + (int) ((trackH - barH) * (settingsScroll / max));
      g.fill(setX + setW - 4, barY, setX + setW - 2, barY + barH, 0x60FFFFFF);
    }
  }

  /** @param originOut receives the row's x/y so the hit point can be localised */
  @Nullable private SettingRow rowAt(double mx, double my, int[] originOut) {
    int top = rowsTop(), bottom = setY + setH - 4;
    if (!PrefabCatalogueScreen.inRect(mx, my, setX, top, setW, bottom - top)) return null;
    int y = top - (int) settingsScroll;
    for (var r : shownRows()) {
      if (my >= y && my < y + r.h) {
        originOut[0] = setX + 8;
        originOut[1] = y;
        return r;
      }
      y += r.h;
    }
    return null;
  }

  private void renderPreview(GuiGraphics g, int mx, int my) {
    UiTheme.panel(g, pvX, pvY, pvW, pvH, 0xB0101317);
    int cx = pvX + pvW / 2;
    // Interior and plan leave room for the level controls under the view tabs.
    int areaY = pvY + ((view == View.INTERIOR || view == View.PLAN) ? 40 : 22);
    int areaH = pvY + pvH - 24 - areaY;
    int cy = areaY + areaH / 2;

    var display = displayed();
    var s = displayedStructure();

    // With nothing to show yet, this is either a failure list or the generating spinner.
    if (s == null) {
      var cur = current();
      if (cur != null && !cur.ok()) {
        drawProblems(g, cur, pvX + 12, cy - 20, pvW - 24);
      } else {
        PrefabCatalogueScreen.drawSpinner(g, cx, cy - 8, UiTheme.withAlpha(config.style.accent, 0xE0));
        g.drawCenteredString(font, Component.translatable("ui.zalvira.generating"), cx, cy + 6, 0xFF9BA1AB);
      }
      return;
    }

    switch (view) {
      case EXTERIOR, INTERIOR -> renderModel(g, s, areaY, areaH);
      case PLAN -> plan.render(g, display, mx, my, areaY, areaH);
      case MINE -> renderMine(g, display, areaY, areaH);
    }

    // Status over whatever is shown: busy, a draft that could not be built, or a failure.
    var cur = current();
    if (busy()) {
      PrefabCatalogueScreen.drawSpinner(g, pvX + pvW - 14, pvY + 30, UiTheme.withAlpha(config.style.accent, 0xE0));
      var t = Component.translatable("ui.zalvira.status.generating");
      g.drawString(font, t, pvX + pvW - 24 - font.width(t), pvY + 26, 0xFF9BA1AB, false);
    } else if (cur != null && cur.draft() != null) {
      // The plan held but the model could not be built - list why.
      int y = areaY + 2;
      for (var m : cur.result().errors) {
        for (var line : font.split(GenMessages.text(m), pvW - 16)) {
          g.fill(pvX + 4, y - 1, pvX + pvW - 4, y + 9, 0xC0301010);
          g.drawString(font, line, pvX + 8, y, 0xFFF3B0B0, false);
          y += 10;
        }
      }
    } else if (cur != null && !cur.ok()) {
      g.fill(pvX + 1, areaY, pvX + pvW - 1, areaY + areaH, 0xA0101317);
      drawProblems(g, cur, pvX + 12, areaY + 10, pvW - 24);
    }

    // Layer controls. Only for the views that have levels.
    if (view == View.PLAN && plan.floorTabsFit()) {
      plan.renderFloorTabs(g, mx, my);
    } else if ((view == View.INTERIOR || view == View.PLAN) && levelCount() > 0) {
      var name = currentLevelName(s);
      int lx = levelPrevBtn.getX() + 20, rx = levelNextBtn.getX() - 4;
      String txt = font.plainSubstrByWidth(name.getString(), rx - lx);
      g.drawString(font, txt, lx + (rx - lx - font.width(txt)) / 2, pvY + 26, 0xFFEDEBE6, false);
    }

    var facing = Component.translatable("ui.zalvira.facing",
            UiTheme.directionName(PlacementMath.facing(rotation)));
    int fy = pvY + pvH - 16;
    // The facing label is drawn only if it ends before the zoom buttons.
    if (pvX + 48 + font.width(facing) < pvX + pvW - 68) {
      g.drawString(font, facing, pvX + 48, fy, 0xFFEDEBE6, false);
    }
  }

  private Component currentLevelName(PrefabStructure s) {
    if (view == View.INTERIOR) {
      if (s.levels.isEmpty()) return Component.empty();
      return PrefabCatalogueScreen.levelName(s.levels.get(Mth.clamp(levelIndex, 0, s.levels.size() - 1)).key());
    }
    var floors = planFloors();
    if (floors.isEmpty()) return Component.empty();
    return floorName(floors.get(Mth.clamp(levelIndex, 0, floors.size() - 1)));
  }

  /** Negative floors are basement, 0 is the ground floor, the rest are numbered. */
  static Component floorName(int floor) {
    if (floor < 0) return Component.translatable("ui.zalvira.level.basement");
    if (floor == 0) return Component.translatable("ui.zalvira.level.ground");
    return Component.translatable("ui.zalvira.level.floor_n", floor);
  }

  private void drawProblems(GuiGraphics g, GeneratedHouses.Generated cur, int x, int y, int w) {
    g.drawString(font, Component.translatable("ui.zalvira.status.failed"), x, y, 0xFFF07474, false);
    y += 12;
    for (var m : cur.result().errors) {
      for (var line : font.split(GenMessages.text(m), w)) {
        g.drawString(font, line, x, y, 0xFFF3B0B0, false);
        y += 10;
      }
      y += 2;
    }
  }

  private void renderModel(GuiGraphics g, PrefabStructure s, int areaY, int areaH) {
    // The interior view is cut at the selected level.
    PrefabStructure.Level level = null;
    if (view == View.INTERIOR && !s.levels.isEmpty()) {
      level = s.levels.get(Mth.clamp(levelIndex, 0, s.levels.size() - 1));
    }
    // The exterior is cut from one below ground level up; the interior from one below the selected
    // floor up to that level's cut height.
    int minY = level == null ? s.groundY - 1 : level.floorY() - 1;
    int maxY = level == null ? s.sizeY - 1 : level.cutY();
    var mesh = MeshManager.get(s, minY, maxY, true);
    if (mesh != null) {
      float focus = level == null ? s.groundY + s.heightAboveGround() * 0.35f : level.floorY() + 1.5f;
      float radius = level == null ? PrefabCatalogueScreen.exteriorRadius(s)
              : (float) Math.sqrt(s.sizeX * s.sizeX + s.sizeZ * s.sizeZ) * 0.5f;
      GuiStructureRenderer.render(g, s, mesh, pvX + 1, areaY, pvW - 2, areaH,
              yaw + viewBase, pitch, zoom, shownRotation, focus, radius, true, misplaced());
    } else {
      int cx = pvX + pvW / 2, cy = areaY + areaH / 2;
      PrefabCatalogueScreen.drawSpinner(g, cx, cy - 8, UiTheme.withAlpha(config.style.accent, 0xE0));
      int pct = Math.round(MeshManager.progress(s, minY, maxY) * 100);
      g.drawCenteredString(font, Component.translatable("ui.zalvira.preparing", pct), cx, cy + 6, 0xFF9BA1AB);
    }
  }

  /** Cells of pieces that did not fit, as {x, y, z, mode}. */
  private List<int[]> misplaced() {
    var cur = current();
    if (cur == null || cur.draft() == null) return List.of();
    var out = new ArrayList<int[]>();
    for (var p : cur.result().pieces) {
      if (p.fits()) continue;
      int floorY = cur.result().rooms.get(p.room()).floorY();
      boolean forge = p.kind().equals("forge");
      boolean vault = p.kind().equals("vault");
      // Forge cells sit on the floor level and others one above it. Mode is 2 for the forge and
      // vault pieces and 1 for the rest.
      for (var c : p.cells()) out.add(new int[]{c[0], forge ? floorY : floorY + 1, c[1],
              forge || vault ? 2 : 1});
    }
    return out;
  }

  /** The mine, built on its own below the house's ground level. */
  private void renderMine(GuiGraphics g, GeneratedHouses.Generated gen, int areaY, int areaH) {
    int cx = pvX + pvW / 2, cy = areaY + areaH / 2;
    var spec = gen.result().mine;
    var house = gen.structure();
    if (spec == null || house == null) {
      g.drawCenteredString(font, Component.translatable("ui.zalvira.view.mine.none"),
              cx, cy - 4, 0xFF9BA1AB);
      return;
    }
    // Fetched every frame until the future is done; the spinner shows meanwhile.
    var f = GeneratedHouses.minePreview(spec, house.groundY);
    var s = f.isDone() && !f.isCompletedExceptionally() ? f.join() : null;
    var mesh = s == null ? null : MeshManager.get(s, 0, s.sizeY - 1, true);
    if (mesh == null) {
      PrefabCatalogueScreen.drawSpinner(g, cx, cy - 8, UiTheme.withAlpha(config.style.accent, 0xE0));
      int pct = s == null ? 0 : Math.round(MeshManager.progress(s, 0, s.sizeY - 1) * 100);
      g.drawCenteredString(font, Component.translatable("ui.zalvira.preparing", pct),
              cx, cy + 6, 0xFF9BA1AB);
      return;
    }
    // Framed to show the whole extent, with the pitch kept low.
    float radius = (float) Math.sqrt(s.sizeX * s.sizeX + s.sizeZ * s.sizeZ + s.sizeY * s.sizeY) * 0.5f;
    GuiStructureRenderer.render(g, s, mesh, pvX + 1, areaY, pvW - 2, areaH,
            yaw + viewBase, Math.min(pitch, 20), zoom, shownRotation, s.sizeY * 0.5f, radius, true);
    var info = Component.translatable("ui.zalvira.mine.info", mineText(spec));
    g.drawString(font, font.plainSubstrByWidth(info.getString(), pvW - 12),
            pvX + 6, areaY + 2, 0xFF9BA1AB, false);
  }

  /** The floors that have rooms, in ascending order. */
  List<Integer> planFloors() {
    var g = displayed();
    var set = new TreeSet<Integer>();
    if (g != null) for (var r : g.result().rooms) set.add(r.floor());
    return new ArrayList<>(set);
  }

  /** Tooltips drawn last so they sit above both columns. */
  private void renderTooltips(GuiGraphics g, int mx, int my) {
    if (presetsOpen) return;
    int[] o = new int[2];
    // With a debug hover set, that row's tooltip is shown at a fixed spot instead of at the mouse.
    SettingRow r = debugHover != null ? debugRow(debugHover) : rowAt(mx, my, o);
    if (debugHover != null) { mx = setX + setW - 20; my = setY + 40; }
    if (r != null && r.tooltip() != null) {
      g.renderTooltip(font, font.split(r.tooltip(), 220), mx, my);
    } else if (view == View.PLAN && PrefabCatalogueScreen.inRect(mx, my, pvX, pvY, pvW, pvH)) {
      plan.renderTooltip(g, mx, my);
    }
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    // Widgets first, so a click meant for them does not act on a row behind them.
    if (super.mouseClicked(mx, my, button)) return true;
    // Clicking away from the seed box drops its focus and shows the stored seed again.
    if (!seedBox.isMouseOver(mx, my) && seedBox.isFocused()) {
      seedBox.setFocused(false);
      syncSeedBox(); // show the current seed rather than a half-typed one
    }

    if (info.click(mx, my)) {
      playClick();
      return true;
    }

    int[] o = new int[2];
    SettingRow r = rowAt(mx, my, o);
    if (r != null) {
      if (changeRow(r, () -> r.click(mx - o[0], my - o[1], rowW(), button))) playClick();
      return true;
    }

    if (planEditor.pickerOpen && !presetsOpen && PrefabCatalogueScreen.inRect(mx, my, pvX, pvY, pvW, pvH)) {
      if (planEditor.clickPicker(mx, my)) playClick();
      return true;
    }
    if (presetsOpen && PrefabCatalogueScreen.inRect(mx, my, pvX, pvY, pvW, pvH)) {
      if (presets.click(mx, my)) playClick();
      return true;
    }

    // Only the left button acts on the plan; other buttons fall through to rotating the camera.
    if (!presetsOpen && view == View.PLAN && PrefabCatalogueScreen.inRect(mx, my, pvX, pvY, pvW, pvH) && button == 0) {
      if (plan.clickFloorTab(mx, my)) { playClick(); return true; }
      // The plan's own controls come before selecting the room under them.
      if (plan.click(mx, my)) return true;
      if (config.plan != null && plan.hoveredPlan() >= 0) {
        int flat = plan.hoveredPlan();
        // While combining, a click on another room joins the pair.
        if (planEditor.combining && planEditor.selected >= 0 && planEditor.joinFlat(flat)) return true;
        planEditor.selectFlat(flat);
        selectTab(Tab.ROOMS);
        playClick();
        return true;
      }
      // Empty space clears the selection.
      if (config.plan != null && planEditor.selected >= 0) {
        planEditor.selected = -1;
        planEditor.combining = false;
        planRebuilt();
        return true;
      }
    }
    if (!presetsOpen
            && PrefabCatalogueScreen.inRect(mx, my, pvX, pvY, pvW, pvH)) {
      dragging = true;
      return true;
    }
    return false;
  }

  @Override
  public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
    if (draggingSlider != null) {
      var sl = draggingSlider;
      changeRow(sl, () -> sl.setFrom(mx - (setX + 8), rowW()));
      return true;
    }
    if (dragging) {
      yaw += (float) dx * 0.8f;
      // Pitch stays between -15 and 89, so the camera never flips over the top.
      pitch = Mth.clamp(pitch + (float) dy * 0.6f, -15, 89);
      return true;
    }
    return super.mouseDragged(mx, my, button, dx, dy);
  }

  @Override
  public boolean mouseReleased(double mx, double my, int button) {
    // Releasing ends both drags. A rebuild deferred by a slider drag happens on the next tick.
    draggingSlider = null;
    dragging = false;
    return super.mouseReleased(mx, my, button);
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double scrollX, double delta) {
    if (PrefabCatalogueScreen.inRect(mx, my, setX, setY, setW, setH)) {
      int[] o = new int[2];
      SettingRow r = rowAt(mx, my, o);
      // Shift with the wheel over a slider steps it; otherwise the wheel scrolls the list.
      if (r instanceof SettingRow.Slider sl && hasShiftDown()) {
        changeRow(sl, () -> sl.nudge(delta > 0 ? 1 : -1));
      } else {
        settingsScroll -= delta * 16;
      }
      return true;
    }
    if (PrefabCatalogueScreen.inRect(mx, my, pvX, pvY, pvW, pvH)) {
      if (presetsOpen) presets.scroll -= delta * 18;
      else if (planEditor.pickerOpen) planEditor.pickerScroll -= delta * 16;
      else zoomBy(delta > 0 ? 1.12f : 1 / 1.12f);
      return true;
    }
    if (PrefabCatalogueScreen.inRect(mx, my, infoX, infoY, infoW, infoBodyBottom - infoY)) {
      info.scroll -= delta * 14;
      return true;
    }
    return super.mouseScrolled(mx, my, scrollX, delta);
  }

  @Override
  public boolean keyPressed(int key, int scan, int mods) {
    // Enter in the name field saves the preset.
    if (presetsOpen && presetName.isFocused()
            && (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER)) {
      savePreset();
      return true;
    }
    // A focused text field owns its keys, except Escape.
    if (getFocused() instanceof EditBox box && box.isFocused() && key != InputConstants.KEY_ESCAPE) {
      return super.keyPressed(key, scan, mods);
    }
    // The plan view gets the keys first.
    if (view == View.PLAN && !presetsOpen && !planEditor.pickerOpen && plan.keyPressed(key)) {
      return true;
    }
    switch (key) {
      case InputConstants.KEY_Q, InputConstants.KEY_LEFT -> rotateHouse(-1);
      case InputConstants.KEY_E, InputConstants.KEY_RIGHT -> rotateHouse(1);
      case InputConstants.KEY_R -> { regenerate(); return true; }
      // Rebuilds the current design without waiting for the debounce.
      case InputConstants.KEY_G -> { requestNow(); return true; }
      // Tab cycles the views.
      case InputConstants.KEY_TAB -> setView(View.values()[(view.ordinal() + 1) % View.values().length]);
      // Page Up goes up a level; index 0 is the lowest.
      case InputConstants.KEY_PAGEUP -> changeLevel(1);
      case InputConstants.KEY_PAGEDOWN -> changeLevel(-1);
      default -> { return super.keyPressed(key, scan, mods); }
    }
    return true;
  }

  /** Moves the piece being arranged in the plan view. */
  public void movePiece(int sx, int sy) {
    plan.movePiece(sx, sy);
  }

  public void turnPiece() {
    plan.turnPiece();
  }

  public void resetPiece() {
    plan.resetPiece();
  }

  /** Takes the design the plan view produced and builds it. */
  void arranged(HouseConfig next) {
    config = next.normalized();
    playClick();
    requestNow();
    updateWidgets();
  }

  public void debugArrange(@Nullable String kind) {
    plan.arranging = kind;
    updateWidgets();
  }

  @Nullable public String debugArranging() {
    return plan.arranging;
  }

  /** Where a piece would be picked up, in screen space. */
  @Nullable public double[] debugPieceScreen(String kind) {
    return plan.pieceScreen(kind);
  }

  public boolean debugCanPlace() {
    return placeBtn.active;
  }

  /** The UI click sound. */
  void playClick() {
    UiTheme.click(0.2f, 1.7f);
  }

  /** Applies a plan edit like any other setting change. */
  void planChanged() {
    afterSettingChanged();
    playClick();
  }

  /** Rebuilds the rows after the plan selection changed. */
  void planRebuilt() {
    buildRows();
    updateWidgets();
  }

  /** Switches to the plan view on the ground floor. */
  void planStarted() {
    setView(View.PLAN);
    showPlanFloor(0);
  }

  /** Brings up the ground floor and reports which preset was applied. */
  void planPreset(PlanPresets.Preset p) {
    setView(View.PLAN);
    showPlanFloor(0);
    notice(Component.translatable("ui.zalvira.plan.preset.applied",
            Component.translatable("ui.zalvira.plan.preset." + p.name().toLowerCase(Locale.ROOT))), false);
    planChanged();
  }

  void showPlanFloor(int floor) {
    int i = planFloors().indexOf(floor);
    if (view == View.PLAN && i >= 0) levelIndex = i;
  }

  void pickerOpened() {
    presetsOpen = false;
    pickerFind.setValue("");
    setFocused(pickerFind);
    updateWidgets();
  }

  int planSelected() {
    return config.plan == null ? -1 : planEditor.selectedFlat();
  }

  public void debugSet(HouseConfig c) {
    config = withInstalledMods(c.normalized());
    buildRows();
    requestNow();
  }

  public boolean debugSettled() {
    return !busy() && current() != null;
  }

  public void debugView(int mode, int level) {
    setView(View.values()[Mth.clamp(mode, 0, View.values().length - 1)]);
    // Clamped to the new view's level count after setView has set the default level.
    levelIndex = Mth.clamp(level, 0, Math.max(0, levelCount() - 1));
    updateWidgets();
  }

  public void debugRotate() {
    rotateHouse(1);
    // Skips the easing so the preview shows the new facing at once.
    shownRotation = PlacementMath.degrees(rotation); // skip the easing
  }

  /** Turns the preview camera by the given degrees. */
  public void debugTurn(float degrees) {
    yaw += degrees;
  }

  public void debugRandomise() {
    randomise();
  }

  public void debugRegenerate() {
    regenerate();
  }

  public void debugPresets(boolean open) {
    if (open != presetsOpen) togglePresets();
  }

  public void debugPlace() {
    place();
  }

  public void debugScrollTo(String key) {
    showTabOf(key);
    int y = 0;
    for (var r : shownRows()) {
      // Sets the scroll to the row's top; the clamp in the next render fixes any overshoot.
      if (key.equals(rowKey(r))) { settingsScroll = y; return; }
      y += r.h;
    }
  }

  @Nullable private static String rowKey(SettingRow r) {
    if (r instanceof SettingRow.DecorToggle dt) return dt.key;
    Component label = r instanceof SettingRow.Header hd ? hd.text
            : r instanceof SettingRow.Cycle<?> c ? c.label
            : r instanceof SettingRow.Toggle t ? t.label
            : r instanceof SettingRow.Slider s ? s.label
            : r instanceof SettingRow.AllRooms a ? a.label : null;
    // Only translatable labels give a key; literal labels and note rows return null.
    return label != null && label.getContents() instanceof TranslatableContents tc ? tc.getKey() : null;
  }

  /** Scrolls the row into view and clicks it - one call so the scroll position cannot shift between the two. */
  public boolean debugClickOption(String key, int button) {
    showTabOf(key);
    // Four extra pixels, the same padding renderSettings adds to the content height.
    int total = 4;
    for (var r : shownRows()) total += r.h;
    int top = rowsTop(), bottom = setY + setH - 4;
    int y = 0;
    for (var r : shownRows()) {
      if (key.equals(rowKey(r))) {
        // Centres the row in the view, clamped to the scroll range. The click then lands near the
        // right edge of the row, at its vertical middle.
        settingsScroll = Mth.clamp(y - (bottom - top) / 2.0, 0, Math.max(0, total - (bottom - top)));
        mouseClicked(setX + setW - 14, top - (int) settingsScroll + y + r.h / 2.0, button);
        return true;
      }
      y += r.h;
    }
    return false;
  }

  /** The texts of all note rows, in order. */
  public List<String> debugNotes() {
    var out = new ArrayList<String>();
    for (var r : rows) if (r instanceof SettingRow.Note n) out.add(n.text.get().getString());
    return out;
  }

  /** The keys of all rows except headers and rows without a key. */
  public List<String> debugRows() {
    var out = new ArrayList<String>();
    for (var r : rows) {
      if (r instanceof SettingRow.Header) continue;
      String k = rowKey(r);
      if (k == null) continue;
      out.add(k);
    }
    return out;
  }

  @Nullable private SettingRow debugRow(String key) {
    for (var r : rows) if (key.equals(rowKey(r))) return r;
    return null;
  }

  @Nullable public String debugKind(String key) {
    SettingRow r = debugRow(key);
    return r instanceof SettingRow.Cycle<?> ? "cycle"
            : r instanceof SettingRow.Toggle ? "toggle"
            : r instanceof SettingRow.Slider ? "slider" : null;
  }

  public List<String> debugValues(String key) {
    var out = new ArrayList<String>();
    if (debugRow(key) instanceof SettingRow.Cycle<?> c) {
      for (var v : c.values) out.add(shownOf(c, v));
    }
    return out;
  }

  @SuppressWarnings("unchecked")
  private static <E> String shownOf(SettingRow.Cycle<E> c, Object v) {
    return c.text.apply((E) v).getString();
  }

  public boolean debugLocked(String key) {
    SettingRow r = debugRow(key);
    // A cycle is locked by its own rule; a toggle counts as locked whenever it has a fixed reason.
    return r instanceof SettingRow.Cycle<?> c ? c.locked()
            : r instanceof SettingRow.Toggle t && t.fixed != null;
  }

  /** The row's tooltip text, or null when it has none. */
  @Nullable public String debugTooltip(String key) {
    SettingRow r = debugRow(key);
    return r == null || r.tooltip() == null ? null : r.tooltip().getString();
  }

  /** Clicks the on or off side of the select-all row. */
  public boolean debugAllRooms(boolean on) {
    selectTab(Tab.ROOMS);
    int total = 4;
    for (var r : shownRows()) total += r.h;
    int top = rowsTop(), bottom = setY + setH - 4, y = 0;
    int w = rowW();
    for (var r : shownRows()) {
      if (r instanceof SettingRow.AllRooms a) {
        settingsScroll = Mth.clamp(y - (bottom - top) / 2.0, 0, Math.max(0, total - (bottom - top)));
        mouseClicked(setX + 8 + (on ? a.onX(w) : a.offX(w)) + 2, top - (int) settingsScroll + y + r.h / 2.0, 0);
        return true;
      }
      y += r.h;
    }
    return false;
  }

  /** Clicks one of a cycle row's arrows rather than the row itself. */
  public boolean debugClickArrow(String key, boolean back) {
    showTabOf(key);
    int total = 4;
    for (var r : shownRows()) total += r.h;
    int top = rowsTop(), bottom = setY + setH - 4, y = 0;
    int w = rowW();
    for (var r : shownRows()) {
      if (key.equals(rowKey(r)) && r instanceof SettingRow.Cycle<?> c) {
        settingsScroll = Mth.clamp(y - (bottom - top) / 2.0, 0, Math.max(0, total - (bottom - top)));
        // The back arrow sits 7 left of the clipped value text, the forward arrow 3 from the row's
        // right edge, both near the row's bottom.
        int vx = w - 8 - font.width(c.clipped(w));
        double rx = back ? vx - 7 : w - 3;
        mouseClicked(setX + 8 + rx, top - (int) settingsScroll + y + r.h - 5, 0);
        return true;
      }
      y += r.h;
    }
    return false;
  }

  /** The key of a row whose tooltip is shown as if hovered, for debugging. */
  @Nullable private String debugHover;

  public void debugHover(@Nullable String key) {
    debugHover = key;
    if (key != null) showTabOf(key);
  }

  private void showTabOf(String key) {
    SettingRow r = debugRow(key);
    if (r != null) selectTab(Tab.values()[r.tab]);
  }

  /** The active tab, then every tab in display order, marked '*' when it holds a change. */
  public String debugTabs() {
    var b = new StringBuilder(tab.name()).append('|');
    for (var tb : tabOrder) b.append(tb.name()).append(tabChanged(tb) ? "*" : "").append(',');
    return b.toString();
  }

  public void debugSelectTab(String name) {
    selectTab(Tab.valueOf(name));
  }

  /** Same as pressing the reset-tab button. */
  public void debugResetTab() {
    resetTab();
  }

  /** Whether a view button can be activated, as opposed to merely existing. */
  public boolean debugViewEnabled(int mode) {
    return viewButtons.get(mode).active;
  }

  /** Steps a slider exactly once, the same as one arrow click would. */
  public boolean debugNudge(String key, int d) {
    return debugRow(key) instanceof SettingRow.Slider s && changeRow(s, () -> s.nudge(d));
  }

  /** Reads a row's current value back as a string. */
  @Nullable public String debugOption(String key) {
    for (var r : rows) {
      if (!key.equals(rowKey(r))) continue;
      if (r instanceof SettingRow.Cycle<?> c) return c.shown();
      if (r instanceof SettingRow.Slider s) return Integer.toString(s.get.getAsInt());
      if (r instanceof SettingRow.Toggle t) return Boolean.toString(t.get.getAsBoolean());
    }
    return null;
  }

  public HouseConfig debugConfig() {
    return config.copy();
  }

  @Nullable public GeneratedHouses.Generated debugCurrent() {
    return current();
  }

  public void debugPlanPreset(String name) {
    selectTab(Tab.ROOMS);
    planEditor.preset(PlanPresets.Preset.valueOf(name));
  }

  public void debugPlanFloor(int floor) {
    selectTab(Tab.ROOMS);
    planEditor.floor = floor;
    planEditor.selected = -1;
    planRebuilt();
  }

  public void debugPlanClick(int index) {
    planEditor.click(index);
  }

  public void debugPlanAction(String key) {
    switch (key) {
      case "combine" -> planEditor.startCombine();
      case "split" -> planEditor.split();
      case "up" -> planEditor.move(1);
      case "down" -> planEditor.move(-1);
      default -> planEditor.remove();
    }
  }

  public void debugMakeItFit() {
    makeItFit();
  }

  public int debugPlanMisses() {
    return planMisses();
  }

  public void debugPlanPicker() {
    planEditor.openPicker();
  }

  public void debugPickerFind(String text) {
    pickerFind.setValue(text);
  }

  /** Where the picker tile for the room type is, in screen pixels. */
  @Nullable public double[] debugPickerPoint(@Nullable RoomType t) {
    return planEditor.pickerPoint(t);
  }

  public int[] debugPlanState() {
    return new int[]{planEditor.floor, planEditor.selected, planEditor.selectedFlat()};
  }

  public void debugSavePreset(String name) {
    presetName.setValue(name);
    savePreset();
  }

  public boolean debugLoadPreset(String name) {
    for (var p : Presets.all()) if (p.name().equals(name)) {
      loadPreset(p);
      return true;
    }
    return false;
  }

  public void debugDeletePreset(String name) {
    for (var p : Presets.all()) if (p.name().equals(name)) {
      // The panel deletes on a second click of the two-click confirmation, so it is called twice.
      presets.delete(p);
      presets.delete(p);
    }
  }
}
