/*
 * Minecraft's wind charge bursts on hitting a block or entity, not by passing near a pearl.
 */
package net.minecraft;

/** Stand-in for Minecraft's WindChargeEntity: flies straight and bursts beside a pearl. */
public class class_8956 extends class_1676 {
    public class_8956(class_1297 owner, class_243 position, class_243 velocity) {
        super(owner, position, velocity);
    }
}
