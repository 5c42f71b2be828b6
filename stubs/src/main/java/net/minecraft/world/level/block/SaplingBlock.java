// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

public class SaplingBlock extends BushBlock implements BonemealableBlock {
    public SaplingBlock(Properties p) { super(p); }
}
