// Stand-in of the game for running the mod here: a packet for a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {}
