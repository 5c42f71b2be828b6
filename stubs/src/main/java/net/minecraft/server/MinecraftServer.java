// Stand-in of the game for running the mod here.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The integrated server: one overworld in a world folder, its players, commands and data. It runs on
 * the console's thread; ticks run when asked, and work handed to it waits for the next tick or task run.
 */
public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ResourceManager resourceManager;
    private Commands commands;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath();
    }

    /** Loads the world's server configs and resources, creates the level, then posts starting and started. */
    public void start() throws IOException {
        ModLoader.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        reloadResources();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Builds the data resources and commands afresh and runs every reload listener the mods add. */
    public void reloadResources() {
        resourceManager = ResourceManager.CLASSPATH;
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        commands.getDispatcher().register(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            reloadResources();
            return 1;
        }));
        List<PreparableReloadListener> listeners = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners();
        for (PreparableReloadListener l : listeners) l.reload(resourceManager);
    }

    /** One game tick: the tick events around the queued work and the levels' own tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Runs the work other threads have handed to the server, including work queued meanwhile. */
    public void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
    }

    /** Posts stopping, saves, posts stopped and unloads the world's configs. */
    public void stop() {
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        runAllTasks();
        saveAll();
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ModLoader.unloadConfigs(ModConfig.Type.SERVER);
    }

    public boolean isRunning() { return running; }

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public @Nullable GameProfileCache getProfileCache() { return profileCache; }

    public Commands getCommands() { return commands; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
}
