// Stand-in of the game for running the mod here.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
    static void tryClear(Object o) { if (o instanceof Clearable c) c.clearContent(); }
}
