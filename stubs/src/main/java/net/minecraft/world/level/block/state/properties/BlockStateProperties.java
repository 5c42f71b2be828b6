// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** The shared state properties; the block table names them by field name in lower case. */
public final class BlockStateProperties {
    /**
     * Only a subset of the game's shared state properties is declared here.
     */
    private BlockStateProperties() {}
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.values());
    /**
     * Values run north, south, west, east here, in Direction order; the game builds this property
     * from the horizontal plane, listed north, east, south, west, so getPossibleValues returns
     * them in another order there.
     */
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final DirectionProperty FACING_HOPPER = DirectionProperty.create("facing", Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final DirectionProperty VERTICAL_DIRECTION = DirectionProperty.create("vertical_direction", Direction.UP, Direction.DOWN);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS = EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
    public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);
    public static final EnumProperty<BellAttachType> BELL_ATTACHMENT = EnumProperty.create("attachment", BellAttachType.class);
    public static final EnumProperty<RailShape> RAIL_SHAPE = EnumProperty.create("shape", RailShape.class);
    public static final EnumProperty<RailShape> RAIL_SHAPE_STRAIGHT = EnumProperty.create("shape", RailShape.class, RailShape.NORTH_SOUTH, RailShape.EAST_WEST,
            RailShape.ASCENDING_EAST, RailShape.ASCENDING_WEST, RailShape.ASCENDING_NORTH, RailShape.ASCENDING_SOUTH);
    public static final EnumProperty<BambooLeaves> BAMBOO_LEAVES = EnumProperty.create("leaves", BambooLeaves.class);
    public static final EnumProperty<DripstoneThickness> DRIPSTONE_THICKNESS = EnumProperty.create("thickness", DripstoneThickness.class);
    public static final EnumProperty<WallSide> NORTH_WALL = EnumProperty.create("north", WallSide.class);
    public static final EnumProperty<WallSide> EAST_WALL = EnumProperty.create("east", WallSide.class);
    public static final EnumProperty<WallSide> SOUTH_WALL = EnumProperty.create("south", WallSide.class);
    public static final EnumProperty<WallSide> WEST_WALL = EnumProperty.create("west", WallSide.class);
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged"), OPEN = BooleanProperty.create("open"),
            POWERED = BooleanProperty.create("powered"), LIT = BooleanProperty.create("lit"), OCCUPIED = BooleanProperty.create("occupied"),
            HANGING = BooleanProperty.create("hanging"), PERSISTENT = BooleanProperty.create("persistent"), IN_WALL = BooleanProperty.create("in_wall"),
            SNOWY = BooleanProperty.create("snowy"), HAS_BOOK = BooleanProperty.create("has_book"), BERRIES = BooleanProperty.create("berries"),
            SIGNAL_FIRE = BooleanProperty.create("signal_fire"), ATTACHED = BooleanProperty.create("attached"), ENABLED = BooleanProperty.create("enabled"),
            UP = BooleanProperty.create("up"), DOWN = BooleanProperty.create("down"), NORTH = BooleanProperty.create("north"),
            EAST = BooleanProperty.create("east"), SOUTH = BooleanProperty.create("south"), WEST = BooleanProperty.create("west"),
            BOTTOM = BooleanProperty.create("bottom"), DRAG = BooleanProperty.create("drag"), TRIGGERED = BooleanProperty.create("triggered"), CRACKED = BooleanProperty.create("cracked");
    public static final IntegerProperty AGE_1 = IntegerProperty.create("age", 0, 1), AGE_2 = IntegerProperty.create("age", 0, 2),
            AGE_3 = IntegerProperty.create("age", 0, 3), AGE_4 = IntegerProperty.create("age", 0, 4), AGE_5 = IntegerProperty.create("age", 0, 5), AGE_7 = IntegerProperty.create("age", 0, 7),
            AGE_15 = IntegerProperty.create("age", 0, 15), AGE_25 = IntegerProperty.create("age", 0, 25),
            LEVEL = IntegerProperty.create("level", 0, 15), LEVEL_CAULDRON = IntegerProperty.create("level", 1, 3),
            LEVEL_COMPOSTER = IntegerProperty.create("level", 0, 8), LEVEL_HONEY = IntegerProperty.create("honey_level", 0, 5),
            MOISTURE = IntegerProperty.create("moisture", 0, 7), LAYERS = IntegerProperty.create("layers", 1, 8),
            CANDLES = IntegerProperty.create("candles", 1, 4), ROTATION_16 = IntegerProperty.create("rotation", 0, 15),
            DISTANCE = IntegerProperty.create("distance", 1, 7), STAGE = IntegerProperty.create("stage", 0, 1),
            PICKLES = IntegerProperty.create("pickles", 1, 4), BITES = IntegerProperty.create("bites", 0, 6),
            FLOWER_AMOUNT = IntegerProperty.create("flower_amount", 1, 4), POWER = IntegerProperty.create("power", 0, 15),
            NOTE = IntegerProperty.create("note", 0, 24), HATCH = IntegerProperty.create("hatch", 0, 2), EGGS = IntegerProperty.create("eggs", 1, 4);
}
