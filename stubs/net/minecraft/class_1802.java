package net.minecraft;

/** Stand-in for Minecraft's Items: the two the mod uses. */
public final class class_1802 {
    public static final class_1792 field_8634 = new class_1792("ender_pearl");
    public static final class_1792 field_49098 = new class_1792("wind_charge");

    private class_1802() {
    }
}
