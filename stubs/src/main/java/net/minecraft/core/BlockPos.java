// Stand-in of the game for running the mod here.
package net.minecraft.core;

import java.util.Iterator;
import net.minecraft.world.level.block.Rotation;

public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    protected int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos offset(BlockPos o) { return offset(o.getX(), o.getY(), o.getZ()); }
    public BlockPos subtract(BlockPos o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return offset(0, 0, -1); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos west() { return offset(-1, 0, 0); }
    public BlockPos east() { return offset(1, 0, 0); }
    public BlockPos atY(int ny) { return new BlockPos(x, ny, z); }
    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(x, y, z); }

    public BlockPos rotate(Rotation r) {
        return switch (r) {
            case NONE -> this;
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
        };
    }

    public int distManhattan(BlockPos o) { return Math.abs(o.getX() - x) + Math.abs(o.getY() - y) + Math.abs(o.getZ() - z); }
    public double distSqr(BlockPos o) { double dx = o.getX() - x, dy = o.getY() - y, dz = o.getZ() - z; return dx * dx + dy * dy + dz * dz; }
    public net.minecraft.world.phys.Vec3 getCenter() { return new net.minecraft.world.phys.Vec3(x + 0.5, y + 0.5, z + 0.5); }

    private static final int XZ_BITS = 26, Y_BITS = 12;
    public static long asLong(int x, int y, int z) {
        return ((long) x & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS) | ((long) z & ((1L << XZ_BITS) - 1)) << Y_BITS | ((long) y & ((1L << Y_BITS) - 1));
    }
    public long asLong() { return asLong(x, y, z); }
    public static BlockPos of(long v) {
        return new BlockPos((int) (v << (64 - XZ_BITS - XZ_BITS - Y_BITS) >> (64 - XZ_BITS)),
                (int) (v << (64 - Y_BITS) >> (64 - Y_BITS)), (int) (v << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS)));
    }

    /** Every position in the box; one mutable position is handed out and moved on, as in the game. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }
    public static java.util.stream.Stream<BlockPos> betweenClosedStream(int x1, int y1, int z1, int x2, int y2, int z2) {
        return java.util.stream.StreamSupport.stream(betweenClosed(x1, y1, z1, x2, y2, z2).spliterator(), false);
    }
    public static Iterable<BlockPos> betweenClosed(int x1, int y1, int z1, int x2, int y2, int z2) {
        return () -> new Iterator<>() {
            final MutableBlockPos m = new MutableBlockPos();
            final int w = x2 - x1 + 1, h = y2 - y1 + 1; final long total = (long) w * h * (z2 - z1 + 1); long i;
            public boolean hasNext() { return i < total; }
            // Calling next() past the end keeps moving the position on, where the game's iterator
            // throws NoSuchElementException.
            public BlockPos next() { long k = i++; return m.set(x1 + (int) (k % w), y1 + (int) (k / w % h), z1 + (int) (k / ((long) w * h))); }
        };
    }

    @Override public boolean equals(Object o) { return o instanceof BlockPos p && p.getX() == x && p.getY() == y && p.getZ() == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(BlockPos o) { return y != o.getY() ? Integer.compare(y, o.getY()) : z != o.getZ() ? Integer.compare(z, o.getZ()) : Integer.compare(x, o.getX()); }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
    public String toShortString() { return x + ", " + y + ", " + z; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos set(int nx, int ny, int nz) { x = nx; y = ny; z = nz; return this; }
        public MutableBlockPos set(long packed) { return set(BlockPos.of(packed)); }
        public MutableBlockPos set(BlockPos p) { return set(p.getX(), p.getY(), p.getZ()); }
        public MutableBlockPos setWithOffset(BlockPos p, int dx, int dy, int dz) { return set(p.getX() + dx, p.getY() + dy, p.getZ() + dz); }
        public MutableBlockPos setWithOffset(BlockPos p, Direction d) { return setWithOffset(p, d.getStepX(), d.getStepY(), d.getStepZ()); }
        public MutableBlockPos move(Direction d) { return move(d.getStepX(), d.getStepY(), d.getStepZ()); }
        public MutableBlockPos move(Direction d, int n) { return move(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(x + dx, y + dy, z + dz); }
        public MutableBlockPos setY(int ny) { y = ny; return this; }
        @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
        @Override public BlockPos atY(int ny) { return new BlockPos(x, ny, z); }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
