// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class LiquidBlock extends Block {
    public LiquidBlock(Properties p) { super(p); }
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
}
