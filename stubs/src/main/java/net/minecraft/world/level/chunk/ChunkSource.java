// Stand-in of the game for running the mod here.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;
    public ChunkSource(Level level) { this.level = level; }
    /** The chunk when it is loaded, without loading it. */
    public LevelChunk getChunkNow(int cx, int cz) { return level.hasChunk(cx, cz) ? level.getChunk(cx, cz) : null; }
    public boolean hasChunk(int cx, int cz) { return level.hasChunk(cx, cz); }
}
