package com.zalvira.compat;

import com.zalvira.gen.proc.HouseConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.fml.ModList;

/**
 * The optional magic mods whose blocks and items a house can use: Iron's Spells 'n Spellbooks and Forbidden & Arcanus.
 * Status is judged once, by mod presence plus registration of the listed blocks and items.
 */
public enum MagicMods {

    /**
     * modid, lang key, Modrinth page, the blocks that mark compatibility (each must resolve to an item) and the items
     * that must be registered.
     */
    IRONS("irons_spellbooks", "irons", "https://modrinth.com/mod/irons-spells-n-spellbooks",
            List.of("irons_spellbooks:inscription_table", "irons_spellbooks:scroll_forge", "irons_spellbooks:arcane_anvil"),
            List.of()),
    /**
     * Fourth list argument entries are blocks that must have an item, fifth are items that must be
     * registered; parse throws on a malformed id when the enum class loads.
     */
    ARCANUS("forbidden_arcanus", "arcanus", "https://modrinth.com/mod/forbidden-arcanus",
            List.of("forbidden_arcanus:polished_darkstone", "forbidden_arcanus:gilded_chiseled_polished_darkstone",
                    "forbidden_arcanus:chiseled_arcane_polished_darkstone", "forbidden_arcanus:hephaestus_forge_tier_1"),
            List.of("forbidden_arcanus:mundabitur_dust"));

    /**
     * MISSING means the mod is not loaded; INCOMPATIBLE means it is loaded but a listed block or
     * item is absent or a block has no item.
     */
    public enum Status { AVAILABLE, MISSING, INCOMPATIBLE }

    /** The lowercase key used in the lang entries ui.zalvira.mods.<key>.*. */
    public final String key;
    public final String modid;
    /** The mod's Modrinth page. */
    public final String url;
    private final List<ResourceLocation> blocks;
    private final List<ResourceLocation> items;
    /**
     * Null until status() first runs; after that it never changes, so a registry that changes
     * later is not re-checked.
     */
    private @Nullable Status status;

    MagicMods(String modid, String key, String url, List<String> blocks, List<String> items) {
        this.modid = modid;
        this.key = key;
        this.url = url;
        // Ids are parsed once here so status() only does registry lookups.
        this.blocks = blocks.stream().map(ResourceLocation::parse).toList();
        this.items = items.stream().map(ResourceLocation::parse).toList();
    }

    /** Judged once and cached: what this mod offers the running modpack. */
    public Status status() {
        // The check is not synchronized; two threads may both compute it, but they reach the same
        // answer from the same registries.
        if (status == null) {
            if (!ModList.get().isLoaded(modid)) {
                status = Status.MISSING;
            } else {
                boolean ok = true;
                // The containsKey test comes first because get on an unknown id can return a
                // default block rather than the one asked for.
                for (ResourceLocation b : blocks) ok &= BuiltInRegistries.BLOCK.containsKey(b) && BuiltInRegistries.BLOCK.get(b).asItem() != Items.AIR;
                for (ResourceLocation i : items) ok &= BuiltInRegistries.ITEM.containsKey(i);
                status = ok ? Status.AVAILABLE : Status.INCOMPATIBLE;
            }
        }
        return status;
    }

    public boolean available() {
        return status() == Status.AVAILABLE;
    }

    /** The installed version of this mod's container; empty when the mod is missing. */
    public String version() {
        // The container lookup is repeated on every call, unlike status().
        return ModList.get().getModContainerById(modid).map(mc -> mc.getModInfo().getVersion().toString()).orElse("");
    }

    /** Null when the mod's content is available; otherwise the reason it is not. */
    public @Nullable Component unavailableReason() {
        // The switch covers every Status, so adding a constant without a case here fails to
        // compile.
        return switch (status()) {
            case AVAILABLE -> null;
            case MISSING -> Component.translatable("ui.zalvira.mods." + key + ".missing");
            // The installed version is passed as the translation's argument so the message can
            // name it.
            case INCOMPATIBLE -> Component.translatable("ui.zalvira.mods." + key + ".incompatible", version());
        };
    }

    /** Does this block belong to the mod's own namespace? */
    public boolean is(BlockState state) {
        // Compares the registry namespace with the modid, so any block of the mod matches, listed
        // or not.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals(modid);
    }

    /** Does this house's config ask for the mod's content? */
    public boolean wanted(HouseConfig config) {
        // Only two constants exist; every one other than IRONS is read as the forge flag, so a
        // third mod needs its own case here.
        return this == IRONS ? config.ironsSpells : config.hephaestusForge;
    }

    /** What one block costs in survival: its item, or for the Hephaestus Forge tier 1 a smithing table and
     *  mundabitur dust. A block without an item costs nothing. */
    public static List<ItemStack> materials(BlockState state) {
        if (state.isAir()) return List.of();
        ResourceLocation block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String id = block.toString();
        // The forge costs a smithing table plus dust rather than its own item; with no dust
        // registered it costs nothing at all.
        if (id.equals("forbidden_arcanus:hephaestus_forge_tier_1")) {
            Item dust = BuiltInRegistries.ITEM.get(ResourceLocation.parse("forbidden_arcanus:mundabitur_dust"));
            return dust == Items.AIR ? List.of() : List.of(new ItemStack(Items.SMITHING_TABLE), new ItemStack(dust));
        }
        // Only the LEFT half is skipped, so a two-block table is counted exactly once; a state
        // without CHEST_TYPE is counted normally.
        if (id.equals("irons_spellbooks:inscription_table") && state.hasProperty(BlockStateProperties.CHEST_TYPE)
                && state.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.LEFT) {
            // the table is two blocks; only the other half is counted
            return List.of();
        }
        // Blocks with no item, such as technical blocks, give an empty list rather than an air
        // stack.
        Item item = state.getBlock().asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }
}
