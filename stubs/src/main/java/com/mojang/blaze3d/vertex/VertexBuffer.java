// Stand-in of the game for running the mod here: a GPU vertex buffer; keeps the mesh it was given.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    private static VertexBuffer bound;
    private final Usage usage;
    private MeshData mesh;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() { bound = this; }

    public static void unbind() { bound = null; }

    public void upload(MeshData data) { mesh = data; }

    public MeshData mesh() { return mesh; }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}

    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; mesh = null; if (bound == this) bound = null; }
}
