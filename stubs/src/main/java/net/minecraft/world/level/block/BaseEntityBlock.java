// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties p) { super(p); }
    @Override public RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState s) { return RenderShape.INVISIBLE; }
}
