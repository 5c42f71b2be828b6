// Stand-in of the game for running the mod here.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY);
    private final Fluid fluid;
    /**
     * Unlike Minecraft, states are new per defaultFluidState call.
     */
    FluidState(Fluid fluid) { this.fluid = fluid; }
    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return FluidTags.contains(tag, fluid); }
}
