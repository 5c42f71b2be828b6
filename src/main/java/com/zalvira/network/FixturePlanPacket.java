/*
 * Carries a fixture plan from server to client as one payload. encode writes the fields in
 * declaration order and decode reads them back in the same order, then handle passes the rebuilt
 * record to the client handler. Both cell lists and the message list are capped when written and
 * checked when read, so the two sides must keep the same limits and the same field order.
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -&gt; client: the planned cells of an item fixture on a house (cells to place and cells to
 * leave), whether the spot is valid, feedback messages and a {@code hash} identifying the plan.
 */
public record FixturePlanPacket(
		UUID house,
		String kind,
		boolean move,
		int spot,
		int spots,
		boolean ok,
		List<BlockPos> place,
		List<BlockPos> leave,
		List<Component> messages,
		int hash)
		implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<FixturePlanPacket> TYPE = new CustomPacketPayload.Type<>(ZalviRa.id("fixture_plan"));

	/**
	 * The registry-aware buffer is needed because chat components are written with
	 * ComponentSerialization's codec, which works on a RegistryFriendlyByteBuf.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, FixturePlanPacket> STREAM_CODEC = CustomPacketPayload.codec(
			FixturePlanPacket::encode,
			FixturePlanPacket::decode);

	/** Bounds client work against a malformed or hostile payload. */
	private static final int MAX_CELLS = 256;
	/**
	 * At most four feedback lines are kept; encode drops any beyond this instead of failing.
	 */
	private static final int MAX_MESSAGES = 4;

	public static void encode(FixturePlanPacket msg, RegistryFriendlyByteBuf buf) {
		buf.writeUUID(msg.house);
		// kind is capped at 16 characters here and again in decode; the two caps must match or a
		// string that encodes will not decode.
		buf.writeUtf(msg.kind, 16);
		buf.writeBoolean(msg.move);
		buf.writeVarInt(msg.spot);
		buf.writeVarInt(msg.spots);
		buf.writeBoolean(msg.ok);
		// place is always written before leave, and decode reads them in that order, so changing
		// the order on only one side swaps the two lists.
		writeCells(buf, msg.place);
		writeCells(buf, msg.leave);
		// Truncation keeps the first messages: with six messages, the count written is 4 and only
		// the first four are sent.
		int n = Math.min(msg.messages.size(), MAX_MESSAGES);
		buf.writeVarInt(n);
		for (int i = 0; i < n; i++) {
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, msg.messages.get(i));
		}
		// The hash is a fixed four-byte int, so any value, including a negative one, takes four
		// bytes; as a VarInt a negative value would take five.
		buf.writeInt(msg.hash);
	}

	/**
	 * Writes a count followed by each position, dropping cells past MAX_CELLS: a 300-cell list
	 * sends count 256 and its first 256 cells, so the client sees a shorter plan, not an error.
	 */
	private static void writeCells(RegistryFriendlyByteBuf buf, List<BlockPos> cells) {
		int n = Math.min(cells.size(), MAX_CELLS);
		buf.writeVarInt(n);
		for (int i = 0; i < n; i++) {
			buf.writeBlockPos(cells.get(i));
		}
	}

	private static List<BlockPos> readCells(RegistryFriendlyByteBuf buf) {
		int n = buf.readVarInt();
		// The count is checked before the ArrayList is sized, so the allocation is bounded by
		// MAX_CELLS whatever number arrives.
		if (n < 0 || n > MAX_CELLS) {
			throw new IllegalArgumentException("Too many fixture cells: " + n);
		}
		List<BlockPos> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			out.add(buf.readBlockPos());
		}
		return out;
	}

	public static FixturePlanPacket decode(RegistryFriendlyByteBuf buf) {
		UUID house = buf.readUUID();
		String kind = buf.readUtf(16);
		boolean move = buf.readBoolean();
		int spot = buf.readVarInt();
		int spots = buf.readVarInt();
		boolean ok = buf.readBoolean();
		List<BlockPos> place = readCells(buf);
		List<BlockPos> leave = readCells(buf);
		int n = buf.readVarInt();
		// Same guard as readCells: a count outside 0 to 4 aborts decoding before anything is
		// allocated.
		if (n < 0 || n > MAX_MESSAGES) {
			throw new IllegalArgumentException("Too many fixture messages: " + n);
		}
		List<Component> messages = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			messages.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
		}
		// The hash is read last because encode writes it after the messages.
		int hash = buf.readInt();
		return new FixturePlanPacket(house, kind, move, spot, spots, ok, place, leave, messages, hash);
	}

	public static void handle(FixturePlanPacket msg, IPayloadContext ctx) {
		ClientPacketHandlers.onFixturePlan(msg);
	}

	@Override
	public CustomPacketPayload.Type<FixturePlanPacket> type() {
		return TYPE;
	}
}
