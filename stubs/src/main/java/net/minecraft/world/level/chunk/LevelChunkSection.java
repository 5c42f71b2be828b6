// Stand-in of the game for running the mod here.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 states as a palette and indices into it; a section of one state keeps no indices. */
public class LevelChunkSection {
    private final List<BlockState> palette = new ArrayList<>();
    private short[] data;
    private int nonAir;

    public LevelChunkSection(BlockState fill) { palette.add(fill); nonAir = fill.isAir() ? 0 : 4096; }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public BlockState getBlockState(int x, int y, int z) { return data == null ? palette.get(0) : palette.get(data[index(x, y, z)]); }

    public synchronized BlockState setBlockState(int x, int y, int z, BlockState s) {
        BlockState old = getBlockState(x, y, z);
        if (old == s) return old;
        int id = palette.indexOf(s);
        if (id < 0) { id = palette.size(); palette.add(s); }
        if (data == null) data = new short[4096];
        data[index(x, y, z)] = (short) id;
        if (old.isAir() != s.isAir()) nonAir += s.isAir() ? -1 : 1;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }
    /** Whether any state of the palette matches (states once used may linger in it). */
    public boolean maybeHas(Predicate<BlockState> p) { for (BlockState s : palette) if (p.test(s)) return true; return false; }
}
