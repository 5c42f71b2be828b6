// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Properties compare by identity in this stub, since equals is not overridden; the game's Property
 * compares name and value class, so two separately created but matching properties are equal
 * there.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) { this.name = name; this.clazz = clazz; this.values = List.copyOf(values); }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public List<T> getPossibleValues() { return values; }
    public abstract String getName(T value);
    public Optional<T> getValue(String s) {
        for (T v : values) if (getName(v).equals(s)) return Optional.of(v);
        return Optional.empty();
    }
    @Override public String toString() { return name + values; }
}
