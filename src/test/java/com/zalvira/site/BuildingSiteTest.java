package com.zalvira.site;

import com.zalvira.expansion.HouseRegistry;
import com.zalvira.placement.PlacementFlowTest;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvira.placement.PlacementFlowTest.await;
import static org.junit.jupiter.api.Assertions.*;

/** Blueprint mode from the console start: the catalogue sets out a building site, and its screen works it. */
class BuildingSiteTest {

    @TempDir
    Path dir;

    /** Places a cottage in blueprint mode as a survival player and opens its site; returns the site's position. */
    private BlockPos setOutAndOpen() throws Exception {
        PlacementFlowTest.boot(dir, "buildMode = \"BLUEPRINT\"\nmaterialMultiplier = 0.01", "survival");
        Main.run("hold zalvira:prefab_catalogue");
        Main.run("use");
        assertTrue(PlacementFlowTest.aim().contains("Materials to deliver:"));
        Main.run("attack");
        await("", s -> s.contains("is set out. Bring the materials to it."));
        HouseRegistry.Site site = HouseRegistry.get(Main.server().overworld()).sites().get(0);
        BlockPos p = site.pos();
        assertTrue(siteAt(p));
        Main.run("tp " + (p.getX() + 0.5) + " " + p.getY() + " " + (p.getZ() - 3.5));
        assertTrue(Main.run("use " + at(p)).contains("Screen open: BuildingSiteScreen"));
        String screen = await("screen", s -> s.contains("0% delivered"));
        assertTrue(screen.contains("Wood") && screen.contains("0 / "), screen);
        return p;
    }

    private static String at(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    private static boolean siteAt(BlockPos p) {
        return Main.run("block " + at(p)).contains("zalvira:building_site");
    }

    /** Enough of every family for the cottage's bill at the test's material multiplier. */
    private static void giveTheBill() throws InterruptedException {
        for (String item : new String[] {"oak_planks 64", "cobblestone 64", "glass 8", "white_wool 8", "iron_bars 8",
                "lantern 8", "poppy 32", "chest 8"}) Main.run("give minecraft:" + item);
        assertTrue(await("screen", s -> s.contains("+64")).contains("button [Deliver]"));
    }

    /** Delivering the whole bill builds the house; the site leaves quietly and the materials are gone. */
    @Test
    void deliveringTheBillBuildsTheHouse() throws Exception {
        BlockPos p = setOutAndOpen();
        giveTheBill();

        Main.run("click Deliver");
        String out = await("", s -> s.contains("Delivered:"));
        assertTrue(out.contains("Wood") && out.contains("Building "), out);
        await("", s -> s.contains("has been built!"));
        assertFalse(siteAt(p));
        assertTrue(HouseRegistry.get(Main.server().overworld()).sites().isEmpty());
        assertEquals(1, HouseRegistry.get(Main.server().overworld()).houses().size());
        assertTrue(Main.server().overworld().entities().stream().noneMatch(e -> e instanceof ItemEntity));
        int planks = PlacementFlowTest.count(Main.run("inventory"), "minecraft:oak_planks");
        assertTrue(planks > 0 && planks < 64, "planks left: " + planks);
    }

    /** A full site whose ground got a chest cannot start: it stands again with its deliveries, and Build starts it once the chest is gone. */
    @Test
    void aBlockedSiteWaitsForBuild() throws Exception {
        BlockPos p = setOutAndOpen();
        BlockPos chest = p.offset(2, 0, 0);
        Main.run("click Close");
        Main.run("hold minecraft:chest");
        Main.run("use " + at(chest.below()));
        assertEquals(Blocks.CHEST, Main.server().overworld().getBlockState(chest).getBlock());
        Main.run("use " + at(p));
        giveTheBill();

        Main.run("click Deliver");
        String out = await("", s -> s.contains("could not be set out here"));
        assertTrue(out.contains("in the way"), out);
        assertTrue(siteAt(p));
        String screen = await("screen", s -> s.contains("100% delivered"));
        assertTrue(screen.contains("button [Build]"), screen);

        Main.run("break " + at(chest));
        Main.run("click Build");
        await("", s -> s.contains("has been built!"));
        assertFalse(siteAt(p));
        assertEquals(1, HouseRegistry.get(Main.server().overworld()).houses().size());
    }

    /** Part of the bill builds nothing; Remove waits until it is taken back, then the ground is as it was. */
    @Test
    void takenBackSiteIsRemoved() throws Exception {
        BlockPos p = setOutAndOpen();
        Main.run("give minecraft:oak_planks 5");
        Main.run("tick");
        Main.run("click Deliver");
        String screen = await("screen", s -> s.contains("5 / "));
        assertTrue(screen.lines().anyMatch(l -> l.contains("button [Remove]") && l.endsWith("(inactive)")), screen);
        assertTrue(siteAt(p));

        Main.run("click Take back");
        await("", s -> s.contains("Took back 5 items. The site is empty."));
        assertTrue(Main.run("inventory").contains("5 minecraft:oak_planks"));
        await("screen", s -> s.lines().anyMatch(l -> l.contains("button [Remove]") && !l.endsWith("(inactive)")));
        Main.run("click Remove");
        await("", s -> s.contains("Removed the building site"));
        assertEquals(Blocks.AIR, Main.server().overworld().getBlockState(p).getBlock());
        assertTrue(HouseRegistry.get(Main.server().overworld()).sites().isEmpty());
        assertTrue(Main.server().overworld().entities().stream().noneMatch(e -> e instanceof ItemEntity));
    }

    /** Breaking a site drops what was delivered to it and frees the land. */
    @Test
    void breakingTheSiteGivesTheDeliveriesBack() throws Exception {
        BlockPos p = setOutAndOpen();
        Main.run("give minecraft:cobblestone 7");
        Main.run("tick");
        Main.run("click Deliver");
        await("screen", s -> s.contains("7 / "));
        assertFalse(Main.run("inventory").contains("cobblestone"));

        String out = Main.run("break " + at(p));
        assertTrue(out.contains("Dropped 7 minecraft:cobblestone"), out);
        assertTrue(HouseRegistry.get(Main.server().overworld()).sites().isEmpty());
    }
}
