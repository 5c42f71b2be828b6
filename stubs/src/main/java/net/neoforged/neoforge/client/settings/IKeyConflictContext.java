// Stand-in of the loader (NeoForge) for running the mod here: when a key mapping is active.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
