/*
 * Runs the client side of placing or moving one piece of furnishing in a placed house, with all
 * state in static fields. begin ends the other placement modes, records house, kind and mode, and
 * asks the server for spot 0. onPlan adopts the server's plan: the blocks to fill (place), the
 * blocks vacated (leave), a verdict, reasons and a hash, which renderWorld then outlines. Attack
 * confirms by sending the spot and hash back; use cancels and runs the caller's back action. The
 * planning and working flags block input while a reply is awaited, and tick releases them after
 * 600 ticks.
 */
package com.zalvira.client.placement;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zalvira.client.gui.UiTheme;
import com.zalvira.network.ExpandInfoPacket;
import com.zalvira.network.FixturePlanPacket;
import com.zalvira.network.FixtureRequestPacket;
import com.zalvira.network.ModNetwork;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Placing or moving <em>one piece of furnishing</em> in a placed house. The server plans the spot;
 * the client outlines the blocks of that plan and sends the confirmation.
 */
public final class FixtureController {
    private FixtureController() {
    }

    private static @Nullable ExpandInfoPacket info;
    /**
     * The furnishing kind, sent with every request and matched in onPlan.
     */
    private static String kind = "";
    /** Whether an existing piece is moved rather than a new one placed. */
    private static boolean move;

    private static boolean ok;
    private static boolean planning;
    private static boolean working;
    private static int spot;
    private static int spots;
    /**
     * Taken from the last plan and echoed unchanged in the confirmation; it stays 0 until a plan
     * arrives.
     */
    private static int hash;
    private static int waitTicks;
    /**
     * Blocks the plan fills, outlined green or red by verdict.
     */
    private static List<BlockPos> place = List.of();
    /**
     * Blocks the moved piece vacates, outlined orange.
     */
    private static List<BlockPos> leave = List.of();
    private static List<Component> messages = List.of();

    /** Run when the player backs out with the use key. */
    private static @Nullable Runnable back;

    public static boolean isActive() {
        return info != null;
    }

    /**
     * Starts fixture placement for {@code house} with {@code kind}; {@code move} picks moving vs.
     * placing, and {@code onBack} returns to the caller's screen.
     */
    public static void begin(ExpandInfoPacket house, String kind, boolean move, Runnable onBack) {
        // Ends the other modes quietly, since each one captures the interaction keys and draws in
        // the world.
        PlacementController.cancel(false);
        ExpansionController.cancel(false);
        info = house;
        FixtureController.kind = kind;
        FixtureController.move = move;
        back = onBack;
        hash = 0;
        spots = 0;
        spot = 0;
        working = false;
        ok = false;
        place = leave = List.of();
        messages = List.of();

        request(0);
    }

    /**
     * Does not run back, show a message, or reset spot, ok, messages or hash; begin resets those.
     */
    public static void cancel() {
        info = null;
        working = false;
        planning = false;
        place = leave = List.of();
    }

    private static void request(int index) {
        planning = true;
        waitTicks = 0;
        // Plans send 1, or 3 in move mode, with a hash of 0; confirm sends 2 or 4 with the plan's
        // hash.
        ModNetwork.sendToServer(new FixtureRequestPacket(
                info.house(), move ? 3 : 1, kind, index, 0));
    }

    /** Asks the server for the next spot. */
    public static void nextSpot() {
        if (planning || working) return;
        UiTheme.click(0.4f, 1.4f);
        request(spot + 1);
    }

    public static void tick() {
        if (!isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            cancel();
            return;
        }
        // Counts only while something is pending; after 600 ticks (30 seconds at 20 ticks per
        // second) the flags clear, and a late result is then ignored by onServerResult.
        if ((planning || working) && ++waitTicks > 600) {
            working = false;
            planning = false;
        }
    }

    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!isActive()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.isUseItem()) {
            // Copied first because cancel nulls back; it runs after cancel, so the callback sees
            // the controller inactive.
            Runnable b = back;
            cancel();
            if (b != null) b.run();
        } else if (event.isAttack()) {
            confirm();
        }
    }

    /** Asks the server to carry out the current plan, or lists why it cannot. */
    public static void confirm() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || planning || working) return;
        // A refused plan makes the player hear a refusal and read the server's reasons instead of
        // sending anything.
        if (!ok) {
            mc.player.playSound(SoundEvents.VILLAGER_NO, 0.6f, 1.0f);
            for (Component reason : messages) {
                mc.player.displayClientMessage(Component.literal(" - ").append(reason).withStyle(ChatFormatting.RED), false);
            }
            return;
        }
        working = true;
        waitTicks = 0;
        ModNetwork.sendToServer(new FixtureRequestPacket(
                info.house(), move ? 4 : 2, kind, spot, hash));
    }

    /** Adopts the server's plan, ignoring replies for another house, kind or mode. */
    public static void onPlan(FixturePlanPacket msg) {
        // Matching on move also keeps a reply to a place request from being taken for a move of
        // the same kind.
        if (!isActive() || !msg.house().equals(info.house())
                || !msg.kind().equals(kind) || msg.move() != move) return;
        planning = false;
        spot = msg.spot();
        spots = msg.spots();
        ok = msg.ok();
        place = msg.place();
        leave = msg.leave();
        messages = msg.messages();
        hash = msg.hash();
    }

    /** Handles the server's answer to a confirmation; a refusal asks again for the same spot. */
    public static boolean onServerResult(boolean success, List<Component> result) {
        // false means no confirmation was pending, so the caller can route the result elsewhere.
        if (!isActive() || !working) return false;
        working = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return true;

        if (success) {
            for (Component line : result) mc.player.displayClientMessage(line, false);
            cancel();
        } else {
            mc.player.playSound(SoundEvents.VILLAGER_NO, 0.6f, 1.0f);
            mc.player.displayClientMessage(Component.translatable("placement.zalvira.refused").withStyle(ChatFormatting.RED), false);
            for (Component line : result) {
                mc.player.displayClientMessage(Component.literal(" - ").append(line).withStyle(ChatFormatting.RED), false);
            }
            // Re-plans the same spot, so the outline and hash are refreshed; input stays blocked
            // until that plan arrives.
            request(spot);
        }
        return true;
    }

    public static void renderWorld(RenderLevelStageEvent event) {
        // Nothing is drawn until a plan with at least one block arrives.
        if (!isActive() || (place.isEmpty() && leave.isEmpty())) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        // The blocks the piece leaves behind.
        for (BlockPos p : leave) {
            // Vacated blocks get a box inset by 0.05 and planned blocks one inset by 0.02, so both
            // outlines stay visible where they share a block.
            LevelRenderer.renderLineBox(pose, lines, p.getX() + 0.05, p.getY() + 0.05, p.getZ() + 0.05,
                    p.getX() + 0.95, p.getY() + 0.95, p.getZ() + 0.95, 1.0f, 0.75f, 0.25f, 0.8f);
        }
        float r = ok ? 0.35f : 1.0f;
        float g = ok ? 1.0f : 0.30f;
        float b = ok ? 0.45f : 0.30f;
        for (BlockPos p : place) {
            LevelRenderer.renderLineBox(pose, lines, p.getX() + 0.02, p.getY() + 0.02, p.getZ() + 0.02,
                    p.getX() + 0.98, p.getY() + 0.98, p.getZ() + 0.98, r, g, b, 1.0f);
        }
        pose.popPose();
        // Flushes the lines immediately and resets the shader colour to white for whatever renders
        // next.
        buffers.endBatch(RenderType.lines());
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    // -- State for the screen ---------------------------------------------------------------

    public static String kind() {
        return kind;
    }

    public static boolean moving() {
        return move;
    }

    public static boolean ok() {
        return ok;
    }

    public static boolean planning() {
        return planning;
    }

    public static boolean working() {
        return working;
    }

    public static int spot() {
        return spot;
    }

    public static int spots() {
        return spots;
    }

    public static List<Component> messages() {
        return messages;
    }

    public static List<BlockPos> place() {
        return place;
    }

    public static List<BlockPos> leave() {
        return leave;
    }
}
