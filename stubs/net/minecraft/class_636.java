/*
 * Using the item spawns the projectile locally and sends nothing, unlike Minecraft's client, which
 * sends a use-item packet and leaves spawning to the server.
 */
package net.minecraft;

/**
 * Stand-in for Minecraft's client interaction manager: using an ender pearl or a wind charge from the
 * selected slot throws it into the world.
 */
public class class_636 {
    public static final double THROW_SPEED = 1.5;
    public static final int PEARL_COOLDOWN = 20;
    public static final int WIND_COOLDOWN = 10;

    private final class_638 world;

    public class_636(class_638 world) {
        this.world = world;
    }

    public class_1269 method_2919(class_746 player, class_1268 hand) {
        class_1661 inventory = player.method_31548();
        class_1799 stack = inventory.method_5438(inventory.method_67532());
        boolean pearl = stack.method_31574(class_1802.field_8634);
        if (!pearl && !stack.method_31574(class_1802.field_49098) || player.method_7357().method_7904(stack))
            return class_1269.field_5811;
        class_243 motion = player.velocity;
        if (player.onGround) motion = new class_243(motion.field_1352, 0.0, motion.field_1350);
        class_243 velocity = player.look().multiply(THROW_SPEED).add(motion);
        class_243 eye = player.method_33571();
        world.spawn(pearl
                ? new class_1684(player, eye.add(new class_243(0.0, -0.1, 0.0)), velocity)
                : new class_8956(player, eye, velocity));
        stack.decrement();
        player.method_7357().set(stack.item(), pearl ? PEARL_COOLDOWN : WIND_COOLDOWN);
        return class_1269.field_5812;
    }
}
