// Stand-in of the game for running the mod here.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome by its climate: temperature and whether it rains. */
public final class Biome {
    public static final Biome PLAINS = new Biome(0.8f, true);
    private final float temperature;
    private final boolean precipitation;
    public Biome(float temperature, boolean precipitation) { this.temperature = temperature; this.precipitation = precipitation; }
    public boolean hasPrecipitation() { return precipitation; }
    public boolean coldEnoughToSnow(BlockPos pos) { return temperature < 0.15f; }
}
