package com.zalvira.client.gui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The catalogue, the customiser, presets and the plan editor, run as a player runs them from the console. */
class ScreensTest {

    @TempDir
    Path dir;

    private static final Pattern LINE = Pattern.compile("^ +(tooltip +)?(\\d+),(\\d+) +(.*)$", Pattern.MULTILINE);

    private static String run(String line) {
        return Main.run(line);
    }

    /** Ticks and renders until the screen shows what is asked (generation runs off the client thread). */
    private static String until(String what, Predicate<String> shown) throws InterruptedException {
        String s = "";
        for (int i = 0; i < 600; i++) {
            run("tick");
            s = run("screen");
            if (shown.test(s)) return s;
            Thread.sleep(200);
        }
        return fail("never saw " + what + " on:\n" + s);
    }

    /** The text drawn at x, y, or null. */
    private static String at(String screen, int x, int y) {
        Matcher m = LINE.matcher(screen);
        while (m.find()) {
            if (m.group(1) == null && Integer.parseInt(m.group(2)) == x && Integer.parseInt(m.group(3)) == y) return m.group(4);
        }
        return null;
    }

    /** {x, y} of the last text drawn exactly so within the x range, or null. */
    private static int[] find(String screen, String text, int fromX, int toX) {
        int[] found = null;
        Matcher m = LINE.matcher(screen);
        while (m.find()) {
            int x = Integer.parseInt(m.group(2));
            if (m.group(1) == null && m.group(4).equals(text) && x >= fromX && x < toX) found = new int[] {x, Integer.parseInt(m.group(3))};
        }
        return found;
    }

    /** The value of an info-panel stat such as "Lot" or "Height". */
    private static String stat(String screen, String label) {
        int[] l = find(screen, label, 300, 430);
        assertNotNull(l, label + " not shown:\n" + screen);
        Matcher m = LINE.matcher(screen);
        while (m.find()) {
            if (m.group(1) == null && Integer.parseInt(m.group(3)) == l[1] && Integer.parseInt(m.group(2)) > l[0]) return m.group(4);
        }
        return fail("no value for " + label);
    }

    private static boolean ready(String screen) {
        return screen.contains("326,32   Ready");
    }

    /** Steps the catalogue with the arrow keys until the info panel names the entry. */
    private static void select(String name) {
        for (int i = 0; i < 25; i++) {
            if (name.equals(at(run("screen"), 293, 32))) return;
            run("press down");
        }
        fail(name + " is not in the catalogue");
    }

    /** Steps a settings row forward by clicking its right arrow. */
    private static void stepRow(String screen, String label) {
        int[] row = find(screen, label, 55, 100);
        assertNotNull(row, label + " row not shown:\n" + screen);
        assertEquals(">", at(screen, 159, row[1]), screen);
        run("click 161 " + (row[1] + 4));
    }

    /** The value shown on a settings row. */
    private static String rowValue(String screen, String label) {
        int[] row = find(screen, label, 55, 100);
        assertNotNull(row, label + " row not shown:\n" + screen);
        String value = null;
        Matcher m = LINE.matcher(screen);
        while (m.find()) {
            int x = Integer.parseInt(m.group(2));
            if (m.group(1) == null && Integer.parseInt(m.group(3)) == row[1] && x > 100 && x < 159 && !m.group(4).equals("<")) value = m.group(4);
        }
        return value;
    }

    /** The level name over the catalogue preview. */
    private static String level(String screen) {
        Matcher m = LINE.matcher(screen);
        while (m.find()) {
            int x = Integer.parseInt(m.group(2));
            if (m.group(1) == null && Integer.parseInt(m.group(3)) == 50 && x > 140 && x < 285) return m.group(4);
        }
        return null;
    }

    private static String field(String screen, int x, int y) {
        Matcher m = Pattern.compile("field \"([^\"]*)\" at " + x + "," + y + " ").matcher(screen);
        assertTrue(m.find(), screen);
        return m.group(1);
    }

    /** Boots, opens the catalogue, picks a generated style and opens Customise once its house is built. */
    private String customise(String name) throws Exception {
        Main.boot(dir.resolve("world"));
        run("key K");
        run("click Houses");
        select(name);
        assertTrue(run("press c").contains("Screen open: CustomiseScreen"));
        run("click Basics");
        return until("the first build", ScreensTest::ready);
    }

    private static Map<Path, FileTime> pictures(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return Map.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.toString().endsWith(".png")).collect(Collectors.toMap(p -> p, p -> {
                try {
                    return Files.getLastModifiedTime(p);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }

    private static String facing(String hud) {
        Matcher m = Pattern.compile("Facing (\\w+)").matcher(hud);
        assertTrue(m.find(), hud);
        return m.group(1);
    }

    @Test
    void catalogueBrowsesTurnsAndHandsTheHouseToPlacement() throws Exception {
        Main.boot(dir.resolve("world"));
        run("hold zalvira:prefab_catalogue");
        assertTrue(run("use").contains("Screen open: PrefabCatalogueScreen"));
        run("click Houses");
        select("Medieval Manor");
        String s = run("screen");
        // The five prefab houses head the list, by their names in the lang file.
        for (String card : List.of("Medieval", "Ranger", "Mountain", "Village", "Alchemist")) assertNotNull(find(s, card, 40, 50), s);

        // Mouse on a card, then the arrow keys, which wrap from the top to the last generated style.
        run("click Ranger");
        assertEquals("Forest Ranger Lodge", at(run("screen"), 293, 32));
        run("press up");
        run("press up");
        s = until("the generated Alpine Chalet", t -> "Alpine Chalet".equals(at(t, 293, 32)) && t.contains("Footprint"));

        // I and Page Up/Down switch to the inside and step through its levels.
        run("press i");
        until("the ground level", t -> "Ground floor".equals(level(t)));
        run("press page_up");
        assertNotEquals("Ground floor", level(run("screen")));
        run("press page_down");
        assertEquals("Ground floor", level(run("screen")));

        // Cards are captured once as PNG files under the game folder and read back after that.
        Path thumbs = Minecraft.getInstance().gameDirectory.toPath().resolve("zalvira").resolve("thumbnails");
        until("a thumbnail file", t -> {
            try {
                return !pictures(thumbs).isEmpty();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        Map<Path, FileTime> kept = pictures(thumbs);

        // Enter hands the house to placement; the HUD shows its facing, which R in the catalogue turns.
        assertTrue(run("press enter").contains("Screen closed"));
        String hud = run("screen");
        assertTrue(hud.contains("Placing") && hud.contains("Alpine Chalet"), hud);
        String before = facing(hud);
        assertTrue(run("key K").contains("Screen open: PrefabCatalogueScreen"));
        run("tick 5");
        run("press r");
        assertTrue(run("press enter").contains("Screen closed"));
        assertNotEquals(before, facing(run("screen")));
        for (Map.Entry<Path, FileTime> e : kept.entrySet()) assertEquals(e.getValue(), Files.getLastModifiedTime(e.getKey()), "rewritten: " + e.getKey());
    }

    @Test
    void cellarTurnedOffStaysOffWhenTheFloorsChange() throws Exception {
        Main.boot(dir.resolve("world"));
        run("key K");
        run("click Customise");
        run("click Basics");
        run("click 64 207");
        CustomiseScreen screen = (CustomiseScreen) Minecraft.getInstance().screen;
        assertTrue(screen.config.cellarRooms, "one storey gets cellar rooms");
        run("click Underground");
        run("click 90 77");
        assertFalse(screen.config.cellarRooms);
        run("click Basics");
        run("click 90 207");
        run("click 64 207");
        assertEquals(1, screen.config.floors);
        assertFalse(screen.config.cellarRooms);
    }

    @Test
    void customiseRowsRebuildTheHouseAndSurpriseRollsANewOne() throws Exception {
        String s = customise("Alpine Chalet");
        String lot = stat(s, "Lot");
        String width = rowValue(s, "Width");

        stepRow(s, "Size");
        assertNotEquals(width, rowValue(run("screen"), "Width"));
        s = until("the resized house", t -> ready(t) && !lot.equals(stat(t, "Lot")));

        String seed = field(s, 343, 149);
        run("click Surprise me");
        s = until("a surprise design", t -> ready(t) && !seed.equals(field(t, 343, 149)));

        // Ready is drawn as the build lands; the next tick makes Place clickable.
        run("tick");
        assertTrue(run("click Place").contains("Screen closed"));
        String hud = run("screen");
        assertTrue(hud.contains("Placing") && hud.contains("Alpine Chalet"), hud);
    }

    @Test
    void presetsSaveRenameLoadDeleteAndComeBackOnTheNextStart() throws Exception {
        String s = customise("Alpine Chalet");
        String seed = field(s, 343, 149);
        run("click Surprise me");
        s = until("a surprise design", t -> ready(t) && !seed.equals(field(t, 343, 149)));
        String lot = stat(s, "Lot"), surprise = field(s, 343, 149);

        run("click Presets");
        s = run("screen");
        assertTrue(s.contains("Presets (0/64)"), s);
        assertEquals("Alpine 1", field(s, 190, 50));
        run("click Save");
        s = run("screen");
        assertTrue(s.contains("Presets (1/64)") && s.contains("Saved preset"), s);
        Path file = dir.resolve("config").resolve("zalvira-presets.json");
        assertTrue(Files.readString(file).contains("\"name\": \"Alpine 1\""));

        // An empty name is refused; a typed one renames the row.
        run("click 200 58");
        for (int i = 0; i < 12; i++) run("press backspace");
        run("press enter");
        s = run("screen");
        assertTrue(s.contains("Type a name") && s.contains("Presets (1/64)"), s);
        run("type Hilltop");
        run("click Rename");
        assertTrue(run("screen").contains("Renamed Alpine"));
        String json = Files.readString(file);
        assertTrue(json.contains("\"name\": \"Hilltop\"") && !json.contains("Alpine 1"), json);

        // Loading brings the saved design back, even after the design was edited meanwhile.
        run("press escape");
        run("click 347 153");
        for (int i = 0; i < 16; i++) run("press backspace");
        run("type 123");
        assertEquals("123", field(run("screen"), 343, 149));
        run("click Presets");
        run("click Load");
        s = until("the loaded preset", t -> ready(t) && surprise.equals(field(t, 343, 149)));
        assertEquals(lot, stat(s, "Lot"));

        // The saved design code builds the same design through /prefabhouse design (forced: a
        // surprise may be too large for the flat spot in front of the player).
        Matcher code = Pattern.compile("\"design\": \"([^\"]+)\"").matcher(json);
        assertTrue(code.find(), json);
        String out = run("/prefabhouse design " + code.group(1) + " force");
        assertTrue(out.contains("Design code: " + code.group(1)) && out.contains("Placed Alpine Chalet"), out);

        // The next start reads the library back from the config folder.
        Process next = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), dir.resolve("world2").toString())
                .redirectErrorStream(true).start();
        next.getOutputStream().write("key K\nclick Customise\nclick Presets\nclick 297 78\nscreen\nquit\n".getBytes(StandardCharsets.UTF_8));
        next.getOutputStream().close();
        String text = new String(next.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(next.waitFor(120, TimeUnit.SECONDS));
        assertTrue(text.contains("Presets (1/64)") && text.contains("field \"Hilltop\""), text);

        // Delete asks once, then removes the row and the file entry.
        run("click Presets");
        run("click Delete");
        assertTrue(run("screen").contains("Sure?"));
        run("click 265 80");
        s = run("screen");
        assertTrue(s.contains("Presets (0/64)") && s.contains("Deleted preset"), s);
        assertFalse(Files.readString(file).contains("Hilltop"));
    }

    @Test
    void planEditorArrangesRoomsAndTheHouseFollows() throws Exception {
        String s = customise("Alpine Chalet");
        run("click Rooms");
        s = run("screen");
        assertEquals(">", at(s, 159, 47), s);
        run("click 161 51");
        s = run("screen");
        assertTrue(s.contains("+ Add room") && s.contains("Front"), s);

        // The room picker; Escape closes it before the screen.
        run("click + Add room");
        assertNotNull(find(run("screen"), "Trophy Room", 180, 310));
        assertFalse(run("press escape").contains("Screen"));
        s = run("screen");
        assertNull(find(s, "Trophy Room", 180, 310), s);
        assertTrue(s.contains("Screen CustomiseScreen"), s);

        run("click + Add room");
        run("click Trophy Room");
        s = run("screen");
        assertNotNull(find(s, "Trophy Room", 55, 100), s);
        stepRow(s, "Floor");
        assertEquals("Floor 1", rowValue(run("screen"), "Floor"));
        run("click Done");
        s = until("the planned house", ScreensTest::ready);
        String height = stat(s, "Height");

        // A new top floor in the plan gives a taller house.
        int[] plus = find(s, "+", 55, 180);
        run("click " + (plus[0] + 2) + " " + (plus[1] + 4));
        until("the house with one more floor", t -> ready(t) && !height.equals(stat(t, "Height")));

        assertTrue(run("press escape").contains("Screen open: PrefabCatalogueScreen"));
    }
}
