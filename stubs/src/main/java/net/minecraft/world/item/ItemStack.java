// Stand-in of the game for running the mod here.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { if (this != EMPTY) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean is(Item i) { return getItem() == i; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }
    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n); }
    public ItemStack split(int n) { int k = Math.min(n, getCount()); ItemStack s = copyWithCount(k); shrink(k); return s; }
    /**
     * Always the empty patch; stacks here carry no components.
     */
    public net.minecraft.core.component.DataComponentPatch getComponentsPatch() { return net.minecraft.core.component.DataComponentPatch.EMPTY; }
    public String getDescriptionId() { return getItem().getDescriptionId(); }
    public Component getHoverName() { return Component.translatable(getDescriptionId()); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    /**
     * Components are not kept here, so this is the same as isSameItem.
     */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return isSameItem(a, b); }
    public static int hashItemAndComponents(ItemStack s) { return s.isEmpty() ? 0 : 31 + s.getItem().hashCode(); }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag t = new CompoundTag();
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        return t;
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag t) {
        Item i = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(t.getString("id")));
        int n = t.contains("count", Tag.TAG_ANY_NUMERIC) ? t.getInt("count") : t.getByte("Count");
        return i == null || i == Items.AIR || n <= 0 ? EMPTY : new ItemStack(i, n);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
