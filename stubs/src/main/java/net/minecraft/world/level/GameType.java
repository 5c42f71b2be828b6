// Stand-in of the game for running the mod here.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");
    private final String name;
    GameType(String name) { this.name = name; }
    public String getName() { return name; }
    public static GameType byName(String n, GameType fallback) { for (GameType t : values()) if (t.name.equals(n)) return t; return fallback; }
}
