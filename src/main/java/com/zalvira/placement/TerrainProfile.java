package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * How the ground around a site looks: the lawn block the structure ships, and the surface, subsoil,
 * snow and dryness of the surroundings. Used to dress the structure's ground to match its site.
 */
public record TerrainProfile(Block lawn, BlockState surface, BlockState under,
		boolean snowy, boolean dry) {
	/** Surface blocks that may take the place of the structure's lawn. */
	private static final Set<Block> GROUNDS = Set.of(Blocks.GRASS_BLOCK, Blocks.SAND, Blocks.RED_SAND,
			Blocks.PODZOL, Blocks.MYCELIUM, Blocks.COARSE_DIRT, Blocks.MOSS_BLOCK, Blocks.MUD, Blocks.DIRT,
			// Counted so a snowy site can win the majority; it is laid as grass.
			Blocks.SNOW_BLOCK);

	/** Share of the samples a ground block needs to become the surface. */
	private static final double MAJORITY = 0.5;

	/**
	 * Samples the top ground block every third column from eight blocks outside the footprint, and
	 * reads snow and dryness from the samples and the biome at the centre.
	 */
	static TerrainProfile sample(Level level, PrefabStructure s, BlockPos origin, Rotation rotation) {
		Block lawn = lawn(s);
		BoundingBox box = PlacementMath.worldBox(s, origin, rotation);
		int ground = PlacementMath.groundLevel(s, origin);

		Map<Block, Integer> count = new HashMap<>();
		int snow = 0;
		int total = 0;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int x = box.minX() - 8; x <= box.maxX() + 8; x += 3) {
			for (int z = box.minZ() - 8; z <= box.maxZ() + 8; z += 3) {
				if (!level.isLoaded(m.set(x, ground, z))) {
					continue;
				}
				// Scan down past air, leaves and loose cover to the first solid block; count it if it is ground.
				for (int y = ground + 16 + 4; y >= ground - 16 - 4; y--) {
					BlockState st = level.getBlockState(m.set(x, y, z));
					// Snow layers are counted before being skipped as loose, so a column can add
					// to both snow and a ground count.
					if (st.is(Blocks.SNOW)) {
						snow++; // a dusting of snow reads like snow
					}
					if (st.isAir() || st.is(BlockTags.LEAVES) || TerrainBlender.loose(st)) {
						continue;
					}
					if (TerrainBlender.ground(st)) {
						count.merge(st.getBlock(), 1, Integer::sum);
						total++;
					}
					break;
				}
			}
		}

		// Two blocks can both reach exactly half; the one met last in map order wins.
		Block surface = lawn; // without a clear majority the lawn stays
		for (Map.Entry<Block, Integer> e : count.entrySet()) {
			// With total 0 every count passes, but the map is then empty so the lawn stays.
			if (GROUNDS.contains(e.getKey()) && e.getValue() >= total * MAJORITY) {
				surface = e.getKey();
			}
		}
		if (surface == Blocks.SNOW_BLOCK) {
			surface = Blocks.GRASS_BLOCK;
		}

		Biome biome = level.getBiome(m.set(box.getCenter().getX(), ground, box.getCenter().getZ())).value();
		// More than a quarter of the samples showing snow, or a biome cold enough at the centre,
		// makes the site snowy.
		boolean snowy = snow > total / 4 || biome.coldEnoughToSnow(m);
		// Dry: no rain here, and the ground is sand or largely terracotta.
		boolean dry = !biome.hasPrecipitation() && (surface == Blocks.SAND || surface == Blocks.RED_SAND
				|| count.getOrDefault(Blocks.TERRACOTTA, 0) > total / 4);

		BlockState under = surface == Blocks.SAND ? Blocks.SANDSTONE.defaultBlockState()
				: surface == Blocks.RED_SAND ? Blocks.RED_SANDSTONE.defaultBlockState()
				: Blocks.DIRT.defaultBlockState();
		return new TerrainProfile(lawn, surface.defaultBlockState(), under, snowy, dry);
	}

	/** The block most common at ground level over the structure's draped cells; grass when there are none. */
	static Block lawn(PrefabStructure s) {
		Map<Block, Integer> count = new HashMap<>();
		for (int x = 0; x < s.sizeX; x++) {
			for (int z = 0; z < s.sizeZ; z++) {
				// Only cells marked 1 in the drape are counted; with no drape the result is always
				// grass.
				if (s.drape != null && s.drape[z * s.sizeX + x] == 1) {
					BlockState b = s.get(x, s.groundY, z);
					if (b != null) {
						count.merge(b.getBlock(), 1, Integer::sum);
					}
				}
			}
		}
		Block best = Blocks.GRASS_BLOCK;
		int most = 0;
		for (Map.Entry<Block, Integer> e : count.entrySet()) {
			if (e.getValue() > most) {
				best = e.getKey();
				most = e.getValue();
			}
		}
		return best;
	}

	private static boolean planting(BlockState b) {
		return b.is(BlockTags.FLOWERS) || b.is(Blocks.SHORT_GRASS) || b.is(Blocks.TALL_GRASS)
				|| b.is(Blocks.FERN) || b.is(Blocks.LARGE_FERN);
	}

	/** The structure's block, here, in the world's own clothes. */
	public BlockState adapt(PrefabStructure s, BlockState b, int x, int ly, int z) {
		// The cell is on the lawn when the structure's ground-level block in this column is the
		// lawn block.
		boolean onLawn = s.get(x, s.groundY, z) != null && s.get(x, s.groundY, z).is(lawn);
		boolean pad = onLawn && b.is(Blocks.DIRT);
		// The lawn course takes the site's surface.
		if (ly == s.groundY && b.is(lawn)) {
			return surface;
		}
		// Dirt under a re-surfaced lawn takes the site's subsoil.
		if (ly == s.groundY - 1 && pad && surface.getBlock() != lawn) {
			return under;
		}
		// On the lawn, plants go on dry sites and air gets snow on snowy ones.
		if (ly == s.groundY + 1 && onLawn) {
			if (dry && planting(b))
				return Blocks.AIR.defaultBlockState();
			if (snowy && b.isAir())
				return Blocks.SNOW.defaultBlockState();
		}
		// The upper half of tall plants goes on dry sites too.
		if (ly == s.groundY + 2 && dry && onLawn && planting(b))
			return Blocks.AIR.defaultBlockState();

		return b;
	}
}
