// Stand-in of the game for running the mod here: the selected resource packs.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    public Collection<String> getSelectedIds() { return List.of("vanilla", "mod_resources"); }
}
