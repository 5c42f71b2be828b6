// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class VineBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP, NORTH = BlockStateProperties.NORTH, EAST = BlockStateProperties.EAST,
            SOUTH = BlockStateProperties.SOUTH, WEST = BlockStateProperties.WEST;
    public VineBlock(Properties p) { super(p); }

    public static BooleanProperty getPropertyForFace(Direction d) {
        return switch (d) { case UP -> UP; case NORTH -> NORTH; case EAST -> EAST; case SOUTH -> SOUTH; case WEST -> WEST;
            // DOWN throws here, while the game's getPropertyForFace returns null for it.
            default -> throw new IllegalArgumentException("No vine face " + d); };
    }

    /** Each face it shows rests on a full block there, or on a vine with that face above; at least one face. */
    @Override public boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) {
        boolean any = false;
        for (Direction d : new Direction[]{Direction.UP, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            if (!s.getValue(getPropertyForFace(d))) continue;
            any = true;
            BlockPos n = pos.relative(d);
            if (MultifaceBlock.canAttachTo(level, d, n, level.getBlockState(n))) continue;
            BlockState above = level.getBlockState(pos.above());
            // One unsupported face fails the whole vine here, while the game's vine survives as
            // long as any face still holds.
            if (d == Direction.UP || !above.is(this) || !above.getValue(getPropertyForFace(d))) return false;
        }
        return any;
    }
}
