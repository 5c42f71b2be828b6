// Stand-in of the game for running the mod here.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public final class StructureStart {
    private final Structure structure;
    private final List<StructurePiece> pieces;
    public StructureStart(Structure structure, List<StructurePiece> pieces) { this.structure = structure; this.pieces = pieces; }
    public Structure getStructure() { return structure; }
    public boolean isValid() { return !pieces.isEmpty(); }
    public List<StructurePiece> getPieces() { return pieces; }
}
