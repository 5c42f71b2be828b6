// Stand-in of the game for running the mod here.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk implements LightChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) { this.level = level; this.pos = pos; this.sections = sections; }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public int getSectionIndexFromSectionY(int sy) { return level.getSectionIndexFromSectionY(sy); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public BlockState getBlockState(BlockPos p) { return getBlockState(p.getX(), p.getY(), p.getZ()); }
    public BlockState getBlockState(int x, int y, int z) {
        int i = level.getSectionIndex(y);
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(x & 15, y & 15, z & 15);
    }
    /** Sets the state and returns the old one (null when outside the height range). */
    public BlockState setBlockState(BlockPos p, BlockState s) {
        // Unlike the game's setBlockState, this only writes the section, with no heightmap, block
        // entity, placement or removal work, and an unchanged state returns the old state where
        // the game returns null.
        int i = level.getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return null;
        return sections[i].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, s);
    }
}
