/*
 * Carries one house's expansion state from server to client: its UUID, id and design strings,
 * current annex count and annex cap. encode and decode handle the five fields in one fixed order,
 * STREAM_CODEC pairs them under TYPE, and handle passes the decoded record to the client-side
 * handler.
 */
package com.zalvira.network;

import com.zalvira.ZalviRa;
import com.zalvira.client.ClientPacketHandlers;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: expansion info for a house — its UUID, house id, design, the current annex
 * count and the annex cap.
 */
public record ExpandInfoPacket(UUID house, String houseId, String design, int annexes, int maxAnnexes) implements CustomPacketPayload {

    public static final Type<ExpandInfoPacket> TYPE = new Type<>(ZalviRa.id("expand_info"));

    public static final StreamCodec<FriendlyByteBuf, ExpandInfoPacket> STREAM_CODEC =
            CustomPacketPayload.codec(ExpandInfoPacket::encode, ExpandInfoPacket::decode);

    public static void encode(ExpandInfoPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.house);
        // The string caps of 64 and 4096 must match those in decode; a longer string fails here,
        // and decode rejects a longer one.
        buf.writeUtf(msg.houseId, 64);
        buf.writeUtf(msg.design, 4096);
        buf.writeVarInt(msg.annexes);
        buf.writeVarInt(msg.maxAnnexes);
    }

    public static ExpandInfoPacket decode(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so the reads run in wire order.
        return new ExpandInfoPacket(buf.readUUID(), buf.readUtf(64), buf.readUtf(4096),
                buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(ExpandInfoPacket msg, IPayloadContext ctx) {
        ClientPacketHandlers.onExpandInfo(msg);
    }

    @Override
    public Type<ExpandInfoPacket> type() {
        return TYPE;
    }
}
