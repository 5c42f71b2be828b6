// Stand-in of the game for running the mod here.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Properties p) { super(p); this.block = block; }
    public Block getBlock() { return block; }
    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    /** Places the block's default state against the clicked face when that cell can take it. */
    @Override public InteractionResult useOn(UseOnContext c) {
        var pos = c.getLevel().getBlockState(c.getClickedPos()).canBeReplaced() ? c.getClickedPos() : c.getClickedPos().relative(c.getClickedFace());
        BlockState here = c.getLevel().getBlockState(pos);
        if (!here.canBeReplaced()) return InteractionResult.FAIL;
        if (c.getLevel().isClientSide) return InteractionResult.SUCCESS;
        c.getLevel().setBlock(pos, block.defaultBlockState(), 3);
        if (c.getPlayer() == null || !c.getPlayer().getAbilities().instabuild) c.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
