// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class FenceGateBlock extends Block {
    public FenceGateBlock(Properties p) { super(p); }
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN, IN_WALL = BlockStateProperties.IN_WALL;
    @Override public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.block.state.BlockState s) {
        // The box ignores FACING; the game turns it to run along x for gates facing east or west.
        return s.getValue(OPEN) ? net.minecraft.world.phys.shapes.Shapes.empty() : net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0.375, 1, 1.5, 0.625);
    }
}
