// Stand-in of the game for running the mod here: GUI lighting setup (no renderer here).
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupFor3DItems() {}
}
