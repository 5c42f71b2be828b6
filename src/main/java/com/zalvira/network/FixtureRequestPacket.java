/*
 * Sends a player's fixture action from client to server. encode and decode move the five fields in
 * one fixed order, and handle forwards them to Fixtures.handle only when the sender is a server
 * player.
 */
package com.zalvira.network;

import com.zalvira.ZalviRa;
import com.zalvira.expansion.Fixtures;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -&gt; server: an action on an item fixture of a house. */
public record FixtureRequestPacket(UUID house, int action, String kind, int spot, int hash)
		implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<FixtureRequestPacket> TYPE = new CustomPacketPayload.Type<>(ZalviRa.id("fixture_request"));

	/**
	 * A plain FriendlyByteBuf is enough because none of these fields needs registry data.
	 */
	public static final StreamCodec<FriendlyByteBuf, FixtureRequestPacket> STREAM_CODEC = CustomPacketPayload.codec(
			FixtureRequestPacket::encode,
			FixtureRequestPacket::decode);

	public static void encode(FixtureRequestPacket msg, FriendlyByteBuf buf) {
		buf.writeUUID(msg.house);
		buf.writeVarInt(msg.action);
		// Same 16-character cap that the plan packet uses for kind.
		buf.writeUtf(msg.kind, 16);
		buf.writeVarInt(msg.spot);
		// The hash goes as a fixed four-byte int, as in the plan packet, so any value round-trips
		// unchanged.
		buf.writeInt(msg.hash);
	}

	public static FixtureRequestPacket decode(FriendlyByteBuf buf) {
		// Java evaluates constructor arguments left to right, which keeps these reads in encode's
		// order.
		return new FixtureRequestPacket(
				buf.readUUID(),
				buf.readVarInt(),
				buf.readUtf(16),
				buf.readVarInt(),
				buf.readInt());
	}

	public static void handle(FixtureRequestPacket msg, IPayloadContext ctx) {
		// The pattern test skips the call when the context holds no server player.
		if (ctx.player() instanceof ServerPlayer player) {
			Fixtures.handle(player, msg.house, msg.action, msg.kind, msg.spot, msg.hash);
		}
	}

	@Override
	public CustomPacketPayload.Type<FixtureRequestPacket> type() {
		return TYPE;
	}
}
