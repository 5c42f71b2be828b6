// Stand-in of the game for running the mod here.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    private FluidTags() {}
    public static final TagKey<Fluid> WATER = create("water"), LAVA = create("lava");

    private static TagKey<Fluid> create(String name) {
        return TagKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("fluid")), ResourceLocation.withDefaultNamespace(name));
    }
    /** Water and lava are the only fluids here, each its own tag. */
    public static boolean contains(TagKey<Fluid> tag, Fluid f) {
        return tag.equals(WATER) ? f == Fluids.WATER : tag.equals(LAVA) && f == Fluids.LAVA;
    }
}
