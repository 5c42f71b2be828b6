package com.zalvira.client.gui;

import com.zalvira.gen.Dir;
import com.zalvira.gen.proc.Arrangement;
import com.zalvira.gen.proc.GenResult;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.MineSpec;
import com.zalvira.gen.proc.RoomType;
import com.zalvira.gen.proc.Style;
import com.zalvira.placement.PlacementMath;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The floor plan half of Customise: the top-down render (rooms, pieces, hover
 * highlights, the front label), the floor tabs, and piece arrangement - hit
 * testing and the keyboard controls.
 */
final class RoomPlan {
    private static Font font() {
        return Minecraft.getInstance().font;
    }

    private final CustomiseScreen screen;

    /** Kind of the piece being arranged, "stations" for the station group, or null. */
    @Nullable String arranging;

    private final List<PlanHit> planHits = new ArrayList<>();

    private record PlanHit(String kind, float x1, float y1, float x2, float y2) {}

    /** Maps plan coordinates onto the plan panel, following the house and view
     * rotation; minSx/minSy shift the rotated bounds back to the panel origin. */
    private final class PlanView {
        final float scale, ox, oy;
        final int minSx, minSy;

        PlanView(int x1, int z1, int x2, int z2, int areaY, int areaH) {
            int[] a = screen(x1, z1), b = screen(x2, z2);
            minSx = Math.min(a[0], b[0]);
            minSy = Math.min(a[1], b[1]);
            int w = Math.abs(a[0] - b[0]), h = Math.abs(a[1] - b[1]);
            // Fit the rotated bounds into the panel with a 12-pixel margin on each side, then
            // apply zoom clamped to 0.5..3. Math.max(1, ...) keeps a zero-width or zero-depth plan
            // from dividing by zero.
            scale = Math.min((screen.pvW - 24f) / Math.max(1, w), (areaH - 24f) / Math.max(1, h))
                    * Mth.clamp(screen.zoom, 0.5f, 3f);
            // Centre the scaled plan in the panel; ox and oy are the top-left of the rotated
            // bounds on screen.
            ox = screen.pvX + screen.pvW / 2f - w * scale / 2f;
            oy = areaY + areaH / 2f - h * scale / 2f;
        }

        /** Template (x, z) to unscaled screen units, house and view rotation applied. */
        int[] screen(int x, int z) {
            BlockPos p = PlacementMath.rotate(x, 0, z, screen.rotation);
            Direction up = screen.viewDir, right = screen.viewDir.getClockWise();
            // Screen y is negated because screen y grows downward while "up" on the plan is the
            // view direction; x is the position projected on the view's clockwise neighbour.
            return new int[] {p.getX() * right.getStepX() + p.getZ() * right.getStepZ(),
                    -(p.getX() * up.getStepX() + p.getZ() * up.getStepZ())};
        }

        float[] rect(int x1, int z1, int x2, int z2) {
            int[] a = screen(x1, z1), b = screen(x2, z2);
            // Min and max are taken after rotation because a rotated rectangle's corners can swap,
            // so the result is always left, top, right, bottom.
            return new float[] {ox + (Math.min(a[0], b[0]) - minSx) * scale,
                    oy + (Math.min(a[1], b[1]) - minSy) * scale,
                    ox + (Math.max(a[0], b[0]) - minSx) * scale,
                    oy + (Math.max(a[1], b[1]) - minSy) * scale};
        }

        /** A compass direction in screen space, following the view rotation. */
        int[] screenDir(Direction d) {
            Direction up = screen.viewDir, right = screen.viewDir.getClockWise();
            // The same projection as screen(), applied to a unit step instead of a position, so a
            // direction keeps its screen sign under any view rotation.
            return new int[] {
                    d.getStepX() * right.getStepX() + d.getStepZ() * right.getStepZ(),
                    -(d.getStepX() * up.getStepX() + d.getStepZ() * up.getStepZ())};
        }
    }

    RoomPlan(CustomiseScreen screen) {
        this.screen = screen;
    }

    /** The hovered room's plan id, or -1. */
    int hoveredPlan() {
        return hoveredRoom == null ? -1 : hoveredRoom.plan();
    }

    @Nullable private GenResult.RoomInfo hoveredRoom;
    /** The piece under the cursor, for its tooltip. */
    @Nullable private GenResult.Piece hoveredPiece;

    void render(GuiGraphics g, GeneratedHouses.Generated gen, int mx, int my, int areaY, int areaH) {
        Font font = font();
        hoveredRoom = null;
        hoveredPiece = null;
        planHits.clear();
        List<Integer> floors = screen.planFloors();
        // Nothing to draw until a structure (or its draft) exists.
        PrefabStructure structure = gen.structure() != null ? gen.structure() : gen.draft();
        if (floors.isEmpty() || structure == null) return;
        // levelIndex is clamped because the floor list can shrink after the index was set.
        int floor = floors.get(Mth.clamp(screen.levelIndex, 0, floors.size() - 1));

        // Plan space is template-relative (the room list coordinates).
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (GenResult.RoomInfo r : gen.result().rooms) {
            minX = Math.min(minX, r.x1() - 1);
            minZ = Math.min(minZ, r.z1() - 1);
            maxX = Math.max(maxX, r.x2() + 1);
            maxZ = Math.max(maxZ, r.z2() + 1);
        }

        // The +1 makes the far edge exclusive, so a room spanning x 2..5 covers four cells.
        PlanView pv = new PlanView(minX, minZ, maxX + 1, maxZ + 1, areaY, areaH);
        Style style = screen.style();

        g.enableScissor(screen.pvX + 1, areaY, screen.pvX + screen.pvW - 1, areaY + areaH);

        // Faint footprint of every floor's rooms, under the current floor.
        for (GenResult.RoomInfo r : gen.result().rooms) {
            float[] q = pv.rect(r.x1(), r.z1(), r.x2() + 1, r.z2() + 1);
            g.fill(Math.round(q[0]), Math.round(q[1]), Math.round(q[2]), Math.round(q[3]), 0x14FFFFFF);
        }

        // Rooms, in their group's colour. The group set feeds the colour key below the plan.
        EnumSet<RoomType.Group> groups = EnumSet.noneOf(RoomType.Group.class);
        for (int i = 0; i < gen.result().rooms.size(); i++) {
            GenResult.RoomInfo r = gen.result().rooms.get(i);
            if (r.floor() != floor) continue;
            // Room types may have fewer entries than rooms; such rooms fall back to the social
            // colour.
            RoomType.Group group = i < gen.result().roomTypes.size()
                    ? gen.result().roomTypes.get(i).group : RoomType.Group.SOCIAL;
            // Circulation is painted grey and left out of the key.
            if (!r.circulation()) groups.add(group);
            int col = r.circulation() ? 0x5A8A8F98 : UiTheme.withAlpha(groupColor(group), 0xB0);
            float[] q = pv.rect(r.x1(), r.z1(), r.x2() + 1, r.z2() + 1);
            float x1 = q[0], z1 = q[1], x2 = q[2], z2 = q[3];
            g.fill(Math.round(x1), Math.round(z1), Math.round(x2), Math.round(z2), col);
            // Storage, magic and mine rooms get an amber border.
            boolean required = r.label().equals(style.label(RoomType.STORAGE))
                    || r.label().equals(style.label(RoomType.MAGIC))
                    || r.label().equals(style.label(RoomType.MINE));
            UiTheme.outline(g, Math.round(x1), Math.round(z1), Math.max(1, Math.round(x2 - x1)), Math.max(1, Math.round(z2 - z1)),
                    required ? 0xFFE6C473 : 0x80000000);
            // A selected room dims the other rooms so its parts stand out.
            if (screen.planSelected() >= 0 && r.plan() != screen.planSelected() && !r.circulation()) {
                g.fill(Math.round(x1), Math.round(z1), Math.round(x2), Math.round(z2), 0x90101217);
            }
            // Every part of the selected room is filled and double-outlined.
            if (r.plan() >= 0 && r.plan() == screen.planSelected()) {
                g.fill(Math.round(x1), Math.round(z1), Math.round(x2), Math.round(z2), 0x40E6C473);
                UiTheme.outline(g, Math.round(x1), Math.round(z1), Math.max(1, Math.round(x2 - x1)), Math.max(1, Math.round(z2 - z1)), 0xFFE6C473);
                UiTheme.outline(g, Math.round(x1) + 1, Math.round(z1) + 1, Math.max(1, Math.round(x2 - x1) - 2), Math.max(1, Math.round(z2 - z1) - 2), 0xFFE6C473);
            }
            if (mx >= x1 && mx < x2 && my >= z1 && my < z2) {
                hoveredRoom = r;
                UiTheme.outline(g, Math.round(x1), Math.round(z1), Math.max(1, Math.round(x2 - x1)), Math.max(1, Math.round(z2 - z1)), 0xFFEDEBE6);
            }

            // A split room has parts; label only the largest - every part carrying
            // the name is clutter, and a room too small for its name stays bare.
            if (r.circulation() || (r.plan() >= 0 && !largestPart(gen.result(), r))) continue;
            String name = roomName(r);
            int roomW = Math.round(x2 - x1) - 4;
            // A room narrower than a short ellipsized name, or no more than 10 pixels tall, is
            // left unlabelled.
            if (roomW < font.width("Wi...") || z2 - z1 <= 10) continue;
            String txt = UiTheme.ellipsize(font, name, roomW);
            g.drawString(font, txt,
                    Math.round((x1 + x2) / 2f - font.width(txt) / 2f),
                    Math.round((z1 + z2) / 2f - 4), 0xFFFFFFFF, true);
        }

        renderPieces(g, gen, pv, floor, mx, my);

        // The mine shaft, shown on the floor nearest its Y.
        MineSpec mine = gen.result().mine;
        if (mine != null && floorOfY(gen, mine.y()) == floor) {
            float[] q = pv.rect(mine.x(), mine.z(), mine.x() + mine.templateW(), mine.z() + mine.templateL());
            g.fill(Math.round(q[0]), Math.round(q[1]), Math.round(q[2]), Math.round(q[3]), 0x9030200A);
            String t = Component.translatable("ui.zalvira.plan.mine_shaft").getString();
            int ww = Math.round(q[2] - q[0]);
            if (ww > 20) {
                String txt = font.plainSubstrByWidth(t, ww - 2);
                g.drawString(font, txt,
                        Math.round((q[0] + q[2]) / 2f - font.width(txt) / 2f),
                        Math.round((q[1] + q[3]) / 2f - 4), 0xFFE6C473, true);
            }
        }

        g.disableScissor();

        // The front label with an arrow, outside the plan on the side the house
        // faces; it follows the view rotation and is clamped into the panel.
        float[] all = pv.rect(minX, minZ, maxX + 1, maxZ + 1);
        int[] dir = pv.screenDir(PlacementMath.facing(screen.rotation));
        Component front = Component.translatable("ui.zalvira.plan.front");
        // The arrow follows the dominant screen axis of the front direction; vertical is checked
        // first.
        String arrow = dir[1] > 0 ? "\u25BC" : dir[1] < 0 ? "\u25B2"
                : dir[0] > 0 ? "\u25B6" : "\u25C0";
        String label = arrow + " " + front.getString();
        int lw = font.width(label);
        int cx = Math.round((all[0] + all[2]) / 2f), cy = Math.round((all[1] + all[3]) / 2f);
        // The label sits beside the plan bounds on the facing side, and is centred along the other
        // axis.
        int lx = dir[0] > 0 ? Math.round(all[2]) + 3
                : dir[0] < 0 ? Math.round(all[0]) - 3 - lw : cx - lw / 2;
        int ly = dir[1] > 0 ? Math.round(all[3]) + 2
                : dir[1] < 0 ? Math.round(all[1]) - 11 : cy - 4;
        // The label is clamped into the panel so it stays visible when the plan fills the area.
        lx = Mth.clamp(lx, screen.pvX + 2, screen.pvX + screen.pvW - 2 - lw);
        ly = Mth.clamp(ly, areaY, areaY + areaH - 9);
        g.drawString(font, label, lx, ly, 0xFFE6C473, true);
        // Kept so key handling can map arrows through the exact view that was last shown on
        // screen.
        lastPlan = pv;

        // The colour key along the bottom of the panel: one swatch per group
        // present on this floor, stopping when the row is full.
        int legendY = areaY + areaH - 9;
        int lx0 = screen.pvX + 6;
        for (RoomType.Group gr : groups) {
            String n = Component.translatable("ui.zalvira.plan.group."
                    + gr.name().toLowerCase(Locale.ROOT)).getString();
            // Stops at the first group whose swatch and name would overrun the row, so later
            // groups are dropped rather than wrapped.
            if (lx0 + 9 + font.width(n) > screen.pvX + screen.pvW - 4) break;
            g.fill(lx0, legendY + 1, lx0 + 6, legendY + 7, UiTheme.withAlpha(groupColor(gr), 0xFF));
            g.drawString(font, n, lx0 + 9, legendY, 0xFF9BA1AB, true);
            lx0 += 9 + font.width(n) + 8;
        }
        // The piece hint stacks above the key: how to select a piece, or the
        // arrange keys while a piece is open.
        if (!gen.result().pieces.isEmpty()) {
            Component hint = Component.translatable(arranging != null
                    ? "ui.zalvira.plan.arrange.keys" : "ui.zalvira.plan.arrange.hint");
            List<FormattedCharSequence> lines = font.split(hint, screen.pvW - 12);
            // The hint lines are stacked upward from just above the key, 10 pixels per line.
            int hy = legendY - 2 - 10 * lines.size();
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, screen.pvX + 6, hy, 0xFF9BA1AB, true);
                hy += 10;
            }
        }
    }

    /** This room's name: its roles' titles joined, or its label's title when it has none. */
    private String roomName(GenResult.RoomInfo r) {
        return roomName(screen, r);
    }

    /** Static form of the room name, for callers without a RoomPlan. */
    static String roomName(CustomiseScreen screen, GenResult.RoomInfo r) {
        if (r.roles().isEmpty())
            return Component.translatable("room.zalvira." + r.label()).getString();
        StringBuilder b = new StringBuilder();
        for (RoomType t : r.roles()) {
            if (!b.isEmpty()) b.append(" + ");
            b.append(Component.translatable("room.zalvira."
                    + screen.style().label(t)).getString());
        }
        return b.toString();
    }

    /** Whether no other part of the same room on the same floor is larger. */
    private static boolean largestPart(GenResult res, GenResult.RoomInfo r) {
        // Ties count as largest, so equal-sized parts can each be labelled.
        for (GenResult.RoomInfo o : res.rooms)
            if (o != r && o.plan() == r.plan() && o.floor() == r.floor()
                    && o.w() * o.d() > r.w() * r.d()) return false;
        return true;
    }

    private int tabsWidth() {
        return screen.pvW - 8 - (arranging != null ? 112 : 0); // tabs step aside for the editor panel
    }

    /** Whether the tab row can show one tab per floor. */
    boolean floorTabsFit() {
        // A set plan shows no floor tabs.
        if (screen.config.plan != null) return false;
        int n = screen.planFloors().size();
        // Each tab needs at least 28 pixels, so for example 4 floors need tabsWidth of 112 or
        // more.
        return n > 0 && tabsWidth() / n >= 28;
    }

    private final List<int[]> floorTabs = new ArrayList<>();

    void renderFloorTabs(GuiGraphics g, int mx, int my) {
        floorTabs.clear();
        List<Integer> floors = screen.planFloors();
        if (floors.isEmpty()) return;
        // Tabs are capped at 64 pixels wide; 2 pixels of each width form the gap between tabs.
        int w = Math.min(64, tabsWidth() / floors.size());
        int x = screen.pvX + 4, y = screen.pvY + 23;
        int sel = Mth.clamp(screen.levelIndex, 0, floors.size() - 1);
        for (int i = 0; i < floors.size(); i++) {
            boolean on = i == sel;
            boolean hover = mx >= x && mx < x + w - 2 && my >= y && my < y + 14;
            g.fill(x, y, x + w - 2, y + 14, on ? 0xE02E3440 : hover ? 0xE02A303A : 0xC01E232B);
            UiTheme.outline(g, x, y, w - 2, 14, on ? 0xFFE6C473 : 0x26FFFFFF);
            String name = UiTheme.ellipsize(font(), CustomiseScreen.floorName(floors.get(i)).getString(), w - 8);
            g.drawString(font(), name, x + (w - 2 - font().width(name)) / 2, y + 3, on ? 0xFFE6C473 : 0xFFEDEBE6, false);
            // Entries are x, y, width, height and floor index, read back by clickFloorTab.
            floorTabs.add(new int[]{x, y, w - 2, 14, i});
            x += w;
        }
    }

    boolean clickFloorTab(double mx, double my) {
        for (int[] f : floorTabs) {
            if (mx < f[0] || mx >= f[0] + f[2] || my < f[1] || my >= f[1] + f[3]) continue;
            screen.levelIndex = f[4];
            screen.planFloorShown();
            screen.updateWidgets();
            return true;
        }
        return false;
    }

    /** Room and piece tooltips. */
    boolean renderTooltip(GuiGraphics g, int mx, int my) {
        if (hoveredPiece != null) {
            GenResult.Piece hp = hoveredPiece;
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("ui.zalvira.piece." + hp.kind())
                    .withStyle(st -> st.withColor(0xFFE6C473)));
            // A piece that does not fit is reported as misplaced before anything else; otherwise
            // it is placed when the config holds an arrangement for its kind, and automatic when
            // it does not.
            lines.add(Component.translatable(
                    !hp.fits() ? "ui.zalvira.plan.piece.misplaced"
                    : Arrangement.get(screen.config, hp.kind()) != null
                            ? "ui.zalvira.plan.piece.placed"
                            : "ui.zalvira.plan.piece.auto")
                    .withStyle(st -> st.withColor(hp.fits() ? 0xFF9BA1AB : 0xF3B0B0)));
            lines.add(Component.translatable(Arrangement.station(hp.kind())
                            ? "ui.zalvira.plan.piece.select_station"
                            : "ui.zalvira.plan.piece.select")
                    .withStyle(st -> st.withColor(0xFF6B717B)));
            g.renderComponentTooltip(font(), lines, mx, my);
            return true;
        }
        if (hoveredRoom != null) {
            GenResult.RoomInfo ri = hoveredRoom;
            List<Component> lines = new ArrayList<>();
            lines.add((ri.circulation() ? Component.translatable("ui.zalvira.plan.circulation")
                    : Component.literal(roomName(ri))).withStyle(st -> st.withColor(0xFFE6C473)));
            lines.add(Component.translatable("ui.zalvira.room_size", ri.w(), ri.d(), ri.height())
                    .withStyle(st -> st.withColor(0xFF9BA1AB)));
            g.renderComponentTooltip(font(), lines, mx, my);
            return true;
        }
        return false;
    }

    private void renderPieces(GuiGraphics g, GeneratedHouses.Generated gen, PlanView pv, int floor, int mx, int my) {
        GenResult r = gen.result();
        for (GenResult.Piece p : r.pieces) {
            // Only the first piece of each kind is drawn and hit-tested, because Arrangement.piece
            // resolves a kind to that piece.
            if (r.rooms.get(p.room()).floor() != floor
                    || Arrangement.piece(r, p.kind()) != p) continue; // duplicate kinds: first wins
            boolean selected = p.kind().equals(arranging)
                    || "stations".equals(arranging) && Arrangement.station(p.kind());
            int col = !p.fits() ? 0xE0E04848 : switch (p.kind()) {
                case "vault" -> 0xD09A7444;
                case "forge" -> 0xD0705C86;
                default -> 0xD05C86C8;
            };
            for (int[] c : p.cells()) {
                float[] q = pv.rect(c[0], c[1], c[0] + 1, c[1] + 1);
                int x1 = Math.round(q[0]), y1 = Math.round(q[1]);
                // Each cell is at least one pixel on each axis, so it stays visible when zoomed
                // out.
                int x2 = Math.max(x1 + 1, Math.round(q[2])), y2 = Math.max(y1 + 1, Math.round(q[3]));
                g.fill(x1, y1, x2, y2, col);
                if (selected) UiTheme.outline(g, x1, y1, x2 - x1, y2 - y1, 0xFFE6C473);
                else if (!p.fits()) UiTheme.outline(g, x1, y1, x2 - x1, y2 - y1, 0xFFFF6060);
                // Hits keep the unrounded float bounds, so clicks test the exact cell area.
                planHits.add(new PlanHit(p.kind(), q[0], q[1], q[2], q[3]));
                if (mx >= q[0] && mx < q[2] && my >= q[1] && my < q[3]) hoveredPiece = p;
            }
            if (p.kind().equals(arranging))
                for (int[] sl : p.slots()) { // the open piece's slots, as small dots
                    // Slot entries 3 and 4 are used as the slot's plan x and z.
                    float[] q = pv.rect(sl[3], sl[4], sl[3] + 1, sl[4] + 1);
                    int cx = Math.round((q[0] + q[2]) / 2f), cy = Math.round((q[1] + q[3]) / 2f);
                    g.fill(cx - 1, cy - 1, cx + 1, cy + 1, 0xC070E070);
                }
        }
    }

    /** The view of the last rendered plan; movePiece maps arrow keys through it. */
    @Nullable private PlanView lastPlan;

    boolean click(double mx, double my) {
        String hit = null;
        // Later hits overwrite earlier ones, matching draw order, so the piece drawn on top is
        // chosen.
        for (PlanHit h : planHits) // the last drawn hit wins
            if (mx >= h.x1() && mx < h.x2() && my >= h.y1() && my < h.y2()) hit = h.kind();
        if (hit != null) {
            // Shift-clicking a station opens the whole station group.
            arranging = Arrangement.station(hit) && Screen.hasShiftDown() ? "stations" : hit;
            screen.playClick();
            screen.updateWidgets();
            return true;
        }
        // A click on the plan that misses every piece closes an open editor and is consumed; with
        // no editor open it passes through.
        if (arranging != null) { arranging = null; screen.updateWidgets(); return true; } // clicking the plan closes the editor
        return false;
    }

    /** Arrow keys arrange the open piece, R turns it, Esc closes, Delete/Backspace reset. */
    boolean keyPressed(int key) {
        if (arranging == null) return false;
        return switch (key) {
            case GLFW.GLFW_KEY_UP -> { movePiece(0, -1); yield true; }
            case GLFW.GLFW_KEY_DOWN -> { movePiece(0, 1); yield true; }
            case GLFW.GLFW_KEY_LEFT -> { movePiece(-1, 0); yield true; }
            case GLFW.GLFW_KEY_RIGHT -> { movePiece(1, 0); yield true; }
            case GLFW.GLFW_KEY_R -> { turnPiece(); yield true; }
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> { resetPiece(); yield true; }
            case GLFW.GLFW_KEY_ESCAPE -> { arranging = null; screen.updateWidgets(); yield true; }
            default -> false;
        };
    }

    /** Steps the open piece one plan cell the way the screen arrow points,
     * whatever the view rotation; the stations group moves as a whole. */
    void movePiece(int sx, int sy) {
        GeneratedHouses.Generated g = screen.current();
        // Ignored while the screen is busy or before any plan has been drawn, since the key
        // mapping needs lastPlan.
        if (g == null || screen.busy() || lastPlan == null || arranging == null) return;
        // Pick the plan direction whose screen offset has exactly this key's signs.
        Dir d = null;
        int[] o = lastPlan.screen(0, 0);
        for (Dir t : Dir.values()) {
            int[] a = lastPlan.screen(t.dx, t.dz);
            if (Integer.signum(a[0] - o[0]) == sx && Integer.signum(a[1] - o[1]) == sy) d = t;
        }
        // No direction matched, for example before the first frame maps as expected, so the key
        // does nothing.
        if (d == null) return;
        HouseConfig next;
        if ("stations".equals(arranging)) {
            next = Arrangement.moveStations(screen.config, g.result(), d.dx, d.dz);
        } else {
            GenResult.Piece p = Arrangement.piece(g.result(), arranging);
            if (p == null) return;
            int[] slot = Arrangement.step(g.result(), p, d.dx, d.dz);
            // Null means no slot is reachable in that direction; the config stays unchanged and a
            // notice names the piece.
            if (slot == null) {
                screen.notice(Component.translatable("ui.zalvira.plan.no_place",
                        Component.translatable("ui.zalvira.piece." + arranging)), true);
                return;
            }
            next = Arrangement.place(screen.config, g.result(), arranging, slot);
        }
        screen.arranged(next);
    }

    /** Rotates the open piece in place, with a notice when it cannot turn. */
    void turnPiece() {
        GeneratedHouses.Generated g = screen.current();
        // The station group cannot be turned as a whole.
        if (g == null || screen.busy() || arranging == null || "stations".equals(arranging)) return;
        GenResult.Piece p = Arrangement.piece(g.result(), arranging);
        if (p == null) return;
        int[] t = Arrangement.turn(p);
        if (t == null) {
            screen.notice(Component.translatable(p.kind().equals("vault")
                            ? "ui.zalvira.plan.no_turn.vault" : "ui.zalvira.plan.no_turn",
                    Component.translatable("ui.zalvira.piece." + p.kind())), true);
            return;
        }
        screen.arranged(Arrangement.place(screen.config, g.result(), p.kind(), t));
    }

    /** Returns the open piece (or the station group) to automatic placement,
     * live - Delete/Backspace. */
    void resetPiece() {
        if (arranging == null) return;
        screen.arranged(Arrangement.reset(screen.config,
                "stations".equals(arranging) ? "table" : arranging));
        screen.notice(Component.translatable("ui.zalvira.plan.reset.done"), false);
    }

    /** Screen-space center of the first drawn cell of this piece kind, or null
     * when it was not drawn in the last frame. */
    @Nullable double[] pieceScreen(String kind) {
        for (PlanHit h : planHits) if (h.kind().equals(kind))
            return new double[] {(h.x1() + h.x2()) / 2.0f, (h.y1() + h.y2()) / 2.0f};
        return null;
    }

    /** The floor of the room whose floor Y is nearest the given game Y. */
    private static int floorOfY(GeneratedHouses.Generated gen, int y) {
        // Ties keep the earlier room. With no rooms the result is floor 0.
        int best = 0, bestD = Integer.MAX_VALUE;
        for (GenResult.RoomInfo r : gen.result().rooms) {
            int d = Math.abs(r.floorY() - y);
            if (d < bestD) { bestD = d; best = r.floor(); }
        }
        return best;
    }

    static int groupColor(RoomType.Group g) {
        // RGB only, no alpha; callers add alpha through UiTheme.withAlpha.
        return switch (g) {
            case SOCIAL -> 0xC98A8A; case FOOD -> 0x86B86C; case SLEEP -> 0xD9B65C;
            case CRAFT -> 0x9A8CD4; case MAGIC -> 0x5E9BD6; case TREASURE -> 0xD68FC2;
        };
    }
}
