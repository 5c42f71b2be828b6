// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getVersion();
}
