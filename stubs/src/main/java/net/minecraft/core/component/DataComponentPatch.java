// Stand-in of the game for running the mod here.
package net.minecraft.core.component;

/** Changes to an item's components; stacks here carry none. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch();
    private DataComponentPatch() {}
    public boolean isEmpty() { return this == EMPTY; }
}
