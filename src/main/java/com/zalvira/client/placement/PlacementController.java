package com.zalvira.client.placement;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.zalvira.client.gui.UiTheme;
import com.zalvira.client.render.MeshManager;
import com.zalvira.client.render.StructureMesh;
import com.zalvira.config.PrefabConfig;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.network.ModNetwork;
import com.zalvira.network.PlacePrefabPacket;
import com.zalvira.placement.Clearing;
import com.zalvira.placement.Drape;
import com.zalvira.placement.PathOut;
import com.zalvira.placement.PlacementMath;
import com.zalvira.placement.PlacementValidator;
import com.zalvira.placement.Positioning;
import com.zalvira.placement.SiteGhost;
import com.zalvira.placement.Split;
import com.zalvira.placement.TerrainBlender;
import com.zalvira.placement.ValidationResult;
import com.zalvira.prefab.PrefabHouse;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.structure.StructureRepository;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side state for placing a house. While active it drives its own interaction:
 *
 * <ul>
 *   <li><b>left click</b> — place the house there</li>
 *   <li><b>right click</b> — cancel placement</li>
 *   <li><b>shift + scroll</b> — raise or lower the whole house, for uneven ground</li>
 * </ul>
 *
 * <p>When the house cannot stand where you aimed, {@link Positioning} looks for a nearby spot
 * and the ghost moves there.
 *
 * <p>The client check is a shortcut; the server answers the placement request with its own verdict.
 */
public final class PlacementController {

    /** How far the crosshair reaches for a block. */
    private static final double PICK_RANGE = 96.0;
    /** Ticks between revalidations while the aim changes. */
    private static final int VALIDATE_INTERVAL = 4;
    /** How far shift+scroll may lift or lower the house. */
    private static final int MAX_Y_OFFSET = 16;

    private static Placeable house;
    /** The rotation shown and placed; the nearby-spot search may turn it away from {@link #chosen}. */
    private static Rotation rotation = Rotation.NONE;
    /** The rotation the player picked. */
    private static Rotation chosen = Rotation.NONE;

    /** The origin computed from the crosshair, or null when no block is aimed at. */
    @Nullable
    private static BlockPos aimed;
    /** The block you pointed at, and which way was away from you; the fallback spot needs both. */
    @Nullable
    private static BlockPos aimTarget;
    private static Direction aimAway = Direction.NORTH;
    /** Why the search moved or turned the house, if it did. */
    @Nullable
    private static Component adjustment;
    /** Whether the nearby-spot search already ran for this aim. */
    private static boolean searched;
    /** A version of the design split to fit the ground at this spot; requested once the ghost settles. */
    @Nullable
    private static PrefabStructure stepped;
    @Nullable
    private static String steppedDesign;
    /** The split design being generated for {@link #steppingOrigin} and {@link #steppingRotation}. */
    @Nullable
    private static CompletableFuture<GeneratedHouses.Generated> stepping;
    @Nullable
    private static BlockPos steppingOrigin;
    private static Rotation steppingRotation = Rotation.NONE;
    /** Whether the split was already considered for this spot. */
    private static boolean stepChecked;
    /** The offset the player raised or lowered the house by. */
    private static int yOffset;

    /** The origin actually shown and placed; the aimed one, or a fallback near it. */
    @Nullable
    private static BlockPos origin;
    @Nullable
    private static ValidationResult result;
    /** Whether the spot needs validating again. */
    private static boolean dirty;
    private static int ticksSinceValidation;
    /** Set while a placement request waits for the server's verdict. */
    private static boolean awaitingServer;
    private static int awaitTicks;
    /** The spot and angle the player was last asked to confirm. */
    @Nullable
    private static BlockPos confirmOrigin;
    private static Rotation confirmRotation;
    /** Where the last placement request was sent. */
    @Nullable
    private static BlockPos lastConfirmedOrigin;
    private static Rotation lastConfirmedRotation = Rotation.NONE;

    private PlacementController() {
    }

    public static boolean isActive() {
        return house != null;
    }

    public static void begin(PrefabHouse h, Rotation r) {
        var s = StructureRepository.fromModJar(h.structureId()).orElse(null);
        if (s == null) {
            return;
        }
        begin(Placeable.of(h, s), r);
    }

    /** Enter placement mode. Safe to call again to restart with a different model or turn. */
    public static void begin(Placeable p, Rotation r) {
        // Any expansion in progress is cancelled first, so only one mode drives input at a time.
        ExpansionController.cancel(false);
        // The previous model's split and baked site are released so the new model starts clean.
        clearStep();
        dropSite();
        house = p;
        rotation = r;
        chosen = r;
        aimed = null;
        adjustment = null;
        yOffset = 0;
        origin = null;
        result = null;
        dirty = true;
        awaitingServer = false;
        confirmOrigin = null;
    }

    /** Leave placement mode without placing. */
    public static void cancel(boolean notify) {
        if (house != null && notify) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(
                        Component.translatable("placement.zalvira.cancelled").withStyle(ChatFormatting.GRAY),
                        true);
            }
        }
        // The split and the baked site hold meshes in MeshManager; clearing them here releases
        // those meshes before the house is forgotten.
        clearStep();
        dropSite();
        house = null;
        origin = null;
        result = null;
        awaitingServer = false;
        confirmOrigin = null;
    }

    public static void rotate() {
        clearStep();
        // The turn starts from the rotation shown, which the search may have changed, and becomes
        // the player's new choice.
        chosen = rotation.getRotated(Rotation.CLOCKWISE_90);
        rotation = chosen;
        // The position was computed facing the old way; let the next tick work out a new one.
        aimed = null;
        dirty = true;
        UiTheme.click(0.4f, 1.4f);
    }

    // -------------------------------------------------------------- per-tick follow

    public static void tick() {
        if (!isActive()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            cancel(false);
            return;
        }
        // After 400 ticks without a verdict the request is given up, so a lost reply cannot lock
        // out further clicks forever.
        if (awaitingServer && ++awaitTicks > 400) {
            awaitingServer = false; // stop waiting for an answer that never came
        }

        BlockPos newOrigin = null;
        HitResult hit = mc.player.pick(PICK_RANGE, 1.0f, false);
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            aimAway = mc.player.getDirection();
            aimTarget = bhr.getBlockPos();
            newOrigin = PlacementMath.originFor(house.structure(), chosen, aimTarget, aimAway, yOffset);
            // Let the origin follow the ground it stands on.
            newOrigin = Drape.fit(mc.level, house.structure(), newOrigin, chosen, yOffset);
        }
        // A change counts both ways: losing the aim clears a shown spot, and any new origin
        // differing from the last aimed one resets the search, the split and validation. Comparing
        // against aimed rather than origin keeps a moved fallback spot from being thrown away
        // every tick.
        if (newOrigin == null ? aimed != null || origin != null : !newOrigin.equals(aimed)) {
            aimed = newOrigin;
            origin = newOrigin;
            rotation = chosen;
            adjustment = null;
            searched = false;
            clearStep();
            dirty = true;
        }

        // Count how long the ghost has rested on the same spot and angle; moving off the baked
        // site drops it.
        if (dirty || site != null && (!siteOrigin.equals(origin) || siteRotation != rotation)) {
            rest = 0;
            // Only a bake that no longer matches the spot or angle is dropped; a mere revalidation
            // keeps it, while rest still restarts from zero.
            if (site != null && (!siteOrigin.equals(origin) || siteRotation != rotation)) {
                dropSite();
            }
        } else {
            // rest climbs only on ticks with nothing to revalidate and the baked site (if any)
            // still matching, so each later step waits for BAKE_AFTER still ticks.
            rest++;
        }

        ticksSinceValidation++;
        // Revalidation is rate-limited: while the aim keeps changing, the costly validate, blend
        // and path planning run at most once every VALIDATE_INTERVAL ticks.
        if (dirty && origin != null && ticksSinceValidation >= VALIDATE_INTERVAL) {
            result = PlacementValidator.validate(mc.level, house.rules(), active(), origin, rotation);
            blend = TerrainBlender.enabled()
                    ? TerrainBlender.plan(mc.level, active(), origin, rotation, null, result.drape())
                    : TerrainBlender.Plan.EMPTY;
            paths = PathOut.plan(mc.level, active(), origin, rotation, result.drape(), blend, null);
            dirty = false;
            ticksSinceValidation = 0;
        }
        if (origin == null) {
            result = null;
            blend = TerrainBlender.Plan.EMPTY;
            paths = PathOut.Plan.EMPTY;
        }

        // The nearby-spot search runs once per aim, only after the ghost has rested and only when
        // the aimed spot failed but still has a drape to work from.
        if (!searched && rest >= BAKE_AFTER && aimed != null && !dirty && result != null && !result.valid()
                && result.drape() != null) {
            searched = true;
            adjust(mc);
        }

        // Once settled on a slope, ask for a version of the design split to fit this ground.
        if (!stepChecked && rest >= BAKE_AFTER && origin != null && !dirty
                && result != null && result.drape() != null && !house.design().isEmpty()) {
            stepChecked = true;
            String key = Split.site(mc.level, house.structure(), origin, rotation);
            // An empty key from Split.site means this ground needs no split, so nothing is
            // requested.
            if (!key.isEmpty()) {
                try {
                    var c = HouseConfig.decode(house.design());
                    c.site = key;
                    stepping = GeneratedHouses.request(c);
                    steppingOrigin = origin;
                    steppingRotation = rotation;
                } catch (IllegalArgumentException e) {
                    // undecodable design; the ghost stays whole
                }
            }
        }

        // Use the split design if it arrived for this same spot and angle and differs from the original.
        if (stepping != null && stepping.isDone()) {
            // A failed or cancelled request is treated the same as no result; the future is
            // cleared either way so it is read only once.
            var g = stepping.isCompletedExceptionally() ? null : stepping.getNow(null);
            stepping = null;
            // The result is used only when it still matches the current spot and angle and its
            // design differs from the house's own; an identical design would just rebuild the same
            // ghost.
            if (g != null && g.ok() && origin != null && origin.equals(steppingOrigin)
                    && rotation == steppingRotation && g.structure().design != null
                    && !g.structure().design.equals(house.design())) {
                stepped = g.structure();
                steppedDesign = stepped.design;
                // The split structure has its own footprint, so the result, blend and paths are
                // recomputed for it at once rather than waiting for the next dirty cycle.
                result = PlacementValidator.validate(mc.level, house.rules(), stepped, origin, rotation);
                blend = TerrainBlender.enabled()
                        ? TerrainBlender.plan(mc.level, stepped, origin, rotation, null, result.drape())
                        : TerrainBlender.Plan.EMPTY;
                paths = PathOut.plan(mc.level, stepped, origin, rotation, result.drape(), blend, null);
                // The baked site showed the old design.
                dropSite();
            }
        }

        // Once settled, bake the ghost onto the ground and plan the trees it would fell.
        if (site == null && rest >= BAKE_AFTER && origin != null && !dirty
                && result != null && result.drape() != null) {
            site = SiteGhost.bake(mc.level, active(), origin, rotation, result.drape());
            siteOrigin = origin;
            siteRotation = rotation;
            try {
                // Clearing is planned with the paths just computed for this spot; a failure only
                // empties the marked trees and never stops placement mode.
                clearing = Clearing.plan(mc.level, active(), origin, rotation, result.drape(), paths, null);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("Planning the trees the ghost marks failed", e);
                clearing = Clearing.EMPTY;
            }
        }
        // A house that is not draped here still gets its trees planned, once per spot and angle.
        if (rest >= BAKE_AFTER && origin != null && !dirty && result != null
                && result.drape() == null && active().drape != null
                && (!origin.equals(levelOrigin) || rotation != levelRotation)) {
            levelOrigin = origin;
            levelRotation = rotation;
            try {
                clearing = Clearing.plan(mc.level, active(), origin, rotation, null, PathOut.Plan.EMPTY, null);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("Planning the trees the ghost marks failed", e);
                clearing = Clearing.EMPTY;
            }
        }
    }

    /**
     * The search starts from the aimed origin and chosen rotation, not from any spot it picked
     * earlier.
     */
    private static void adjust(Minecraft mc) {
        Positioning.Spot p = Positioning.near(mc.level, house.rules(), house.structure(), aimed, chosen,
                aimTarget, aimAway, yOffset);
        if (p == null) {
            return; // no better spot nearby; the ghost stays.
        }
        // A result with a direction means the house was moved by some blocks; without one it was
        // only turned, and the message names the new facing.
        useAdjusted(mc, p.origin(), p.rotation(), p.result(),
                p.direction() != null
                        ? Component.translatable("ui.zalvira.placement.moved", p.moved(),
                                UiTheme.directionName(p.direction()))
                        : Component.translatable("ui.zalvira.placement.turned",
                                UiTheme.directionName(PlacementMath.facing(p.rotation()))));
    }

    /** Show the spot the search found instead of the aimed one. */
    private static void useAdjusted(Minecraft mc, BlockPos c, Rotation r, ValidationResult v, Component why) {
        // The found spot is a different question for the split design, so any pending or arrived
        // split is discarded.
        clearStep();
        origin = c;
        rotation = r;
        result = v;
        adjustment = why;
        blend = TerrainBlender.enabled()
                ? TerrainBlender.plan(mc.level, house.structure(), c, r, null, v.drape())
                : TerrainBlender.Plan.EMPTY;
        paths = PathOut.plan(mc.level, house.structure(), c, r, v.drape(), blend, null);
        dropSite();
    }

    /** The structure shown and placed: the split version when there is one. */
    static PrefabStructure active() {
        return stepped != null ? stepped : house.structure();
    }

    private static String activeDesign() {
        return stepped != null ? steppedDesign : house.design();
    }

    /** Throw the split design out; a different spot or angle is a different question. */
    private static void clearStep() {
        // The split's mesh is released before the reference is dropped so MeshManager does not
        // keep it.
        if (stepped != null) {
            MeshManager.forget(stepped);
        }
        stepped = null;
        steppedDesign = null;
        stepping = null;
        stepChecked = false;
    }

    /** Non-null when the search moved or turned the house. */
    @Nullable
    static Component adjustment() {
        return adjustment;
    }

    /**
     * Dropping the site also clears the clearing plan and resets rest, so baking and tree planning
     * wait for a fresh still period.
     */
    private static void dropSite() {
        if (site != null) {
            MeshManager.forget(site);
        }
        site = null;
        siteOrigin = null;
        levelOrigin = null;
        clearing = Clearing.EMPTY;
        rest = 0;
    }

    /** The trees the house would fell here. */
    static Clearing clearing() {
        return clearing;
    }

    /** Where the terrain blend will dig and fill. */
    private static TerrainBlender.Plan blend = TerrainBlender.Plan.EMPTY;

    static TerrainBlender.Plan blend() {
        return blend;
    }

    /** The trees the ghost marks for felling. */
    private static Clearing clearing = Clearing.EMPTY;
    /** Where and at what angle the site ghost was baked. */
    @Nullable
    private static BlockPos siteOrigin;

    private static Rotation siteRotation = Rotation.NONE;
    /** How long the ghost has been resting on the same spot and angle. */
    private static int rest;
    /** Where the clearing was planned for a house that is not draped. */
    @Nullable
    private static BlockPos levelOrigin;

    private static Rotation levelRotation = Rotation.NONE;
    /** The paths planned out from the house. */
    private static PathOut.Plan paths = PathOut.Plan.EMPTY;
    /** The ghost settles only after this many still ticks. */
    private static final int BAKE_AFTER = 8;

    /** The ghost baked onto the ground at {@link #siteOrigin}. */
    @Nullable
    private static PrefabStructure site;

    // ------------------------------------------------------------------- input

    /** While placing, left click places and right click cancels. */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!isActive()) {
            return;
        }
        // Every click is swallowed while placing, so the player neither breaks nor uses blocks and
        // the hand does not swing.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.isUseItem()) {
            // Back out. Say so; otherwise it reads as the click not having registered.
            cancel(true);
        } else if (event.isAttack()) {
            confirm();
        }
    }

    /** Shift + scroll lifts or lowers the house; any other scroll is left alone. */
    public static boolean onScroll(double delta) {
        // Only shift with no screen open is taken; returning false lets the scroll reach the
        // hotbar or the open screen.
        if (!isActive() || !Screen.hasShiftDown() || Minecraft.getInstance().screen != null) {
            return false;
        }
        int step = delta > 0 ? 1 : -1;
        // Each notch moves one block whatever its size, clamped to MAX_Y_OFFSET either way; for
        // example at 16 another upward notch stays at 16.
        yOffset = Math.max(-MAX_Y_OFFSET, Math.min(MAX_Y_OFFSET, yOffset + step));
        dirty = true;
        return true;
    }

    /** Whether the player was already asked about this exact spot and angle. */
    private static boolean confirmPending() {
        // A confirmation counts only for the exact spot and angle it was asked about; moving or
        // turning needs a new one.
        return confirmOrigin != null && confirmOrigin.equals(origin) && confirmRotation == rotation;
    }

    /** Place, unless already waiting on the server. */
    public static void confirm() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || awaitingServer) {
            return;
        }
        if (origin == null) {
            mc.player.displayClientMessage(Component.translatable("placement.zalvira.no_target")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // No tick to wait for: validate now if the house has moved.
        if (dirty || result == null) {
            result = PlacementValidator.validate(mc.level, house.rules(), active(), origin, rotation);
            dirty = false;
        }
        if (!result.valid()) {
            // Lead with the refusal, then each reason.
            mc.player.playSound(SoundEvents.VILLAGER_NO, 0.6f, 1.0f);
            mc.player.displayClientMessage(Component.translatable("placement.zalvira.invalid_here")
                    .withStyle(ChatFormatting.RED), false);
            for (Component c : result.problems()) {
                mc.player.displayClientMessage(Component.literal(" - ").append(c).withStyle(ChatFormatting.RED), false);
            }
            return;
        }
        boolean confirmed = confirmPending();
        // The first click on a spot needing confirmation only asks; a second click on the same
        // spot and angle sends with confirmed set.
        if (result.needsConfirmation() && !confirmed) {
            askConfirmation(result.confirmations());
            return;
        }
        awaitingServer = true;
        awaitTicks = 0;
        lastConfirmedOrigin = origin;
        lastConfirmedRotation = rotation;
        // The design sent is the split one when present, so the server builds what the ghost
        // shows.
        ModNetwork.sendToServer(new PlacePrefabPacket(house.id(), activeDesign(), origin, rotation, confirmed));
    }

    private static void askConfirmation(List<Component> reasons) {
        Minecraft mc = Minecraft.getInstance();
        // Recording the spot here arms confirmPending for the next click at the same spot and
        // angle.
        confirmOrigin = origin;
        confirmRotation = rotation;
        mc.player.playSound(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 0.8f);
        mc.player.displayClientMessage(
                Component.translatable("placement.zalvira.confirm_needed").withStyle(ChatFormatting.GOLD),
                false);
        for (Component c : reasons) {
            mc.player.displayClientMessage(Component.literal(" - ").append(c).withStyle(ChatFormatting.YELLOW),
                    false);
        }
        mc.player.displayClientMessage(Component.translatable("placement.zalvira.confirm_hint")
                .withStyle(ChatFormatting.GRAY), false);
    }

    /** Where the last placement request was sent, and at what angle. */
    @Nullable
    public static BlockPos lastConfirmedOrigin() {
        return lastConfirmedOrigin;
    }

    public static Rotation lastConfirmedRotation() {
        return lastConfirmedRotation;
    }

    // ------------------------------------------------------------------ network

    /** The server's verdict on a placement request. */
    public static void onServerResult(boolean success, List<Component> messages, boolean needsConfirm) {
        Minecraft mc = Minecraft.getInstance();
        awaitingServer = false;
        if (mc.player == null) {
            return;
        }
        if (success) {
            for (Component c : messages) {
                mc.player.displayClientMessage(c, false);
            }
            // Success ends placement mode; the server's messages are shown before the state is
            // cleared.
            cancel(false);
        } else if (needsConfirm) {
            // A server asking for confirmation arms the same spot, so the next click resends with
            // confirmation.
            askConfirmation(messages);
        } else {
            mc.player.playSound(SoundEvents.VILLAGER_NO, 0.6f, 1.0f);
            mc.player.displayClientMessage(
                    Component.translatable("placement.zalvira.refused").withStyle(ChatFormatting.RED), false);
            for (Component c : messages) {
                mc.player.displayClientMessage(Component.literal(" - ").append(c).withStyle(ChatFormatting.RED),
                        false);
            }
            // A refusal marks the spot for revalidation so the ghost's colour catches up with the
            // server's view.
            dirty = true;
        }
    }

    // ----------------------------------------------------------------- rendering

    /** Draw the selected house as a ghost plus the footprint box. */
    public static void renderWorld(RenderLevelStageEvent event) {
        if (!isActive() || origin == null) {
            return;
        }
        var data = active();
        boolean valid = result != null && result.valid();
        boolean warn = valid && result.needsConfirmation();

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();

        // The ghost: the baked site when it matches this spot and angle, otherwise the plain house.
        boolean sited = site != null && origin.equals(siteOrigin) && rotation == siteRotation;
        // A baked site mesh may not be ready yet; when the lookup gives null the plain house is
        // drawn instead, so the ghost never vanishes while the site builds.
        StructureMesh mesh = sited ? MeshManager.get(site, 0, site.sizeY - 1, true) : null;
        if (mesh == null) {
            sited = false;
        }
        if (!sited) {
            // The plain house mesh starts one row below groundY, so the layer under the floor
            // shows too.
            mesh = MeshManager.get(data, data.groundY - 1, data.sizeY - 1, true);
        }
        if (mesh != null) {
            pose.pushPose();
            // The baked site is drawn 40 blocks lower than the origin, while the plain house sits
            // at the origin itself; both offsets must stay in step with how SiteGhost lays out its
            // mesh.
            pose.translate(origin.getX() - cam.x, origin.getY() - (sited ? 40 : 0) - cam.y, origin.getZ() - cam.z);
            // Rotation turns about the centre of the origin block, not its corner, so the ghost
            // stays over the same block column at every angle.
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(-PlacementMath.degrees(rotation)));
            pose.translate(-0.5, 0, -0.5);

            var mv = new Matrix4f(event.getModelViewMatrix()).mul(pose.last().pose());
            // Alpha pulses between 0.36 and 0.48 about every two seconds.
            float pulse = 0.42f + 0.06f * (float) Math.sin(System.currentTimeMillis() / 300.0);
            if (warn) {
                mesh.drawGhost(mv, event.getProjectionMatrix(), 1.0f, 0.85f, 0.40f, pulse);
            } else if (valid) {
                mesh.drawGhost(mv, event.getProjectionMatrix(), 0.55f, 1.0f, 0.65f, pulse);
            } else {
                mesh.drawGhost(mv, event.getProjectionMatrix(), 1.0f, 0.45f, 0.45f, pulse);
            }
            pose.popPose();
        }

        // Footprint box, and a ring at ground level.
        BoundingBox box = PlacementMath.worldBox(data, origin, rotation);
        int ground = PlacementMath.groundLevel(data, origin);

        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        var lines = buffers.getBuffer(RenderType.lines());
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);

        // Colours: amber for valid but needing confirmation, green for valid, red for invalid,
        // matching the ghost tints.
        float r = valid ? (warn ? 1.0f : 0.35f) : 1.0f;
        float g = valid ? (warn ? 0.85f : 1.0f) : 0.3f;
        float b = valid ? (warn ? 0.4f : 0.45f) : 0.3f;

        // Block boxes are inclusive, so one is added to each max to reach the far faces.
        LevelRenderer.renderLineBox(pose, lines, box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1, r, g, b, 0.35f);
        // Bright ring on the ground plane itself.
        LevelRenderer.renderLineBox(pose, lines, box.minX(), ground + 1, box.minZ(),
                box.maxX() + 1, ground + 1.05, box.maxZ() + 1, r, g, b, 1.0f);

        // Mark the blocks in the way.
        if (!valid && result != null) {
            for (BlockPos c : result.blockers()) {
                LevelRenderer.renderLineBox(pose, lines, c.getX() - 0.02, c.getY() - 0.02, c.getZ() - 0.02,
                        c.getX() + 1.02, c.getY() + 1.02, c.getZ() + 1.02, 1.0f, 0.15f, 0.15f, 1.0f);
            }
        }

        // Where the blend will dig and fill: thin plates at the surface each column will end on.
        if (valid) {
            for (TerrainBlender.Column c : blend.columns()) {
                float cr = c.raised() ? 0.45f : 1f;
                float cg = c.raised() ? 0.95f : 0.7f;
                float cb = c.raised() ? 0.55f : 0.3f;
                double top = c.to() + 1.02;
                LevelRenderer.renderLineBox(pose, lines, c.x() + 0.1, top, c.z() + 0.1,
                        c.x() + 0.9, top, c.z() + 0.9, cr, cg, cb, 0.8f);
            }
        }

        // Where each column will stand on a slope; a flat spot draws nothing. Not while a site
        // stands on it: the ghost then sits on the ground itself.
        var drape = result == null ? null : result.drape();
        if (valid && drape != null && !sited) {
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    int off = drape.offsetAt(x, z);
                    if (off == 0) {
                        continue;
                    }
                    // Each drape plate sits at ground level plus that column's offset, just above
                    // the block top.
                    double top = ground + off + 1.02;
                    LevelRenderer.renderLineBox(pose, lines, x + 0.15, top, z + 0.15,
                            x + 0.85, top, z + 0.85, 0.55f, 0.8f, 1f, 0.7f);
                }
            }
        }

        // The trees the house would fell, once the clearing was planned for this spot and angle.
        if (valid && (sited
                || (drape == null && origin.equals(levelOrigin) && rotation == levelRotation))) {
            for (BoundingBox t : clearing.felled) {
                LevelRenderer.renderLineBox(pose, lines, t.minX() - 0.05, t.minY() - 0.05, t.minZ() - 0.05,
                        t.maxX() + 1.05, t.maxY() + 1.05, t.maxZ() + 1.05, 1f, 0.65f, 0.2f, 0.7f);
            }
        }

        // The paths that will be laid.
        if (valid) {
            for (PathOut.Route route : paths.routes()) {
                for (BlockPos c : route.columns()) {
                    double y = c.getY() + 1.02;
                    LevelRenderer.renderLineBox(pose, lines, c.getX() + 0.2, y, c.getZ() + 0.2,
                            c.getX() + 0.8, y, c.getZ() + 0.8, 0.9f, 0.8f, 0.5f, 0.8f);
                }
            }
        }

        // The mine's extent, drawn where it will be dug.
        if (data.mine != null && PrefabConfig.get(PrefabConfig.DEEP_MINES, true)) {
            // The mine plan is recomputed every frame from the world around the origin.
            var plan = PlacementValidator.minePlan(Minecraft.getInstance().level, data, origin);
            if (plan != null) {
                BoundingBox mb = PlacementValidator.mineBox(plan, origin, rotation);
                LevelRenderer.renderLineBox(pose, lines, mb.minX(), mb.minY(), mb.minZ(),
                        mb.maxX() + 1, mb.maxY() + 1, mb.maxZ() + 1, 0.95f, 0.75f, 0.35f, 0.5f);
            }
        }

        pose.popPose();
        // The line batch is flushed here so these boxes draw in this stage, and the shader colour
        // is reset for later rendering.
        buffers.endBatch(RenderType.lines());
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    // ----------------- debug accessors -----------------

    /** Set the last confirmation directly. */
    public static void debugSetConfirmed(BlockPos origin, Rotation rotation) {
        lastConfirmedOrigin = origin;
        lastConfirmedRotation = rotation;
    }

    /** Whether the ghost has come to rest on a spot worth judging. */
    public static boolean debugSettled() {
        // Two ticks beyond BAKE_AFTER give the bake and split checks that trigger at BAKE_AFTER
        // time to run first.
        return isActive() && origin != null && !dirty && rest >= BAKE_AFTER + 2
                && stepping == null && result != null;
    }

    /** The last validation result. */
    @Nullable
    public static ValidationResult debugResult() {
        return result;
    }

    /** Where the search moved the house, if it did. */
    @Nullable
    public static Component debugAdjustment() {
        return adjustment;
    }

    /** The design that would be sent; empty when not placing. */
    public static String debugDesign() {
        return house == null ? "" : activeDesign();
    }

    // Placement state for the rest of the client package.
    static Placeable house() {
        return house;
    }

    static Rotation rotation() {
        return rotation;
    }

    static int yOffset() {
        return yOffset;
    }

    @Nullable
    static ValidationResult result() {
        return result;
    }

    static boolean hasTarget() {
        return origin != null;
    }

    static boolean awaitingServer() {
        return awaitingServer;
    }

    static boolean confirmArmed() {
        return confirmPending();
    }
}
