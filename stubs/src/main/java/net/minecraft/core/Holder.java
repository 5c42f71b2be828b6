// Stand-in of the game for running the mod here.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    default boolean is(TagKey<T> tag) { return false; }
    static <T> Holder<T> direct(T value) { return () -> value; }

    /** A registered value, which knows its registry's tags. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;
        public Reference(Registry<T> registry, T value) { this.registry = registry; this.value = value; }
        @Override public T value() { return value; }
        @Override public boolean is(TagKey<T> tag) { return registry.isIn(tag, value); }
    }
}
