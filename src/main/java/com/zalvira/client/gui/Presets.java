package com.zalvira.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.zalvira.gen.proc.HouseConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * House presets: named HouseConfig designs saved to the client config folder.
 */
public final class Presets {

    private Presets() {
    }

    /** One saved design.
     * @param name the preset name
     * @param design the HouseConfig.encode() string
     * @param generator the generator version at the time of capture */
    public record Preset(String name, String design, int generator) {

        /** True when the preset was captured with a different generator version
         * than the current one (11). */
        public boolean outdated() {
            // The current generator version is 11, the same literal put() stamps on new presets,
            // so the two must change together.
            return generator != 11;
        }

        /** The decoded design, or null when the blob will not parse. */
        public HouseConfig config() {
            try {
                // A design that fails to decode yields null rather than an exception; callers such
                // as the panel draw such rows in a warning colour.
                return HouseConfig.decode(design);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public static final int MAX_PRESETS = 64;
    public static final int MAX_NAME = 32;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** True when the file existed but could not be read fully; the next save()
     * keeps the original as a .bak before overwriting it. */
    private static boolean damaged;

    private static List<Preset> presets;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("zalvira-presets.json");
    }

    /** A defensive snapshot, so callers can iterate and call put()/delete()
     * without risking a ConcurrentModificationException. */
    public static List<Preset> all() {
        if (presets == null) load();
        // Loads lazily on first use; the copy is taken every call, so a caller's list does not
        // reflect later put(), rename() or delete() calls.
        return List.copyOf(presets);
    }

    private static void load() {
        // The list is reset before any read, so a missing or unreadable file leaves an empty
        // library rather than a null one.
        presets = new ArrayList<>();
        Path path = file();
        if (!Files.exists(path)) return;
        try {
            JsonObject root = JsonParser.parseString(
                    Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("presets")) {
                // One damaged entry must not cost the rest of the library.
                try {
                    JsonObject o = element.getAsJsonObject();
                    String name = clean(o.get("name").getAsString());
                    String design = o.get("design").getAsString();
                    // Entries without a generator field count as version 1.
                    int generator = o.has("generator") ? o.get("generator").getAsInt() : 1;
                    // Names that clean to empty are dropped, and entries past MAX_PRESETS are
                    // ignored without marking the file damaged, so a later save keeps only the
                    // first 64 and makes no backup.
                    if (!name.isEmpty() && presets.size() < MAX_PRESETS) {
                        presets.add(new Preset(name, design, generator));
                    }
                } catch (RuntimeException bad) {
                    damaged = true; // keep the original from being overwritten
                    LOGGER.warn("Skipped an unreadable house preset in {}: {}", path, element, bad);
                }
            }
        } catch (IOException | RuntimeException e) {
            damaged = true; // keep the original for inspection before any save()
            LOGGER.warn("Could not read house presets from {}", path, e);
        }
    }

    private static void save() {
        JsonArray array = new JsonArray();
        for (Preset p : presets) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.name());
            o.addProperty("design", p.design());
            o.addProperty("generator", p.generator());
            array.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("presets", array);
        Path path = file();
        try {
            // Never let one read error silently destroy a library of designs.
            if (damaged && Files.exists(path)) {
                Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared even when the copy above was skipped, so later saves in this session
            // overwrite the .bak-less file normally.
            damaged = false; // the backup is taken once
            Files.createDirectories(path.getParent());
            // Write to a temporary file and move it into place, so a crash
            // mid-write cannot truncate the library.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            // If the move fails, the .tmp file is left behind and the previous library stays in
            // place.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("Could not save house presets to {}", path, e);
        }
    }

    /** @return the name trimmed and capped, or empty when nothing usable survives */
    public static String clean(String name) {
        // Strip control characters from names that get drawn on screen.
        String n = name == null ? "" : name.strip().replaceAll("[\\p{Cntrl}]", "");
        // Cuts by UTF-16 units, so a name of 40 characters keeps its first 32.
        if (n.length() > MAX_NAME) n = n.substring(0, MAX_NAME);
        return n;
    }

    private static int indexOf(String name) {
        for (int i = 0; i < presets.size(); i++) {
            // Both sides are lowered with Locale.ROOT so matching does not change with the user's
            // locale; this is the case-insensitive rule put() and rename() rely on.
            if (presets.get(i).name().toLowerCase(Locale.ROOT)
                    .equals(name.toLowerCase(Locale.ROOT))) return i;
        }
        return -1;
    }

    /** Add a preset, or overwrite the one with the same name
     * (case-insensitive). @return false when the name is empty or the library is
     * full */
    public static boolean put(String name, HouseConfig config) {
        if (presets == null) load();
        String n = clean(name);
        if (n.isEmpty()) return false;
        int i = indexOf(n);
        // Reuses the existing slot on a name match, so overwriting never fails on a full library
        // and keeps the row's position.
        Preset p = new Preset(n, config.encode(), 11);
        if (i >= 0) {
            presets.set(i, p);
        } else {
            // Only a genuinely new name can be refused for capacity.
            if (presets.size() >= MAX_PRESETS) return false;
            presets.add(p);
        }
        save();
        return true;
    }

    /** @return false when the new name already belongs to another preset, when
     * the trimmed name is blank, or when no preset is called {@code from} */
    public static boolean rename(String from, String to) {
        if (presets == null) load();
        String n = clean(to);
        int i = indexOf(from);
        if (n.isEmpty() || i < 0) return false;
        int j = indexOf(n);
        // Matching itself is allowed, so a case-only change such as "hut" to "Hut" succeeds.
        if (j >= 0 && j != i) return false;
        presets.set(i, new Preset(n, presets.get(i).design(), presets.get(i).generator()));
        save();
        return true;
    }

    public static void delete(String name) {
        if (presets == null) load();
        int i = indexOf(name);
        if (i < 0) return;
        presets.remove(i);
        save();
    }

    /** The first name not already taken: "base 1", "base 2", ... */
    public static String suggestName(String base) {
        if (presets == null) load();
        String b = clean(base);
        // Ends as soon as a free name is found; at most 64 names exist, so some n up to 65 is
        // always free.
        for (int n = 1; ; n++) {
            String suffix = " " + n;
            // Cut the base so the suffix fits, without leaving a trailing space
            // before the suffix.
            String candidate = b.substring(0, Math.min(b.length(), MAX_NAME - suffix.length()))
                    .strip() + suffix;
            candidate = clean(candidate);
            if (indexOf(candidate) < 0) return candidate;
        }
    }
}
