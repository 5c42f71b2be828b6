/*
 * Registers one creative tab, titled from the itemGroup.zalvira key, that shows the prefab
 * catalogue and the builder's hammer. The icon and the contents call get() on the item holders
 * inside lambdas, so the items are looked up only when the icon or the contents are built.
 */
package com.zalvira.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private ModCreativeTabs() {}

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "zalvira");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.zalvira"))
                    .icon(() -> new ItemStack(ModItems.PREFAB_CATALOGUE.get()))
                    .displayItems((params, output) -> {
                        // Items appear in the tab in the order they are accepted.
                        output.accept(ModItems.PREFAB_CATALOGUE.get());
                        output.accept(ModItems.BUILDERS_HAMMER.get());
                    })
                    .build());
}
