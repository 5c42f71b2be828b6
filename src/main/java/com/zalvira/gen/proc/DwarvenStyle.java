/*
 * Builds a dwarven-style house: a central hall, optional side wings, stepped flat-roofed front
 * ranges, a stone portal in place of the porch roof, and a paved front terrace. When rockFace()
 * holds, it also heaps a layered rock hill around and behind the house. massing() sets the blocks
 * and porch. planExterior() drops ground-floor openings that the hill would cover. buildRockFace()
 * records each filled column in rock, which rockCells() exposes and decorate() uses to wall up
 * windows that face the rock.
 */
package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Dir;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

final class DwarvenStyle extends ProcHouse {

  /**
   * Column keys (xz) filled by buildRockFace; buryWindows treats a neighbour as rock only if its
   * column is listed here.
   */
  private final Set<Long> rock = new HashSet<>();
  // Sentinel for "no roof above this column" and "not yet reached" distances.
  private static final int NO_ROOF = Integer.MAX_VALUE / 4;

  @Override protected void massing() {
    int pd = porchDepth();
    int front = frontZ();
    // Stepped layouts need W >= 52 and D >= 38, and then wings need W >= 60. For example, W=46 and
    // D=36 give no steps, wings on both sides unless offset(), and a forecourt.
    boolean stepped = W >= 52 && D >= 38;
    boolean wings = stepped ? W >= 60 : W >= 34;
    boolean both = wings && (stepped || W >= 44) && !offset();
    boolean forecourt = both && !stepped && D >= 34;

    // Side wing width is about a quarter of W, kept in 9..13 and forced odd; W=44 with rnd -1
    // gives 10, which becomes 11.
    int sw = clamp(W / 4 + rnd(-1, 1), 9, 13);
    if (sw % 2 == 0) sw++;
    boolean forgeWest = chance(0.5);

    // With both sides false, the forgeWest coin picks the single wing side.
    boolean west = wings && (both || forgeWest);
    boolean east = wings && (both || !forgeWest);

    int rd = stepped ? rnd(9, 11) : 0;
    int ahead = Math.max(pd, rd);
    int proj = forecourt ? rnd(5, 7) : (wings && !stepped ? rnd(0, 2) : 0);
    int md = clamp(D - ahead - proj - rnd(1, 3), minDepth(), 19);
    md = Math.min(md, D - ahead - proj);
    int mz2 = front - ahead - proj;
    int mz1 = mz2 - md + 1;

    // Separate random stream so the east side can differ from the west one.
    Random rng = (both || stepped) && edition2() ? stream(12) : null;
    // Steps of 2 between the odd bounds 9 and 13 keep the east width odd like sw.
    int swE = rng != null ? clamp(sw + 2 * rnd(rng, -1, 1), 9, 13) : sw;
    int mx1 = x0 + (west ? sw - 1 : 0);
    int mx2 = x0 + W - 1 - (east ? swE - 1 : 0);
    // Hall too narrow between the wings: drop them and use the full width.
    if (mx2 - mx1 + 1 < bayW + 12) {
      east = west = false;
      mx1 = x0;
      mx2 = x0 + W - 1;
      proj = 0;
      mz2 = front - ahead;
      mz1 = mz2 - md + 1;
    }

    main = addBlock("hall", new Rect(mx1, mz1, mx2, mz2), true, F);
    main.bay = Wing.BayPos.CENTER;

    int low = F >= 4 ? 2 : 1;
    int wingFloors = stepped ? low : (forecourt ? Math.min(F, 2) : Math.max(1, Math.min(F - 1, 2)));
    // How far the wings reach behind the hall, never past z0.
    int back = Math.max(0, Math.min(rnd(0, 2), mz1 - z0));
    if (west) addBlock("west_wing", new Rect(x0, mz1 - back, x0 + sw - 1, mz2 + proj), false, wingFloors)
        .corridor = Wing.CorridorMode.FAR;
    // The east wing may reach up to 6 back and lose one floor, both drawn from the separate
    // stream.
    int backE = rng != null ? Math.max(0, Math.min(rnd(rng, 0, 6), mz1 - z0)) : back;
    int floorsE = rng != null && wingFloors > 1 && rng.nextBoolean() ? wingFloors - 1 : wingFloors;
    if (east) addBlock("east_wing", new Rect(x0 + W - swE, mz1 - backE, x0 + W - 1, mz2 + proj), false, floorsE)
        .corridor = Wing.CorridorMode.NEAR;

    // bays holds the x range of the central bay; ranges stop 2 short of it and the porch extends 1
    // beyond it.
    int[] bays = bayRange(main);
    if (stepped) {
      // With offset() only the forge side gets a front range.
      if (!offset() || forgeWest) {
        frontRange("west_range", new Rect(mx1, mz2, bays[0] - 2, mz2 + rd), low);
      }
      int rdE = rng != null ? Math.max(6, rd - rnd(rng, 0, 4)) : rd;
      if (!offset() || !forgeWest) {
        frontRange("east_range", new Rect(bays[1] + 2, mz2, mx2, mz2 + rdE), low);
      }
    }

    if (pd > 0) {
      // Porch depth is the larger of pd and rd, so it is at least as deep as the west range.
      porch = new Rect(bays[0] - 1, mz2 + 1, bays[1] + 1, mz2 + Math.max(pd, rd));
      porchOnBay = true;
      porchMargin = 1;
    }
  }

  private void frontRange(String name, Rect r, int floors) {
    // Ranges narrower than 9 cells are skipped.
    if (r.w() < 9) return;
    Wing w = addBlock(name, r, true, floors);
    w.corridor = Wing.CorridorMode.NEAR;
    w.roof = Style.RoofKind.FLAT;
    w.overhang = 0;
  }

  @Override protected void planExterior() {
    super.planExterior();
    if (!rockFace()) return;
    // One row inside the hall front; buildRockFace and cuttings use the same line, so openings on
    // the front face stay usable.
    int front = main.r.z2() - 1;
    // Ground-floor exterior openings that would end up inside the rock are removed.
    for (Region.Opening o : new ArrayList<>(openings)) {
      // Only ground-floor openings with one wing side (b null) are outward-facing.
      if (o.b() != null || o.a() == null || o.a().floor != 0) continue;
      if (o.dir() == Dir.SOUTH && o.z() > front) continue;
      openings.remove(o);
      o.a().openings.remove(o);
      // Door entries match on x, z and direction ordinal (index 3).
      exteriorDoors.removeIf(d -> d[0] == o.x() && d[1] == o.z() && d[3] == o.dir().ordinal());
    }
  }

  @Override protected Set<Long> rockCells() { return rock; }

  private boolean rockFace() {
    // A rock face needs no annex and at least 3 cells of back grounds.
    return cfg.rockFace && annex == null && cfg.grounds.back >= 3;
  }

  @Override protected void porchAndBalcony() {
    super.porchAndBalcony();
    if (porch != null && !balconyBuilt) portal();
  }

  private void portal() {
    Rect p = porch;
    // Top of the ground storey; the portal walls stop just below it.
    int roofY = baseY + FH - 1;
    int cx = frontDoorX(p.cx());
    // Clear the regular porch roof and posts before building the stone portal.
    for (int x = p.x1() - 1; x <= p.x2() + 1; x++) {
      for (int z = p.z1() - 1; z <= p.z2() + 1; z++) {
        int from = baseY + 1;
        // Clearing starts above any wing covering the cell, so wing roofs are kept.
        for (Wing w : wings) if (!w.underground && w.covers(x, z)) from = Math.max(from, topY(w) + 2);
        for (int y = from; y <= roofY + p.d() / 2 + 2; y++) {
          BS c = bp.get(x, y, z);
          // Cells in roofCells are kept; only porch materials are removed.
          if (c == null || c.isAir() || roofCells.contains(xyz(x, y, z))) continue;
          String id = c.id();
          if (id.equals(st.roofMat + "_stairs") || id.equals(st.roofMat + "_slab")
              || id.equals(st.fence) || id.equals(st.post) || id.equals(st.trimBlock)
              || id.equals(st.beam)) set(x, y, z, BS.AIR);
        }
      }
    }
    String stone = st.wallGround;
    for (int x = p.x1(); x <= p.x2(); x++) {
      for (int z = p.z1(); z <= p.z2(); z++) {
        boolean side = x == p.x1() || x == p.x2(), face = z == p.z2();
        for (int y = baseY + 1; y < roofY; y++) {
          if (side) set(x, y, z, stone);
          else if (face) {
            // The doorway is 3 wide and 2 tall with one extra centre cell above; cx=10 opens x
            // 9..11 up to baseY+2 and x=10 at baseY+3, with upside-down stairs at 9 and 11 forming
            // the arch.
            boolean door = Math.abs(x - cx) <= 1 && y <= baseY + 2
                || x == cx && y == baseY + 3;
            if (!door) set(x, y, z, stone);
          }
        }
        set(x, roofY, z, face ? BS.of(st.accent) : BS.of(st.trimBlock));
      }
    }
    set(cx - 1, baseY + 3, p.z2(), stairs(st.trim, Dir.WEST, true));
    set(cx + 1, baseY + 3, p.z2(), stairs(st.trim, Dir.EAST, true));
    // Stepped gable on the portal front.
    int half = (p.w() - 1) / 2;
    for (int k = 1; k <= half; k++) {
      int y = roofY + k;
      for (int x = p.x1() + k; x <= p.x2() - k; x++) set(x, y, p.z2(), stone);
      set(p.x1() + k - 1, y, p.z2(), stairs(st.trim, Dir.EAST, false));
      set(p.x2() - k + 1, y, p.z2(), stairs(st.trim, Dir.WEST, false));
    }
    // The final single-cell peak is chiseled deepslate, and when half >= 3 an accent block sits
    // mid-height.
    for (int x = p.x1() + half; x <= p.x2() - half; x++) {
      set(x, roofY + half + 1, p.z2(), "chiseled_deepslate");
      if (half >= 3) set(x, roofY + half / 2 + 1, p.z2(), st.accent);
    }
    // The row in front of the portal is marked built so grounds leave it alone.
    for (int x = p.x1(); x <= p.x2(); x++) builtGround.add(xz(x, p.z2() + 1));
  }

  @Override protected void decorate() {
    buttresses(4, "deepslate_bricks");
    // Skipped when no rock face was built.
    if (!rock.isEmpty()) buryWindows();
  }

  @Override protected void beforeGrounds() {
    terrace();
    if (rockFace()) buildRockFace();
  }

  private void terrace() {
    // Needs at least 6 cells of front grounds; the terrace ends 2 past the porch or hall, but
    // never within 4 of LZ.
    if (cfg.grounds.front < 6) return;
    int z1 = main.r.z2() + 1;
    int z2 = Math.min(LZ - 4, (porch != null ? porch.z2() : main.r.z2()) + 2);
    int x1 = main.r.x1(), x2 = main.r.x2();
    int cx = frontDoorX(main.r.cx());
    for (int x = x1; x <= x2; x++) {
      for (int z = z1; z <= z2; z++) {
        if (insideOtherWing(null, x, z)) continue;
        if (porch != null && porch.contains(x, z)) continue;
        // Three-wide steps in line with the front door on the terrace's front row.
        boolean steps = z == z2 && Math.abs(x - cx) <= 1;
        set(x, G, z, st.foundation);
        BS above = bp.get(x, G + 1, z);
        if (above == null || above.isAir() || BlockInfo.isStairs(above))
          set(x, G + 1, z, steps ? stairs(st.trim, Dir.NORTH, false)
              : BS.of((x + z) % 2 == 0 ? st.path1 : st.trimBlock));
        // A wall block goes on the side and front edges, with a 5-wide gap centred on the door.
        boolean edge = (x == x1 || x == x2 || z == z2) && Math.abs(x - cx) > 2;
        if (edge && bp.isEmpty(x, G + 2, z)) set(x, G + 2, z, st.wallBlock);
        builtGround.add(xz(x, z));
      }
    }
  }

  private void buildRockFace() {
    int n = LX * LZ;
    boolean[] house = new boolean[n];
    int[] top = new int[n];
    for (Wing w : wings) {
      if (w.underground) continue;
      int t = topY(w);
      for (int x = Math.max(0, w.r.x1()); x <= Math.min(LX - 1, w.r.x2()); x++)
        for (int z = Math.max(0, w.r.z1()); z <= Math.min(LZ - 1, w.r.z2()); z++) {
          if (!w.covers(x, z)) continue;
          int i = z * LX + x;
          // Where wings overlap, the lowest wing top is kept.
          top[i] = house[i] ? Math.min(top[i], t) : t;
          house[i] = true;
        }
    }
    int front = main.r.z2() - 1;
    boolean[] cut = cuttings(front);
    // wallDist is the distance to the house, and spread fills top with the nearest house top.
    int[] wallDist = spread(house, top);
    int[] cutDist = spread(cut, null);

    // Hill height per column: rises towards the back, falls off at the lot edges and door cuttings.
    int crest = topY(main) + 3;
    int[] hill = new int[n];
    int[] roof = new int[n];
    int[] height = new int[n];
    for (int x = 1; x < LX - 1; x++) for (int z = 1; z <= Math.min(front, LZ - 2); z++) {
      int i = z * LX + x;
      if (house[i] || cut[i]) continue;
      // The hill rises 2 per row back from the front, up to crest, and drops 2 per cell towards
      // lot edges and door cuttings. With G=64 and front-z=2, h=69.
      int h = Math.min(G + 1 + 2 * (front - z), crest);
      h = Math.min(h, G + 2 * Math.min(Math.min(x, LX - 1 - x), z) - 1);
      h = Math.min(h, G + 2 * cutDist[i] - 1);
      roof[i] = roofBelow(x, z);
      if (roof[i] == NO_ROOF && wallDist[i] <= 2) h = Math.min(h, top[i] - 1);
      // A coarse 3x3-block hash lowers some patches by 2 without changing parity.
      h -= 2 * (int) (mix(cfg.seed, x / 3 * 4099 + z / 3) & 1);
      // Forces h - G to be odd: 70 with G=64 becomes 69.
      hill[i] = h - ((h - G + 1) & 1);
    }
    // Under overhanging roofs, fill up to the surrounding hill but stay below the roof.
    for (int x = 1; x < LX - 1; x++) for (int z = 1; z <= Math.min(front, LZ - 2); z++) {
      int i = z * LX + x;
      if (house[i] || cut[i]) continue;
      int h = hill[i];
      // Roofed cells take the highest hill in the 5x5 around them, then stay below the roof.
      if (roof[i] != NO_ROOF) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
          int nx = x + dx, nz = z + dz;
          if (nx <= 0 || nz <= 0 || nx >= LX - 1 || nz >= LZ - 1) continue;
          h = Math.max(h, hill[nz * LX + nx]);
        }
        h = Math.min(h, roof[i] - 1);
      }
      // Zero means no fill; the later pass skips it.
      if (h > G) height[i] = h;
    }
    for (int x = 1; x < LX - 1; x++) for (int z = 1; z < LZ - 1; z++) {
      int h = height[z * LX + x];
      if (h == 0) continue;
      int low = h;
      // Non-house neighbours count from at least G, so a drop of 2 or more makes the surface
      // steep.
      for (Dir d : Dir.values()) {
        int ni = (z + d.dz) * LX + x + d.dx;
        if (!house[ni]) low = Math.min(low, Math.max(G, height[ni]));
      }
      boolean steep = h - low >= 2;
      // Only empty cells are filled, so house blocks remain.
      for (int y = G + 1; y <= h; y++)
        if (bp.isEmpty(x, y, z)) set(x, y, z, y == h ? surface(steep) : stratum(x, y, z));
      BS s = bp.get(x, h, z);
      if (s != null && s.is("grass_block") && bp.isEmpty(x, h + 1, z)) {
        double p = rnd.nextDouble();
        if (p < 0.22) set(x, h + 1, z, "grass");
        else if (p < 0.32) set(x, h + 1, z, "fern");
      }
      rock.add(xz(x, z));
      occupiedGround.add(xz(x, z));
    }
  }

  // Marks the strips in front of exterior doors that must stay free of rock.
  private boolean[] cuttings(int front) {
    boolean[] cut = new boolean[LX * LZ];
    for (int[] d : exteriorDoors) {
      Dir dir = Dir.values()[d[3]];
      // South doors on the front face need no cutting.
      if (dir == Dir.SOUTH && d[1] > front) continue;
      int width = d.length > 4 ? d[4] : 1;
      for (int s = 1; s < Math.max(LX, LZ); s++)
        for (int k = -1; k <= width; k++) {
          int x = d[0] + dir.dx * s + (dir.dx == 0 ? k : 0);
          int z = d[1] + dir.dz * s + (dir.dz == 0 ? k : 0);
          if (x < 0 || z < 0 || x >= LX || z >= LZ) continue;
          cut[z * LX + x] = true;
        }
    }
    return cut;
  }

  // Breadth-first distance (8-neighbourhood) from the marked cells; optionally carries the
  // smallest source value along the nearest paths.
  private int[] spread(boolean[] src, int[] carry) {
    int[] dist = new int[LX * LZ];
    Arrays.fill(dist, NO_ROOF);
    ArrayDeque<Integer> q = new ArrayDeque<>();
    for (int i = 0; i < src.length; i++) if (src[i]) { dist[i] = 0; q.add(i); }
    while (!q.isEmpty()) {
      int i = q.poll(), x = i % LX, z = i / LX;
      for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
        int nx = x + dx, nz = z + dz;
        if ((dx == 0 && dz == 0) || nx < 0 || nz < 0 || nx >= LX || nz >= LZ) continue;
        int ni = nz * LX + nx;
        if (dist[ni] == NO_ROOF) {
          dist[ni] = dist[i] + 1;
          if (carry != null) carry[ni] = carry[i];
          q.add(ni);
        } else if (carry != null && dist[ni] == dist[i] + 1) {
          // On ties, the smallest carried value wins.
          carry[ni] = Math.min(carry[ni], carry[i]);
        }
      }
    }
    return dist;
  }

  private int roofBelow(int x, int z) {
    // Lowest roof cell above ground in this column, or NO_ROOF if none.
    for (int y = G + 1; y < bp.sy; y++) if (roofCells.contains(xyz(x, y, z))) return y;
    return NO_ROOF;
  }

  private String stratum(int x, int y, int z) {
    // About 6% cobblestone and 2% calcite. Otherwise bands shifted by (x+z)/5 give andesite twice,
    // tuff once and stone three times in each 6.
    double p = rnd.nextDouble();
    if (p < 0.06) return "cobblestone";
    if (p < 0.08) return "calcite";
    return switch (Math.floorMod(y + (x + z) / 5, 6)) {
      case 0, 1 -> "andesite";
      case 2 -> "tuff";
      default -> "stone";
    };
  }

  private String surface(boolean steep) {
    double p = rnd.nextDouble();
    // Steep surfaces: 60% stone, 25% andesite, 15% mossy cobblestone. Flat: 60% grass, 15% moss,
    // 15% coarse dirt, 10% stone.
    if (steep) return p < 0.6 ? "stone" : p < 0.85 ? "andesite" : "mossy_cobblestone";
    return p < 0.6 ? "grass_block" : p < 0.75 ? "moss_block"
        : p < 0.9 ? "coarse_dirt" : "stone";
  }

  // Replaces windows that face directly into the rock with wall blocks.
  private void buryWindows() {
    for (Wing w : wings) {
      if (w.underground) continue;
      for (int x = w.r.x1(); x <= w.r.x2(); x++)
        for (int z = w.r.z1(); z <= w.r.z2(); z++) {
          if (!w.wall(x, z)) continue;
          // A glass cell next to a full block in a rock column becomes ground or upper wall,
          // depending on whether it lies below the first storey's top.
          for (int y = G + 1; y <= topY(w); y++) {
            BS b = bp.get(x, y, z);
            if (b == null || !b.id().contains("glass")) continue;
            for (Dir d : Dir.values()) {
              int ox = x + d.dx, oz = z + d.dz;
              if (rock.contains(xz(ox, oz)) && BlockInfo.isFull(bp.get(ox, y, oz))) {
                set(x, y, z, y < floorY(w.firstFloor) + FH ? st.wallGround : st.wallUpper);
                break;
              }
            }
          }
        }
    }
  }
}
