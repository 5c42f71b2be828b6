/*
 * Sends a house's fixture list to the client as its UUID, then a count, then that many entries, at
 * most eight. Each entry is written as a kind string, a state varint, a detail component and a
 * movable flag, and decode reads them back in exactly that order. handle forwards the decoded
 * packet to the client-side fixture handler.
 */
package com.zalvira.network;

import com.zalvira.ZalviRa;
import com.zalvira.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: up to eight fixture entries of a house. */
public record FixtureInfoPacket(UUID house,
                                List<Entry> entries) implements CustomPacketPayload {

    public static final Type<FixtureInfoPacket> TYPE =
            new Type<>(ZalviRa.id("fixture_info"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FixtureInfoPacket> STREAM_CODEC =
            CustomPacketPayload.codec(FixtureInfoPacket::encode, FixtureInfoPacket::decode);
    /**
     * Limit on entries per packet, applied by truncation in encode and by rejection in decode.
     */
    private static final int MAX = 8;

    /** One fixture: its kind, a state code, a detail line and whether it can be moved. */
    public record Entry(String kind, int state, Component detail, boolean movable) {
    }

    public static void encode(FixtureInfoPacket msg, RegistryFriendlyByteBuf buf) {
        buf.writeUUID(msg.house);
        // With 10 entries, n is 8 and only the first eight are written, so the count never exceeds
        // what decode accepts.
        int n = Math.min(MAX, msg.entries.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Entry e = msg.entries.get(i);
            // Kind strings are limited to 16 characters on both sides; a longer kind fails to
            // encode.
            buf.writeUtf(e.kind, 16);
            buf.writeVarInt(e.state);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, e.detail);
            buf.writeBoolean(e.movable);
        }
    }

    public static FixtureInfoPacket decode(RegistryFriendlyByteBuf buf) {
        UUID house = buf.readUUID();
        int n = buf.readVarInt();
        // Checking the count before allocating keeps a negative or oversized length from sizing
        // the list or driving the loop.
        if (n < 0 || n > MAX)
            throw new IllegalArgumentException("Too many fixture entries: " + n);
        List<Entry> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, so the four reads take the buffer in the
            // order encode wrote them.
            entries.add(new Entry(buf.readUtf(16), buf.readVarInt(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    buf.readBoolean()));
        }
        return new FixtureInfoPacket(house, entries);
    }

    public static void handle(FixtureInfoPacket msg, IPayloadContext ctx) {
        ClientPacketHandlers.onFixtureInfo(msg);
    }

    @Override
    public Type<FixtureInfoPacket> type() {
        return TYPE;
    }
}
