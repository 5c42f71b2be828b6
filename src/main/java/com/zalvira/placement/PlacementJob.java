package com.zalvira.placement;

import com.mojang.logging.LogUtils;
import com.zalvira.config.PrefabConfig;
import com.zalvira.structure.PrefabStructure;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * One house placed, or one placement undone, as a queue of steps run across
 * server ticks.
 * <p>
 * A placement plans its drape, land blend, paths and clearing, lays the
 * foundation and the layers, then the cellar, blend, sweep, groundwork, paths
 * and mine, and finally seals its block log. With a pace, it waits between
 * storeys and strips.
 */
public final class PlacementJob {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Time each tick may spend running job steps. */
    private static final long BUDGET_NANOS = 15_000_000L;
    /** Blocks handled per step when undoing a placement or clearing trees. */
    private static final int UNDO_STEP = 4096;
    /** Blocks per step when digging the mine. */
    private static final int MINE_STEP = 1024;
    /** Ticks to wait after each strip when a storey is split into strips. */
    private static final int STRIP_TICKS = 1;

    /**
     * Jobs share one static list; tick runs steps from the first job that is not waiting, so jobs
     * added later wait their turn.
     */
    private static final List<PlacementJob> RUNNING = new ArrayList<>();

    private final ServerLevel level;
    private final String name;
    final BoundingBox box;
    final BlockLog log;
    private final Deque<Runnable> steps = new ArrayDeque<>();
    private final Consumer<PrefabPlacer.Placed> onDone;

    /** When the job was made. */
    private final long start = System.nanoTime();
    /** The slowest single step, in ms. */
    private long longest;
    /** The step running now, and the name of the slowest one. */
    private String current = "";
    private String slowest = "";
    /** A step threw, and the rest of the job was dropped. */
    private boolean failed;

    /** Ticks to wait after each storey — 0 does not wait. */
    private final int pace;
    /** Ticks left before the next step may run. */
    private int waiting;
    /** Who started the job, so hurry can pick out their builds. */
    private @Nullable UUID owner;
    /** Skips the waits and the strip effects. */
    private boolean hurried;
    /** Whether build effects are shown. */
    private final boolean effects;
    /** Randomness for the strip effects. */
    private final RandomSource random = RandomSource.create();

    /** Counts for the undo result and the log line. */
    private int kept, filled, blended, faced, laid, cleared;
    /** Tree blocks the sweep took that the clearing did not plan. */
    private int swept;
    /** The paths planned out of the house. */
    private PathOut.Plan paths = PathOut.Plan.EMPTY;
    /** The trees planned to be cleared. */
    private Clearing clearing = Clearing.EMPTY;
    /** Positions of blocks placed besides the structure's own cells. */
    private final LongArrayList besides = new LongArrayList();
    private TerrainBlender.Plan blendPlan = TerrainBlender.Plan.EMPTY;
    private @Nullable Drape drape;
    private @Nullable MineExcavator.Result mine;

    PlacementJob(ServerLevel level, String name, PrefabStructure data, BlockPos origin,
                 Rotation rotation, @Nullable Predicate<BlockPos> blend, BlockLog log,
                 int pace, Consumer<PrefabPlacer.Placed> onDone) {
        this.level = level;
        this.name = name;
        this.log = log;
        this.pace = pace;
        // Effects only play for paced builds, as unpaced ones run without waits.
        this.effects = pace > 0 && BuildEffects.on();
        this.onDone = onDone;
        this.box = PlacementMath.worldBox(data, origin, rotation);

        // Plan the drape first, then the land blend and the paths against it.
        add("drape", () -> {
            drape = Drape.plan(level, data, origin, rotation);
            if (blend != null && drape != null && TerrainBlender.enabled()) try {
                blendPlan = TerrainBlender.plan(level, data, origin, rotation, blend, drape);
            } catch (RuntimeException e) {
                LOGGER.error("Planning the land around {} at {} failed", name, origin, e);
            }
            if (blend != null) paths = PathOut.plan(level, data, origin, rotation, drape, blendPlan, blend);
        });
        // plan the trees to clear round the house
        add("clearing", () -> {
            if (blend == null) return;
            try {
                clearing = Clearing.plan(level, data, origin, rotation, drape, paths, blend);
            } catch (RuntimeException e) {
                LOGGER.error("Planning the trees to clear round {} at {} failed", name, origin, e);
            }
        });
        add("clear", new Runnable() {
            @Override public void run() {
                // Clearing carries on from the cleared count, handling up to UNDO_STEP cells per
                // run.
                cleared = clearing.apply(level, log, cleared, UNDO_STEP);
                // re-queued until every planned cell is cleared
                if (cleared < clearing.cells.length) steps.addFirst(this);
            }
        });
        // with a pace, the foundation goes in before the layers
        if (pace > 0) foundation(data, origin, rotation);
        if (effects) add("start", () -> BuildEffects.start(level, box, PlacementMath.groundLevel(data, origin)));

        // Strip width in x so a storey spreads over about pace ticks: sizeX 20 with pace 5 gives
        // ceil(20 / 5) = 4 columns per strip, so 5 strips. A pace of 0 or 1 keeps whole layers.
        int strip = pace < 2 ? data.sizeX : Math.max(1, (data.sizeX * STRIP_TICKS + pace - 1) / pace);
        for (int ly = 0; ly < data.sizeY; ly++) {
            int y = ly;
            // Layers under ground, and any layer when unpaced or when one strip covers the width,
            // go in whole in one step.
            if (pace == 0 || y < data.groundY || strip >= data.sizeX) {
                add("layer " + y, () -> {
                    PrefabPlacer.placeLayer(level, data, origin, rotation, y, 0, data.sizeX, drape, log, besides);
                    // Only above-ground layers of a paced build set a wait, here the full pace
                    // after each storey.
                    if (pace > 0 && y >= data.groundY) working(data, origin, rotation, y, 0, data.sizeX, pace);
                });
            } else {
                for (int lx = 0; lx < data.sizeX; lx += strip) {
                    int x0 = lx, x1 = Math.min(data.sizeX, lx + strip);
                    add("layer " + y, () -> {
                        PrefabPlacer.placeLayer(level, data, origin, rotation, y, x0, x1, drape, log, besides);
                        working(data, origin, rotation, y, x0, x1, STRIP_TICKS);
                    });
                }
            }
        }

        // without a pace, the foundation goes in after the layers
        if (pace == 0) foundation(data, origin, rotation);

        add("cellar", () -> {
            if (drape == null) return;
            int ground = PlacementMath.groundLevel(data, origin);
            for (Drape.Cell c : drape.cellar()) {
                BlockPos p = PlacementMath.toWorld(origin, rotation, c.x(), 0, c.z()).atY(ground + c.y());
                if (PrefabPlacer.foreign(level, p)) continue;
                BlockState want = c.state().rotate(level, p, rotation);
                log.set(level, p, want, Block.UPDATE_CLIENTS);

                // Cellar cells are logged as placed besides the structure so they show up in the
                // result.
                besides.add(p.asLong());
            }
        });

        // Blend the surrounding land into the house.
        if (blend != null && TerrainBlender.enabled()) add("blend", () -> {
            try {
                // With no drape, the blend is planned now without one, as the first step skipped
                // it.
                if (drape == null) blendPlan = TerrainBlender.plan(level, data, origin, rotation, blend, null);
                blended = TerrainBlender.apply(level, blendPlan, log);
            // a blend failure still leaves the house standing
            } catch (RuntimeException e) {
                LOGGER.error("Blending the land around {} at {} failed", name, origin, e);
            }
        });

        // Take tree blocks left hanging that the clearing did not plan.
        add("sweep", () -> {
            if (drape == null && data.drape == null) return;
            try {
                swept = clearing.sweep(level, data, origin, rotation, drape, blendPlan, log, blend);
                if (swept > 0) LOGGER.warn("Placing {} at {} left {} blocks of trees hanging that the clearing did not plan (taken)", name, origin, swept);
            } catch (RuntimeException e) {
                LOGGER.error("Sweeping round {} at {} failed", name, origin, e);
            }
        });

        // Dress the ground round the drape.
        add("groundwork", () -> {
            if (drape == null) return;
            try {
                faced = Groundwork.dress(level, data, origin, rotation, drape, blendPlan, log, blend);
            } catch (RuntimeException e) {
                LOGGER.error("Finishing the ground round {} at {} failed", name, origin, e);
            }
        });

        // Lay the planned paths.
        add("paths", () -> {
            try {
                laid = PathOut.apply(level, paths, blend, log, p -> besides.add(p.asLong()));
            } catch (RuntimeException e) {
                LOGGER.error("Laying the paths out of {} at {} failed", name, origin, e);
            }
        });

        // Dig the mine, a slice per step.
        if (data.mine != null && PrefabConfig.get(PrefabConfig.DEEP_MINES, true)) add("mine", new Runnable() {
            private MineExcavator.Dig dig;

            @Override public void run() {
                try {
                    if (dig == null) dig = new MineExcavator.Dig(level, data, origin, rotation, log);
                    // The dig is made on first run and kept between runs; the step goes back to
                    // the front until the dig reports done.
                    if (!dig.step(MINE_STEP)) steps.addFirst(this);
                    else mine = dig.finish();
                } catch (RuntimeException e) {
                    LOGGER.error("Digging the mine of {} at {} failed", name, origin, e);
                    // still finish the dig so its recovery chests get filled
                    if (dig != null && mine == null) try {
                        mine = dig.finish();
                    } catch (RuntimeException again) {
                        LOGGER.error("Filling the recovery chests of {} at {} failed", name, origin, again);
                    }
                }
            }
        });

        add("finish", () -> {
            BlockPos center = PlacementMath.toWorld(origin, rotation, data.sizeX / 2, data.groundY + 1, data.sizeZ / 2);
            level.playSound(null, center, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.BLOCKS, 1.0F, 0.8F);
            level.playSound(null, center, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.0F, 0.9F);
            if (effects) BuildEffects.finish(level, box, PlacementMath.groundLevel(data, origin));
            // The log is sealed last so every block placed above is in it before undo can read it.
            log.seal(level);
            LOGGER.info("Placed prefab house {} at {} facing {} ({} foundation blocks, {} columns blended, {} trees and {} blocks of them cleared, {} faces walled, {} path blocks out) in {} ms, longest step {} ms ({})",
                    name, origin, PlacementMath.facing(rotation),
                    filled, blended, clearing.trees, cleared + swept, faced, laid,
                    (System.nanoTime() - start) / 1_000_000, longest, slowest);
        });
    }

    /** Queues the foundation fill, one column per step. */
    private void foundation(PrefabStructure data, BlockPos origin, Rotation rotation) {
        for (int lx = 0; lx < data.sizeX; lx++) {
            int x = lx;
            // Each column is its own step so the work spreads over ticks; the count adds to the
            // log line.
            add("foundation " + x, () -> filled += PrefabPlacer.fillFoundation(level, data, origin, rotation, x, drape, log));
        }
    }

    /** After a slice: sets the wait and shows the strip effects, unless hurried. */
    private void working(PrefabStructure data, BlockPos origin, Rotation rotation,
                         int y, int x0, int x1, int wait) {
        // The wait is the pace, or STRIP_TICKS for a strip; tick counts it down before the job
        // runs again.
        waiting = hurried ? 0 : wait;
        if (effects && !hurried) BuildEffects.strip(level, data, origin, rotation, drape, y, x0, x1, random);
    }

    /** An undo: restores the logged blocks and removes the recovery items round the box. */
    private PlacementJob(ServerLevel level, String name, BlockLog log, BoundingBox box, IntConsumer onDone) {
        this.level = level;
        this.name = name;
        this.log = log;
        this.pace = 0;
        this.effects = false;
        this.box = box;
        // The undo reports the number of blocks restored, whatever the result object holds.
        this.onDone = p -> onDone.accept(kept);
        // restored newest first, in bounded slices
        for (int to = log.size(); to > 0; to -= UNDO_STEP) {
            // Slices go from the log's end down to 0: a log of 10000 gives 10000 to 5904, 5904 to
            // 1808, then 1808 to 0.
            int from = to, end = Math.max(0, to - UNDO_STEP);
            steps.add(() -> kept += log.restore(level, from, end));
        }
        // Runs after every restore, so recovery items dropped while restoring are also taken away.
        steps.add(() -> level.getEntitiesOfClass(ItemEntity.class, AABB.of(box).inflate(2),
                e -> e.getTags().contains("zalvira_recovery")).forEach(Entity::discard));
    }

    PrefabPlacer.Placed result() {
        return failed ? PrefabPlacer.Placed.FAILED
                : new PrefabPlacer.Placed(true, mine, blended, drape, drape == null ? null : besides.toLongArray(), swept);
    }

    void runAll() {
        while (!steps.isEmpty()) runSafely(steps.poll());
        finish();
    }

    private void runSafely(Runnable step) {
        try {
            run(step);
        } catch (RuntimeException e) {
            // a step that throws drops the rest of the job
            LOGGER.error("Placing {} failed part way", this.name, e);
            failed = true;
            // Clearing the queue makes the next tick poll nothing and finish the job, so it still
            // leaves RUNNING and reports FAILED.
            steps.clear();
        }
    }

    private void add(String what, Runnable step) {
        // The name is set before the step so a slow one is blamed on the right step.
        steps.add(() -> { current = what; step.run(); });
    }

    /** Runs a step, keeping track of the slowest. */
    private void run(Runnable step) {
        long t = System.nanoTime();
        step.run();
        long ms = (System.nanoTime() - t) / 1_000_000;
        if (ms > longest) {
            longest = ms;
            slowest = current;
        }
    }

    private void finish() {
        RUNNING.remove(this);
        // The job leaves RUNNING before the callback, so the callback sees it gone from idle and
        // busy.
        this.onDone.accept(result());
    }

    static PlacementJob start(ServerLevel level, String name, PrefabStructure data, BlockPos origin,
                              Rotation rotation, @Nullable Predicate<BlockPos> blend,
                              BlockLog log, int pace, @Nullable UUID owner,
                              Consumer<PrefabPlacer.Placed> onDone) {
        PlacementJob job = new PlacementJob(level, name, data, origin, rotation, blend, log, pace, onDone);
        // The owner is set here and not in the constructor, which undo jobs share without one.
        job.owner = owner;
        RUNNING.add(job);
        return job;
    }

    static void undo(ServerLevel level, String name, BlockLog log, BoundingBox box, IntConsumer onDone) {
        RUNNING.add(new PlacementJob(level, name, log, box, onDone));
    }

    /** Is no job running? */
    public static boolean idle() {
        return RUNNING.isEmpty();
    }

    /** Does a running job's box, widened by the blend's reach, touch this box? */
    public static boolean busy(BoundingBox box) {
        // Jobs are kept apart by at least 26 blocks, or the blend width plus one when wider.
        int around = Math.max(TerrainBlender.width() + 1, Math.max(26, 20));
        for (PlacementJob j : RUNNING) if (j.box.inflatedBy(around).intersects(box)) return true;
        return false;
    }

    /**
     * Drops the waits of this owner's paced builds, or of every paced build when
     * the owner is null. Returns how many builds were hurried.
     */
    public static int hurry(@Nullable UUID owner) {
        int n = 0;
        // Only paced jobs are hurried, and each is counted once.
        for (PlacementJob j : RUNNING) if (j.pace != 0 && !j.hurried && (owner == null || owner.equals(j.owner))) {
            j.hurried = true;
            j.waiting = 0;
            n++;
        }
        return n;
    }

    /** Runs the jobs once per server tick. */
    public static void onServerTick(ServerTickEvent.Post event) {
        tick();
    }

    /** Runs steps of the first job not waiting until {@link #BUDGET_NANOS} is spent. */
    static void tick() {
        if (RUNNING.isEmpty()) return;
        // Every job's wait counts down once per tick, even those whose steps will not run this
        // tick.
        for (PlacementJob j : RUNNING) if (j.waiting > 0) j.waiting--;
        long deadline = System.nanoTime() + BUDGET_NANOS;
        // The budget is checked before each step, so a single step can run past it.
        while (System.nanoTime() < deadline) {
            PlacementJob job = null;
            for (PlacementJob j : RUNNING) if (j.waiting == 0) {
                job = j;
                break;
            }
            if (job == null) return; // every job is waiting
            Runnable step = job.steps.poll();
            // A job with no steps left finishes and leaves RUNNING, and the loop goes on to the
            // next job.
            if (step == null) job.finish();
            else job.runSafely(step);
        }
    }

    /** Finishes every job now, without waiting out the ticks. */
    public static void finishAll() {
        // Each runAll removes its job through finish, so this loop ends once every job has been
        // drained.
        while (!RUNNING.isEmpty()) {
            PlacementJob job = RUNNING.get(0);
            job.hurried = true;
            job.runAll();
        }
    }

    public static void clear() {
        RUNNING.clear();
    }
}
