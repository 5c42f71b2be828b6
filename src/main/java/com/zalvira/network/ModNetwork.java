/*
 * Declares each custom payload of the mod with NeoForge's payload registrar, pairing its type with
 * a stream codec and a handler, and wraps the two send directions. The register method must run
 * during payload registration, before any of these payloads are sent; four payloads go from client
 * to server and five from server to client.
 */
package com.zalvira.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the mod's payloads (mod bus) and sends them either way. */
public final class ModNetwork {
    private ModNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // All nine payloads are registered under version "1" of this registrar.
        PayloadRegistrar r = event.registrar("1");
        // Client → server requests.
        r.playToServer(PlacePrefabPacket.TYPE, PlacePrefabPacket.STREAM_CODEC, PlacePrefabPacket::handle);
        r.playToServer(ExpandRequestPacket.TYPE, ExpandRequestPacket.STREAM_CODEC, ExpandRequestPacket::handle);
        r.playToServer(FixtureRequestPacket.TYPE, FixtureRequestPacket.STREAM_CODEC, FixtureRequestPacket::handle);
        r.playToServer(SiteActionPacket.TYPE, SiteActionPacket.STREAM_CODEC, SiteActionPacket::handle);
        // Server → client answers.
        r.playToClient(PlacementResultPacket.TYPE, PlacementResultPacket.STREAM_CODEC, PlacementResultPacket::handle);
        r.playToClient(ExpandInfoPacket.TYPE, ExpandInfoPacket.STREAM_CODEC, ExpandInfoPacket::handle);
        r.playToClient(ExpandPlanPacket.TYPE, ExpandPlanPacket.STREAM_CODEC, ExpandPlanPacket::handle);
        r.playToClient(FixtureInfoPacket.TYPE, FixtureInfoPacket.STREAM_CODEC, FixtureInfoPacket::handle);
        r.playToClient(FixturePlanPacket.TYPE, FixturePlanPacket.STREAM_CODEC, FixturePlanPacket::handle);
    }

    /**
     * Sends one payload to a single player; only server-side code holds a ServerPlayer to call
     * this with.
     */
    public static void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Called from the client to send a request payload to the server it is connected to.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
