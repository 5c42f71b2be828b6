// Stand-in of the game for running the mod here.
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    protected StructurePiece(BoundingBox box) { boundingBox = box; }
    public BoundingBox getBoundingBox() { return boundingBox; }
}
