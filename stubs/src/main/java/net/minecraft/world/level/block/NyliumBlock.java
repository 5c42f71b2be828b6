// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

public class NyliumBlock extends Block implements BonemealableBlock {
    public NyliumBlock(Properties p) { super(p); }
}
