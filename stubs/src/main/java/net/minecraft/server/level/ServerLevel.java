// Stand-in of the game for running the mod here.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server's overworld; its saved data lives under the world folder's data/. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path worldFolder;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldFolder) {
        super(dimension, false, null);
        this.server = server; this.worldFolder = worldFolder;
        dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
        try {
            if (Files.exists(chunksFile())) loadChunks(NbtIo.readCompressed(chunksFile(), NbtAccounter.unlimitedHeap()).getList("chunks", Tag.TAG_COMPOUND));
        } catch (IOException e) { throw new UncheckedIOException("Cannot read " + chunksFile(), e); }
    }

    /** The changed chunks of the level, kept in the world folder. */
    private Path chunksFile() { return worldFolder.resolve("chunks.dat"); }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    /** The server's players that are in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }
    /**
     * A tick here only advances the game time by one; the game's level tick also runs weather,
     * entities, block ticks and chunks.
     */
    public void tick() { setGameTime(getGameTime() + 1); }
    /** Writes the saved data and the changed chunks. */
    public void save() {
        dataStorage.save();
        try {
            Files.createDirectories(worldFolder);
            CompoundTag root = new CompoundTag();
            root.put("chunks", saveChunks());
            NbtIo.writeCompressed(root, chunksFile());
        } catch (IOException e) { throw new UncheckedIOException("Cannot write " + chunksFile(), e); }
    }

    /**
     * Sends nothing and always returns true, while the game sends the particles to that player and
     * returns false when the player is too far away.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer to, T type, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return true; }
}
