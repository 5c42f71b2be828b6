package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

/**
 * Finds a legal footprint when the chosen one is not.
 */
public final class Positioning {
    private Positioning() {}

    /** A footprint: where it stands, how it faces, how far and which way it was moved */
    public record Spot(BlockPos origin, Rotation rotation, ValidationResult result,
                       int moved, @Nullable Direction direction) {}

    /** Fitting probes: same angle, nudged 3 and 6 blocks along each axis */
    private static final int[][] MOVES = {
            {3, 0}, {-3, 0}, {0, 3}, {0, -3},
            {6, 0}, {-6, 0}, {0, 6}, {0, -6},
    };

    /** A footprint that stands, trying the chosen angle on the nearby sites first and then the other angles against the target. Null means none of these fits. */
    @Nullable
    public static Spot near(Level level, PlacementRules rules, PrefabStructure s, BlockPos aimed,
                            Rotation chosen, @Nullable BlockPos target, Direction away, int yOffset) {
        // Probes run in table order, so a 3-block move on any axis wins over every 6-block move.
        for (int[] d : MOVES) {
            BlockPos c = Drape.fit(level, s, aimed.offset(d[0], 0, d[1]), chosen, yOffset);
            ValidationResult v = PlacementValidator.validate(level, rules, s, c, chosen);
            if (v.valid()) {
                // Each probe moves along one axis only, so the sign of the non-zero component
                // gives the direction.
                Direction dir = d[0] > 0 ? Direction.EAST : d[0] < 0 ? Direction.WEST
                        : d[1] > 0 ? Direction.SOUTH : Direction.NORTH;
                // Only one component is non-zero, so the sum's absolute value is the distance
                // moved, 3 or 6.
                return new Spot(c, chosen, v, Math.abs(d[0] + d[1]), dir);
            }
        }
        // Without a target no other angle can be aimed, so only the nudged sites are tried.
        if (target == null) return null;
        // Tries the three other rotations clockwise from the chosen one; the loop stops on
        // returning to it.
        for (Rotation r = chosen.getRotated(Rotation.CLOCKWISE_90); r != chosen; r = r.getRotated(Rotation.CLOCKWISE_90)) {
            BlockPos c = Drape.fit(level, s, PlacementMath.originFor(s, r, target, away, yOffset), r, yOffset);
            ValidationResult v = PlacementValidator.validate(level, rules, s, c, r);
            // Re-aimed sites are not nudged, so moved is 0 and there is no direction.
            if (v.valid()) return new Spot(c, r, v, 0, null);
        }
        return null;
    }
}
