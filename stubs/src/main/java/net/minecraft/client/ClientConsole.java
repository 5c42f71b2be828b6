// Stand-in of the game for running the mod here: the console's client commands.
package net.minecraft.client;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientConsole {
    private ClientConsole() {}

    private static final String NAMED = "space 32 minus 45 equal 61 escape 256 enter 257 tab 258 backspace 259 delete 261 right 262 "
            + "left 263 down 264 up 265 page_up 266 page_down 267 home 268 end 269 kp_subtract 333 kp_add 334 kp_enter 335";

    /** One client tick and one frame, run with each server tick. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        mc.tick();
        mc.renderFrame();
    }

    /** Runs a client console line; false when it is not a client command. */
    public static boolean handle(String line, PrintStream out) {
        String[] a = line.trim().split("\\s+");
        String rest = line.trim().substring(a[0].length()).trim();
        Minecraft mc = Minecraft.getInstance();
        Screen before = mc.screen;
        if ((a[0].equals("use") || a[0].equals("attack")) && mc.screen != null) {
            out.println("A screen is open: the mouse goes to it (use click)");
            return true;
        }
        switch (a[0]) {
            case "key" -> key(mc, rest, out);
            case "use" -> use(mc, a, out);
            case "attack" -> {
                var e = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
                out.println(e.isCanceled() ? "Attack taken by a mod" : "Attacked; no mod took it");
            }
            case "look" -> look(mc, a, out);
            case "scroll" -> {
                double d = Double.parseDouble(a[1]);
                Screen.shiftDown = a.length > 2 && a[2].equals("shift");
                // An open screen takes the wheel; otherwise mods may take it before the hotbar.
                boolean took = mc.screen != null ? mc.screen.mouseScrolled(mc.mouseX, mc.mouseY, 0, d)
                        : NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, d)).isCanceled();
                Screen.shiftDown = false;
                out.println("Scrolled " + d + (took ? "" : " (not taken)"));
            }
            case "screen" -> screen(mc, out);
            case "click" -> click(mc, a, rest, out);
            case "press" -> press(mc, rest, out);
            case "type" -> {
                if (mc.screen == null) out.println("No screen is open");
                else for (char c : rest.toCharArray()) mc.screen.charTyped(c, 0);
            }
            default -> { return false; }
        }
        if (mc.screen != before) out.println(mc.screen == null ? "Screen closed" : "Screen open: " + mc.screen.getClass().getSimpleName());
        return true;
    }

    private static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return Character.toUpperCase(n.charAt(0));
        String[] t = NAMED.split(" ");
        for (int i = 0; i < t.length; i += 2) if (t[i].equals(n)) return Integer.parseInt(t[i + 1]);
        return -1;
    }

    /** Presses a mapping by its key or name; an open screen gets the key instead, as in the game. */
    private static void key(Minecraft mc, String name, PrintStream out) {
        int code = keyCode(name);
        KeyMapping found = null;
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getName().equalsIgnoreCase(name) || k.getName().endsWith("." + name.toLowerCase(Locale.ROOT))
                    || k.getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM && k.getKey() == code) found = k;
        }
        if (found == null) {
            out.println("No key mapping " + name);
            return;
        }
        if (mc.screen != null && found.getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM) {
            mc.screen.keyPressed(found.getKey(), 0, 0);
        } else {
            found.setDown(true);
            found.click();
            mc.tick();
            found.setDown(false);
        }
        out.println("Pressed " + Component.translatable(found.getName()).getString() + " (" + found.getTranslatedKeyMessage().getString() + ")");
    }

    private static void press(Minecraft mc, String spec, PrintStream out) {
        boolean shift = spec.toLowerCase(Locale.ROOT).startsWith("shift+");
        String name = shift ? spec.substring(6) : spec;
        int code = keyCode(name);
        if (code < 0) {
            out.println("Unknown key " + name);
            return;
        }
        if (mc.screen == null) {
            key(mc, name, out);
            return;
        }
        Screen.shiftDown = shift;
        boolean took = mc.screen.keyPressed(code, 0, shift ? 1 : 0);
        if (!took && name.length() == 1 && mc.screen != null) took = mc.screen.charTyped(shift ? name.toUpperCase(Locale.ROOT).charAt(0) : name.toLowerCase(Locale.ROOT).charAt(0), 0);
        Screen.shiftDown = false;
        out.println("Pressed " + spec + (took ? "" : " (not taken)"));
    }

    /** Right-click: a mod may cancel it; otherwise the block, then the item on the block, then the item in the air, client side and then server side. */
    private static void use(Minecraft mc, String[] a, PrintStream out) {
        var e = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, mc.options.keyUse, InteractionHand.MAIN_HAND));
        if (e.isCanceled()) {
            out.println("Use taken by a mod");
            return;
        }
        BlockHitResult hit = null;
        if (a.length >= 4) {
            BlockPos p = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            hit = new BlockHitResult(new Vec3(p.getX() + 0.5, p.getY() + 1, p.getZ() + 0.5), Direction.UP, p, false);
        }
        ServerPlayer sp = mc.player.server;
        InteractionResult client = useOn(mc.level, mc.player, hit);
        InteractionResult server = useOn(sp.serverLevel(), sp, hit);
        out.println("Used " + sp.getMainHandItem().getItem() + (hit == null ? " in the air" : " on " + hit.getBlockPos().toShortString()) + ": client " + client + ", server " + server);
    }

    /**
     * The game first offers the held item to the block through useItemOn and skips the block when
     * the player sneaks holding an item; this goes straight to useWithoutItemOn, then useOn, then
     * use.
     */
    private static InteractionResult useOn(Level level, Player player, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        InteractionResult r = InteractionResult.PASS;
        if (hit != null) {
            BlockState s = level.getBlockState(hit.getBlockPos());
            r = s.getBlock().useWithoutItemOn(s, level, hit.getBlockPos(), player, hit);
            if (!r.consumesAction() && !stack.isEmpty()) r = stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit));
        }
        if (!r.consumesAction() && !stack.isEmpty()) r = stack.getItem().use(level, player, InteractionHand.MAIN_HAND).getResult();
        return r;
    }

    private static void look(Minecraft mc, String[] a, PrintStream out) {
        ServerPlayer sp = mc.player.server;
        double dx = Double.parseDouble(a[1]) - sp.getX(), dy = Double.parseDouble(a[2]) - (sp.getY() + sp.getEyeHeight()), dz = Double.parseDouble(a[3]) - sp.getZ();
        sp.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        sp.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        mc.player.sync();
        out.printf(Locale.ROOT, "Looking at %s %s %s (yaw %.1f, pitch %.1f, facing %s)%n", a[1], a[2], a[3], sp.getYRot(), sp.getXRot(), sp.getDirection().getName());
    }

    /** Renders one frame and prints the HUD and the open screen as text, then its widgets. */
    private static void screen(Minecraft mc, PrintStream out) {
        GuiGraphics g = mc.renderFrame();
        out.println(mc.screen == null ? "No screen open" : "Screen " + mc.screen.getClass().getSimpleName() + ": " + mc.screen.getTitle().getString());
        List<GuiGraphics.Drawn> texts = new ArrayList<>();
        for (GuiGraphics.Drawn d : g.drawn) if (d.text() != null && !d.kind().equals("image") && !d.text().isBlank()) texts.add(d);
        texts.sort(Comparator.comparingInt(GuiGraphics.Drawn::y).thenComparingInt(GuiGraphics.Drawn::x));
        for (GuiGraphics.Drawn d : texts) out.printf("  %s%4d,%-4d %s%n", d.kind().equals("tooltip") ? "tooltip " : "", d.x(), d.y(), d.text());
        if (mc.screen == null) return;
        for (GuiEventListener l : mc.screen.children()) {
            if (!(l instanceof AbstractWidget w) || !w.visible) continue;
            String label = l instanceof EditBox box ? "field \"" + box.getValue() + "\"" : "button [" + w.getMessage().getString() + "]";
            out.printf("  %s at %d,%d %dx%d%s%n", label, w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.active ? "" : " (inactive)");
        }
    }

    /** Clicks a widget by its label, else text drawn on the screen, else a point. */
    private static void click(Minecraft mc, String[] a, String label, PrintStream out) {
        if (mc.screen == null) {
            out.println("No screen is open");
            return;
        }
        int x, y;
        if (a.length == 3 && a[1].matches("-?\\d+") && a[2].matches("-?\\d+")) {
            x = Integer.parseInt(a[1]);
            y = Integer.parseInt(a[2]);
        } else {
            int[] at = find(mc, label);
            if (at == null) {
                out.println("Nothing labelled " + label + " on the screen");
                return;
            }
            x = at[0];
            y = at[1];
        }
        mc.mouseX = x;
        mc.mouseY = y;
        Screen s = mc.screen;
        boolean took = s.mouseClicked(x, y, 0);
        s.mouseReleased(x, y, 0);
        out.println("Clicked " + x + "," + y + (took ? "" : " (nothing took it)"));
    }

    private static int[] find(Minecraft mc, String label) {
        for (int exact = 1; exact >= 0; exact--) {
            for (GuiEventListener l : mc.screen.children())
                if (l instanceof AbstractWidget w && w.visible && matches(w.getMessage().getString(), label, exact == 1))
                    return new int[] {w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2};
            for (GuiGraphics.Drawn d : mc.renderFrame().drawn)
                if (d.kind().equals("text") && matches(d.text(), label, exact == 1)) return new int[] {(d.x() + d.x2()) / 2, (d.y() + d.y2()) / 2};
        }
        return null;
    }

    private static boolean matches(String text, String label, boolean exact) {
        return exact ? text.equalsIgnoreCase(label) : text.toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT));
    }
}
