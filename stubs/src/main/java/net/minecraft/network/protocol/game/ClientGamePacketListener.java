// Stand-in of the game for running the mod here: the client side of play packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
