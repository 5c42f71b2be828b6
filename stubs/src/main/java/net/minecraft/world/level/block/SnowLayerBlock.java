// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(Properties p) { super(p); }
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;
    @Override public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.block.state.BlockState s) {
        return net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, (s.getValue(LAYERS) - 1) / 8.0, 1);
    }
}
