// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block.state;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of a block and its states, made on demand and interned so equal states are the same object. */
public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties) { this.owner = owner; this.properties = properties; }

    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return properties.values(); }
    public Property<?> getProperty(String name) { return properties.get(name); }

    @SuppressWarnings("unchecked")
    public S any() {
        Map<Property<?>, Comparable<?>> v = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) v.put(p, p.getPossibleValues().get(0));
        return (S) state(v);
    }

    /** The interned state with these values (every property of the block, in order). */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Collections.unmodifiableMap(new LinkedHashMap<>(values)), v -> new BlockState((Block) owner, v));
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();
        public Builder(O owner) { this.owner = owner; }
        public Builder<O, S> add(Property<?>... ps) {
            for (Property<?> p : ps) if (properties.putIfAbsent(p.getName(), p) != null && properties.get(p.getName()) != p)
                throw new IllegalArgumentException(owner + " has two properties named " + p.getName());
            return this;
        }
        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, Collections.unmodifiableMap(new LinkedHashMap<>(properties))); }
    }
}
