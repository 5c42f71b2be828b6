// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir = Path.of("run").toAbsolutePath();
    private final String sub;

    FMLPaths(String sub) { this.sub = sub; }

    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }

    public Path get() { return sub.isEmpty() ? gameDir : gameDir.resolve(sub); }
}
