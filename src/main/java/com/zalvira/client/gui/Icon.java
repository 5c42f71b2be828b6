/*
 * Each constant holds a 7 by 7 bitmap, written as seven rows of '#' and '.' joined by '|'. The
 * constructor splits it once, and draw fills one screen pixel for each '#' in the given colour.
 */
package com.zalvira.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/** Small pixel glyphs for icon buttons, 7 by 7 pixels, drawn with fills. */
public enum Icon {
    ROTATE_LEFT(".#.....|##.###.|.##...#|.#....#|......#|.#...#.|..###.."),
    ROTATE_RIGHT(".....#.|.###.##|#...##.|#....#.|#......|.#...#.|..###.."),
    MINUS(".......|.......|.......|.#####.|.......|.......|......."),
    PLUS(".......|...#...|...#...|.#####.|...#...|...#...|......."),
    RESET("..###.#|.#...##|#...###|#......|#.....#|.#...#.|..###.."),
    DOWN(".......|#.....#|##...##|.##.##.|..###..|...#...|......."),
    UP(".......|...#...|..###..|.##.##.|##...##|#.....#|......."),
    CLOSE("#.....#|.#...#.|..#.#..|...#...|..#.#..|.#...#.|#.....#");

    private final String[] rows;

    Icon(String rows) {
        this.rows = rows.split("\\|");
    }

    /** Draws the glyph centred on (cx, cy). */
    public void draw(GuiGraphics g, int cx, int cy, int argb) {
        // The offset of 3 puts the middle column and row (index 3 of 0 to 6) on (cx, cy), so cx =
        // 10 draws columns 7 to 13.
        int x0 = cx - 3, y0 = cy - 3;
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                if (rows[r].charAt(c) == '#') g.fill(x0 + c, y0 + r, x0 + c + 1, y0 + r + 1, argb);
            }
        }
    }
}
