/*
 * Client game-bus handler that drives three preview modes (placement, expansion and fixture) from
 * ticks, input and rendering. Each client tick either cancels every mode when no world is loaded,
 * or drains key presses and ticks the controllers. Each frame spends a fixed time budget on queued
 * meshes, and world overlays are drawn once per frame unless an Iris shadow pass is in progress.
 * Logging in starts a countdown that warms up catalogue renders; logging out stops it and tears
 * down the modes and meshes. The nested ModBus class registers the key mappings and the HUD layer.
 */
package com.zalvira.client;

import com.zalvira.ZalviRa;
import com.zalvira.client.gui.StyleEntry;
import com.zalvira.client.placement.ExpansionController;
import com.zalvira.client.placement.FixtureController;
import com.zalvira.client.placement.PlacementController;
import com.zalvira.client.placement.PlacementHud;
import com.zalvira.client.render.MeshManager;
import com.zalvira.client.render.SiteRenderer;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = ZalviRa.MODID, bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ClientForgeEvents {

    private ClientForgeEvents() {}

    /** Per-frame time budget handed to the mesh manager. */
    private static final long MESH_BUDGET_NANOS = 6_000_000L;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player or level (main menu, disconnect), all active modes are dropped, so no
        // preview carries into the next world.
        if (mc.player == null || mc.level == null) {
            if (PlacementController.isActive()) PlacementController.cancel(false);
            if (ExpansionController.isActive()) ExpansionController.cancel(false);
            if (FixtureController.isActive()) FixtureController.cancel();
            return;
        }
        // Countdown: -1 means off; after login it starts at 600 and falls by one per tick with a
        // world, firing when it hits 0 (at 20 ticks per second, about 30 seconds). It then stays
        // at 0, so it fires only once per login.
        if (warmupIn > 0 && --warmupIn == 0) warmUpCatalogue();
        // The loop drains every queued press; the catalogue opens only when no other screen is
        // showing.
        while (KeyBindings.OPEN_CATALOGUE.consumeClick()) {
            if (mc.screen == null) ClientHooks.openCatalogue();
        }
        // One press acts on only one mode, checked in this order: placement rotates, otherwise
        // expansion or fixture steps to its next spot.
        while (KeyBindings.ROTATE.consumeClick()) {
            if (PlacementController.isActive()) PlacementController.rotate();
            else if (ExpansionController.isActive()) ExpansionController.nextSpot();
            else if (FixtureController.isActive()) FixtureController.nextSpot();
        }
        // All three controllers tick on every tick with a world, whether or not their mode is
        // active.
        PlacementController.tick();
        ExpansionController.tick();
        FixtureController.tick();
    }

    /** Processes queued meshes within this frame's budget. */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        // Pre fires once per frame before rendering, and 6,000,000 ns gives mesh work a 6 ms slice
        // of each frame.
        MeshManager.process(MESH_BUDGET_NANOS);
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Every controller sees each interaction, and each decides on its own whether to act on
        // it.
        PlacementController.onInteraction(event);
        ExpansionController.onInteraction(event);
        FixtureController.onInteraction(event);
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        // Only placement mode uses the scroll wheel; cancelling the event stops vanilla from also
        // changing the hotbar slot.
        if (PlacementController.onScroll(event.getScrollDeltaY())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for every render stage, so filtering on one stage draws the overlays
        // once per frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                && !IrisShadowPass.CHECK.getAsBoolean()) {
            PlacementController.renderWorld(event);
            ExpansionController.renderWorld(event);
            FixtureController.renderWorld(event);
            SiteRenderer.renderWorld(event);
        }
    }

    /**
     * Overlays are skipped while Iris renders its shadow pass. Iris is optional; it is resolved
     * reflectively so the API is never a hard dependency.
     */
    private static final class IrisShadowPass {
        /**
         * As a holder class, its field is resolved on first use and only once, so the reflection
         * runs on the first render rather than at class load.
         */
        static final BooleanSupplier CHECK = shadowPassCheck();
    }

    /**
     * Returns a constant false supplier when Iris is absent; otherwise a supplier that asks Iris
     * on each call.
     */
    private static BooleanSupplier shadowPassCheck() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object iris = api.getMethod("getInstance").invoke(null);
            Method shadowPass = api.getMethod("isRenderingShadowPass");
            return () -> {
                try {
                    // A failed reflective call counts as no shadow pass, so overlays keep drawing
                    // rather than disappearing.
                    return (Boolean) shadowPass.invoke(iris);
                } catch (ReflectiveOperationException e) {
                    return false;
                }
            };
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError is caught as well, covering an Iris class that exists but cannot be
            // linked.
            return () -> false;
        }
    }

    /** Ticks to wait after joining before priming the catalogue. */
    private static final int WARMUP_DELAY = 600;
    /**
     * Starts disarmed at -1 until a login arms it.
     */
    private static int warmupIn = -1;

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Every login re-arms the countdown from the start, even if an earlier one never fired.
        warmupIn = WARMUP_DELAY;
    }

    /** Generates the default render of every catalogue style that has no signature yet. */
    private static void warmUpCatalogue() {
        // Walks both style lists, the false one and then the true one.
        for (boolean cottages : new boolean[] {false, true}) {
            for (StyleEntry e : StyleEntry.list(cottages)) {
                // Only styles that still have a null signature are generated, so styles that
                // already have one are not rendered again.
                if (e.signature() == null) e.generatedDefault();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Disarming stops an unfinished countdown from carrying into the next session.
        warmupIn = -1;
        PlacementController.cancel(false);
        ExpansionController.cancel(false);
        FixtureController.cancel();
        // Queued meshes belong to the world being left, so they are discarded.
        MeshManager.clear();
    }

    /** Mod-bus registrations: the key mappings and the placement HUD layer. */
    @EventBusSubscriber(modid = ZalviRa.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            // Mappings must be registered here to appear in the controls menu and receive key
            // input.
            event.register(KeyBindings.OPEN_CATALOGUE);
            event.register(KeyBindings.ROTATE);
        }

        @SubscribeEvent
        public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
            // Drawn above every other GUI layer under the id zalvira:placement_hud.
            event.registerAboveAll(ZalviRa.id("placement_hud"), PlacementHud::render);
        }
    }
}
