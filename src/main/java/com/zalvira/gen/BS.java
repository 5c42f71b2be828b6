/*
 * Represents one block state as a namespaced id plus sorted properties, and interns instances in a
 * shared concurrent map. of parses a spec string, while with and withId derive variants and intern
 * them under the canonical key built in the constructor. Equality and hashing use that key, and
 * the byte memo fields are filled in by BlockInfo.
 */
package com.zalvira.gen;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Immutable, interned block state like {@code minecraft:oak_stairs[facing=south]}. */
public final class BS {
    /**
     * of caches by the raw spec while with and withId cache by canonical key, so equal states can
     * be distinct objects; compare with equals, not ==.
     */
    private static final Map<String, BS> CACHE = new ConcurrentHashMap<>();
    /**
     * Must follow CACHE, since static initializers run in order and of needs the map.
     */
    public static final BS AIR = of("air");

    public final String name;              // "minecraft:oak_stairs"
    public final TreeMap<String, String> props;
    private final String key;
    private final String id;               // name without the namespace
    private final boolean air;
    // per-instance memoization of block rules (0 = not computed yet)
    byte fullCache, lightCache, hitboxCache, emissionCache;

    /**
     * The TreeMap orders properties by name, so the key is canonical: half=top and facing=south
     * always print as [facing=south,half=top].
     */
    private BS(String name, TreeMap<String, String> props) {
        this.name = name; this.props = props;
        this.id = name.substring(name.indexOf(':') + 1);
        this.air = id.equals("air") || id.equals("cave_air");
        StringBuilder sb = new StringBuilder(name);
        if (!props.isEmpty()) {
            sb.append('[');
            boolean f = true;
            for (var e : props.entrySet()) { if (!f) sb.append(','); sb.append(e.getKey()).append('=').append(e.getValue()); f = false; }
            sb.append(']');
        }
        this.key = sb.toString();
    }

    public static BS of(String spec) {
        return CACHE.computeIfAbsent(spec, s -> {
            String id = s;
            TreeMap<String, String> p = new TreeMap<>();
            int br = s.indexOf('[');
            if (br >= 0) {
                id = s.substring(0, br);
                // Assumes the spec ends with ]; blank entries between commas are skipped.
                String inner = s.substring(br + 1, s.length() - 1);
                for (String kv : inner.split(",")) {
                    if (kv.isBlank()) continue;
                    String[] parts = kv.split("=");
                    p.put(parts[0].trim(), parts[1].trim());
                }
            }
            // Ids without a namespace get minecraft:, so oak_stairs becomes minecraft:oak_stairs.
            if (!id.contains(":")) id = "minecraft:" + id;
            return new BS(id, p);
        });
    }

    public BS with(String k, String v) {
        if (v.equals(props.get(k))) return this;
        TreeMap<String, String> p = new TreeMap<>(props);
        p.put(k, v);
        BS bs = new BS(name, p);
        // If an equal state is already cached, that instance is returned and the new one is
        // discarded.
        return CACHE.computeIfAbsent(bs.key, s -> bs);
    }

    /** The same properties on another block id, e.g. damaged_anvil&rarr;anvil
     *  with the facing preserved. */
    public BS withId(String shortId) {
        if (shortId.equals(id())) return this;
        BS bs = new BS(shortId.contains(":") ? shortId : "minecraft:" + shortId, new TreeMap<>(props));
        return CACHE.computeIfAbsent(bs.key, s -> bs);
    }

    public String get(String k) { return props.get(k); }
    public String id() { return id; }
    public boolean is(String shortId) { return id().equals(shortId); }
    public boolean isAir() { return air; }

    @Override public String toString() { return key; }
    @Override public boolean equals(Object o) { return o instanceof BS b && b.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
}
