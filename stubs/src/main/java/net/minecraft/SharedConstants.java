// Stand-in of the game for running the mod here.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return () -> "1.21.1";
    }
}
