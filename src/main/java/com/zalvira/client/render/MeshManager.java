package com.zalvira.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The builder for {@link StructureMesh}. Building gathers every vertex on the CPU, and done in one go it
 * would not fit into a single frame. Hence it is built incrementally, with a fixed time budget, Y-layer by
 * Y-layer, and uploaded to the GPU once finished.
 *
 * <p>{@link #get} never builds anything: it only returns what is ready. Rendering never waits.
 */
public final class MeshManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How many finished meshes are kept. */
    private static final int CAPACITY = 40;

    /** LRU. Keys: {@code structure.id + "|" + minY + "|" + maxY}. */
    private static final LinkedHashMap<String, StructureMesh> READY = new LinkedHashMap<>(64, 0.75f, true);
    private static final Deque<Request> QUEUE = new ArrayDeque<>();
    private static Map<RenderType, ByteBufferBuilder> pool;
    private static BuildJob current;
    private static boolean loggedError;

    private MeshManager() {}

    private record Request(String key, PrefabStructure structure, int minY, int maxY) {}

    public static String key(PrefabStructure structure, int minY, int maxY) {
        return structure.id + "|" + minY + "|" + maxY;
    }

    /**
     * Only returns the ready mesh; a missing one is queued for building. An {@code urgent} request goes to
     * the front of the queue, any other to the back.
     *
     * @return the mesh or {@code null} — in which case, try again in a moment and put up a stub in the
     *         meantime.
     */
    @Nullable
    public static StructureMesh get(PrefabStructure structure, int minY, int maxY, boolean urgent) {
        String key = key(structure, minY, maxY);
        StructureMesh ready = READY.get(key);
        if (ready != null) return ready;
        // A mesh that is building is not queued again, and it returns null until it is finished.
        if (current != null && current.key.equals(key)) return null;

        // A repeated request does not add a second job; an urgent one moves the queued job to the front.
        Request existing = null;
        // The loop keeps the last match; get adds each key only once, so there is at most one.
        for (Request r : QUEUE) if (r.key.equals(key)) existing = r;
        if (existing == null) {
            Request request = new Request(key, structure, minY, maxY);
            if (urgent) QUEUE.addFirst(request); else QUEUE.addLast(request);
        } else if (urgent && QUEUE.peekFirst() != existing) {
            QUEUE.remove(existing);
            QUEUE.addFirst(existing);
        }
        return null;
    }

    public static float progress(PrefabStructure structure, int minY, int maxY) {
        return current != null && current.key.equals(key(structure, minY, maxY)) ? current.progress() : 0f;
    }

    public static void process(long budgetNanos) {
        if (current == null && QUEUE.isEmpty()) return;   // isIdle, inlined: hot path

        long deadline = System.nanoTime() + budgetNanos;
        // Several small jobs can finish within one budget; a large one stops at the deadline and
        // resumes on the next call.
        while (System.nanoTime() < deadline) {
            if (current == null) {
                Request request = QUEUE.pollFirst();
                if (request == null) return;
                current = new BuildJob(request.key, request.structure, request.minY, request.maxY, pool());
            }
            if (current.step(deadline)) {
                // The next line evicts after the insert, so the new mesh, as the most recently
                // used entry, is never the one removed.
                READY.put(current.key, current.finish());
                current = null;
                evict();
            }
        }
    }

    /**
     * Access order puts the least recently used entries first, so those are closed and removed
     * until CAPACITY is met.
     */
    private static void evict() {
        Iterator<Map.Entry<String, StructureMesh>> it = READY.entrySet().iterator();
        while (READY.size() > CAPACITY && it.hasNext()) {
            it.next().getValue().close();
            it.remove();
        }
    }

    /**
     * Drops every ready and queued mesh of the structure.
     */
    public static void forget(PrefabStructure structure) {
        String prefix = structure.id + "|";
        Iterator<Map.Entry<String, StructureMesh>> it = READY.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, StructureMesh> entry = it.next();
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().close();
                it.remove();
            }
        }
        // A running job of the structure is aborted, so its mesh cannot reach READY after forget.
        QUEUE.removeIf(r -> r.key.startsWith(prefix));
        if (current != null && current.key.startsWith(prefix)) {
            current.abort();
            current = null;
        }
    }

    /** Nothing is queued, nothing is building. */
    public static boolean isIdle() {
        return current == null && QUEUE.isEmpty();
    }

    /**
     * Closes every ready mesh, empties the queue and aborts the running build.
     */
    public static void clear() {
        READY.values().forEach(StructureMesh::close);
        READY.clear();
        QUEUE.clear();
        // abort is called before dropping the job, because the pooled memory is shared with the
        // next BuildJob.
        if (current != null) current.abort();
        current = null;
    }

    /**
     * One ByteBufferBuilder per chunk layer is made once and reused by every job, so only one job
     * may write at a time.
     */
    private static Map<RenderType, ByteBufferBuilder> pool() {
        if (pool == null) {
            pool = new LinkedHashMap<>();
            for (RenderType type : RenderType.chunkBufferLayers()) {
                pool.put(type, new ByteBufferBuilder(type.bufferSize()));
            }
        }
        return pool;
    }

    private static final class BuildJob {

        final String key;
        final PrefabStructure s;
        final int minY;
        final int maxY;
        final PreviewBlockGetter getter;
        final Map<RenderType, BufferBuilder> builders;
        final PoseStack pose = new PoseStack();
        final RandomSource random = RandomSource.create();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final List<StructureMesh.Special> specials = new ArrayList<>();
        final int total;
        int index;

        BuildJob(String key, PrefabStructure structure, int minY, int maxY, Map<RenderType, ByteBufferBuilder> memory) {
            this.key = key;
            this.s = structure;
            // Clamp the requested range to the structure's height.
            this.minY = Math.max(0, minY);
            // An empty range, such as minY above maxY after clamping, gives total 0 and a mesh
            // with no layers.
            this.maxY = Math.min(s.sizeY - 1, maxY);
            this.getter = new PreviewBlockGetter(s, this.minY, this.maxY);

            this.builders = new LinkedHashMap<>();
            for (var entry : memory.entrySet()) {
                this.builders.put(entry.getKey(),
                    new BufferBuilder(entry.getValue(), entry.getKey().mode(), entry.getKey().format()));
            }
            // Blocks are counted in Y, then Z, then X order. A 4×3×5 structure over Y 0..1 gives
            // 2·4·5 = 40 blocks.
            this.total = Math.max(0, this.maxY - this.minY + 1) * s.sizeX * s.sizeZ;
        }

        float progress() {
            return total == 0 ? 1f : (float) index / total;
        }

        /**
         * Builds until the time runs out.
         *
         * @return {@code true}, once the last block has been passed
         */
        boolean step(long deadline) {
            BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
            int layer = s.sizeX * s.sizeZ;

            while (index < total) {
                // Decodes the flat index. With sizeX 4 and sizeZ 5, index 27 is y = minY+1, z = 1,
                // x = 3.
                int y = minY + index / layer;
                int rem = index % layer;
                int z = rem / s.sizeX;
                int x = rem % s.sizeX;
                // index moves on before the block is meshed, so a block that throws is skipped,
                // not retried.
                index++;

                BlockState state = s.get(x, y, z);
                if (state != null && !state.isAir()) {
                    try {
                        mesh(dispatcher, state, x, y, z);
                    } catch (RuntimeException e) {
                        // Only the first failure is logged, across all jobs, to avoid a warning
                        // flood on every frame.
                        if (!loggedError) {
                            loggedError = true;
                            LOGGER.warn("Could not mesh {} for the prefab preview", state, e);
                        }
                    }
                }
                // Look at the clock only every 32nd block to keep the nanoTime calls cheap.
                if ((index & 31) == 0 && System.nanoTime() > deadline) return false;
            }
            return true;
        }

        private void mesh(BlockRenderDispatcher dispatcher, BlockState state, int x, int y, int z) {
            pos.set(x, y, z);

            FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty()) {
                BufferBuilder builder = builders.get(ItemBlockRenderTypes.getRenderLayer(fluid));
                if (builder != null) {
                    // renderLiquid writes section-relative positions; shift them back by the section origin.
                    dispatcher.renderLiquid(pos, getter,
                        new OffsetConsumer(builder, x - (x & 15), y - (y & 15), z - (z & 15)), state, fluid);
                }
            }

            RenderShape shape = state.getRenderShape();
            if (shape == RenderShape.ENTITYBLOCK_ANIMATED) {
                // Drawn separately by the block entity renderer at render time.
                specials.add(new StructureMesh.Special(pos.immutable(), state));
            } else if (shape == RenderShape.MODEL) {
                BakedModel model = dispatcher.getBlockModel(state);
                ModelData data = model.getModelData(getter, pos, state, ModelData.EMPTY);
                random.setSeed(state.getSeed(pos));
                for (RenderType type : model.getRenderTypes(state, random, data)) {
                    // Solid geometry goes into the cutout-mipped buffer.
                    BufferBuilder builder = builders.get(type == RenderType.solid() ? RenderType.cutoutMipped() : type);
                    if (builder == null) continue;
                    pose.pushPose();
                    pose.translate(x, y, z);
                    // pose.translate gives world offsets within the structure, as renderLiquid
                    // gets through OffsetConsumer.
                    dispatcher.renderBatched(state, pos, getter, pose, builder, true, random, data, type);
                    pose.popPose();
                }
            }
        }

        /**
         * Uploads every non-empty layer into its own vertex buffer.
         */
        StructureMesh finish() {
            Map<RenderType, VertexBuffer> buffers = new LinkedHashMap<>();
            for (var entry : builders.entrySet()) {
                MeshData rendered = entry.getValue().build();
                // build returns null for a layer with no vertices, so it gets no vertex buffer.
                if (rendered == null) continue;
                VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vertexBuffer.bind();
                vertexBuffer.upload(rendered);
                buffers.put(entry.getKey(), vertexBuffer);
            }
            // Unbinds once after all uploads, so no vertex buffer stays bound for later draws.
            VertexBuffer.unbind();
            return new StructureMesh(buffers, specials);
        }

        void abort() {
            // The memory belongs to the pool, but a half-written BufferBuilder has to be finished and its data
            // closed before the next job uses the same memory.
            for (BufferBuilder builder : builders.values()) {
                MeshData partial = builder.build();
                if (partial != null) partial.close();
            }
        }
    }

    /**
     * Adds a fixed offset to every vertex position and passes everything else through.
     */
    private record OffsetConsumer(VertexConsumer delegate, int dx, int dy, int dz) implements VertexConsumer {

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x + dx, y + dy, z + dz);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            delegate.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }
}
