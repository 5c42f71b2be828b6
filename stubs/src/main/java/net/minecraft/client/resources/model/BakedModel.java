// Stand-in of the game for running the mod here: a block model: its layer and model data (no quads, as no renderer is rebuilt).
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BakedModel {
    private final RenderType layer;

    public BakedModel(RenderType layer) { this.layer = layer; }

    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) { return data; }

    public List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) { return List.of(layer); }
}
