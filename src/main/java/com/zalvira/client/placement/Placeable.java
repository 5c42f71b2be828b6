package com.zalvira.client.placement;

import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.placement.PlacementRules;
import com.zalvira.placement.PlacementService;
import com.zalvira.prefab.PrefabHouse;
import com.zalvira.structure.PrefabStructure;

import net.minecraft.network.chat.Component;

/**
 * What the placement preview places: a catalogue house, or a generated one with its design. The
 * id, name and rules match what the server uses for the same request.
 *
 * @param id     the house id sent to the server; for a design, its style key
 * @param design the encoded design, empty for a catalogue house
 */
public record Placeable(String id, String design, Component name, int accent, PlacementRules rules,
                        PrefabStructure structure) {

    public static Placeable of(PrefabHouse house, PrefabStructure structure) {
        return new Placeable(house.id(), "", house.name(), house.accentColor(), house, structure);
    }

    public static Placeable of(HouseConfig config, PrefabStructure structure) {
        return new Placeable(config.style.key, config.encode(),
                Component.translatable("prefab.zalvira." + config.style.key + ".name"), config.style.accent,
                PlacementService.rulesFor(config.style), structure);
    }
}
