/*
 * Draws the on-screen panel for one of three modes: expansion, fixture installation, or house
 * placement. It checks them in that order, so only one panel shows. Each render path reads state
 * from its controller and builds a list of colored text lines, wrapping long text to the panel
 * width. It then hands the list to draw, which sizes a translucent box from the line count and
 * paints the lines top to bottom, turning spacer entries into thin divider rules. render is the
 * single entry point and returns early when the GUI is hidden or there is no player.
 */
package com.zalvira.client.placement;

import com.zalvira.client.KeyBindings;
import com.zalvira.client.gui.UiTheme;
import com.zalvira.expansion.ExpansionService;
import com.zalvira.gen.proc.AnnexSpec;
import com.zalvira.placement.Clearing;
import com.zalvira.placement.Materials;
import com.zalvira.placement.PlacementCost;
import com.zalvira.placement.PlacementMath;
import com.zalvira.placement.TerrainBlender;
import com.zalvira.placement.ValidationResult;
import com.zalvira.site.BuildingSites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class PlacementHud {

    private PlacementHud() {
    }

    /**
     * Panel width in pixels. Text is wrapped to WIDTH - 12 = 156 and drawn 8 pixels inside the
     * left edge, so each line ends 4 pixels short of the right edge.
     */
    private static final int WIDTH = 168;

    /**
     * Expansion mode wins over fixture mode, which wins over house placement; if none is active,
     * nothing is drawn.
     */
    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;

        if (ExpansionController.isActive()) {
            renderExpansion(g, mc);
            return;
        }
        if (FixtureController.isActive()) {
            renderFixture(g, mc);
            return;
        }

        if (!PlacementController.isActive()) return;
        Font font = mc.font;
        Placeable house = PlacementController.house();
        ValidationResult result = PlacementController.result();

        List<Line> lines = new ArrayList<>();
        lines.add(new Line(Component.translatable("ui.zalvira.placement.title").getVisualOrderText(), -1653645));
        for (FormattedCharSequence s : font.split(house.name(), WIDTH - 12)) {
            lines.add(new Line(s, -1184794));
        }

        // Status branches are checked in order, so a pending server reply hides any validation
        // result and a missing target hides a stale one. A null result means validation has not
        // reported yet.
        Component status;
        int statusColor;
        if (PlacementController.awaitingServer()) {
            status = Component.translatable("ui.zalvira.placement.building");
            statusColor = -1653645;
        } else if (!PlacementController.hasTarget()) {
            status = Component.translatable("ui.zalvira.placement.no_target");
            statusColor = -6577749;
        } else if (result == null) {
            status = Component.translatable("ui.zalvira.placement.checking");
            statusColor = -6577749;
        } else if (result.valid() && result.needsConfirmation()) {
            status = Component.translatable(PlacementController.confirmArmed()
                    ? "ui.zalvira.placement.confirm_armed" : "ui.zalvira.placement.confirm");
            statusColor = -999328;
        } else if (result.valid()) {
            status = Component.translatable("ui.zalvira.placement.valid");
            statusColor = -8462198;
        } else {
            status = Component.translatable("ui.zalvira.placement.invalid");
            statusColor = -1018764;
        }
        lines.add(new Line(status.getVisualOrderText(), statusColor));

        Component adjusted = PlacementController.adjustment();
        if (adjusted != null) {
            for (FormattedCharSequence s : font.split(adjusted, WIDTH - 12)) {
                lines.add(new Line(s, -6233944));
            }
        }
        // Only one detail block is shown. Problems take priority over confirmations, then
        // warnings, and each block shows just the first entry of its list.
        if (result != null && !result.valid() && !result.problems().isEmpty()) {
            for (FormattedCharSequence s : font.split(result.problems().get(0), WIDTH - 12)) {
                lines.add(new Line(s, -2064256));
            }
        } else if (result != null && result.valid() && result.needsConfirmation()) {
            for (FormattedCharSequence s : font.split(result.confirmations().get(0), WIDTH - 12)) {
                lines.add(new Line(s, -995184));
            }
        } else if (result != null && result.valid() && !result.warnings().isEmpty()) {
            for (FormattedCharSequence s : font.split(result.warnings().get(0), WIDTH - 12)) {
                lines.add(new Line(s, -4671328));
            }
        }
        // Info text is independent of the detail chain above and appears for valid and invalid
        // results alike.
        if (result != null && result.info() != null) {
            for (FormattedCharSequence s : font.split(result.info(), WIDTH - 12)) {
                lines.add(new Line(s, -5191456));
            }
        }
        lines.add(Line.SPACER);

        String facing = UiTheme.directionName(PlacementMath.facing(PlacementController.rotation())).getString();
        lines.add(new Line(Component.translatable("ui.zalvira.facing", facing).getVisualOrderText(), -6577749));
        // Only a nonzero offset is shown. Positive values get an explicit plus sign, while
        // negatives already carry their minus: 2 shows as +2 and -3 as -3.
        if (PlacementController.yOffset() != 0) {
            lines.add(new Line(Component.translatable("ui.zalvira.height_offset",
                    (PlacementController.yOffset() > 0 ? "+" : "") + PlacementController.yOffset()).getVisualOrderText(), -6577749));
        }
        // Cost lines are skipped entirely for players the cost check exempts.
        if (!PlacementCost.exempt(mc.player)) {
            boolean site = BuildingSites.blueprint();
            // On a blueprint site the material bill is shown instead. The price becomes an empty
            // list, so no cost line is drawn below.
            if (site) {
                for (FormattedCharSequence s : font.split(Component.translatable(
                        "ui.zalvira.site_bill",
                        Materials.describe(Materials.bill(PlacementController.active(), house.id()))), WIDTH - 12)) {
                    lines.add(new Line(s, -1653645));
                }
            }
            List<ItemStack> price = site
                    ? List.of()
                    : PlacementCost.total(PlacementController.active(), house.id());
            if (!price.isEmpty()) {
                for (FormattedCharSequence s : font.split(Component.translatable(
                        "ui.zalvira.cost", PlacementCost.describe(price)), WIDTH - 12)) {
                    lines.add(new Line(s, -1653645));
                }
            }
            // Missing items are worked out against the player from the same price list shown
            // above.
            List<ItemStack> missing = PlacementCost.missing(mc.player, price);
            if (!missing.isEmpty()) {
                for (FormattedCharSequence s : font.split(Component.translatable(
                        "ui.zalvira.cost.missing", PlacementCost.describe(missing)), WIDTH - 12)) {
                    lines.add(new Line(s, -2064256));
                }
            }
        }
        // Every column not marked raised is counted as lowered. With 10 columns of which 3 are
        // raised, the line reports 3 raised and 7 lowered.
        if (result != null && result.valid() && !PlacementController.blend().columns().isEmpty()) {
            int raised = 0;
            for (TerrainBlender.Column c : PlacementController.blend().columns()) if (c.raised()) raised++;
            int lowered = PlacementController.blend().columns().size() - raised;
            for (FormattedCharSequence s : font.split(Component.translatable(
                    "placement.zalvira.hud.blend", raised, lowered), WIDTH - 12)) {
                lines.add(new Line(s, -5715808));
            }
        }
        Clearing clearing = PlacementController.clearing();
        // The tree-clearing and oversized notes appear only while the placement result is valid.
        if (result != null && result.valid() && clearing.trees > 0) {
            for (FormattedCharSequence s : font.split(Component.translatable(
                    "placement.zalvira.hud.trees", clearing.trees), WIDTH - 12)) {
                lines.add(new Line(s, -5715808));
            }
        }
        if (result != null && result.valid() && clearing.oversized) {
            for (FormattedCharSequence s : font.split(
                    Component.translatable("placement.zalvira.hud.oversized"), WIDTH - 12)) {
                lines.add(new Line(s, -4671328));
            }
        }
        lines.add(Line.SPACER);
        // Key hints use the player's current bindings, so rebinding attack or use changes the
        // labels shown.
        lines.add(hint(mc.options.keyAttack.getTranslatedKeyMessage(), "ui.zalvira.hint.place"));
        lines.add(hint(mc.options.keyUse.getTranslatedKeyMessage(), "ui.zalvira.hint.cancel"));
        lines.add(hint(KeyBindings.ROTATE.getTranslatedKeyMessage(), "ui.zalvira.hint.rotate"));
        lines.add(hint(Component.translatable("ui.zalvira.hint.shift_scroll"),
                "ui.zalvira.hint.height"));

        // The house's accent colors the left stripe of the panel.
        draw(g, font, lines, house.accent());
    }

    /**
     * Builds the expansion panel. The status reads searching while a plan is being computed, or
     * while a spot exists but its preview is not ready yet.
     */
    private static void renderExpansion(GuiGraphics g, Minecraft mc) {
        Font font = mc.font;
        AnnexSpec spec = ExpansionController.spec();
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(Component.translatable("ui.zalvira.expand.hud_title").getVisualOrderText(), -1653645));
        for (FormattedCharSequence s : font.split(ExpansionService.annexName(spec), WIDTH - 12)) {
            lines.add(new Line(s, -1184794));
        }

        Component status;
        int statusColor;
        if (ExpansionController.building()) {
            status = Component.translatable("ui.zalvira.placement.building");
            statusColor = -1653645;
        } else if (ExpansionController.planning() || (ExpansionController.hasSpot() && !ExpansionController.previewReady())) {
            status = Component.translatable("ui.zalvira.expand.searching");
            statusColor = -6577749;
        } else if (ExpansionController.ok()) {
            status = Component.translatable("ui.zalvira.expand.valid");
            statusColor = -8462198;
        } else {
            status = Component.translatable("ui.zalvira.expand.invalid");
            statusColor = -1018764;
        }
        lines.add(new Line(status.getVisualOrderText(), statusColor));
        // The first message is shown only once planning is done and the result is not ok.
        if (!ExpansionController.planning() && !ExpansionController.ok() && !ExpansionController.messages().isEmpty()) {
            for (FormattedCharSequence s : font.split(ExpansionController.messages().get(0), WIDTH - 12)) {
                lines.add(new Line(s, -2064256));
            }
        }
        // The spot index is zero-based, so adding one shows spot 0 of 3 as 1 of 3. The cycle hint
        // below appears only when there is more than one spot to switch to.
        if (ExpansionController.spots() > 0) {
            lines.add(Line.SPACER);
            lines.add(new Line(Component.translatable("ui.zalvira.expand.spot",
                    ExpansionController.spot() + 1, ExpansionController.spots()).getVisualOrderText(), -6577749));
        }
        lines.add(Line.SPACER);
        lines.add(hint(mc.options.keyAttack.getTranslatedKeyMessage(), "ui.zalvira.hint.build"));
        lines.add(hint(mc.options.keyUse.getTranslatedKeyMessage(), "ui.zalvira.hint.back"));
        if (ExpansionController.spots() > 1) {
            lines.add(hint(KeyBindings.ROTATE.getTranslatedKeyMessage(), "ui.zalvira.hint.next_spot"));
        }
        draw(g, font, lines, spec.style().accent);
    }

    /**
     * Builds the fixture panel. The title and the place hint switch between install and move
     * wording depending on whether a fixture is being moved.
     */
    private static void renderFixture(GuiGraphics g, Minecraft mc) {
        Font font = mc.font;
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(Component.translatable(FixtureController.moving()
                ? "fixture.zalvira.hud.move"
                : "fixture.zalvira.hud.install").getVisualOrderText(), -1653645));
        lines.add(new Line(Component.translatable("fixture.zalvira.name."
                + FixtureController.kind()).getVisualOrderText(), -1184794));

        Component status;
        int statusColor;
        if (FixtureController.working()) {
            status = Component.translatable("ui.zalvira.placement.building");
            statusColor = -1653645;
        } else if (FixtureController.planning()) {
            status = Component.translatable("ui.zalvira.expand.searching");
            statusColor = -6577749;
        } else if (FixtureController.ok()) {
            status = Component.translatable("ui.zalvira.expand.valid");
            statusColor = -8462198;
        } else {
            status = Component.translatable("ui.zalvira.expand.invalid");
            statusColor = -1018764;
        }
        lines.add(new Line(status.getVisualOrderText(), statusColor));
        // Unlike the expansion panel, this lists every message. They use the neutral color when
        // the result is ok and the error color otherwise.
        if (!FixtureController.planning()) {
            for (Component m : FixtureController.messages()) {
                for (FormattedCharSequence s : font.split(m, WIDTH - 12)) {
                    lines.add(new Line(s, FixtureController.ok() ? -6577749 : -2064256));
                }
            }
        }
        if (FixtureController.spots() > 0) {
            lines.add(Line.SPACER);
            lines.add(new Line(Component.translatable("ui.zalvira.expand.spot",
                    FixtureController.spot() + 1, FixtureController.spots()).getVisualOrderText(), -6577749));
        }
        lines.add(Line.SPACER);
        lines.add(hint(mc.options.keyAttack.getTranslatedKeyMessage(),
                FixtureController.moving()
                        ? "fixture.zalvira.hint.move"
                        : "fixture.zalvira.hint.install"));
        lines.add(hint(mc.options.keyUse.getTranslatedKeyMessage(), "ui.zalvira.hint.back"));
        if (FixtureController.spots() > 1) {
            lines.add(hint(KeyBindings.ROTATE.getTranslatedKeyMessage(), "ui.zalvira.hint.next_spot"));
        }
        // Fixtures use a fixed accent rather than one taken from a spec.
        draw(g, font, lines, 15123571);
    }

    /**
     * Lays out a fixed panel at (6, 6). Height starts at 8 for padding and adds 10 per text line
     * and 4 per spacer; three text lines and one spacer give 8 + 30 + 4 = 42 pixels.
     */
    private static void draw(GuiGraphics g, Font font, List<Line> lines, int accent) {
        int x = 6;
        int y = 6;
        int h = 8;
        for (Line l : lines) h += l == Line.SPACER ? 4 : 10;
        g.fill(x, y, x + WIDTH, y + h, -1341123560);
        // Accent stripe, 2 pixels wide. OR-ing in 0xFF000000 forces full opacity whatever alpha
        // the accent carries.
        g.fill(x, y, x + 2, y + h, 0xFF000000 | accent);
        // Faint 1-pixel highlight along the top edge, to the right of the stripe.
        g.fill(x + 2, y, x + WIDTH, y + 1, 0x30FFFFFF);

        // The first row starts 5 pixels below the top. Each row then advances by the same step
        // used for the height, so the last row stays inside the box.
        int ly = y + 5;
        for (Line l : lines) {
            // Spacers are found by identity, so only the shared SPACER instance becomes a divider.
            // Any other empty Line would be drawn as text and advance 10 pixels.
            if (l == Line.SPACER) {
                g.fill(x + 8, ly + 1, x + WIDTH - 6, ly + 2, 0x30FFFFFF);
                ly += 4;
                continue;
            }
            g.drawString(font, l.text, x + 8, ly, l.color, false);
            ly += 10;
        }
    }

    /**
     * Formats a key hint as "[key] action", with the bracketed key in the highlight color and the
     * action text in the muted color.
     */
    private static Line hint(Component key, String action) {
        Component c = Component.literal("[").append(key).append("] ")
                .withStyle(s -> s.withColor(-1653645))
                .append(Component.translatable(action).withStyle(s -> s.withColor(-6577749)));
        return new Line(c.getVisualOrderText(), -6577749);
    }

    /**
     * One panel row: already-wrapped text and its draw color.
     */
    private record Line(FormattedCharSequence text, int color) {
        /**
         * Shared sentinel for a divider row, compared by reference in draw.
         */
        static final Line SPACER = new Line(FormattedCharSequence.EMPTY, 0);
    }

}
