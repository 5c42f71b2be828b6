// Stand-in of the game for running the mod here: the game renderer's shaders and light map.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance CUTOUT = new ShaderInstance("rendertype_cutout");
    private final LightTexture lightTexture = new LightTexture();

    public static ShaderInstance getRendertypeCutoutShader() { return CUTOUT; }

    public LightTexture lightTexture() { return lightTexture; }
}
