/*
 * Defines the five shipped houses as constants and looks them up by id. Each constant passes, in
 * order, the id that names its translation keys and style, the structure name resolved in the
 * mod's namespace, the maxRise and maxDrop values, and the room suffixes shown as room labels.
 * byId searches only ALL, so a house left out of ALL cannot be found by id.
 */
package com.zalvira.prefab;

import java.util.List;
import java.util.Optional;

/**
 * The shipped character houses.
 */
public final class PrefabHouses {
    private PrefabHouses() {}

    /**
     * Here the id and the structure name match; the other houses use a structure name different
     * from their id, so their translation keys and structure ids differ.
     */
    public static final PrefabHouse MEDIEVAL_MANOR = new PrefabHouse(
            "medieval_manor",
            "medieval_manor",
            6, 6,
            List.of("entrance_hall", "living_room", "dining_room", "kitchen", "workshop",
                    "magic_room", "study", "bedrooms", "storage_vault", "mine", "balcony", "basement"));

    public static final PrefabHouse RANGER_LODGE = new PrefabHouse(
            "ranger_lodge",
            "forest_ranger_lodge",
            6, 6,
            List.of("great_hall", "fireplace", "kitchen", "dining_area", "workshop", "trophy_room",
                    "bedroom", "loft", "storage_room", "rune_cellar", "mine"));

    /**
     * Of the five houses, only this one has a maxRise different from its maxDrop: 18 against 8.
     */
    public static final PrefabHouse MOUNTAIN_KEEP = new PrefabHouse(
            "mountain_keep",
            "mountain_adventurers_keep",
            18, 8,
            List.of("entrance_hall", "armory", "workshop", "kitchen", "bedroom",
                    "treasure_room", "magic_tower", "storage_hall", "mine_gate", "deep_mine",
                    "terraces"));

    public static final PrefabHouse VILLAGE_HOMESTEAD = new PrefabHouse(
            "village_homestead",
            "rustic_village_homestead",
            4, 5,
            List.of("kitchen", "dining_room", "living_room", "bedroom", "magic_room",
                    "storage_barn", "workshop", "pantry", "attic", "root_cellar", "mine"));

    public static final PrefabHouse ALCHEMIST_HOUSE = new PrefabHouse(
            "alchemist_house",
            "dark_alchemist_house",
            6, 6,
            List.of("entrance_hall", "living_area", "kitchen", "library", "alchemy_lab",
                    "magic_hall", "tower_bedroom", "storage_room", "secret_vault", "basement", "mine"));

    /** Iteration order is the order they are listed. */
    public static final List<PrefabHouse> ALL = List.of(
            MEDIEVAL_MANOR, RANGER_LODGE, MOUNTAIN_KEEP, VILLAGE_HOMESTEAD, ALCHEMIST_HOUSE
    );

    /**
     * Returns the first house in ALL whose id equals the argument, or an empty Optional when none
     * does.
     */
    public static Optional<PrefabHouse> byId(String id) {
        return ALL.stream().filter(p -> p.id().equals(id)).findFirst();
    }
}
