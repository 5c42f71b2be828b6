package com.zalvira.structure;

import com.mojang.logging.LogUtils;
import com.zalvira.ZalviRa;
import com.zalvira.prefab.PrefabHouse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.locating.IModFile;

import org.slf4j.Logger;

/**
 * Loads {@link PrefabStructure templates} from the server's resources or the mod jar, with caches. Templates
 * that fail to load are logged and an empty result is returned.
 */
public final class StructureRepository {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by structure id. Filled only after a successful read, so failures are tried again on
     * the next call.
     */
    private static final Map<ResourceLocation, PrefabStructure> SERVER_CACHE = new ConcurrentHashMap<>();
    /** Structures read from the mod jar. */
    private static final Map<ResourceLocation, PrefabStructure> JAR_CACHE = new ConcurrentHashMap<>();

    private StructureRepository() {
    }

    /** Resource path of a template inside its namespace. */
    public static String templatePath(ResourceLocation id) {
        return "structure/" + id.getPath() + ".nbt";
    }

    /** Loads (or returns the cached) structure for a house. */
    public static Optional<PrefabStructure> server(MinecraftServer server, PrefabHouse house) {
        ResourceLocation id = house.structureId();
        PrefabStructure cached = SERVER_CACHE.get(id);
        if (cached != null) {
            return Optional.of(cached);
        }
        // The id's namespace is kept and its path is mapped to structure/<path>.nbt inside that
        // namespace's data.
        ResourceLocation file = ZalviRa.id(id.getNamespace(), templatePath(id));
        Optional<Resource> res = server.getResourceManager().getResource(file);
        if (res.isEmpty()) {
            // Logged as an error even though the jar copy may still load, so that a datapack
            // missing the file stays visible.
            LOGGER.error("Missing prefab structure {}", file);
            // Fall back to the copy bundled in the mod jar.
            return fromModJar(id);
        }
        // Any parse failure, including runtime errors from read(), is logged and turned into an
        // empty result so that callers only need to handle Optional.
        try (InputStream in = res.get().open()) {
            PrefabStructure s = PrefabStructure.read(id, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()),
                    PrefabStructure.BLOCKS);
            SERVER_CACHE.put(id, s);
            return Optional.of(s);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to read prefab structure {}", file, e);
            return Optional.empty();
        }
    }

    /** Reads (or returns the cached) structure straight from the mod jar. */
    public static Optional<PrefabStructure> fromModJar(ResourceLocation id) {
        PrefabStructure cached = JAR_CACHE.get(id);
        if (cached != null) {
            return Optional.of(cached);
        }
        try {
            // Looks the jar up by this mod's id, independent of the structure id's namespace.
            IModFile file = ModList.get().getModFileById("zalvira").getFile();
            Path path = file.findResource("data", id.getNamespace(), "structure", id.getPath() + ".nbt");
            if (!Files.exists(path)) {
                LOGGER.error("Prefab structure {} not found in mod file", id);
                return Optional.empty();
            }
            try (InputStream in = Files.newInputStream(path)) {
                CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                PrefabStructure s = PrefabStructure.read(id, tag, PrefabStructure.BLOCKS);
                // The jar cache survives clearServerCache(), so jar templates are read at most
                // once per run.
                JAR_CACHE.put(id, s);
                return Optional.of(s);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to read prefab structure {} from the mod jar", id, e);
            return Optional.empty();
        }
    }

    /**
     * Clears only the server-resource cache, so that reloaded datapacks are read again on the next
     * lookup.
     */
    public static void clearServerCache() {
        SERVER_CACHE.clear();
    }
}
