// Stand-in of the game for running the mod here: memory a BufferBuilder writes into; keeps its capacity.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    public int capacity() { return capacity; }

    @Override public void close() {}
}
