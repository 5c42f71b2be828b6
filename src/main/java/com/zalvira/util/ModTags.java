package com.zalvira.util;

import com.zalvira.ZalviRa;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** The mod's block tags, filled from data/zalvira/tags/block. */
public final class ModTags {
    private ModTags() {}

    /** Block entities that come with the land, such as bee nests, and do not block a build. */
    public static final TagKey<Block> NATURAL_BLOCK_ENTITIES = block("natural_block_entities");
    /** Blocks only players place; a build will not clear them. */
    public static final TagKey<Block> PROTECTED_BUILDS = block("protected_builds");
    /** Natural ground the terrain blender may reshape. */
    public static final TagKey<Block> BLEND_GROUND = block("blend_ground");

    private static TagKey<Block> block(String name) {
        return TagKey.create(Registries.BLOCK, ZalviRa.id(name));
    }
}
