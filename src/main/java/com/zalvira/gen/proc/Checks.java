package com.zalvira.gen.proc;

import com.zalvira.gen.Analyzer;
import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Blueprint;
import com.zalvira.gen.DesignAudit;
import com.zalvira.gen.Walk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Generation-time checks: light dark walking cells, and verify the finished
 *  house (integrity, dark cells, required blocks, reachability). */
final class Checks {
    private Checks() {}

    /** Up to 10 rounds of: light the blueprint, find walkable cells at light 0,
     *  place a source (hanging lantern or torch). */
    static void fixLighting(ProcHouse h) {
        Blueprint bp = h.bp;
        // The ten-round cap bounds the work when placed lights do not reach every dark cell.
        for (int iter = 0; iter < 10; iter++) {
            int[][] light = Analyzer.computeLight(bp);
            List<int[]> dark = darkCells(h, light);
            if (dark.isEmpty()) return;

            List<int[]> placed = new ArrayList<>();
            // Within one round a cell is skipped when a light already sits within 5 blocks
            // horizontally (Manhattan) and 3 vertically, because light values are stale until the
            // next round.
            for (int[] c : dark) { // skip cells close to a light placed this round
                boolean near = false;
                for (int[] p : placed)
                    if (Math.abs(p[0] - c[0]) + Math.abs(p[2] - c[2]) <= 5 && Math.abs(p[1] - c[1]) <= 3) {
                        near = true;
                    }
                if (near || !addLight(h, c[0], c[1], c[2])) continue;
                placed.add(c);
            }
            // When a whole round places nothing, later rounds would find the same cells, so the
            // loop stops.
            if (placed.isEmpty()) return; // no light could be placed
        }
    }

    /** Indoor walking cells (feet and head clear, standing on a spawn-safe
     *  surface, covered) that are still at light 0. */
    static List<int[]> darkCells(ProcHouse h, int[][] light) {
        Blueprint bp = h.bp;
        List<int[]> out = new ArrayList<>();
        // y starts at 1 and ends before the top layer, so y-1 and y+1 stay inside the blueprint.
        for (int y = 1; y < bp.sy - 1; y++) {
            for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
                BS b = bp.get(x, y, z);
                if (b == null || !b.isAir()) continue;
                BS above = bp.get(x, y + 1, z);
                if (above == null || !above.isAir()) continue;
                if (!Analyzer.spawnSurface(bp.get(x, y - 1, z))) continue;
                // Light is indexed [y][z*sx+x].
                if (!indoors(h, x, y, z) || !Analyzer.covered(bp, x, y, z) || light[y][z * bp.sx + x] > 0) {
                    continue;
                }
                out.add(new int[]{x, y, z});
            }
        }
        return out;
    }

    static boolean indoors(ProcHouse h, int x, int y, int z) {
        for (Wing w : h.allWings()) {
            if (!w.covers(x, z)) continue;
            // lowest indoor level: the basement floor for underground wings,
            // otherwise the wing's first floor
            int lo = w.underground ? h.floorY(-1)
                    // a raised house counts from grade for its first floor
                    : h.raise > 0 && w.firstFloor == 0 ? h.G : h.floorY(w, w.firstFloor);
            // The upper bound reaches 40 above the wing top, so any covered cell above the lowest
            // indoor level in the footprint counts.
            if (y >= lo && y <= h.topY(w) + 40) return true;
        }
        // porch cells up to one storey above the base count as indoors
        if (h.porch != null && h.porch.contains(x, z) && y <= h.baseY + h.FH) return true;
        // Outside every wing and porch, only cells at or below grade count as indoors.
        return y <= h.G;
    }

    /** Place one light for a dark cell: hang a lantern from the ceiling above
     *  it, else set a torch on the floor. */
    private static boolean addLight(ProcHouse h, int x, int y, int z) {
        Blueprint bp = h.bp;
        String lantern = h.st.light.equals("soul_lantern") ? "soul_lantern" : "lantern";
        // find the ceiling directly above the cell
        int yc;
        // The ceiling search goes at most 13 blocks up and stops at the blueprint top; yc then
        // lands on the first non-empty cell or the stop point.
        for (yc = y + 1; yc < y + 14 && yc < bp.sy && bp.isEmpty(x, yc, z); yc++) { }
        // When the search reaches 13 blocks without a hit, ceil is that still-empty cell and fails
        // the not-air test below.
        BS ceil = yc < bp.sy ? bp.get(x, yc, z) : null;
        boolean sturdy = ceil != null && !ceil.isAir()
                // full blocks, slabs or bottom stairs can carry a hanging lantern
                && (BlockInfo.isFull(ceil)
                    || ceil.id().endsWith("_slab") && !"top".equals(ceil.get("type"))
                    || BlockInfo.isStairs(ceil) && "bottom".equals(ceil.get("half")))
                && !ceil.id().contains("glass") && !ceil.id().contains("leaves")
                // enough headroom, and the lantern and chain must not cross a reserved cell
                && yc - y >= 3
                && !h.overFlight(x, z, Math.max(y + 2, Math.min(yc - 1, y + 4)), yc - 1);
        if (sturdy) {
            // The lantern hangs 2 to 4 above the floor, just under the ceiling when that is lower;
            // the ceiling at y+6 puts it at y+4 with one chain at y+5.
            int lanternY = Math.max(y + 2, Math.min(yc - 1, y + 4));
            // chain from the ceiling down to the lantern
            for (int cy = yc - 1; cy > lanternY; cy--) bp.set(x, cy, z, BS.of("chain[axis=y]"));
            bp.set(x, lanternY, z, BS.of(lantern + "[hanging=true]"));
            return true;
        }
        BS below = bp.get(x, y - 1, z);
        // a torch needs a full block, a top slab or upside-down stairs below
        if (below != null && (BlockInfo.isFull(below) || "top".equals(below.get("type"))
                || "top".equals(below.get("half")))
                && !h.magicCell(x, y, z)) { // keep enchanting cells free
            bp.set(x, y, z, BS.of(h.st.light.equals("soul_lantern") ? "soul_torch" : "torch"));
            return true;
        }
        return false;
    }

    /** Records integrity, lighting, required-block and reachability findings
     *  as errors and warnings on the house. */
    static void validate(ProcHouse h) {
        Blueprint bp = h.bp;
        for (String e : Analyzer.integrity(bp)) {
            h.errors.add(new GenResult.Msg("internal", e));
            // Reporting stops once more than six errors are recorded, so later checks are skipped.
            if (h.errors.size() > 6) return;
        }
        int[][] light = Analyzer.computeLight(bp);
        int dark = darkCells(h, light).size();
        if (dark > 0) h.warnings.add(new GenResult.Msg("dark_cells", dark));

        // block inventory: enchanting power, starter storage, anvil and grindstone
        int best = 0;
        int chests = 0;
        int barrels = 0;
        int anvils = 0;
        int grind = 0;
        for (int y = 0; y < bp.sy; y++) {
            for (int z = 0; z < bp.sz; z++) for (int x = 0; x < bp.sx; x++) {
                BS b = bp.get(x, y, z);
                if (b == null) continue;
                String id = b.id();
                if (id.equals("chest")) chests++;
                else if (id.equals("barrel")) barrels++;
                else if (id.contains("anvil")) anvils++;
                else if (id.equals("grindstone")) grind++;
                if (!id.equals("enchanting_table")) continue;
                int power = 0;
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++)
                        for (int dy = 0; dy <= 1; dy++) {
                            // Only the ring two cells out is checked, at the table's level and one
                            // above.
                            if (Math.abs(dx) != 2 && Math.abs(dz) != 2) continue;
                            BS s = bp.get(x + dx, y + dy, z + dz);
                            // Halving the offset rounds toward zero, so the midpoint of (2,1) is
                            // (1,0); that cell must be air for the shelf to count.
                            BS mid = bp.get(x + dx / 2, y + dy, z + dz / 2);
                            // A full ring of bookshelves gives 16 positions on each of two levels,
                            // and power 15 is required below.
                            if (s != null && s.is("bookshelf") && mid != null && mid.isAir()) power++;
                        }
                best = Math.max(best, power);
            }
        }
        // requirements apply only when no cleared region holds that role
        boolean annex = h.annex != null;
        boolean magic = h.cfg.rooms.contains(RoomType.MAGIC)
                && h.regions.stream().noneMatch(r -> r.clear && r.roles.contains(RoomType.MAGIC));
        boolean storage = h.cfg.rooms.contains(RoomType.STORAGE)
                && h.regions.stream().noneMatch(r -> r.clear && r.roles.contains(RoomType.STORAGE));
        // The enchanting check does not depend on the annex, unlike the storage and tool checks.
        if (magic && best < 15) {
            h.errors.add(new GenResult.Msg("internal", "enchanting power " + best));
        }
        if (!annex && storage && chests + barrels < 4) {
            h.errors.add(new GenResult.Msg("internal", "starter storage missing"));
        }
        if (!annex && magic && (anvils == 0 || grind == 0)) {
            h.errors.add(new GenResult.Msg("internal", "anvil/grindstone missing"));
        }

        // reachability: every region must be walkable from the ground floor
        boolean[] reach = Walk.reach(bp, h.G + 1, h.G + 3, null);
        for (Region r : h.regions) {
            if (reachable(h, reach, r)) continue;
            if (ProcGenerator.DEBUG) {
                StringBuilder sb = new StringBuilder("   [walk] unreachable " + r
                        + " wing=" + (r.wing == null ? "-" : r.wing.name) + " y=" + r.floorY);
                for (Region.Opening o : r.openings) {
                    sb.append(" | ").append(o.kind()).append(' ').append(o.dir())
                      .append(" to ").append(o.b() == null ? "outside" : o.b().label);
                    for (int[] c : o.cells()) {
                        int ox = c[0] + o.dir().dx;
                        int oz = c[1] + o.dir().dz;
                        int y = o.floorY() + 1;
                        sb.append(" @").append(c[0]).append(',').append(c[1])
                          .append(" door=").append(bp.get(c[0], y, c[1]))
                          .append(" out=").append(bp.get(ox, y, oz))
                          .append(" reach=").append(Walk.node(bp, ox, y, oz)
                                  && reach[Walk.idx(bp, ox, y, oz)]);
                    }
                }
                System.out.println(sb);
            }
            h.errors.add(new GenResult.Msg("unreachable", "room.zalvira." + r.label));
            // This stops after more than eight errors, leaving later regions and the mine
            // unchecked.
            if (h.errors.size() > 8) return;
        }
        // mine: at least one cell of its footprint must be reachable
        if (h.mine != null) {
            // The mine counts as reachable when any footprint cell one block above mine.y() is
            // walkable and reached.
            Rect fp = Rect.sized(h.mine.x(), h.mine.z(), h.mine.templateW(), h.mine.templateL());
            boolean ok = false;
            for (int x = fp.x1(); x <= fp.x2() && !ok; x++)
                for (int z = fp.z1(); z <= fp.z2() && !ok; z++)
                    if (Walk.node(bp, x, h.mine.y() + 1, z)
                            && reach[Walk.idx(bp, x, h.mine.y() + 1, z)]) ok = true;
            if (!ok) h.errors.add(new GenResult.Msg("mine_unreachable"));
        }
        // design audit only when enabled and nothing else failed
        if (h.errors.isEmpty() && ProcGenerator.AUDIT) designFlaws(h);
    }

    /** The design audit gated by validate(). */
    private static void designFlaws(ProcHouse h) {
        Map<String, List<String>> found = DesignAudit.audit(h.bp, h.volumes(),
                h.openArches(), h.st.canopy);
        boolean flawed = false;
        for (var e : found.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            // with an annex only stair findings that are not all "trapped" count
            if (h.annex != null && (!e.getKey().equals("stairs")
                    || e.getValue().stream().allMatch(s -> s.startsWith("trapped")))) {
                continue;
            }
            if (ProcGenerator.DEBUG) System.out.println("   [flaw] " + e.getKey() + ": " + e.getValue());
            flawed = true;
        }
        if (flawed) h.errors.add(new GenResult.Msg("design_flaw"));
    }

    private static boolean reachable(ProcHouse h, boolean[] reach, Region r) {
        Blueprint bp = h.bp;
        int y = r.floorY + 1;
        // any reachable footprint cell, up to two blocks above the floor, counts
        for (int x = r.r.x1(); x <= r.r.x2(); x++)
            for (int z = r.r.z1(); z <= r.r.z2(); z++) {
                if (!r.contains(x, z)) continue;
                for (int dy = 0; dy <= 2; dy++) {
                    int yy = y + dy;
                    if (yy < bp.sy && Walk.node(bp, x, yy, z) && reach[Walk.idx(bp, x, yy, z)]) {
                        return true;
                    }
                }
            }
        return false;
    }

}
