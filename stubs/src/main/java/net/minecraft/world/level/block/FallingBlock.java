// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class FallingBlock extends Block {
    public FallingBlock(Properties p) { super(p); }

}
