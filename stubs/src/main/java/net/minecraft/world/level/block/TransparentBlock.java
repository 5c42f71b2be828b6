// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class TransparentBlock extends Block {
    public TransparentBlock(Properties p) { super(p); }

}
