// Stand-in of the game for running the mod here: the vertex layouts used here.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    public static final VertexFormat BLOCK = new VertexFormat("block", 32);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal", 16);
}
