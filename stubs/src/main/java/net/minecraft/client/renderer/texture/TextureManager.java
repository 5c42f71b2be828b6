// Stand-in of the game for running the mod here: textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * Unknown ids give null here, where the game loads and registers one.
     */
    public AbstractTexture getTexture(ResourceLocation id) { return textures.get(id); }

    public void release(ResourceLocation id) {
        AbstractTexture t = textures.remove(id);
        if (t != null) t.close();
    }
}
