/*
 * Handles incoming placement, expansion and fixture packets on the client by passing each one to
 * the matching controller or screen. A placement verdict is offered first to expansion mode, then
 * to fixture mode, and only falls through to normal placement if neither claims it. Expansion info
 * closes every active mode and opens the expand screen.
 */
package com.zalvira.client;

import com.zalvira.client.gui.ExpandScreen;
import com.zalvira.client.gui.FixtureScreen;
import com.zalvira.client.placement.ExpansionController;
import com.zalvira.client.placement.FixtureController;
import com.zalvira.client.placement.PlacementController;
import com.zalvira.network.ExpandInfoPacket;
import com.zalvira.network.ExpandPlanPacket;
import com.zalvira.network.FixtureInfoPacket;
import com.zalvira.network.FixturePlanPacket;
import com.zalvira.network.PlacementResultPacket;

import net.minecraft.client.Minecraft;

/** Client-side handlers for placement, expansion and fixture packets. */
public final class ClientPacketHandlers {

    private ClientPacketHandlers() {}

    /**
     * Routes a server verdict to the expansion or fixture mode if one claims it, otherwise to
     * normal placement.
     */
    public static void onPlacementResult(PlacementResultPacket msg) {
        // A true return means the mode claimed the verdict; only normal placement receives the
        // needsConfirm flag.
        if (ExpansionController.onServerResult(msg.success(), msg.messages())) return;
        if (FixtureController.onServerResult(msg.success(), msg.messages())) return;
        PlacementController.onServerResult(msg.success(), msg.messages(), msg.needsConfirm());
    }

    public static void onExpandInfo(ExpandInfoPacket msg) {
        // All three modes are cancelled so the expand screen opens with no preview still running.
        PlacementController.cancel(false);
        ExpansionController.cancel(false);
        FixtureController.cancel();
        Minecraft.getInstance().setScreen(new ExpandScreen(msg, null));
    }

    public static void onExpandPlan(ExpandPlanPacket msg) {
        ExpansionController.onPlan(msg);
    }

    public static void onFixtureInfo(FixtureInfoPacket msg) {
        // Fixture info is dropped unless a FixtureScreen is currently open to take it.
        if (Minecraft.getInstance().screen instanceof FixtureScreen s) s.onFixtures(msg);
    }

    public static void onFixturePlan(FixturePlanPacket msg) {
        FixtureController.onPlan(msg);
    }
}
