/*
 * Describes one mine entrance and derives its footprint from the size preset, type and rotation.
 * encode and decode convert it to and from a comma-separated string.
 */
package com.zalvira.gen.proc;

/** Style, type, size and placement of a mine entrance. */
public record MineSpec(
    StyleId style, Style.MineType type, HouseConfig.MineSize size, int x, int y, int z, int rot) {
  /**
   * A spiral uses a square shaft; other types use two lanes plus one centre column, so lane 2
   * gives width 5.
   */
  public int localW() {
    return type == Style.MineType.SPIRAL ? size.shaft : 2 * laneWidth() + 1;
  }

  public int localL() {
    return type == Style.MineType.SPIRAL ? size.shaft : runLength() + 2 * landingDepth();
  }

  /**
   * Odd rotations swap the axes: rot 1 with local sizes 5 by 12 gives templateW 12.
   */
  public int templateW() {
    return (rot & 1) == 0 ? localW() : localL();
  }

  public int templateL() {
    return (rot & 1) == 0 ? localL() : localW();
  }

  int laneWidth() {
    return size.lane;
  }

  int runLength() {
    return size.run;
  }

  int landingDepth() {
    return laneWidth();
  }

  public String encode() {
    return style.key + "," + type.name() + "," + size.name() + "," + x + "," + y + "," + z + "," + rot;
  }

  /**
   * Expects the seven fields in encode's order.
   */
  public static MineSpec decode(String s) {
    String[] p = s.split(",");
    return new MineSpec(StyleId.byKey(p[0]), Style.MineType.valueOf(p[1]), HouseConfig.MineSize.byName(p[2]),
        Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6]));
  }
}
