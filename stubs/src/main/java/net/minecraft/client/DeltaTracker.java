// Stand-in of the game for running the mod here: frame timing.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = partial -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
