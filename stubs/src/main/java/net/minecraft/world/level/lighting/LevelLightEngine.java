// Stand-in of the game for running the mod here.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

/** Keeps its chunk getter; light is not computed here (everything is lit). */
public class LevelLightEngine {
    private final LightChunkGetter chunks;
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) { this.chunks = chunks; }
    public LightChunkGetter chunks() { return chunks; }
}
