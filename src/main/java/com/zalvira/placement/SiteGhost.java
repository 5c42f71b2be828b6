package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The house as it would stand on the site, before anything is placed.
 *
 * <p>A structure with the drape offsets, the foundation under it and the cellar baked in. It
 * goes through the same {@link Drape} the placer uses.
 */
public final class SiteGhost {
    private SiteGhost() {}

    /** Rows reserved below the structure */
    public static final int BELOW = 40;
    /** Rows reserved above the structure */
    public static final int ABOVE = 16;

    /**
     * Returns the structure as draped on the site at {@code origin} and {@code rotation}, with
     * its foundation and cellar, in local coordinates shifted up by {@link #BELOW}
     */
    public static PrefabStructure bake(Level level, PrefabStructure s, BlockPos origin, Rotation rotation, Drape drape) {
        // The grid gains BELOW + ABOVE rows, e.g. a 10-high structure becomes 66 rows.
        int sx = s.sizeX, sz = s.sizeZ, sy = s.sizeY + BELOW + ABOVE;
        BlockState[] cells = new BlockState[sx * sy * sz];
        for (int x = 0; x < sx; x++)
            for (int z = 0; z < sz; z++) {
                int off = drape.offset(x, z);
                // Rows from one below ground upward are copied; lower template rows are left out.
                for (int y = Math.max(0, s.groundY - 1); y < s.sizeY; y++) {
                    BlockState b = s.get(x, y, z);
                    if (b == null || b.isAir()) continue;
                    b = drape.block(b, x, y, z);
                    if (b == null || b.isAir()) continue;
                    // Each column is shifted up by its drape offset; cells shifted outside the
                    // grid are dropped by put.
                    put(cells, sx, sy, sz, x, y + off + BELOW, z, b);
                }
            }
        for (int lx = 0; lx < sx; lx++) {
            // Foundation blocks arrive in world coordinates and are mapped back to local ones
            // before storing.
            PrefabPlacer.foundation(level, s, origin, rotation, lx, drape, (p, b) -> {
                BlockPos l = PlacementMath.toLocal(origin, rotation, p);
                put(cells, sx, sy, sz, l.getX(), l.getY() + BELOW, l.getZ(), b);
            });
        }
        // Cellar cells are written last and overwrite earlier cells; an air cellar cell clears the
        // cell to null.
        for (Drape.Cell c : drape.cellar())
            put(cells, sx, sy, sz, c.x(), s.groundY + c.y() + BELOW,
                    c.z(), c.state().isAir() ? null : c.state());
        // The id includes the origin and the rotation, so each site and angle gets its own id.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(s.id.getNamespace(),
                s.id.getPath() + "/site/" + Long.toHexString(origin.asLong()) + rotation.ordinal());
        return PrefabStructure.baked(id, sx, sy, sz, s.groundY + BELOW, cells);
    }

    private static void put(BlockState[] cells, int sx, int sy, int sz, int x, int y, int z, BlockState b) {
        // Out-of-range cells are ignored silently.
        if (x < 0 || z < 0 || y < 0 || x >= sx || y >= sy || z >= sz) return;
        // Layout is y-major, then z, then x.
        cells[(y * sz + z) * sx + x] = b;
    }
}
