package com.zalvira.structure;

import com.mojang.logging.LogUtils;
import com.zalvira.ZalviRa;
import com.zalvira.gen.Blueprint;
import com.zalvira.gen.proc.AnnexSpec;
import com.zalvira.gen.proc.GenResult;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.MineHeads;
import com.zalvira.gen.proc.MineSpec;
import com.zalvira.gen.proc.ProcGenerator;
import com.zalvira.gen.proc.RoomType;
import com.zalvira.gen.proc.StyleId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Procedural prefabs: turns a {@link HouseConfig} into a {@link Blueprint}, then into a
 * {@link PrefabStructure}.
 *
 * <p>Generation runs on a small daemon pool. Results are kept in a small LRU keyed by the
 * config's encoded code.
 */
public final class GeneratedHouses {
	private static final Logger LOGGER = LogUtils.getLogger();
	/** Number of generated houses kept in the LRU. */
	private static final int CAPACITY = 12;
	/**
	 * Half the cores, clamped to 1..3: 8 cores give 3 threads, 2 cores give 1.
	 */
	private static final int THREADS = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 2));
	private static final AtomicInteger THREAD_IDS = new AtomicInteger();
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(THREADS, r -> {
		Thread t = new Thread(r, "RPG Prefab Houses generator " + THREAD_IDS.incrementAndGet());
		// Daemon threads so the pool never keeps the JVM alive on shutdown.
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY - 1);
		return t;
	});

	private static final Map<String, CompletableFuture<Generated>> CACHE = lru(CAPACITY);
	/**
	 * Houses held against LRU eviction, keyed by encoded code. Outside the cache so they
	 * never count against {@link #CAPACITY}.
	 */
	private static final Map<String, CompletableFuture<Generated>> PINNED = new LinkedHashMap<>();

	private GeneratedHouses() {
	}

	/**
	 * The outcome of one generation: the normalized config, the full planner result, and
	 * the assembled structure when the recipe was accepted.
	 */
	public record Generated(HouseConfig config, GenResult result, @Nullable PrefabStructure structure,
			@Nullable PrefabStructure draft) {
		public Generated(HouseConfig config, GenResult result, @Nullable PrefabStructure structure) {
			this(config, result, structure, null);
		}

		public boolean ok() {
			return structure != null;
		}

		@Nullable
		public PrefabStructure structure() {
			return structure;
		}

		/** The planner's draft of a rejected recipe, for preview only. Null on success and
		 *  on internal errors. */
		public @Nullable PrefabStructure draft() {
			return draft;
		}
	}

	/**
	 * A stable structure id for an encoded config: the same code always maps to the same
	 * id under {@code generated/}.
	 */
	public static ResourceLocation idFor(String code) {
		// A 64-bit polynomial hash of the code; equal codes give equal ids, but distinct codes can
		// collide.
		long h = 1125899906842597L;
		for (int i = 0; i < code.length(); i++)
			h = h * 31 + code.charAt(i);
		return ZalviRa.id("generated/" + Long.toHexString(h));
	}

	/** Asynchronous, cached. A failed build yields a {@link Generated} whose structure is
	 *  null with errors in the result. */
	public static CompletableFuture<Generated> request(HouseConfig config) {
		HouseConfig cfg = config.normalized();
		String code = cfg.encode();
		// PINNED is also guarded by the CACHE lock, so every access to either map must hold it.
		synchronized (CACHE) {
			CompletableFuture<Generated> f = PINNED.get(code);
			// A future that failed exceptionally is never reused; a new build replaces it.
			if (f != null && !f.isCompletedExceptionally())
				return f;
			f = CACHE.get(code);
			if (f != null && !f.isCompletedExceptionally())
				return f;
			// The future is stored before it completes, so concurrent requests for one code share
			// a single build.
			f = CompletableFuture.supplyAsync(() -> build(cfg), EXECUTOR);
			CACHE.put(code, f);
			return f;
		}
	}

	/**
	 * Runs {@link ProcGenerator#fitPlan} on a copy of the config. Not cached; the input is
	 * left untouched.
	 */
	public static CompletableFuture<HouseConfig> fit(HouseConfig config) {
		HouseConfig cfg = config.copy();
		return CompletableFuture.supplyAsync(() -> ProcGenerator.fitPlan(cfg), EXECUTOR);
	}

	/**
	 * Like {@link #request}, but moves the house out of the LRU into the pinned set so it is
	 * never evicted.
	 */
	public static CompletableFuture<Generated> requestPinned(HouseConfig config) {
		HouseConfig cfg = config.normalized();
		String code = cfg.encode();
		synchronized (CACHE) {
			CompletableFuture<Generated> f = PINNED.get(code);
			if (f != null && !f.isCompletedExceptionally())
				return f;
			// Removing from the LRU keeps a code in at most one of the two maps.
			f = CACHE.remove(code);
			if (f == null || f.isCompletedExceptionally())
				f = CompletableFuture.supplyAsync(() -> build(cfg), EXECUTOR);
			PINNED.put(code, f);
			return f;
		}
	}

	/**
	 * Non-blocking lookup for a config's generated house: starts the build if needed and
	 * returns the result only once it has finished, otherwise null.
	 */
	@Nullable
	public static Generated now(HouseConfig config) {
		return done(request(config));
	}

	/**
	 * Like {@link #now} but for a {@link #requestPinned} entry.
	 */
	@Nullable
	public static Generated nowPinned(HouseConfig config) {
		return done(requestPinned(config));
	}

	@Nullable
	private static Generated done(CompletableFuture<Generated> f) {
		// join is only reached when done and not failed, so it never blocks or throws here.
		return f.isDone() && !f.isCompletedExceptionally() ? f.join() : null;
	}

	/**
	 * Synchronous variant: blocks until the house is generated.
	 */
	public static Generated generate(HouseConfig config) {
		return request(config).join();
	}

	private static Generated build(HouseConfig cfg) {
		// Failures never throw out of build; they come back as a Generated with a null structure.
		return generated(cfg, "design " + cfg.encode(), idFor(cfg.encode()), () -> ProcGenerator.generate(cfg, true));
	}

	/**
	 * Assembles one result: the accepted blueprint into its id-keyed structure, or only the
	 * draft when the recipe was rejected.
	 */
	private static Generated generated(HouseConfig cfg, String what, ResourceLocation id,
			Supplier<GenResult> generate) {
		long t = System.nanoTime();
		try {
			GenResult r = generate.get();
			if (!r.ok()) {
				LOGGER.debug("{} is not buildable: {}", what, r.errors);
				// The draft gets its own "_draft" id so it never shares an id with an accepted
				// build of the same code.
				PrefabStructure draft = r.draft == null ? null
						: PrefabStructure.read(ZalviRa.id(id.getPath() + "_draft"),
								BlueprintTag.toTag(r.draft), PrefabStructure.BLOCKS);
				return new Generated(cfg, r, null, draft);
			}
			CompoundTag tag = BlueprintTag.toTag(r.blueprint);
			// Terrain and path flags, only for draped blueprints.
			if (cfg.terrain == HouseConfig.Terrain.FLAT && r.blueprint.drape != null)
				tag.getCompound("rpgprefab").putBoolean("flat", true);
			if (cfg.paths == HouseConfig.PathSize.COMPACT && r.blueprint.drape != null)
				tag.getCompound("rpgprefab").putBoolean("compact", true);
			PrefabStructure s = PrefabStructure.read(id, tag, PrefabStructure.BLOCKS);
			LOGGER.debug("Generated {} in {} ms", what, (System.nanoTime() - t) / 1_000_000L);
			return new Generated(cfg, r, s);
		} catch (RuntimeException e) {
			LOGGER.error("Generating {} failed", what, e);
			// Only RuntimeExceptions are caught; Errors still fail the future.
			return new Generated(cfg, GenResult.internalError(cfg, String.valueOf(e), 0), null);
		}
	}

	private static final Map<String, CompletableFuture<Generated>> ANNEXES = lru(CAPACITY);

	/**
	 * The annex prefab for an {@link AnnexSpec}, cached in its own LRU keyed by the spec's
	 * encoded code.
	 */
	public static CompletableFuture<Generated> annex(AnnexSpec spec) {
		String code = spec.encode();
		synchronized (ANNEXES) {
			CompletableFuture<Generated> f = ANNEXES.get(code);
			if (f != null && !f.isCompletedExceptionally())
				return f;
			f = CompletableFuture.supplyAsync(
					() -> generated(spec.houseConfig(), "annex " + code, idFor("annex:" + code),
							() -> ProcGenerator.generateAnnex(spec)),
					EXECUTOR);
			ANNEXES.put(code, f);
			return f;
		}
	}

	/**
	 * A random recipe whose result is known to be buildable: rolls configs via
	 * {@link HouseConfig#random}, generates each, and accepts only a clean build that is not
	 * a {@linkplain #lastResort last-resort} rescue. {@code maxOptionalRooms} bounds the
	 * number of optional rooms.
	 */
	public static CompletableFuture<HouseConfig> randomBuildable(StyleId style, long seed, int maxOptionalRooms) {
		return randomBuildable(style, null, seed, maxOptionalRooms);
	}

	public static CompletableFuture<HouseConfig> randomBuildable(StyleId style, @Nullable HouseConfig.Form form,
			long seed, int maxOptionalRooms) {
		return CompletableFuture.supplyAsync(() -> {
			Random r = new Random(seed);
			// At most 24 rolls; each runs a full synchronous build on this pool thread.
			for (int attempt = 0; attempt < 24; attempt++) {
				HouseConfig c = HouseConfig.random(r, style, form);
				while (c.optionalRoomCount() > maxOptionalRooms) {
					// Drop the last optional room.
					RoomType drop = null;
					// Keeps the last optional room seen, so rooms are dropped from the end of the
					// list.
					for (RoomType t : c.rooms)
						if (t.kind == RoomType.Kind.OPTIONAL)
							drop = t;
					// No optional room left means the count cannot drop further; stop rather than
					// loop forever.
					if (drop == null)
						break;
					c.rooms.remove(drop);
				}
				c = c.normalized();
				Generated g = build(c);
				if (g.ok() && !lastResort(g)) {
					synchronized (CACHE) {
						// putIfAbsent keeps any in-flight or existing future for the same code.
						CACHE.putIfAbsent(c.encode(), CompletableFuture.completedFuture(g));
					}
					return c;
				}
			}
			// No attempt succeeded: fall back to the style's defaults with a random seed.
			HouseConfig c = form != null && form.cottage() ? HouseConfig.cottageDefaults(style)
					: HouseConfig.defaults(style);
			// Cottage forms already start from cottage defaults; other forms are switched after.
			if (form != null && form != HouseConfig.Form.COTTAGE)
				c.switchForm(form);
			// Seed in 100000..999999, always six digits.
			c.seed = 100000 + r.nextInt(900000);
			return c.normalized();
		}, EXECUTOR);
	}

	/** Whether a successful build needed a last-resort rescue: a room moved into the cellar,
	 *  shrunk, or left out (the latter not counted for tiny houses). */
	private static boolean lastResort(Generated g) {
		for (GenResult.Msg m : g.result().warnings) {
			if (m.key().equals("rooms_in_cellar") || m.key().equals("room_size_reduced")
					|| (m.key().equals("room_left_out") && g.config().form != HouseConfig.Form.TINY))
				return true;
		}
		return false;
	}

	/**
	 * Mine previews from {@link MineHeads#previewBlueprint}, in their own small cache keyed by
	 * spec and ground level.
	 */
	private static final Map<String, CompletableFuture<PrefabStructure>> MINES = lru(6);

	public static CompletableFuture<PrefabStructure> minePreview(MineSpec spec, int groundY) {
		String key = spec.encode() + "@" + groundY;
		synchronized (MINES) {
			// A preview failure completes with null rather than exceptionally, so it stays cached.
			return MINES.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> {
				try {
					Blueprint bp = MineHeads.previewBlueprint(spec, groundY);
					return PrefabStructure.read(idFor("mine:" + k), BlueprintTag.toTag(bp), PrefabStructure.BLOCKS);
				} catch (RuntimeException e) {
					LOGGER.error("Mine preview for {} failed", k, e);
					return null;
				}
			}, EXECUTOR));
		}
	}

	@SuppressWarnings("serial")
	private static <V> Map<String, V> lru(int capacity) {
		// Access order makes get count as a use, so eviction drops the least recently used entry.
		return new LinkedHashMap<String, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
				return size() > capacity;
			}
		};
	}
}
