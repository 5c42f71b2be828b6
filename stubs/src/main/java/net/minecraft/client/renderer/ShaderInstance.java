// Stand-in of the game for running the mod here: a shader program; its uniforms keep the values set.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    public final Uniform CHUNK_OFFSET = new Uniform();
    private final String name;

    public ShaderInstance(String name) { this.name = name; }

    public String getName() { return name; }
}
