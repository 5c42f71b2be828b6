// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game, light at the position is not checked.
 */
public class CropBlock extends BushBlock implements BonemealableBlock {
    public CropBlock(Properties p) { super(p); }
    @Override public boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) { return level.getBlockState(pos.below()).is(Blocks.FARMLAND); }
}
