// Stand-in of the game for running the mod here: a mod's own network message.
package net.minecraft.network.protocol.common.custom;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** A codec from a (payload, buffer) writer and a buffer reader. */
    static <B, T extends CustomPacketPayload> StreamCodec<B, T> codec(BiConsumer<T, B> encoder, Function<B, T> decoder) {
        return StreamCodec.of((buf, v) -> encoder.accept(v, buf), decoder);
    }

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {}
}
