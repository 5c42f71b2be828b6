// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class EnchantingTableBlock extends Block {
    public EnchantingTableBlock(Properties p) { super(p); }
    /** Where bookshelves count: the ring two blocks out, at the table's height and one above. */
    public static final java.util.List<net.minecraft.core.BlockPos> BOOKSHELF_OFFSETS = net.minecraft.core.BlockPos.betweenClosedStream(-2, 0, -2, 2, 1, 2)
            .filter(p -> Math.abs(p.getX()) == 2 || Math.abs(p.getZ()) == 2).map(net.minecraft.core.BlockPos::immutable).toList();

}
