// Stand-in of the game for running the mod here.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {}
    public static final Item AIR = get("air");
    public static final Item IRON_PICKAXE = get("iron_pickaxe");
    public static final Item SMITHING_TABLE = get("smithing_table");
    public static final Item STICK = get("stick");

    /**
     * Looked up here, and throws when absent; the game registers these items itself.
     */
    private static Item get(String id) {
        Item i = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
        if (i == null || !id.equals("air") && BuiltInRegistries.ITEM.getKey(i).getPath().equals("air")) throw new IllegalStateException("Block table lacks item " + id);
        return i;
    }
}
