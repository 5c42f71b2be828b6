// Stand-in of the game for running the mod here.
package net.minecraft.server.packs.resources;

/** Something the server runs again whenever its data resources are (re)loaded. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
