// Stand-in of the game for running the mod here.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};

    @SuppressWarnings("unchecked")
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        // Reads only the built-in registries, unlike the game's, which adds data-driven ones.
        Registry<?> r = BuiltInRegistries.byKey(key.location());
        if (r == null) throw new IllegalStateException("Missing registry: " + key.location());
        return (Registry<E>) r;
    }
}
