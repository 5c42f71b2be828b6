package com.zalvira.expansion;

import com.zalvira.client.placement.ExpansionController;
import com.zalvira.placement.PlacementMath;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The builder's hammer and the fixture page, run from the console start on a house the mod placed. */
class ExpansionTest {

    @TempDir
    Path dir;

    /** Boots a world and places a generated house in front of the player; returns that house. */
    private HouseRegistry.House bootWithHouse() throws Exception {
        Main.boot(dir.resolve("world"));
        String out = Main.run("/prefabhouse generate medieval_manor 7 16 16 force");
        assertTrue(out.contains("Placed Medieval Manor"), out);
        Main.run("tick 2");
        assertEquals(1, registry().houses().size());
        return registry().houses().get(0);
    }

    private static ServerLevel level() {
        return Main.server().overworld();
    }

    private static HouseRegistry registry() {
        return HouseRegistry.get(level());
    }

    /** A block of the house to strike: the corner of its box. */
    private static String corner(HouseRegistry.House h) {
        return h.box().minX() + " " + h.box().minY() + " " + h.box().minZ();
    }

    /** Ticks until the printed result of {@code line} matches, for at most 60 seconds. */
    private static String await(String line, Predicate<String> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        String out;
        while (!done.test(out = Main.run(line))) {
            assertTrue(System.currentTimeMillis() < end, "timed out on " + line + ":\n" + out);
            Main.run("tick");
            Thread.sleep(20);
        }
        return out;
    }

    /** Strikes the house with the hammer and waits until the annex can be chosen. */
    private static void openHammer(HouseRegistry.House h) throws InterruptedException {
        Main.run("hold zalvira:builders_hammer");
        Main.run("use " + corner(h));
        Main.run("tick");
        await("screen", s -> s.contains("Screen ExpandScreen")
                && s.lines().anyMatch(l -> l.contains("button [Choose a spot]") && !l.endsWith("(inactive)")));
    }

    private static Map<BlockPos, BlockState> snapshot(BoundingBox box) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()))
            out.put(p.immutable(), level().getBlockState(p));
        return out;
    }

    /** Hammer, screen, spot preview, R to the next spot, left click: the annex stands and is recorded. */
    @Test
    void hammerBuildsAnAnnexOntoTheHouse() throws Exception {
        HouseRegistry.House house = bootWithHouse();
        openHammer(house);
        String screen = Main.run("screen");
        assertTrue(screen.contains("Extensions 0/8"), screen);

        assertTrue(Main.run("click Choose a spot").contains("Screen closed"));
        String hud = await("screen", s -> s.contains("Ready to build"));
        assertTrue(hud.contains("Spot 1 of "), hud);
        BlockPos first = ExpansionController.debugOrigin();
        Main.run("key R");
        hud = await("screen", s -> s.contains("Spot 2 of ") && s.contains("Ready to build"));
        BlockPos origin = ExpansionController.debugOrigin();
        assertNotEquals(first, origin);

        PrefabStructure annex = GeneratedHouses.annex(ExpansionController.debugSpec()).join().structure();
        BoundingBox box = PlacementMath.worldBox(annex, origin, ExpansionController.debugRotation());
        Map<BlockPos, BlockState> before = snapshot(box);
        assertTrue(Main.run("attack").contains("Attack taken by a mod"));
        String built = await("tick", s -> s.contains("Built: "));
        assertTrue(built.contains("wing"), built);

        HouseRegistry.House after = registry().byId(house.id());
        assertEquals(1, after.annexes().size());
        HouseRegistry.Annex a = after.annexes().get(0);
        assertEquals(origin, a.origin());
        assertEquals(ExpansionController.debugSpec().encode(), a.code());
        assertTrue(after.box().intersects(a.box()) && after.box().getXSpan() * after.box().getZSpan()
                > house.box().getXSpan() * house.box().getZSpan(), "the house's box grew over the annex");
        long changed = before.entrySet().stream().filter(e -> level().getBlockState(e.getKey()) != e.getValue()).count();
        assertTrue(changed > 100, "annex blocks placed: " + changed);
        assertFalse(ExpansionController.isActive());
        Main.run("use " + corner(house));
        Main.run("tick");
        assertTrue(Main.run("screen").contains("Extensions 1/8"));

        // The annex is kept with the house across a restart of the world.
        Main.boot(dir.resolve("world"));
        assertEquals(a, registry().byId(house.id()).annexes().get(0));
    }

    /** The hammer used on open ground opens nothing and says why. */
    @Test
    void hammerAwayFromAHouseIsRefused() throws Exception {
        HouseRegistry.House house = bootWithHouse();
        Main.run("hold zalvira:builders_hammer");
        int x = house.box().maxX() + 40, z = house.box().maxZ() + 40;
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        String out = Main.run("use " + x + " " + y + " " + z);
        assertTrue(out.contains("[action bar] This is not a house built from the catalogue."), out);
        Main.run("tick 2");
        assertTrue(Main.run("screen").contains("No screen open"));
    }

    /**
     * A spot shown from the reused plan that has since been blocked (a chest in its footprint) is
     * refused on confirming, and nothing is built.
     */
    @Test
    void blockedSpotIsRefusedOnConfirm() throws Exception {
        HouseRegistry.House house = bootWithHouse();
        openHammer(house);
        Main.run("click Choose a spot");
        await("screen", s -> s.contains("Ready to build"));
        BlockPos origin = ExpansionController.debugOrigin();
        PrefabStructure annex = GeneratedHouses.annex(ExpansionController.debugSpec()).join().structure();
        BoundingBox box = PlacementMath.worldBox(annex, origin, ExpansionController.debugRotation());

        // Right click leaves the spot for the screen; Escape closes it; a chest goes down in the spot.
        assertTrue(Main.run("use").contains("Screen open: ExpandScreen"));
        assertTrue(Main.run("press escape").contains("Screen closed"));
        int x = box.getCenter().getX(), z = box.getCenter().getZ();
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        Main.run("hold minecraft:chest");
        Main.run("use " + x + " " + y + " " + z);
        assertTrue(Main.run("block " + x + " " + (y + 1) + " " + z).contains("minecraft:chest"));

        openHammer(house);
        Main.run("click Choose a spot");
        String hud = await("screen", s -> s.contains("Ready to build"));
        assertEquals(origin, ExpansionController.debugOrigin(), hud);
        Main.run("attack");
        String out = await("tick", s -> s.contains("changed"));
        assertTrue(out.contains(" - The house has changed since this was planned. Try again."), out);
        assertTrue(registry().byId(house.id()).annexes().isEmpty());
        assertTrue(Main.run("block " + x + " " + (y + 1) + " " + z).contains("minecraft:chest"));
    }

    /**
     * With a chest in every spot the planner offered, a fresh plan (after the reused one has
     * lapsed) finds none, and the preview and the confirm both say why.
     */
    @Test
    void houseWithNoFreeSpotIsRefused() throws Exception {
        HouseRegistry.House house = bootWithHouse();
        openHammer(house);
        Main.run("click Choose a spot");
        String hud = await("screen", s -> s.contains("Ready to build"));
        int spots = Integer.parseInt(hud.replaceAll("(?s).*Spot 1 of (\\d+).*", "$1"));
        PrefabStructure annex = GeneratedHouses.annex(ExpansionController.debugSpec()).join().structure();
        List<BlockPos> centres = new ArrayList<>();
        for (int i = 0; i < spots; i++) {
            centres.add(PlacementMath.worldBox(annex, ExpansionController.debugOrigin(),
                    ExpansionController.debugRotation()).getCenter());
            Main.run("key R");
            int next = (i + 1) % spots + 1;
            await("screen", s -> s.contains("Spot " + next + " of ") && s.contains("Ready to build"));
        }
        Main.run("use");
        Main.run("press escape");
        for (BlockPos c : centres) {
            Main.run("hold minecraft:chest");
            Main.run("use " + c.getX() + " " + (level().getHeight(Heightmap.Types.MOTION_BLOCKING, c.getX(), c.getZ()) - 1) + " " + c.getZ());
        }
        Main.run("tick 101");

        openHammer(house);
        Main.run("click Choose a spot");
        hud = await("screen", s -> s.contains("Cannot build here"));
        assertTrue(hud.contains("No room: every spot would") && hud.contains("replace containers."), hud);
        String out = Main.run("attack");
        assertTrue(out.contains(" - No room: every spot would replace containers."), out);
        Main.run("tick 3");
        assertTrue(registry().byId(house.id()).annexes().isEmpty());
    }

    /** The Mods tab lists the three fixture kinds; without their mods each says what it needs and offers no Install. */
    @Test
    void fixturePageListsKindsAndTheirMissingMods() throws Exception {
        HouseRegistry.House house = bootWithHouse();
        openHammer(house);
        assertTrue(Main.run("click Mods").contains("Screen open: FixtureScreen"));
        assertTrue(Main.run("screen").contains("Checking the house..."));
        String page = await("screen", s -> s.contains("Spell Stations"));
        assertTrue(page.contains("Storage Vault") && page.contains("Hephaestus Forge"), page);
        assertTrue(page.contains("Needs Storage vault (Tom's Simple Storage)"), page);
        assertTrue(page.contains("Needs Hephaestus Forge (Forbidden &"), page);
        assertTrue(page.contains("Needs Spell stations (Iron's Spells 'n"), page);
        assertFalse(page.contains("[Install]") || page.contains("[Move]"), page);
        assertTrue(Main.run("click Wing").contains("Screen open: ExpandScreen"));
    }
}
