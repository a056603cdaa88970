package net.minecraft;

/** Stand-in for Minecraft's client: the pieces the mod reads each tick, set up by the host. */
public class class_310 {
    public class_746 field_1724;
    public class_638 field_1687;
    public class_636 field_1761;
    public class_437 field_1755;
    public class_634 networkHandler;

    public class_634 method_1562() {
        return networkHandler;
    }
}
