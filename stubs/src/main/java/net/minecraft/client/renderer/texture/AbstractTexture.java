// Stand-in of the game for running the mod here: a GPU texture.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public boolean released;

    @Override public void close() { released = true; }
}
