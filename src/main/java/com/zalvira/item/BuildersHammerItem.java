/*
 * Turns a right-click on a block into opening the house-extension flow for the clicking player,
 * run on the server.
 */
package com.zalvira.item;

import com.zalvira.expansion.ExpansionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Used on a house, offers to extend it. */
public class BuildersHammerItem extends Item {

    public BuildersHammerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client half does nothing but report success; ExpansionService is called once, on the
        // server, with the clicked position.
        if (!context.getLevel().isClientSide && context.getPlayer() instanceof ServerPlayer player) {
            ExpansionService.open(player, context.getClickedPos());
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
