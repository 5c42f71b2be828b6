// Stand-in of the game for running the mod here.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<T> get(ResourceKey<T> key);
}
