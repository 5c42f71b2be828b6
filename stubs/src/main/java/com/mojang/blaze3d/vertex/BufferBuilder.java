// Stand-in of the game for running the mod here: collects the vertices written into it (position and colour).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private List<float[]> vertices = new ArrayList<>();

    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** The vertices written since the last build, or null when there are none. */
    public MeshData build() {
        if (vertices.isEmpty()) return null;
        MeshData m = new MeshData(format, mode, vertices);
        vertices = new ArrayList<>();
        return m;
    }

    private float[] last() { return vertices.get(vertices.size() - 1); }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(new float[] {x, y, z, 1, 1, 1, 1}); return this; }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        float[] v = last();
        v[3] = r / 255f; v[4] = g / 255f; v[5] = b / 255f; v[6] = a / 255f;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) { return this; }

    @Override public VertexConsumer setUv1(int u, int v) { return this; }

    @Override public VertexConsumer setUv2(int u, int v) { return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
