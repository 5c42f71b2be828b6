package com.zalvira.placement;

import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Reads how far each lift region of a house should rise or sink to meet the ground at its site.
 */
public final class Split {
    private Split() {}

    /** The lifts under {@code origin} at {@code rotation}, in {@link HouseConfig#site} form, or empty when none apply */
    public static String site(Level level, PrefabStructure s, BlockPos origin, Rotation rotation) {
        int[] l = s.lifts;
        // Needs l[0], the bounds l[1] and l[2], and at least one four-value region from index 3.
        if (l == null || l.length < 7 || s.design == null || !Drape.enabled()) return "";
        int ground = PlacementMath.groundLevel(s, origin);
        // The first character is l[0] clamped to 0..35 as one base-36 digit.
        StringBuilder out = new StringBuilder().append(Character.forDigit(Math.max(0, Math.min(35, l[0])), 36));
        boolean any = false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Each region is four values, x0, z0, x1, z1, inclusive; a trailing incomplete group is
        // ignored.
        for (int k = 3; k + 3 < l.length; k += 4) {
            List<Integer> heights = new ArrayList<>();
            // Samples every second block in each direction.
            for (int x = l[k]; x <= l[k + 2]; x += 2)
                for (int z = l[k + 1]; z <= l[k + 3]; z += 2) {
                    BlockPos w = PlacementMath.toWorld(origin, rotation, x, 0, z);
                    // Unloaded columns are skipped, not treated as ground.
                    if (!level.isLoaded(w)) continue;
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, w.getX(), w.getZ()) - 1;
                    // Step down past leaves, logs and loose blocks to the ground
                    while (y > level.getMinBuildHeight()) {
                        BlockState st = level.getBlockState(m.set(w.getX(), y, w.getZ()));
                        if (!st.is(BlockTags.LEAVES) && !st.is(BlockTags.LOGS) && !TerrainBlender.loose(st)) break;
                        y--;
                    }
                    // Columns ending on fluid are left out, so water does not pull the median
                    // down.
                    if (!level.getFluidState(m.set(w.getX(), y, w.getZ())).isEmpty()) continue;
                    heights.add(y);
                }
            int lift = 0;
            if (!heights.isEmpty()) {
                heights.sort(null);
                // The median sample minus the ground level gives the raw rise or sink.
                int d = heights.get(heights.size() / 2) - ground;
                // Differences under 2 are ignored; otherwise 70% of it, clamped to l[1]..l[2],
                // e.g. d = 5 gives 4.
                if (Math.abs(d) >= 2) lift = Math.max(l[1], Math.min(l[2], (int) Math.round(d * 0.7)));
            }
            any |= lift != 0;
            // Stored as lift + 5 in base 36, so -5 encodes as '0'; a lift outside -5..30 gives no
            // valid digit.
            out.append(Character.forDigit(lift + 5, 36));
        }
        // When every region's lift is 0, no site is returned even though the header was built.
        return any ? out.toString() : "";
    }

    /**
     * Returns the design with the given site set
     *
     * <p>A design that cannot be decoded is returned unchanged
     */
    public static String design(PrefabStructure s, String site) {
        // An empty site leaves the design as it is.
        if (site.isEmpty() || s.design == null) return s.design;
        try {
            HouseConfig c = HouseConfig.decode(s.design);
            c.site = site;
            return c.encode();
        } catch (IllegalArgumentException e) {
            return s.design;
        }
    }
}
