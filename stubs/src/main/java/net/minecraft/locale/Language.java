// Stand-in of the game for running the mod here: en_us texts of every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Language {
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                if (url.getProtocol().equals("file")) {
                    try (Stream<Path> dirs = Files.list(Path.of(url.toURI()))) {
                        for (Path d : dirs.toList()) {
                            Path f = d.resolve("lang/en_us.json");
                            if (Files.isRegularFile(f)) read(Files.newBufferedReader(f, StandardCharsets.UTF_8));
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (var e : Collections.list(jar.entries()))
                        if (e.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                            read(new InputStreamReader(jar.getInputStream(e), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read language files", e);
        }
    }

    private void read(Reader r) throws IOException {
        try (r) {
            Map<String, String> m = new Gson().fromJson(r, new TypeToken<Map<String, String>>() {}.getType());
            if (m != null) texts.putAll(m);
        }
    }

    public boolean has(String key) { return texts.containsKey(key); }

    /** The game's own block and item names are their ids in words, e.g. block.minecraft.oak_planks is "Oak Planks". */
    public String getOrDefault(String key) {
        String text = texts.get(key);
        if (text != null) return text;
        // The game returns a missing key unchanged; here minecraft block and item keys get their
        // id in words, so block.minecraft.tnt gives Tnt where the game's text reads TNT.
        if (!key.matches("(block|item)\\.minecraft\\.[a-z0-9_]+")) return key;
        StringBuilder b = new StringBuilder();
        for (String w : key.substring(key.lastIndexOf('.') + 1).split("_"))
            b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }
}
