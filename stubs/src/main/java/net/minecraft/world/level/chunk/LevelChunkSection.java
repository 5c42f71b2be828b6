// Stand-in of the game for running the mod here.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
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

    /** The palette as block states and, unless the section is of one state, the index of each cell. */
    public synchronized CompoundTag write() {
        CompoundTag t = new CompoundTag();
        ListTag p = new ListTag();
        for (BlockState s : palette) p.add(NbtUtils.writeBlockState(s));
        t.put("palette", p);
        if (data != null) { int[] d = new int[4096]; for (int i = 0; i < 4096; i++) d[i] = data[i]; t.putIntArray("data", d); }
        return t;
    }
    public static LevelChunkSection read(CompoundTag t) {
        ListTag p = t.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) states.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), p.getCompound(i)));
        LevelChunkSection s = new LevelChunkSection(states.get(0));
        int[] d = t.getIntArray("data");
        for (int i = 0; i < d.length; i++) s.setBlockState(i & 15, i >> 8, (i >> 4) & 15, states.get(d[i]));
        return s;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }
    /** Whether any state of the palette matches (states once used may linger in it). */
    public boolean maybeHas(Predicate<BlockState> p) { for (BlockState s : palette) if (p.test(s)) return true; return false; }
}
