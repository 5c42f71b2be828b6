// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A config's values by path; they are readable only while the config is loaded. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    /** Takes each value from {@code read} (dotted path to value) where it is there and valid, else its default. */
    public void load(Map<String, Object> read) {
        for (ConfigValue<?> v : values) v.set(read.get(String.join(".", v.path)));
        loaded = true;
    }

    public void unload() { loaded = false; }

    public static class Builder {
        private final List<String> at = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * The comment lines are dropped here; NeoForge keeps them and writes them into the config
         * file.
         */
        public Builder comment(String... lines) { return this; }

        /**
         * The name stays one path segment here; NeoForge splits it on dots, so "a.b" pushes two
         * levels.
         */
        public Builder push(String name) { at.add(name); return this; }

        public Builder pop() { at.remove(at.size() - 1); return this; }

        private <V extends ConfigValue<?>> V add(V v) { values.add(v); return v; }

        /**
         * Names given to define, defineInRange and defineEnum are not split on dots either, unlike
         * NeoForge.
         */
        private List<String> path(List<String> rel) {
            List<String> p = new ArrayList<>(at);
            p.addAll(rel);
            return p;
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(path(List.of(name)), def));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> def, Predicate<Object> element) {
            return add(new ConfigValue<>(path(path), def, o -> o instanceof List<?> l && l.stream().allMatch(element), o -> List.copyOf((List<T>) o)));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(path(List.of(name)), def, min, max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(path(List.of(name)), def, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) {
            return add(new EnumValue<>(path(List.of(name)), def));
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> def;
        private final Predicate<Object> valid;
        private final Function<Object, T> convert;
        private T value;
        ModConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> def, Predicate<Object> valid, Function<Object, T> convert) {
            this.path = path;
            this.def = def;
            this.valid = valid;
            this.convert = convert;
        }

        /**
         * An absent or invalid value falls back to the default without being written back;
         * NeoForge corrects the stored config.
         */
        void set(Object raw) { value = raw != null && valid.test(raw) ? convert.apply(raw) : def.get(); }

        @Override
        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded");
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def) { super(path, () -> def, o -> o instanceof Boolean, o -> (Boolean) o); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, int min, int max) {
            super(path, () -> def, o -> o instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max,
                    o -> ((Number) o).intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, double min, double max) {
            super(path, () -> def, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max, o -> ((Number) o).doubleValue());
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, E def) {
            super(path, () -> def, o -> o instanceof String s && names(def).contains(s.toUpperCase(Locale.ROOT)),
                    o -> Enum.valueOf(def.getDeclaringClass(), ((String) o).toUpperCase(Locale.ROOT)));
        }

        private static List<String> names(Enum<?> e) {
            return java.util.Arrays.stream(e.getDeclaringClass().getEnumConstants()).map(Enum::name).toList();
        }
    }
}
