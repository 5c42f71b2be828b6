/*
 * Shows and drives the panel for the building site at one fixed position. The block entity is
 * looked up again on every tick and frame rather than kept, so a removed site closes the panel.
 * init sizes the panel from the number of material lines and lays out five buttons. tick hides or
 * disables buttons from the site's state. Each action button sends the server a numbered request.
 * render draws the header, one row per material line with counts and a progress bar, then a short
 * hint.
 */
package com.zalvira.client.gui;

import com.zalvira.network.ModNetwork;
import com.zalvira.network.SiteActionPacket;
import com.zalvira.site.BuildingSiteBlock;
import com.zalvira.site.BuildingSiteBlockEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The building site's panel: the material lines with their delivery progress, and the buttons to
 * deliver, take back, build or remove the site.
 */
public class BuildingSiteScreen extends Screen {
    /**
     * Panel width in pixels; ROW is the vertical space one material line takes.
     */
    private static final int W = 320;
    private static final int ROW = 16;

    private final BlockPos pos;
    private FlatButton deliver, takeBack, build, remove;
    /**
     * Panel left, top and height, computed in init and reused by render.
     */
    private int px, py, ph;

    public BuildingSiteScreen(BlockPos pos) {
        super(Component.translatable("block.zalvira.building_site"));
        this.pos = pos;
    }

    @Nullable
    private BuildingSiteBlockEntity site() {
        // Null when no level is loaded or the block at pos is no longer a site; every caller
        // checks for this.
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof BuildingSiteBlockEntity s ? s : null;
    }

    /**
     * The action code tells the server what to do: 0 deliver, 1 take back, 2 build, 3 remove.
     */
    private void ask(int action) {
        ModNetwork.sendToServer(new SiteActionPacket(pos, action));
    }

    @Override
    protected void init() {
        BuildingSiteBlockEntity site = site();
        int rows = site == null ? 0 : site.lines.size();

        // 58 pixels of header, 16 per line, and 64 for the hint and buttons; with 3 lines that is
        // 170. The row count is read only here, so the height follows the site as it was at init.
        ph = 58 + rows * ROW + 64;
        px = (width - W) / 2;
        // Clamped to 4 so a panel taller than the window keeps its top on screen.
        py = Math.max(4, (height - ph) / 2);

        int by = py + ph - 26;
        // Four equal buttons share the width minus 24 of margins and 12 for three 4-pixel gaps:
        // (320 - 36) / 4 = 71.
        int bw = (W - 24 - 12) / 4;
                deliver = addRenderableWidget(new FlatButton(px + 12, by, bw, 18,
                Component.translatable("ui.zalvira.site.deliver"), () -> ask(0)));
                takeBack = addRenderableWidget(new FlatButton(px + 12 + (bw + 4), by, bw, 18,
                Component.translatable("ui.zalvira.site.take_back"), () -> ask(1)));
                // The finish and the reclaim share this slot — never both at once:
                build = addRenderableWidget(new FlatButton(px + 12 + 2 * (bw + 4), by, bw, 18,
                Component.translatable("ui.zalvira.site.build"), () -> ask(2)));
                // Same x as build; tick makes exactly one of the two visible, depending on
                // complete().
                remove = addRenderableWidget(new FlatButton(px + 12 + 2 * (bw + 4), by, bw, 18,
                Component.translatable("ui.zalvira.site.remove"), () -> ask(3)));
                addRenderableWidget(new FlatButton(px + 12 + 3 * (bw + 4), by, bw, 18,
                Component.translatable("ui.zalvira.site.close"), this::onClose));
    }

    @Override
    public void tick() {
        BuildingSiteBlockEntity site = site();
        if (site == null || minecraft.player == null
                || minecraft.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 14 * 14) {
            onClose();
            return;
        }
        // Whether this player may take materials back or remove the site, as BuildingSiteBlock
        // decides.
        boolean mine = BuildingSiteBlock.mayRemove(minecraft.player, site);
        deliver.active = !site.complete();
        takeBack.active = mine && !site.empty();
        build.visible = site.complete();
        remove.visible = !site.complete();
        // Removing needs both permission and a site with nothing delivered.
        remove.active = mine && site.empty();
    }

    /**
     * Sums the stacks the line accepts across the main inventory and the offhand; armour slots are
     * not counted.
     */
    private int carried(BuildingSiteBlockEntity.Entry e) {
        int n = 0;
        for (ItemStack s : minecraft.player.getInventory().items) if (e.line.accepts(s)) n += s.getCount();
        for (ItemStack s : minecraft.player.getInventory().offhand) if (e.line.accepts(s)) n += s.getCount();
        return n;
    }

    /**
     * Left empty so the default background is skipped; render draws its own before the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderTransparentBackground(g);
        UiTheme.panel(g, px, py, W, ph, 0xD0161A21);

        BuildingSiteBlockEntity site = site();
        if (site == null) {
            super.render(g, mouseX, mouseY, partial);
            return;
        }

        g.drawString(font, UiTheme.ellipsize(font, Component.translatable("ui.zalvira.site.title", site.name).getString(), W - 24),
                px + 12, py + 10, 0xFFEDEBE6, false);
        g.drawString(font, Component.translatable("ui.zalvira.site.owner", site.ownerName),
                px + 12, py + 23, 0xFF9BA1AB, false);
        Component percent = Component.translatable("ui.zalvira.site.progress",
                (int) Math.floor(site.progress() * 100));
        g.drawString(font, percent, px + W - 12 - font.width(percent), py + 23,
                site.complete() ? 0xFF7EE08A : 0xFFE6C473, false);

        int y = py + 42;
        for (BuildingSiteBlockEntity.Entry e : site.lines) {
            // Clamped to need, so over-delivery shows as "n / n" and the bar stops at full width.
            int need = e.line.count(), got = Math.min(need, e.delivered());
            boolean done = got >= need;
            g.drawString(font, e.line.title(), px + 12, y, done ? 0xFF7EE08A : 0xFFEDEBE6, false);
            String count = String.format(Locale.ROOT, "%,d / %,d", got, need);
            g.drawString(font, count, px + W - 12 - font.width(count), y, done ? 0xFF7EE08A : 0xFFEDEBE6, false);

            if (!done) {
                int have = carried(e);
                if (have > 0) {
                    Component c = Component.translatable("ui.zalvira.site.carried",
                            String.format(Locale.ROOT, "%,d", have));
                    // Placed left of the count text with an 8-pixel gap.
                    g.drawString(font, c, px + W - 12 - font.width(count) - 8 - font.width(c), y,
                            0xFFE6C473, false);
                }
            }

            int bx = px + 12, bw = W - 24, by = y + 10;
            g.fill(bx, by, bx + bw, by + 2, 0x26FFFFFF);
            // The long product avoids int overflow on large counts, and max(1, need) avoids
            // dividing by zero. With bw 296, got 5 and need 20, the bar is 74 pixels.
            g.fill(bx, by, bx + (int) ((long) bw * got / Math.max(1, need)), by + 2,
                    done ? 0xFF7EE08A : 0xFFE6C473);
            y += ROW;
        }

        y += 4;
        List<net.minecraft.util.FormattedCharSequence> hint =
                font.split(Component.translatable("ui.zalvira.site.hint"), W - 24);
        // Only the first two wrapped lines are drawn, to fit the space init reserved below the
        // rows.
        for (int i = 0; i < Math.min(2, hint.size()); i++) {
            g.drawString(font, hint.get(i), px + 12, y + i * 10, 0xFF6B717B, false);
        }

        super.render(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
