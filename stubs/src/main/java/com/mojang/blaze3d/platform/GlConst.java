// Stand-in of the game for running the mod here: GL constants.
package com.mojang.blaze3d.platform;

public final class GlConst {
    private GlConst() {}

    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
}
