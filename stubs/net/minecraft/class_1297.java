package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's Entity: an id, position, motion and look, moved by the stand-in world's tick. */
public class class_1297 {
    private final UUID uuid = UUID.randomUUID();
    public class_243 position;
    public class_243 velocity = new class_243(0.0, 0.0, 0.0);
    public boolean onGround;
    public boolean field_5976;
    private float yaw;
    private float pitch;

    public class_1297(class_243 position) {
        this.position = position;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_243 method_73189() {
        return position;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public class_243 method_33571() {
        return position.add(new class_243(0.0, eyeHeight(), 0.0));
    }

    /**
     * Zero here, so eye position equals position; Minecraft gives each entity an eye height from
     * its dimensions.
     */
    protected double eyeHeight() {
        return 0.0;
    }

    public boolean method_24828() {
        return onGround;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** The unit vector of the current look. */
    public class_243 look() {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        return new class_243(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
}
