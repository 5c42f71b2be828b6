/*
 * Drives /prefabhouse through the console on one world booted once for the whole class and checks
 * each subcommand by its chat reply and by the blocks around the player. Helpers stand the player
 * at a spot, read the console's count output for the box in front of it, and count catalogues in
 * the inventory. Every test that builds uses its own spot, and their boxes do not overlap, so
 * earlier houses never show up in a later count.
 */
package com.zalvira.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.prefab.PrefabHouse;
import com.zalvira.prefab.PrefabHouses;
import com.zalvira.registry.ModItems;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.main.Main;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /prefabhouse as the op player types it at the console start, on the stand-in's flat world. Each
 * test that builds stands the player on its own spot, 200 blocks from the others (all within the
 * loaded 512 blocks round 0, 0), looking south.
 */
class PrefabHouseCommandTest {
    /**
     * Static because the single world lives for the whole class; every test shares its folder.
     */
    @TempDir
    static Path dir;

    /**
     * One boot for all tests: state such as inventory items and placed houses carries over between
     * them.
     */
    @BeforeAll
    static void boot() throws Exception {
        Main.boot(dir.resolve("world"));
    }

    @AfterAll
    static void quit() {
        Main.run("quit");
    }

    /** Stands the player on the ground at x, z (the flat world's grass top is y 64), facing south. */
    private static void standAt(int x, int z) {
        // Yaw 0 faces south; the centre of the block at y 65 stands the player on the grass top.
        Main.player().moveTo(x + 0.5, 65, z + 0.5, 0f, 0f);
    }

    /** Block counts of the ground in front of a player standing at x, z: where a house goes. */
    private static String front(int x, int z) {
        // The box reaches 60 blocks to each side and from 5 behind to 95 ahead, the side a
        // south-facing player looks at, and from y -40 to 110, so it holds cleared ground as well
        // as the house; equal strings mean nothing in it changed.
        return Main.run("count " + (x - 60) + " -40 " + (z - 5) + " " + (x + 60) + " 110 " + (z + 95));
    }

    /** The number of blocks that are not air above the ground in front of a player at x, z. */
    private static int builtAbove(int x, int z) {
        // Starting at y 65, one above the grass, leaves the ground itself out of the count.
        String out = Main.run("count " + (x - 60) + " 65 " + (z - 5) + " " + (x + 60) + " 110 " + (z + 95));
        int n = 0;
        for (String line : out.split("\n")) {
            String[] w = line.trim().split(" ");
            // Only lines of exactly a vanilla block id and a number are summed, so air and any
            // header or blocks of other namespaces are not counted.
            if (w.length == 2 && w[0].startsWith("minecraft:") && !w[0].equals("minecraft:air")) {
                n += Integer.parseInt(w[1]);
            }
        }
        return n;
    }

    private static int catalogues() {
        // Adds stack sizes, so two catalogues in one stack count as two.
        int n = 0;
        for (ItemStack s : Main.player().getInventory().items) {
            if (s.is(ModItems.PREFAB_CATALOGUE.get())) n += s.getCount();
        }
        return n;
    }

    private static String code(String out) {
        // Fails the test with the whole reply when no design code is printed.
        Matcher m = Pattern.compile("Design code: (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void listShowsThePrefabHousesWithSizesAndTheStyles() {
        String out = Main.run("/prefabhouse list");
        assertTrue(out.contains("Prefab houses:"), out);
        for (PrefabHouse h : PrefabHouses.ALL) {
            assertTrue(Pattern.compile(" - " + h.id() + "  .+\\(~\\d+ x \\d+\\)").matcher(out).find(), out);
        }
        assertTrue(out.contains("Generated styles:"), out);
        for (StyleId s : StyleId.values()) {
            assertTrue(out.contains(" - " + s.key + "  "), s.key);
        }
    }

    @Test
    void giveHandsACatalogueToTheCallerAndToTheNamedPlayers() {
        int before = catalogues();
        assertTrue(Main.run("/prefabhouse give").contains("Gave the Prefab Catalogue to 1 player(s)"));
        assertTrue(Main.run("/prefabhouse give Dev").contains("Gave the Prefab Catalogue to 1 player(s)"));
        // Both the bare give and the one naming Dev must land in this player's inventory for the
        // count to rise by exactly 2.
        assertEquals(before + 2, catalogues());
    }

    @Test
    void spawnPlacesThePrefabInFrontOfThePlayer() {
        standAt(-400, -400);
        assertEquals(0, builtAbove(-400, -400));
        String out = Main.run("/prefabhouse spawn medieval_manor");
        assertTrue(out.contains("Placed Medieval Manor at "), out);
        assertTrue(out.contains("facing north"), out);
        assertTrue(builtAbove(-400, -400) > 1000);
    }

    @Test
    void spawnOnAnOccupiedSpotIsRefusedWithTheReasonAndForcePlacesAnyway() {
        standAt(-200, -400);
        assertTrue(Main.run("/prefabhouse spawn village_homestead").contains("Placed "));
        // Taken after the first house stands, so the refused second spawn must leave this box
        // untouched.
        String ground = front(-200, -400);

        String out = Main.run("/prefabhouse spawn village_homestead");
        assertTrue(out.contains("cannot be placed here:"), out);
        assertTrue(out.contains("are in the way"), out);
        assertTrue(out.contains("To place it anyway, run: /prefabhouse spawn village_homestead"), out);
        assertEquals(ground, front(-200, -400));

        // With force the same house goes in anyway, and the block counts of the box change.
        assertTrue(Main.run("/prefabhouse spawn village_homestead east force").contains("facing east"));
        assertNotEquals(ground, front(-200, -400));
    }

    @Test
    void spawnRefusesAnUnknownHouseAndFacing() {
        standAt(0, -400);
        assertTrue(Main.run("/prefabhouse spawn castle").contains("Unknown house: castle"));
        assertTrue(Main.run("/prefabhouse spawn medieval_manor up")
                .contains("Unknown facing: up (use north, east, south or west)"));
        // Neither refusal may place a single block.
        assertEquals(0, builtAbove(0, -400));
    }

    @Test
    void generateBuildsTheStyleWithTheGivenSeed() {
        standAt(200, -400);
        String out = Main.run("/prefabhouse generate fairy_hut 42");
        assertTrue(out.contains("Placed Fairy Hut at "), out);
        HouseConfig cfg = HouseConfig.decode(code(out));
        assertEquals(StyleId.FAIRY_HUT, cfg.style);
        assertEquals(42, cfg.seed);
        assertTrue(builtAbove(200, -400) > 1000);
    }

    @Test
    void generateTakesSizeAndFloorsAndRefusesBadStylesAndSizes() {
        standAt(400, -400);
        // The arguments after the style are seed 7, then two sizes and 1 floor; only the seed, the
        // depth of 36 and the floor count are checked against the decoded code.
        String out = Main.run("/prefabhouse generate nordic_longhouse 7 40 36 1");
        HouseConfig cfg = HouseConfig.decode(code(out));
        assertEquals(7, cfg.seed);
        assertEquals(36, cfg.depth);
        assertEquals(1, cfg.floors);
        assertTrue(out.contains("Placed Nordic Longhouse at "), out);

        standAt(-400, -150);
        assertTrue(Main.run("/prefabhouse generate castle").contains("Unknown style: castle"));
        // Sizes of 10 or 65 are refused with whatever message, as long as nothing is placed.
        assertFalse(Main.run("/prefabhouse generate fairy_hut 42 10 30").contains("Placed"));
        assertFalse(Main.run("/prefabhouse generate fairy_hut 42 30 65").contains("Placed"));
        // With three numbers given, a fourth argument is read as the facing, so 9 is refused as
        // one.
        assertTrue(Main.run("/prefabhouse generate fairy_hut 42 30 30 9").contains("Unknown facing: 9"));
        assertEquals(0, builtAbove(-400, -150));
    }

    @Test
    void designBuildsTheHouseItsCodeDescribesAndRefusesAMalformedCode() {
        standAt(-200, -150);
        // The code comes from the style's normalized defaults, so the reply must echo it
        // unchanged.
        String code = HouseConfig.defaults(StyleId.GREEK_VILLA).normalized().encode();
        String out = Main.run("/prefabhouse design " + code + " south");
        assertTrue(out.contains("Design code: " + code), out);
        assertTrue(out.contains("Placed Greek Villa at "), out);
        assertTrue(out.contains("facing south"), out);
        assertTrue(builtAbove(-200, -150) > 1000);

        standAt(0, -150);
        assertTrue(Main.run("/prefabhouse design 4-greek_villa-nonsense")
                .contains("Not a valid design code: 4-greek_villa-nonsense"));
        assertEquals(0, builtAbove(0, -150));
    }

    @Test
    void verifyReportsEachPrefabAndStyle() {
        String out = Main.run("/prefabhouse verify");
        for (PrefabHouse h : PrefabHouses.ALL) {
            assertTrue(out.contains("[OK] " + h.id() + ": "), h.id());
        }
        for (StyleId s : StyleId.values()) {
            // A generated style may pass or fail, but each must be reported; every prefab must
            // pass.
            assertTrue(out.contains("[OK] generated " + s.key + ": ")
                    || out.contains("[FAIL] generated " + s.key + ": "), s.key);
        }
        // The summary counts prefabs and styles together.
        int total = PrefabHouses.ALL.size() + StyleId.values().length;
        assertTrue(out.contains(" of " + total + " structures passed verification"), out);
    }

    /**
     * Places the catalogue's first house, as a player does, on the ground in
     * front of a player at x, z: the paced build that finish and undo act on.
     */
    private static String placeFromCatalogue(int x, int z) throws InterruptedException {
        standAt(x, z);
        Main.run("hold zalvira:prefab_catalogue");
        assertTrue(Main.run("use").contains("Screen open: PrefabCatalogueScreen"));
        // The catalogue loads its houses off the server thread; wait until Place is active.
        long deadline = System.currentTimeMillis() + 180_000;
        // The tick output and the screen dump are searched together; the loop sleeps a second
        // between checks while Place is still inactive, up to three minutes.
        while (Pattern.compile("button \\[Place\\] at \\S+ \\S+ \\(inactive\\)")
                .matcher(Main.run("tick") + Main.run("screen")).find()) {
            assertTrue(System.currentTimeMillis() < deadline, "the house was never ready");
            Thread.sleep(1000);
        }
        assertTrue(Main.run("click Place").contains("Screen closed"));
        // Looks at a block 30 blocks south, where the attack then drops the house.
        Main.run("look " + x + " 63 " + (z + 30));
        Main.run("tick 40");
        // The few ticks after the attack carry the message that the build has started.
        return Main.run("attack") + Main.run("tick 3");
    }

    @Test
    void finishHurriesThePlayersPacedBuild() throws InterruptedException {
        // Before any placement there is no paced build to hurry.
        assertTrue(Main.run("/prefabhouse finish").contains("Nothing is being built."));
        String out = placeFromCatalogue(200, -150);
        assertTrue(out.contains("Building "), out);

        assertTrue(Main.run("/prefabhouse finish").contains("Your building is finished."));
        String built = "";
        // At most 100 rounds of 10 ticks, stopping at the built message.
        for (int i = 0; i < 100 && !built.contains(" has been built!"); i++) built = Main.run("tick 10");
        assertTrue(built.contains(" has been built!"), built);
        assertTrue(builtAbove(200, -150) > 1000);
        // Once that house is done, finish all has nothing left to finish.
        assertTrue(Main.run("/prefabhouse finish all").contains("Finished 0 building(s)."));
    }

    @Test
    void undoTakesTheLastPlacementBackAndTheGroundReturns() throws InterruptedException {
        // Taken before placement so the undo can be checked against the untouched ground.
        String ground = front(400, -150);
        placeFromCatalogue(400, -150);
        String built = "";
        // Up to 2000 ticks, since this build is not hurried with finish.
        for (int i = 0; i < 200 && !built.contains(" has been built!"); i++) built = Main.run("tick 10");
        assertTrue(built.contains(" has been built!"), built);
        assertNotEquals(ground, front(400, -150));

        assertTrue(Main.run("/prefabhouse undo").contains("Removing the house..."));
        String done = "";
        for (int i = 0; i < 100 && !done.contains(" has been removed."); i++) done = Main.run("tick 10");
        assertTrue(done.contains(" has been removed."), done);
        assertEquals(ground, front(400, -150));
        // The one placement has been undone, so a second undo finds nothing.
        assertTrue(Main.run("/prefabhouse undo").contains("There is nothing to undo."));
    }
}
