// Stand-in for the game's Entity: identity, age in ticks, position and movement state.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public int tickCount;
    private final UUID id;
    private Vec3 position = new Vec3(0, 64, 0);
    private boolean onGround = true;
    private boolean sprinting;
    private boolean riding;

    protected Entity(UUID id) {
        this.id = id;
    }

    public UUID getUUID() {
        return id;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isPassenger() {
        return riding;
    }

    /** Stand-in for starting or stopping to ride a vehicle. */
    public void setRiding(boolean riding) {
        this.riding = riding;
    }
}
