// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla blocks by id, from the block table. */
public final class Blocks {
    private Blocks() {}
    public static final Block AIR = get("air");
    public static final Block CAVE_AIR = get("cave_air");
    public static final Block ANVIL = get("anvil");
    public static final Block BARREL = get("barrel");
    public static final Block BEDROCK = get("bedrock");
    public static final Block BEE_NEST = get("bee_nest");
    public static final Block BOOKSHELF = get("bookshelf");
    public static final Block CHEST = get("chest");
    public static final Block CLAY = get("clay");
    public static final Block COARSE_DIRT = get("coarse_dirt");
    public static final Block COBBLESTONE = get("cobblestone");
    public static final Block COBBLESTONE_STAIRS = get("cobblestone_stairs");
    public static final Block DIRT = get("dirt");
    public static final Block DIRT_PATH = get("dirt_path");
    public static final Block ENCHANTING_TABLE = get("enchanting_table");
    public static final Block FARMLAND = get("farmland");
    public static final Block FERN = get("fern");
    public static final Block GRASS_BLOCK = get("grass_block");
    public static final Block GRAVEL = get("gravel");
    public static final Block GRINDSTONE = get("grindstone");
    public static final Block ICE = get("ice");
    public static final Block IRON_BARS = get("iron_bars");
    public static final Block LANTERN = get("lantern");
    public static final Block LARGE_FERN = get("large_fern");
    public static final Block LAVA = get("lava");
    public static final Block MOSS_BLOCK = get("moss_block");
    public static final Block MUD = get("mud");
    public static final Block MUSHROOM_STEM = get("mushroom_stem");
    public static final Block MYCELIUM = get("mycelium");
    public static final Block OAK_LOG = get("oak_log");
    public static final Block OAK_PLANKS = get("oak_planks");
    public static final Block PODZOL = get("podzol");
    public static final Block RED_SAND = get("red_sand");
    public static final Block RED_SANDSTONE = get("red_sandstone");
    public static final Block SAND = get("sand");
    public static final Block SANDSTONE = get("sandstone");
    public static final Block SHORT_GRASS = get("short_grass");
    public static final Block SNOW = get("snow");
    public static final Block SNOW_BLOCK = get("snow_block");
    public static final Block SPRUCE_PLANKS = get("spruce_planks");
    public static final Block SPRUCE_STAIRS = get("spruce_stairs");
    public static final Block STONE = get("stone");
    public static final Block TALL_GRASS = get("tall_grass");
    public static final Block TERRACOTTA = get("terracotta");
    public static final Block WATER = get("water");

    /**
     * Unlike the game, where this class creates and registers each block, blocks are looked up in
     * an already filled registry; an id that comes back null or as air fails class initialisation.
     */
    private static Block get(String id) {
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(id));
        if (b == null || !id.equals("air") && BuiltInRegistries.BLOCK.getKey(b).getPath().equals("air")) throw new IllegalStateException("Block table lacks " + id);
        return b;
    }
}
