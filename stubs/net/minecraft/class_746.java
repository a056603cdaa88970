/*
 * Its swing does nothing, while Minecraft's client player also sends a hand-swing packet.
 */
package net.minecraft;

/** Stand-in for Minecraft's client player: an entity with a hotbar inventory and item cooldowns. */
public class class_746 extends class_1297 {
    private final class_1661 inventory = new class_1661();
    private final class_1796 cooldowns = new class_1796();

    public class_746(class_243 position) {
        super(position);
    }

    @Override
    protected double eyeHeight() {
        return 1.62;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1796 method_7357() {
        return cooldowns;
    }

    /** The stand-in draws nothing, so a swing has no effect. */
    public void method_6104(class_1268 hand) {
    }
}
