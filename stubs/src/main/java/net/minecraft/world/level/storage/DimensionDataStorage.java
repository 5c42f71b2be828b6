// Stand-in of the game for running the mod here.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** SavedData by name, kept in <world>/data/<name>.dat as gzip NBT under "data". */
public class DimensionDataStorage {
    private final Path dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) { this.dir = dataDir; }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> f, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            Path file = dir.resolve(name + ".dat");
            if (Files.exists(file)) {
                // Unlike the game, no data fixer upgrades older files, and data is decoded with
                // the built-in registries rather than the level's own.
                try { d = f.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), RegistryAccess.BUILT_IN); }
                catch (IOException e) { throw new UncheckedIOException("Cannot read saved data " + file, e); }
                cache.put(name, d);
            }
        }
        return (T) d;
    }
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> f, String name) {
        T d = get(f, name);
        if (d == null) { d = f.constructor().get(); cache.put(name, d); }
        return d;
    }
    public synchronized void set(String name, SavedData d) { cache.put(name, d); }

    /** Writes every dirty data to its file. */
    public synchronized void save() {
        try {
            for (var e : cache.entrySet()) {
                if (!e.getValue().isDirty()) continue;
                Files.createDirectories(dir);
                CompoundTag root = new CompoundTag();
                root.put("data", e.getValue().save(new CompoundTag(), RegistryAccess.BUILT_IN));
                root.putInt("DataVersion", 3955);
                NbtIo.writeCompressed(root, dir.resolve(e.getKey() + ".dat"));
                e.getValue().setDirty(false);
            }
        } catch (IOException e) { throw new UncheckedIOException("Cannot save data in " + dir, e); }
    }
}
