// Stand-in of the game for running the mod here.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();

    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }
    public void setLevel(Level l) { level = l; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double nx, double ny, double nz) { x = nx; y = ny; z = nz; }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { yRot = r; }
    public void setXRot(float r) { xRot = Math.max(-90f, Math.min(90f, r)); }
    public void moveTo(double nx, double ny, double nz, float yr, float xr) { setPos(nx, ny, nz); setYRot(yr); setXRot(xr); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    /**
     * Fixed at zero here, where the game takes the eye height from the entity's dimensions.
     */
    public float getEyeHeight() { return 0f; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    /**
     * The partial tick is ignored here; the game interpolates between the last and current
     * position.
     */
    public Vec3 getEyePosition(float partial) { return getEyePosition(); }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    public Vec3 getViewVector(float partial) { return getLookAngle(); }
    /**
     * A fixed 0.6 by 1.8 box for every entity here, where the game sizes it from the entity's
     * dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
    public double distanceToSqr(double ox, double oy, double oz) { double dx = x - ox, dy = y - oy, dz = z - oz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String t) { return tags.size() < 1024 && tags.add(t); }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; if (level != null) level.removeEntity(this); }
    public boolean isSpectator() { return false; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public Component getName() { return Component.literal(getClass().getSimpleName()); }
    public Component getDisplayName() { return getName(); }
    public void sendSystemMessage(Component c) {}
}
