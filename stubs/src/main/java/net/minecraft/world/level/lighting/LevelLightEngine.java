// Stand-in of the game for running the mod here.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

/** Light is not computed here: everything is fully lit. */
public class LevelLightEngine {
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {}
}
