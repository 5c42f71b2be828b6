// Stand-in of the game for running the mod here: the client's player, a view of the server's player (position, look, items, mode).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server) {
        super(level, server.getGameProfile());
        this.server = server;
        sync();
    }

    /** Takes the server player's position and look. */
    public void sync() { moveTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot()); }

    /**
     * Items, abilities, game mode, permissions and messages go to the server player, while the
     * game's client player keeps its own.
     */
    @Override public Inventory getInventory() { return server.getInventory(); }

    @Override public Abilities getAbilities() { return server.getAbilities(); }

    @Override public ItemStack getItemInHand(InteractionHand h) { return server.getItemInHand(h); }

    @Override public boolean isCreative() { return server.isCreative(); }

    @Override public boolean isSpectator() { return server.isSpectator(); }

    @Override public boolean hasPermissions(int level) { return server.hasPermissions(level); }

    @Override public void displayClientMessage(Component c, boolean actionBar) { server.displayClientMessage(c, actionBar); }

    /** The first block (or liquid, if asked) along the look within range, else a miss. */
    public HitResult pick(double range, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial), look = getViewVector(partial);
        BlockPos prev = BlockPos.containing(from.x, from.y, from.z);
        // Steps 0.01 blocks at a time and only asks whether a cell is air, unlike the game's exact
        // trace against block shapes, so the hit point is a sample inside the cell.
        for (double t = 0; t <= range; t += 0.01) {
            Vec3 at = from.add(look.x * t, look.y * t, look.z * t);
            BlockPos p = BlockPos.containing(at.x, at.y, at.z);
            if (p.equals(prev)) continue;
            BlockState s = level.getBlockState(p);
            if (!s.isAir() && (fluids || !(s.getBlock() instanceof LiquidBlock))) {
                int dx = prev.getX() - p.getX(), dy = prev.getY() - p.getY(), dz = prev.getZ() - p.getZ();
                Direction face = dy != 0 ? (dy > 0 ? Direction.UP : Direction.DOWN)
                        : dx != 0 ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
                return new BlockHitResult(at, face, p, false);
            }
            prev = p;
        }
        Vec3 end = from.add(look.x * range, look.y * range, look.z * range);
        return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z).getOpposite(), BlockPos.containing(end.x, end.y, end.z));
    }
}
