// Stand-in of the game for running the mod here: buffers by render layer; a batch ends by building what was written.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        /** The last batch drawn per layer. */
        public final Map<RenderType, MeshData> lastDrawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(t.bufferSize()), t.mode(), t.format()));
        }

        public void endBatch(RenderType type) {
            BufferBuilder b = open.remove(type);
            MeshData m = b == null ? null : b.build();
            if (m != null) lastDrawn.put(type, m);
        }

        public void endBatch() { for (RenderType t : open.keySet().toArray(RenderType[]::new)) endBatch(t); }
    }
}
