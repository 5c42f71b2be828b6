// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(Properties p) { super(p); }

}
