package net.minecraft;

/** Stand-in for Minecraft's PlayerMoveC2SPacket: the look and ground state it carries. */
public abstract class class_2828 {
    public final float yaw;
    public final float pitch;
    public final boolean onGround;
    public final boolean horizontalCollision;

    protected class_2828(float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
    }

    /** Stand-in for the look-only move packet. */
    public static class class_2831 extends class_2828 {
        public class_2831(float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
            super(yaw, pitch, onGround, horizontalCollision);
        }
    }
}
