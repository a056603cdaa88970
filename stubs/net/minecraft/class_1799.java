package net.minecraft;

/** Stand-in for Minecraft's ItemStack: an item and a count. */
public class class_1799 {
    /**
     * Holds a null item here; Minecraft's empty stack holds air.
     */
    public static final class_1799 EMPTY = new class_1799(null, 0);
    private final class_1792 item;
    private int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_31574(class_1792 item) {
        return !method_7960() && this.item == item;
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    public class_1792 item() {
        return item;
    }

    public int count() {
        return count;
    }

    void decrement() {
        count--;
    }
}
