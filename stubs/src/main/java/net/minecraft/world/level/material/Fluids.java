// Stand-in of the game for running the mod here.
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {}
    public static final Fluid EMPTY = new Fluid("empty"), WATER = new Fluid("water"), LAVA = new Fluid("lava");
}
