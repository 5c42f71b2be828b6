/*
 * Holds nine site preparation settings for a build and converts them to and from a flat int array
 * in declaration order.
 */
package com.zalvira.gen;

/** Site preparation settings for a build, packable to and from an int array. */
public record Site(
        int apron,
        int apronDrop,
        int edgeWall,
        int blend,
        int gardenRaise,
        int gardenCut,
        int apronRaise,
        int apronCut,
        int walls
) {
    public static final int LEVEL = 0, RISE = 1, FOLLOW = 2;
    public static final Site DEFAULT = new Site(0, 0, 0, 6, 5, 5, 6, 6, 2);

    public int[] pack() { return new int[] { apron, apronDrop, edgeWall, blend, gardenRaise, gardenCut, apronRaise, apronCut, walls }; }

    public static Site unpack(int[] a) {
        // An array whose length is not exactly nine yields DEFAULT. Otherwise values map in the
        // order pack writes them, so unpack(pack()) gives back an equal record.
        return a.length != 9 ? DEFAULT
                : new Site(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8]);
    }
}
