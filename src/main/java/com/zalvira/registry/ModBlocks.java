/*
 * Registers the building site block and its block entity type under the zalvira namespace through
 * two deferred registers. The block entity type's supplier calls get() on the block holder, so the
 * block must already be registered when that supplier runs.
 */
package com.zalvira.registry;

import com.zalvira.site.BuildingSiteBlock;
import com.zalvira.site.BuildingSiteBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    private ModBlocks() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("zalvira");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "zalvira");

    /**
     * Hardness 1.5 with an explosion resistance of 3600000. PushReaction.BLOCK stops pistons from
     * moving it, and noLootTable means breaking it drops nothing from a loot table.
     */
    public static final DeferredBlock<BuildingSiteBlock> BUILDING_SITE = BLOCKS.register(
            "building_site",
            () -> new BuildingSiteBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1.5F, 3600000.0F)
                    .sound(SoundType.WOOD)
                    .pushReaction(PushReaction.BLOCK)
                    .noLootTable())
    );

    /**
     * The type accepts only BUILDING_SITE blocks; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BuildingSiteBlockEntity>> BUILDING_SITE_ENTITY =
            BLOCK_ENTITIES.register(
                    "building_site",
                    () -> BlockEntityType.Builder.of(
                            BuildingSiteBlockEntity::new,
                            BUILDING_SITE.get()
                    ).build(null)
            );
}
