// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A player that is not connected, asked on behalf of someone absent; it holds no operator rights. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
        permissionLevel = 0;
    }
}
