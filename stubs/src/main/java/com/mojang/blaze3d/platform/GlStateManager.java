// Stand-in of the game for running the mod here: raw GL state; no GPU here, so read pixels are zeros.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _pixelStore(int name, int value) {}

    public static void _readPixels(int x, int y, int w, int h, int format, int type, ByteBuffer pixels) {
        for (int i = pixels.position(); i < pixels.limit(); i++) pixels.put(i, (byte) 0);
    }
}
