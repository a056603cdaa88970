package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

/** Stand-in for Fabric API's key binding registry, with the host's keyboard: a press counts on each binding of its code. */
public final class KeyBindingHelper {
    private static final List<class_304> BINDINGS = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        BINDINGS.add(binding);
        return binding;
    }

    /** Host side: the bindings registered so far. */
    public static List<class_304> bindings() {
        return List.copyOf(BINDINGS);
    }

    /** Host side: one press of a key. */
    public static void press(int keyCode) {
        for (class_304 binding : BINDINGS) if (binding.code() == keyCode) binding.press();
    }

    /** Host side: a new game starts with no bindings. */
    public static void clear() {
        BINDINGS.clear();
    }
}
