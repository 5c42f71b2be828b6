package com.zalvira.client.render;

import com.zalvira.structure.PrefabStructure;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the block renderer asks of the level: state by position, height, tint and brightness, served
 * from a prefab's Y-range instead of a live level. Everything outside the range is air, and it is always
 * fully lit.
 */
public final class PreviewBlockGetter implements BlockAndTintGetter {

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Fixed tints, since the preview has no biome. */
    private static final int GRASS = 0x79C05A;
    private static final int FOLIAGE = 0x59AE30;
    private static final int WATER = 0x3F76E4;

    private final PrefabStructure structure;
    private final int minY;
    private final int maxY;
    private LevelLightEngine lightEngine;

    public PreviewBlockGetter(PrefabStructure structure, int minY, int maxY) {
        this.structure = structure;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        // Outside the Y-range counts as air, so faces at the cut edges are drawn as open.
        if (y < minY || y > maxY) return AIR;
        BlockState state = structure.get(pos.getX(), y, pos.getZ());
        // An empty cell in the structure counts as air.
        return state == null ? AIR : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // The preview has no block entities.
        return null;
    }

    @Override
    public float getShade(Direction direction, boolean shadeOnDiffuse) {
        // Per-face shading, without which all the faces get the same tone and the house looks flat.
        if (!shadeOnDiffuse) return 1f;
        // These factors give each face direction its own fixed tone.
        return switch (direction) {
            case DOWN -> 0.5f;
            case UP -> 1f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }

    @Override
    public LevelLightEngine getLightEngine() {
        if (lightEngine == null) {
            // A stub without chunks or light storage: the preview has no world to light.
            lightEngine = new LevelLightEngine(new LightChunkGetter() {
                @Nullable
                @Override
                public LightChunk getChunkForLighting(int x, int z) {
                    return null;
                }

                @Override
                public BlockGetter getLevel() {
                    return PreviewBlockGetter.this;
                }
            }, false, false);
        }
        return lightEngine;
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return 15;
    }

    @Override
    public int getRawBrightness(BlockPos pos, int darkening) {
        return 15;
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return true;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        if (resolver == BiomeColors.GRASS_COLOR_RESOLVER) return GRASS;
        if (resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER) return FOLIAGE;
        if (resolver == BiomeColors.WATER_COLOR_RESOLVER) return WATER;
        // Any other resolver gives white, which leaves the texture untinted.
        return 0xFFFFFF;
    }

    @Override
    public int getHeight() {
        return structure.sizeY;
    }

    @Override
    public int getMinBuildHeight() {
        return 0;
    }
}
