// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    private final int min, max;
    private IntegerProperty(String name, int min, int max, List<Integer> values) { super(name, Integer.class, values); this.min = min; this.max = max; }
    /**
     * No range check here, unlike the game, which rejects a min below 0 or a max not above min;
     * here a max below min yields an empty value list.
     */
    public static IntegerProperty create(String name, int min, int max) {
        List<Integer> v = new ArrayList<>();
        for (int i = min; i <= max; i++) v.add(i);
        return new IntegerProperty(name, min, max, v);
    }
    public int min() { return min; }
    public int max() { return max; }
    @Override public String getName(Integer v) { return v.toString(); }
}
