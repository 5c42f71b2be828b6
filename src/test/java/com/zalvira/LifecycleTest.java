package com.zalvira;

import com.zalvira.expansion.HouseRegistry;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvira.placement.PlacementFlowTest.await;
import static org.junit.jupiter.api.Assertions.*;

/**
 * What the listeners ZalviRa registers do when the console starts, ticks, saves and quits: houses
 * rising over ticks, the world folder written and read back, and the reload listener.
 */
class LifecycleTest {

    @TempDir
    Path dir;

    /** A world where the same house went up by ticking alone, to compare the others with. */
    @TempDir
    static Path shared;
    private static BoundingBox refBox;
    private static Map<BlockPos, BlockState> reference;

    private static HouseRegistry registry() {
        return HouseRegistry.get(Main.server().overworld());
    }

    /**
     * The player opens the catalogue, customises the manor, waits for it to be generated, picks
     * Place and left-clicks the ground: the generated house starts going up.
     */
    private static void startHouse() throws InterruptedException {
        assertTrue(Main.run("key K").contains("Screen open: PrefabCatalogueScreen"));
        assertTrue(Main.run("click Customise").contains("Screen open: CustomiseScreen"));
        await("screen", s -> s.contains("button [Place] at ") && !s.matches("(?s).*button \\[Place\\] at \\S+ \\S+ \\(inactive\\).*"));
        assertTrue(Main.run("click Place").contains("Screen closed"));
        Main.run("look 0 64 25");
        Main.run("tick 5");
        assertTrue(Main.run("attack").contains("Attack taken by a mod"));
        await("tick", s -> s.contains("Building Medieval Manor..."));
    }

    /** Ticks until the house stands and is recorded. */
    private static HouseRegistry.House finish() throws InterruptedException {
        await("tick 20", s -> !registry().houses().isEmpty());
        return registry().houses().get(0);
    }

    private static Map<BlockPos, BlockState> snapshot(BoundingBox b) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()))
            out.put(p.immutable(), Main.server().overworld().getBlockState(p));
        return out;
    }

    /** The house as it stands once built to the end by ticks, in a world of its own. */
    private static synchronized void reference() throws Exception {
        if (reference != null) return;
        Main.boot(shared.resolve("reference"));
        startHouse();
        refBox = finish().box();
        reference = snapshot(refBox);
        Main.run("quit");
    }

    /** Asserts the house in the running world is block for block the one built by ticks. */
    private static void assertComplete(HouseRegistry.House h) {
        assertEquals(refBox, h.box());
        Map<BlockPos, BlockState> now = snapshot(h.box());
        List<String> wrong = reference.entrySet().stream().filter(e -> now.get(e.getKey()) != e.getValue())
                .map(e -> e.getKey().toShortString() + ": " + now.get(e.getKey()) + " for " + e.getValue()).toList();
        assertEquals(List.of(), wrong.subList(0, Math.min(8, wrong.size())), wrong.size() + " blocks unlike the house built by ticks");
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t);
            }
        }
    }

    /** A house left half built by quit is finished while the server stops; after a restart it stands whole. */
    @Test
    void quitMidBuildFinishesTheHouseWhileStopping() throws Exception {
        reference();
        Path world = dir.resolve("world");
        Main.boot(world);
        startHouse();
        Main.run("tick 2");
        HouseRegistry before = registry();
        assertEquals(1, before.pending().size());
        assertTrue(before.houses().isEmpty());

        assertTrue(Main.run("quit").contains("Stopped the server"));
        assertTrue(before.pending().isEmpty(), "the build ended while the server stopped");
        assertEquals(1, before.houses().size());

        Main.boot(world);
        assertEquals(1, registry().houses().size(), "the house record was read back from the world folder");
        assertTrue(registry().pending().isEmpty());
        HouseRegistry.House house = registry().houses().get(0);
        assertComplete(house);
        // Undo is kept in memory only and dropped on stop: after a restart there is nothing to undo.
        Map<BlockPos, BlockState> standing = snapshot(house.box());
        assertTrue(Main.run("/prefabhouse undo").contains("There is nothing to undo."));
        Main.run("tick 20");
        assertEquals(standing, snapshot(house.box()));
    }

    /** A build cut short by a crash (the world folder as it was on disk) is finished on the next start. */
    @Test
    void pendingBuildFromACrashIsFinishedOnTheNextStart() throws Exception {
        reference();
        Main.boot(dir.resolve("world"));
        startHouse();
        Main.run("tick 2");
        assertEquals(1, registry().pending().size());
        Path crashed = dir.resolve("crashed");
        copy(dir.resolve("world"), crashed);

        Main.boot(crashed);
        assertTrue(registry().pending().isEmpty(), "the pending build was taken up");
        assertEquals(1, registry().houses().size());
        HouseRegistry.House house = registry().houses().get(0);
        assertComplete(house);
        // A build finished at start cannot be undone.
        assertTrue(Main.run("/prefabhouse undo").contains("There is nothing to undo."));
    }

    /** The house record written by save is read back on a start from that folder, so the hammer still knows the house. */
    @Test
    void savedHouseIsKnownToTheHammerAfterAStart() throws Exception {
        Main.boot(dir.resolve("world"));
        startHouse();
        HouseRegistry.House house = finish();
        assertTrue(Main.run("save").contains("Saved the game"));
        Path copy = dir.resolve("copy");
        copy(dir.resolve("world"), copy);

        Main.boot(copy);
        assertEquals(List.of(house.id()), registry().houses().stream().map(HouseRegistry.House::id).toList());
        Main.run("hold zalvira:builders_hammer");
        Main.run("use " + house.box().minX() + " " + house.box().minY() + " " + house.box().minZ());
        await("screen", s -> s.contains("Screen ExpandScreen"));
    }

    /** Past the undo window set in the world's server config, undo has nothing left to take down. */
    @Test
    void undoWindowRunsOutOverServerTicks() throws Exception {
        Path world = dir.resolve("world");
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/zalvira-server.toml"), "[placement]\nundoMinutes = 1\n");
        Main.boot(world);
        startHouse();
        String placed = await("tick 20", s -> !registry().houses().isEmpty());
        assertTrue(placed.contains("Use /prefabhouse undo within 1 minutes."), placed);
        HouseRegistry.House house = registry().houses().get(0);
        Map<BlockPos, BlockState> standing = snapshot(house.box());
        Main.run("tick 1201");
        assertTrue(Main.run("/prefabhouse undo").contains("There is nothing to undo."));
        Main.run("tick 20");
        assertEquals(standing, snapshot(house.box()));
    }

    /** /reload drops the cached templates, so a data pack's template is read after it and not before. */
    @Test
    void reloadReadsTemplatesAgain() throws Exception {
        Main.boot(dir.resolve("world"));
        assertTrue(Main.run("/prefabhouse list").contains("Medieval Manor  (~52 x 47)"));

        // A data pack that puts the alchemist's template in place of the manor's.
        Path pack = dir.resolve("pack");
        Path nbt = pack.resolve("data/zalvira/structure/medieval_manor.nbt");
        Files.createDirectories(nbt.getParent());
        try (InputStream in = LifecycleTest.class.getResourceAsStream("/data/zalvira/structure/dark_alchemist_house.nbt")) {
            Files.copy(in, nbt);
        }
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        try (URLClassLoader packs = new URLClassLoader(new URL[] {pack.toUri().toURL()}, old) {
            @Override public URL getResource(String name) {
                URL u = findResource(name);
                return u != null ? u : super.getResource(name);
            }
        }) {
            thread.setContextClassLoader(packs);
            assertTrue(Main.run("/prefabhouse list").contains("Medieval Manor  (~52 x 47)"), "cached until a reload");
            assertTrue(Main.run("/reload").contains("Reloading!"));
            assertTrue(Main.run("/prefabhouse list").contains("Medieval Manor  (~50 x 47)"));
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
