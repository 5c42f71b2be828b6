// Stand-in of the game for running the mod here.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Values by id, in registration order; a defaulted registry answers unknown ids with its default. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private Map<ResourceLocation, Set<T>> tags;
    /** Where the members of this registry's tags come from, filled on first use. */
    public java.util.function.Consumer<Map<ResourceLocation, Set<T>>> tagSource = m -> {};

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    public static <V, T extends V> T register(Registry<V> reg, ResourceLocation id, T value) {
        if (reg.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + reg.key.location());
        reg.byId.put(id, value); reg.ids.put(value, id);
        return value;
    }
    public static <V, T extends V> T register(Registry<V> reg, String id, T value) { return register(reg, ResourceLocation.parse(id), value); }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public T get(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : byId.get(id)); }
    public ResourceLocation getKey(T value) { ResourceLocation id = ids.get(value); return id != null || defaultId == null ? id : defaultId; }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    public Stream<T> stream() { return byId.values().stream(); }
    public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
    public HolderGetter<T> asLookup() { return k -> getOptional(k.location()); }

    /** Whether value is in the tag; tags are read once, on first use, and again after resetTags. */
    public synchronized boolean isIn(TagKey<T> tag, T value) {
        if (tags == null) { tags = new HashMap<>(); tagSource.accept(tags); }
        Set<T> s = tags.get(tag.location());
        return s != null && s.contains(value);
    }
    public synchronized void resetTags() { tags = null; }
}
