package com.zalvira.placement;

import com.mojang.logging.LogUtils;
import com.zalvira.config.PrefabConfig;
import com.zalvira.gen.BS;
import com.zalvira.gen.proc.MineBuilder;
import com.zalvira.gen.proc.MinePlan;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Digs the mine a prefab's blueprint describes below it, and puts what was dug
 * out into recovery chests.
 */
public final class MineExcavator {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Parsed block states, cached per block description.
    private static final Map<BS, BlockState> STATES = new ConcurrentHashMap<>();

    // Send changes to clients without notifying neighbours.
    private static final int FLAGS = Block.UPDATE_CLIENTS;

    public static final String RECOVERY_TAG = "zalvira_recovery";

    private MineExcavator() {}

    /** What a dig did: how deep, what was cleared, and what was recovered. */
    public record Result(int depth, int bottomY, int cleared, int chests,
            List<ItemStack> summary, int moved) {}

    public static BlockState state(BS bs) {
        // Parsed once per distinct description; later lookups return the cached state.
        return STATES.computeIfAbsent(bs, b -> {
            var t = new CompoundTag();
            t.putString("Name", b.name);
            if (!b.props.isEmpty()) {
                var p = new CompoundTag();
                for (var e : b.props.entrySet()) p.putString(e.getKey(), e.getValue());
                t.put("Properties", p);
            }
            return PrefabStructure.state(PrefabStructure.BLOCKS, t);
        });
    }

    /**
     * The mine floor for {@code anchorWorldY}: the configured depth, but at least
     * twelve blocks below the anchor and no lower than eight above the world bottom.
     */
    public static int targetFloor(Level level, int anchorWorldY) {
        int wanted = PrefabConfig.get(PrefabConfig.MINE_BOTTOM_Y, -32);
        int lowest = level.getMinBuildHeight() + 8;
        // The floor is the configured Y, raised to at least 12 below the anchor and clamped to 8
        // above world bottom. For example, anchor 60, config -32 and bottom -64 give -32; anchor
        // -50 gives -56.
        return Math.max(lowest, Math.min(wanted, anchorWorldY - 12));
    }

    /** The plan for the mine under {@code origin}, or null when the prefab has none. */
    @Nullable
    public static MinePlan plan(Level level, PrefabStructure s, BlockPos origin) {
        var spec = s.mine;
        if (spec == null) return null;
        int anchorWorldY = origin.getY() + spec.y();
        return MineBuilder.build(spec, anchorWorldY, targetFloor(level, anchorWorldY), 0);
    }

    /**
     * Whether a plan cell is defined by the template; such cells are left to the
     * builder.
     */
    static boolean templateCell(PrefabStructure s, int x, int y, int z) {
        return s.inside(x, y, z) && s.isDefined(x, y, z);
    }

    /** Dig the whole mine at once. */
    public static Result excavate(ServerLevel level, PrefabStructure s, BlockPos origin, Rotation rotation,
            BlockLog log) {
        var dig = new Dig(level, s, origin, rotation, log);
        // Unlimited cells per step, so the loop ends after one pass over the plan.
        while (!dig.step(Integer.MAX_VALUE)) {}
        return dig.finish();
    }

    /**
     * A mine dug a slice at a time, so it can be spread over several ticks.
     */
    public static final class Dig {
        private final ServerLevel level;
        private final PrefabStructure s;
        private final BlockPos origin;
        private final Rotation rotation;
        private final BlockLog log;
        @Nullable
        private final MinePlan plan;
        private final Map<BlockState, Integer> cleared = new LinkedHashMap<>();
        private final List<ItemStack> contents = new ArrayList<>();
        private final Map<Item, Integer> items = new LinkedHashMap<>();
        private final PrefabConfig.Recovery mode = PrefabConfig.get(PrefabConfig.MINE_RECOVERY,
                PrefabConfig.Recovery.DROPS);
        private final ItemStack tool = new ItemStack(Items.IRON_PICKAXE);
        private final long start = System.nanoTime();
        private int next;

        public Dig(ServerLevel level, PrefabStructure s, BlockPos origin, Rotation rotation, BlockLog log) {
            this.level = level;
            this.s = s;
            this.origin = origin;
            this.rotation = rotation;
            this.log = log;
            this.plan = MineExcavator.plan(level, s, origin);
        }

        /** Dig a single slice: {@code true} once the plan is exhausted. */
        public boolean step(int cells) {
            if (plan == null) return true;
            var m = new BlockPos.MutableBlockPos();
            // Summing in long keeps a large cell count such as Integer.MAX_VALUE from overflowing
            // past the op list size.
            int end = (int) Math.min(plan.ops.size(), (long) next + cells);
            while (next < end) {
                var op = plan.ops.get(next++);
                // Cells the template defines belong to the house, not the mine.
                if (!MineExcavator.templateCell(s, op.x(), op.y(), op.z())) {
                    var w = PlacementMath.toWorld(origin, rotation, op.x(), op.y(), op.z());
                    // The lowest and highest build rows are skipped, so the world's bottom row is
                    // never touched.
                    if (w.getY() <= level.getMinBuildHeight() || w.getY() >= level.getMaxBuildHeight())
                        continue;
                    m.set(w);
                    var cur = level.getBlockState(m);
                    // A negative destroy speed marks unbreakable blocks, which are left alone.
                    if (cur.getDestroySpeed(level, m) < 0) continue;
                    var be = level.getBlockEntity(m);
                    // Blocks whose items cannot all be extracted are skipped whole, so no stored
                    // items are destroyed.
                    if (be != null && !emptiable(level, m, be)) continue;
                    // The block entity is logged before its contents are emptied, so the log holds
                    // it as it was.
                    if (be != null) log.remember(level, m);
                    // Only source-style liquid blocks count as fluid; waterlogged blocks are taken
                    // as solid and recovered.
                    var fluid = !cur.getFluidState().isEmpty() && cur.getBlock() instanceof LiquidBlock;
                    switch (op.kind()) {
                        case SHELL -> {
                            // The lining only replaces open or loose ground: air,
                            // fluid, replaceable blocks, falling blocks, dirt and
                            // clay. Solid rock stays as it is.
                            boolean open = cur.isAir() || fluid
                                    || cur.canBeReplaced()
                                    || cur.getBlock() instanceof FallingBlock
                                    || cur.is(BlockTags.DIRT)
                                    || cur.is(Blocks.CLAY);
                            if (!open) continue;
                            // Fluid and air yield nothing, so they are replaced without being
                            // recorded.
                            if (!cur.isAir() && !fluid) take(m, cur);
                            log.set(level, m, MineExcavator.state(op.state()).rotate(level, m, rotation), FLAGS);
                        }
                        case CARVE -> {
                            if (cur.isAir()) continue;
                            if (!fluid) take(m, cur);
                            log.set(level, m, Blocks.AIR.defaultBlockState(), FLAGS);
                        }
                        case PLACE -> {
                            if (!cur.isAir() && !fluid) take(m, cur);
                            log.set(level, m, MineExcavator.state(op.state()).rotate(level, m, rotation), FLAGS);
                        }
                    }
                }
            }
            return next >= plan.ops.size();
        }

        /**
         * Record a cleared block and collect what it yields: the block itself or
         * its drops, depending on the recovery mode.
         */
        private void take(BlockPos m, BlockState cur) {
            MineExcavator.record(level, m, cur, cleared, contents);
            if (mode == PrefabConfig.Recovery.BLOCKS) {
                var it = cur.getBlock().asItem();
                if (it != Items.AIR) items.merge(it, 1, Integer::sum);
            } else if (mode == PrefabConfig.Recovery.DROPS) {
                // Drops are computed at the first chest slot, or the origin if there are none,
                // rather than at the dug cell.
                var chamber = plan.chestSlots.isEmpty() ? origin
                        : PlacementMath.toWorld(origin, rotation,
                        plan.chestSlots.get(0).x(), plan.chestSlots.get(0).y(), plan.chestSlots.get(0).z());
                // With a null entity and a fixed iron pickaxe, drops follow that tool. Modes other
                // than BLOCKS or DROPS record the block but recover nothing.
                for (var drop : Block.getDrops(cur, level, chamber, null, null, tool))
                    items.merge(drop.getItem(), drop.getCount(), Integer::sum);
            }
        }

        public Result finish() {
            if (plan == null) return new Result(0, origin.getY(), 0, 0, List.of(), 0);
            return MineExcavator.recover(level, plan, origin, rotation, log, cleared, items, contents, start);
        }
    }

    /** Put what was collected into chests and report what was done. */
    private static Result recover(ServerLevel level, MinePlan plan, BlockPos origin, Rotation rotation, BlockLog log,
            Map<BlockState, Integer> cleared, Map<Item, Integer> items, List<ItemStack> contents, long start) {
        var stacks = new ArrayList<ItemStack>();
        for (var e : items.entrySet()) {
            int left = e.getValue();
            // Counts are split into stacks of at most the item's max size. For example, 130
            // cobblestone at 64 gives 64, 64 and 2.
            int max = new ItemStack(e.getKey()).getMaxStackSize();
            while (left > 0) {
                int n = Math.min(max, left);
                stacks.add(new ItemStack(e.getKey(), n));
                left -= n;
            }
        }
        // Container contents go after the dug items, so they are the first to overflow when chests
        // run out.
        stacks.addAll(contents);
        int chests = fillChests(level, plan, origin, rotation, stacks, log);

        // Container contents are left out of the summary, which covers only dug items, largest
        // first.
        var summary = items.entrySet().stream()
                .sorted(Map.Entry.<Item, Integer>comparingByValue(Comparator.reverseOrder()))
                .map(e -> new ItemStack(e.getKey(), e.getValue()))
                .toList();
        int count = cleared.values().stream().mapToInt(Integer::intValue).sum();
        int moved = contents.stream().mapToInt(ItemStack::getCount).sum();
        var bottom = PlacementMath.toWorld(origin, rotation, plan.spec.x(), plan.bottomY, plan.spec.z());
        LOGGER.info("Excavated mine below {}: {} levels down to y={}, {} blocks cleared, {} recovery chests, {} ms",
                origin, plan.depth, bottom.getY(), count, chests, (System.nanoTime() - start) / 1_000_000L);
        return new Result(plan.depth, bottom.getY(), count, chests, summary, moved);
    }

    /** Whether every item the block entity holds can be taken out of it. */
    private static boolean emptiable(ServerLevel level, BlockPos pos, BlockEntity be) {
        // Plain containers are emptied by clearing them in record, so they always qualify.
        if (be instanceof Container) return true;
        var h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (h == null) return true;
        // Every non-empty slot must allow its whole stack to be extracted.
        for (int i = 0; i < h.getSlots(); i++) {
            var in = h.getStackInSlot(i);
            // A simulated extract; any slot that gives back less than its stack blocks the dig.
            if (!in.isEmpty() && h.extractItem(i, in.getCount(), true).getCount() != in.getCount())
                return false;
        }
        return true;
    }

    private static void record(ServerLevel level, BlockPos pos, BlockState state,
            Map<BlockState, Integer> cleared, List<ItemStack> contents) {
        var be = level.getBlockEntity(pos);
        if (be instanceof Container c) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                var s = c.getItem(i);
                if (!s.isEmpty()) contents.add(s.copy());
            }
            // Cleared after copying, so the items exist only in contents from here on.
            c.clearContent();
        } else if (be != null) {
            var h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            if (h != null)
                for (int i = 0; i < h.getSlots(); i++) {
                    var out = h.extractItem(i, h.getStackInSlot(i).getCount(), false);
                    if (!out.isEmpty()) contents.add(out);
                }
        }
        cleared.merge(state, 1, Integer::sum);
    }

    /**
     * Build chests at the plan's chest slots, as many as the stacks need and the
     * free slots allow, and fill them. Returns how many were built.
     */
    private static int fillChests(ServerLevel level, MinePlan plan, BlockPos origin, Rotation rotation,
            List<ItemStack> stacks, BlockLog log) {
        int used = 0;
        int index = 0;
        var slots = plan.chestSlots;
        // A double chest holds 54 stacks.
        int needed = Math.max(1, (stacks.size() + 53) / 54);
        for (int s = 0; s < slots.size() && used < needed; s++) {
            var slot = slots.get(s);
            var a = PlacementMath.toWorld(origin, rotation, slot.x(), slot.y(), slot.z());
            var b = PlacementMath.toWorld(origin, rotation,
                    slot.x() + slot.pair().dx, slot.y(), slot.z() + slot.pair().dz);
            var facing = rotation.rotate(Direction.byName(slot.facing().n()));
            // The pair's side relative to facing picks LEFT or RIGHT; if the second cell is not
            // beside the first, both halves stay single chests.
            var typeA = b.equals(a.relative(facing.getClockWise())) ? ChestType.LEFT
                    : b.equals(a.relative(facing.getCounterClockWise())) ? ChestType.RIGHT : ChestType.SINGLE;
            var typeB = typeA == ChestType.SINGLE ? ChestType.SINGLE : typeA.getOpposite();
            var left = Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, facing).setValue(ChestBlock.TYPE, typeA);
            var right = Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, facing).setValue(ChestBlock.TYPE, typeB);
            // Slots that are not fully clear are skipped without counting toward used, so the next
            // slot is tried.
            if (!level.getBlockState(a).isAir() || !level.getBlockState(b).isAir()) continue;
            log.set(level, a, left, Block.UPDATE_ALL);
            log.set(level, b, right, Block.UPDATE_ALL);
            for (var p : new BlockPos[] {a, b})
                if (level.getBlockEntity(p) instanceof ChestBlockEntity chest) {
                    // Each half takes up to its own size, filling the first cell before the
                    // second.
                    for (int i = 0; i < chest.getContainerSize() && index < stacks.size(); i++)
                        chest.setItem(i, stacks.get(index++));
                    chest.setChanged();
                }
            used++;
        }
        // What does not fit is dropped just above the first chest slot.
        var drop = slots.isEmpty() ? origin
                : PlacementMath.toWorld(origin, rotation, slots.get(0).x(), slots.get(0).y() + 1, slots.get(0).z());
        while (index < stacks.size()) {
            // The overflow count is passed to the log before each leftover stack is spawned as an
            // item entity.
            log.overflowed(stacks.get(index).getCount());
            var e = new ItemEntity(level, drop.getX() + 0.5, drop.getY() + 0.5, drop.getZ() + 0.5,
                    stacks.get(index++));
            e.setNoPickUpDelay();
            // A recovery drop does not despawn while it waits to be found.
            e.setUnlimitedLifetime();
            // The tag marks these entities as mine recovery drops.
            e.addTag(RECOVERY_TAG);
            level.addFreshEntity(e);
        }
        return used;
    }

    /** A line naming what was dug up, most first, for the message to a builder. */
    public static String summary(Result r, int max) {
        return r.summary().stream().limit(max)
                .map(s -> s.getCount() + " " + s.getHoverName().getString())
                .collect(Collectors.joining(", "));
    }
}
