// Stand-in of the game for running the mod here.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, false);
    private final Fluid fluid;
    private final boolean source;
    FluidState(Fluid fluid, boolean source) { this.fluid = fluid; this.source = source; }
    public FluidState(Fluid fluid, int level) { this(fluid, level == 0); }
    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return source; }
    public boolean is(Fluid f) { return fluid == f; }
    public boolean is(TagKey<Fluid> tag) { return FluidTags.contains(tag, fluid); }
}
