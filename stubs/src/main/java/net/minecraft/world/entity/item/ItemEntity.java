// Stand-in of the game for running the mod here.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay = 10;
    private boolean unlimitedLifetime;

    /**
     * The game also gives a new item a small random motion; this only places it.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) { super(level); setPos(x, y, z); this.item = item; }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack s) { item = s; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setUnlimitedLifetime() { unlimitedLifetime = true; }
    @Override public String toString() { return "ItemEntity[" + item + " at " + blockPosition().toShortString() + "]"; }
}
