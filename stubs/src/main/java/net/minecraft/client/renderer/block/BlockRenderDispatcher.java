// Stand-in of the game for running the mod here: the block renderer; no renderer is rebuilt, so drawing writes no vertices.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final BakedModel model = new BakedModel(RenderType.solid());

    /**
     * Returns one shared model on the solid layer for every state, where the game looks up each
     * state's own baked model.
     */
    public BakedModel getBlockModel(BlockState state) { return model; }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose, VertexConsumer out,
                              boolean cull, RandomSource random, ModelData data, RenderType type) {}

    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer out, BlockState state, FluidState fluid) {}

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData data, RenderType type) {}
}
