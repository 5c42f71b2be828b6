// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

/**
 * Lacks the game's rotate and mirror overrides that swap these face properties.
 */
public class HugeMushroomBlock extends Block {
    public HugeMushroomBlock(Properties p) { super(p); }
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH, EAST = BlockStateProperties.EAST, SOUTH = BlockStateProperties.SOUTH,
            WEST = BlockStateProperties.WEST, UP = BlockStateProperties.UP, DOWN = BlockStateProperties.DOWN;
}
