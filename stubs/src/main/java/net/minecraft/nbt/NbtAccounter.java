// Stand-in of the game for running the mod here.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota; private long used; private final int maxDepth; private int depth;
    private NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }
    /**
     * Throws a plain RuntimeException, where the game throws NbtAccounterException, a subclass of
     * it.
     */
    void account(long bytes) { used += bytes; if (used > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota); }
    void push() { if (++depth > maxDepth) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + maxDepth); }
    void pop() { depth--; }
}
