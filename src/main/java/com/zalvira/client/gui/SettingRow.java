package com.zalvira.client.gui;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * One control row of a settings panel. Rows keep only their layout height, which wrapping rows
 * re-measure each time they render.
 */
abstract class SettingRow {
    /** What the row needs from its panel without coupling to it. */
    interface Host {
        int accent();
        int rowWidth();
        @Nullable Slider draggingSlider();
        /** Start dragging the given slider. */
        void dragSlider(Slider slider);
        /** Apply the all-rooms choice; the result is what the row's click reports. */
        boolean allRooms(boolean allOn);
    }

    /**
     * Layout height in pixels; the panel reads it after render, so Note and wrapping Toggle rows
     * only report their true height once drawn.
     */
    int h;
    /**
     * Not read by any row here; the panel uses it to group rows.
     */
    int tab;
    /** Value to compare against for the change dot and reset, {@code null} when untracked. */
    @Nullable Object base;

    SettingRow(int h) {
        this.h = h;
    }

    @Nullable Object value() { return null; }

    /**
     * An untracked row (base null) never shows as changed, even when value() is also null.
     */
    boolean changed() { return base != null && !Objects.equals(value(), base); }

    boolean reset() { return false; }

    /** Dot the row's left gutter when its setting has left the base value. */
    void drawDot(GuiGraphics g, int x, int y) {
        // A 3x3 square drawn into the gutter, six to three pixels left of the row's x.
        if (changed()) g.fill(x - 6, y + 5, x - 3, y + 8, 0xFFE6C473);
    }

    static Font font() {
        return Minecraft.getInstance().font;
    }

    abstract void render(GuiGraphics g, int x, int y, int w, boolean hover);

    /** True when the click changed the setting. */
    boolean click(double rx, double ry, int w, int button) {
        return false;
    }

    @Nullable Component tooltip() { return null; }

    /** Section label with a thin rule running to the panel's right edge. */
    static final class Header extends SettingRow {
        final Component text;
        private boolean cut;

        Header(String key) {
            super(16);
            text = Component.translatable(key);
        }

        Header(Component text) {
            super(16);
            this.text = text;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            // Cut is recomputed on every render, so the tooltip follows the most recent width the
            // header was drawn at.
            String t = UiTheme.ellipsize(font(), text.getString(), w);
            cut = !t.equals(text.getString());
            g.drawString(font(), t, x, y + 6, 0xFF6B717B, false);
            // The rule is drawn only when at least one pixel is left after the text and its 4 px
            // gap.
            if (font().width(t) + 4 < w) {
                g.fill(x + font().width(t) + 4, y + 10, x + w, y + 11, 0x26FFFFFF);
            }
        }

        @Override
        Component tooltip() {
            return cut ? text : null;
        }
    }

    /** Indented, wrapped line of explanatory text. */
    static final class Note extends SettingRow {
        final Supplier<Component> text;

        Note(Supplier<Component> text) {
            super(12);
            this.text = text;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            // The text is indented 13 px, so it wraps at w - 13 to stay inside the row.
            List<FormattedCharSequence> lines = font().split(text.get(), w - 13);
            // Ten pixels per line plus 3 of padding, never below the 12 px default; three lines
            // give a height of 33.
            h = Math.max(12, lines.size() * 10 + 3);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(font(), lines.get(i), x + 13, y + 1 + i * 10, 0xFF9BA1AB, false);
            }
        }
    }

    /** Thin horizontal slider for an integer setting. */
    static final class Slider extends SettingRow {
        final Host host;
        final Component label;
        final IntSupplier get;
        final IntConsumer set;
        final int min;
        final int max;

        Slider(Host host, String key, IntSupplier get, IntConsumer set, int min, int max) {
            super(22);
            this.host = host;
            this.label = Component.translatable(key);
            this.get = get;
            this.set = set;
            this.min = min;
            // If max is below min the range collapses to the single value min, and render then
            // pins the thumb at the right end.
            this.max = Math.max(min, max);
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            int v = get.getAsInt();
            drawDot(g, x, y - 1);
            g.drawString(font(), label, x, y + 2, hover ? 0xFFEDEBE6 : 0xFFD0D3D8, false);
            String val = Integer.toString(v);
            g.drawString(font(), val, x + w - font().width(val), y + 2, 0xFFE6C473, false);
            int ty = y + 14;
            g.fill(x, ty, x + w, ty + 3, 0x40FFFFFF);
            // With min 0, max 10 and v 5, t is 0.5 and the 4 px thumb sits halfway along the
            // track's w - 4 usable pixels.
            float t = max == min ? 1F : (float) (v - min) / (max - min);
            int kx = x + Math.round(t * (w - 4));
            g.fill(x, ty, kx + 2, ty + 3, UiTheme.withAlpha(host.accent(), 0xC0));
            // The thumb stays highlighted while this slider is being dragged, even after the
            // pointer leaves the row.
            g.fill(kx, ty - 2, kx + 4, ty + 5, hover || host.draggingSlider() == this
                    ? 0xFFEDEBE6 : 0xFFC8CCD2);
        }

        @Override
        boolean click(double rx, double ry, int w, int button) {
            // Dragging starts before the value is set, so the press itself moves the thumb as
            // well.
            host.dragSlider(this);
            return setFrom(rx, w);
        }

        /** Move the thumb to panel-local {@code rx}; true when the value changed. */
        boolean setFrom(double rx, int w) {
            // This mirrors render's thumb mapping, offset by half the thumb width; the max(1, ...)
            // guards against division by zero on panels narrower than 5 px.
            float t = (float) Mth.clamp((rx - 2) / Math.max(1, w - 4), 0, 1);
            int v = min + Math.round(t * (max - min));
            if (v == get.getAsInt()) return false;
            set.accept(v);
            return true;
        }

        @Override
        Object value() { return get.getAsInt(); }

        @Override
        boolean reset() {
            // A base outside min..max is clamped, so reset can land on a different value from
            // base.
            if (base instanceof Integer v && v != get.getAsInt()) {
                set.accept(Mth.clamp(v, min, max));
                return true;
            }
            return false;
        }

        /** Step by {@code d}, clamped; true when it moved. */
        boolean nudge(int d) {
            int v = Mth.clamp(get.getAsInt() + d, min, max);
            if (v == get.getAsInt()) return false;
            set.accept(v);
            return true;
        }
    }

    /**
     * Value cycler: label on the left, {@code < value >} on the right. Left click steps forward,
     * right click or a click on the {@code <} steps back. Locked rows show the value greyed out
     * and explain why in the tooltip.
     */
    static final class Cycle<E> extends SettingRow {
        final Component label;
        final E[] values;
        final Supplier<E> get;
        final Consumer<E> set;
        final Function<E, Component> text;
        @Nullable Component tip;
        @Nullable Component note;
        @Nullable Function<E, Component> detail;
        @Nullable Component fixed;
        boolean cut;

        Cycle(Host host, String key, E[] values, Supplier<E> get, Consumer<E> set,
                Function<E, Component> text) {
            super(14);
            this.label = Component.translatable(key);
            this.values = values;
            this.get = get;
            this.set = set;
            this.text = text;
        }

        Cycle<E> tooltip(String key) {
            tip = Component.translatable(key);
            return this;
        }

        /** Lock the row; the reason replaces the tooltip. */
        Cycle<E> fixed(@Nullable Component why) {
            fixed = why;
            return this;
        }

        /** Extra tooltip line shown while the row is not locked. */
        Cycle<E> note(@Nullable Component note) {
            this.note = note;
            return this;
        }

        /** Context for the CURRENT value, appended under {@link #tip}. */
        Cycle<E> detail(Function<E, Component> detail) {
            this.detail = detail;
            return this;
        }

        boolean locked() {
            // A cycle with fewer than two values has nothing to step to, so it is treated as
            // locked.
            return fixed != null || values.length < 2;
        }

        @Override
        Object value() {
            return get.get();
        }

        @Override
        boolean reset() {
            if (locked() || base == null || Objects.equals(get.get(), base)) return false;
            for (E v : values) {
                if (Objects.equals(v, base)) {
                    // The cast is safe only because base has just been matched against one of
                    // values.
                    set.accept((E) base);
                    return true;
                }
            }
            return false;
        }

        @Override
        @Nullable
        Component tooltip() {
            MutableComponent out = Component.empty();
            Component whole = cut ? text.apply(get.get()) : null;
            // Order sets the tooltip lines: the full value when clipped, then the lock reason or
            // tip, then the note only while unlocked, then the detail for the current value. Null
            // parts are skipped and no newline leads the text.
            for (Component part : new Component[]{whole, fixed != null ? fixed : tip,
                    fixed != null ? null : note, detail == null ? null : detail.apply(get.get())}) {
                if (part != null) {
                    if (!out.getSiblings().isEmpty()) out.append("\n");
                    out.append(part);
                }
            }
            return out.getSiblings().isEmpty() ? null : out;
        }

        String shown() {
            return text.apply(get.get()).getString();
        }

        /** Label width for a panel width, shrunk when label and value don't both fit. */
        int labelW(int w) {
            int lw = font().width(label);
            int vw = font().width(shown());
            // When both fit with 22 px of arrows and gap, the label keeps its width. Otherwise it
            // gets whatever the value leaves, but never less than 45% of the row. At w 200, vw 150
            // and lw 80 the result is max(90, 28) = 90, then min(80, 90) = 80.
            return lw + vw + 22 <= w ? lw : Math.min(lw, Math.max(w * 45 / 100, w - 22 - vw));
        }

        /** The value ellipsized to fit beside the label for one panel width. */
        String clipped(int w) {
            // At least 14 px stays for the value, even when the label takes almost all of the row.
            return UiTheme.ellipsize(font(), shown(), Math.max(14, w - labelW(w) - 22));
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            boolean locked = locked();
            drawDot(g, x, y);
            g.drawString(font(), UiTheme.ellipsize(font(), label.getString(), labelW(w)), x, y + 3,
                    locked ? 0xFF9BA1AB : hover ? 0xFFEDEBE6 : 0xFFD0D3D8, false);
            String v = clipped(w);
            // This must match shown() exactly, because the tooltip adds the full value only when
            // the text was clipped.
            cut = !v.equals(shown());
            int vy = y + 3;
            if (locked) {
                // Locked rows draw no arrows, so the value sits flush against the right edge.
                g.drawString(font(), v, x + w - font().width(v), vy, 0xFF9BA1AB, false);
                return;
            }
            int vx = x + w - 8 - font().width(v);
            g.drawString(font(), v, vx, vy, 0xFFE6C473, false);
            g.drawString(font(), "<", vx - 8, vy, hover ? 0xFFEDEBE6 : 0xFF6B717B, false);
            g.drawString(font(), ">", x + w - 5, vy, hover ? 0xFFEDEBE6 : 0xFF6B717B, false);
        }

        @Override
        boolean click(double rx, double ry, int w, int button) {
            if (locked()) return false;
            E cur = get.get();
            int i = 0;
            // If the current value is not in values, i stays 0 and a forward click selects
            // values[1].
            for (int k = 0; k < values.length; k++) {
                if (Objects.equals(values[k], cur)) i = k;
            }
            // This recomputes the same x that render uses for the value, so the "<" hit zone lines
            // up with what was drawn.
            int vx = w - 8 - font().width(clipped(w));
            boolean back = button == 1 || (rx >= vx - 10 && rx < vx);
            // floorMod wraps a backward step from index 0 around to the last value.
            set.accept(values[Math.floorMod(i + (back ? -1 : 1), values.length)]);
            return true;
        }
    }

    /** Checkbox row with a leading square. */
    static class Toggle extends SettingRow {
        final Host host;
        final Component label;
        final BooleanSupplier get;
        final Consumer<Boolean> set;
        final @Nullable Component fixed;
        @Nullable Component tip;
        boolean wrap;

        Toggle(Host host, Component label, BooleanSupplier get, Consumer<Boolean> set,
                @Nullable Component fixed) {
            super(13);
            this.host = host;
            this.label = label;
            this.get = get;
            this.set = set;
            this.fixed = fixed;
        }

        Toggle tip(String key) {
            tip = Component.translatable(key);
            return this;
        }

        /** Wrap long labels instead of ellipsizing. */
        Toggle wrap() {
            wrap = true;
            return this;
        }

        @Override
        Object value() { return get.getAsBoolean(); }

        @Override
        boolean reset() {
            if (fixed != null || !(base instanceof Boolean v)) return false;
            if (v == get.getAsBoolean()) return false;
            set.accept(v);
            // The writer may refuse the base value; only report the reset when it took.
            return get.getAsBoolean() == v;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            boolean on = get.getAsBoolean();
            boolean locked = fixed != null;
            drawDot(g, x, y);
            int bx = x;
            int by = y + 2;
            g.fill(bx, by, bx + 9, by + 9, 0x60000000);
            UiTheme.outline(g, bx, by, 9, 9, locked ? 0x26FFFFFF : hover ? 0x48FFFFFF : 0x40FFFFFF);
            if (on) {
                g.fill(bx + 2, by + 2, bx + 7, by + 7, locked ? 0xFF6B717B : UiTheme.withAlpha(host.accent(), 0xFF));
            }
            int colour = locked ? 0xFF9BA1AB : hover ? 0xFFEDEBE6 : 0xFFD0D3D8;
            if (wrap) {
                List<FormattedCharSequence> lines = font().split(label, w - 14);
                // Same layout as Note, but with a 13 px minimum, so single-line toggles keep their
                // default height.
                h = Math.max(13, lines.size() * 10 + 3);
                for (int i = 0; i < lines.size(); i++) {
                    g.drawString(font(), lines.get(i), x + 13, y + 3 + i * 10, colour, false);
                }
                return;
            }
            String s = UiTheme.ellipsize(font(), label.getString(), w - 14);
            g.drawString(font(), s, x + 13, y + 3, colour, false);
        }

        @Override
        boolean click(double rx, double ry, int w, int button) {
            if (fixed != null) return false;
            boolean before = get.getAsBoolean();
            set.accept(!before);
            // The writer may refuse; only a real flip counts as a change.
            return get.getAsBoolean() != before;
        }

        @Override
        @Nullable Component tooltip() {
            return fixed != null ? fixed : tip;
        }
    }

    /** All-rooms row with separate ON and OFF choices right-aligned after the label. */
    static final class AllRooms extends SettingRow {
        final Host host;
        final Component label = Component.translatable("ui.zalvira.rooms.all");
        final Component on = Component.translatable("ui.zalvira.rooms.all_on");
        final Component off = Component.translatable("ui.zalvira.rooms.all_off");

        AllRooms(Host host) {
            super(13);
            this.host = host;
        }

        /** ON side and OFF side, right-aligned to the panel — the hit test shares their X. */
        int onX(int w) { return offX(w) - 10 - font().width(on); }
        int offX(int w) { return w - font().width(off); }

        @Override
        void render(GuiGraphics g, int x, int y, int w, boolean hover) {
            int by = y + 3;
            g.drawString(font(), label, x, by, hover ? 0xFFEDEBE6 : 0xFFD0D3D8, false);
            g.drawString(font(), on, x + onX(w), by, 0xFFE6C473, false);
            g.drawString(font(), "/", x + offX(w) - 7, by, 0xFF6B717B, false);
            g.drawString(font(), off, x + offX(w), by, 0xFFE6C473, false);
        }

        @Override
        boolean click(double rx, double ry, int w, int button) {
            if (rx < onX(w)) return false;                      // the label is not a target
            // Left of the slash gap picks ON, the rest picks OFF.
            return host.allRooms(rx < offX(w) - 5);
        }

        @Override
        Component tooltip() {
            return Component.translatable("ui.zalvira.rooms.all.tooltip");
        }
    }

    /** A decorations checkbox for one room, keyed by floor and room. */
    static final class DecorToggle extends Toggle {
        final String key;

        DecorToggle(Host host, Component label, int floor, String roomKey, BooleanSupplier get,
                Consumer<Boolean> set) {
            super(host, label, get, set, null);
            // Key for this room, built from floor and room key; it is not a translation lookup
            // here.
            key = "ui.zalvira.opt.decor_room/" + floor + "/" + roomKey;
        }
    }
}
