// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public LanternBlock(Properties p) { super(p); }
    /**
     * Any neighbour with a non-empty collision shape holds the lantern here, while the game needs
     * that face to support its centre.
     */
    @Override public boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) {
        Direction d = s.getValue(HANGING) ? Direction.UP : Direction.DOWN;
        BlockState n = level.getBlockState(pos.relative(d));
        return !n.getCollisionShape(level, pos.relative(d)).isEmpty();
    }
}
