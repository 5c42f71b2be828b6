/*
 * Asks the server to place a prefab design for a house at a chosen origin and rotation, with a
 * confirmed flag. The five fields are written and read in one fixed order, and handle passes them
 * to PlacementService.handlePlaceRequest only when the packet came from a server player.
 */
package com.zalvira.network;

import com.zalvira.ZalviRa;
import com.zalvira.placement.PlacementService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C2S: request placing a prefab choice from the chosen location/rotation. */
public record PlacePrefabPacket(String houseId, String design, BlockPos origin, Rotation rotation, boolean confirmed)
		implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<PlacePrefabPacket> TYPE = new CustomPacketPayload.Type<>(ZalviRa.id("place"));

	public static final StreamCodec<FriendlyByteBuf, PlacePrefabPacket> STREAM_CODEC = CustomPacketPayload.codec(
			PlacePrefabPacket::encode,
			PlacePrefabPacket::decode);

	public static void encode(PlacePrefabPacket msg, FriendlyByteBuf buf) {
		// houseId is capped at 64 characters and design at 4096; decode reads each with the same
		// cap, so changing one side alone breaks decoding.
		buf.writeUtf(msg.houseId, 64);
		buf.writeUtf(msg.design, 4096);
		buf.writeBlockPos(msg.origin);
		// writeEnum sends the rotation's ordinal, and readEnum maps it back through
		// Rotation.class.
		buf.writeEnum(msg.rotation);
		buf.writeBoolean(msg.confirmed);
	}

	public static PlacePrefabPacket decode(FriendlyByteBuf buf) {
		// Arguments are evaluated left to right, matching the order in which encode writes the
		// fields.
		return new PlacePrefabPacket(
				buf.readUtf(64),
				buf.readUtf(4096),
				buf.readBlockPos(),
				buf.readEnum(Rotation.class),
				buf.readBoolean());
	}

	public static void handle(PlacePrefabPacket msg, IPayloadContext ctx) {
		// Nothing happens unless the sender is a server player.
		if (ctx.player() instanceof ServerPlayer player) {
			PlacementService.handlePlaceRequest(player, msg.houseId, msg.design, msg.origin, msg.rotation, msg.confirmed);
		}
	}

	@Override
	public CustomPacketPayload.Type<PlacePrefabPacket> type() {
		return TYPE;
	}
}
