/*
 * Edits a free-form house plan stored in screen.config.plan, a TreeMap from floor number to that
 * floor's list of rooms, where a null map means standard mode. The editing state (current floor,
 * selected index, combine mode, picker flags) lives on this object, and every change goes through
 * editRooms and then calls back into the screen (planChanged, planRebuilt, showPlanFloor, notice)
 * so it can refresh. addRows rebuilds the side-panel rows, and the nested row classes read and
 * change the editor's state directly. renderPicker records hit rectangles that clickPicker and
 * pickerPoint read later, so a click resolves only against the last frame drawn. Flat indices
 * number the rooms across all floors in ascending floor order.
 */
package com.zalvira.client.gui;

import com.zalvira.gen.proc.GenResult;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.PlanPresets;
import com.zalvira.gen.proc.RoomType;
import com.zalvira.structure.GeneratedHouses;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Free-plan editing for one house: the floor tabs, the room rows and the room picker. */
final class PlanEditor {
    /**
     * Owning screen; its config holds the plan, and its callbacks refresh the UI after each edit.
     */
    private final CustomiseScreen screen;
    /** The floor being edited; see {@link #floors()} for valid values. */
    int floor;
    /** Index of the selected room on the current floor, or {@code -1} while nothing is selected. */
    int selected = -1;
    /** True while the next room click picks a partner rather than editing. */
    boolean combining;
    /**
     * True while the room or preset overlay is shown; it is cleared when a room is added or a
     * preset is chosen.
     */
    boolean pickerOpen;
    /** Whether the open overlay shows plan presets rather than the room list. */
    boolean pickingPreset;
    /**
     * Pixel offset into the room list, reset to 0 on open and clamped to the content height on
     * every render.
     */
    double pickerScroll;
    /** Last frame's clickable sub-areas of the open picker, as {@code x, y, w, h, id}. */
    private final List<int[]> pickerHits = new ArrayList<>();

    PlanEditor(CustomiseScreen screen) {
        this.screen = screen;
    }

    /**
     * Never returns null: in standard mode it gives a new empty map, so anything written into that
     * map is not kept; edits must go through editRooms.
     */
    TreeMap<Integer, List<HouseConfig.PlanRoom>> plan() {
        return screen.config.plan == null ? new TreeMap<>() : screen.config.plan;
    }

    /**
     * Read-only view of the current floor; when the floor has no entry this is an immutable empty
     * list, so mutating callers use editRooms instead.
     */
    List<HouseConfig.PlanRoom> rooms() {
        return plan().getOrDefault(floor, List.of());
    }

    /**
     * Creates the map and the floor's list on demand. A non-null plan is what setMode treats as
     * free-plan mode, so calling this switches modes as a side effect.
     */
    private List<HouseConfig.PlanRoom> editRooms() {
        if (screen.config.plan == null) screen.config.plan = new TreeMap<>();
        return screen.config.plan.computeIfAbsent(floor, f -> new ArrayList<>());
    }

    /**
     * Returns null for -1 and also for a stale index past the end of the current floor, for
     * example after a floor switch or a removal.
     */
    private @Nullable HouseConfig.PlanRoom sel() {
        return selected >= 0 && selected < rooms().size() ? rooms().get(selected) : null;
    }

    /** The floors offered in free-plan mode: the basement if any, then ground up to the higher of the house's top floor and the plan's. */
    List<Integer> floors() {
        List<Integer> out = new ArrayList<>();
        if (screen.hasUnderground()) out.add(-1);
        // Example: with an underground level, config.floors 3 and plan keys up to 3, top is max(2,
        // 3) = 3, giving [-1, 0, 1, 2, 3]. A plan holding only a basement has lastKey -1, so the
        // config's floor count decides.
        int top = Math.max(screen.config.floors - 1,
                screen.config.plan != null && !screen.config.plan.isEmpty() ? screen.config.plan.lastKey() : 0);
        for (int f = 0; f <= top; f++) out.add(f);
        return out;
    }

    /**
     * Adds up the sizes of all floors below f in map order, then adds i. With 2 basement rooms,
     * flat(0, 1) is 3. Returns -1 when f has no entry, and i is not range-checked.
     */
    int flat(int f, int i) {
        int n = 0;
        for (var e : plan().entrySet()) {
            if (e.getKey() == f) return n + i;
            n += e.getValue().size();
        }
        return -1;
    }

    /**
     * Flat index of the selection, or -1 when nothing is selected.
     */
    int selectedFlat() { return selected < 0 ? -1 : flat(floor, selected); }

    /** The room with a flat index, walking floors bottom to top. */
    @Nullable HouseConfig.PlanRoom roomAtFlat(int index) {
        // Walks the floors, skipping whole lists until the index lands inside one. With 2 basement
        // rooms and 3 ground rooms, index 3 is ground room 1. Returns null past the last room.
        int n = 0;
        for (List<HouseConfig.PlanRoom> list : plan().values()) {
            if (index < n + list.size()) return list.get(index - n);
            n += list.size();
        }
        return null;
    }

    /** Select the room with a flat index, switching to its floor. */
    void selectFlat(int index) {
        // An index past the last room falls out of the loop without a return and leaves the floor
        // and selection unchanged. A hit also ends combine mode.
        int n = 0;
        for (var e : plan().entrySet()) {
            if (index >= n + e.getValue().size()) { n += e.getValue().size(); continue; }
            floor = e.getKey();
            selected = index - n;
            combining = false;
            screen.planRebuilt();
            return;
        }
    }

    /**
     * Joins the localized role labels with " + " in role order. Labels come from the screen's
     * current style, so the same role can read differently under another style.
     */
    static Component name(CustomiseScreen screen, HouseConfig.PlanRoom r) {
        if (r.roles().isEmpty())
            return Component.translatable("room.zalvira.empty_room");
        StringBuilder b = new StringBuilder();
        for (RoomType t : r.roles()) {
            if (!b.isEmpty()) b.append(" + ");
            b.append(Component.translatable("room.zalvira." + screen.style().label(t)).getString());
        }
        return Component.literal(b.toString());
    }

    /**
     * Opaque colour of the first role's group, or grey for a room with no roles.
     */
    private static int colour(HouseConfig.PlanRoom r) {
        return r.roles().isEmpty() ? 0xFF55585F : UiTheme.withAlpha(RoomPlan.groupColor(r.roles().get(0).group), 255);
    }

    /** Switch between standard and free-plan mode, seeding the plan from the last good house of the same style. */
    void setMode(boolean planned) {
        // No-op when the requested mode matches whether a plan exists, so the current plan is
        // never reseeded.
        if (planned == (screen.config.plan != null)) return;
        selected = -1;
        combining = false;
        // Leaving free-plan mode discards the whole plan.
        if (!planned) { screen.config.plan = null; return; }

        // Seeds from the last successful same-style house. It falls back to the ADVENTURER preset
        // when there is no such house or the derived plan is empty.
        GeneratedHouses.Generated g = screen.lastGoodSameStyle();
        TreeMap<Integer, List<HouseConfig.PlanRoom>> p = g != null && g.ok()
                ? PlanPresets.fromHouse(g.result()) : new TreeMap<>();
        if (p.isEmpty()) p = PlanPresets.plan(PlanPresets.Preset.ADVENTURER, screen.hasUnderground());
        screen.config.plan = p;
        floor = 0;
        selected = -1;
        screen.planStarted();
    }

    /** Replace the plan with a fresh copy of one of the library presets. */
    void preset(PlanPresets.Preset p) {
        // Replaces the whole plan, dropping every edit. The house's underground setting is passed
        // through so the preset can match it.
        screen.config.plan = PlanPresets.plan(p, screen.hasUnderground());
        floor = 0;
        selected = -1;
        combining = false;
        screen.planPreset(p);
    }

    /** Room caps per floor and for the whole plan. */
    private static final int ROOMS_PER_FLOOR = 24;
    /**
     * Both caps are checked in roomFits, and the plan cap also bounds the flat indices that Fit
     * scans.
     */
    private static final int ROOMS_PER_PLAN = 64;

    /**
     * The total is counted over every floor. The floor cap is tested first, so at most one notice
     * is shown: a floor holding 24 rooms reports the floor limit even when the plan is also at 64.
     */
    private boolean roomFits() {
        int total = 0;
        for (List<HouseConfig.PlanRoom> list : plan().values()) total += list.size();
        if (rooms().size() >= ROOMS_PER_FLOOR) {
            screen.notice(Component.translatable(
                    "ui.zalvira.plan.limit.floor", ROOMS_PER_FLOOR), true);
            return false;
        }
        if (total >= ROOMS_PER_PLAN) {
            screen.notice(Component.translatable(
                    "ui.zalvira.plan.limit.house", ROOMS_PER_PLAN), true);
            return false;
        }
        return true;
    }

    /** Add a room to the current floor and select it; {@code null} becomes an empty room. */
    void add(@Nullable RoomType t) {
        if (!roomFits()) return;
        // An empty room defaults to NORMAL size with clear set to true. The picker stays open if
        // roomFits refused the room.
        editRooms().add(t == null ? new HouseConfig.PlanRoom(List.of(), HouseConfig.PlanSize.NORMAL, true)
                : HouseConfig.PlanRoom.of(t));
        // The new room is always last on its floor, so it is selected by size - 1.
        selected = rooms().size() - 1;
        pickerOpen = false;
        screen.planChanged();
    }

    /** Start the floor above the top one with a single empty whole-floor room. */
    void addFloor() {
        // The top floor comes from floors(), so it already covers both the config floor count and
        // the plan's highest key. Level 4 is the highest allowed: when top is 4, nothing happens.
        int top = floors().get(floors().size() - 1);
        if (top + 1 >= 5) return;
        // The floor must change before editRooms so that the new list is created under the new
        // key.
        floor = top + 1;
        editRooms().add(new HouseConfig.PlanRoom(List.of(), HouseConfig.PlanSize.WHOLE, true));
        selected = 0;
        screen.planChanged();
        screen.showPlanFloor(floor);
    }

    /** Clicking a room cell either selects it or, in combine mode, joins it to the selection. */
    void click(int i) {
        // In combine mode, a click on a different room merges. Clicking the selected room itself
        // falls through, leaves combine mode and deselects.
        if (combining && selected >= 0 && i != selected) {
            combine(selected, i);
            return;
        }
        combining = false;
        // Clicking the selected room again toggles the selection off.
        selected = selected == i ? -1 : i;
        screen.planRebuilt();
    }

    /**
     * Fold one room into another as a combined room: it keeps the clicked room's size and
     * gains the first room's roles.
     */
    private void combine(int from, int into) {
        List<HouseConfig.PlanRoom> list = editRooms();
        HouseConfig.PlanRoom src = list.get(from);
        HouseConfig.PlanRoom dst = list.get(into);
        // Roles are merged as the target's roles first, then the source's roles it lacks, with no
        // duplicates. Clear is kept only if both rooms are clear, and tall is set if either is
        // tall.
        List<RoomType> roles = new ArrayList<>(dst.roles());
        for (RoomType t : src.roles()) if (!roles.contains(t)) roles.add(t);
        list.set(into, new HouseConfig.PlanRoom(roles, dst.size(),
                dst.clear() && src.clear(), dst.tall() || src.tall()));
        list.remove(from);
        // Removing the source shifts later indices down by one. With from=1 and into=3, the merged
        // room ends up at 2; with from=3 and into=1, it stays at 1.
        selected = from < into ? into - 1 : into;
        combining = false;
        screen.notice(Component.translatable("ui.zalvira.plan.combine.done",
                name(screen, list.get(selected))), false);
        screen.planChanged();
    }

    /**
     * A combine-mode click on a room of the current floor joins it to the selection; a room on
     * another floor only gets a notice. Returns false when the click hit the selection itself.
     */
    boolean joinFlat(int index) {
        // Looks for the clicked flat index on the current floor. A room on another floor leaves
        // combine mode on and still returns true after the notice.
        for (int i = 0; i < rooms().size(); i++) {
            if (flat(floor, i) == index) {
                if (i == selected) return false;
                combine(selected, i);
                return true;
            }
        }
        screen.notice(Component.translatable("ui.zalvira.plan.combine.other_floor"), true);
        return true;
    }

    /**
     * Needs a selection. The rows are rebuilt so the pick note appears under the header.
     */
    void startCombine() {
        if (selected < 0) return;
        combining = true;
        screen.notice(Component.translatable("ui.zalvira.plan.combine.pick",
                name(screen, rooms().get(selected))), false);
        screen.planRebuilt();
    }

    /**
     * One room is made per role, each copying the size, clear and tall flags. Rooms with fewer
     * than two roles are left as they are.
     */
    void split() {
        if (selected < 0) return;
        HouseConfig.PlanRoom r = rooms().get(selected);
        if (r.roles().size() < 2) return;
        editRooms().remove(selected);
        // Inserting in reverse order at the same index keeps the role order. Roles [A, B, C] at
        // index 2 become A, B, C at indices 2 to 4.
        for (int k = r.roles().size() - 1; k >= 0; k--)
            editRooms().add(selected, new HouseConfig.PlanRoom(List.of(r.roles().get(k)),
                    r.size(), r.clear(), r.tall()));
        // The first of the split rooms stays selected.
        screen.planChanged();
    }

    /** Move the selection up or down a floor, appended to its destination as the newest room. */
    void move(int d) {
        List<Integer> fs = floors();
        int to = floor + d;
        // The lower bound is the lowest offered floor (the basement or the ground floor), and the
        // upper bound is level 4, as in addFloor. Moving up past the current top creates that
        // floor through editRooms.
        if (selected < 0 || to < fs.get(0) || to >= 5) return;
        moveTo(to);
        screen.planChanged();
    }

    /**
     * Also the setter of the floor cycle row. It calls showPlanFloor but not planChanged, which
     * move adds. The source floor keeps its key even when its list becomes empty.
     */
    void moveTo(int to) {
        HouseConfig.PlanRoom r = sel();
        if (r == null || to == floor) return;
        editRooms().remove(selected);
        floor = to;
        editRooms().add(r);
        selected = rooms().size() - 1;
        screen.showPlanFloor(to);
    }

    /**
     * The selection is cleared because the index no longer points at a room.
     */
    void remove() {
        if (selected < 0) return;
        editRooms().remove(selected);
        selected = -1;
        screen.planChanged();
    }

    /**
     * PlanRoom values are replaced, not changed in place. Like setClear and setTall, this does not
     * notify the screen itself.
     */
    void setSize(HouseConfig.PlanSize v) {
        HouseConfig.PlanRoom r = sel();
        if (r != null) editRooms().set(selected, new HouseConfig.PlanRoom(r.roles(), v, r.clear(), r.tall()));
    }

    void setClear(boolean v) {
        HouseConfig.PlanRoom r = sel();
        if (r != null) editRooms().set(selected, new HouseConfig.PlanRoom(r.roles(), r.size(), v, r.tall()));
    }

    void setTall(boolean v) {
        HouseConfig.PlanRoom r = sel();
        if (r != null) editRooms().set(selected, new HouseConfig.PlanRoom(r.roles(), r.size(), r.clear(), v));
    }

    /** The plan rows: floor tabs, the fit notes, then either the how-to steps or the selected room's settings. */
    void addRows(Consumer<SettingRow> add) {
        // Repairs state before building: a floor that is no longer offered, such as a basement
        // after the underground is turned off, falls back to ground, and a selection past the end
        // is dropped.
        if (!floors().contains(floor)) floor = 0;
        if (selected >= rooms().size()) selected = -1;
        add.accept(new FloorTabs());
        // The fit panel appears only while the screen reports rooms that the generated house did
        // not place as planned.
        if (screen.planMisses() > 0) add.accept(new Fit());
        HouseConfig.PlanRoom r = sel();
        // With no selection, the panel shows the how-to steps, an add button and a preset button.
        if (r == null) {
            add.accept(new Steps());
            add.accept(new Buttons(List.of("add"), k -> openPicker()));
            add.accept(new Buttons(List.of("use_preset"), k -> openPresets()));
            return;
        }
        add.accept(new SettingRow.Header(name(screen, r)));
        if (combining)
            add.accept(new SettingRow.Note(() -> Component.translatable("ui.zalvira.plan.combine.pick",
                    name(screen, r))));
        // Offers every floor from floors(), shows the current one, and moves the room with moveTo.
        add.accept(new SettingRow.Cycle<>(screen, "ui.zalvira.plan.room_floor", floors().toArray(Integer[]::new),
                () -> floor, this::moveTo, CustomiseScreen::floorName)
                .tooltip("ui.zalvira.plan.room_floor.tooltip"));
        // The getters call sel() again when they run, so they follow later edits. NORMAL is shown
        // if the selection has gone.
        add.accept(new SettingRow.Cycle<>(screen, "ui.zalvira.plan.size", HouseConfig.PlanSize.values(),
                () -> sel() == null ? HouseConfig.PlanSize.NORMAL : sel().size(), this::setSize,
                v -> Component.translatable("ui.zalvira.plan.size." + v.name().toLowerCase(Locale.ROOT)))
                .tooltip("ui.zalvira.plan.size.tooltip"));
        // The clear toggle is offered only for rooms that have at least one role.
        if (!r.roles().isEmpty())
            add.accept(new SettingRow.Toggle(screen, Component.translatable("ui.zalvira.plan.clear"),
                    () -> sel() != null && sel().clear(), this::setClear, null)
                    .tip("ui.zalvira.plan.clear.tooltip").wrap());
        // Only basement rooms and rooms on the top floor can be tall.
        if (floor < 0 || floor == floors().get(floors().size() - 1))
            add.accept(new SettingRow.Toggle(screen, Component.translatable("ui.zalvira.plan.tall"),
                    () -> sel() != null && sel().tall(), this::setTall, null)
                    .tip(floor < 0 ? "ui.zalvira.plan.tall.basement.tooltip"
                            : "ui.zalvira.plan.tall.tooltip").wrap());
        // Split is offered only for combined rooms, that is, rooms with more than one role.
        add.accept(new Buttons(r.roles().size() > 1 ? List.of("combine", "split") : List.of("combine"), k -> {
            if (k.equals("split")) split();
            else startCombine();
        }));
        // Done calls click on the selected index, which toggles the selection off and leaves
        // combine mode.
        add.accept(new Buttons(List.of("remove", "done"), k -> {
            if (k.equals("remove")) remove();
            else click(selected);
        }));
    }

    /** Numbered how-to steps, shown while no room is selected. */
    final class Steps extends SettingRow {
        /**
         * 36 is only the initial height; render replaces h with the height of the wrapped text.
         */
        Steps() { super(36); }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            // Each step number goes in the left column, and its text wraps to w - 12 at an indent
            // of 10, using 10 px per line plus 2 px between steps; h is the total plus 1.
            int yy = y + 3;
            String[] steps = {"ui.zalvira.plan.step1", "ui.zalvira.plan.step2",
                    "ui.zalvira.plan.step3"};
            for (int i = 1; i <= 3; i++) {
                List<FormattedCharSequence> lines = font().split(
                        Component.translatable(steps[i - 1]), w - 12);
                g.drawString(font(), Integer.toString(i), x, yy, 0xFFE6C473, false);
                for (FormattedCharSequence line : lines) {
                    g.drawString(font(), line, x + 10, yy, 0xFFEDEBE6, false);
                    yy += 10;
                }
                yy += 2;
            }
            h = yy - y + 1;
        }
    }

    /** Lists the rooms the generated house left out or moved, with a button to make the plan fit. */
    final class Fit extends SettingRow {
        Fit() { super(30); }

        /**
         * Scans flat indices from 0 up to the plan cap and stops as soon as planMisses notes have
         * been found.
         */
        private List<Integer> missed() {
            List<Integer> out = new ArrayList<>();
            int n = 0;
            for (int i = 0; n < screen.planMisses() && i < ROOMS_PER_PLAN; i++) {
                if (screen.planNote(i) != null) { out.add(i); n++; }
            }
            return out;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            List<Integer> missed = missed();
            // A 14 px header, 10 px per listed room and an 18 px button strip; three missed rooms
            // give 62.
            h = 14 + missed.size() * 10 + 18;
            g.fill(x - 2, y + 1, x + w + 2, y + h - 2, 0x40241D10);
            UiTheme.outline(g, x - 2, y + 1, w + 4, h - 3, 0xFF7A5A22);
            g.drawString(font(), UiTheme.ellipsize(font(), Component.translatable(
                    "ui.zalvira.plan.fit.note", missed.size()).getString(), w - 4),
                    x + 2, y + 4, 0xFFF0C27A, false);
            for (int k = 0; k < missed.size(); k++) {
                HouseConfig.PlanRoom r = roomAtFlat(missed.get(k));
                GenResult.PlanNote n = screen.planNote(missed.get(k));
                // Integer.MIN_VALUE in built marks a room that was left out; any other value is
                // the floor it was built on instead. A missing note shows nothing.
                String where = n == null ? "" : n.built() == Integer.MIN_VALUE
                        ? Component.translatable("ui.zalvira.plan.tag.left_out").getString()
                        : "\u2192 " + CustomiseScreen.floorName(n.built()).getString();
                String line = (r == null ? "?" : name(screen, r).getString()) + "  " + where;
                g.drawString(font(), UiTheme.ellipsize(font(), line, w - 10),
                        x + 8, y + 15 + k * 10, 0xFFE8C77A, false);
            }
            Component b = Component.translatable("ui.zalvira.plan.fit");
            int bw = font().width(b) + 10;
            // The button sits 17 px above the bottom, which matches the threshold used in click.
            int by = y + h - 17;
            g.fill(x + 2, by, x + 2 + bw, by + 13, 0xC0241D10);
            UiTheme.outline(g, x + 2, by, bw, 13, 0xFFE8A33C);
            g.drawString(font(), b, x + 7, by + 3, 0xFFF0C27A, false);
        }

        @Override
        boolean click(double rx, double ry, int w, int button) {
            // The whole bottom strip, across the full width and not only the button, triggers
            // makeItFit.
            if (ry >= h - 17) {
                screen.makeItFit();
                screen.playClick();
                return false;
            }
            // Clicking a listed room selects it.
            int k = (int) ((ry - 14) / 10);
            List<Integer> missed = missed();
            if (ry >= 14 && k >= 0 && k < missed.size()) {
                selectFlat(missed.get(k));
                screen.playClick();
            }
            return false;
        }

        @Override
        Component tooltip() {
            return Component.translatable("ui.zalvira.plan.fit.tooltip");
        }
    }

    /** A tab per floor, ordered by level; the trailing cell adds the floor above. */
    final class FloorTabs extends SettingRow {
        FloorTabs() { super(18); }

        /**
         * Each entry is {x, width, floor}. The trailing add cell is 14 wide and marked
         * Integer.MIN_VALUE. With w=200 and 4 floors, the tabs are (200 - 8 - 14) / 4 = 44 wide.
         * The 18 px minimum can push the row wider than w.
         */
        private List<int[]> layout(int w) {
            List<int[]> out = new ArrayList<>();
            List<Integer> fs = floors();
            int n = fs.size() + 1;
            int tw = Math.max(18, (w - 2 * (n - 1) - 14) / Math.max(1, fs.size()));
            int x = 0;
            for (int f : fs) { out.add(new int[] { x, tw, f }); x += tw + 2; }
            out.add(new int[] { x, 14, Integer.MIN_VALUE });
            return out;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            for (int[] t : layout(w)) {
                boolean add = t[2] == Integer.MIN_VALUE;
                boolean on = t[2] == floor;
                g.fill(x + t[0], y + 2, x + t[0] + t[1], y + 16, on ? 0xE02E3440 : 0xC01E232B);
                UiTheme.outline(g, x + t[0], y + 2, t[1], 14, on ? 0xFFE6C473 : 0x26FFFFFF);
                String txt = add ? "+" : UiTheme.ellipsize(font(), shortFloor(t[2]), t[1] - 4);
                g.drawString(font(), txt, x + t[0] + (t[1] - font().width(txt)) / 2, y + 5,
                        on ? 0xFFE6C473 : 0xFFEDEBE6, false);
            }
        }

        @Override
        boolean click(double rx, double ry, int w, int button) {
            // The hit test uses only the x range. addFloor selects its own floor; a tab click
            // clears the selection and combine mode.
            for (int[] t : layout(w)) {
                if (rx < t[0] || rx >= t[0] + t[1]) continue;
                if (t[2] == Integer.MIN_VALUE) { addFloor(); }
                else {
                    floor = t[2];
                    selected = -1;
                    combining = false;
                    screen.showPlanFloor(floor);
                    screen.planRebuilt();
                }
                screen.playClick();
                return false;
            }
            return false;
        }

        @Override
        Component tooltip() {
            return Component.translatable("ui.zalvira.plan.floor.tooltip");
        }
    }

    /**
     * Chooses the basement, ground or numbered key by level and passes the floor number as its
     * argument.
     */
    private static String shortFloor(int f) {
        return Component.translatable(
                f < 0 ? "ui.zalvira.plan.floor.basement"
                        : f == 0 ? "ui.zalvira.plan.floor.ground"
                        : "ui.zalvira.plan.floor.n",
                f).getString();
    }

    /** A row of equal-width buttons, one per key. */
    final class Buttons extends SettingRow {
        /**
         * Each key also names its label, "ui.zalvira.plan." + key, and the row's tooltip joins the
         * keys, so ["remove", "done"] reads ui.zalvira.plan.remove_done.tooltip.
         */
        final List<String> keys;
        final java.util.function.Consumer<String> press;

        Buttons(List<String> keys, java.util.function.Consumer<String> press) {
            super(18);
            this.keys = keys;
            this.press = press;
        }

        /**
         * Combine needs at least two rooms on the current floor; every other key is always
         * enabled.
         */
        private boolean enabled(String k) {
            return !k.equals("combine") || rooms().size() > 1;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            int n = keys.size();
            // Equal widths with 3 px gaps: w=200 and two keys give 98 px buttons, the second
            // starting at 101.
            int bw = (w - 3 * (n - 1)) / n;
            for (int k = 0; k < n; k++) {
                String key = keys.get(k);
                boolean on = enabled(key);
                boolean add = key.equals("add");
                int bx = x + k * (bw + 3);
                g.fill(bx, y + 3, bx + bw, y + 17, on ? 0xC01E232B : 0x60101317);
                UiTheme.outline(g, bx, y + 3, bw, 14, add ? 0xFF6E6232 : key.equals("combine")
                        && combining ? 0xFFE6C473 : 0x48FFFFFF);
                String txt = UiTheme.ellipsize(font(), Component.translatable(
                        "ui.zalvira.plan." + key).getString(), bw - 6);
                int colour = !on ? 0xFF6B717B : add ? 0xFFE6C473 : key.equals("remove")
                        ? 0xFFF3B0B0 : 0xFFEDEBE6;
                g.drawString(font(), txt, bx + (bw - font().width(txt)) / 2, y + 6, colour, false);
            }
        }

        @Override
        boolean click(double rx, double ry, int w, int button) {
            int n = keys.size();
            int bw = (w - 3 * (n - 1)) / n;
            // The slot index comes from rx / (bw + 3), clamped to the keys. A click in a gap is
            // then rejected: rx=99 gives slot 0, and 99 >= 98, so it lands in the gap.
            int k = Mth.clamp((int) (rx / (bw + 3)), 0, n - 1);
            if (rx - k * (bw + 3) >= bw || !enabled(keys.get(k))) return false;
            // The sound plays before the action runs.
            screen.playClick();
            press.accept(keys.get(k));
            return false;
        }

        @Override
        Component tooltip() {
            return Component.translatable("ui.zalvira.plan." + String.join("_", keys) + ".tooltip");
        }
    }

    /**
     * Level keys for the picker title; the floor number is passed alongside as an argument.
     */
    private static String floorKey(int f) {
        return f < 0 ? "ui.zalvira.level.basement"
                : f == 0 ? "ui.zalvira.level.ground" : "ui.zalvira.level.floor_n";
    }

    /**
     * Always resets to room mode and scrolls back to the top.
     */
    void openPicker() {
        pickingPreset = false;
        pickerOpen = true;
        pickerScroll = 0;
        screen.pickerOpened();
    }

    /** Rooms offered in the picker, group by group, filtered by the search text. */
    private List<RoomType> offered(String find) {
        // Ordered by group enum order, then by RoomType order within each group. Only plan roles
        // are offered and MINE is excluded. A blank search matches everything; otherwise it is a
        // lower-case substring test against the localized label.
        List<RoomType> out = new ArrayList<>();
        String f = find.trim().toLowerCase(Locale.ROOT);
        for (RoomType.Group gr : RoomType.Group.values()) {
            for (RoomType t : RoomType.values()) {
                if (t.group != gr || !t.planRole() || t == RoomType.MINE) continue;
                String n = Component.translatable("room.zalvira." + screen.style().label(t))
                        .getString().toLowerCase(Locale.ROOT);
                if (f.isEmpty() || n.contains(f)) out.add(t);
            }
        }
        return out;
    }

    /** Switch the overlay to preset browsing. */
    void openPresets() {
        // openPicker runs first because it clears pickingPreset; setting the flag afterwards is
        // what makes this call show presets.
        openPicker();
        pickingPreset = true;
    }

    /** Preset browser, drawn in the same overlay as the room picker. */
    private void renderPresets(GuiGraphics g, int mx, int my) {
        Font font = SettingRow.font();
        UiTheme.panel(g, screen.pvX, screen.pvY, screen.pvW, screen.pvH, 0xE01D222B);
        g.fill(screen.pvX, screen.pvY, screen.pvX + screen.pvW, screen.pvY + 2,
                UiTheme.withAlpha(screen.config.style.accent, 255));
        g.drawString(font, UiTheme.ellipsize(font, Component.translatable(
                "ui.zalvira.plan.presets.title").getString(), screen.pvW - 16),
                screen.pvX + 8, screen.pvY + 8, 0xFFE6C473, false);
        List<FormattedCharSequence> hint = font.split(Component.translatable(
                "ui.zalvira.plan.presets.hint"), screen.pvW - 16);
        if (!hint.isEmpty())
            g.drawString(font, hint.get(0), screen.pvX + 8, screen.pvY + 19, 0xFF9BA1AB, false);

        // Hits are rebuilt every frame, so clicks only match what was drawn last.
        pickerHits.clear();
        int y = screen.pvY + 34;
        int w = screen.pvW - 16;
        for (PlanPresets.Preset p : PlanPresets.Preset.values()) {
            String key = "ui.zalvira.plan.preset." + p.name().toLowerCase(Locale.ROOT);
            List<FormattedCharSequence> desc = font.split(Component.translatable(key + ".desc"), w - 8);
            // A card is 14 px plus 10 px per description line. Hit ids are -100 - ordinal so they
            // never collide with room ordinals or the empty room's -1: ordinal 2 gives -102, and
            // clickPicker decodes it as -100 - (-102) = 2.
            int h = 14 + desc.size() * 10;
            boolean hover = mx >= screen.pvX + 8 && mx < screen.pvX + 8 + w && my >= y && my < y + h;
            g.fill(screen.pvX + 8, y, screen.pvX + 8 + w, y + h, hover ? 0xE02A303A : 0xC01E232B);
            UiTheme.outline(g, screen.pvX + 8, y, w, h, hover ? 0xFFE6C473 : 0x26FFFFFF);
            g.drawString(font, Component.translatable(key), screen.pvX + 12, y + 3, 0xFFEDEBE6, false);
            for (int i = 0; i < desc.size(); i++)
                g.drawString(font, desc.get(i), screen.pvX + 12, y + 13 + i * 10, 0xFF9BA1AB, false);
            pickerHits.add(new int[] { screen.pvX + 8, y, w, h, -100 - p.ordinal() });
            y += h + 3;
        }
    }

    /** The overlay-local picker: grouped rooms for the chosen floor. */
    void renderPicker(GuiGraphics g, int mx, int my, String find) {
        // Presets and rooms share the overlay and the hit list; only one of the two is drawn in a
        // given frame.
        if (pickingPreset) { renderPresets(g, mx, my); return; }

        Font font = SettingRow.font();
        UiTheme.panel(g, screen.pvX, screen.pvY, screen.pvW, screen.pvH, 0xE01D222B);
        g.fill(screen.pvX, screen.pvY, screen.pvX + screen.pvW, screen.pvY + 2,
                UiTheme.withAlpha(screen.config.style.accent, 255));
        String title = Component.translatable("ui.zalvira.plan.picker.title",
                Component.translatable(floorKey(floor), floor)).getString();
        g.drawString(font, UiTheme.ellipsize(font, title, screen.pvW - 16),
                screen.pvX + 8, screen.pvY + 8, 0xFFE6C473, false);
        pickerHits.clear();

        // Two columns once the overlay is at least 220 px wide.
        int cols = screen.pvW >= 220 ? 2 : 1;
        // The scrollable band runs from 50 px below the overlay top to 6 px above its bottom; the
        // title and hint sit above it.
        int top = screen.pvY + 50;
        int bottom = screen.pvY + screen.pvH - 6;
        // Column width after the 16 px side margins and 4 px between columns.
        int colW = (screen.pvW - 16 - 4 * (cols - 1)) / cols;

        // Lay out the rooms in column slots, group by group.
        List<RoomType> rooms = offered(find);
        List<Object> items = new ArrayList<>(); // a slot: "empty", a group header, a RoomType, or null for a filler
        if (find.isBlank()) items.add("empty"); // the empty room comes first
        RoomType.Group last = null;
        for (RoomType t : rooms) {
            if (t.group != last) {
                while (items.size() % cols != 0) items.add(null); // a header never shares a row
                items.add(t.group);
                while (items.size() % cols != 0) items.add(null);
                last = t.group;
            }
            items.add(t);
        }

        // Content height is rows × 16: seven items in two columns make 4 rows, or 64 px. The
        // scroll is clamped so the last row can reach the bottom of the band and no further.
        int content = ((items.size() + cols - 1) / cols) * 16;
        pickerScroll = Mth.clamp(pickerScroll, 0, Math.max(0, content - (bottom - top)));
        // The scissor clips rows that are only partly inside the band.
        g.enableScissor(screen.pvX + 1, top, screen.pvX + screen.pvW - 1, bottom);
        for (int i = 0; i < items.size(); i++) {
            Object it = items.get(i);
            int x = screen.pvX + 8 + (i % cols) * (colW + 4);
            int y = top + (i / cols) * 16 - (int) pickerScroll;
            // Fillers and rows that lie fully outside the band are skipped; group headers draw as
            // text with no hit.
            if (it == null || y + 16 < top || y > bottom) continue;

            if (it instanceof RoomType.Group gr) {
                String n = Component.translatable("ui.zalvira.plan.group."
                        + gr.name().toLowerCase(Locale.ROOT)).getString().toUpperCase(Locale.ROOT);
                g.drawString(font, n, x, y + 5, 0xFF6B717B, false);
                continue;
            }
            // Hover also requires the pointer to be inside the band, so a clipped part of a cell
            // does not light up.
            boolean hover = mx >= x && mx < x + colW && my >= y && my < y + 15 && my >= top && my < bottom;
            g.fill(x, y, x + colW, y + 14, hover ? 0xE02A303A : 0xC01E232B);
            UiTheme.outline(g, x, y, colW, 14, hover ? 0xFFE6C473 : 0x26FFFFFF);
            // The "empty" slot is not a RoomType, so t is null and it draws and records as the
            // empty room with id -1.
            RoomType t = it instanceof RoomType rt ? rt : null;
            g.fill(x + 4, y + 4, x + 10, y + 10,
                    t == null ? 0xFF55585F : UiTheme.withAlpha(RoomPlan.groupColor(t.group), 255));
            Component n = t == null ? Component.translatable("room.zalvira.empty_room")
                    : Component.translatable("room.zalvira." + screen.style().label(t));
            g.drawString(font, UiTheme.ellipsize(font, n.getString(), colW - 18), x + 14, y + 3, 0xFFEDEBE6, false);
            // The hit is recorded only for drawn cells, so pickerPoint returns null for rooms
            // scrolled out of view.
            // The hit area is clipped to the visible band, so a hidden part of a cell is not clickable.
            int hy = Math.max(y, top);
            pickerHits.add(new int[] { x, hy, colW, Math.min(y + 14, bottom) - hy, t == null ? -1 : t.ordinal() });
        }
        g.disableScissor();
        // The no-match message appears only when the filtered room list is empty.
        if (rooms.isEmpty())
            g.drawString(font, Component.translatable("ui.zalvira.plan.picker.none"),
                    screen.pvX + 10, top + 4, 0xFF9BA1AB, false);

        List<FormattedCharSequence> hint = font.split(Component.translatable(
                "ui.zalvira.plan.picker.hint"), screen.pvW - 16);
        if (!hint.isEmpty())
            g.drawString(font, hint.get(0), screen.pvX + 8, screen.pvY + 19, 0xFF9BA1AB, false);
    }

    /** Centre of a room's cell in the open picker ({@code null} type for the empty room), or {@code null} if not shown. */
    @Nullable double[] pickerPoint(@Nullable RoomType t) {
        // The empty room is looked up by id -1. Preset hits are at -100 or below and never match;
        // the first matching hit wins.
        int want = t == null ? -1 : t.ordinal();
        for (int[] h : pickerHits) if (h[4] == want) return new double[] { h[0] + h[2] / 2.0, h[1] + h[3] / 2.0 };
        return null;
    }

    /** Handle a click on the open picker; true when the overlay consumed it. */
    boolean clickPicker(double mx, double my) {
        // The first hit containing the point wins. A preset closes the overlay and replaces the
        // plan; a room goes through add, which closes the overlay only when the room fits the
        // caps.
        for (int[] h : pickerHits) {
            if (mx < h[0] || mx >= h[0] + h[2] || my < h[1] || my >= h[1] + h[3]) continue;
            if (h[4] <= -100) { pickerOpen = false; preset(PlanPresets.Preset.values()[-100 - h[4]]); }
            else add(h[4] < 0 ? null : RoomType.values()[h[4]]);
            return true;
        }
        return false;
    }
}
