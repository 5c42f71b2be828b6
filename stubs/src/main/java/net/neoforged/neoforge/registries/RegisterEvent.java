// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.neoforge.registries;

import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus once per registry; what is registered goes into that registry. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final BiConsumer<ResourceLocation, Object> sink;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key, BiConsumer<ResourceLocation, Object> sink) {
        this.key = key;
        this.sink = sink;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<T> value) {
        if (registryKey.equals(key)) sink.accept(id, value.get());
    }
}
