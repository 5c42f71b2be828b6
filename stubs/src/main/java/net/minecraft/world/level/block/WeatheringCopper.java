// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface WeatheringCopper {
    /** The unweathered block of the same shape: oxidized_cut_copper gives cut_copper. */
    static Block getFirst(Block b) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        String p = id.getPath().replaceFirst("^(exposed|weathered|oxidized)_", "");
        Block first = BuiltInRegistries.BLOCK.get(id.withPath(p.equals("copper") ? "copper_block" : p));
        return first instanceof WeatheringCopper ? first : b;
    }
}
