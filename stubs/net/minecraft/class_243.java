/*
 * Immutable vector; unlike Minecraft's Vec3d it has no equals or hashCode, so equal vectors
 * compare by identity.
 */
package net.minecraft;

/** Stand-in for Minecraft's Vec3d: an immutable vector. */
public class class_243 {
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    public class_243 add(class_243 o) {
        return new class_243(field_1352 + o.field_1352, field_1351 + o.field_1351, field_1350 + o.field_1350);
    }

    public class_243 subtract(class_243 o) {
        return add(o.multiply(-1.0));
    }

    public class_243 multiply(double s) {
        return new class_243(field_1352 * s, field_1351 * s, field_1350 * s);
    }

    public double dot(class_243 o) {
        return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350;
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    double axis(int i) {
        return i == 0 ? field_1352 : i == 1 ? field_1351 : field_1350;
    }

    @Override
    public String toString() {
        return String.format("(%.3f, %.3f, %.3f)", field_1352, field_1351, field_1350);
    }
}
