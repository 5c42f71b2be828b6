/*
 * Boots a world, opens the catalogue with K and then the customiser, clicks inside the seed field
 * to focus it, clears it and types mixed text to check that only the digits stay.
 */
package com.zalvira.client;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The customiser's seed field as the console types into it. */
class ClientScreensTest {

    @TempDir
    Path dir;

    @Test
    void seedFieldTakesDigitsOnly() throws Exception {
        Main.boot(dir.resolve("world"));
        Main.run("key K");
        assertTrue(Main.run("click Customise").contains("Screen open: CustomiseScreen"));
        String screen = Main.run("screen");
        int at = screen.indexOf("  field \"");
        assertTrue(at >= 0, screen);
        // The field's line reads like "at 343,149 ...", so splitting on spaces, commas, x and
        // newlines puts x and y first; adding 4 clicks inside the field.
        String[] where = screen.substring(screen.indexOf(" at ", at) + 4).split("[ ,x\n]");
        int x = Integer.parseInt(where[0]) + 4, y = Integer.parseInt(where[1]) + 4;
        Main.run("click " + x + " " + y);
        for (int i = 0; i < 16; i++) Main.run("press backspace");
        Main.run("type 12a3");
        assertTrue(Main.run("screen").contains("field \"123\""));
    }
}
