// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class WallBlock extends Block {
    public WallBlock(Properties p) { super(p); }
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL, EAST_WALL = BlockStateProperties.EAST_WALL,
            SOUTH_WALL = BlockStateProperties.SOUTH_WALL, WEST_WALL = BlockStateProperties.WEST_WALL;
    /**
     * Always the centre post, while the game widens the collision toward each connected side.
     */
    @Override public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.block.state.BlockState s) { return net.minecraft.world.phys.shapes.Shapes.box(0.25, 0, 0.25, 0.75, 1.5, 0.75); }
}
