// Stand-in of the game for running the mod here: which layer a fluid is drawn in.
package net.minecraft.client.renderer;

import net.minecraft.world.level.material.FluidState;

public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {}

    public static RenderType getRenderLayer(FluidState fluid) { return RenderType.translucent(); }
}
