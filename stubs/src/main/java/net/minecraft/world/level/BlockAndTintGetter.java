// Stand-in of the game for running the mod here.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);
    LevelLightEngine getLightEngine();
    int getBlockTint(BlockPos pos, ColorResolver resolver);
    /**
     * Full light everywhere here; the game reads these from the light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return 15; }
    default int getRawBrightness(BlockPos pos, int darkening) { return 15 - darkening; }
    default boolean canSeeSky(BlockPos pos) { return true; }
}
