// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a file inside the mod, whether or not it exists. */
    Path findResource(String... path);
}
