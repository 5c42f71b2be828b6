// Stand-in of the game for running the mod here.
package net.minecraft.nbt;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    /** {Name, Properties}: unknown blocks read as air, unknown properties and values are skipped. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        // tryParse makes a malformed name read as air here, where the game parses the name
        // strictly and throws.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Optional<Block> b = id == null ? Optional.empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (b.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState s = b.get().defaultBlockState();
        CompoundTag props = tag.getCompound("Properties");
        for (String k : props.getAllKeys()) {
            Property<?> p = b.get().getStateDefinition().getProperty(k);
            if (p != null) s = set(s, p, props.getString(k));
        }
        return s;
    }
    private static <T extends Comparable<T>> BlockState set(BlockState s, Property<T> p, String v) {
        return p.getValue(v).map(val -> s.setValue(p, val)).orElse(s);
    }

    public static CompoundTag writeBlockState(BlockState s) {
        CompoundTag t = new CompoundTag();
        t.putString("Name", net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());
        if (!s.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Property<?> p : s.getProperties()) props.putString(p.getName(), name(s, p));
            t.put("Properties", props);
        }
        return t;
    }
    private static <T extends Comparable<T>> String name(BlockState s, Property<T> p) { return p.getName(s.getValue(p)); }

    public static Tag writeBlockPos(BlockPos p) { return new IntArrayTag(new int[]{p.getX(), p.getY(), p.getZ()}); }
    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }
}
