// Stand-in of the game for running the mod here: the light map; whether it is on is kept.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;
    public boolean on;

    public void turnOnLightLayer() { on = true; }

    public void turnOffLightLayer() { on = false; }
}
