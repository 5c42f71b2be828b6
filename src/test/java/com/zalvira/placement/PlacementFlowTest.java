package com.zalvira.placement;

import com.zalvira.expansion.HouseRegistry;
import com.zalvira.prefab.PrefabHouses;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A house chosen in the catalogue, previewed, and placed from the console start, in creative and survival. */
public class PlacementFlowTest {

    @TempDir
    Path dir;

    /** Boots a world whose server config holds {@code config} (placement section), in the given game mode. */
    public static void boot(Path dir, String config, String mode) throws Exception {
        Path world = dir.resolve("world");
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/zalvira-server.toml"),
                "[placement]\nexemptOperators = false\nbuildSpeed = \"INSTANT\"\n" + config + "\n");
        Main.boot(world);
        assertTrue(Main.run("gamemode " + mode).contains("Set own game mode to " + mode));
    }

    /** Ticks until the printed result of {@code line} matches, for at most two minutes. */
    public static String await(String line, Predicate<String> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            String out = Main.run("tick") + Main.run(line);
            if (done.test(out)) return out;
            assertTrue(System.currentTimeMillis() < end, "timed out on " + line + ":\n" + out);
            Thread.sleep(50);
        }
    }

    /** From the open catalogue: picks the medieval cottage once it is generated, places it and aims the ghost; returns the HUD. */
    public static String aim() throws InterruptedException {
        Main.run("click Cottages");
        Main.run("click Medieval C...");
        await("screen", s -> s.lines().anyMatch(l -> l.contains("button [Place]") && !l.endsWith("(inactive)")));
        assertTrue(Main.run("click Place").contains("Screen closed"));
        Main.run("look 0 64 20");
        return await("screen", s -> s.contains("Ready to place") || s.contains("Cannot place here"));
    }

    static ServerLevel level() {
        return Main.server().overworld();
    }

    /** Blocks in the box that are neither air nor the flat world's own ground. */
    static int built(BoundingBox b) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
            BlockState s = level().getBlockState(p);
            if (!s.isAir() && !s.is(Blocks.GRASS_BLOCK) && !s.is(Blocks.DIRT) && !s.is(Blocks.STONE)) n++;
        }
        return n;
    }

    /** How many of an item the printed inventory holds. */
    public static int count(String inventory, String item) {
        Matcher m = Pattern.compile(": (\\d+) " + Pattern.quote(item) + "$", Pattern.MULTILINE).matcher(inventory);
        int n = 0;
        while (m.find()) n += Integer.parseInt(m.group(1));
        return n;
    }

    /** Key K opens the catalogue; the ghost follows the aim, R turns it, left click builds it, free in creative. */
    @Test
    void creativePlacesAHouseFromTheCatalogue() throws Exception {
        boot(dir, "placementCost = [\"minecraft:emerald=8\"]", "creative");
        assertTrue(Main.run("key K").contains("Screen open: PrefabCatalogueScreen"));
        String hud = aim();
        assertTrue(hud.contains("Placing") && hud.contains("Ready to place"), hud);
        assertFalse(hud.contains("Cost:"), hud);
        String facing = hud.lines().filter(l -> l.contains("Facing")).findFirst().orElseThrow();
        Main.run("key R");
        String turned = await("screen", s -> s.contains("Ready to place"));
        assertFalse(turned.contains(facing), turned);

        Main.run("attack");
        assertTrue(Main.run("screen").contains("Building..."));
        String done = await("", s -> s.contains("has been built!"));
        assertFalse(Main.run("screen").contains("Placing"));
        assertFalse(done.contains("Paid"), done);
        assertEquals(1, HouseRegistry.get(level()).houses().size());
        assertTrue(built(HouseRegistry.get(level()).houses().get(0).box()) > 200);
    }

    /** A survival player pays the price shown on the HUD out of the inventory. */
    @Test
    void survivalPaysThePrice() throws Exception {
        boot(dir, "placementCost = [\"minecraft:emerald=8\"]", "survival");
        Main.run("hold zalvira:prefab_catalogue");
        Main.run("give minecraft:emerald 20");
        assertTrue(Main.run("use").contains("Screen open: PrefabCatalogueScreen"));
        String hud = aim();
        Matcher cost = Pattern.compile("Cost: (\\d+) Emerald").matcher(hud);
        assertTrue(cost.find(), hud);
        assertFalse(hud.contains("Missing"), hud);

        Main.run("attack");
        String done = await("", s -> s.contains("has been built!"));
        assertTrue(done.contains("Paid: " + cost.group(1) + " Emerald"), done);
        assertEquals(20 - Integer.parseInt(cost.group(1)), count(Main.run("inventory"), "minecraft:emerald"));
        assertTrue(built(HouseRegistry.get(level()).houses().get(0).box()) > 200);
    }

    /** Short of the price, the server refuses with what is missing and nothing is taken or built. */
    @Test
    void tooFewMaterialsAreRefused() throws Exception {
        boot(dir, "placementCost = [\"minecraft:emerald=8\"]", "survival");
        Main.run("hold zalvira:prefab_catalogue");
        Main.run("give minecraft:emerald 3");
        Main.run("use");
        assertTrue(aim().contains("Missing:"));

        Main.run("attack");
        String out = await("", s -> s.contains("Placement refused:"));
        assertTrue(out.contains("You are missing: "), out);
        Main.run("tick 5");
        assertTrue(Main.run("screen").contains("Placing"));
        assertEquals(3, count(Main.run("inventory"), "minecraft:emerald"));
        assertTrue(HouseRegistry.get(level()).houses().isEmpty());
    }

    /** Without terrain fitting, ground one block below the allowed drop under the house refuses it. */
    @Test
    void groundBelowTheAllowedDropIsRefused() throws Exception {
        boot(dir, "fitTerrain = false", "creative");
        Main.player().moveTo(0.5, 65, 0.5, 0f, 0f);
        int drop = PrefabHouses.MEDIEVAL_MANOR.maxDrop();
        for (BlockPos p : BlockPos.betweenClosed(-40, 64 - drop, 4, 40, 64, 80)) level().setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        String out = Main.run("/prefabhouse spawn medieval_manor");
        assertTrue(out.contains("cannot be placed here:") && out.contains("falls away more than " + drop), out);
    }

    /** Chests where the house would stand make the spot bad: the HUD says so and a click is refused at once. */
    @Test
    void aSpotWithContainersIsRefused() throws Exception {
        boot(dir, "", "creative");
        Main.run("hold minecraft:chest");
        for (int z = 36; z <= 48; z += 4) Main.run("use 0 64 " + z);
        assertEquals(Blocks.CHEST, level().getBlockState(new BlockPos(0, 65, 40)).getBlock());
        Main.run("key K");
        String hud = aim();
        assertTrue(hud.contains("Cannot place here") && hud.contains("block entities"), hud);

        String out = Main.run("attack");
        assertTrue(out.contains("The house cannot be placed here:") && out.contains("in the way"), out);
        Main.run("tick 5");
        assertTrue(HouseRegistry.get(level()).houses().isEmpty());
    }

    /** A catalogue prefab whose mine would dig through containers asks first: the first click arms, the second builds. */
    @Test
    void containersInTheMineAskForConfirmation() throws Exception {
        boot(dir, "", "creative");
        for (BlockPos p : BlockPos.betweenClosed(-60, 0, 0, 60, 0, 110)) level().setBlock(p, Blocks.CHEST.defaultBlockState(), 3);
        Main.run("key K");
        Main.run("click Houses");
        Main.run("click Medieval");
        Main.run("tick");
        assertTrue(Main.run("click Place").contains("Screen closed"));
        Main.run("look 0 64 20");
        String hud = await("screen", s -> s.contains("Needs confirmation"));
        assertTrue(hud.contains("containers"), hud);

        String out = Main.run("attack");
        assertTrue(out.contains("This placement needs your confirmation:") && out.contains("Click again to confirm."), out);
        assertTrue(Main.run("screen").contains("Place again to confirm"));
        Main.run("attack");
        await("", s -> s.contains("has been built!"));
        assertEquals(1, HouseRegistry.get(level()).houses().size());
    }

    /** Right click while previewing ends the preview and builds nothing. */
    @Test
    void rightClickCancelsThePreview() throws Exception {
        boot(dir, "", "creative");
        Main.run("key K");
        aim();
        String out = Main.run("use");
        assertTrue(out.contains("Use taken by a mod") && out.contains("Placement cancelled"), out);
        assertFalse(Main.run("screen").contains("Placing"));
        Main.run("tick 5");
        assertTrue(HouseRegistry.get(level()).houses().isEmpty());
    }
}
