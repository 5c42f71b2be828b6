package com.zalvira.site;

import com.zalvira.client.ClientHooks;
import com.zalvira.expansion.HouseRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The marker of a building site. Using it opens the site screen; breaking it gives back what was
 * delivered and drops the site, while a site released by {@link BuildingSites} leaves quietly.
 */
public class BuildingSiteBlock extends Block implements EntityBlock {

    public BuildingSiteBlock(Properties properties) {
        super(properties);
    }

    /** Owners and operators may take materials back or remove a site. Ownerless sites are anyone's. */
    public static boolean mayRemove(Player player, BuildingSiteBlockEntity site) {
        return site.owner == null || site.owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BuildingSiteBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) {
            ClientHooks.openSite(pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof BuildingSiteBlockEntity site && !site.released) {
            // Broken rather than released: what was delivered comes back as drops, in whole stacks.
            for (ItemStack paid : site.paid()) {
                while (!paid.isEmpty()) {
                    popResource(level, pos, paid.split(paid.getMaxStackSize()));
                }
            }
            HouseRegistry.get(server).removeSite(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
