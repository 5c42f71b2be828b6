package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Blueprint;
import com.zalvira.gen.Dir;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mine entrance operations: stamping a mine plan into a blueprint, building a preview blueprint, and
 * fitting a mine footprint into a free rectangle of a house floor.
 */
public final class MineHeads {
  public static final int NOMINAL_GROUND = 64;
  public static final int NOMINAL_TARGET = -32;
  private static final int PROTECTED = 1000;

  private MineHeads() {}

  /** Builds the mine plan relative to the nominal ground and target heights. */
  public static MinePlan nominal(MineSpec spec, int groundY) {
    // The plan is built with the spec's height above ground shifted onto NOMINAL_GROUND, so a spec
    // 3 above a ground of 70 starts at 67; the depth target is always NOMINAL_TARGET.
    return MineBuilder.build(spec, NOMINAL_GROUND + (spec.y() - groundY), NOMINAL_TARGET, 0);
  }

  /**
   * Stamps a mine into a blueprint. Cells below y 2 are cleared instead of written, and the spec is
   * stored on the blueprint.
   */
  public static void apply(Blueprint bp, MineSpec spec) {
    MinePlan plan = nominal(spec, bp.groundY);
    for (MinePlan.Op o : plan.ops) {
      // Ops above the blueprint's top are dropped rather than written out of range.
      if (o.y() >= bp.sy) continue;
      // Layers 0 and 1 are never written; non-shell ops there erase whatever the blueprint already
      // holds, while shell ops leave those cells alone.
      if (o.y() < 2) {
        if (o.kind() != MinePlan.Kind.SHELL && bp.get(o.x(), o.y(), o.z()) != null) {
          bp.set(o.x(), o.y(), o.z(), (BS) null);
        }
        continue;
      }
      switch (o.kind()) {
        case CARVE -> bp.set(o.x(), o.y(), o.z(), BS.AIR);
        case PLACE -> {
          // Standing lights are not placed on layer 2.
          if (o.y() == 2 && standingLight(o.state())) continue;
          bp.set(o.x(), o.y(), o.z(), o.state());
        }
        case SHELL -> {
          // Shell blocks only fill empty cells between ground level and the mine's floor.
          if (o.y() > bp.groundY && o.y() < spec.y() && bp.isEmpty(o.x(), o.y(), o.z())) {
            bp.set(o.x(), o.y(), o.z(), o.state());
          }
        }
      }
    }
    // Stored last, after all ops are applied, so the blueprint records the spec that produced its
    // blocks.
    bp.mineSpec = spec.encode();
  }

  /**
   * Places a detached mine in a local blueprint sized to the plan's bounds. Only placed blocks are
   * written; the top and bottom levels are marked.
   */
  public static Blueprint previewBlueprint(MineSpec spec, int groundY) {
    // Same height shift as nominal, but with 2 as the last build argument instead of 0.
    MinePlan mp = MineBuilder.build(spec, NOMINAL_GROUND + (spec.y() - groundY), NOMINAL_TARGET, 2);
    int sx = mp.maxX - mp.minX + 1, sy = mp.maxY - mp.minY + 1, sz = mp.maxZ - mp.minZ + 1;
    // The ground level is placed at the spec's floor height measured from the plan's lowest op.
    Blueprint bp = new Blueprint("mine", sx, sy, sz, spec.y() - mp.minY);
    for (MinePlan.Op o : mp.ops) {
      if (o.kind() == MinePlan.Kind.PLACE)
        bp.set(o.x() - mp.minX, o.y() - mp.minY, o.z() - mp.minZ, o.state());
    }
    // Level bounds are shifted by minY into local coordinates; the top level spans four layers and
    // the bottom one spans the chamber height.
    bp.level("mine_top", mp.topY - mp.minY, mp.topY - mp.minY + 3);
    bp.level(
        "mine_bottom",
        mp.bottomY - mp.minY,
        mp.bottomY - mp.minY + spec.size().chamberH);
    return bp;
  }

  /** True for non-hanging lanterns and for torches that are not wall torches. */
  static boolean standingLight(BS s) {
    String id = s.id();
    return (id.contains("lantern") && !"true".equals(s.get("hanging")))
        || (id.contains("torch") && !id.contains("wall"));
  }

  // =========================================================================================
  //  Candidate fitter
  // =========================================================================================

  /**
   * Tries every rotation and position inside the rectangle and returns the lowest-scoring spec whose
   * footprint avoids furniture, does not cover an entry cell and keeps the remaining walkable cells
   * connected. Returns null when nothing fits.
   */
  public static MineSpec fit(
      Blueprint bp,
      StyleId style,
      HouseConfig.MineSize size,
      int x1,
      int z1,
      int x2,
      int z2,
      int floorY,
      int height) {
    // Cells with a full floor block get a clear cost, and only those can hold the footprint; walk
    // holds the cells a player can stand in.
    Style st = Styles.get(style);
    Set<Long> walk = new HashSet<>();
    Map<Long, Integer> cost = new HashMap<>();
    for (int x = x1; x <= x2; x++) {
      for (int z = z1; z <= z2; z++) {
        int c = clearCost(bp, x, floorY, z, height);
        if (c >= 0) cost.put(key(x, z), c);
        // A cell counts as walkable when nothing stands on it, or when its clutter is removable
        // and the block just above the floor lets a player through.
        if (c == 0 || (passable(bp, x, floorY + 1, z) && c > 0 && c < PROTECTED)) {
          walk.add(key(x, z));
        }
      }
    }
    List<Long> entries = new ArrayList<>();
    // An entry is a walkable cell on the rectangle's edge whose outside neighbour is passable at
    // foot height and empty at head height.
    for (int x = x1; x <= x2; x++) {
      for (int z = z1; z <= z2; z++) {
        if (!walk.contains(key(x, z))) continue;
        for (Dir d : Dir.values()) {
          int ox = x + d.dx, oz = z + d.dz;
          if (ox < x1 || ox > x2 || oz < z1 || oz > z2) {
            if (passable(bp, ox, floorY + 1, oz) && bp.isEmpty(ox, floorY + 2, oz))
              entries.add(key(x, z));
          }
        }
      }
    }
    MineSpec best = null;
    int bestScore = Integer.MAX_VALUE;
    for (int rot = 0; rot < 4; rot++) {
      MineSpec probe = new MineSpec(style, st.mineType, size, 0, floorY, 0, rot);
      int tw = probe.templateW(), tl = probe.templateL();
      // Positions start one cell inside x1 and z1 and end with the far edge short of x2 and z2, so
      // the footprint never touches the rectangle's border.
      for (int fx = x1 + 1; fx + tw <= x2; fx++) {
        for (int fz = z1 + 1; fz + tl <= z2; fz++) {
          MineSpec spec = new MineSpec(style, st.mineType, size, fx, floorY, fz, rot);
          Set<Long> blocked = new HashSet<>();
          for (int x = fx; x < fx + tw; x++)
            for (int z = fz; z < fz + tl; z++) blocked.add(key(x, z));
          // Railing cells also need clearing, so they are costed and blocked like the footprint.
          for (int[] c : MineBuilder.railingCells(spec)) blocked.add(key(c[0], c[1]));
          int cleared = 0;
          for (Long k0 : blocked) {
            long k = k0;
            Integer c = cost.get(k);
            // A cell with no floor, or holding furniture, rules out this position.
            if (c == null || c >= PROTECTED) {
              cleared = -1;
              break;
            }
            cleared += c;
          }
          if (cleared < 0) continue;
          boolean entryBlocked = false;
          for (Long e : entries) entryBlocked |= blocked.contains(e);
          if (entryBlocked) continue;
          // Landing cells come from the candidate spec, so the reachability check starts beside
          // that rotation's landing.
          if (!stillConnected(walk, blocked, MineBuilder.landingCells(spec))) continue;
          int wallGap = Math.min(Math.min(fx - x1, x2 - (fx + tw - 1)), Math.min(fz - z1, z2 - (fz + tl - 1)));
          // Lower is better. Clearing cost weighs most and closeness to a wall is preferred;
          // centring along x adds only a quarter cell per cell of offset. Ties keep the first
          // candidate found, which is the lower rotation and then the lower x and z.
          int score = cleared * 4 + wallGap * 3 + Math.abs((fx + tw / 2) - (x1 + x2) / 2) / 4;
          if (score < bestScore) {
            bestScore = score;
            best = spec;
          }
        }
      }
    }
    return best;
  }

  /** Clears non-hanging blocks above the mine footprint and railing cells up to the given height. */
  public static void clearFor(Blueprint bp, MineSpec spec, int height) {
    List<int[]> cells = new ArrayList<>(MineBuilder.railingCells(spec));
    for (int x = spec.x(); x < spec.x() + spec.templateW(); x++)
      for (int z = spec.z(); z < spec.z() + spec.templateL(); z++) cells.add(new int[] {x, z});
    for (int[] c : cells) {
      // Clearing covers the block above the floor up to height blocks; hanging blocks and chains
      // stay.
      for (int y = spec.y() + 1; y <= spec.y() + height; y++) {
        BS b = bp.get(c[0], y, c[1]);
        if (b != null && !b.isAir() && !hangs(b)) bp.set(c[0], y, c[1], BS.AIR);
      }
    }
  }

  private static final String[] FURNITURE = {"chest", "barrel", "furnace", "smoker", "crafting", "table",
      "anvil", "grindstone", "stonecutter", "brewing", "cauldron", "bed", "door", "hopper", "shulker",
      "lectern", "loom", "composter", "bell", "spawner", "enchanting", "ladder", "stairs", "slab",
      "trapdoor", "sign", "banner"};

  /**
   * Returns -1 when the floor is missing or not full, PROTECTED when furniture stands above it, or
   * else 25 per rail and 2 per other block.
   */
  private static int clearCost(Blueprint bp, int x, int floorY, int z, int height) {
    BS floor = bp.get(x, floorY, z);
    if (floor == null || !BlockInfo.isFull(floor)) return -1;
    int c = 0;
    // At least three layers are checked, whatever the given height.
    for (int y = floorY + 1; y <= floorY + Math.max(3, height); y++) {
      BS b = bp.get(x, y, z);
      if (b == null || b.isAir()) continue;
      // Hanging blocks above standing height do not count as occupying the cell.
      if (y > floorY + 3 && hangs(b)) continue;
      String id = b.id();
      // Matching is by substring, so any id containing a listed word, such as "stairs" or "door",
      // counts as furniture.
      for (String f : FURNITURE) if (id.contains(f)) return PROTECTED;
      c += id.contains("rail") ? 25 : 2;
    }
    return c;
  }

  private static boolean hangs(BS b) {
    return "true".equals(b.get("hanging")) || b.id().contains("chain");
  }

  // Cells treated as walkable: empty, air, rails, carpets, doors, stairs and pressure plates.
  private static boolean passable(Blueprint bp, int x, int y, int z) {
    BS b = bp.get(x, y, z);
    return b == null
        || b.isAir()
        || b.id().contains("rail")
        || b.id().contains("carpet")
        || b.id().contains("door")
        || b.id().contains("stairs")
        || b.id().contains("pressure_plate");
  }

  /** True if the walkable cells left after removing the blocked ones are non-empty, reachable from a
   *  cell next to the landing, and form a single connected region. */
  private static boolean stillConnected(Set<Long> walk, Set<Long> blocked, List<int[]> landing) {
    Set<Long> rest = new HashSet<>(walk);
    rest.removeAll(blocked);
    if (rest.isEmpty()) return false;
    Long start = null;
    // The last matching neighbour found becomes the start; any one works because every remaining
    // cell must be reached.
    for (int[] c : landing)
      for (Dir d : Dir.values()) {
        long k = key(c[0] + d.dx, c[1] + d.dz);
        if (rest.contains(k)) start = k;
      }
    if (start == null) return false;
    Set<Long> seen = new HashSet<>();
    ArrayDeque<Long> q = new ArrayDeque<>();
    q.add(start);
    seen.add(start);
    while (!q.isEmpty()) {
      long cur = q.poll();
      int x = (int) (cur >> 32), z = (int) cur;
      for (Dir d : Dir.values()) {
        long k = key(x + d.dx, z + d.dz);
        if (rest.contains(k) && seen.add(k)) q.add(k);
      }
    }
    // The walkable area counts as connected only when the search from the landing reaches every
    // remaining cell.
    return seen.size() == rest.size();
  }

  private static long key(int x, int z) {
    // x goes in the high 32 bits and z in the low 32 bits; masking z keeps a negative z from
    // filling the high bits, so (1, -1) and (0, -1) stay distinct.
    return ((long) x << 32) | (z & 0xffffffffL);
  }
}
