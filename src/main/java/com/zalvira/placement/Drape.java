/*
 * Lays a prefab over uneven ground by choosing a height offset for every column of its x-z grid,
 * relative to the prefab's ground level, indexed as z * sizeX + x throughout. Lot holds the
 * analysis that depends only on the prefab: footprint, distance fields, apron sides, doors and
 * their landings. It is cached per PrefabStructure. plan reads the world once per column with
 * land, then runs a fixed sequence of steps: apron levels, a slope-limited blend of the garden,
 * optional terraces, kept cells and unit medians, rerouting of steep paths, door ramps, fitting
 * the free ground between anchors, and burying of unreachable doors. The finished Drape is then
 * queried block by block through block, keeps, noFoundation and offsetAt. fit is separate and runs
 * earlier, to pick the origin's y before planning.
 */
package com.zalvira.placement;

import com.zalvira.config.PrefabConfig;
import com.zalvira.gen.Site;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Plans how a prefab sits on the terrain around it: a height offset per
 * column, which cells keep the natural ground, where paths, ramps and stairs
 * run, and which doors get sealed because nothing can reach them.
 */
public final class Drape {
	/** How far above and below the prefab's ground the column is measured. */
	public static final int REACH = 16;
	/** How far out from a doorway the search for open ground goes. */
	static final int DOOR_REACH = 16;
	static final int YARD = 3;
	/** Marks a column whose ground could not be read. */
	private static final int SKIP = Integer.MIN_VALUE;
	/**
	 * Column kinds carried in the low byte of land's packed result. Any non-empty fluid counts as
	 * WATER, and TRUNK is ground with a log or mushroom stem on it.
	 */
	static final byte GROUND = 0;
	static final byte WATER = 1;
	static final byte TRUNK = 2;
	static final byte OTHER = 3;

	private final PrefabStructure s;
	private final Lot lot;
	/**
	 * Height offset per prefab cell, relative to the prefab's ground level.
	 */
	private final int[] off;
	/**
	 * Ground height land read for each cell, relative to the prefab ground and clamped to the
	 * scanned range, or SKIP.
	 */
	private final int[] raw;
	/**
	 * One of GROUND, WATER, TRUNK or OTHER per cell, from the same land call as raw.
	 */
	private final byte[] kind;
	/** Cells whose natural ground is left as it is. */
	private final boolean[] keep;
	/** Path cells over water, built as planks. */
	private final boolean[] deck;
	/**
	 * Final path cells, after rerouting, ramps and the pruning of loose cells in plan.
	 */
	private final boolean[] path;
	/** 0 for none, else the stair facing plus one, for where a step rises. */
	private final byte[] stairs;
	/**
	 * The settled cells from plan: route and ramp cells chained by next and prev.
	 */
	private final boolean[] route;
	/**
	 * Chain links between settled cells, -1 at the ends. separateLegs and the stair facing use
	 * them so that two legs running side by side are not treated as one run.
	 */
	private final int[] next;
	private final int[] prev;
	/**
	 * Blocks to place for the cellar, with the path stair cells that plan appends to the same
	 * list.
	 */
	private final List<Cell> cellar;
	/**
	 * Keyed by BlockPos.asLong of prefab-local x, y, z for both halves of each buried door. The
	 * value is the full block found beside that door.
	 */
	private final Map<Long, BlockState> sealed;
	/**
	 * Index into lot.doors of the door that mainDoor reports, or -1. It moves to the first
	 * unburied door when the preferred one gets buried.
	 */
	private final int main;
	/**
	 * True when every door found was buried. In that case nothing is sealed, so the prefab still
	 * keeps its openings.
	 */
	public final boolean buried;
	private final BlockState pathBlock;
	private final BlockState lawnBlock;
	private final BlockState stair;
	private final BlockState plankStair;
	private final BoundingBox box;
	/**
	 * Offsets rearranged by world column inside box, row-major with x fastest, so offsetAt needs
	 * no rotation.
	 */
	private final int[] world;
	/**
	 * Count of non-building cells whose moved earth exceeds two.
	 */
	public final int strained;
	/**
	 * Sum of moved earth over the counted columns. SiteCost reports the same sum as its volume.
	 */
	public final int earth;
	/**
	 * Largest single column's moved earth.
	 */
	public final int deepest;
	public final SiteCost cost;
	/**
	 * Cells whose exposed ground faces are built as wall. It starts as the building and apron, and
	 * terraces and tall edges add to it.
	 */
	private final boolean[] walled;
	/**
	 * Cells left wholly to the world: block returns null for them and noFoundation is true.
	 */
	private final boolean[] natural;
	public final TerrainProfile profile;
	public final BlockState wall;
	@Nullable
	public final BlockState post;
	public final BlockState plank;
	private static final int CELLAR_W = 5;
	private static final int CELLAR_D = 5;

	/**
	 * Besides storing the plan, derives the materials used by block: lawn, wall, posts, planks and
	 * the two stair kinds.
	 */
	private Drape(final PrefabStructure s, final Lot lot, final int[] off, final int[] raw, final byte[] kind, final boolean[] keep, final boolean[] deck, final boolean[] path,
		final byte[] stairs, final List<Cell> cellar, final Map<Long, BlockState> sealed, final boolean buried, final boolean[] route, final int[] next, final int[] prev, final BoundingBox box, final int[] world, final int strained, final int earth, final int deepest, final TerrainProfile profile,
		final boolean[] walled, final SiteCost cost, final int main, final boolean[] natural) {
		this.walled = walled;
		this.natural = natural;
		this.cost = cost;
		this.s = s;
		this.lot = lot;
		this.main = main;
		this.off = off;
		this.raw = raw;
		this.kind = kind;
		this.keep = keep;
		this.deck = deck;
		this.path = path;
		this.stairs = stairs;
		this.cellar = cellar;
		this.sealed = sealed;
		this.route = route;
		this.next = next;
		this.prev = prev;
		this.buried = buried;
		pathBlock = lot.pathBlock;
		lawnBlock = TerrainProfile.lawn(s).defaultBlockState();
		this.box = box;
		this.world = world;
		this.strained = strained;
		this.earth = earth;
		this.deepest = deepest;
		this.profile = profile;
		wall = wall(s);
		post = block(s.posts);
		// Derives a plank from the post id by name. For example, "minecraft:stripped_oak_log"
		// becomes "minecraft:oak_planks". An id that does not resolve falls back to spruce planks.
		final BlockState p = post == null ? null : block(s.posts.replace("stripped_", "").replace("_log", "_planks").replace("_wood", "_planks"));
		plank = p == null ? Blocks.SPRUCE_PLANKS.defaultBlockState() : p;
		/* stairs follow their material: the path's, else the wall's */
		BlockState st = stairsOf(pathBlock.getBlock());
		if (st == null) st = stairsOf(wall.getBlock());
		stair = st == null ? Blocks.COBBLESTONE_STAIRS.defaultBlockState() : st;
		st = stairsOf(plank.getBlock());
		plankStair = st == null ? Blocks.SPRUCE_STAIRS.defaultBlockState() : st;
	}

	/** The stair block of the same material, found by its registry name, or
	 *  null if there is none. */
	@Nullable
	static BlockState stairsOf(final Block b) {
		// Tries three stair names in the block's own namespace and returns the first that is a
		// StairBlock. "stone_bricks" gives "stone_bricks_stairs", then "stone_brick_stairs".
		// "oak_planks" gives "oak_planks_stairs", "oak_plank_stairs", then "oak_stairs".
		final ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
		if (id == null) return null;
		final String p = id.getPath();
		for (final String c : new String[]{p + "_stairs", p.endsWith("s") ? p.substring(0, p.length() - 1) + "_stairs" : null,
			p.endsWith("_planks") ? p.substring(0, p.length() - 7) + "_stairs" : null}) {
			if (c == null) continue;
			final Block s = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), c));
			if (s instanceof StairBlock) return s.defaultBlockState();
		}
		return null;
	}

	/**
	 * The block named by the prefab's retain id, with cobblestone when it is missing or does not
	 * resolve.
	 */
	public static BlockState wall(final PrefabStructure s) {
		final BlockState b = block(s.retain);
		return b == null ? Blocks.COBBLESTONE.defaultBlockState() : b;
	}

	@Nullable
	private static BlockState block(@Nullable final String id) {
		// The "[axis=y]" suffix is stripped so that a log id written with that property still
		// parses. An unknown id resolves to air in the block registry, which is reported here as
		// null.
		final ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id.replace("[axis=y]", ""));
		final Block b = rl == null ? null : BuiltInRegistries.BLOCK.get(PrefabStructure.renamed(rl));
		return b == null || b == Blocks.AIR ? null : b.defaultBlockState();
	}

	/**
	 * Reads the FIT_TERRAIN config flag, which defaults to on. plan and fit both return early when
	 * it is off.
	 */
	public static boolean enabled() {
		return PrefabConfig.get(PrefabConfig.FIT_TERRAIN, true);
	}

	/** What can be worked out from the prefab alone, cached per prefab. */
	static final class Lot {
		/**
		 * Cells with drape 0 or -1 that hold a non-replaceable block above ground, plus drape-0
		 * cells that the rim flood cannot reach.
		 */
		final boolean[] building;
		/** Cells whose authored ground has air or non-ground blocks below it. */
		final boolean[] under;
		/** Cells in front of a door, kept level. */
		final boolean[] landing;
		/**
		 * Cells whose block just above ground is the prefab's post block.
		 */
		final boolean[] postCol;
		/**
		 * Cells marked -1 in the drape data.
		 */
		final boolean[] rock;
		/** Non-building cells with something solid standing on the ground. */
		final boolean[] standing;
		/**
		 * Height above ground of the first block that is not an occluding full cube. It stays
		 * sizeY when the column has none.
		 */
		final int[] open;
		/**
		 * Upper limit on the offset of each non-building cell. It grows by one per step away from
		 * the building, and only building cells keep MAX_VALUE.
		 */
		final int[] rise;
		/**
		 * Chessboard distance from the nearest building cell, or MAX_VALUE when there is no
		 * building.
		 */
		final int[] dist;
		/**
		 * Highest non-air template y per column, or -1. The bottom array is the lowest defined y,
		 * or sizeY when the column is empty.
		 */
		final int[] top;
		final int[] bottom;
		/**
		 * Chessboard distance from the building cells that are not rock. solid uses it to make
		 * rock thicker further from the hall.
		 */
		final int[] hall;
		final boolean[] apron;
		/**
		 * Chessboard distance from the building or apron. MAX_VALUE means neither exists.
		 */
		final int[] e;
		/**
		 * Cell indices in the visiting order of the flood that fills the e array, nearest first,
		 * then every unreached cell. plan walks it so that each ring is complete before the next.
		 */
		final int[] order;
		/**
		 * Bitmask of the building sides each apron cell belongs to, using bit positions N, E, S
		 * and W.
		 */
		final byte[] side;
		static final int N = 0;
		static final int E = 1;
		static final int S = 2;
		static final int W = 3;
		final BlockState pathBlock;
		/** Each door: outside cell, facing, and the door's x, y, z. */
		final List<int[]> doors = new ArrayList<>();
		final int main;
		/**
		 * Lot keeps no reference back to its prefab, so the weak key can be dropped once the
		 * prefab is unused. computeIfAbsent runs under the synchronized map's lock.
		 */
		private static final Map<PrefabStructure, Lot> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

		/**
		 * Height above ground that counts as solid: open - 1, plus 2 per step of hall beyond two
		 * for rock. For example, open 3 and hall 5 give 2 + 2 * 3 = 8. hall is capped at 64, so
		 * rock with no non-rock building tops out at open - 1 + 124.
		 */
		int solid(final int i) {
			return rock[i] ? open[i] - 1 + 2 * Math.max(0, Math.min(hall[i], 64) - 2) : open[i] - 1;
		}

		static Lot of(final PrefabStructure s) {
			return CACHE.computeIfAbsent(s, Lot::new);
		}

		private Lot(final PrefabStructure s) {
			final int sx = s.sizeX, sz = s.sizeZ, n = sx * sz;
			final int g = s.groundY;
			building = new boolean[n];
			apron = new boolean[n];
			e = new int[n];
			order = new int[n];
			side = new byte[n];
			under = new boolean[n];
			landing = new boolean[n];
			postCol = new boolean[n];
			rock = new boolean[n];
			standing = new boolean[n];
			open = new int[n];
			rise = new int[n];
			dist = new int[n];
			hall = new int[n];
			top = new int[n];
			bottom = new int[n];
			final ResourceLocation postId = s.posts == null ? null : ResourceLocation.tryParse(s.posts.replace("[axis=y]", ""));
			final Block postBlock = postId == null ? null : BuiltInRegistries.BLOCK.get(PrefabStructure.renamed(postId));
			for (int x = 0; x < sx; x++) for (int z = 0; z < sz; z++) {
				final int i = z * sx + x;
				top[i] = -1;
				bottom[i] = s.sizeY;
				// The loops stop as soon as a value is found: bottom is the first non-null y, and
				// top is the first non-air y counting down.
				for (int y = 0; y < s.sizeY && bottom[i] == s.sizeY; y++) if (s.get(x, y, z) != null) bottom[i] = y;
				for (int y = s.sizeY - 1; y >= 0 && top[i] < 0; y--) {
					final BlockState u = s.get(x, y, z);
					if (u != null && !u.isAir()) top[i] = y;
				}
				/* height of the first block above ground that is not a full, occluding cube */
				open[i] = s.sizeY;
				boolean built = false;
				for (int y = g + 1; y < s.sizeY; y++) {
					final BlockState u = s.get(x, y, z);
					// built records any non-air, non-replaceable block above ground. Only those
					// columns with drape 0 or -1 become building.
					if (u != null && !u.isAir() && !u.canBeReplaced()) built = true;
					if (open[i] == s.sizeY && (u == null || !u.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) || !u.canOcclude())) open[i] = y - g;
				}
				rock[i] = s.drape[i] == -1;
				building[i] = (s.drape[i] == 0 || rock[i]) && built;
				for (int y = 0; y < g; y++) {
					final BlockState u = s.get(x, y, z);
					// Any template block below ground that is air or fails TerrainBlender.ground
					// marks the column as under. Such a cell is held flat at offset 0 unless it is
					// a unit cell.
					if (u != null && (u.isAir() || !TerrainBlender.ground(u))) {
						under[i] = true;
					}
				}
				postCol[i] = postBlock != null && s.get(x, g + 1, z) != null && s.get(x, g + 1, z).is(postBlock);
				final BlockState above = s.get(x, g + 1, z);
				// Authored path cells are excluded, so standing covers non-path, non-building
				// cells with a solid block on the ground.
				standing[i] = !building[i] && s.drape[i] != 2 && above != null && !above.isAir() && !above.canBeReplaced();
			}
			/* the most common block under the authored path cells */
			final Map<Block, Integer> paths = new HashMap<>();
			for (int i = 0; i < n; i++) {
				if (s.drape[i] != 2) continue;
				final BlockState b = s.get(i % sx, g, i / sx);
				if (b != null && !b.isAir()) paths.merge(b.getBlock(), 1, Integer::sum);
			}
			// Gravel is used when the prefab has no authored path. A block replaces the current
			// choice only with a strictly higher count, so ties go to whichever block the map
			// yields first.
			Block common = Blocks.GRAVEL;
			for (final Map.Entry<Block, Integer> e : paths.entrySet()) {
				if (e.getValue() > paths.getOrDefault(common, 0)) common = e.getKey();
			}
			pathBlock = common.defaultBlockState();
			/* flood from the rim: ground cells the flood cannot reach are inside the building */
			final boolean[] outside = new boolean[n];
			final ArrayDeque<Integer> queue = new ArrayDeque<>();
			for (int i = 0; i < n; i++) {
				final int x = i % sx, z = i / sx;
				// Seeds are the non-building rim cells. The flood then spreads by four-neighbour
				// steps through non-building cells.
				if (x == 0 || z == 0 || x == sx - 1 || z == sz - 1) if (!building[i]) {
					outside[i] = true;
					queue.add(i);
				}
			}
			while (!queue.isEmpty()) {
				final int i = queue.poll();
				final int x = i % sx, z = i / sx;
				for (final Direction d : Direction.Plane.HORIZONTAL) {
					final int nx = x + d.getStepX(), nz = z + d.getStepZ();
					if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
					final int j = nz * sx + nx;
					if (!outside[j] && !building[j]) {
						outside[j] = true;
						queue.add(j);
					}
				}
			}
			// Only drape-0 cells are promoted, so enclosed courtyards join the building while
			// other enclosed cells stay as they are.
			for (int i = 0; i < n; i++) if (!outside[i] && s.drape[i] == 0) building[i] = true;
			/* distance from the non-rock part of the building */
			Arrays.fill(hall, Integer.MAX_VALUE);
			// The queue is empty again here. Eight-neighbour steps with unit cost make hall the
			// chessboard distance.
			for (int i = 0; i < n; i++) if (building[i] && !rock[i]) {
				hall[i] = 0;
				queue.add(i);
			}
			while (!queue.isEmpty()) {
				final int i = queue.poll();
				final int x = i % sx, z = i / sx;
				for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
					final int nx = x + dx, nz = z + dz;
					if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
					final int j = nz * sx + nx;
					if (hall[j] > hall[i] + 1) {
						hall[j] = hall[i] + 1;
						queue.add(j);
					}
				}
			}
			/* distance from the building */
			Arrays.fill(dist, Integer.MAX_VALUE);
			for (int i = 0; i < n; i++) if (building[i]) {
				dist[i] = 0;
				queue.add(i);
			}
			while (!queue.isEmpty()) {
				final int i = queue.poll();
				final int x = i % sx, z = i / sx;
				for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
					final int nx = x + dx, nz = z + dz;
					if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
					final int j = nz * sx + nx;
					if (dist[j] > dist[i] + 1) {
						dist[j] = dist[i] + 1;
						queue.add(j);
					}
				}
			}
			/* distance from the building and its apron, and the visiting order of that flood */
			int ax0 = sx, ax1 = -1, az0 = sz, az1 = -1;
			final boolean follow = follows(s);
			Arrays.fill(e, Integer.MAX_VALUE);
			int at = 0;
			for (int i = 0; i < n; i++) {
				// When follows is true there is no apron at all, and the e flood starts from the
				// building alone.
				apron[i] = !follow && s.drape[i] == 0 && !building[i];
				if (building[i]) {
					// Tracks the building's bounding rectangle for the side masks. With no
					// building cells the bounds stay inverted, so each apron cell gets all four
					// bits.
					ax0 = Math.min(ax0, i % sx);
					ax1 = Math.max(ax1, i % sx);
					az0 = Math.min(az0, i / sx);
					az1 = Math.max(az1, i / sx);
				}
				if (building[i] || apron[i]) {
					e[i] = 0;
					queue.add(i);
				}
			}
			while (!queue.isEmpty()) {
				final int i = queue.poll();
				final int x = i % sx, z = i / sx;
				// Each cell gets its final distance the first time it is set and is queued only
				// once. The later loop appends the cells never reached, so order holds every index
				// exactly once.
				order[at++] = i;
				for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
					final int nx = x + dx, nz = z + dz;
					if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
					final int j = nz * sx + nx;
					if (e[j] > e[i] + 1) {
						e[j] = e[i] + 1;
						queue.add(j);
					}
				}
			}
			for (int i = 0; i < n; i++) if (e[i] == Integer.MAX_VALUE) order[at++] = i;
			/* which sides of the building's bounds each apron cell lies on, or the nearest one */
			for (int i = 0; i < n; i++) {
				if (!apron[i]) continue;
				final int x = i % sx, z = i / sx;
				int b = 0;
				if (z < az0) b |= 1 << N;
				if (z > az1) b |= 1 << S;
				if (x < ax0) b |= 1 << W;
				if (x > ax1) b |= 1 << E;
				if (b == 0) {
					// An apron cell inside the building's bounds takes the side it is nearest to,
					// with ties going to N, then E, S, W. For example, distances {3, 5, 5, 1} pick
					// W.
					final int[] to = {z - az0, ax1 - x, az1 - z, x - ax0};
					int near = 0;
					for (int d = 1; d < 4; d++) if (to[d] < to[near]) near = d;
					b = 1 << near;
				}
				side[i] = (byte)b;
			}
			/* how high the ground beside the building may rise */
			Arrays.fill(rise, Integer.MAX_VALUE);
			for (int i = 0; i < n; i++) if (building[i]) {
				final int x = i % sx, z = i / sx;
				// Within three cells of the building, the limit is the building cell's open - 1,
				// plus the distance, minus one, taking the smallest over all such building cells.
				// An adjacent cell beside open 3 may rise to 2, and one three away to 4.
				for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
					final int nx = x + dx, nz = z + dz;
					if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
					final int j = nz * sx + nx;
					if (building[j]) continue;
					final int d = Math.max(Math.abs(dx), Math.abs(dz));
					rise[j] = Math.min(rise[j], open[i] - 1 + d - 1);
				}
			}
			// Walking in order finishes nearer cells first, so the limit carries outward one
			// higher per ring to every cell left unset.
			for (final int i : order) {
				if (building[i] || rise[i] != Integer.MAX_VALUE) continue;
				final int x = i % sx, z = i / sx;
				for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
					final int nx = x + dx, nz = z + dz;
					if (nx >= 0 && nz >= 0 && nx < sx && nz < sz && !building[nz * sx + nx] && rise[nz * sx + nx] != Integer.MAX_VALUE) {
						rise[i] = Math.min(rise[i], rise[nz * sx + nx] + 1);
					}
				}
			}
			/* doors up to five above the ground: walk out both ways to the first cell outside the building */
			for (int x = 0; x < sx; x++) for (int z = 0; z < sz; z++) for (int y = g + 1; y <= g + 5; y++) {
				final BlockState here = s.get(x, y, z);
				// Only lower halves are read, so each door is found once. It must stand in a
				// building cell to count.
				if (here == null || !(here.getBlock() instanceof DoorBlock) || here.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
				if (!building[z * sx + x]) continue;
				final Direction f = here.getValue(DoorBlock.FACING);
				// Both the facing and its opposite are walked, so one door can yield two entries,
				// one for each side it opens to.
				for (final Direction out : new Direction[]{f, f.getOpposite()}) {
					for (int k = 1; k <= DOOR_REACH; k++) {
						final int cx = x + out.getStepX() * k, cz = z + out.getStepZ() * k;
						if (cx < 0 || cz < 0 || cx >= sx || cz >= sz) break;
						/* stop at a wall across the way */
						final Direction side = out.getClockWise();
						// A full block at door height or the one above, with full blocks on both
						// sides at door height, is read as a wall crossing the way. The walk stops
						// there without a door entry.
						if (building[cz * sx + cx] && (full(s.get(cx, y, cz)) || full(s.get(cx, y + 1, cz))) && full(s.get(cx + side.getStepX(), y, cz + side.getStepZ())) && full(s.get(cx - side.getStepX(), y, cz - side.getStepZ()))) break;
						if (building[cz * sx + cx]) continue;
						/* a landing five wide and two deep in front of the door */
						for (int a = -2; a <= 2; a++) for (int o = 0; o <= 1; o++) {
							final int lx = cx + side.getStepX() * a + out.getStepX() * o, lz = cz + side.getStepZ() * a + out.getStepZ() * o;
							if (lx >= 0 && lz >= 0 && lx < sx && lz < sz && !building[lz * sx + lx]) landing[lz * sx + lx] = true;
						}
						// The entry stores the outside cell's index, the 2D data value of the
						// outward direction, and the door block's x, y, z.
						doors.add(new int[]{cz * sx + cx, out.get2DDataValue(), x, y, z});
						break;
					}
				}
			}
			/* the main door: the first door, unless a south-facing one exists; among those the
			 * southernmost, then the westernmost */
			final int south = Direction.SOUTH.get2DDataValue();
			// With no doors, m stays -1 and the loop does not run. Larger z is the southernmost,
			// and smaller x the westernmost.
			int m = doors.isEmpty() ? -1 : 0;
			for (int i = 0; i < doors.size(); i++) {
				final int[] d = doors.get(i), best = doors.get(m);
				if (d[1] != south) continue;
				if (best[1] != south || d[4] > best[4] || (d[4] == best[4] && d[2] < best[2])) m = i;
			}
			main = m;
		}

		private static boolean full(@Nullable final BlockState b) {
			return b != null && b.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
		}
	}

	// Planning.

	/** Plans the lay of {@code s} at {@code origin}, or null where there is
	 *  nothing to plan: the prefab has no drape data, is flat, or the feature is off. */
	@Nullable
	public static Drape plan(final Level level, final PrefabStructure s, final BlockPos origin, final Rotation rot) {
		// A null result is how callers learn to place the prefab unchanged.
		if (s.drape == null || s.flat || !enabled()) return null;
		final Lot lot = Lot.of(s);
		final int sx = s.sizeX, sz = s.sizeZ, n = sx * sz;
		final int ground = PlacementMath.groundLevel(s, origin);

		/* the column at every prefab cell, once */
		final byte[] dk = s.drape;
		final int[] raw = new int[n];
		final byte[] kind = new byte[n];
		/* leaves just above the ground */
		final boolean[] canopy = new boolean[n];
		final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int x = 0; x < sx; x++) for (int z = 0; z < sz; z++) {
			final int i = z * sx + x;
			final BlockPos w = PlacementMath.toWorld(origin, rot, x, s.groundY, z);
			// The scan reaches the prefab's embed depth when that is more than REACH.
			final long c = land(level, w.getX(), w.getZ(), ground, Math.max(REACH, s.embed), m);
			// The arithmetic shift restores negative heights, SKIP included, and the byte cast
			// keeps the kind.
			raw[i] = (int)(c >> 8);
			kind[i] = (byte)c;
			// Leaves one or two blocks above read ground mark canopy. Those cells later block the
			// door exits unless they are path.
			if (kind[i] == GROUND) for (int y = 1; y <= 2 && !canopy[i]; y++) {
				canopy[i] = level.getBlockState(m.set(w.getX(), ground + raw[i] + y, w.getZ())).is(BlockTags.LEAVES);
			}
		}

		final int[] off = new int[n];
		final int[] lo = new int[n], hi = new int[n];
		final boolean[] keep = new boolean[n];
		final boolean[] deck = new boolean[n];

		/* the building is fixed; the apron takes the level of its side */
		final boolean[] fixed = new boolean[n];
		final boolean[] walled = new boolean[n];
		final Site site = s.site;
		// The building is both fixed and walled from the start, and nothing later moves its
		// offset.
		for (int i = 0; i < n; i++) fixed[i] = walled[i] = lot.building[i];
		final int[] sides = sideLevels(lot, raw, dk, site.apronDrop());
		final int[] sideLevel = new int[n];
		final int[] risen = new int[n];
		// An apron cell that is under or a landing stays at 0. Otherwise it takes the highest
		// level among the sides it belongs to.
		for (int i = 0; i < n; i++) if (lot.apron[i]) {
			final boolean flat = (lot.under[i] && dk[i] < 3) || lot.landing[i];
			int v = Integer.MIN_VALUE;
			for (int b = 0; b < 4; b++) if ((lot.side[i] & (1 << b)) != 0) v = Math.max(v, sides[b]);
			if (flat || v == Integer.MIN_VALUE) v = 0;
			sideLevel[i] = v;
			// In apron mode 1, the apron may climb towards the raw ground, up to rise. For
			// example, v -1, raw 3 and rise 2 give 2. The lipschitz call then pulls down any apron
			// cell more than one above an apron neighbour.
			risen[i] = site.apron() == 1 && !flat && raw[i] != SKIP ? Math.max(v, Math.min(raw[i], lot.rise[i])) : v;
		}
		lipschitz(sx, sz, lot.apron, risen, 1, true);
		for (int i = 0; i < n; i++) if (lot.apron[i]) {
			final boolean flat = (lot.under[i] && dk[i] < 3) || lot.landing[i];
			// Taking the max with sideLevel keeps each apron cell at least at its side's level
			// after that pull-down.
			final int i1 = flat ? 0 : Math.max(sideLevel[i], risen[i]);
			lo[i] = hi[i] = off[i] = i1;
			walled[i] = true;
		}

		/* the highest level of the ring one step nearer the building */
		final int[] near = new int[n];
		// Building cells are ring 0 and count as 0, while apron cells count as their own offset.
		// Each later ring takes the highest value of its ring-minus-one neighbours, which are
		// already done because order is a flood order.
		for (final int i : lot.order) {
			if (lot.e[i] == 0 || lot.e[i] == Integer.MAX_VALUE) {
				near[i] = lot.apron[i] ? off[i] : 0;
				continue;
			}
			final int x = i % sx, z = i / sx;
			int v = Integer.MIN_VALUE;
			for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
				final int nx = x + dx, nz = z + dz;
				if (nx >= 0 && nz >= 0 && nx < sx && nz < sz && lot.e[nz * sx + nx] == lot.e[i] - 1) {
					v = Math.max(v, near[nz * sx + nx]);
				}
			}
			near[i] = v == Integer.MIN_VALUE ? 0 : v;
		}

		/* the free ground around the building */
		final boolean[] garden = new boolean[n];
		int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			// Garden cells are readable ground or trunk columns that are neither building nor
			// apron. Only they set the relief used for terracing.
			garden[i] = !fixed[i] && !lot.apron[i] && raw[i] != SKIP && (kind[i] == GROUND || kind[i] == TRUNK);
			if (garden[i]) {
				lowest = Math.min(lowest, raw[i]);
				highest = Math.max(highest, raw[i]);
			}
		}
		final int terrace = s.terraceStep;
		final int edge = site.edgeWall();
		final int blend = site.blend();
		// Terraces apply once the garden spans at least two steps. For example, terraceStep 4 with
		// ground from -2 to 7 spans 9, which is at least 8, so slope becomes 2.
		final boolean terraced = terrace > 0 && highest - lowest >= 2 * terrace;
		final int slope = terraced ? Math.max(1, terrace / 2) : 1;

		final int[] under = new int[n], over = new int[n];
		final boolean follow = follows(s);
		for (int i = 0; i < n; i++) {
			if (fixed[i] || lot.apron[i]) continue;
			final boolean flat = (lot.under[i] && dk[i] < 3) || lot.landing[i];
			// e is capped at 64 because it can be MAX_VALUE, and the products below must not
			// overflow.
			final long e = Math.min(lot.e[i], 64);
			// Without follow, each cell's band widens by slope per ring from near, by edge on each
			// side, capped by rise and by ±16. For example, near 0, edge 1, slope 1 and e 3 give
			// hi 4 and lo -4. Flat cells are pinned to 0.
			hi[i] = flat ? 0 : (int)Math.min(Math.min(follow ? 16L : near[i] + edge + slope * e, lot.rise[i]), 16L);
			lo[i] = flat ? 0 : (int)Math.min(hi[i], Math.max(-16L, follow ? -16L : near[i] - edge - slope * e));
			if (!garden[i]) continue;
			/* blend from the level near the building towards the raw ground, fading
			 * with distance from the building and towards the prefab's rim */
			final int x = i % sx, z = i / sx;
			final int edgeOut = Math.min(Math.min(x, z), Math.min(sx - 1 - x, sz - 1 - z));
			final long far = Math.max(e, (long)(blend + 1 - edgeOut));
			final int den = 2 * blend + 1;
			// num/den is the share of the way from raw to near, rounded to the nearest step. For
			// example, blend 2 gives den 5. At e 1, far from the rim, near 0 and raw 5 give num 4
			// and 5 + floorDiv(-35, 10) = 1. At e 3, num is 0 and the raw ground stays.
			final int num = (int)Math.max(0, Math.min(den, 2 * blend + 2 - 2L * far));
			under[i] = over[i] = raw[i] + Math.floorDiv(2 * (near[i] - raw[i]) * num + den, 2 * den);
		}

		/* limit the slope from below and from above, then take the middle */
		lipschitz(sx, sz, garden, under, slope, true);
		lipschitz(sx, sz, garden, over, slope, false);
		for (int i = 0; i < n; i++) {
			if (!garden[i]) continue;
			off[i] = Math.max(lo[i], Math.min(hi[i], Math.floorDiv(under[i] + over[i], 2)));
		}

		if (terraced) terraces(sx, sz, garden, dk, kind, lot.e, lo, hi, off, walled, terrace);

		/* water, trunks that barely move, and wild ground already in place are kept */
		for (int i = 0; i < n; i++) {
			// Operator precedence makes this WATER, or TRUNK moved at most one and more than two
			// from the building, or a wild prefab's ground left at its raw height. Paths, units,
			// landings, under cells and fixed cells are never kept.
			if (fixed[i] || raw[i] == SKIP || dk[i] == 2 || dk[i] >= 3 || lot.landing[i] || lot.under[i] || !(kind[i] == WATER || kind[i] == TRUNK && Math.abs(raw[i] - off[i]) <= 1 && lot.dist[i] > 2 || s.wild && kind[i] == GROUND && off[i] == raw[i])) continue;
			keep[i] = true;
			off[i] = raw[i];
		}

		/* each unit sits at one level, the median of its cells */
		final int[] surface = new int[n];
		// Snapshot of the garden result before unit medians. reroute measures steepness on it, and
		// path cells are reset from it afterwards.
		for (int i = 0; i < n; i++) surface[i] = raw[i] == SKIP ? SKIP : off[i];
		final List<List<Integer>> units = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// Drape values from 3 up name unit 0, 1, and so on. Fixed cells are left out of their
			// unit.
			final int u = dk[i] - 3;
			if (u < 0 || fixed[i]) continue;
			while (units.size() <= u) units.add(new ArrayList<>());
			units.get(u).add(i);
		}
		for (final List<Integer> cells : units) {
			if (cells.isEmpty()) continue;
			final int[] h = new int[cells.size()];
			int ulo = Integer.MIN_VALUE, uhi = Integer.MAX_VALUE;
			for (int k = 0; k < h.length; k++) {
				final int c = cells.get(k);
				h[k] = off[c];
				ulo = Math.max(ulo, lo[c]);
				uhi = Math.min(uhi, hi[c]);
			}
			Arrays.sort(h);
			// Takes the upper median, clamped into the band all cells share. For example, {1, 3,
			// 2, 5} sorts to {1, 2, 3, 5}, giving 3, and with the band [0, 2] the unit sits at 2.
			// If the bands do not overlap, the highest lower bound wins.
			final int v = Math.max(ulo, Math.min(Math.max(ulo, uhi), h[h.length / 2]));
			for (final int c : cells) off[c] = v;
		}

		/* steep paths are rerouted first */
		boolean[] isPath = new boolean[n];
		final boolean[] settled = new boolean[n];
		final int[] next = new int[n], prev = new int[n];
		Arrays.fill(next, -1);
		Arrays.fill(prev, -1);
		for (int i = 0; i < n; i++) isPath[i] = dk[i] == 2 && !fixed[i];

		// Building plus standing cells block the exit floods, except standing cells that are path.
		final boolean[] solid = fixed.clone();
		for (int i = 0; i < n; i++) if (lot.standing[i]) solid[i] = true;
		// The outside cell of the preferred door. reroute starts the component containing it from
		// there.
		final int mainSeed = lot.main < 0 ? -1 : lot.doors.get(lot.main)[0];
		final boolean[] route = reroute(sx, sz, dk, surface, kind, lo, hi, solid, lot, settled, next, prev, mainSeed);
		if (route != null) {
			for (int i = 0; i < n; i++) {
				// Both rerouted cells and authored path cells return to their clamped snapshot
				// height, undoing any garden-only smoothing on them. Dropped steep path cells get
				// the same reset before isPath is replaced.
				if (isPath[i] && !route[i] && raw[i] != SKIP) off[i] = Math.max(lo[i], Math.min(hi[i], surface[i]));
				if (route[i] && raw[i] != SKIP) off[i] = Math.max(lo[i], Math.min(hi[i], surface[i]));
				// Route cells must be built, so any water or trunk keep on them is cleared.
				if (route[i]) keep[i] = false;
			}
			// From here on the rerouted shape stands for all paths. reroute also includes the path
			// components it left unchanged.
			isPath = route;
		}

		/* path cells, nearest the building first, step at most one from a settled neighbour */
		final List<Integer> path = new ArrayList<>();
		for (int i = 0; i < n; i++) if (isPath[i] && !settled[i]) path.add(i);
		// Sorting by distance from the building lets each path cell clamp against a neighbour that
		// is already done.
		path.sort((a, b) -> Integer.compare(lot.dist[a], lot.dist[b]));
		final boolean[] done = new boolean[n];
		// Reference cells are non-path drape-0 cells, fixed cells, settled cells, and path cells
		// already handled in this pass.
		for (int i = 0; i < n; i++) done[i] = dk[i] == 0 && !isPath[i] || fixed[i] || settled[i];
		for (final int i : path) {
			final int x = i % sx, z = i / sx;
			int best = -1;
			for (final Direction d : Direction.Plane.HORIZONTAL) {
				final int nx = x + d.getStepX(), nz = z + d.getStepZ();
				if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
				final int j = nz * sx + nx;
				if (done[j] && !keep[j] && (best < 0 || lot.dist[j] < lot.dist[best])) best = j;
			}
			// Clamps the cell to within one of its nearest-to-building reference neighbour. With
			// no such neighbour it keeps its height.
			if (best >= 0) off[i] = Math.max(off[best] - 1, Math.min(off[best] + 1, off[i]));
			done[i] = true;
		}

		/* a path up to three wide is level across its width */
		for (int i = 0; i < n; i++) {
			if (!isPath[i] || settled[i]) continue;
			final int x = i % sx, z = i / sx;
			int xa = x, xb = x, za = z, zb = z;
			while (xa > 0 && isPath[z * sx + xa - 1] && !settled[z * sx + xa - 1]) xa--;
			while (xb < sx - 1 && isPath[z * sx + xb + 1] && !settled[z * sx + xb + 1]) xb++;
			while (za > 0 && isPath[(za - 1) * sx + x] && !settled[(za - 1) * sx + x]) za--;
			while (zb < sz - 1 && isPath[(zb + 1) * sx + x] && !settled[(zb + 1) * sx + x]) zb++;
			final int xl = xb - xa + 1, zl = zb - za + 1;
			// A run two or three wide, longer the other way, is levelled once from its west or
			// north end to its middle cell's height. For width 3 the middle is the second cell,
			// and for width 2 the first.
			if (xl > 1 && xl <= 3 && zl > xl && x == xa) {
				final int mid = off[z * sx + (xa + xb) / 2];
				for (int k = xa; k <= xb; k++) if (!keep[z * sx + k]) off[z * sx + k] = mid;
			} else if (zl > 1 && zl <= 3 && xl > zl && z == za) {
				final int mid = off[(za + zb) / 2 * sx + x];
				for (int k = za; k <= zb; k++) if (!keep[k * sx + x]) off[k * sx + x] = mid;
			}
		}

		/* each door that cannot reach the rim gets a ramp, or is buried; the main
		 * door goes first */
		final List<int[]> buried = new ArrayList<>();
		int doors = 0;
		final List<int[]> order = new ArrayList<>(lot.doors);
		// Moves the main door to the front only when it is not already first. Index 0 and -1 leave
		// the order as found.
		if (lot.main > 0) order.add(0, order.remove(lot.main));
		for (final int[] door : order) {
			final int seed = door[0];
			doors++;
			final boolean[] stop = new boolean[n];
			// The exit flood is rebuilt for each door because the ramps laid for earlier doors
			// change offsets, path cells and keeps.
			for (int i = 0; i < n; i++) stop[i] = (solid[i] && !(lot.standing[i] && isPath[i])) || canopy[i] && !isPath[i];
			final boolean[] out = exits(sx, sz, off, raw, kind, stop, keep, dk);
			// Doors on fixed or unreadable cells, or already able to walk out, need no ramp.
			if (fixed[seed] || raw[seed] == SKIP || out[seed]) continue;
			// In this call the exit flood plays ramp's path parameter and isPath plays laid. A
			// ramp can therefore end on any cell that already leads out.
			final List<int[]> ramp = ramp(sx, sz, dk, raw, kind, lo, hi, fixed, lot.standing, keep, out, isPath, off, seed, off[seed], Direction.from2DDataValue(door[1]));
			if (ramp == null) {
				buried.add(door);
				continue;
			}
			lay(ramp, off, isPath, settled, keep, next, prev);
		}
		// Loose path cells are then clamped to the settled ramps and landings laid above.
		walkable(sx, sz, isPath, lot.landing, keep, settled, off);
		/* the main door must also be reached along the path itself */
		if (lot.main >= 0 && !buried.contains(lot.doors.get(lot.main))) {
			final int seed = lot.doors.get(lot.main)[0];
			// Only path cells count as open here, so this flood follows the paths alone to the
			// rim.
			final boolean[] stop = new boolean[n]; for (int i = 0; i < n; i++) stop[i] = !isPath[i] || (solid[i] && !(lot.standing[i] && isPath[i]));
			final boolean[] leads = exits(sx, sz, off, raw, kind, stop, keep, dk);
			// The main door counts as reached when a path cell leading out lies within Manhattan
			// distance 2 of its outside cell.
			boolean reached = false; for (int i = 0; i < n && !reached; i++) reached = leads[i] && Math.abs(i % sx - seed % sx) + Math.abs(i / sx - seed / sx) <= 2;
			if (!reached && !fixed[seed] && raw[seed] != SKIP) {
				final List<int[]> ramp = ramp(sx, sz, dk, raw, kind, lo, hi, fixed, lot.standing, keep, leads, isPath, off, seed, off[seed], Direction.from2DDataValue(lot.doors.get(lot.main)[1]));
				if (ramp != null) {
					lay(ramp, off, isPath, settled, keep, next, prev);
					walkable(sx, sz, isPath, lot.landing, keep, settled, off);
				}
			}
		}

		/* loose path cells more than a step from a settled path stop being path */
		for (int i = 0; i < n; i++) {
			if (!isPath[i] || settled[i]) continue;
			final int x = i % sx, z = i / sx;
			for (final Direction d : Direction.Plane.HORIZONTAL) {
				final int nx = x + d.getStepX(), nz = z + d.getStepZ();
				if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
				final int j = nz * sx + nx;
				// A single pass in index order, so a cell dropped here does not cause its
				// neighbours to be tested again.
				if (isPath[j] && settled[j] && Math.abs(off[i] - off[j]) > 1) {
					isPath[i] = false;
					break;
				}
			}
		}

		/* the free garden meets the anchored cells with steps of at most one */
		final boolean[] free = new boolean[n];
		for (int i = 0; i < n; i++) free[i] = garden[i] && !keep[i] && !isPath[i] && dk[i] < 3;
		final boolean[] anchor = new boolean[n];
		for (int i = 0; i < n; i++)
			anchor[i] = !fixed[i] && !keep[i] && raw[i] != SKIP && (isPath[i] || dk[i] >= 3 || !lot.apron[i] && lo[i] == hi[i]);
		meet(sx, sz, free, anchor, lo, hi, off);
		/* doors that no longer reach the rim after that are buried too */
		final boolean[] stopFinal = new boolean[n];
		for (int i = 0; i < n; i++) stopFinal[i] = (solid[i] && !(lot.standing[i] && isPath[i])) || canopy[i] && !isPath[i];
		final boolean[] outFinal = exits(sx, sz, off, raw, kind, stopFinal, keep, dk);
		for (final int[] door : lot.doors)
			if (!fixed[door[0]] && raw[door[0]] != SKIP && !outFinal[door[0]] && !buried.contains(door)) buried.add(door);

		/* buried doors are walled up with the wall block beside them, unless all are buried */
		final Map<Long, BlockState> sealed = new HashMap<>();
		// doors has counted every entry in lot.doors, so this means no door still reaches the rim.
		final boolean allBuried = doors > 0 && buried.size() >= doors;
		if (!allBuried) for (final int[] door : buried) {
			final Direction along = Direction.from2DDataValue(door[1]).getClockWise();
			// Looks along the wall one, then two blocks each side at the door's height for an
			// occluding full block to copy. With none found, the door stays open.
			BlockState w = null; for (final int k : new int[]{1, -1, 2, -2}) {
				final BlockState b = s.get(door[2] + along.getStepX() * k, door[3], door[4] + along.getStepZ() * k);
				if (b != null && b.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) && b.canOcclude()) {
					w = b;
					break;
				}
			}
			if (w != null) {
				sealed.put(BlockPos.asLong(door[2], door[3], door[4]), w);
				sealed.put(BlockPos.asLong(door[2], door[3] + 1, door[4]), w);
			}
		}
		// The door reported by mainDoor falls back to the first unburied door in lot order, or -1
		// when every door is buried.
		int main = lot.main;
		if (main >= 0 && buried.contains(lot.doors.get(main))) {
			main = -1;
			for (int k = 0; k < lot.doors.size() && main < 0; k++)
				if (!buried.contains(lot.doors.get(k))) main = k;
		}

		// Water path cells become a plank deck only when their offset sits at the water's height
		// or one above.
		for (int i = 0; i < n; i++) deck[i] = isPath[i] && kind[i] == WATER && off[i] >= raw[i] && off[i] <= raw[i] + 1;
		final byte[] stairs = new byte[n];
		for (int i = 0; i < n; i++) {
			if (!isPath[i]) continue;
			final int x = i % sx, z = i / sx;
			/* a settled step faces its next or previous cell when that one is one higher */
			if (settled[i]) {
				for (final int j : new int[]{next[i], prev[i]}) {
					if (j < 0 || off[j] != off[i] + 1) continue;
					// The facing points at the higher neighbour, stored plus one so that 0 means
					// no stair. For example, a higher cell to the east gives EAST's value 3,
					// stored as 4.
					stairs[i] = (byte)(Direction.getNearest(j % sx - x, 0, j / sx - z).get2DDataValue() + 1);
					break;
				}
			}
			if (stairs[i] != 0) continue;
			for (final Direction d : Direction.Plane.HORIZONTAL) {
				final int nx = x + d.getStepX(), nz = z + d.getStepZ();
				if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
				final int j = nz * sx + nx;
				// Settled cells only step towards their own chain neighbours, so parallel legs of
				// one route get no stair across.
				if (settled[i] && settled[j] && next[i] != j && prev[i] != j) continue;
				if ((isPath[j] || lot.landing[j]) && !keep[j] && off[j] == off[i] + 1) {
					stairs[i] = (byte)(d.get2DDataValue() + 1);
					break;
				}
			}
		}

		// The cellar is dug only for prefabs with no posts that are not wild. It is copied into a
		// mutable list because stair cells are appended below.
		final List<Cell> cellar = new ArrayList<>(s.posts == null && !s.wild ? cellar(level, s, lot, raw, off, keep, origin, rot, ground, m) : List.of());
		BlockState pathStair = stairsOf(lot.pathBlock.getBlock());
		if (pathStair == null) pathStair = stairsOf(wall(s).getBlock());
		if (pathStair == null) pathStair = Blocks.COBBLESTONE_STAIRS.defaultBlockState();
		for (int i = 0; i < n; i++) {
			// Stair cells are added only where the template has no block just above ground. Their
			// y is offset + 1, counted from the prefab ground like the cellar's.
			if (stairs[i] == 0 || deck[i] || s.get(i % sx, s.groundY + 1, i / sx) != null) continue;
			cellar.add(new Cell(i % sx, off[i] + 1, i / sx, pathStair.setValue(StairBlock.FACING, Direction.from2DDataValue(stairs[i] - 1))));
		}

		/* how much earth is moved */
		int strained = 0, earth = 0, deepest = 0;
		for (int i = 0; i < n; i++) {
			if (keep[i] || raw[i] == SKIP || kind[i] == WATER) continue;
			int moved = Math.abs(raw[i] - off[i]);
			// Building and under cells count the ground sticking up above their solid part, or the
			// gap below the prefab's lowest block. For example, raw 5 and solid 2 give 3, and raw
			// -3 with bottom one below ground gives 2.
			if (lot.building[i] || lot.under[i] && dk[i] < 3) moved = raw[i] > 0 ? Math.max(0, raw[i] - lot.solid(i)) : Math.max(0, lot.bottom[i] - s.groundY - raw[i]);
			earth += moved;
			deepest = Math.max(deepest, moved);
			if (!fixed[i] && moved > 2) strained++;
		}

		/* ground two or more above the building or apron beside it is walled */
		final int[] nb = new int[4];
		for (int i = 0; i < n; i++) {
			if (fixed[i] || lot.apron[i] || keep[i]) continue;
			final int c = neighbours(sx, sz, i, nb);
			// A cell two or more above a building or apron neighbour gets walled, since its face
			// would be exposed.
			for (int k = 0; k < c; k++) if ((fixed[nb[k]] || lot.apron[nb[k]]) && off[i] - off[nb[k]] >= 2) walled[i] = true;
		}

		/* untouched plain ground far from the building is left to the world */
		final boolean[] natural = new boolean[n];
		for (int i = 0; i < n; i++) {
			// Only plain drape-1 ground more than three rings out, at its raw height and touched
			// by no other plan, is left natural.
			natural[i] = garden[i] && !keep[i] && !isPath[i] && !settled[i] && !walled[i] && kind[i] == GROUND && off[i] == raw[i] && dk[i] == 1 && lot.e[i] > 3 && lot.e[i] != Integer.MAX_VALUE
				&& !lot.landing[i] && !lot.under[i] && !lot.standing[i] && plain(s, i % sx, i / sx);
		}
		final SiteCost cost = SiteCost.of(s, lot, raw, kind, off, keep, earth);
		final BoundingBox box = PlacementMath.worldBox(s, origin, rot);
		final int bx = box.getXSpan();
		final int[] world = new int[bx * box.getZSpan()];
		/* the offsets by world column, for offsetAt */
		for (int x = 0; x < sx; x++) for (int z = 0; z < sz; z++) {
			final BlockPos w = PlacementMath.toWorld(origin, rot, x, 0, z);
			world[(w.getZ() - box.minZ()) * bx + w.getX() - box.minX()] = off[z * sx + x];
		}
		return new Drape(s, lot, off, raw, kind, keep, deck, isPath, stairs, cellar, sealed, allBuried, settled, next, prev, box, world, strained, earth, deepest, TerrainProfile.sample(level, s, origin, rot), walled, cost, main, natural);
	}

	/** Ground in the prefab with nothing but replaceable, dry blocks above it. */
	private static boolean plain(final PrefabStructure s, final int x, final int z) {
		// A fluid block also disqualifies the column even when it is replaceable.
		final BlockState g = s.get(x, s.groundY, z);
		if (g == null || !TerrainBlender.ground(g)) return false;
		for (int y = s.groundY + 1; y < s.sizeY; y++) {
			final BlockState b = s.get(x, y, z);
			if (b != null && !b.isAir() && (!b.canBeReplaced() || !b.getFluidState().isEmpty())) return false;
		}
		return true;
	}

	/**
	 * Clamps t to [0, 1], then returns 3t² - 2t³. For example, 0.25 gives 0.15625 and 0.5 gives
	 * 0.5.
	 */
	static double smoothstep(double t) {
		t = Math.max(0, Math.min(1, t));
		return t * t * (3 - 2 * t);
	}

	/**
	 * In that case the Lot has no apron, and each garden band opens to ±16 instead of following
	 * the building.
	 */
	static boolean follows(final PrefabStructure s) {
		return s.site.apron() == 2 && (s.posts != null || s.wild);
	}

	/** The level of each side of the apron: the median of its raw ground,
	 *  between {@code -most} and 0, or 0 where a side has flat cells. */
	private static int[] sideLevels(final Lot lot, final int[] raw, final byte[] dk, final int most) {
		// A side's level is the median of its raw ground, clamped into [-most, 0]. For example,
		// {-4, -1, -3} with most 2 gives -3, clamped to -2. Sides with no readable cells, or with
		// a landing or under cell, stay at 0.
		final int[] level = new int[4];
		if (most <= 0) return level;
		for (int b = 0; b < 4; b++) {
			final List<Integer> h = new ArrayList<>();
			boolean flat = false;
			for (int i = 0; i < raw.length; i++) {
				if (!lot.apron[i] || (lot.side[i] & (1 << b)) == 0) continue;
				flat |= lot.landing[i] || (lot.under[i] && dk[i] < 3);
				if (raw[i] != SKIP) h.add(raw[i]);
			}
			if (flat || h.isEmpty()) continue;
			h.sort(null);
			level[b] = Math.max(-most, Math.min(0, h.get(h.size() / 2)));
		}
		return level;
	}

	/** Limits the difference between neighbours in {@code dom} to {@code s},
	 *  raising values when {@code under}, lowering them otherwise. */
	private static void lipschitz(final int sx, final int sz, final boolean[] dom, final int[] v, final int s, final boolean under) {
		// Sweeps forward and backward in turn until a pass changes nothing. Values only move
		// towards a neighbour's bound, so the sweeps settle. Cells outside dom neither change nor
		// constrain.
		final int n = sx * sz;
		final int[] nb = new int[4];
		boolean changed = true;
		for (int pass = 0; changed; pass++) {
			changed = false;
			for (int t = 0; t < n; t++) {
				final int i = pass % 2 == 0 ? t : n - 1 - t;
				if (!dom[i]) continue;
				final int c = neighbours(sx, sz, i, nb);
				for (int k = 0; k < c; k++) {
					final int j = nb[k];
					if (!dom[j]) continue;
					if (under ? v[j] + s < v[i] : v[j] - s > v[i]) {
						v[i] = under ? v[j] + s : v[j] - s;
						changed = true;
					}
				}
			}
		}
	}

	/** Rounds garden cells to multiples of {@code t}; small patches bordered by
	 *  a single other level join that level. */
	private static void terraces(final int sx, final int sz, final boolean[] garden, final byte[] dk, final byte[] kind, final int[] e, final int[] lo, final int[] hi, final int[] off, final boolean[] walled, final int t) {
		// Only drape-1 ground at least two rings out is rounded, half up, to the nearest multiple
		// of t. For example, t 4 turns 6 into 8 and 5 into 4. A cell whose rounded value leaves
		// its band keeps its value.
		final int n = sx * sz;
		final boolean[] on = new boolean[n], seen = new boolean[n];
		for (int i = 0; i < n; i++) if (garden[i] && dk[i] == 1 && kind[i] == GROUND && e[i] >= 2) {
			final int v = Math.floorDiv(off[i] + t / 2, t) * t;
			if (v >= lo[i] && v <= hi[i]) {
				off[i] = v;
				walled[i] = true;
				on[i] = true;
			}
		}
		final int[] nb = new int[4];
		// Groups each four-connected patch of rounded cells at one level. A patch under nine cells
		// whose rounded neighbours all share one other level joins that level, cell by cell, as
		// each band allows.
		for (int i0 = 0; i0 < n; i0++) {
			if (!on[i0] || seen[i0]) continue;
			final List<Integer> patch = new ArrayList<>();
			final ArrayDeque<Integer> queue = new ArrayDeque<>();
			queue.add(i0);
			seen[i0] = true;
			int other = Integer.MIN_VALUE;
			boolean one = true;
			while (!queue.isEmpty()) {
				final int i = queue.poll();
				patch.add(i);
				final int c = neighbours(sx, sz, i, nb);
				for (int k = 0; k < c; k++) {
					final int j = nb[k];
					if (!on[j]) continue;
					if (off[j] != off[i0]) {
						if (other != Integer.MIN_VALUE && other != off[j]) one = false;
						other = off[j];
						continue;
					}
					if (!seen[j]) {
						seen[j] = true;
						queue.add(j);
					}
				}
			}
			if (patch.size() >= 3 * 3 || !one || other == Integer.MIN_VALUE) continue;
			for (final int i : patch) if (other >= lo[i] && other <= hi[i]) off[i] = other;
		}
	}

	/** Fits the cells in {@code dom} between the anchored cells so that
	 *  neighbours differ by at most one where the anchors allow it. */
	private static void meet(final int sx, final int sz, final boolean[] dom, final boolean[] anchor, final int[] lo, final int[] hi, final int[] off) {
		// lb and ub carry each anchor outward, one lower and one higher per step, and inf marks no
		// bound yet. For example, anchors 0 and 5 with two free cells between give lb 3 over ub 1
		// and lb 4 over ub 2. The cells then meet at the midpoints 2 and 3.
		final int n = sx * sz, inf = 1 << 20;
		final int[] lb = new int[n], ub = new int[n];
		final int[] nb = new int[4];
		for (int i = 0; i < n; i++) {
			lb[i] = anchor[i] ? off[i] : -inf;
			ub[i] = anchor[i] ? off[i] : inf;
		}
		boolean changed = true;
		for (int pass = 0; changed; pass++) {
			changed = false;
			for (int t = 0; t < n; t++) {
				final int i = pass % 2 == 0 ? t : n - 1 - t;
				if (!dom[i]) continue;
				final int c = neighbours(sx, sz, i, nb);
				for (int k = 0; k < c; k++) {
					final int j = nb[k];
					if (lb[j] > -inf && lb[j] - 1 > lb[i]) {
						lb[i] = lb[j] - 1;
						changed = true;
					}
					if (ub[j] < inf && ub[j] + 1 < ub[i]) {
						ub[i] = ub[j] + 1;
						changed = true;
					}
				}
			}
		}
		// If the bounds cross, the cell takes their midpoint. Otherwise its current offset is
		// clamped into them, and in every case then into the cell's band.
		for (int i = 0; i < n; i++) if (dom[i]) off[i] = Math.max(lo[i], Math.min(hi[i], lb[i] > ub[i] ? Math.floorDiv(lb[i] + ub[i], 2) : Math.max(lb[i], Math.min(ub[i], off[i]))));
	}

	/** What the plan costs the site, summed and as percentiles. */
	public record SiteCost(int raise, int raiseMax, int cut, int cutMax, int apronRaise, int apronCut, int reliefUp,
		int reliefDown, int walls, int volume, int disturbed, int trunks, int columns) {
		/**
		 * Counts and distributions are split three ways: building cells record the ground above
		 * solid (up) and below (down), apron cells their raise and cut, and the rest their own
		 * raise and cut.
		 */
		static SiteCost of(final PrefabStructure s, final Lot lot, final int[] raw, final byte[] kind, final int[] off, final boolean[] keep, final int earth) {
			final int sx = s.sizeX, sz = s.sizeZ, n = sx * sz;
			int columns = 0, building = 0, walls = 0, disturbed = 0, trunks = 0, raiseMax = 0, cutMax = 0;
			final List<Integer> raise = new ArrayList<>();
			final List<Integer> cut = new ArrayList<>();
			final List<Integer> apronRaise = new ArrayList<>();
			final List<Integer> apronCut = new ArrayList<>();
			final List<Integer> up = new ArrayList<>();
			final List<Integer> down = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				// Trunks are counted for every column, before the check that the column is defined
				// at ground level.
				if (kind[i] == TRUNK && !keep[i]) trunks++;
				if (!s.isDefined(i % sx, s.groundY, i / sx)) continue;
				columns++;
				if (raw[i] == SKIP || keep[i] || kind[i] == WATER) continue;
				final int d = off[i] - raw[i];
				if (lot.building[i]) {
					building++;
					up.add(raw[i] >= lot.solid(i) + 1 ? raw[i] : 0);
					down.add(-raw[i]);
				} else if (lot.apron[i]) {
					apronRaise.add(d);
					apronCut.add(-d);
				} else {
					raise.add(d);
					cut.add(-d);
					raiseMax = Math.max(raiseMax, d);
					cutMax = Math.max(cutMax, -d);
					if (Math.abs(d) >= 2) disturbed++;
				}
			}
			/* steps of more than one between neighbouring cells, eastward and southward */
			for (int i = 0; i < n; i++) {
				// Only the east and south neighbours are taken, so each pair of cells is counted
				// once.
				for (final int j : new int[]{i % sx + 1 < sx ? i + 1 : -1, i / sx + 1 < sz ? i + sx : -1}) {
					if (j < 0 || keep[i] || keep[j] || lot.building[i] && lot.building[j]) continue;
					if (s.posts != null && (lot.building[i] || lot.building[j])) continue;
					if (!lot.building[i] && raw[i] == SKIP || !lot.building[j] && raw[j] == SKIP) continue;
					// Next to a building, only a building higher than its neighbour counts. Other
					// pairs count either way. Each step adds its height beyond one, so a step of 3
					// adds 2.
					final int step = lot.building[i] ? off[i] - off[j] : lot.building[j] ? off[j] - off[i] : Math.abs(off[i] - off[j]);
					walls += Math.max(0, step - 1);
				}
			}
			// About 4% of the columns, or of the building cells, are skipped as outliers.
			final int tol = columns * 4 / 100;
			final int tolHouse = building * 4 / 100;
			return new SiteCost(percentile(raise, tol), raiseMax, percentile(cut, tol), cutMax,
				percentile(apronRaise, tol), percentile(apronCut, tol), percentile(up, tolHouse),
				percentile(down, tolHouse), walls, earth, disturbed, trunks, columns);
		}

		/** The value after the {@code tol} largest, never below zero. */
		private static int percentile(final List<Integer> v, final int tol) {
			// Sorts descending and skips the tol largest. For example, {5, 3, 3, 1, 0} with tol 1
			// gives 3. A list no longer than tol gives 0. The list passed in is sorted in place.
			if (v.size() <= tol) return 0;
			v.sort(Collections.reverseOrder());
			return Math.max(0, v.get(tol));
		}
	}

	/**
	 * A block to place at a prefab-local x, z, with y counted from the prefab's ground level.
	 */
	public record Cell(int x, int y, int z, BlockState state) {}

	/** A small walled room dug under the building, opening onto the ground
	 *  outside, or nothing where there is no room or the ground is unsuitable. */
	private static List<Cell> cellar(final Level level, final PrefabStructure s, final Lot lot, final int[] raw, final int[] off, final boolean[] keep,
		final BlockPos origin, final Rotation rot, final int ground, final BlockPos.MutableBlockPos m) {
		final int sx = s.sizeX, sz = s.sizeZ;
		int best = -1, bestRoom = 0, bestFloor = 0;
		Direction bestOut = null;
		// For each building cell facing outward onto a free cell, the floor is that cell's offset.
		// The room is the headroom under the prefab's lowest block over a 5 by 5 block reaching
		// back into the building.
		for (int i = 0; i < sx * sz; i++) {
			if (!lot.building[i]) continue;
			final int x = i % sx, z = i / sx;
			for (final Direction out : Direction.Plane.HORIZONTAL) {
				final int ox = x + out.getStepX(), oz = z + out.getStepZ();
				if (ox < 0 || oz < 0 || ox >= sx || oz >= sz) continue;
				final int o = oz * sx + ox;
				if (lot.building[o] || keep[o] || raw[o] == SKIP) continue;
				final int floor = off[o];
				int room = Integer.MAX_VALUE;
				final Direction side = out.getClockWise();
				for (int a = -2; a <= 2 && room > 0; a++) {
					for (int k = 0; k < CELLAR_D && room > 0; k++) {
						final int cx = x + side.getStepX() * a - out.getStepX() * k, cz = z + side.getStepZ() * a - out.getStepZ() * k;
						if (cx < 0 || cz < 0 || cx >= sx || cz >= sz) {
							room = 0;
							break;
						}
						final int c = cz * sx + cx;
						// Every cell of the block must be readable building that is not under. One
						// failure makes the room 0 and ends the scan.
						if (lot.building[c] && !lot.under[c] && raw[c] != SKIP) room = Math.min(room, lot.bottom[c] - s.groundY - floor - 1);
						else room = 0;
						/* the front row must open onto ground no higher than the floor */
						if (k == 0) {
							final int fx = cx + out.getStepX(), fz = cz + out.getStepZ();
							if (fx < 0 || fz < 0 || fx >= sx || fz >= sz || lot.building[fz * sx + fx] || off[fz * sx + fx] > floor) room = 0;
						}
					}
				}
				// A room of 4 leaves space for the floor, three air levels and a ceiling. Ties
				// keep the first candidate found.
				if (room >= 4 && room > bestRoom) {
					bestRoom = room;
					best = i;
					bestOut = out;
					bestFloor = floor;
				}
			}
		}
		if (best < 0) return List.of();
		final List<Cell> out = new ArrayList<>();
		final BlockState wall = wall(s);
		final BlockState air = Blocks.AIR.defaultBlockState();
		final BlockState bars = Blocks.IRON_BARS.defaultBlockState();
		final BlockState lantern = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
		final Direction o = bestOut;
		final Direction side = o.getClockWise();
		final int x0 = best % sx, z0 = best / sx, f = bestFloor;
		for (int a = -2; a <= 2; a++) for (int k = 0; k < CELLAR_W; k++) {
			final int x = x0 + side.getStepX() * a - o.getStepX() * k, z = z0 + side.getStepZ() * a - o.getStepZ() * k;
			// Edge cells form the outer ring of the 5 by 5 block. They get wall on all three
			// levels, so the room inside is 3 by 3.
			final boolean edge = Math.abs(a) == 2 || k == 0 || k == 4;
			final BlockPos w = PlacementMath.toWorld(origin, rot, x, s.groundY, z);
			/* only dig through plain ground or air */
			for (int y = f; y <= f + 4 && y < lot.bottom[z * sx + x] - s.groundY; y++) {
				final BlockState here = level.getBlockState(m.set(w.getX(), ground + y, w.getZ()));
				// One fluid block, or anything neither air, ground nor loose, in any dug column
				// abandons the whole cellar.
				if (!here.getFluidState().isEmpty() || !here.isAir() && !TerrainBlender.ground(here) && !TerrainBlender.loose(here)) return List.of();
			}
			out.add(new Cell(x, f, z, wall));
			for (int y = f + 1; y <= f + 3; y++) {
				BlockState b = edge ? wall : air;
				// A doorway one wide and two high is cut at the middle of the front row, with iron
				// bars either side at head height.
				if (k == 0 && a == 0 && y <= f + 2) b = air;
				if (k == 0 && Math.abs(a) == 1 && y == f + 2) b = bars;
				out.add(new Cell(x, y, z, b));
			}
			// The ceiling is added only where it stays below the prefab's lowest block in that
			// column.
			if (f + 4 < lot.bottom[z * sx + x] - s.groundY) out.add(new Cell(x, f + 4, z, wall));
		}
		// The lantern hangs at the room's centre. Two barrels stand one row further back, one on
		// each side of the centre line.
		out.add(new Cell(x0 - o.getStepX() * 2, f + 3, z0 - o.getStepZ() * 2, lantern));
		for (final int a : new int[]{-1, 1}) {
			out.add(new Cell(x0 + side.getStepX() * a - o.getStepX() * 3, f + 1, z0 + side.getStepZ() * a - o.getStepZ() * 3,
				Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP)));
		}
		return out;
	}

	/**
	 * The same list the plan holds, cellar blocks and path stairs together.
	 */
	public List<Cell> cellar() {
		return cellar;
	}

	/**
	 * The door block's position, its outward direction, and the outside cell that the plan reached
	 * it from.
	 */
	public record Door(int x, int y, int z, Direction out, int outX, int outZ) {}

	@Nullable
	public Door mainDoor() {
		if (main < 0) return null;
		final int[] d = lot.doors.get(main);
		// The outside cell index is split back into prefab x and z.
		return new Door(d[2], d[3], d[4], Direction.from2DDataValue(d[1]), d[0] % s.sizeX, d[0] / s.sizeX);
	}

	/** Replaces each steep authored path with a route from its start to the
	 *  rim it reaches, or null if no path changed. */
	@Nullable
	private static boolean[] reroute(final int sx, final int sz, final byte[] dk, final int[] raw, final byte[] kind, final int[] lo, final int[] hi,
		final boolean[] fixed, final Lot lot, final boolean[] settled, final int[] next, final int[] prev, final int mainSeed) {
		final int n = sx * sz;
		final boolean[] out = new boolean[n];
		final boolean[] seen = new boolean[n];
		boolean changed = false;
		final int[] h = new int[n];
		// Steepness and routes use the snapshot heights clamped into each cell's band.
		for (int i = 0; i < n; i++) h[i] = raw[i] == SKIP ? SKIP : Math.max(lo[i], Math.min(hi[i], raw[i]));
		for (int i0 = 0; i0 < n; i0++) {
			// Floods each four-connected component of authored path cells that are not fixed.
			if (seen[i0] || dk[i0] != 2 || fixed[i0]) continue;
			final List<Integer> cells = new ArrayList<>();
			final ArrayDeque<Integer> queue = new ArrayDeque<>();
			queue.add(i0);
			seen[i0] = true;
			boolean steep = false;
			int start = -1;
			Direction side = null;
			boolean main = false;
			while (!queue.isEmpty()) {
				final int c = queue.poll();
				final int x = c % sx, z = c / sx;
				cells.add(c);
				main |= c == mainSeed;
				// The first rim cell the flood meets fixes the side. At a corner, west or east
				// wins over north or south.
				if (side == null && (x == 0 || z == 0 || x == sx - 1 || z == sz - 1)) {
					side = x == 0 ? Direction.WEST : x == sx - 1 ? Direction.EAST : z == 0 ? Direction.NORTH : Direction.SOUTH;
				}
				for (final Direction d : Direction.Plane.HORIZONTAL) {
					final int nx = x + d.getStepX(), nz = z + d.getStepZ();
					if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
					final int j = nz * sx + nx;
					// The start is the component's cell that touches a drape-0 cell and lies
					// closest to the building.
					if (dk[j] == 0 && !fixed[j] && (start < 0 || lot.dist[c] < lot.dist[start])) start = c;
					if (dk[j] == 2 && !fixed[j]) {
						if (h[c] != SKIP && h[j] != SKIP && Math.abs(h[c] - h[j]) > 1) steep = true;
						if (!seen[j]) {
							seen[j] = true;
							queue.add(j);
						}
					}
				}
			}
			// A component holding the main door's outside cell starts from there instead.
			if (main) start = mainSeed;
			/* how wide the path is where it meets the rim */
			int width = 0;
			if (side != null) for (final int c : cells) {
				final int x = c % sx, z = c / sx;
				if (side == Direction.WEST && x == 0 || side == Direction.EAST && x == sx - 1 || side == Direction.NORTH && z == 0 || side == Direction.SOUTH && z == sz - 1) width++;
			}
			// A new route is searched only for steep components with a start, a rim side and a
			// readable start height.
			final List<Integer> found = steep && start >= 0 && side != null && h[start] != SKIP ? route(sx, sz, dk, raw, kind, h, fixed, start, side) : null;
			if (found == null) {
				// Components left as they are stay path but are not settled, so they join the
				// result unchanged.
				for (final int c : cells) out[c] = true;
				continue;
			}
			changed = true;
			// A route is widened to three only where its rim crossing is at least three wide.
			// Narrower crossings give a route one cell wide.
			final int half = Math.max(0, (Math.min(3, width) - 1) / 2);
			for (int k = 0; k < found.size(); k++) {
				final int c = found.get(k);
				out[c] = true;
				settled[c] = true;
				if (k > 0) {
					next[found.get(k - 1)] = c;
					prev[c] = found.get(k - 1);
				}
				if (half == 0) continue;
				/* widen the route across its direction of travel */
				final int before = found.get(Math.max(0, k - 1)), after = found.get(Math.min(found.size() - 1, k + 1));
				// The direction of travel comes from the previous and next cells of the route. The
				// extra cells go across it, and only onto walkable cells within one of the route's
				// height.
				final boolean alongX = Math.abs(after % sx - before % sx) >= Math.abs(after / sx - before / sx);
				for (int a = -half; a <= half; a++) {
					if (a == 0) continue;
					final int x = c % sx + (alongX ? 0 : a), z = c / sx + (alongX ? a : 0);
					if (x < 0 || z < 0 || x >= sx || z >= sz) continue;
					final int j = z * sx + x;
					if (walkable(dk, raw, kind, fixed, j) && Math.abs(h[j] - h[c]) <= 1) out[j] = true;
				}
			}
		}
		// Null tells the caller to keep the authored paths. A non-null array also holds every
		// component left alone.
		return changed ? out : null;
	}

	/** Clamps loose path cells so each steps at most one from its path
	 *  neighbours and from the fixed landings and settled cells. */
	private static void walkable(final int sx, final int sz, final boolean[] path, final boolean[] landing, final boolean[] keep, final boolean[] settled, final int[] off) {
		// Phase one pins non-path landings and settled cells, then carries bounds one per step
		// through loose path cells and landings. Each loose cell is then clamped to its bounds.
		final int n = sx * sz, inf = 1 << 20;
		final int[] low = new int[n], high = new int[n];
		Arrays.fill(low, -inf);
		Arrays.fill(high, inf);
		for (int i = 0; i < n; i++) if (landing[i] && !path[i] || settled[i]) {
			low[i] = off[i];
			high[i] = off[i];
		}
		final int[] nb = new int[4];
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 0; i < n; i++) {
				if (!path[i] || keep[i] || settled[i]) continue;
				final int c = neighbours(sx, sz, i, nb);
				for (int k = 0; k < c; k++) {
					final int j = nb[k];
					if (!(path[j] && !keep[j] || landing[j])) continue;
					if (low[j] > -inf && low[j] - 1 > low[i]) {
						low[i] = low[j] - 1;
						changed = true;
					}
					if (high[j] < inf && high[j] + 1 < high[i]) {
						high[i] = high[j] + 1;
						changed = true;
					}
				}
			}
		}
		for (int i = 0; i < n; i++) if (path[i] && !keep[i] && !settled[i]) off[i] = Math.max(low[i], Math.min(high[i], off[i]));
		changed = true;
		// Phase two only lowers: a loose path cell more than one above a path neighbour drops to
		// that neighbour plus one, but not below its low bound. For example, 5 beside 2 with low 3
		// becomes 3.
		while (changed) {
			changed = false;
			for (int i = 0; i < n; i++) {
				if (!path[i] || keep[i] || settled[i]) continue;
				final int c = neighbours(sx, sz, i, nb);
				for (int k = 0; k < c; k++) {
					final int j = nb[k];
					if (!path[j] || keep[j] || off[i] <= off[j] + 1) continue;
					final int v = Math.max(low[i], off[j] + 1);
					if (v < off[i]) {
						off[i] = v;
						changed = true;
					}
				}
			}
		}
	}

	/** Lays a ramp as settled path, up to the first cell that is already path. */
	private static void lay(final List<int[]> ramp, final int[] off, final boolean[] isPath, final boolean[] settled, final boolean[] keep, final int[] next, final int[] prev) {
		// The first cell is always laid. The ramp stops at the first later cell that is already
		// path, joining it there.
		for (int k = 0; k < ramp.size(); k++) {
			final int c = ramp.get(k)[0];
			if (k > 0 && isPath[c]) break;
			off[c] = ramp.get(k)[1];
			isPath[c] = true;
			settled[c] = true;
			keep[c] = false;
			if (k > 0) {
				next[ramp.get(k - 1)[0]] = c;
				prev[c] = ramp.get(k - 1)[0];
			}
		}
	}

	/**
	 * Writes the four-neighbour indices west, east, north, south, skipping any outside the grid,
	 * and returns how many were written.
	 */
	private static int neighbours(final int sx, final int sz, final int i, final int[] out) {
		final int x = i % sx, z = i / sx;
		int c = 0;
		if (x > 0) out[c++] = i - 1;
		if (x < sx - 1) out[c++] = i + 1;
		if (z > 0) out[c++] = i - sx;
		if (z < sz - 1) out[c++] = i + sx;
		return c;
	}

	/** The cells that can walk to a rim cell whose ground is at most one off. */
	private static boolean[] exits(final int sx, final int sz, final int[] off, final int[] raw, final byte[] kind, final boolean[] solid, final boolean[] keep, final byte[] dk) {
		final int n = sx * sz;
		final boolean[] out = new boolean[n];
		final ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int i = 0; i < n; i++) {
			final int x = i % sx, z = i / sx;
			// Seeds are open rim cells of plain ground whose offset is within one of the raw
			// ground, so stepping off the prefab edge is at most one. The flood then crosses open
			// cells one step at a time.
			if ((x != 0 && z != 0 && x != sx - 1 && z != sz - 1) || !open(i, raw, solid, keep, dk) || kind[i] != GROUND || Math.abs(off[i] - raw[i]) > 1) continue;
			out[i] = true;
			queue.add(i);
		}
		final int[] nb = new int[4];
		while (!queue.isEmpty()) {
			final int c = queue.poll();
			final int k = neighbours(sx, sz, c, nb);
			for (int t = 0; t < k; t++) {
				final int j = nb[t];
				if (out[j] || !open(j, raw, solid, keep, dk) || Math.abs(off[j] - off[c]) > 1) continue;
				out[j] = true;
				queue.add(j);
			}
		}
		return out;
	}

	private static boolean open(final int i, final int[] raw, final boolean[] solid, final boolean[] keep, final byte[] dk) {
		// Solid, kept, unreadable and unit cells cannot be walked through.
		return !solid[i] && !keep[i] && raw[i] != SKIP && dk[i] < 3;
	}

	/** The cheapest run of cells and heights from the door to the rim or to a
	 *  path, stepping at most one per cell, or null where there is none. */
	@Nullable
	private static List<int[]> ramp(final int sx, final int sz, final byte[] dk, final int[] raw, final byte[] kind, final int[] lo, final int[] hi, final boolean[] fixed, final boolean[] standing, final boolean[] keep, final boolean[] path, final boolean[] laid, final int[] off, final int start, final int startH, final Direction out) {
		// Searches states of cell and height, with height limited to -16 to 16 and stored shifted
		// by 16. This gives 33 heights per cell.
		final int n = sx * sz, span = 33;
		final int[] cost = new int[n * span], from = new int[n * span];
		Arrays.fill(cost, Integer.MAX_VALUE);
		final PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
		final int h0 = Math.max(-16, Math.min(16, startH));
		final int s0 = start * span + h0 + 16;
		cost[s0] = 0;
		from[s0] = -1;
		queue.add(new long[]{0, s0});
		int goal = -1;
		while (!queue.isEmpty()) {
			final long[] e = queue.poll();
			final int st = (int)e[1];
			if (e[0] > cost[st]) continue;
			final int c = st / span, h = st % span - 16;
			final int x = c % sx, z = c / sx;
			// The goal is a rim cell reached within one of its raw ground, or a cell in the path
			// array reached within one of its offset. The start never counts.
			if (c != start && ((x == 0 || z == 0 || x == sx - 1 || z == sz - 1) && Math.abs(h - raw[c]) <= 1 || path[c] && Math.abs(h - off[c]) <= 1)) {
				goal = st;
				break;
			}
			// Laid cells that are not goals are not expanded, so existing path the exit flood does
			// not reach is a dead end.
			if (c != start && laid[c]) continue;
			for (final Direction d : Direction.Plane.HORIZONTAL) {
				final int nx = x + d.getStepX(), nz = z + d.getStepZ();
				if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
				final int j = nz * sx + nx;
				if (fixed[j] || raw[j] == SKIP || kind[j] != GROUND || dk[j] >= 3) continue;
				final boolean onPath = laid[j];
				for (int nh = h - 1; nh <= h + 1; nh++) {
					// A laid cell can only be entered at its own offset, and only when it is in
					// the path array. It is then a goal at once.
					if (onPath && (nh != off[j] || !path[j])) continue;
					if (!onPath && (nh < Math.max(-16, lo[j]) || nh > Math.min(16, hi[j]))) continue;
					/* prefer staying near the raw ground, level, straight out, and clear of standing blocks */
					final int step = 10 + 6 * Math.abs(nh - raw[j]) + (nh != h ? 3 : 0) + (d == out ? 0 : 2) + (standing[j] ? 60 : 0);
					final int ns = j * span + nh + 16;
					if (cost[st] + step >= cost[ns]) continue;
					cost[ns] = cost[st] + step;
					from[ns] = st;
					queue.add(new long[]{cost[ns], ns});
				}
			}
		}
		if (goal < 0) return null;
		final List<int[]> cells = new ArrayList<>();
		for (int st = goal; st >= 0; st = from[st]) cells.add(new int[]{st / span, st % span - 16});
		Collections.reverse(cells);
		return cells;
	}

	/**
	 * Readable, unfixed, plain-ground cells with drape 0, 1 or 2. Units and other marks are
	 * excluded.
	 */
	private static boolean walkable(final byte[] dk, final int[] raw, final byte[] kind, final boolean[] fixed, final int i) {
		return !fixed[i] && raw[i] != SKIP && kind[i] == GROUND && (dk[i] == 1 || dk[i] == 2 || dk[i] == 0);
	}

	/** The cheapest route from {@code start} to the rim on {@code side},
	 *  stepping at most one between cells; turns and cells next to fixed or
	 *  unit cells cost extra. Null where there is none. */
	@Nullable
	private static List<Integer> route(final int sx, final int sz, final byte[] dk, final int[] raw, final byte[] kind, final int[] h, final boolean[] fixed, final int start, final Direction side) {
		final int n = sx * sz;
		// Each state is a cell and the direction it was entered by, in the dirs order. Value 4 is
		// for the start, so the first move is never charged as a turn.
		final int[] cost = new int[n * 5], from = new int[n * 5];
		Arrays.fill(cost, Integer.MAX_VALUE);
		final PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
		/* heading 4 is "none yet" */
		final int s0 = start * 5 + 4;
		cost[s0] = 0;
		from[s0] = -1;
		queue.add(new long[]{0, s0});
		final Direction[] dirs = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
		int goal = -1;
		while (!queue.isEmpty()) {
			final long[] e = queue.poll();
			final int st = (int)e[1];
			if (e[0] > cost[st]) continue;
			final int c = st / 5, heading = st % 5;
			final int x = c % sx, z = c / sx;
			if (side == Direction.WEST && x == 0 || side == Direction.EAST && x == sx - 1 || side == Direction.NORTH && z == 0 || side == Direction.SOUTH && z == sz - 1) {
				goal = st;
				break;
			}
			for (int d = 0; d < 4; d++) {
				final int nx = x + dirs[d].getStepX(), nz = z + dirs[d].getStepZ();
				if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
				final int j = nz * sx + nx;
				if (!walkable(dk, raw, kind, fixed, j) || Math.abs(h[j] - h[c]) > 1) continue;
				// A turn adds 14 and a height change adds 3. Each fixed or unit cell beside the
				// new cell adds 6, so routes keep off walls.
				int step = 10 + (heading != 4 && heading != d ? 14 : 0) + (h[j] != h[c] ? 3 : 0);
				for (final Direction a : Direction.Plane.HORIZONTAL) {
					final int ax = nx + a.getStepX(), az = nz + a.getStepZ();
					if (ax >= 0 && az >= 0 && ax < sx && az < sz && (fixed[az * sx + ax] || dk[az * sx + ax] >= 3)) step += 6;
				}
				final int ns = j * 5 + d;
				if (cost[st] + step >= cost[ns]) continue;
				cost[ns] = cost[st] + step;
				from[ns] = st;
				queue.add(new long[]{cost[ns], ns});
			}
		}
		if (goal < 0) return null;
		final List<Integer> out = new ArrayList<>();
		for (int st = goal; st >= 0; st = from[st]) out.add(st / 5);
		Collections.reverse(out);
		return out;
	}

	/** The ground height relative to {@code ground} and its kind, packed as
	 *  {@code height << 8 | kind}. Trees and loose blocks are looked through. */
	static long land(final Level level, final int x, final int z, final int ground, final int up, final BlockPos.MutableBlockPos m) {
		// An unloaded column is reported as SKIP with kind OTHER.
		if (!level.isLoaded(m.set(x, ground, z))) return pack(Integer.MIN_VALUE, OTHER);
		final int top = ground + up + 1;
		final int bottom = ground - 16 - 1;
		// Ground just above the scanned top means the column is buried beyond reach, so it is
		// reported as up.
		if (TerrainBlender.ground(level.getBlockState(m.set(x, top + 1, z)))) return pack(up, GROUND);
		for (int y = top; y >= bottom; y--) {
			final BlockState st = level.getBlockState(m.set(x, y, z));
			// Scans from just above the reach down to 17 below ground. For example, with ground 64
			// and up 16 it reads y 81 down to 47, and grass at 66 gives 2.
			final int h = Math.max(-16, Math.min(up, y - ground));
			if (!st.getFluidState().isEmpty()) return pack(h, WATER);
			if (tree(st) || TerrainBlender.loose(st)) continue;
			// The first block that is not tree, loose, fluid or ground makes the column
			// unreadable.
			if (!TerrainBlender.ground(st)) return pack(Integer.MIN_VALUE, OTHER);
			final BlockState on = level.getBlockState(m.set(x, y + 1, z));
			return pack(h, on.is(BlockTags.LOGS) || on.is(Blocks.MUSHROOM_STEM) ? TRUNK : GROUND);
		}
		// A column that is all trees and loose blocks down to the bottom of the scan counts as
		// ground at -16.
		return pack(-16, GROUND);
	}

	static boolean tree(final BlockState st) {
		return st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS) || st.getBlock() instanceof HugeMushroomBlock;
	}

	private static long pack(final int h, final byte kind) {
		// kind is 0 to 3, so OR-ing it into the low byte leaves the height intact. For example, -2
		// packs to -511, and >> 8 gives -2 back.
		return (long)h << 8 | kind;
	}

	/**
	 * Moves the origin to the ground under the building: a percentile, set by
	 * the prefab's site bias, of the dry ground heights under every other
	 * building column.
	 */
	public static BlockPos fit(final Level level, final PrefabStructure s, final BlockPos origin, final Rotation rot, final int yOffset) {
		if (s.drape == null || s.flat || !enabled()) return origin;
		final Lot lot = Lot.of(s);
		final List<Integer> heights = new ArrayList<>();
		final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		// Samples every second cell on both axes. Only loaded building columns whose top ground is
		// not fluid are taken.
		for (int x = 0; x < s.sizeX; x += 2) for (int z = 0; z < s.sizeZ; z += 2) {
			if (!lot.building[z * s.sizeX + x]) continue;
			final BlockPos w = PlacementMath.toWorld(origin, rot, x, 0, z);
			if (!level.isLoaded(w)) continue;
			final int y = groundAt(level, w.getX(), w.getZ(), m);
			if (!level.getFluidState(m.set(w.getX(), y, w.getZ())).isEmpty()) continue;
			heights.add(y);
		}
		if (heights.isEmpty()) return origin;
		heights.sort(null);
		// siteBias picks the percentile from 0 to 100. For example, five heights with bias 25 give
		// index round(1.0) = 1. The origin's y is set so that groundY lands on that height, plus
		// yOffset.
		final int at = Math.max(0, Math.min(heights.size() - 1, (int)Math.round((heights.size() - 1) * s.siteBias / 100.0)));
		return new BlockPos(origin.getX(), heights.get(at) - s.groundY + yOffset, origin.getZ());
	}

	/** The top block of a column below any trees and loose blocks. */
	public static int groundAt(final Level level, final int x, final int z, final BlockPos.MutableBlockPos m) {
		// Starts at the top motion-blocking block and walks down past trees and loose blocks,
		// stopping at the minimum build height.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
		while (y > level.getMinBuildHeight()) {
			final BlockState st = level.getBlockState(m.set(x, y, z));
			if (!tree(st) && !TerrainBlender.loose(st)) break;
			y--;
		}
		return y;
	}

	/**
	 * What one template block becomes at prefab position x, y, z, or null to
	 * leave the world's block there.
	 */
	@Nullable
	public BlockState block(BlockState b, final int x, final int y, final int z) {
		// The order matters: sealed doors come first, then kept and natural cells, rock, deck,
		// posts, standing path cells, and only then the template block with path and lawn swaps.
		final int i = z * s.sizeX + x;
		final BlockState seal = sealed.isEmpty() ? null : sealed.get(BlockPos.asLong(x, y, z));
		if (seal != null) return seal;
		if (keep[i] || natural[i]) return null;
		final boolean open = b.isAir() || b.canBeReplaced();
		/* open template space inside natural rock is left to the rock */
		if (lot.rock[i] && open && y > s.groundY && raw[i] != SKIP && (y - s.groundY <= raw[i] || raw[i] >= Math.max(REACH, s.embed)) && y - s.groundY <= lot.solid(i)) return null;
		// On a deck, the world stays below ground, ground level becomes plank, and just above
		// becomes a plank stair or air.
		if (deck[i]) return y < s.groundY ? null : y == s.groundY ? plank : y == s.groundY + 1 && open ? stepOf(plankStair, i) : b;
		if (post != null && lot.building[i] && raw[i] != SKIP && raw[i] < 0 && y <= s.groundY) {
			// earth is true above the world's ground in a building column that sits over lower
			// terrain.
			final boolean earth = y - s.groundY > raw[i];
			// Post columns fill that gap with posts. Columns with nothing standing on them leave
			// template ground and the gap's air to the world.
			if (lot.postCol[i] && earth) return post;
			if (crawl(x, z) && (TerrainBlender.ground(b) || b.isAir() && earth)) return null;
		}
		// A path crossing a standing block is cleared four high, with its step stair at the lowest
		// level.
		if (path[i] && lot.standing[i] && y > s.groundY && y <= s.groundY + 4) return y == s.groundY + 1 ? stepOf(stair, i) : Blocks.AIR.defaultBlockState();
		final boolean wasPath = s.drape[i] == 2;
		// Ground becomes the path block where a path was added, and the lawn block where an
		// authored path was dropped.
		if (y == s.groundY && path[i] != wasPath) b = path[i] ? pathBlock : lawnBlock;
		b = profile.adapt(s, b, x, y, z);
		// A path cell's level above ground becomes its step stair, or air. So does a fence gate on
		// a cell that has a step.
		if (y == s.groundY + 1 && path[i] && (open || (stairs[i] != 0 && b.getBlock() instanceof FenceGateBlock))) return stepOf(stair, i);
		// The block's height after lifting is compared with the neighbours' offsets. For example,
		// offset 3 puts a block one below ground at 2, and a neighbour at 1 exposes it, so it
		// becomes wall.
		if (y < s.groundY && TerrainBlender.ground(b) && belowNeighbour(x, z, y - s.groundY + offset(x, z))) return wall;
		return b;
	}

	/** The stair for this cell's step, or air where it has none. */
	private BlockState stepOf(final BlockState kind, final int i) {
		// Sets the stored facing on the given stair block.
		return stairs[i] == 0 ? Blocks.AIR.defaultBlockState() : kind.setValue(StairBlock.FACING, Direction.from2DDataValue(stairs[i] - 1));
	}

	/** Whether the tree block {@code here} in the world stays where the
	 *  template has {@code template}. */
	public boolean keepsTree(final BlockState template, final BlockState here, final int x, final int y, final int z) {
		// Logs and mushroom stems count as stems. Other tree blocks count as leaves.
		final boolean stem = here.is(BlockTags.LOGS) || here.is(Blocks.MUSHROOM_STEM);
		return keeps(template, !stem && tree(here), stem, x, y, z);
	}

	boolean keeps(final BlockState template, final boolean leaf, final boolean log, final int x, final int y, final int z) {
		if (!leaf && !log) return false;
		// A tree block survives only where the template there is air or replaceable.
		if (!template.isAir() && !template.canBeReplaced()) return false;
		final int i = z * s.sizeX + x;
		// Logs on trunk columns that were not kept are always removed.
		if (log && kind[i] == TRUNK && !keep[i]) return false;
		// Tree blocks are cleared up to three above ground on paths and landings, and up to the
		// template's top inside the building.
		return (!path[i] && !lot.landing[i] || y > s.groundY + 3) && (!lot.building[i] || y > lot.top[i]);
	}

	Lot lot() {
		return lot;
	}

	/** True if the ground column at this cell carries a trunk. */
	boolean trunk(final int x, final int z) {
		return kind[z * s.sizeX + x] == TRUNK;
	}

	/** Whether no foundation is built under this cell. */
	public boolean noFoundation(final int x, final int z) {
		final int i = z * s.sizeX + x;
		// Besides kept, natural and deck cells, post buildings over lower ground skip the
		// foundation under columns with nothing standing. Post columns and under cells are
		// excluded.
		return keep[i] || natural[i] || deck[i] || post != null && lot.building[i] && raw[i] != SKIP && raw[i] < 0 && !lot.postCol[i] && crawl(x, z) && !lot.under[i];
	}

	/** Nothing stands directly on the ground of this cell. */
	private boolean crawl(final int x, final int z) {
		final BlockState above = s.get(x, s.groundY + 1, z);
		return above == null || above.isAir();
	}

	@Nullable
	public BlockState fill(final int x, final int z) {
		final int i = z * s.sizeX + x;
		// Only post columns of a post building are filled, with the post block.
		return post != null && lot.building[i] && lot.postCol[i] ? post : null;
	}

	public boolean isPath(final int x, final int z) {
		return path[z * s.sizeX + x];
	}

	public BlockState pathBlock() {
		return pathBlock;
	}

	/** The cells from which the rim can be walked to. */
	public boolean[] walkOut() {
		final boolean[] solid = new boolean[off.length];
		// Building cells and standing cells that are not path block the flood. exits also treats
		// kept, unreadable and unit cells as closed.
		for (int i = 0; i < off.length; i++) solid[i] = lot.building[i] || lot.standing[i] && !path[i];
		return exits(s.sizeX, s.sizeZ, off, raw, kind, solid, keep, s.drape);
	}

	public boolean isRoute(final int x, final int z) {
		return route[z * s.sizeX + x];
	}

	/** Two route cells that are not consecutive along the route. */
	public boolean separateLegs(final int x1, final int z1, final int x2, final int z2) {
		final int i = z1 * s.sizeX + x1, j = z2 * s.sizeX + x2;
		// Both cells must be route cells, and neither is linked to the other in the chain.
		return route[i] && route[j] && next[i] != j && prev[i] != j;
	}

	public boolean building(final int x, final int z) {
		return lot.building[z * s.sizeX + x];
	}

	public boolean natural(final int x, final int z) {
		return natural[z * s.sizeX + x];
	}

	public boolean kept(final int x, final int z) {
		return keep[z * s.sizeX + x];
	}

	/** The ground height read at this cell, relative to the prefab's ground. */
	public int land(final int x, final int z) {
		return raw[z * s.sizeX + x];
	}

	public int rockTop(final int x, final int z) {
		final int i = z * s.sizeX + x;
		// The rock's height above ground, or SKIP for columns that are not rock.
		return lot.rock[i] ? lot.open[i] - 1 : SKIP;
	}

	public int solid(final int x, final int z) {
		return lot.solid(z * s.sizeX + x);
	}

	/** The offsets, each cut down to a byte. */
	public byte[] lift() {
		final byte[] out = new byte[off.length];
		for (int i = 0; i < off.length; i++) out[i] = (byte)off[i];
		return out;
	}

	public int offset(final int x, final int z) {
		return off[z * s.sizeX + x];
	}

	/** The offset at a world column, or 0 outside the prefab's box. */
	public int offsetAt(final int x, final int z) {
		// Box bounds are inclusive, so only columns inside the box index the world array.
		return x < box.minX() || x > box.maxX() || z < box.minZ() || z > box.maxZ() ? 0 : world[(z - box.minZ()) * box.getXSpan() + x - box.minX()];
	}

	/** True where a walled cell has a neighbour lower than {@code y}, not
	 *  counting kept water. */
	boolean belowNeighbour(final int x, final int z, final int y) {
		// Only walled cells can expose a face. Kept water neighbours are ignored.
		if (!walled[z * s.sizeX + x]) return false;
		for (final int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
			final int nx = x + d[0], nz = z + d[1];
			if (nx < 0 || nz < 0 || nx >= s.sizeX || nz >= s.sizeZ) continue;
			final int j = nz * s.sizeX + nx;
			if (keep[j] && kind[j] == WATER) continue;
			if (off[j] < y) return true;
		}
		return false;
	}
}
