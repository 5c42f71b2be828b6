// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(Properties p) { super(p); }
    @Override public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.block.state.BlockState s) { return net.minecraft.world.phys.shapes.Shapes.box(0.375, 0, 0.375, 0.625, 1.5, 0.625); }
}
