// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block.state;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isIn(tag, block); }
    public boolean isAir() { return block.props().air; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return p.getValueClass().cast(v);
    }
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) { return Optional.ofNullable(values.containsKey(p) ? getValue(p) : null); }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
        Comparable<?> old = values.get(p);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (old.equals(v)) return this;
        if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + block + ", it is not an allowed value");
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        return block.getStateDefinition().state(m);
    }

    public BlockState rotate(Rotation r) { return block.rotate(this, r); }
    public BlockState rotate(net.minecraft.world.level.LevelAccessor level, BlockPos pos, Rotation r) { return block.rotate(this, r); }
    public BlockState mirror(Mirror m) { return block.mirror(this, m); }

    /**
     * Also true for any block whose Properties name a blockEntity, while the game checks only for
     * EntityBlock.
     */
    public boolean hasBlockEntity() { return block instanceof EntityBlock || block.props().blockEntity != null; }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public boolean liquid() { return block.props().fluid != null; }
    public boolean canBeReplaced() { return block.props().replaceable; }
    public int getLightEmission() { return block.props().light.applyAsInt(this); }
    public SoundType getSoundType() { return block.props().soundType; }
    public RenderShape getRenderShape() { return block.getRenderShape(this); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.props().destroyTime; }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this).isFullBlock(); }
    public boolean canOcclude() { return block.props().canOcclude; }
    /**
     * Here canOcclude or a full collision box decides, while the game judges by the size and
     * height of the collision box.
     */
    public boolean isSolid() { return block.props().canOcclude || block.getCollisionShape(this).isFullBlock(); }
    /**
     * Any non-empty collision shape blocks here, while the game uses isSolid and excludes cobweb
     * and bamboo sapling.
     */
    public boolean blocksMotion() { return !block.getCollisionShape(this).isEmpty(); }
    /**
     * Ignores the face: a bottom slab's 0..0.5 box is not full, so even its bottom face fails
     * here, unlike in the game.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }
    /** A per-position seed for random model choice. */
    public long getSeed(BlockPos p) { long l = (p.getX() * 3129871L) ^ p.getZ() * 116129781L ^ p.getY(); return l * l * 42317861L + l * 11L >> 16; }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("Block{").append(BuiltInRegistries.BLOCK.getKey(block)).append('}');
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (var e : values.entrySet()) { if (!first) b.append(','); first = false; b.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue())); }
            b.append(']');
        }
        return b.toString();
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
}
