// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class SlabBlock extends Block {
    public SlabBlock(Properties p) { super(p); }
    /**
     * The game's SlabBlock also declares WATERLOGGED; it is absent here.
     */
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;
    @Override public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.block.state.BlockState s) {
        SlabType t = s.getValue(TYPE);
        return t == SlabType.DOUBLE ? super.getCollisionShape(s) : net.minecraft.world.phys.shapes.Shapes.box(0, t == SlabType.TOP ? 0.5 : 0, 0, 1, t == SlabType.TOP ? 1 : 0.5, 1);
    }
}
