package com.zalvira.placement;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Records the prior state of every block a placement changes, block-entity data included, so the placement can be
 * restored later.
 */
public final class BlockLog {
    /** A log that records nothing. */
    public static final BlockLog OFF = new BlockLog(false);

    private final boolean on;
    /**
     * Every logged position gets one slot at the same index in written, positions, before and,
     * once sealed, after and contents; tags holds only indices whose block had a block entity.
     */
    private final Long2IntOpenHashMap seen = new Long2IntOpenHashMap(); // pos -> index into the lists below
    private final List<Block> written = new ArrayList<>(); // the last block we wrote at each position
    private final LongArrayList positions = new LongArrayList();
    private final List<BlockState> before = new ArrayList<>();
    private final Int2ObjectOpenHashMap<CompoundTag> tags = new Int2ObjectOpenHashMap();
    // Grass, mycelium or nylium recorded under a changed block. Such soil changes by itself, so it is not checked by
    // untouched() and is always restored.
    private final it.unimi.dsi.fastutil.longs.LongOpenHashSet covered = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    // Filled by seal(): what we *intended* to leave at each position.
    private Block[] after;
    private int[] contents; // hash of each position's container contents at seal time
    private int overflow; // items reported through overflowed()

    private BlockLog(boolean on) {
        this.on = on;
    }

    public static BlockLog recording() {
        return new BlockLog(true);
    }

    /**
     * Call before the builder overwrites a block. Also records the block below when it is grass-like or nylium soil,
     * which may change by itself once covered.
     */
    public void remember(Level level, BlockPos p) {
        if (!on)
            return;
        // A repeat call for a position first logged as covered soil takes it out of covered, so it
        // is checked and may be kept like any other changed block.
        if (!record(level, p)) {
            // Already recorded: the position is one we change ourselves, not merely covered soil.
            covered.remove(p.asLong());
            return;
        }
        BlockPos below = p.below();
        Block ground = level.getBlockState(below).getBlock();
        // The soil below is logged only on its first sighting; if it was already logged as a
        // changed block it does not become covered.
        if ((ground instanceof net.minecraft.world.level.block.SpreadingSnowyDirtBlock
                || ground instanceof net.minecraft.world.level.block.NyliumBlock) && record(level, below))
            covered.add(below.asLong());
    }

    /** Whether a change from {@code was} to {@code now} can happen without a player. */
    private static boolean natural(Block was, Block now) {
        // Fluids and ice melt or flow by themselves, so any change from them, or to a fluid,
        // counts as natural.
        if (was instanceof net.minecraft.world.level.block.LiquidBlock || was == net.minecraft.world.level.block.Blocks.ICE
                || now instanceof net.minecraft.world.level.block.LiquidBlock)
            return true;
        BlockState w = was.defaultBlockState();
        BlockState n = now.defaultBlockState();
        if ((w.is(net.minecraft.tags.BlockTags.DIRT) || was == net.minecraft.world.level.block.Blocks.FARMLAND
                || was == net.minecraft.world.level.block.Blocks.DIRT_PATH)
                && (n.is(net.minecraft.tags.BlockTags.DIRT) || now == net.minecraft.world.level.block.Blocks.FARMLAND
                        || now == net.minecraft.world.level.block.Blocks.DIRT_PATH))
            return true;
        // Copper that changed stage within the same family.
        if (was instanceof net.minecraft.world.level.block.WeatheringCopper
                && now instanceof net.minecraft.world.level.block.WeatheringCopper
                && net.minecraft.world.level.block.WeatheringCopper.getFirst(was) == net.minecraft.world.level.block.WeatheringCopper.getFirst(now))
            return true;
        // A growing plant that became a tree or another plant.
        boolean growable = was instanceof net.minecraft.world.level.block.BonemealableBlock
                || was instanceof net.minecraft.world.level.block.GrowingPlantBlock;
        // Both tests use default states, so a block's current properties never affect the answer.
        if (growable && (n.is(net.minecraft.tags.BlockTags.LOGS) || n.is(net.minecraft.tags.BlockTags.LEAVES)
                || now instanceof net.minecraft.world.level.block.BonemealableBlock
                || now instanceof net.minecraft.world.level.block.GrowingPlantBlock))
            return true;
        return false;
    }

    /** First look wins: a position already recorded keeps its original state. */
    private boolean record(Level level, BlockPos p) {
        if (seen.containsKey(p.asLong()))
            return false;
        // The index is taken before the add, so it equals the new entry's slot in every parallel
        // list.
        seen.put(p.asLong(), positions.size());
        positions.add(p.asLong());
        before.add(level.getBlockState(p));
        // Until wrote() says otherwise, the block we wrote is assumed to be the block that was
        // there.
        written.add(before.get(before.size() - 1).getBlock());
        var be = level.getBlockEntity(p);
        if (be != null) {
            // Keyed by index, not position, so restore() can look the tag up while walking the
            // lists.
            tags.put(positions.size() - 1, be.saveWithFullMetadata(level.registryAccess()));
        }
        return true;
    }

    /** Sets a block (remembering the old one first). */
    public void set(Level level, BlockPos p, BlockState state, int flags) {
        // Must come before setBlock so record() reads the old state rather than ours.
        remember(level, p);
        // Known shape: neighbours get no shape updates from this write.
        level.setBlock(p, state, flags | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
        wrote(p, state);
    }

    /** Records what we wrote at a logged position, for placements that bypass {@link #set}. */
    void wrote(BlockPos p, BlockState state) {
        if (!on)
            return;
        int i = seen.getOrDefault(p.asLong(), -1);
        // A position that was never remembered is ignored; wrote() does not add entries.
        if (i >= 0)
            written.set(i, state.getBlock());
    }

    public int size() {
        return positions.size();
    }

    void overflowed(int n) {
        overflow += n;
    }

    public int overflow() {
        return overflow;
    }

    /**
     * Call when building has finished: stores the block each position should hold and a hash of its container
     * contents. Where a solid block other than the one we wrote stands, the written block is taken instead.
     */
    void seal(Level level) {
        if (!on)
            return;
        after = new Block[positions.size()];
        contents = new int[positions.size()];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < positions.size(); i++) {
            m.set(positions.getLong(i));
            BlockState now = level.getBlockState(m);
            var w = written.get(i);
            // Air or a replaceable block (grass, snow layer) is taken as what now stands, since
            // the build may have left it so; a different solid block is treated as foreign and the
            // written block stays expected.
            after[i] = now.isAir() || now.canBeReplaced() || now.getBlock() == w ? now.getBlock() : w;
            // Runs after the build, so later changes are compared against the filled containers,
            // not the state before placement.
            contents[i] = contentHash(level.getBlockEntity(m));
        }
    }

    /** A hash of what a container or machine holds; 0 for anything else. */
    private static int contentHash(@Nullable net.minecraft.world.level.block.entity.BlockEntity be) {
        // Tom's storage: hash only the block's own items.
        if (be != null && com.zalvira.compat.TomsStorage.is(be.getBlockState()))
            return java.util.Objects.hashCode(com.zalvira.compat.TomsStorage.ownItems(be));
        // Magic mod blocks keep their items in saved data, so hash the whole tag.
        if (be != null && be.getLevel() != null && (com.zalvira.compat.MagicMods.IRONS.is(be.getBlockState())
                || com.zalvira.compat.MagicMods.ARCANUS.is(be.getBlockState())))
            return be.saveWithoutMetadata(be.getLevel().registryAccess()).hashCode();
        if (be instanceof net.minecraft.world.Container c) {
            int h = 1;
            for (int i = 0; i < c.getContainerSize(); i++) {
                var st = c.getItem(i);
                // Order-sensitive like List.hashCode: the same items in different slots hash
                // differently. An empty container still hashes to a non-zero value.
                h = 31 * h + st.getCount() * 7 + net.minecraft.world.item.ItemStack.hashItemAndComponents(st);
            }
            return h;
        }
        return 0;
    }

    /** Counts item-holding block entities at logged positions that are neither natural nor the block we left there. */
    public int foreignContainers(Level level) {
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < positions.size(); i++) {
            m.set(positions.getLong(i));
            var be = level.getBlockEntity(m);
            // Reads after[i] with no null check, so this must only run on a sealed log.
            if (be != null && !be.getBlockState().is(com.zalvira.util.ModTags.NATURAL_BLOCK_ENTITIES)
                    && be.getBlockState().getBlock() != after[i]
                    && (be instanceof net.minecraft.world.Container
                        || level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                                m.immutable(), null) != null))
                n++;
        }
        return n;
    }

    /**
     * Whether the placement still stands as sealed: every block we changed is still there (allowing for
     * {@link #natural} changes) and no container's contents changed. Reads only.
     */
    public boolean untouched(Level level) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < positions.size(); i++) {
            if (covered.contains(positions.getLong(i)))
                continue;
            m.set(positions.getLong(i));
            var now = level.getBlockState(m);
            // Positions where we kept the original block, or meant to leave air, are not checked
            // for the block itself, only for contents.
            if (before.get(i).getBlock() != after[i] && !after[i].defaultBlockState().isAir()
                    && now.getBlock() != after[i] && (now.isAir() || !natural(after[i], now.getBlock())))
                return false;
            // Checked for every non-covered position, even those skipped by the block test above.
            if (contentHash(level.getBlockEntity(m)) != contents[i])
                return false;
        }
        return true;
    }

    /**
     * The first position whose block is still the one we left but whose contents changed, or {@code null} if there
     * is none or the log was never sealed.
     */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.core.BlockPos usedContainer(Level level) {
        if (after == null) return null;
        net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int i = 0; i < positions.size(); i++) {
            m.set(positions.getLong(i));
            // Returns a copy because m is reused for the next position.
            if (level.getBlockState(m).getBlock() == after[i] && contentHash(level.getBlockEntity(m)) != contents[i]) return m.immutable();
        }
        return null;
    }

    public int restoreAll(ServerLevel level) {
        return restore(level, positions.size(), 0);
    }

    /**
     * Undoes entries {@code [to, from)} in reverse order, putting back each block and its block-entity data.
     * Returns how many positions were kept.
     */
    int restore(ServerLevel level, int from, int to) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int kept = 0;
        // Reverse order undoes later writes first, so a position logged twice ends at its earliest
        // state; from is exclusive, e.g. restore(level, 10, 4) undoes indices 9 down to 4.
        for (int i = from - 1; i >= to; i--) {
            m.set(positions.getLong(i));
            var now = level.getBlockState(m);
            var be = level.getBlockEntity(m);
            if (keeps(i, now)) { // a block that is not ours stands here now: leave it
                kept++;
                continue;
            }
            // Empty the container first, so replacing the block drops nothing.
            if (be instanceof net.minecraft.world.Container c)
                c.clearContent();
            level.setBlock(m, before.get(i), net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                    | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
            CompoundTag tag = tags.get(i);
            // The block entity is fetched after setBlock, since the old one is replaced with the
            // block.
            var back = tag == null ? null : level.getBlockEntity(m);
            if (back != null) {
                back.loadWithComponents(tag, level.registryAccess());
                back.setChanged();
            }
        }
        return kept;
    }

    /** Whether restore must leave position {@code i} alone: a solid block other than ours, and not a natural change. */
    private boolean keeps(int i, BlockState now) {
        // An unsealed log keeps nothing, so everything is restored; covered soil is always
        // restored.
        if (after == null || covered.contains(positions.getLong(i))) return false;
        var a = after[i];
        // Where we meant to leave air, any solid block now there is kept, even a natural one.
        return !now.isAir() && now.getBlock() != a && !now.canBeReplaced()
                && (a.defaultBlockState().isAir() || !natural(a, now.getBlock()));
    }
}
