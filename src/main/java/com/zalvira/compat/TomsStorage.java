package com.zalvira.compat;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

/**
 * Optional support for Tom's Simple Storage: its inventory connector, storage terminal and crafting terminal.
 */
public final class TomsStorage {

    public static final String MODID = "toms_storage";
    public static final String URL = "https://modrinth.com/mod/toms-storage";

    private TomsStorage() {}

    /**
     * Same meanings as MagicMods.Status: not loaded, or loaded but a listed block is absent or has
     * no item.
     */
    public enum Status { AVAILABLE, MISSING, INCOMPATIBLE }

    /** The blocks that mark compatibility: each must resolve to an item. */
    private static final List<ResourceLocation> BLOCKS = List.of(
            ResourceLocation.parse("toms_storage:inventory_connector"),
            ResourceLocation.parse("toms_storage:storage_terminal"),
            ResourceLocation.parse("toms_storage:crafting_terminal"));

    /**
     * Static and filled lazily once; it holds for the life of the game.
     */
    private static @Nullable Status status;

    /** What the mod offers the running modpack, judged once against {@link #BLOCKS} and then cached. */
    public static Status status() {
        if (status == null) {
            if (!ModList.get().isLoaded(MODID)) {
                status = Status.MISSING;
            } else {
                boolean ok = true;
                // containsKey is checked before get so a missing id cannot be judged by the
                // registry's default block.
                for (ResourceLocation b : BLOCKS) ok &= BuiltInRegistries.BLOCK.containsKey(b) && BuiltInRegistries.BLOCK.get(b).asItem() != Items.AIR;
                status = ok ? Status.AVAILABLE : Status.INCOMPATIBLE;
            }
        }
        return status;
    }

    public static boolean available() {
        return status() == Status.AVAILABLE;
    }

    /** The installed version of this mod's container; empty when the mod is missing. */
    public static String version() {
        return ModList.get().getModContainerById(MODID).map(mc -> mc.getModInfo().getVersion().toString()).orElse("");
    }

    /** Null when the mod's content is available; otherwise the reason it is not. */
    public static @Nullable Component unavailableReason() {
        return switch (status()) {
            case AVAILABLE -> null;
            case MISSING -> Component.translatable("ui.zalvira.mods.tss.missing");
            // The version is an argument so the message can say which installed release did not
            // match.
            case INCOMPATIBLE -> Component.translatable("ui.zalvira.mods.tss.incompatible", version());
        };
    }

    /** Is this block the mod's inventory connector? */
    public static boolean isConnector(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The null check guards the registry lookup; the id is compared as a full string, so only
        // this one block matches.
        return id != null && id.toString().equals("toms_storage:inventory_connector");
    }

    /** Does this block belong to the mod's own namespace? */
    public static boolean is(BlockState state) {
        // Any block in the toms_storage namespace matches, not only the three in BLOCKS.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals(MODID);
    }

    /**
     * The block entity's saved "CraftingTable" list. {@code null} when it has no level or the list is empty.
     */
    public static @Nullable ListTag ownItems(BlockEntity be) {
        // Saving needs the level's registry access, so a block entity not yet in a level gives
        // null.
        if (be.getLevel() == null) return null;
        // getList yields an empty list when the key is missing or holds another type, so that case
        // also returns null.
        ListTag grid = be.saveWithoutMetadata(be.getLevel().registryAccess()).getList("CraftingTable", Tag.TAG_COMPOUND);
        return grid.isEmpty() ? null : grid;
    }

}
