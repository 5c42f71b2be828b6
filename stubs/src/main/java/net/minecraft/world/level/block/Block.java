// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
            UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64, UPDATE_ALL = 3, UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    /**
     * Booleans not set in the properties default to false here, while the game's own default is
     * the block's first state, where booleans are true, until the block registers another; other
     * properties take their first possible value, as in the game.
     */
    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
        b.add(properties.stateProperties.keySet().toArray(new Property<?>[0]));
        createBlockStateDefinition(b);
        stateDefinition = b.create();
        Map<Property<?>, Comparable<?>> v = new LinkedHashMap<>();
        for (Property<?> p : stateDefinition.getProperties())
            v.put(p, properties.stateProperties.getOrDefault(p, p.getValueClass() == Boolean.class ? Boolean.FALSE : p.getPossibleValues().get(0)));
        defaultState = stateDefinition.state(v);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState s) { defaultState = s; }
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    @Override public Item asItem() { Item i = Item.BY_BLOCK.get(this); return i == null ? Items.AIR : i; }
    public SoundType getSoundType(BlockState s) { return properties.soundType; }
    public net.minecraft.network.chat.MutableComponent getName() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
    public boolean hasDynamicShape() { return properties.dynamicShape; }
    public String getDescriptionId() { var id = BuiltInRegistries.BLOCK.getKey(this); return "block." + id.getNamespace() + "." + id.getPath(); }

    public FluidState getFluidState(BlockState s) {
        if (properties.fluid != null) return properties.fluid.defaultFluidState();
        return s.hasProperty(BlockStateProperties.WATERLOGGED) && s.getValue(BlockStateProperties.WATERLOGGED)
                ? net.minecraft.world.level.material.Fluids.WATER.defaultFluidState() : FluidState.EMPTY;
    }
    public RenderShape getRenderShape(BlockState s) { return properties.air ? RenderShape.INVISIBLE : properties.animated ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.MODEL; }
    /**
     * Collision here is a full cube, or a box of the set height, rather than the block's own
     * shape.
     */
    public VoxelShape getCollisionShape(BlockState s) {
        if (!properties.hasCollision) return Shapes.empty();
        return properties.height >= 0 ? Shapes.box(0, 0, 0, 1, properties.height, 1) : Shapes.block();
    }
    public boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) { return true; }

    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    /** Called by the level after the state at pos was replaced; drops the block entity when the block changes. */
    protected void onRemove(BlockState s, Level level, BlockPos pos, BlockState now, boolean movedByPiston) {
        if (s.hasBlockEntity() && !s.is(now.getBlock())) level.removeBlockEntity(pos);
    }
    public final InteractionResult useWithoutItemOn(BlockState s, Level level, BlockPos pos, Player player, BlockHitResult hit) { return useWithoutItem(s, level, pos, player, hit); }
    public final void onRemoveFromLevel(BlockState s, Level level, BlockPos pos, BlockState now) { onRemove(s, level, pos, now, false); }

    /** Spawns the stack as an item entity at the centre of pos. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    /** What breaking the block drops: its item, unless it has no loot. */
    public static List<ItemStack> getDrops(BlockState s, ServerLevel level, BlockPos pos, BlockEntity be) {
        Item i = s.getBlock().asItem();
        return s.getBlock().properties.noLootTable || i == Items.AIR ? List.of() : List.of(new ItemStack(i));
    }

    /**
     * The breaking entity and tool are ignored here, unlike the game's loot roll.
     */
    public static List<ItemStack> getDrops(BlockState s, ServerLevel level, BlockPos pos, BlockEntity be, net.minecraft.world.entity.Entity by, ItemStack tool) { return getDrops(s, level, pos, be); }

    /** Turns the direction-like properties of a state: facings, axes, rotation, connections, rail shapes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState rotate(BlockState s, Rotation r) {
        if (r == Rotation.NONE) return s;
        Map<Property<?>, Comparable<?>> v = new LinkedHashMap<>(s.getValues());
        Map<String, Comparable<?>> sides = new HashMap<>();
        for (var e : s.getValues().entrySet()) {
            Property p = e.getKey(); Object val = e.getValue();
            if (val instanceof Direction d) v.put(p, r.rotate(d));
            else if (val instanceof Direction.Axis a && a != Direction.Axis.Y && r != Rotation.CLOCKWISE_180) v.put(p, a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            else if (p == BlockStateProperties.ROTATION_16) v.put(p, r.rotate((Integer) val, 16));
            else if (val instanceof RailShape rs) v.put(p, railShape(p, rs, d -> r.rotate(d)));
            else if (Direction.byName(p.getName()) != null && Direction.byName(p.getName()).getAxis() != Direction.Axis.Y) sides.put(r.rotate(Direction.byName(p.getName())).getName(), (Comparable<?>) val);
        }
        for (var p : s.getProperties()) if (sides.containsKey(p.getName())) v.put(p, sides.get(p.getName()));
        return stateDefinition.state(v);
    }

    /** Reflects a state: facings and connections are mirrored, and left and right swap. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState mirror(BlockState s, Mirror m) {
        if (m == Mirror.NONE) return s;
        Map<Property<?>, Comparable<?>> v = new LinkedHashMap<>(s.getValues());
        Map<String, Comparable<?>> sides = new HashMap<>();
        for (var e : s.getValues().entrySet()) {
            Property p = e.getKey(); Object val = e.getValue();
            if (val instanceof Direction d) v.put(p, m.mirror(d));
            else if (p == BlockStateProperties.ROTATION_16) v.put(p, m.mirror((Integer) val, 16));
            else if (val instanceof RailShape rs) v.put(p, railShape(p, rs, m::mirror));
            else if (val instanceof Enum<?> en && (en.name().contains("LEFT") || en.name().contains("RIGHT"))) {
                String n = en.name();
                String sw = n.contains("LEFT") ? n.replace("LEFT", "RIGHT") : n.replace("RIGHT", "LEFT");
                v.put(p, Enum.valueOf(((Enum) val).getDeclaringClass(), sw));
            } else if (Direction.byName(p.getName()) != null && Direction.byName(p.getName()).getAxis() != Direction.Axis.Y) sides.put(m.mirror(Direction.byName(p.getName())).getName(), (Comparable<?>) val);
        }
        for (var p : s.getProperties()) if (sides.containsKey(p.getName())) v.put(p, sides.get(p.getName()));
        return stateDefinition.state(v);
    }

    private static Comparable<?> railShape(Property<RailShape> p, RailShape rs, java.util.function.UnaryOperator<Direction> f) {
        String n = rs.getSerializedName();
        String want;
        if (n.startsWith("ascending_")) want = "ascending_" + f.apply(Direction.byName(n.substring(10))).getName();
        else {
            String[] d = n.split("_");
            Direction a = f.apply(Direction.byName(d[0])), b = f.apply(Direction.byName(d[1]));
            want = a.getName() + "_" + b.getName();
            if (p.getValue(want).isEmpty()) want = b.getName() + "_" + a.getName();
        }
        return p.getValue(want).orElse(rs);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
