// Stand-in for the game: something in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Entity {
    private final Level level;
    private final UUID uuid;
    /** The portal block this entity was last let into (what the portal's entityInside body sets). */
    public Block portal;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    // ── Position and facing (degrees; the *O values are last tick's) ──
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO;

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float r) { yRot = r; }

    public void setXRot(float r) { xRot = r; }

    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private final int id = NEXT_ID.incrementAndGet();

    public int getId() { return id; }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    /** The stand-in has no invisibility effect: everyone is seen. */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player viewer) { return false; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    /**
     * Only the block is stored and pos is ignored; the game's also handles cooldown and portal
     * travel.
     */
    public void setAsInsidePortal(Block portal, BlockPos pos) { this.portal = portal; }
}
