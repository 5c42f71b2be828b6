package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Coordinate math for prefab placement.
 *
 * Templates are authored with +X to the east and south as the front.
 */
public final class PlacementMath {
    private PlacementMath() {}

    /** Rotate an offset vector around the (0,0) pivot. */
    public static BlockPos rotate(int lx, int ly, int lz, Rotation rotation) {
        return StructureTemplate.transform(new BlockPos(lx, ly, lz), Mirror.NONE, rotation, BlockPos.ZERO);
    }

    /** The inverse rotation (90 ↔ 270 swapped, 180 self-inverse). */
    public static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            // Clockwise and counter-clockwise quarter turns undo each other, so toLocal can
            // reverse toWorld.
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
    }

    /** World position of a template-local offset, given the structure's world-space origin. */
    public static BlockPos toWorld(BlockPos anchorMin, Rotation rotation, int lx, int ly, int lz) {
        return anchorMin.offset(rotate(lx, ly, lz, rotation));
    }

    /** Template-local offset of a world position, given the structure's world-space origin. */
    public static BlockPos toLocal(BlockPos anchorMin, Rotation rotation, BlockPos world) {
        BlockPos rel = world.subtract(anchorMin);
        // localOffset satisfies rotate(localOffset) == rel, so invert the rotation.
        return StructureTemplate.transform(rel, Mirror.NONE, inverse(rotation), BlockPos.ZERO);
    }

    /** The horizontal direction a rotated structure's front (local +Z) faces in world space. */
    public static Direction facing(Rotation rotation) {
        // SOUTH is the authored front, so NONE maps to SOUTH and CLOCKWISE_90 to WEST.
        return rotation.rotate(Direction.SOUTH);
    }

    /** Which quarter-turn brings the structure's front to {@code front}. */
    public static Rotation rotationForFacing(Direction front) {
        for (Rotation r : Rotation.values()) {
            if (facing(r) == front) return r;
        }
        // Unreachable for horizontal fronts; UP or DOWN fall back to no rotation.
        return Rotation.NONE;
    }

    /**
     * Rotation in degrees, clockwise as seen from above.
     */
    public static float degrees(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> 90F;
            case CLOCKWISE_180 -> 180F;
            case COUNTERCLOCKWISE_90 -> 270F;
            default -> 0F;
        };
    }

    /** World AABB of a placed structure footprint. */
    public static BoundingBox worldBox(PrefabStructure s, BlockPos anchorMin, Rotation rotation) {
        BlockPos a = toWorld(anchorMin, rotation, 0, 0, 0);
        // Rotation may make this corner smaller than the anchor, so fromCorners orders the two
        // corners.
        BlockPos b = toWorld(anchorMin, rotation, s.sizeX - 1, s.sizeY - 1, s.sizeZ - 1);
        return BoundingBox.fromCorners(a, b);
    }

    /** Absolute y of the structure's "ground" row when placed at {@code anchor}. */
    public static int groundLevel(PrefabStructure s, BlockPos anchor) {
        return anchor.getY() + s.groundY;
    }

    /**
     * The origin that puts the rotated footprint next to {@code targetCenter}, shifted
     * half its extent along {@code away}, with its ground row at
     * {@code targetCenter.y + groundYOffset}.
     */
    public static BlockPos originFor(PrefabStructure s, Rotation rotation, BlockPos targetCenter,
                                     Direction away, int groundYOffset) {
        boolean swapped = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        int rx = swapped ? s.sizeZ : s.sizeX;
        int rz = swapped ? s.sizeX : s.sizeZ;

        // Quarter turns swap the X and Z extents, so the shift along away uses the rotated size on
        // that axis.
        int extent = away.getAxis() == Direction.Axis.X ? rx : rz;
        // Only one of the step values is nonzero for a horizontal direction, so the other
        // coordinate stays at the target.
        int cx = targetCenter.getX() + away.getStepX() * (extent / 2);
        int cz = targetCenter.getZ() + away.getStepZ() * (extent / 2);
        // Integer halves place the center at the lower-middle for even sizes, e.g. rx 6 puts minX
        // three blocks below cx.
        int minX = cx - rx / 2;
        int minZ = cz - rz / 2;

        // rotate() pivots at (0,0), so minimize the rotated footprint's local min corner.
        BlockPos a = rotate(0, 0, 0, rotation);
        BlockPos b = rotate(s.sizeX - 1, 0, s.sizeZ - 1, rotation);
        int mx = Math.min(a.getX(), b.getX());
        int mz = Math.min(a.getZ(), b.getZ());
        // The result is the anchor such that the rotated footprint's min corner lands on (minX,
        // minZ); subtracting the local min undoes the negative offsets rotation produces, e.g. a
        // 5x7 template at CLOCKWISE_90 spans local x -6..0, so mx is -6.
        return new BlockPos(minX - mx, targetCenter.getY() - s.groundY + groundYOffset, minZ - mz);
    }
}
