// Stand-in of the game for running the mod here.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    LightChunk getChunkForLighting(int x, int z);
    BlockGetter getLevel();
}
