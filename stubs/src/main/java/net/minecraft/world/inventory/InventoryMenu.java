// Stand-in of the game for running the mod here.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

/** The player's own inventory screen, open whenever no other container is. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public InventoryMenu() { super(0); }
}
