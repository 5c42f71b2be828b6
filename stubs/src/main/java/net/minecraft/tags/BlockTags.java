// Stand-in of the game for running the mod here.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Vanilla block tags; their members come from the block table (tag=...) plus data/<ns>/tags/block/*.json. */
public final class BlockTags {
    private BlockTags() {}
    /**
     * Only these tags exist as constants here; the game's class declares many more.
     */
    public static final TagKey<Block> BANNERS = create("banners"), BEDS = create("beds"), CAULDRONS = create("cauldrons"),
            CROPS = create("crops"), DIRT = create("dirt"), ENCHANTMENT_POWER_TRANSMITTER = create("enchantment_power_transmitter"),
            FLOWERS = create("flowers"), IMPERMEABLE = create("impermeable"), LEAVES = create("leaves"), LOGS = create("logs"),
            MINEABLE_WITH_AXE = create("mineable/axe"), MINEABLE_WITH_HOE = create("mineable/hoe"),
            MINEABLE_WITH_PICKAXE = create("mineable/pickaxe"), MINEABLE_WITH_SHOVEL = create("mineable/shovel"),
            RAILS = create("rails"), JUNGLE_LOGS = create("jungle_logs"), SAND = create("sand"), SAPLINGS = create("saplings"), WOOL = create("wool"), WOOL_CARPETS = create("wool_carpets");

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }
}
