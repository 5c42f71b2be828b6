// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

public class WeatheringCopperFullBlock extends Block implements WeatheringCopper {
    public WeatheringCopperFullBlock(Properties p) { super(p); }
}
