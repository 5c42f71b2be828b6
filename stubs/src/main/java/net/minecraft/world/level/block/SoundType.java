// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Each type holds only a place sound, named block.<name>.place from its key, while the game's
 * types also carry break, step, hit and fall sounds.
 */
public class SoundType {
    /** By lower-case name, as the block table names them. */
    public static final Map<String, SoundType> BY_NAME = new LinkedHashMap<>();
    public static final SoundType STONE = of("stone", 1f), WOOD = of("wood", 1f), GRAVEL = of("gravel", 1f), GRASS = of("grass", 1f),
            METAL = of("metal", 1.5f), GLASS = of("glass", 1f), WOOL = of("wool", 1f), SAND = of("sand", 1f), SNOW = of("snow", 1f),
            LADDER = of("ladder", 1f), ANVIL = of("anvil", 1f), CHAIN = of("chain", 1f), LANTERN = of("lantern", 1f),
            COPPER = of("copper", 1f), NETHERITE_BLOCK = of("netherite_block", 1f), CROP = of("crop", 1f),
            BAMBOO_WOOD = of("bamboo_wood", 1f), CHERRY_WOOD = of("cherry_wood", 1f), NETHER_WOOD = of("nether_wood", 1f),
            NETHER_BRICKS = of("nether_bricks", 1f), DEEPSLATE = of("deepslate", 1f), MUD_BRICKS = of("mud_bricks", 1f),
            MUD = of("mud", 1f), MOSS = of("moss", 1f), AMETHYST = of("amethyst", 1f), CALCITE = of("calcite", 1f), TUFF = of("tuff", 1f),
            CANDLE = of("candle", 1f), SCAFFOLDING = of("scaffolding", 1f), ROOTED_DIRT = of("rooted_dirt", 1f), AZALEA = of("azalea", 1f),
            VINE = of("vine", 1f), SHROOMLIGHT = of("shroomlight", 1f), DECORATED_POT = of("decorated_pot", 1f), FUNGUS = of("fungus", 1f),
            NYLIUM = of("nylium", 1f), ROOTS = of("roots", 1f), WET_GRASS = of("wet_grass", 1f), LILY_PAD = of("lily_pad", 1f),
            CHISELED_BOOKSHELF = of("chiseled_bookshelf", 1f), SWEET_BERRY_BUSH = of("sweet_berry_bush", 1f),
            CAVE_VINES = of("cave_vines", 1f), HANGING_ROOTS = of("hanging_roots", 1f), POINTED_DRIPSTONE = of("pointed_dripstone", 1f),
            DRIPSTONE_BLOCK = of("dripstone_block", 1f), FROGLIGHT = of("froglight", 1f), PACKED_MUD = of("packed_mud", 1f),
            SPORE_BLOSSOM = of("spore_blossom", 1f), FLOWERING_AZALEA = of("flowering_azalea", 1f), BIG_DRIPLEAF = of("big_dripleaf", 1f),
            SMALL_DRIPLEAF = of("small_dripleaf", 1f), PINK_PETALS = of("pink_petals", 1f), GLOW_LICHEN = of("glow_lichen", 1f),
            NETHER_SPROUTS = of("nether_sprouts", 1f), NETHER_WART = of("nether_wart", 1f), BAMBOO = of("bamboo", 1f),
            MANGROVE_ROOTS = of("mangrove_roots", 1f), AMETHYST_CLUSTER = of("amethyst_cluster", 1f),
            GILDED_BLACKSTONE = of("gilded_blackstone", 1f);

    private final float volume, pitch;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, SoundEvent placeSound) { this.volume = volume; this.pitch = pitch; this.placeSound = placeSound; }

    /**
     * Filling BY_NAME here has no counterpart in the game's SoundType, which keeps no lookup by
     * name.
     */
    private static SoundType of(String name, float pitch) {
        SoundType t = new SoundType(1f, pitch, SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + ".place")));
        BY_NAME.put(name, t);
        return t;
    }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getPlaceSound() { return placeSound; }
}
