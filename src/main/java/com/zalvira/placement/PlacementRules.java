package com.zalvira.placement;

/**
 * Terrain rules for automatic placement. These decide *whether* a structure may
 * be built on a column.
 */
public interface PlacementRules {
    /** Highest a terrain column's surface may be above the plot's ground level. */
    int maxRise();

    /** Deepest a terrain column's surface may fall below the ground level. */
    int maxDrop();

    /** Tolerated fraction of submerged columns under the footprint. */
    default double waterTolerance() { return 0.08D; }

    /** Immutable rules value. */
    record Simple(int maxRise, int maxDrop, double waterTolerance) implements PlacementRules {}
}
