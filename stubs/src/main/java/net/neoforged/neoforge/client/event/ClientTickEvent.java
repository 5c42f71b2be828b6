// Stand-in of the loader (NeoForge) for running the mod here: client tick, posted on NeoForge.EVENT_BUS around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {}

    public static class Post extends ClientTickEvent {}
}
