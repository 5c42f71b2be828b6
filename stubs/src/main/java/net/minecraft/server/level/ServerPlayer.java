// Stand-in of the game for running the mod here.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private boolean disconnected;

    /** The stand-in's one player is an operator. */
    /** A new player stands at the world spawn, on the ground at 0, 0. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        permissionLevel = 4;
        moveTo(0.5, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0f, 0f);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }
    @Override public MinecraftServer getServer() { return server; }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
}
