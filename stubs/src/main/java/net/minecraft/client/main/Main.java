// Stand-in of the game for running the mod here: the console start.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.ClientConsole;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Boots the loader, the integrated server with one op player and the client in this process, then
 * reads console commands from standard input. Tests call {@link #boot} and {@link #run} instead.
 */
public final class Main {
    private static MinecraftServer server;

    private Main() {}

    /**
     * Unlike the game's start, which parses launch options and opens a window, this takes at most
     * a world folder (run/world by default) and then runs standard input line by line until input
     * ends or quit returns false.
     */
    public static void main(String[] args) throws Exception {
        boot(Path.of(args.length > 0 ? args[0] : "run/world"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && command(line.trim(), System.out)) {
            System.out.flush();
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the mods (once per process) and starts a server on {@code worldDir} with its player logged in. */
    public static MinecraftServer boot(Path worldDir) throws Exception {
        if (server != null) server.stop();
        FMLPaths.setGameDir(worldDir.toAbsolutePath().getParent());
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        ModLoader.load(Dist.CLIENT);
        server = new MinecraftServer(worldDir);
        server.start();
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        // New players appear at the world spawn, on the ground at 0, 0.
        player.moveTo(0.5, server.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0f, 0f);
        server.getPlayerList().placeNewPlayer(player);
        Minecraft.getInstance();
        server.runAllTasks();
        return server;
    }

    public static MinecraftServer server() { return server; }

    public static ServerPlayer player() { return server.getPlayerList().getPlayers().get(0); }

    /** Runs one console line and returns what it printed. */
    public static String run(String line) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        System.setOut(out);
        try {
            command(line.trim(), out);
        } finally {
            out.flush();
            System.setOut(old);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        old.print(text);
        return text;
    }

    /** Runs one line; false once the console should end. */
    static boolean command(String line, PrintStream out) {
        // A blank line splits into one empty word, which takes the empty case; a missing argument
        // throws ArrayIndexOutOfBoundsException and a bad number NumberFormatException, both
        // caught below and printed as an Error line.
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "quit" -> {
                    server.stop();
                    out.println("Stopped the server");
                    return false;
                }
                case "save" -> {
                    server.saveAll();
                    out.println("Saved the game");
                }
                case "tick" -> {
                    int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                    for (int i = 0; i < n; i++) {
                        server.tick();
                        ClientConsole.tick();
                    }
                }
                case "hold" -> {
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1]));
                    if (item == Items.AIR) {
                        out.println("Unknown item " + a[1]);
                    } else {
                        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                        out.println("Holding " + BuiltInRegistries.ITEM.getKey(item));
                    }
                }
                case "gamemode" -> {
                    GameType t = GameType.byName(a[1], null);
                    if (t == null) out.println("Unknown game mode " + a[1]);
                    else {
                        player().setGameMode(t);
                        out.println("Set own game mode to " + t.getName());
                    }
                }
                case "give" -> {
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1]));
                    int n = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                    if (item == Items.AIR) out.println("Unknown item " + a[1]);
                    else {
                        player().getInventory().placeItemBackInInventory(new ItemStack(item, n));
                        out.println("Gave " + n + " " + BuiltInRegistries.ITEM.getKey(item));
                    }
                }
                case "tp" -> {
                    ServerPlayer p = player();
                    p.moveTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), p.getYRot(), p.getXRot());
                    out.println("Teleported Dev to " + a[1] + " " + a[2] + " " + a[3]);
                }
                case "inventory" -> {
                    var inv = player().getInventory();
                    for (int i = 0; i < inv.getContainerSize(); i++)
                        if (!inv.getItem(i).isEmpty()) out.println("slot " + i + ": " + inv.getItem(i).getCount() + " " + BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()));
                }
                case "break" -> {
                    // The player breaks the block: its drops (none in creative) and whatever the block gives back on removal fall as items.
                    BlockPos p = pos(a, 1);
                    BlockState s = level().getBlockState(p);
                    int before = level().entities().size();
                    if (!player().isCreative()) Block.getDrops(s, level(), p, level().getBlockEntity(p)).forEach(d -> Block.popResource(level(), p, d));
                    level().setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    out.println("Broke " + BuiltInRegistries.BLOCK.getKey(s.getBlock()) + " at " + p.toShortString());
                    for (var e : level().entities().subList(before, level().entities().size()))
                        if (e instanceof ItemEntity drop) out.println("Dropped " + drop.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()));
                }
                case "block" -> out.println(level().getBlockState(pos(a, 1)));
                case "count" -> {
                    BlockPos p = pos(a, 1), q = pos(a, 4);
                    Map<String, Integer> counts = new TreeMap<>();
                    for (BlockPos b : BlockPos.betweenClosed(p, q)) {
                        counts.merge(BuiltInRegistries.BLOCK.getKey(level().getBlockState(b).getBlock()).toString(), 1, Integer::sum);
                    }
                    counts.forEach((id, n) -> out.println(id + " " + n));
                }
                default -> {
                    if (line.startsWith("/")) {
                        ServerPlayer p = player();
                        server.getCommands().performPrefixedCommand(
                                new CommandSourceStack(server, p.serverLevel(), p, p.permissionLevel), line);
                    } else if (!ClientConsole.handle(line, out)) {
                        out.println("Unknown console command: " + line);
                    }
                }
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
        // Queued server tasks run after every line, even one that failed, and then the player's
        // collected messages are printed.
        server.runAllTasks();
        if (!server.getPlayerList().getPlayers().isEmpty()) player().takeMessages().forEach(out::println);
        return true;
    }

    private static ServerLevel level() { return server.overworld(); }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }
}
