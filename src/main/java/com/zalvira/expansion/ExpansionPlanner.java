package com.zalvira.expansion;

import com.zalvira.placement.Drape;
import com.zalvira.placement.PlacementMath;
import com.zalvira.placement.TerrainBlender;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.util.ModTags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Finds the places where an annex can be joined onto a house wall. Every
 * ground-floor wall cell of the house is tried in each outward direction;
 * the candidates are scored and thinned out.
 *
 * <p>A candidate has the annex door just outside a house wall cell along its
 * whole width, a footprint clear of other annexes and of the building, and no
 * containers or protected player blocks in the way (see {@link #check}).
 */
public final class ExpansionPlanner {

    /** Most placements to offer. */
    private static final int MAX_SPOTS = 12;

    private ExpansionPlanner() {
    }

    /**
     * One way to place the annex. {@code cut} holds the house wall cells to
     * open for the doorway.
     */
    public record Spot(BlockPos origin, Rotation rotation,
                       List<BlockPos> cut, BoundingBox box, int score) {
    }

    /** Why no placement was found. */
    public enum Problem { NO_WALL, OVERLAP, PLAYER_BLOCKS, CONTAINERS, UNLOADED }

    public record Result(List<Spot> spots, Problem problem) {
    }

    /**
     * @param h     the house's structure
     * @param annex the structure to attach
     */
    public static Result plan(ServerLevel level, HouseRegistry.House house, PrefabStructure h,
                              PrefabStructure annex) {
        // Without a door marker or a footprint there is no cell to join on, so this reports
        // NO_WALL rather than running the search.
        if (annex.annexDoor == null || annex.footprint == null) {
            return new Result(List.of(), Problem.NO_WALL);
        }
        int fy = groundFloor(h);
        boolean[] building = buildingColumns(h);
        boolean[] porch = porchColumns(h, building);
        /** Door width in blocks. */
        int width = annex.annexDoor[3];

        List<Spot> found = new ArrayList<>();
        Problem worst = Problem.NO_WALL;
        Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.WEST, Direction.SOUTH};
        /** Try every ground-floor wall cell in each outward direction. */
        for (int lz = 0; lz < h.sizeZ; lz++) {
            for (int lx = 0; lx < h.sizeX; lx++) {
                for (Direction d : dirs) {
                    if (!wallCell(h, building, lx, lz, fy, d)) {
                        continue;
                    }
                    Direction dw = house.rotation().rotate(d);
                    // The annex faces back toward the house, which puts its door on the side that
                    // touches the wall.
                    Rotation ra = PlacementMath.rotationForFacing(dw.getOpposite());
                    BlockPos wallWorld = PlacementMath.toWorld(house.origin(), house.rotation(),
                            lx, fy, lz);
                    BlockPos doorWorld = wallWorld.relative(dw);
                    BlockPos doorLocal = PlacementMath.rotate(
                            annex.annexDoor[0], annex.annexDoor[1], annex.annexDoor[2], ra);
                    // The origin is chosen so that the annex's rotated door cell lands one block
                    // outward of the house wall cell.
                    BlockPos origin = doorWorld.subtract(doorLocal);

                    List<BlockPos> cut = new ArrayList<>();
                    boolean ok = true;
                    // Each door cell of the annex must sit directly outside a wall cell of the
                    // house, on the ground floor and facing the same local direction. One failing
                    // cell rejects the whole candidate.
                    for (int k = 0; k < width && ok; k++) {
                        BlockPos dk = PlacementMath.toWorld(origin, ra,
                                annex.annexDoor[0] + k, annex.annexDoor[1], annex.annexDoor[2]);
                        BlockPos wk = dk.relative(dw.getOpposite());
                        BlockPos l = PlacementMath.toLocal(house.origin(), house.rotation(), wk);
                        if (l.getY() != fy
                                || !wallCell(h, building, l.getX(), l.getZ(), fy, d)) {
                            ok = false;
                            break;
                        }
                        // The cut is one block above the wall cell, at feet height, and it opens
                        // the doorway through the wall.
                        cut.add(wk.above());
                    }
                    if (!ok) {
                        continue;
                    }
                    /** Single-width doors skip cells where both coordinates are odd. */
                    if (width == 1 && (lx % 2) == 1 && (lz % 2) == 1) {
                        continue;
                    }

                    Problem p = check(level, house, h, building, porch, annex, origin, ra);
                    if (p != null) {
                        // Problem values are ordered so that a later constant outranks an earlier
                        // one; across all candidates the highest one seen is kept, and it is
                        // reported only when no spot survives.
                        if (p.ordinal() > worst.ordinal()) {
                            worst = p;
                        }
                        continue;
                    }
                    BoundingBox box = footprintBox(annex, origin, ra);
                    int score = score(level, house, d, box, doorWorld.getY());
                    found.add(new Spot(origin, ra, List.copyOf(cut), box, score));
                }
            }
        }

        // Sorting by score and then by coordinates and rotation makes the order fully determined,
        // so the same world always yields the same list.
        found.sort(Comparator.comparingInt(Spot::score)
                .thenComparingInt(s -> s.origin().getX())
                .thenComparingInt(s -> s.origin().getZ())
                .thenComparingInt(s -> s.rotation().ordinal()));
        List<Spot> spots = new ArrayList<>();
        for (Spot s : found) {
            boolean near = false;
            for (Spot o : spots) {
                // A spot is dropped when an already kept spot has the same rotation and lies
                // within Manhattan distance 4 of it. Keeping the better-scored one first means the
                // survivors stay spread out.
                if (o.rotation() == s.rotation() && o.origin().distManhattan(s.origin()) < 5) {
                    near = true;
                }
            }
            if (!near) {
                spots.add(s);
            }
            // The list stops at MAX_SPOTS kept spots; weaker candidates after that are never
            // looked at.
            if (spots.size() >= MAX_SPOTS) {
                break;
            }
        }
        // The problem is null exactly when at least one spot was found.
        return new Result(spots, spots.isEmpty() ? worst : null);
    }

    /** Y of the ground floor: the "ground" level, else one above groundY. */
    static int groundFloor(PrefabStructure h) {
        for (PrefabStructure.Level l : h.levels) {
            if (l.key().equals("ground")) {
                return l.floorY();
            }
        }
        return h.groundY + 1;
    }

    /**
     * Columns of the building proper: roofed cells that cannot be reached
     * from the edge of the structure at feet and head height, plus the walls
     * around them.
     */
    static boolean[] buildingColumns(PrefabStructure h) {
        int sx = h.sizeX;
        int sz = h.sizeZ;
        int fy = groundFloor(h);
        boolean[] open = new boolean[sx * sz];
        boolean[] covered = new boolean[sx * sz];
        boolean[] reached = new boolean[sx * sz];
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                // A column counts as open only if both the feet cell and the head cell above the
                // ground floor let a player through.
                open[z * sx + x] = !blocking(h.get(x, fy + 1, z)) && !blocking(h.get(x, fy + 2, z));
                covered[z * sx + x] = covered(h, x, z, fy);
            }
        }
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                /** Flood the open cells from the edge of the structure. */
                if ((x == 0 || z == 0 || x == sx - 1 || z == sz - 1) && open[z * sx + x]) {
                    reached[z * sx + x] = true;
                    queue.add(new int[]{x, z});
                }
            }
        }
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = c[0] + d.getStepX();
                int nz = c[1] + d.getStepZ();
                // The flood stays inside the structure's grid, so nothing outside the template is
                // ever treated as open.
                if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) {
                    continue;
                }
                int i = nz * sx + nx;
                if (!reached[i] && open[i]) {
                    reached[i] = true;
                    queue.add(new int[]{nx, nz});
                }
            }
        }
        /** Interior: open, not reached from outside, and roofed. */
        boolean[] interior = new boolean[sx * sz];
        boolean[] b = new boolean[sx * sz];
        for (int i = 0; i < interior.length; i++) {
            interior[i] = open[i] && !reached[i] && covered[i];
        }

        /** Shell: every blocked, unreached cell next to an interior column,
         *  diagonals included. */
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int i = z * sx + x;
                if (interior[i]) {
                    b[i] = true;
                    continue;
                }
                if (open[i] || reached[i]) {
                    continue;
                }
                // This is an 8-neighbour check, so corner posts that touch the interior only
                // diagonally still join the shell. The outer loop stops once the cell has been
                // marked.
                for (int dz = -1; dz <= 1 && !b[i]; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int nz = z + dz;
                        if (nx >= 0 && nz >= 0 && nx < sx && nz < sz
                                && interior[nz * sx + nx]) {
                            b[i] = true;
                            break;
                        }
                    }
                }
            }
        }
        /** Also take in roofed cells blocked at feet and head that border the
         *  shell, so thick walls count whole. */
        boolean[] thick = b.clone();
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int i = z * sx + x;
                if (b[i] || open[i] || !covered[i]
                        || !blocking(h.get(x, fy + 2, z))
                        || !blocking(h.get(x, fy + 1, z))) {
                    continue;
                }
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = x + d.getStepX();
                    int nz = z + d.getStepZ();
                    if (nx >= 0 && nz >= 0 && nx < sx && nz < sz && b[nz * sx + nx]) {
                        thick[i] = true;
                    }
                }
            }
        }
        return thick;
    }

    /**
     * Roofed columns lying beyond a two-cell margin around the building.
     */
    static boolean[] porchColumns(PrefabStructure h, boolean[] building) {
        int sx = h.sizeX;
        int sz = h.sizeZ;
        int fy = groundFloor(h);
        boolean[] near = building.clone();
        // Two rounds of 8-neighbour growth widen the building by two cells on every side,
        // diagonals included.
        for (int step = 0; step < 2; step++) {
            boolean[] next = near.clone();
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    if (!near[z * sx + x]) {
                        continue;
                    }
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < sx && nz < sz) {
                                next[nz * sx + nx] = true;
                            }
                        }
                    }
                }
            }
            near = next;
        }
        boolean[] p = new boolean[sx * sz];
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                // Porch columns are roofed cells outside that two-cell band, such as a separate
                // covered area elsewhere in the template.
                p[z * sx + x] = !near[z * sx + x] && covered(h, x, z, fy);
            }
        }
        return p;
    }

    private static boolean covered(PrefabStructure h, int x, int z, int fy) {
        // The roof test starts three blocks above the floor, just over head height, and ignores
        // leaves and logs, so trees standing over a column do not count as a roof.
        for (int y = fy + 3; y < h.sizeY; y++) {
            BlockState s = h.get(x, y, z);
            if (s != null && !s.isAir() && !(s.getBlock() instanceof LeavesBlock)
                    && !s.is(BlockTags.LOGS)) {
                return true;
            }
        }
        return false;
    }

    private static boolean blocking(BlockState s) {
        if (s == null || s.isAir()) {
            return false;
        }
        Block b = s.getBlock();
        /** Leaves never block. */
        if (b instanceof LeavesBlock) {
            return false;
        }
        // Doors, bars, glass, fences, walls and gates block movement here even when they do not
        // occlude, so a gap closed by them does not leak into the flood.
        return s.canOcclude() || b instanceof DoorBlock || b instanceof IronBarsBlock
                || b instanceof TransparentBlock || b instanceof FenceBlock
                || b instanceof WallBlock || b instanceof FenceGateBlock;
    }

    static boolean building(PrefabStructure h, boolean[] b, int x, int z) {
        return x >= 0 && z >= 0 && x < h.sizeX && z < h.sizeZ && b[z * h.sizeX + x];
    }

    /**
     * A building cell facing outward along {@code out}: wall-like at feet and
     * head, with standing room on a floor inside behind it.
     */
    static boolean wallCell(PrefabStructure h, boolean[] b, int x, int z, int fy, Direction out) {
        if (!building(h, b, x, z)) {
            return false;
        }
        /* The cell outward must not be building. */
        if (building(h, b, x + out.getStepX(), z + out.getStepZ())) {
            return false;
        }
        if (!wallLike(h.get(x, fy + 1, z)) || !wallLike(h.get(x, fy + 2, z))) {
            return false;
        }
        int ix = x - out.getStepX();
        int iz = z - out.getStepZ();
        if (!building(h, b, ix, iz)) {
            return false;
        }
        BlockState floor = h.get(ix, fy, iz);
        BlockState feet = h.get(ix, fy + 1, iz);
        BlockState head = h.get(ix, fy + 2, iz);
        // The cell just inside must have a floor with free feet and head space, so a doorway leads
        // into usable room and not into furniture or a double wall.
        return floor != null && !floor.isAir() && feet != null && feet.isAir()
                && head != null && head.isAir();
    }

    /**
     * Solid, glass or bars; doors do not count.
     */
    static boolean wallLike(BlockState s) {
        if (s == null || s.isAir() || s.getBlock() instanceof DoorBlock) {
            return false;
        }
        return s.canOcclude() || s.getBlock() instanceof IronBarsBlock
                || s.getBlock() instanceof TransparentBlock;
    }

    /**
     * Returns null when the annex fits here. Containers outrank protected
     * player blocks.
     */
    private static Problem check(ServerLevel level, HouseRegistry.House house, PrefabStructure h,
                                 boolean[] building, boolean[] porch,
                                 PrefabStructure annex, BlockPos origin, Rotation ra) {
        BoundingBox box = footprintBox(annex, origin, ra);
        for (HouseRegistry.Annex a : house.annexes()) {
            if (a.box().intersects(box)) {
                return Problem.OVERLAP;
            }
        }
        int players = 0;
        int containers = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = 0; y < annex.sizeY; y++) {
            for (int z = 0; z < annex.sizeZ; z++) {
                for (int x = 0; x < annex.sizeX; x++) {
                    BlockState want = annex.get(x, y, z);
                    if (want == null) {
                        continue;
                    }
                    BlockPos p = PlacementMath.toWorld(origin, ra, x, y, z);
                    // A block at or below the minimum build height or at or above the maximum is
                    // rejected as OVERLAP. This means the annex must lie strictly inside those
                    // limits.
                    if (p.getY() <= level.getMinBuildHeight()
                            || p.getY() >= level.getMaxBuildHeight()) {
                        return Problem.OVERLAP;
                    }
                    // This returns as soon as an unloaded block is found, before any counting, so
                    // that reading block states never touches unloaded chunks.
                    if (!level.isLoaded(p)) {
                        return Problem.UNLOADED;
                    }
                    BlockPos l = PlacementMath.toLocal(house.origin(), house.rotation(), p);
                    /*
                     * The footprint counts as solid even where the annex has air.
                     */
                    boolean solid = !want.isAir() || inFootprint(annex, x, z);
                    // The house's building and porch cells block only above the house's groundY,
                    // so the annex may still cover the house's foundation layers.
                    if (solid && h.inside(l.getX(), l.getY(), l.getZ())
                            && l.getY() > h.groundY) {
                        if (building(h, building, l.getX(), l.getZ())) {
                            return Problem.OVERLAP;
                        }
                        if (building(h, porch, l.getX(), l.getZ())) {
                            return Problem.OVERLAP;
                        }
                    }
                    m.set(p);
                    BlockState world = level.getBlockState(m);
                    if (world.isAir()) {
                        continue;
                    }
                    boolean own = houseOwn(house, h, l, world)
                            || house.placed(p);

                    /*
                     * Air cells of the annex may keep the house's own blocks.
                     */
                    if (!solid && own) {
                        continue;
                    }

                    /*
                     * Block entities are in the way unless tagged as natural.
                     */
                    if (level.getBlockEntity(m) != null && !world.is(ModTags.NATURAL_BLOCK_ENTITIES)) {
                        containers++;
                        continue;
                    }

                    /*
                     * Protected blocks that are not the house's own count as
                     * player builds.
                     */
                    if (world.is(ModTags.PROTECTED_BUILDS) && !own) {
                        players++;
                    }
                }
            }
        }
        // Scanning goes on over the whole annex so that CONTAINERS wins over PLAYER_BLOCKS no
        // matter which one shows up first.
        if (containers > 0) {
            return Problem.CONTAINERS;
        }
        return players > 0 ? Problem.PLAYER_BLOCKS : null;
    }

    /** The cells the annex owns for itself. */
    static boolean inFootprint(PrefabStructure annex, int x, int z) {
        int[] fp = annex.footprint;
        return x >= fp[0] && x <= fp[2] && z >= fp[1] && z <= fp[3];
    }

    /**
     * World box of the footprint, widened by one block on three sides.
     */
    static BoundingBox footprintBox(PrefabStructure annex, BlockPos origin,
                                    Rotation ra) {
        int[] fp = annex.footprint;
        BlockPos a = PlacementMath.toWorld(origin, ra, fp[0] - 1, 0, fp[1] - 1);
        // The box grows by one block on both X sides and on the low-Z side, but not on the high-Z
        // side. For footprint 2..6 by 3..8 that gives 1..7 by 2..8 in local cells before rotation.
        BlockPos b = PlacementMath.toWorld(origin, ra, fp[2] + 1, annex.sizeY - 1, fp[3]);
        return BoundingBox.fromCorners(a, b);
    }

    private static boolean houseOwn(BlockState template, BlockState world) {
        return template != null && !template.isAir()
                && world.getBlock() == template.getBlock();
    }

    /**
     * Whether the world block belongs to the house: its template block at the
     * lifted height, or the drape wall below or around a lifted house.
     */
    private static boolean houseOwn(HouseRegistry.House house, PrefabStructure h,
                                    BlockPos l, BlockState world) {
        // The template is read at the height it had before the lift at this column, so blocks of a
        // raised house still match their template cells.
        int y = l.getY() - house.lift(h, l.getX(), l.getZ());
        /*
         * Ring around the house covered by the terrain blend.
         */
        int ring = TerrainBlender.width() + 1;
        // For a lifted house, drape wall blocks within the blend ring count as its own. This
        // covers places outside the template or below groundY.
        if (house.lift() != null && world.is(Drape.wall(h).getBlock())
                && l.getX() >= -ring && l.getZ() >= -ring
                && l.getX() < h.sizeX + ring && l.getZ() < h.sizeZ + ring
                && (!h.inside(l.getX(), y, l.getZ()) || y < h.groundY)) {
            return true;
        }
        if (!h.inside(l.getX(), y, l.getZ())) {
            return false;
        }
        if (houseOwn(h.get(l.getX(), y, l.getZ()), world)) {
            return true;
        }
        return house.lift() != null && y < h.groundY
                && world.is(Drape.wall(h).getBlock());
    }

    /**
     * Air cells of the annex outside its footprint where a block of the house
     * or one placed for it stands; these are kept.
     */
    public static List<BlockPos> keptCells(ServerLevel level, HouseRegistry.House house,
                                           PrefabStructure h,
                                           PrefabStructure annex, BlockPos origin,
                                           Rotation ra) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = 0; y < annex.sizeY; y++) {
            for (int z = 0; z < annex.sizeZ; z++) {
                for (int x = 0; x < annex.sizeX; x++) {
                    BlockState want = annex.get(x, y, z);
                    // Only air cells outside the footprint are looked at; cells inside the
                    // footprint always count as solid and get replaced.
                    if (want == null || !want.isAir() || inFootprint(annex, x, z)) {
                        continue;
                    }
                    BlockPos p = PlacementMath.toWorld(origin, ra, x, y, z);
                    BlockPos l = PlacementMath.toLocal(house.origin(), house.rotation(), p);
                    if (houseOwn(house, h, l, level.getBlockState(p))
                            || house.placed(p)) {
                        out.add(p);
                    }
                }
            }
        }
        return out;
    }

    /** Lower is better: terrain height difference sampled every two blocks,
     *  plus a penalty for south-facing walls. */
    private static int score(ServerLevel level, HouseRegistry.House house, Direction localOut,
                             BoundingBox box, int floorY) {
        // The 400 penalty outweighs terrain differences on small annexes, so spots on south walls
        // come last unless nothing else is available.
        int s = localOut == Direction.SOUTH ? 400 : 0;
        for (int x = box.minX(); x <= box.maxX(); x += 2) {
            for (int z = box.minZ(); z <= box.maxZ(); z += 2) {
                // The heightmap gives the first free Y, so subtracting one gives the top block.
                // Each sample adds at most 12 to the score, so one cliff cannot dominate it.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                s += Math.min(12, Math.abs(top - floorY));
            }
        }
        return s;
    }
}
