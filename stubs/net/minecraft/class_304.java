package net.minecraft;

/** Stand-in for Minecraft's KeyBinding: counts the host's presses of its key code and hands them out one at a time. */
public class class_304 {
    private final String translationKey;
    private final int code;
    private final class_11900 category;
    private int presses;

    /**
     * The input type is dropped here, while Minecraft uses it with the code to make the bound key.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    public String translationKey() {
        return translationKey;
    }

    public int code() {
        return code;
    }

    public class_11900 category() {
        return category;
    }

    public void press() {
        presses++;
    }

    /** Stand-in for KeyBinding.Category: made from an identifier. */
    public static final class class_11900 {
        private final class_2960 id;

        private class_11900(class_2960 id) {
            this.id = id;
        }

        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }
}
