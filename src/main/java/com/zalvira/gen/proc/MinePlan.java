/*
 * Bundles the result of a mine build: the ordered block operations, chest slots, top and bottom
 * heights, and a bounding box that the constructor derives from the operations. Callers read the
 * ops and the box to stamp or size a blueprint.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.Dir;

import java.util.List;

/** A built mine: its block operations, chest slots, depth and bounding box. */
public final class MinePlan {
  public enum Kind { SHELL, CARVE, PLACE }
  public record Op(int x, int y, int z, BS state, Kind kind) {}

  /** A chest position with its facing and the direction of its paired half. */
  public record ChestSlot(int x, int y, int z, Dir facing, Dir pair) {}

  public final MineSpec spec;
  public final List<Op> ops;
  public final List<ChestSlot> chestSlots;
  public final int bottomY;
  public final int topY;
  public final int depth;
  public final int minX;
  public final int minY;
  public final int minZ;
  public final int maxX;
  public final int maxY;
  public final int maxZ;

  /**
   * Depth and bounds are computed once here; with no ops the minimums stay at Integer.MAX_VALUE
   * and the maximums at Integer.MIN_VALUE.
   */
  MinePlan(MineSpec spec, List<Op> ops, List<ChestSlot> chestSlots, int bottomY, int topY) {
    this.spec = spec;
    this.ops = ops;
    this.chestSlots = chestSlots;
    this.bottomY = bottomY;
    this.topY = topY;
    // For example, topY 60 and bottomY 40 give a depth of 20.
    this.depth = topY - bottomY;
    int ax = Integer.MAX_VALUE;
    int ay = Integer.MAX_VALUE;
    int az = Integer.MAX_VALUE;
    int bx = Integer.MIN_VALUE;
    int by = Integer.MIN_VALUE;
    int bz = Integer.MIN_VALUE;
    for (Op o : ops) {
      ax = Math.min(ax, o.x);
      ay = Math.min(ay, o.y);
      az = Math.min(az, o.z);
      bx = Math.max(bx, o.x);
      by = Math.max(by, o.y);
      bz = Math.max(bz, o.z);
    }
    this.minX = ax;
    this.minY = ay;
    this.minZ = az;
    this.maxX = bx;
    this.maxY = by;
    this.maxZ = bz;
  }

  /**
   * Counts by a linear scan of the ops on each call.
   */
  public int count(Kind kind) {
    int n = 0;
    for (Op o : ops) {
      if (o.kind == kind) n++;
    }
    return n;
  }
}
