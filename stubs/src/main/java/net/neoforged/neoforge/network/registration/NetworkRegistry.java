// Stand-in of the loader for running the mod here: delivers payloads inside this one process. Each payload
// is written by its codec when sent and read back when delivered: to the server on its next tick (sender:
// the client's player on the server), to the client on its next tick (player: the client's own).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Nothing goes over a network here: both sides share these static maps and inboxes in one process.
 */
public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private record Sent(Entry<?> entry, ByteBuf bytes, UUID player) {}

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new HashMap<>(), TO_CLIENT = new HashMap<>();
    private static final Queue<Sent> SERVER_INBOX = new ArrayDeque<>(), CLIENT_INBOX = new ArrayDeque<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, e -> deliverToServer(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, e -> deliverToClient());
    }

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Entry<>(type.id(), codec, handler));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Player me = Minecraft.getInstance().player;
        if (me == null) throw new IllegalStateException("No connection to a server");
        SERVER_INBOX.add(encode(TO_SERVER, payload, me.getUUID()));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CLIENT_INBOX.add(encode(TO_CLIENT, payload, player.getUUID()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Sent encode(Map<ResourceLocation, Entry<?>> map, CustomPacketPayload payload, UUID player) {
        Entry<T> e = (Entry<T>) map.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        ByteBuf bytes = Unpooled.buffer();
        e.codec().encode(new RegistryFriendlyByteBuf(bytes), (T) payload);
        return new Sent(e, bytes, player);
    }

    private static void deliverToServer(MinecraftServer server) {
        for (Sent s; (s = SERVER_INBOX.poll()) != null; ) {
            ServerPlayer sender = server.getPlayerList().getPlayer(s.player());
            // A payload whose sender has left by the next server tick is dropped without notice.
            if (sender != null) deliver(s.entry(), s.bytes(), sender);
        }
    }

    private static void deliverToClient() {
        Player me = Minecraft.getInstance().player;
        if (me == null) return;
        for (Sent s; (s = CLIENT_INBOX.poll()) != null; ) {
            // Payloads for other players are dropped; while the client has no player, the inbox
            // waits untouched.
            if (s.player().equals(me.getUUID())) deliver(s.entry(), s.bytes(), me);
        }
    }

    private static <T extends CustomPacketPayload> void deliver(Entry<T> e, ByteBuf bytes, Player player) {
        try {
            T payload = e.codec().decode(new RegistryFriendlyByteBuf(bytes));
            if (bytes.isReadable()) throw new IllegalStateException(bytes.readableBytes() + " bytes left after reading");
            e.handler().handle(payload, () -> player);
        } catch (RuntimeException ex) {
            System.err.println("Error handling payload " + e.id() + ": " + ex);
            ex.printStackTrace();
        }
    }
}
