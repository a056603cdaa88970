package net.minecraft;

/** Stand-in for Minecraft's ProjectileEntity: an entity with an owner. */
public class class_1676 extends class_1297 {
    private final class_1297 owner;

    public class_1676(class_1297 owner, class_243 position, class_243 velocity) {
        super(position);
        this.owner = owner;
        this.velocity = velocity;
    }

    public class_1297 method_24921() {
        return owner;
    }
}
