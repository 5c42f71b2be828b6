// Stand-in of the loader for running the mod here: sends payloads between client and server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) { NetworkRegistry.sendToServer(payload); }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { NetworkRegistry.sendToPlayer(player, payload); }
}
