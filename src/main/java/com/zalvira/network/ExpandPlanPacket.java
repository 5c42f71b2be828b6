/*
 * Reports the result of an expansion plan request to the client: the house and annex, the chosen
 * spot out of how many, whether it succeeded, the placement origin and rotation, and a short list
 * of chat messages. encode writes the fields in declaration order and decode reads them back in
 * that same order, so the two must change together. handle passes the record to the client-side
 * plan handler.
 */
package com.zalvira.network;

import com.zalvira.ZalviRa;
import com.zalvira.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the result of an expansion plan request. */
public record ExpandPlanPacket(
        UUID house,
        String annex,
        int spot,
        int spots,
        boolean ok,
        BlockPos origin,
        Rotation rotation,
        List<Component> messages
) implements CustomPacketPayload {
    public static final Type<ExpandPlanPacket> TYPE = new Type<>(ZalviRa.id("expand_plan"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExpandPlanPacket> STREAM_CODEC =
            CustomPacketPayload.codec(ExpandPlanPacket::encode, ExpandPlanPacket::decode);
    /**
     * Limit on messages per packet, shared by both sides: encode truncates to it and decode
     * rejects larger counts.
     */
    private static final int MAX_MESSAGES = 8;

    public static void encode(ExpandPlanPacket msg, RegistryFriendlyByteBuf buf) {
        buf.writeUUID(msg.house);
        buf.writeUtf(msg.annex, 128);
        buf.writeVarInt(msg.spot);
        buf.writeVarInt(msg.spots);
        buf.writeBoolean(msg.ok);
        buf.writeBlockPos(msg.origin);
        buf.writeEnum(msg.rotation);
        // Only the first eight messages are sent. With 11 messages, n becomes 8 and the last three
        // are dropped, so the count stays within what decode accepts.
        int n = Math.min(msg.messages.size(), MAX_MESSAGES);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, msg.messages.get(i));
    }

    public static ExpandPlanPacket decode(RegistryFriendlyByteBuf buf) {
        UUID house = buf.readUUID();
        String annex = buf.readUtf(128);
        int spot = buf.readVarInt(), spots = buf.readVarInt();
        boolean ok = buf.readBoolean();
        BlockPos origin = buf.readBlockPos();
        Rotation rotation = buf.readEnum(Rotation.class);
        int n = buf.readVarInt();
        // The count is checked before the list is allocated, so a bad length, negative or too
        // large, cannot size the list or drive the read loop.
        if (n < 0 || n > MAX_MESSAGES)
            throw new IllegalArgumentException("Too many expansion messages: " + n);
        List<Component> messages = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            messages.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
        return new ExpandPlanPacket(house, annex, spot, spots, ok, origin, rotation, messages);
    }

    public static void handle(ExpandPlanPacket msg, IPayloadContext ctx) {
        ClientPacketHandlers.onExpandPlan(msg);
    }

    @Override public Type<ExpandPlanPacket> type() { return TYPE; }
}
