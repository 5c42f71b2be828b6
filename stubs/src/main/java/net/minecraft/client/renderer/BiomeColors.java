// Stand-in of the game for running the mod here: the biome tint resolvers (plains colours).
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

public final class BiomeColors {
    private BiomeColors() {}

    public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> 0x91BD59;
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> 0x77AB2F;
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> 0x3F76E4;
}
