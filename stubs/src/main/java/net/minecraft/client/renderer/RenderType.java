// Stand-in of the game for running the mod here: a render layer: name, vertex layout and buffer size; its render state is not applied (no GPU).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304);
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304);
    private static final RenderType CUTOUT = new RenderType("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432);
    private static final RenderType TRIPWIRE = new RenderType("tripwire", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536);
    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536);
    private static final List<RenderType> CHUNK = List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize) {
        this.name = name; this.format = format; this.mode = mode; this.bufferSize = bufferSize;
    }

    public static List<RenderType> chunkBufferLayers() { return CHUNK; }

    public static RenderType solid() { return SOLID; }

    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType translucent() { return TRANSLUCENT; }

    public static RenderType lines() { return LINES; }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    /**
     * Empty in this stub, while the game's RenderType applies the layer's shader, textures and
     * blending here before a batch is drawn; clearRenderState below likewise does nothing instead
     * of restoring that state.
     */
    public void setupRenderState() {}

    public void clearRenderState() {}

    @Override public String toString() { return name; }
}
