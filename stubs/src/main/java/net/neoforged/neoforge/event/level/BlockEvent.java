// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEvent extends Event {
    private final BlockPos pos;

    protected BlockEvent(BlockPos pos) { this.pos = pos; }

    public BlockPos getPos() { return pos; }

    /** A block is about to be placed by an entity; cancelling it refuses the block. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final @Nullable Entity entity;

        public EntityPlaceEvent(BlockSnapshot snapshot, BlockState placedAgainst, @Nullable Entity entity) {
            super(snapshot.getPos());
            this.entity = entity;
        }

        public @Nullable Entity getEntity() { return entity; }
    }
}
