/*
 * Sent by the client either to ask for an annex plan or to confirm one, as chosen by the leading
 * confirm flag. All six fields are encoded whatever the flag says, in the order decode reads them.
 * On the server, handle sends confirm requests to ExpansionService.confirm with origin and
 * rotation, and the rest to ExpansionService.plan.
 */
package com.zalvira.network;

import com.zalvira.ZalviRa;
import com.zalvira.expansion.ExpansionService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: plan or confirm an annex placement. */
public record ExpandRequestPacket(
        boolean confirm,
        UUID house,
        String annex,
        int spot,
        BlockPos origin,
        Rotation rotation
) implements CustomPacketPayload {
    public static final Type<ExpandRequestPacket> TYPE = new Type<>(ZalviRa.id("expand_request"));
    public static final StreamCodec<FriendlyByteBuf, ExpandRequestPacket> STREAM_CODEC =
            CustomPacketPayload.codec(ExpandRequestPacket::encode, ExpandRequestPacket::decode);

    public static void encode(ExpandRequestPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.confirm);
        buf.writeUUID(msg.house);
        buf.writeUtf(msg.annex, 128);
        buf.writeVarInt(msg.spot);
        buf.writeBlockPos(msg.origin);
        buf.writeEnum(msg.rotation);
    }

    public static ExpandRequestPacket decode(FriendlyByteBuf buf) {
        return new ExpandRequestPacket(buf.readBoolean(), buf.readUUID(), buf.readUtf(128),
                buf.readVarInt(), buf.readBlockPos(), buf.readEnum(Rotation.class));
    }

    public static void handle(ExpandRequestPacket msg, IPayloadContext ctx) {
        // The request is dropped unless its sender is a server-side player, which both service
        // calls take as their first argument.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (msg.confirm) {
            ExpansionService.confirm(sp, msg.house,
                    msg.annex, msg.spot, msg.origin, msg.rotation);
        } else {
            // This path uses only house, annex and spot; the origin and rotation from the packet
            // are not passed on.
            ExpansionService.plan(sp, msg.house,
                    msg.annex, msg.spot);
        }
    }

    @Override public Type<ExpandRequestPacket> type() { return TYPE; }
}
