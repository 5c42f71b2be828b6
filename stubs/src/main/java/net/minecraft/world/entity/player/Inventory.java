// Stand-in of the game for running the mod here.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), 4 armour, 1 offhand. */
public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    private List<NonNullList<ItemStack>> parts() { return List.of(items, armor, offhand); }
    @Override public int getContainerSize() { return 41; }
    @Override public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> l : parts()) { if (slot < l.size()) return l.get(slot); slot -= l.size(); }
        return ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack s) {
        for (NonNullList<ItemStack> l : parts()) { if (slot < l.size()) { l.set(slot, s); return; } slot -= l.size(); }
    }
    @Override public void setChanged() {}
    public ItemStack getSelected() { return items.get(selected); }
    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }

    /** Merges into stacks of the same item, then fills empty slots; what does not fit stays in the stack. */
    public boolean add(ItemStack s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < items.size() && !s.isEmpty(); i++) {
            ItemStack h = items.get(i);
            if (!h.isEmpty() && ItemStack.isSameItemSameComponents(h, s) && h.getCount() < h.getMaxStackSize()) {
                int n = Math.min(s.getCount(), h.getMaxStackSize() - h.getCount());
                h.grow(n); s.shrink(n);
            }
        }
        while (!s.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            items.set(free, s.split(s.getMaxStackSize()));
        }
        return true;
    }

    /** Puts a stack back; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack s) {
        if (add(s) || s.isEmpty() || player == null || player.level() == null) return;
        player.level().addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), s));
    }
}
