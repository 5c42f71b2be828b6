/*
 * Drives the client side of adding an annex to a placed house, keeping all state in static fields.
 * begin stores the house and annex, starts generating the annex and asks the server for spot 0.
 * onPlan adopts the server's reply (spot, spot count, verdict, reasons, origin, rotation), and
 * renderWorld draws the generated annex as a tinted ghost with an outline box at that origin.
 * Attack confirms through confirm, whose outcome arrives in onServerResult; use backs out to
 * ExpandScreen. The planning and building flags block new requests while a reply is awaited, and
 * tick clears them after 400 ticks without one.
 */
package com.zalvira.client.placement;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zalvira.client.gui.ExpandScreen;
import com.zalvira.client.gui.UiTheme;
import com.zalvira.client.render.MeshManager;
import com.zalvira.client.render.StructureMesh;
import com.zalvira.gen.proc.AnnexSpec;
import com.zalvira.network.ExpandInfoPacket;
import com.zalvira.network.ExpandPlanPacket;
import com.zalvira.network.ExpandRequestPacket;
import com.zalvira.network.ModNetwork;
import com.zalvira.placement.PlacementMath;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Adding an <em>annex</em> to a placed house. The spot is searched server-side; the client shows
 * the ghost of the annex where the server proposes it and sends the confirmation.
 */
public final class ExpansionController {
    private ExpansionController() {
    }

    /**
     * The house being extended; non-null exactly while the controller is active, and its house id
     * is sent with every request and matched against every plan.
     */
    private static @Nullable ExpandInfoPacket info;
    private static @Nullable AnnexSpec spec;
    /**
     * The annex spec's encoding; it is sent as the annex's identity and compared in onPlan, so
     * plans for another annex are dropped.
     */
    private static String code;

    /**
     * Index of the spot the server last answered with; onPlan takes it from the reply rather than
     * trusting the requested index.
     */
    private static int spot;
    /**
     * How many spots the server reported; zero means there is no origin to show.
     */
    private static int spots;
    private static boolean ok;
    /**
     * True from a plan request until onPlan accepts a reply or tick gives up; building plays the
     * same role for a confirmation.
     */
    private static boolean planning;
    private static boolean building;
    private static int waitTicks;
    private static @Nullable BlockPos origin;
    private static Rotation rotation = Rotation.NONE;
    private static List<Component> messages = List.of();
    /**
     * Snapshot of the last confirmed spec, origin and rotation; cancel leaves these alone, so the
     * debug accessors still report them afterwards.
     */
    private static @Nullable AnnexSpec lastSpec;
    private static @Nullable BlockPos lastOrigin;

    public static boolean isActive() {
        return info != null;
    }

    public static void begin(ExpandInfoPacket house, AnnexSpec annex) {
        // Only one placement mode runs at a time, so ordinary placement is ended quietly first.
        PlacementController.cancel(false);
        info = house;
        spec = annex;
        code = annex.encode();
        spot = 0;
        spots = 0;
        ok = false;
        building = false;
        origin = null;
        messages = List.of();
        GeneratedHouses.annex(annex); // start generating the annex now

        // request reads info and code, so both must be set before this call.
        request(0);

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("expand.zalvira.started").withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Clears only info, spec, origin and the two wait flags; spot, ok, messages and the last*
     * snapshot are kept.
     */
    public static void cancel(boolean notify) {
        if (info != null && notify) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable("placement.zalvira.cancelled").withStyle(ChatFormatting.GRAY), true);
            }
        }
        info = null;
        spec = null;
        origin = null;
        building = false;
        planning = false;
    }

    private static void request(int index) {
        planning = true;
        waitTicks = 0;
        // A plan request (first argument false); the zero origin and no rotation are placeholders,
        // because the server chooses them.
        ModNetwork.sendToServer(new ExpandRequestPacket(false, info.house(), code, index, BlockPos.ZERO, Rotation.NONE));
    }

    public static void nextSpot() {
        // Ignored while any reply is pending, so repeated clicks cannot stack requests.
        if (planning || building) return;
        UiTheme.click(0.4f, 1.4f);
        request(spot + 1);
    }

    public static void tick() {
        if (!isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            cancel(false);
            return;
        }
        if (planning || building) {
            waitTicks++;
            // After 400 ticks (20 seconds at 20 ticks per second) with no reply, both flags clear
            // so the player can act again; a late plan is still taken by onPlan, but a late
            // confirmation result is then ignored because building is false.
            if (waitTicks > 400) {
                building = false;
                planning = false;
            }
        }
    }

    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!isActive()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        // info and spec are copied before cancel nulls them, so the screen reopens for the same
        // house and annex.
        if (event.isUseItem()) {
            ExpandInfoPacket back = info;
            AnnexSpec chosen = spec;
            cancel(false);
            Minecraft.getInstance().setScreen(new ExpandScreen(back, chosen));
        } else if (event.isAttack()) {
            confirm();
        }
    }

    /** Asks the server to build the annex at the spot it proposed, or lists why it cannot. */
    public static void confirm() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || planning || building) return;
        // origin is null when the server reported no spots, so a positive verdict alone is not
        // enough to confirm.
        if (!ok || origin == null) {
            mc.player.playSound(SoundEvents.VILLAGER_NO, 0.6f, 1.0f);
            for (Component reason : messages) {
                mc.player.displayClientMessage(Component.literal(" - ").append(reason).withStyle(ChatFormatting.RED), false);
            }
            return;
        }
        building = true;
        waitTicks = 0;
        // The snapshot is taken when the confirmation is sent, not when the server accepts it.
        lastSpec = spec;
        lastOrigin = origin;
        lastRotation = rotation;
        // Sends the origin and rotation the ghost shows, so the server is asked to build exactly
        // what was displayed.
        ModNetwork.sendToServer(new ExpandRequestPacket(true, info.house(), code, spot, origin, rotation));
    }

    /**
     * Part of the last* snapshot written by confirm.
     */
    private static Rotation lastRotation = Rotation.NONE;

    public static @Nullable BlockPos debugOrigin() {
        return origin;
    }

    public static Rotation debugRotation() {
        return rotation;
    }

    /** The annex being placed, or else the last confirmed one. */
    public static @Nullable AnnexSpec debugSpec() {
        return spec != null ? spec : lastSpec;
    }

    /** Where the last confirmed annex was sent to be placed. */
    public static @Nullable BlockPos lastConfirmedOrigin() {
        return lastOrigin;
    }

    public static Rotation lastConfirmedRotation() {
        return lastRotation;
    }

    public static void onPlan(ExpandPlanPacket msg) {
        // Drops replies for another house or annex, such as one left over from an earlier begin; a
        // reply is accepted even if planning was already cleared by the timeout.
        if (!isActive() || !msg.house().equals(info.house()) || !msg.annex().equals(code)) return;
        planning = false;
        spot = msg.spot();
        spots = msg.spots();
        ok = msg.ok();
        messages = msg.messages();
        // With zero spots the server's origin is ignored and no ghost is drawn.
        origin = msg.spots() > 0 ? msg.origin() : null;
        rotation = msg.rotation();
    }

    /** Handles the server's answer to a confirmation; returns whether it was meant for this controller. */
    public static boolean onServerResult(boolean success, List<Component> result) {
        // Returns false when no confirmation is outstanding, so the caller can offer the result to
        // another controller.
        if (!isActive() || !building) return false;
        building = false;
        Minecraft mc = Minecraft.getInstance();
        // The result is still consumed when the player is gone.
        if (mc.player == null) return true;

        if (success) {
            for (Component line : result) mc.player.displayClientMessage(line, false);
            cancel(false);
        } else {
            mc.player.playSound(SoundEvents.VILLAGER_NO, 0.6f, 1.0f);
            mc.player.displayClientMessage(Component.translatable("placement.zalvira.refused").withStyle(ChatFormatting.RED), false);
            for (Component line : result) mc.player.displayClientMessage(Component.literal(" - ").append(line).withStyle(ChatFormatting.RED), false);
            request(spot); // ask again for the same spot
        }
        return true;
    }

    /** The annex's generated structure, or {@code null} until it is ready. */
    private static @Nullable PrefabStructure structure() {
        CompletableFuture<GeneratedHouses.Generated> f = GeneratedHouses.annex(spec);
        // A still-running or failed generation both count as not ready, which leaves the ghost
        // absent; join cannot block once isDone is true.
        if (!f.isDone() || f.isCompletedExceptionally()) return null;
        GeneratedHouses.Generated g = f.join();
        return g.ok() ? g.structure() : null;
    }

    public static void renderWorld(RenderLevelStageEvent event) {
        if (!isActive() || origin == null) return;
        PrefabStructure data = structure();
        if (data == null) return; // still generating

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        StructureMesh mesh = MeshManager.get(data, 0, data.sizeY - 1, true);
        if (mesh != null) {
            pose.pushPose();
            // Moves to the origin relative to the camera, then rotates about the centre of the
            // origin block: the ±0.5 shifts keep that block in place under a 90° turn.
            pose.translate(origin.getX() - cam.x, origin.getY() - cam.y, origin.getZ() - cam.z);
            pose.translate(0.5, 0.0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(-PlacementMath.degrees(rotation)));
            pose.translate(-0.5, 0.0, -0.5);
            Matrix4f mv = new Matrix4f(event.getModelViewMatrix()).mul(pose.last().pose());
            // Oscillates between 0.36 and 0.48 with a period of about 1.9 seconds (2π × 300 ms).
            float shimmer = 0.42f + 0.06f * (float) Math.sin(System.currentTimeMillis() / 300.0);
            if (ok) {
                mesh.drawGhost(mv, event.getProjectionMatrix(), 0.55f, 1.0f, 0.65f, shimmer);
            } else {
                mesh.drawGhost(mv, event.getProjectionMatrix(), 1.0f, 0.45f, 0.45f, shimmer);
            }
            pose.popPose();
        }

        BoundingBox box = PlacementMath.worldBox(data, origin, rotation);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        float r = ok ? 0.35f : 1.0f;
        float g = ok ? 1.0f : 0.30f;
        float b = ok ? 0.45f : 0.30f;
        // BoundingBox maxima are inclusive block coordinates, so +1 makes the outline enclose the
        // last blocks: x from 0 to 4 is drawn from 0 to 5.
        LevelRenderer.renderLineBox(pose, lines, box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1, r, g, b, 0.5f);
        pose.popPose();
        // Flushes the lines immediately and resets the shader colour to white for whatever renders
        // next.
        buffers.endBatch(RenderType.lines());
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    // -- State for the screen ---------------------------------------------------------------

    static @Nullable AnnexSpec spec() {
        return spec;
    }

    static int spot() {
        return spot;
    }

    static int spots() {
        return spots;
    }

    static boolean ok() {
        return ok;
    }

    static boolean planning() {
        return planning;
    }

    static boolean building() {
        return building;
    }

    static List<Component> messages() {
        return messages;
    }

    static boolean hasSpot() {
        return origin != null;
    }

    /**
     * True once the annex's generation has finished successfully.
     */
    static boolean previewReady() {
        return structure() != null;
    }
}
