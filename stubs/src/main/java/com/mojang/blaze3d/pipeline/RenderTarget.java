// Stand-in of the game for running the mod here: the main framebuffer size.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width, height;

    public RenderTarget(int width, int height) { this.width = width; this.height = height; }
}
