// Stand-in of the game for running the mod here.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Generated structures by chunk: starts by chunk key and references from chunks to them. */
public class StructureManager {
    private final Map<Long, Map<Structure, StructureStart>> starts = new HashMap<>();
    private final Map<Long, Map<Structure, LongSet>> refs = new HashMap<>();

    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        return refs.getOrDefault(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), Map.of());
    }
    public void fillStartsForStructure(Structure s, LongSet chunks, Consumer<StructureStart> out) {
        for (long c : chunks) { StructureStart st = starts.getOrDefault(c, Map.of()).get(s); if (st != null) out.accept(st); }
    }
}
