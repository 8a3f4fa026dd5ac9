// Stand-in for Minecraft's Entity: position and facing.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private double x;
    private double y;
    private double z;
    private float yRot;

    public Entity(double x, double y, double z) {
        setPos(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Yaw in degrees, 0 facing south (+Z) and 90 facing west; the stand-in does not interpolate.
     */
    public float getYRot(float partialTick) {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }
}
