package com.zalvira.placement;

import com.zalvira.config.PrefabConfig;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.util.ModTags;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Blends the terrain in a ring around a placed structure toward the structure's ground level, so the
 * lot does not end in a sharp step.
 *
 * It never edits the footprint itself, only the ring around it. A column in the ring is skipped, not
 * blended, when its surface cannot be found within a step of the lot, when it lies under water or a
 * trunk, or when the band the edit spans holds something that is neither ground nor loose.
 */
public final class TerrainBlender {
	/** Marks a column whose surface was not measured or must not be edited. */
	private static final int SKIP = Integer.MIN_VALUE;

	private TerrainBlender() {
	}

	/**
	 * One column of the ring.
	 *
	 * @param from    surface y before the blend
	 * @param to      surface y after
	 * @param surface block at the old surface, placed as the new surface
	 * @param filler  material a raised column is filled with
	 */
	public record Column(int x, int z, int from, int to, BlockState surface, BlockState filler) {
		public boolean raised() {
			return to > from;
		}
	}

	/**
	 * Everything the blend will change, computed without touching the world.
	 */
	public record Plan(List<Column> columns) {
		public static final Plan EMPTY = new Plan(List.of());
	}

	public static boolean enabled() {
		return PrefabConfig.get(PrefabConfig.BLEND_TERRAIN, true);
	}

	public static int width() {
		return PrefabConfig.get(PrefabConfig.BLEND_WIDTH, 6);
	}

	public static int maxStep() {
		return PrefabConfig.get(PrefabConfig.BLEND_MAX_STEP, 5);
	}

	public static Plan plan(Level level, PrefabStructure s, BlockPos origin, Rotation rotation,
			@Nullable Predicate<BlockPos> mayEdit) {
		return plan(level, s, origin, rotation, mayEdit, null);
	}

	/**
	 * What blending the site at {@code origin} would change. Nothing in the world is edited here.
	 *
	 * @param level   whatever the blended columns are read from
	 * @param mayEdit may a column at this position change? A null predicate edits everything.
	 * @param drape   per-column offsets of the lot's level, or null for a flat lot
	 */
	public static Plan plan(Level level, PrefabStructure s, BlockPos origin, Rotation rotation,
			@Nullable Predicate<BlockPos> mayEdit, @Nullable Drape drape) {
		int w = width();
		int step = maxStep();
		if (w <= 0) {
			return Plan.EMPTY;
		}

		BoundingBox box = PlacementMath.worldBox(s, origin, rotation);
		int ground = PlacementMath.groundLevel(s, origin);

		// Scan the ring plus a one-block skirt, so a target cell can see its neighbours.
		int x0 = box.minX() - w - 1;
		int z0 = box.minZ() - w - 1;
		// The skirt adds one block on each side beyond the ring: a 3-wide footprint with w = 6
		// scans 3 + 12 + 2 = 17 columns.
		int sx = box.getXSpan() + 2 * w + 2;
		int sz = box.getZSpan() + 2 * w + 2;

		int[] surface = new int[sx * sz];
		double[] dist = new double[sx * sz];
		int[] lotAt = new int[sx * sz];
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

		for (int i = 0; i < sx; i++) {
			for (int k = 0; k < sz; k++) {
				int x = x0 + i;
				int z = z0 + k;
				int dx = Math.max(0, Math.max(box.minX() - x, x - box.maxX()));
				int dz = Math.max(0, Math.max(box.minZ() - z, z - box.maxZ()));
				// Distance to the nearest footprint cell, zero inside it; a diagonal neighbour of
				// a corner is at about 1.41.
				double d = Math.sqrt(dx * dx + dz * dz);
				dist[k * sx + i] = d;
				// The lot height is read at the footprint cell nearest this column, so ring
				// columns follow the draped edge beside them.
				int lot = ground + (drape == null ? 0 : drape.offsetAt(
						Math.max(box.minX(), Math.min(box.maxX(), x)),
						Math.max(box.minZ(), Math.min(box.maxZ(), z))));
				lotAt[k * sx + i] = lot;

				if (d == 0) {
					surface[k * sx + i] = lot; // the footprint is the lot's to say
					continue;
				}
				// Past the ring, or in an unloaded chunk, the surface is not measured.
				if (d > w + 1.5 || !level.isLoaded(m.set(x, lot, z))) {
					surface[k * sx + i] = SKIP;
					continue;
				}
				surface[k * sx + i] = surfaceAt(level, x, z, lot, step, m);
			}
		}

		// Target heights: the lot inside the footprint, a ramp from the lot to the ground across the ring.
		double[] target = new double[sx * sz];
		for (int idx = 0; idx < sx * sz; idx++) {
			int t = surface[idx];
			double d = dist[idx];
			int lot = lotAt[idx];
			if (d == 0) {
				target[idx] = lot;
			} else if (t == SKIP || d > w || Math.abs(t - lot) > step) {
				target[idx] = t; // left alone
			} else {
				// Full strength next to the lot, fading out toward the edge of the ring.
				double keep = Math.max(0, Math.min(1, 1 - (d - 0.5) / (w + 0.5)));
				target[idx] = t + (lot - t) * keep;
			}
		}
		// On a draped lot each column closes the gap to the lot edge beside it with a smoothstep whose
		// width grows with the gap; a column whose ramp would not fit in the ring keeps the linear target.
		if (drape != null) {
			for (int i = 0; i < sx; i++) {
				for (int k = 0; k < sz; k++) {
					int idx = k * sx + i;
					int t = surface[idx];
					int lot = lotAt[idx];
					double d = dist[idx];
					if (d == 0 || t == SKIP || d > w || Math.abs(t - lot) > step) {
						continue;
					}
					int x = x0 + i;
					int z = z0 + k;
					int ex = Math.max(box.minX(), Math.min(box.maxX(), x));
					int ez = Math.max(box.minZ(), Math.min(box.maxZ(), z));
					// The footprint cell nearest this column, stepped one block outward toward it,
					// i.e. the first ring cell beside the lot edge.
					int edge = surface[(ez + Integer.signum(z - ez) - z0) * sx + ex + Integer.signum(x - ex) - x0];
					// The gap is measured to that first ring cell when it is usable, else to this
					// column's own surface.
					int gap = lot - (edge == SKIP || Math.abs(edge - lot) > step ? t : edge);
					// A gap of 2 gives a width of 5; a column whose width exceeds w keeps the
					// linear target.
					int width = Math.max(1, (int) Math.ceil(2.5 * Math.abs(gap)));
					if (width <= w) {
						target[idx] = t + gap * (1 - Drape.smoothstep((d - 0.5) / (width + 0.5)));
					}
				}
			}
		}

		// Average each editable ring column with its measured neighbours to soften the ramp.
		double[] smooth = target.clone();
		// Loops skip the outer skirt so that the 3x3 neighbourhood always stays inside the arrays.
		for (int i = 1; i < sx - 1; i++) {
			for (int k = 1; k < sz - 1; k++) {
				int idx = k * sx + i;
				int lot = lotAt[idx];
				if (dist[idx] == 0 || dist[idx] > w || surface[idx] == SKIP || Math.abs(surface[idx] - lot) > step) {
					continue;
				}
				// On a draped lot a column whose target equals its surface is left unsmoothed, so
				// averaging cannot pull it off its own height.
				if (drape != null && target[idx] == surface[idx]) {
					continue;
				}
				double sum = 0;
				int n = 0;
				for (int a = -1; a <= 1; a++) {
					for (int b = -1; b <= 1; b++) {
						int j = (k + b) * sx + i + a;
						// Footprint cells count as neighbours even though they hold the lot level,
						// not a measured SKIP.
						if (surface[j] != SKIP || !(dist[j] > 0)) {
							sum += target[j];
							n++;
						}
					}
				}
				if (n > 0) {
					smooth[idx] = sum / n;
				}
			}
		}

		// Round each column to a block, kept between its old surface and the lot, and keep the ones that change.
		List<Column> out = new ArrayList<>();
		for (int i = 1; i < sx - 1; i++) {
			for (int k = 1; k < sz - 1; k++) {
				int idx = k * sx + i;
				int lot = lotAt[idx];
				int from = surface[idx];
				if (dist[idx] == 0 || dist[idx] > w || from == SKIP || Math.abs(from - lot) > step) {
					continue;
				}
				int to = (int) Math.round(smooth[idx]);
				// Clamped so rounding and smoothing never overshoot: the result lies between the
				// old surface and the lot.
				to = Math.max(Math.min(from, lot), Math.min(Math.max(from, lot), to));
				if (to == from) {
					continue; // nothing to fix here
				}
				int x = x0 + i;
				int z = z0 + k;
				Column c = column(level, x, z, from, to, m);
				// The predicate sees the higher of the old and new surface.
				if (c != null && (mayEdit == null || mayEdit.test(new BlockPos(x, Math.max(from, to), z)))) {
					out.add(c);
				}
			}
		}
		return new Plan(out);
	}

	/** Terrain the blend may reshape: tagged ground that holds no block entity. */
	static boolean ground(BlockState st) {
		return st.is(ModTags.BLEND_GROUND) && !st.hasBlockEntity();
	}

	/** Air, or a replaceable block with no fluid and no block entity: cleared freely by the blend. */
	static boolean loose(BlockState st) {
		return st.isAir() || st.canBeReplaced() && st.getFluidState().isEmpty() && !st.hasBlockEntity();
	}

	private static int surfaceAt(Level level, int x, int z, int lot, int step, BlockPos.MutableBlockPos m) {
		// With lot 64 and step 5 the scan runs from y = 71 down to y = 57.
		int top = lot + step + 2; // scan a step, plus a margin, above and below the lot
		int bottom = lot - step - 2;

		// Ground right above the scan means the column is buried under a hillside: leave it.
		if (ground(level.getBlockState(m.set(x, top + 1, z)))) {
			return SKIP;
		}
		for (int y = top; y >= bottom; y--) {
			BlockState st = level.getBlockState(m.set(x, y, z));
			if (!st.getFluidState().isEmpty()) {
				return SKIP; // never fill a lake
			}
			if (st.is(BlockTags.LEAVES) || loose(st)) {
				continue;
			}
			if (ground(st)) {
				// Ground under a trunk stays, or the tree would float or be buried.
				BlockState above = level.getBlockState(m.set(x, y + 1, z));
				return above.is(BlockTags.LOGS) ? SKIP : y;
			}
			return SKIP; // something built: leave it
		}
		return SKIP; // no ground within a step in either direction
	}

	/** The edit for one column, or null when something in the band it spans makes it unsafe. */
	@Nullable
	private static Column column(Level level, int x, int z, int from, int to, BlockPos.MutableBlockPos m) {
		BlockState surface = level.getBlockState(m.set(x, from, z));
		// Fill with the solid ground under the surface, plain dirt under a dirt-like surface, else the
		// surface block itself.
		BlockState below = level.getBlockState(m.set(x, from - 1, z));
		// Only a full-block ground state below becomes filler, so partial blocks are not stacked
		// into the raise.
		BlockState filler = ground(below) && below.isCollisionShapeFullBlock(level, m) ? below
				: surface.is(BlockTags.DIRT) ? Blocks.DIRT.defaultBlockState() : surface;

		if (to > from) { // raising
			// Everything the raise fills must be loose.
			for (int y = from + 1; y <= to; y++) {
				if (!loose(level.getBlockState(m.set(x, y, z)))) {
					return null;
				}
			}
		} else {
			// Lowering: every removed block must be ground with no fluid beside it, and the two blocks
			// above the old surface must be loose.
			for (int y = to + 1; y <= from; y++) {
				if (!ground(level.getBlockState(m.set(x, y, z)))) {
					return null;
				}
				for (Direction d : Direction.Plane.HORIZONTAL) {
					if (!level.getFluidState(m.set(x + d.getStepX(), y, z + d.getStepZ())).isEmpty()) {
						return null;
					}
				}
			}
			for (int y = from + 1; y <= from + 2; y++) {
				BlockState st = level.getBlockState(m.set(x, y, z));
				if (!loose(st)) {
					return null;
				}
			}
		}
		return new Column(x, z, from, to, surface, filler);
	}

	/**
	 * Edit the world to match a plan, checking each column again first. Returns the number of columns
	 * changed.
	 */
	public static int apply(ServerLevel level, Plan plan, BlockLog log) {
		int changed = 0;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (Column c : plan.columns()) {
			// Each column is checked again against the live world, so a plan may be applied after
			// the world has moved on.
			if (column(level, c.x(), c.z(), c.from(), c.to(), m) == null) {
				continue; // the world changed since the plan was made
			}
			// Clear the loose cover on the old surface, remembering the first single-block plant.
			BlockState decoration = null;
			// Up to three blocks of cover are cleared; it stops at the first air or non-loose
			// block.
			for (int y = c.from() + 1; y <= c.from() + 3; y++) {
				BlockState st = level.getBlockState(m.set(c.x(), y, c.z()));
				if (st.isAir() || !loose(st)) {
					break;
				}
				// Halves of double plants are cleared but never replanted, since a single state
				// cannot rebuild both halves.
				if (decoration == null && !st.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
					decoration = st;
				log.set(level, m, Blocks.AIR.defaultBlockState(), 2);
			}
			if (c.raised()) {
				// A raise fills from the old surface up to, but not including, the new one, which
				// then gets the surface block.
				for (int y = c.from(); y < c.to(); y++) {
					log.set(level, m.set(c.x(), y, c.z()), c.filler(), 2);
				}
			} else {
				for (int y = c.to() + 1; y <= c.from(); y++) {
					log.set(level, m.set(c.x(), y, c.z()), Blocks.AIR.defaultBlockState(), 2);
				}
			}
			// The old surface block is set at the new height in both directions.
			log.set(level, m.set(c.x(), c.to(), c.z()), c.surface(), 2);

			// Replant the remembered plant on the new surface.
			if (decoration != null && level.getBlockState(
					m.set(c.x(), c.to() + 1, c.z())).isAir()) {
				log.set(level, m, decoration, 2);
			}

			changed++;
		}
		return changed;
	}
}
