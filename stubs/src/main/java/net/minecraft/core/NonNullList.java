// Stand-in of the game for running the mod here.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E fill;
    private NonNullList(List<E> list, E fill) { this.list = list; this.fill = fill; }
    /**
     * Unlike the game's, this list accepts a null fill and can grow or shrink.
     */
    public static <E> NonNullList<E> withSize(int n, E fill) { return new NonNullList<>(new ArrayList<>(Collections.nCopies(n, fill)), fill); }
    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }
    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E e) { if (e == null) throw new NullPointerException(); return list.set(i, e); }
    @Override public void add(int i, E e) { if (e == null) throw new NullPointerException(); list.add(i, e); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() { if (fill == null) list.clear(); else Collections.fill(list, fill); }
}
