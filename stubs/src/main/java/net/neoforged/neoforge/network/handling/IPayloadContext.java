// Stand-in of the loader for running the mod here: what a payload handler knows about its delivery.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /** The sender for payloads to the server, the client's own player for payloads to the client. */
    Player player();
}
