/*
 * Carries a building-site action from client to server as a block position and an action code.
 * handle maps the code to one of four BuildingSites methods and ignores any other value; it does
 * nothing unless the sender is a server player.
 */
package com.zalvira.network;

import com.zalvira.ZalviRa;
import com.zalvira.site.BuildingSites;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C2S: an action on a building site (deliver / withdraw / build / remove). */
public record SiteActionPacket(BlockPos pos, int action) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<SiteActionPacket> TYPE = new CustomPacketPayload.Type<>(ZalviRa.id("site_action"));

	public static final StreamCodec<FriendlyByteBuf, SiteActionPacket> STREAM_CODEC = CustomPacketPayload.codec(
			SiteActionPacket::encode,
			SiteActionPacket::decode);

	/**
	 * These codes are sent as a single byte, so every code has to fit in one.
	 */
	public static final int DELIVER = 0;
	public static final int WITHDRAW = 1;
	public static final int BUILD = 2;
	public static final int REMOVE = 3;

	public static void encode(SiteActionPacket msg, FriendlyByteBuf buf) {
		buf.writeBlockPos(msg.pos);
		// writeByte keeps only the low eight bits of the action; codes 0 to 3 pass unchanged.
		buf.writeByte(msg.action);
	}

	public static SiteActionPacket decode(FriendlyByteBuf buf) {
		// readByte returns a signed byte widened to int, so the codes 0 to 3 come back as the same
		// values.
		return new SiteActionPacket(buf.readBlockPos(), buf.readByte());
	}

	public static void handle(SiteActionPacket msg, IPayloadContext ctx) {
		if (ctx.player() instanceof ServerPlayer player) {
			switch (msg.action) {
				case DELIVER -> BuildingSites.deliver(player, msg.pos);
				case WITHDRAW -> BuildingSites.withdraw(player, msg.pos);
				case BUILD -> BuildingSites.build(player, msg.pos);
				case REMOVE -> BuildingSites.remove(player, msg.pos);
				// Any other code is ignored; an action of 7 runs none of the BuildingSites
				// methods.
				default -> {
				}
			}
		}
	}

	@Override
	public CustomPacketPayload.Type<SiteActionPacket> type() {
		return TYPE;
	}
}
