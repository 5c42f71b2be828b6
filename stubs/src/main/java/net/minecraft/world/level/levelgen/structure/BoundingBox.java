// Stand-in of the game for running the mod here.
package net.minecraft.world.level.levelgen.structure;

import java.util.Iterator;
import java.util.Optional;
import net.minecraft.core.BlockPos;

/** An inclusive box of block positions. */
public class BoundingBox {
    /**
     * Fields are final here, so a box never changes after it is built; the game's BoundingBox has
     * methods such as encapsulate and move that change it in place.
     */
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX); this.minY = Math.min(minY, maxY); this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX); this.maxY = Math.max(minY, maxY); this.maxZ = Math.max(minZ, maxZ);
    }
    public BoundingBox(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()); }

    public static BoundingBox fromCorners(BlockPos a, BlockPos b) { return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }
    public static Optional<BoundingBox> encapsulatingPositions(Iterable<BlockPos> ps) {
        BoundingBox box = null;
        for (BlockPos p : ps) box = box == null ? new BoundingBox(p) : box.encapsulate(p);
        return Optional.ofNullable(box);
    }
    public static Optional<BoundingBox> encapsulatingBoxes(Iterable<BoundingBox> bs) {
        Iterator<BoundingBox> it = bs.iterator();
        if (!it.hasNext()) return Optional.empty();
        BoundingBox box = it.next();
        while (it.hasNext()) { BoundingBox o = it.next(); box = new BoundingBox(Math.min(box.minX, o.minX), Math.min(box.minY, o.minY), Math.min(box.minZ, o.minZ), Math.max(box.maxX, o.maxX), Math.max(box.maxY, o.maxY), Math.max(box.maxZ, o.maxZ)); }
        return Optional.of(box);
    }
    private BoundingBox encapsulate(BlockPos p) {
        return new BoundingBox(Math.min(minX, p.getX()), Math.min(minY, p.getY()), Math.min(minZ, p.getZ()), Math.max(maxX, p.getX()), Math.max(maxY, p.getY()), Math.max(maxZ, p.getZ()));
    }

    public int minX() { return minX; } public int minY() { return minY; } public int minZ() { return minZ; }
    public int maxX() { return maxX; } public int maxY() { return maxY; } public int maxZ() { return maxZ; }
    public int getXSpan() { return maxX - minX + 1; }
    public int getYSpan() { return maxY - minY + 1; }
    public int getZSpan() { return maxZ - minZ + 1; }
    public BlockPos getCenter() { return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2); }
    public boolean isInside(int x, int y, int z) { return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ; }
    public boolean isInside(BlockPos p) { return isInside(p.getX(), p.getY(), p.getZ()); }
    public boolean intersects(BoundingBox o) { return maxX >= o.minX && minX <= o.maxX && maxY >= o.minY && minY <= o.maxY && maxZ >= o.minZ && minZ <= o.maxZ; }
    public boolean intersects(int x1, int z1, int x2, int z2) { return maxX >= x1 && minX <= x2 && maxZ >= z1 && minZ <= z2; }
    public BoundingBox inflatedBy(int n) { return new BoundingBox(minX - n, minY - n, minZ - n, maxX + n, maxY + n, maxZ + n); }
    public BoundingBox moved(int dx, int dy, int dz) { return new BoundingBox(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    @Override public boolean equals(Object o) { return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ; }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "BoundingBox{minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "}"; }
}
