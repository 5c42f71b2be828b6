/*
 * Reports the result of a placement attempt to the client: a success flag, the house id, up to 24
 * feedback components and whether the player must confirm. encode writes them in that order with
 * the message count before the messages. decode checks that count before reading any message, and
 * handle gives the record to ClientPacketHandlers.onPlacementResult.
 */
package com.zalvira.network;

import com.zalvira.ZalviRa;
import com.zalvira.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S2C: result of a placement attempt (feedback messages + confirm flag). */
public record PlacementResultPacket(boolean success, String houseId, List<Component> messages, boolean needsConfirm)
		implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<PlacementResultPacket> TYPE = new CustomPacketPayload.Type<>(ZalviRa.id("placement_result"));

	/**
	 * The registry-aware buffer is required because the component codec writes chat components
	 * through it.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PlacementResultPacket> STREAM_CODEC = CustomPacketPayload.codec(
			PlacementResultPacket::encode,
			PlacementResultPacket::decode);

	/** Bounds client work and allocation against a malformed or hostile payload. */
	private static final int MAX_MESSAGES = 24;

	/** Constructor for the common non-confirm case. */
	public PlacementResultPacket(boolean success, String houseId, List<Component> messages) {
		// needsConfirm defaults to false.
		this(success, houseId, messages, false);
	}

	public static void encode(PlacementResultPacket msg, RegistryFriendlyByteBuf buf) {
		buf.writeBoolean(msg.success);
		buf.writeUtf(msg.houseId, 64);
		// Extra messages are dropped, not sent: with 30 messages the count written is 24 and only
		// the first 24 go out.
		int n = Math.min(msg.messages.size(), MAX_MESSAGES);
		buf.writeVarInt(n);
		for (int i = 0; i < n; i++) {
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, msg.messages.get(i));
		}
		// needsConfirm is written after the messages, so decode must read it last.
		buf.writeBoolean(msg.needsConfirm);
	}

	public static PlacementResultPacket decode(RegistryFriendlyByteBuf buf) {
		boolean success = buf.readBoolean();
		String id = buf.readUtf(64);
		int n = buf.readVarInt();
		// A count outside 0 to 24 stops decoding before the list is allocated.
		if (n < 0 || n > MAX_MESSAGES) {
			throw new IllegalArgumentException("Too many placement messages: " + n);
		}
		List<Component> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			list.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
		}
		// The readBoolean call runs after the message loop, which matches encode writing
		// needsConfirm last.
		return new PlacementResultPacket(success, id, list, buf.readBoolean());
	}

	public static void handle(PlacementResultPacket msg, IPayloadContext ctx) {
		ClientPacketHandlers.onPlacementResult(msg);
	}

	@Override
	public CustomPacketPayload.Type<PlacementResultPacket> type() {
		return TYPE;
	}
}
