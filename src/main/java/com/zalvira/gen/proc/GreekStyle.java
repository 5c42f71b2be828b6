package com.zalvira.gen.proc;

import com.zalvira.gen.BS;
import com.zalvira.gen.BlockInfo;
import com.zalvira.gen.Dir;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Porticoed villa, sometimes a U around a courtyard, sometimes a closed peristyle court. */
final class GreekStyle extends ProcHouse {

    private final List<Wing> roofTerraces = new ArrayList<>();
    private int wallZ = Integer.MIN_VALUE;
    private boolean closed;                       // courtyard fully enclosed (villa peristyle)
    /** Depth of the front terrace; 0 if none. */
    private int terrace;

    @Override protected int stilts() { return cfg.form.cottage() ? 1 : W >= 46 ? 3 : 2; }

    @Override protected void massing() {
        final int pd = porchDepth(), front = frontZ();
        int spare = D - minDepth();
        // Front terrace depth, from the spare depth beyond the porch.
        terrace = spare >= pd + 8 ? rnd(3, 5) : spare >= pd + 5 ? 2 : 0;
        // A courtyard needs room for the porch, the raised step, the wall line and at least ten
        // blocks of open court, plus any terrace.
        final int court = pd + raise + 1 + 10 + terrace;          // front spare beyond which a courtyard can open
        boolean wings = W >= 34 && spare >= 6 + terrace;
        boolean u = wings && W >= 44 && D >= 34 && !offset() && spare >= court;
        closed = u && W >= 52 && D >= 42 && spare >= court + 9;   // enclosed peristyle court
        int sw = u ? clamp(W / 5 + rnd(-1, 1), 9, 11) : clamp(W / 4 + rnd(-1, 1), 11, 13);
        if (sw % 2 == 0) sw++;               // keep wing widths odd
        boolean west = wings && (u || chance(0.5));
        boolean east = wings && (u || !west);
        // Second edition: the east wing may differ in width and height (courtyard layouts only).
        Random rng = (u && edition2()) ? stream(13) : null;
        int swE = rng != null ? clamp(sw + 2 * rnd(rng, -1, 1), 9, 11) : sw;
        // If the wings would leave the main block narrower than the bay plus twelve, every wing
        // and courtyard option is dropped together, so later steps never see a courtyard without
        // wings.
        if (W - (west ? sw - 1 : 0) - (east ? swE - 1 : 0) < bayW + 12) { east = west = u = closed = wings = false; }
        final int fd = closed ? 9 : 0;                 // depth of the front ranges closing the court
        int ahead = (!wings ? pd
                : u ? pd + raise + 1 + rnd(10, 12) + fd
                : rnd(6, 9)) + terrace;               // depth in front of the main block
        // Main block depth is capped at 19 but never below minDepth(), so it can exceed the space
        // left in front; the next line then pulls the block forward.
        int md = clamp(D - ahead - rnd(1, 3), minDepth(), 19);
        // Keeps at least the porch (and wing clearance) in front while fitting md, then recomputes
        // md so the block ends exactly at the site's depth.
        if (md > D - ahead) { ahead = Math.max((wings ? pd + raise + 2 + fd : pd) + terrace, D - md); md = D - ahead; }
        final int mz2 = front - ahead, mz1 = mz2 - md + 1;
        int mx1 = x0 + (west ? sw - 1 : 0), mx2 = x0 + W - 1 - (east ? swE - 1 : 0);
        main = addBlock("villa", new Rect(mx1, mz1, mx2, mz2), true, F);
        main.bay = Wing.BayPos.CENTER;
        int low = Math.max(1, F - 1);
        // Wings may start up to two blocks behind the main block, but never past the back edge z0.
        int back = Math.max(0, Math.min(rnd(0, 2), mz1 - z0));
        int wingEnd = front - terrace;   // wings stop where the front terrace begins
        if (west) wing("west_wing", new Rect(x0, mz1 - back, x0 + sw - 1, wingEnd), false, low, Wing.CorridorMode.FAR);
        // Drawn from the edition stream only, so the main random sequence is unchanged when the
        // second edition is off.
        int lowE = (rng != null && rng.nextDouble() < 0.4) ? F : low;   // east wing may get the full floor count
        if (east) wing("east_wing", new Rect(x0 + W - swE, mz1 - back, x0 + W - 1, wingEnd), false, lowE, Wing.CorridorMode.NEAR);
        int[] b = bayRange(main); int cx = (b[0] + b[1]) / 2;
        if (closed) {
            // The front ranges leave a five-block gap at the bay centre (cx-2 to cx+2) as the
            // entrance into the closed court.
            wing("west_range", new Rect(mx1, wingEnd - fd + 1, cx - 3, wingEnd), true, 1, Wing.CorridorMode.NEAR);
            wing("east_range", new Rect(cx + 3, wingEnd - fd + 1, mx2, wingEnd), true, 1, Wing.CorridorMode.NEAR);
        }
        if (u && !closed) wallZ = wingEnd;
        if (pd > 0) { porch = new Rect(b[0] - 1, mz2 + 1, b[1] + 1, mz2 + pd); porchOnBay = true; porchMargin = 1; }
        // The court ends one block short of the wing ends when open, or in front of the front
        // ranges when closed.
        if (u) courtyard = new Rect(mx1 + 1, mz2 + 1, mx2 - 1, wingEnd - Math.max(1, fd));
    }

    private void wing(String name, Rect r, boolean axisX, int floors, Wing.CorridorMode corridor) {
        Wing w = addBlock(name, r, axisX, floors);
        w.corridor = corridor;
        // Lower wings get a flat roof with no overhang and become roof terraces reached from the
        // taller block.
        if (floors < F) { w.roof = Style.RoofKind.FLAT; w.overhang = 0; roofTerraces.add(w); }
    }

    @Override protected void planExterior() {
        super.planExterior();
        // With an annex present the terrace doors and courtyard arcade are skipped altogether.
        if (annex != null) return;
        // Wing roof terraces open onto the flanking block's storey at eave height.
        for (Wing t : roofTerraces) {
            int f = t.floors;
            // Iterates over a copy because exteriorDoor may add regions.
            for (Region r : new ArrayList<>(regions)) {
                // Only rooms or corridors on the terrace's storey in another block wing may get a
                // door onto it.
                if (r.floor != f || (r.circulation && !"corridor".equals(r.tag)) || r.wing == t || r.wing == null || r.wing.kind != Wing.Kind.BLOCK) continue;
                for (Dir d : Dir.values()) {
                    int[] o = beyond(r, d);
                    // Only one door per region; the break stops further directions.
                    if (t.r.inner().contains(o[0], o[1]) && exteriorBeyond(r, d, f)) { exteriorDoor(r, d, Region.Door.DOOR, 1); break; }
                }
            }
        }
        if (courtyard == null) return;
        // Arcade along the courtyard side of the wings that run along z.
        List<Wing> ring = new ArrayList<>();
        for (Wing w : wings) if (w != main && w.kind == Wing.Kind.BLOCK && !w.axisX) ring.add(w);
        courtArcade(ring);
    }

    @Override protected void porchAndBalcony() {
        super.porchAndBalcony();
        if (porch != null && !balconyBuilt) portico();
    }

    private void portico() {
        Rect p = porch;
        int roofY = baseY + FH - 1;        // entablature level at the top of the ground floor
        // Clear stray roof stairs and slabs around the porch that aren't part of a planned roof.
        for (int x = p.x1() - 1; x <= p.x2() + 1; x++) for (int z = p.z1() - 1; z <= p.z2() + 1; z++) for (int y = roofY; y <= roofY + p.d() / 2 + 2; y++) {
            BS b = bp.get(x, y, z);
            if (b != null && !roofCells.contains(xyz(x, y, z))
                    && (b.id().equals(st.roofMat + "_stairs") || b.id().equals(st.roofMat + "_slab"))) set(x, y, z, BS.AIR);
        }
        // Entablature band above the posts, with a shallow gable: trim courses narrowing by two blocks
        // on each side per step, slabs at the ends.
        for (int x = p.x1() - 1; x <= p.x2() + 1; x++) for (int z = p.z1(); z <= p.z2() + 1; z++)
            if (!insideOtherWing(null, x, z) && bp.isEmpty(x, roofY, z)) set(x, roofY, z, st.trimBlock);
        int z = p.z2() + 1, left = p.x1() - 1, right = p.x2() + 1;
        // Each course steps in two blocks per side and up one block, so a porch 11 wide gives
        // courses of 13, 9, 5 and 1 blocks.
        for (int k = 0; left + k <= right - k; k += 2) {
            int y = roofY + 1 + k / 2;
            for (int x = left + k; x <= right - k; x++) {
                // The outer two blocks of each course are slabs, softening the gable edge.
                boolean end = x - (left + k) < 2 || (right - k) - x < 2;
                if (bp.isEmpty(x, y, z)) set(x, y, z, end ? slab(st.trim, "bottom") : BS.of(st.trimBlock));
            }
        }
    }

    @Override protected void beforeGrounds() {
        if (wallZ != Integer.MIN_VALUE) frontWall();
        if (closed) {
            // Walkways along both sides of the court.
            int from = porch != null ? porch.z2() + 1 : courtyard.z1();
            walkway(Dir.EAST, courtyard.x1() - 1, from, courtyard.z2());
            walkway(Dir.WEST, courtyard.x2() + 1, from, courtyard.z2());
        }
        if (terrace > 0) frontTerrace();
        // Keep grounds out of the courtyard.
        if (courtyard != null) for (long c : builtGround) if (courtyard.contains((int) (c >> 32), (int) c)) occupiedGround.add(c);
    }

    /** Deck fronting the facade, with a flight of steps down to grade. */
    private void frontTerrace() {
        int x1 = main.r.x1(), x2 = main.r.x2();
        // Terrace widens to take in ground-level wings that reach the main block's front line.
        for (Wing w : wings) if (!w.underground && w.firstFloor == 0 && w.r.z2() >= main.r.z2()) { x1 = Math.min(x1, w.r.x1()); x2 = Math.max(x2, w.r.x2()); }
        int z1 = 0;
        for (Wing w : wings) if (!w.underground) z1 = Math.max(z1, w.r.z2() + 1);
        if (porch != null && courtyard == null) z1 = Math.max(z1, porch.z2() + 1);
        // The terrace stays at least three blocks from the far lot edge, leaving room for steps.
        int z2 = Math.min(LZ - 3, z1 + terrace - 1);
        int cx = frontDoorX(main.r.cx());
        for (int x = Math.max(1, x1); x <= Math.min(LX - 2, x2); x++) for (int z = courtyard == null ? main.r.z2() + 1 : z1; z <= z2; z++) {
            // Behind the terrace line only open cells or cells holding stairs are levelled.
            if (insideOtherWing(null, x, z) || (porch != null && porch.contains(x, z))
                    || (courtyard == null && z < z1 && !bp.isEmpty(x, baseY + 1, z) && !BlockInfo.isStairs(bp.get(x, baseY + 1, z)))) continue;
            for (int y = G + 1; y < baseY; y++) set(x, y, z, st.foundation);
            set(x, baseY, z, st.path1);
            for (int y = baseY + 1; y <= baseY + 3; y++) { BS b = bp.get(x, y, z); if (b != null && BlockInfo.isStairs(b)) set(x, y, z, BS.AIR); }
            boolean edge = z == z2 || x == x1 || x == x2;
            // The low wall leaves a three-wide opening at the door for the steps.
            boolean steps = Math.abs(x - cx) <= 1 && z == z2;
            if (edge && !steps && bp.isEmpty(x, baseY + 1, z)) set(x, baseY + 1, z, st.wallBlock);
            builtGround.add(xz(x, z));
        }
        // Three-wide flight of steps down to grade at the door.
        for (int x = cx - 1; x <= cx + 1; x++) for (int i = 1; i <= baseY - G; i++) {
            int z = z2 + i, y = baseY - i + 1;
            // Steps stop before the last row of the lot; a tall base may leave the flight cut
            // short.
            if (z >= LZ - 1) break;
            set(x, y, z, stairs(st.plinth, Dir.NORTH, false));
            for (int yy = G + 1; yy < y; yy++) set(x, yy, z, st.foundation);
            builtGround.add(xz(x, z));
        }
    }

    /** Low wall across the open end of the U, with a gateway at the door. */
    private void frontWall() {
        int z = wallZ, cx = frontDoorX(main.r.cx());
        for (int x = main.r.x1() + 1; x <= main.r.x2() - 1; x++) {
            // A five-wide gap centred on the door is left for the gateway.
            if (Math.abs(x - cx) <= 2) continue;
            set(x, G + 1, z, st.foundation); set(x, G + 2, z, st.wallGround); set(x, G + 3, z, slab(st.trim, "bottom"));
            builtGround.add(xz(x, z));
        }
        // Gate posts and lintel in the gap, so the courtyard has a way in.
        for (int k = -2; k <= 2; k += 4) for (int y = G + 1; y <= G + 4; y++) set(cx + k, y, z, st.porchPost + "[axis=y]");
        for (int x = cx - 2; x <= cx + 2; x++) set(x, G + 5, z, st.trimBlock);
        set(cx, G + 6, z, slab(st.trim, "bottom"));
    }

    @Override protected void decorate() {
        for (Wing t : roofTerraces) { balustrade(t); pergola(t); }
        stonework();
    }

    /** Plain parapet one block above the trim course on the wing's walls. */
    private void balustrade(Wing t) {
        int y = topY(t) + 2;
        for (int x = t.r.x1(); x <= t.r.x2(); x++) for (int z = t.r.z1(); z <= t.r.z2(); z++) {
            BS p = bp.get(x, y - 1, z);
            // Parapet is set only on wall cells whose trim course sits directly below, so gaps in
            // the trim stay open.
            if (t.wall(x, z) && p != null && p.is(st.trimBlock) && bp.isEmpty(x, y, z)) set(x, y, z, st.wallBlock);
        }
    }

    /** Pergola on a roof terrace: fence posts and beams with a hanging light. */
    private void pergola(Wing t) {
        int y = topY(t);
        Rect in = t.r.inner();
        // Terraces under 5 by 5 inside get no pergola.
        if (in.w() < 5 || in.d() < 5) return;
        boolean alongZ = in.d() >= in.w();                   // beams run across the short axis
        int lo = alongZ ? in.z1() : in.x1(), hi = alongZ ? in.z2() : in.x2();
        int s1 = alongZ ? in.x1() : in.z1(), s2 = alongZ ? in.x2() : in.z2();
        int house = alongZ ? main.r.cz() : main.r.cx();
        // Start at the end farthest from the main block and step toward it.
        int step = Math.abs(hi - house) >= Math.abs(lo - house) ? -1 : 1;
        // Beams stand two apart, at most four, and fewer on short terraces.
        int beams = Math.min(4, (hi - lo) / 2);
        // Slides the beam group one block at a time until every post spot is clear; if none fits
        // nothing is built.
        for (int off = 0; off + 2 * beams - 1 <= hi - lo - 1; off++) {
            int start = step < 0 ? hi - 1 : lo + 1;
            int span = start + step * off;
            boolean fits = true;
            for (int k = 0; k < beams; k++) for (int s : new int[]{s1, s2})
                fits &= clear(t, cell(alongZ, span + step * 2 * k, s), y);
            if (!fits) continue;
            for (int k = 0; k < beams; k++) {
                int a = span + step * 2 * k;
                for (int s : new int[]{s1, s2}) {                                   // posts at both ends
                    int[] p = cell(alongZ, a, s);
                    for (int yy = y + 1; yy <= y + 3; yy++) set(p[0], yy, p[1], st.fence);
                }
                for (int s = s1; s <= s2; s++) {                                    // the beam
                    int[] p = cell(alongZ, a, s);
                    set(p[0], y + 4, p[1], st.fence);
                    if (rnd.nextDouble() < 0.6) set(p[0], y + 5, p[1], rnd.nextInt(4) == 0 ? "flowering_azalea_leaves" : st.leaves);   // ivy / vine
                }
            }
            int[] mid = cell(alongZ, span + step * 2 * (beams / 2), (s1 + s2) / 2);
            set(mid[0], y + 3, mid[1], st.light + "[hanging=true]");
            return;
        }
    }

    private static int[] cell(boolean alongZ, int a, int s) { return alongZ ? new int[]{s, a} : new int[]{a, s}; }

    /** A post spot needs free air above it and no other wing within two blocks. */
    private boolean clear(Wing t, int[] p, int y) {
        for (int yy = y + 1; yy <= y + 5; yy++) if (!bp.isEmpty(p[0], yy, p[1])) return false;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            if (insideOtherWing(t, p[0] + dx, p[1] + dz)) return false;
        return true;
    }

    /** Weather the foundation masonry (skipped unless the default stone is chosen). */
    private void stonework() {
        // Custom stone choices are left untouched.
        if (cfg.stone != Materials.Stone.DEFAULT) return;
        // Cobblestone weighted double; position plus a little randomness picks the block.
        String[] stones = {"cobblestone", "cobblestone", "stone", "andesite", "mossy_cobblestone"};
        for (int x = 0; x < LX; x++) for (int z = 0; z < LZ; z++) for (int y = G + 1; y < baseY; y++) {
            BS b = bp.get(x, y, z);
            if (b != null && b.is(st.foundation))
                set(x, y, z, stones[Math.floorMod(x * 7 + y * 13 + z * 5 + rnd.nextInt(3), stones.length)]);
        }
    }
}
