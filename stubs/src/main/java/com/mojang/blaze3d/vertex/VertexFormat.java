// Stand-in of the game for running the mod here: a vertex layout, kept by name.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
    public enum Mode { LINES, QUADS }
}
