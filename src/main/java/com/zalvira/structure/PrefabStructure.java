/*
 * Parses a structure NBT compound into a flat array of block states, leaving null every cell the
 * template never lists, and reads optional house metadata alongside it. read() resolves the
 * palette through state(), fills the grid, runs windingStairs over the finished grid, then reads
 * each metadata key with a default. It hands everything to the private constructor, which
 * normalises a few fields. baked() wraps a prebuilt grid with the same defaults. The query methods
 * only read the grid, and nothing in this class changes it after construction.
 */
package com.zalvira.structure;

import com.zalvira.gen.Site;
import com.zalvira.gen.proc.MineSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A structure-NBT template held as a sparse block grid: only cells the template defines are stored,
 * undefined cells stay null. Extra house metadata is read from the optional "rpgprefab" compound.
 */
public final class PrefabStructure {
    /** Vanilla block ids that were renamed. */
    private static final Map<String, String> RENAMED = Map.of("minecraft:grass", "minecraft:short_grass");

    /**
     * Returns the mapped id, or the same instance when the id is not in RENAMED; "minecraft:grass"
     * comes back as "minecraft:short_grass".
     */
    public static ResourceLocation renamed(ResourceLocation id) {
        String now = RENAMED.get(id.toString());
        return now == null ? id : ResourceLocation.parse(now);
    }

    public static BlockState state(HolderGetter<Block> blocks, CompoundTag entry) {
        String now = RENAMED.get(entry.getString("Name"));
        if (now != null) {
            // The copy keeps the caller's palette compound unchanged, and only a renamed entry
            // pays for it.
            entry = entry.copy();
            entry.putString("Name", now);
        }
        return NbtUtils.readBlockState(blocks, entry);
    }

    /** Block lookup from the built-in registry. */
    public static final HolderGetter<Block> BLOCKS = BuiltInRegistries.BLOCK.asLookup();

    /**
     * Key, floor height and cut height as read from the metadata; none is checked against sizeY.
     */
    public record Level(String key, int floorY, int cutY) {}

    /** A room: label, X/Z rectangle, floor height and height. */
    public record Room(String label, int x1, int z1, int x2, int z2, int floorY, int height) {}

    public final ResourceLocation id;
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;
    public final int groundY;
    public final List<Level> levels;
    public final List<BlockState> palette;
    /** Decoded mine spec; {@code null} when absent or undecodable. */
    public final @Nullable MineSpec mine;
    /** Packed {@code HouseConfig} string; {@code null} if none. */
    public final @Nullable String design;
    /** Rooms from the template metadata. */
    public final List<Room> rooms;
    /** Annex door position from the metadata; {@code null} if none. */
    public final @Nullable int[] annexDoor;
    /**
     * Stored exactly as read from the metadata, with no length check.
     */
    public final @Nullable int[] footprint;
    /** One byte per X*Z column; {@code null} unless the length matches. */
    public final @Nullable byte[] drape;
    public final @Nullable String retain;
    /** Never negative. */
    public final int terraceStep;
    /**
     * Site.DEFAULT unless the metadata carries a "site" int array.
     */
    public final Site site;
    public final int siteBias;
    public final int earthwork;
    public final int embed;
    public final int drop;
    public final @Nullable String posts;
    public final boolean wild;
    public final @Nullable int[] lifts;
    public final boolean flat;
    public final boolean compact;
    /** Packed in triples; {@code null} if absent or malformed. */
    public final @Nullable int[] vault;
    /** Packed in triples; {@code null} if absent or malformed. */
    public final @Nullable int[] magicMods;

    /**
     * Flat grid indexed (y * sizeZ + z) * sizeX + x; with sizeX 5 and sizeZ 4, cell (2,1,3) is
     * (1*4+3)*5+2 = 37. The array passed in is stored without a copy.
     */
    private final BlockState[] cells;
    /**
     * Number of distinct non-null cells, fixed at construction.
     */
    private final int definedCount;

    private PrefabStructure(ResourceLocation id, int sx, int sy, int sz, int groundY, List<Level> levels,
                            List<BlockState> palette, BlockState[] cells, int definedCount, @Nullable MineSpec mine,
                            @Nullable String design, List<Room> rooms, @Nullable int[] annexDoor,
                            @Nullable int[] footprint, @Nullable byte[] drape, @Nullable String retain,
                            int terraceStep, int siteBias, int earthwork, @Nullable String posts, boolean wild,
                            @Nullable int[] lifts, int embed, int drop, Site site, boolean flat, boolean compact,
                            @Nullable int[] vault, @Nullable int[] magicMods) {
        // Arrays packed in triples; a length that isn't a multiple of 3 is dropped.
        if (vault != null && vault.length % 3 != 0) {
            vault = null;
        }
        if (magicMods != null && magicMods.length % 3 != 0) {
            magicMods = null;
        }
        this.vault = vault;
        this.magicMods = magicMods;
        this.site = site;
        this.flat = flat;
        this.compact = compact;
        this.embed = embed;
        this.drop = drop;
        this.lifts = lifts;
        this.siteBias = siteBias;
        this.earthwork = earthwork;
        this.posts = posts;
        this.wild = wild;
        // A negative step is clamped, so -3 is stored as 0.
        this.terraceStep = Math.max(0, terraceStep);
        // Kept only with one byte per X/Z column: a 5 by 4 footprint needs exactly 20 bytes, and
        // any other length becomes null.
        this.drape = (drape == null || drape.length != sx * sz) ? null : drape;
        this.retain = retain;
        this.annexDoor = annexDoor;
        this.footprint = footprint;
        this.mine = mine;
        this.design = design;
        // Unmodifiable views over the lists passed in; read() builds fresh lists, so no other code
        // holds them.
        this.rooms = Collections.unmodifiableList(rooms);
        this.id = id;
        this.sizeX = sx;
        this.sizeY = sy;
        this.sizeZ = sz;
        this.groundY = groundY;
        this.levels = Collections.unmodifiableList(levels);
        this.palette = Collections.unmodifiableList(palette);
        this.cells = cells;
        this.definedCount = definedCount;
    }

    /**
     * Builds the grid and metadata from a structure compound; the "size" list gives the X, Y and Z
     * extents in that order.
     */
    public static PrefabStructure read(ResourceLocation id, CompoundTag tag, HolderGetter<Block> blocks) {
        ListTag size = tag.getList("size", Tag.TAG_INT);
        int sx = size.getInt(0);
        int sy = size.getInt(1);
        int sz = size.getInt(2);

        // Single palette at the root, or the first of several palettes.
        ListTag paletteTag = tag.contains("palette", Tag.TAG_LIST)
                ? tag.getList("palette", Tag.TAG_COMPOUND)
                : tag.getList("palettes", Tag.TAG_LIST).getList(0);
        // Palette order matters, because each block entry refers to its state by index into this
        // list.
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(state(blocks, paletteTag.getCompound(i)));
        }

        // Cells no block entry names stay null, which marks them as undefined rather than air.
        BlockState[] cells = new BlockState[sx * sy * sz];
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        int defined = 0;
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.getCompound(i);
            ListTag pos = b.getList("pos", Tag.TAG_INT);
            int x = pos.getInt(0);
            int y = pos.getInt(1);
            int z = pos.getInt(2);
            // Positions outside the declared size are dropped silently.
            if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) {
                continue;
            }
            int state = b.getInt("state");
            // An entry whose palette index is out of range is dropped as well.
            if (state < 0 || state >= palette.size()) {
                continue;
            }
            int idx = (y * sz + z) * sx + x;
            // When a position appears twice, the last entry wins, but the cell is counted only
            // once.
            if (cells[idx] == null) {
                defined++;
            }
            cells[idx] = palette.get(state);
        }

        // Re-aim stairs where a flight turns a corner.
        windingStairs(cells, sx, sy, sz);

        // These defaults hold both when the "rpgprefab" compound is absent and for each key it
        // lacks; baked() passes the same values.
        int groundY = 0;
        List<Level> levels = new ArrayList<>();
        List<Room> rooms = new ArrayList<>();
        MineSpec mine = null;
        String design = null;
        int[] annexDoor = null;
        int[] footprint = null;
        byte[] drapeOff = null;
        String retain = null;
        int terraceStep = 2;
        int siteBias = 50;
        int earthwork = 400;
        String posts = null;
        boolean wild = false;
        int[] lifts = null;
        int embed = 10;
        int drop = 10;
        Site site = Site.DEFAULT;
        boolean flat = false;
        boolean compact = false;
        int[] vault = null;
        int[] magicMods = null;
        if (tag.contains("rpgprefab", Tag.TAG_COMPOUND)) {
            CompoundTag meta = tag.getCompound("rpgprefab");
            groundY = meta.getInt("groundY");
            ListTag lv = meta.getList("levels", Tag.TAG_COMPOUND);
            for (int i = 0; i < lv.size(); i++) {
                CompoundTag l = lv.getCompound(i);
                levels.add(new Level(l.getString("key"), l.getInt("floorY"), l.getInt("cutY")));
            }
            // A spec that fails to decode with a RuntimeException leaves mine null instead of
            // failing the whole read.
            if (meta.contains("mine", Tag.TAG_STRING)) {
                try {
                    mine = MineSpec.decode(meta.getString("mine"));
                } catch (RuntimeException ignored) {
                    mine = null;
                }
            }
            if (meta.contains("design", Tag.TAG_STRING)) {
                design = meta.getString("design");
            }
            if (meta.contains("annexDoor", Tag.TAG_INT_ARRAY)) {
                annexDoor = meta.getIntArray("annexDoor");
            }
            if (meta.contains("footprint", Tag.TAG_INT_ARRAY)) {
                footprint = meta.getIntArray("footprint");
            }
            if (meta.contains("drape", Tag.TAG_BYTE_ARRAY)) {
                drapeOff = meta.getByteArray("drape");
            }
            if (meta.contains("retain", Tag.TAG_STRING)) {
                retain = meta.getString("retain");
            }
            if (meta.contains("terraceStep", Tag.TAG_INT)) {
                terraceStep = meta.getInt("terraceStep");
            }
            if (meta.contains("siteBias", Tag.TAG_INT)) {
                siteBias = meta.getInt("siteBias");
            }
            if (meta.contains("earthwork", Tag.TAG_INT)) {
                earthwork = meta.getInt("earthwork");
            }
            if (meta.contains("posts", Tag.TAG_STRING)) {
                posts = meta.getString("posts");
            }
            // getBoolean yields false for a missing key, so wild, flat and compact default to
            // false.
            wild = meta.getBoolean("wild");
            if (meta.contains("lifts", Tag.TAG_INT_ARRAY)) {
                lifts = meta.getIntArray("lifts");
            }
            if (meta.contains("embed", Tag.TAG_INT)) {
                embed = meta.getInt("embed");
            }
            if (meta.contains("drop", Tag.TAG_INT)) {
                drop = meta.getInt("drop");
            }
            if (meta.contains("site", Tag.TAG_INT_ARRAY)) {
                site = Site.unpack(meta.getIntArray("site"));
            }
            flat = meta.getBoolean("flat");
            compact = meta.getBoolean("compact");
            if (meta.contains("vault", Tag.TAG_INT_ARRAY)) {
                vault = meta.getIntArray("vault");
            }
            if (meta.contains("magicMods", Tag.TAG_INT_ARRAY)) {
                magicMods = meta.getIntArray("magicMods");
            }
            ListTag rl = meta.getList("rooms", Tag.TAG_COMPOUND);
            for (int i = 0; i < rl.size(); i++) {
                CompoundTag r = rl.getCompound(i);
                rooms.add(new Room(r.getString("label"), r.getInt("x1"), r.getInt("z1"),
                        r.getInt("x2"), r.getInt("z2"), r.getInt("floorY"), r.getInt("height")));
            }
        }

        // Constructor arguments follow its parameter order, which differs from the field order.
        return new PrefabStructure(id, sx, sy, sz, groundY, levels, palette, cells, defined, mine,
                design, rooms, annexDoor, footprint, drapeOff, retain, terraceStep, siteBias, earthwork,
                posts, wild, lifts, embed, drop, site, flat, compact, vault, magicMods);
    }

    /**
     * Re-aims bottom-half stairs under a ceiling so a flight that turns a corner faces the direction it is
     * entered from. Changes are collected first and applied at the end, so every check sees the original grid.
     */
    static void windingStairs(BlockState[] cells, int sx, int sy, int sz) {
        // Keyed by flat cell index; holding changes here keeps each test reading the unmodified
        // grid.
        Map<Integer, BlockState> turned = new HashMap<>();
        // Starting at 1 and stopping below sy - 2 keeps y - 1 and y + 2 inside the grid for every
        // candidate.
        for (int y = 1; y < sy - 2; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    BlockState s = cells[(y * sz + z) * sx + x];
                    // Only a bottom-half stair with two open cells above it and a ceiling higher
                    // up is considered.
                    if (!step(s) || !open(cells, sx, sy, sz, x, y + 1, z)
                            || !open(cells, sx, sy, sz, x, y + 2, z)
                            || !ceiling(cells, sx, sy, sz, x, y, z)) {
                        continue;
                    }
                    Direction f = s.getValue(StairBlock.FACING);
                    Direction from = null;
                    boolean foot = true;
                    // Looks one block lower, behind the stair in each direction d, for a bottom
                    // stair facing d, which means that stair climbs into this one. For f = NORTH
                    // and a stair one block west facing EAST, the axes differ, so the flight
                    // arrives from EAST. A feeder on the same axis clears foot but sets nothing.
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        BlockState p = at(cells, sx, sy, sz, x - d.getStepX(), y - 1, z - d.getStepZ());
                        if (step(p) && p.getValue(StairBlock.FACING) == d) {
                            foot = false;
                            if (d.getAxis() != f.getAxis()) {
                                from = d;
                            }
                            break;
                        }
                    }
                    // With no feeder, this is the foot of a flight: the next step is one up ahead,
                    // and the cell behind is blocked at feet or head height, so the step can't be
                    // entered straight on.
                    if (foot && step(at(cells, sx, sy, sz, x + f.getStepX(), y + 1, z + f.getStepZ()))
                            && blocked(cells, sx, sy, sz, x - f.getStepX(), y, z - f.getStepZ())) {
                        // The clockwise side is tried before the counter-clockwise side, and the
                        // first standable cell beside the stair sets the entry direction.
                        for (Direction d : new Direction[]{f.getClockWise(), f.getCounterClockWise()}) {
                            if (stand(cells, sx, sy, sz, x - d.getStepX(), y, z - d.getStepZ())) {
                                from = d;
                                break;
                            }
                        }
                    }
                    if (from == null) {
                        continue;
                    }
                    // setValue changes only FACING, so shape, half and waterlogging carry over.
                    turned.put((y * sz + z) * sx + x, s.setValue(StairBlock.FACING, from));
                    int below = ((y - 1) * sz + z) * sx + x;
                    BlockState soffit = cells[below];
                    // A top-half stair facing against the old direction sits underneath as its
                    // underside; it is turned to the opposite of the new direction so the two keep
                    // matching.
                    if (soffit != null && soffit.getBlock() instanceof StairBlock
                            && soffit.getValue(StairBlock.HALF) == Half.TOP
                            && soffit.getValue(StairBlock.FACING) == f.getOpposite()) {
                        // A top-half stair under the turned step follows it.
                        turned.put(below, soffit.setValue(StairBlock.FACING, from.getOpposite()));
                    }
                }
            }
        }
        // Applied only after the scan, so an earlier turn never feeds a later check.
        turned.forEach((i, s) -> cells[i] = s);
    }

    /** Has a collision shape taller than a quarter block. */
    private static boolean solid(@Nullable BlockState s) {
        // An undefined cell (null) counts as empty, the same as air.
        if (s == null || s.isAir()) {
            return false;
        }
        VoxelShape shape = s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        // Shapes are taken with no neighbours; a carpet (1/16 high) is not solid, while a slab
        // (half a block) is.
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) > 0.25;
    }

    private static @Nullable BlockState at(BlockState[] cells, int sx, int sy, int sz, int x, int y, int z) {
        // Cells outside the grid read as null, which every caller treats as empty.
        return x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz ? null : cells[(y * sz + z) * sx + x];
    }

    private static boolean blocked(BlockState[] cells, int sx, int sy, int sz, int x, int y, int z) {
        BlockState feet = at(cells, sx, sy, sz, x, y, z);
        BlockState head = at(cells, sx, sy, sz, x, y + 1, z);
        // Either the feet or the head cell being solid stops a player from walking through.
        return solid(feet) || solid(head);
    }

    private static boolean stand(BlockState[] cells, int sx, int sy, int sz, int x, int y, int z) {
        BlockState floor = at(cells, sx, sy, sz, x, y - 1, z);
        BlockState feet = at(cells, sx, sy, sz, x, y, z);
        // A floor made of another bottom stair doesn't count, and a null feet cell rules the spot
        // out even though it is not solid.
        return solid(floor) && !step(floor) && feet != null && !blocked(cells, sx, sy, sz, x, y, z);
    }

    /** Something solid 3 to 12 blocks above the stair. */
    private static boolean ceiling(BlockState[] cells, int sx, int sy, int sz, int x, int y, int z) {
        // Scans y + 3 through y + 12, capped at the grid top; if no cell in range is solid, there
        // is no ceiling.
        for (int yy = y + 3; yy <= Math.min(sy - 1, y + 12); yy++) {
            if (!open(cells, sx, sy, sz, x, yy, z)) {
                return true;
            }
        }
        return false;
    }

    private static boolean step(@Nullable BlockState s) {
        // Top-half stairs are excluded; they act as undersides, not walkable steps.
        return s != null && s.getBlock() instanceof StairBlock
                && s.getValue(StairBlock.HALF) == Half.BOTTOM;
    }

    private static boolean open(BlockState[] cells, int sx, int sy, int sz, int x, int y, int z) {
        // Cells above the grid count as open; x and z must already lie inside the grid, which
        // every caller ensures.
        if (y >= sy) {
            return true;
        }
        BlockState s = cells[(y * sz + z) * sx + x];
        return !solid(s);
    }


    /**
     * Wraps an already-built block grid as a {@code PrefabStructure} with no levels, palette or metadata;
     * the cells hold concrete states and nothing is read from disk.
     */
    public static PrefabStructure baked(ResourceLocation id, int sx, int sy, int sz, int groundY,
                                        BlockState[] cells) {
        // The count comes from the array itself, so any mix of null and concrete states is
        // accepted.
        int defined = 0;
        for (BlockState b : cells) {
            if (b != null) {
                defined++;
            }
        }
        // Same defaults as read() uses when the metadata is absent.
        return new PrefabStructure(id, sx, sy, sz, groundY, List.of(), List.of(), cells, defined,
                null, null, List.of(), null, null, null, null, 2, 50, 400,
                null, false, null, 10, 10, Site.DEFAULT, false, false, null, null);
    }

    /* --- query --- */

    public boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    /** The state at a cell, or null if it is outside the grid or undefined. */
    public @Nullable BlockState get(int x, int y, int z) {
        // Uses the same flat index as read() and windingStairs.
        return inside(x, y, z) ? cells[(y * sizeZ + z) * sizeX + x] : null;
    }

    public boolean isDefined(int x, int y, int z) {
        return get(x, y, z) != null;
    }

    /**
     * Counted at construction; windingStairs only re-aims cells that are already defined, so the
     * count is unaffected.
     */
    public int definedCount() {
        return definedCount;
    }

    public int solidCount() {
        // Counts every defined cell that is not air, so slabs and carpets count too, unlike the
        // private solid() check.
        int n = 0;
        for (BlockState s : cells) {
            if (s != null && !s.isAir()) {
                n++;
            }
        }
        return n;
    }

    public int count(Block block) {
        int n = 0;
        for (BlockState s : cells) {
            if (s != null && s.is(block)) {
                n++;
            }
        }
        return n;
    }

    /** Height of the highest non-air block above groundY, or 0 if there is none. */
    public int heightAboveGround() {
        // Scans from the top row down to groundY + 1, and the first non-air block ends the search.
        // With sizeY 20, groundY 5 and the highest block at y 12, the result is 7. When groundY is
        // at or above sizeY - 1, the loop never runs and 0 is returned.
        for (int y = sizeY - 1; y > groundY; y--) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockState s = get(x, y, z);
                    if (s != null && !s.isAir()) {
                        return y - groundY;
                    }
                }
            }
        }
        return 0;
    }
}
