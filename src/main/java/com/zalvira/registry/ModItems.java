/*
 * Registers the two mod items under the zalvira namespace. Each item is created only when the
 * deferred register runs its supplier.
 */
package com.zalvira.registry;

import com.zalvira.item.BuildersHammerItem;
import com.zalvira.item.PrefabCatalogueItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private ModItems() {}

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("zalvira");

    /**
     * Both items stack to one and use the uncommon rarity.
     */
    public static final DeferredItem<PrefabCatalogueItem> PREFAB_CATALOGUE = ITEMS.register(
            "prefab_catalogue",
            () -> new PrefabCatalogueItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON))
    );

    public static final DeferredItem<BuildersHammerItem> BUILDERS_HAMMER = ITEMS.register(
            "builders_hammer",
            () -> new BuildersHammerItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON))
    );
}
