package net.minecraft;

/** Stand-in for Minecraft's EnderPearlEntity: the stand-in world applies gravity and drag to it. */
public class class_1684 extends class_1676 {
    public class_1684(class_1297 owner, class_243 position, class_243 velocity) {
        super(owner, position, velocity);
    }
}
