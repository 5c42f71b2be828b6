// Stand-in of the game for running the mod here: the vertices a BufferBuilder built.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat format, VertexFormat.Mode mode, List<float[]> vertices) implements AutoCloseable {
    @Override public void close() {}
}
