/*
 * Opens the house catalogue screen when the item is used, doing the work only on the client while
 * the server just reports success.
 */
package com.zalvira.item;

import com.zalvira.client.ClientHooks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Opens the catalogue of houses; placing is asked for from there. */
public class PrefabCatalogueItem extends Item {

    public PrefabCatalogueItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen exists only on the client, so ClientHooks is reached there alone; the held
        // stack is returned unchanged on both sides.
        if (level.isClientSide) {
            ClientHooks.openCatalogue();
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
