// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class MultifaceBlock extends Block {
    public MultifaceBlock(Properties p) { super(p); }
    /** Whether the block at pos (the neighbour in direction d) offers a full face to attach to. */
    public static boolean canAttachTo(BlockGetter level, Direction d, BlockPos pos, BlockState state) {
        return state.isFaceSturdy(level, pos, d.getOpposite());
    }
}
