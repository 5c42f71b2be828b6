// Stand-in of the game for running the mod here: the client's view of the integrated server's level (same blocks, client side).
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ServerLevel server) { super(server.dimension(), true, server); }

    @Override public MinecraftServer getServer() { return null; }
}
