// Stand-in of the game for running the mod here.
package net.minecraft.world.level.block.state;

import java.util.*;
import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties props() { return properties; }

    /** How a block behaves; the stand-in's block table fills the same fields. */
    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public SoundType soundType = SoundType.STONE;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public float destroyTime, explosionResistance;
        public boolean hasCollision = true, canOcclude = true, replaceable, air, noLootTable, animated, dynamicShape;
        public Fluid fluid;
        public ToIntFunction<BlockState> light = s -> 0;
        /** Height of the collision box where it is not a full block (carpets, paths...), or -1. */
        public double height = -1;
        public BlockEntityType<?> blockEntity;
        /** Table properties with their defaults, in order. */
        public final LinkedHashMap<Property<?>, Comparable<?>> stateProperties = new LinkedHashMap<>();

        public static Properties of() { return new Properties(); }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        /**
         * Keeps a negative resistance as given, while the game clamps it to 0.
         */
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
        public Properties strength(float s) { return strength(s, s); }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { light = f; return this; }
        public Properties air() { air = true; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
    }
}
