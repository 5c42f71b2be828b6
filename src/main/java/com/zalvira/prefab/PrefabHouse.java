package com.zalvira.prefab;

import com.zalvira.ZalviRa;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.placement.PlacementRules;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A prefab house definition.
 * <p>
 * Descriptive text comes from translation keys ({@code prefab.zalvira.<id>.*}); the
 * structure is referenced by a resource id.
 */
public record PrefabHouse(String id, String structureName, int maxRise, int maxDrop,
                          List<String> roomKeys) implements PlacementRules {

    /** The structure, as a resource location in the mod's namespace. */
    public ResourceLocation structureId() {
        // structureName can differ from id, as with ranger_lodge, which loads forest_ranger_lodge.
        return ZalviRa.id(structureName);
    }

    /** The accent colour of the style with this house's id. */
    public int accentColor() {
        // The house id must also be a StyleId key, since the accent colour is looked up by it.
        return StyleId.byKey(id).accent;
    }

    private String key(String suffix) {
        // For example, id medieval_manor with suffix "name" gives
        // prefab.zalvira.medieval_manor.name.
        return "prefab.zalvira." + id + "." + suffix;
    }

    public Component name() { return Component.translatable(key("name")); }
    public Component shortName() { return Component.translatable(key("short")); }
    public Component description() { return Component.translatable(key("description")); }
    public Component style() { return Component.translatable(key("style")); }
    public Component floors() { return Component.translatable(key("floors")); }
    public Component bestFor() { return Component.translatable(key("best_for")); }

    /** Room labels, each translated from a {@code room.zalvira.*} key. */
    public List<Component> rooms() {
        // Room keys are bare suffixes such as kitchen, and the prefix here turns them into
        // room.zalvira.kitchen.
        return roomKeys.stream().<Component>map(r -> Component.translatable("room.zalvira." + r)).toList();
    }
}
