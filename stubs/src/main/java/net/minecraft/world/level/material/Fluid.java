// Stand-in of the game for running the mod here.
package net.minecraft.world.level.material;

public final class Fluid {
    private final String name;
    Fluid(String name) { this.name = name; }
    public FluidState defaultFluidState() { return new FluidState(this); }
    @Override public String toString() { return name; }
}
