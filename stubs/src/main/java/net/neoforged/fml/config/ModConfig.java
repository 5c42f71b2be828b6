// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    public String getFileName() {
        return container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** Loads the values from this config's file in {@code dir} where it exists; missing or invalid ones take their defaults. */
    public void load(Path dir) throws IOException {
        Path file = dir.resolve(getFileName());
        // The file is only read: unlike NeoForge, none is written when it is missing, and invalid
        // values are not corrected on disk.
        spec.load(Files.exists(file) ? new Toml(Files.readString(file)).read() : Map.of());
    }

    public void unload() { spec.unload(); }

    /** Reads the plain TOML a config file holds: [sections], keys, booleans, numbers, strings and arrays. */
    private static final class Toml {
        private final String s;
        private int i;

        Toml(String s) { this.s = s; }

        Map<String, Object> read() {
            Map<String, Object> out = new HashMap<>();
            String section = "";
            while (skip() < s.length()) {
                if (s.charAt(i) == '[') {
                    int end = s.indexOf(']', i);
                    section = s.substring(i + 1, end).trim() + ".";
                    i = end + 1;
                } else {
                    int eq = s.indexOf('=', i);
                    String key = s.substring(i, eq).trim().replace("\"", "");
                    i = eq + 1;
                    out.put(section + key, value());
                }
            }
            return out;
        }

        /** Skips blanks, line ends and comments; returns the position reached. */
        private int skip() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '#') while (i < s.length() && s.charAt(i) != '\n') i++;
                else if (Character.isWhitespace(c)) i++;
                else break;
            }
            return i;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder();
                // Unlike full TOML, escapes are not decoded: a backslash keeps just the next
                // character, so \n reads as n, and multi-line strings are not supported.
                for (i++; s.charAt(i) != c; i++) b.append(s.charAt(i) == '\\' && c == '"' ? s.charAt(++i) : s.charAt(i));
                i++;
                return b.toString();
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() < s.length() && s.charAt(i) != ']') {
                    list.add(value());
                    if (skip() < s.length() && s.charAt(i) == ',') i++;
                }
                i++;
                return list;
            }
            int start = i;
            while (i < s.length() && ",]#\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i).trim().replace("_", "");
            if (t.equals("true") || t.equals("false")) return Boolean.parseBoolean(t);
            try {
                // Hex, octal and binary integers stay strings here, where TOML reads them as
                // numbers.
                return t.matches("[+-]?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
            } catch (NumberFormatException e) {
                return t;
            }
        }
    }
}
