package net.minecraft;

/** Stand-in for Minecraft's HitResult: a type and the point hit. */
public abstract class class_239 {
    private final class_240 type;
    private final class_243 pos;

    protected class_239(class_240 type, class_243 pos) {
        this.type = type;
        this.pos = pos;
    }

    public class_240 method_17783() {
        return type;
    }

    public class_243 method_17784() {
        return pos;
    }

    /**
     * Only miss and block here; Minecraft also has an entity type.
     */
    public enum class_240 {
        field_1333, // MISS
        field_1332 // BLOCK
    }
}
