package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's ItemCooldownManager: ticks left per item, counted down by the world tick. */
public class class_1796 {
    private final Map<class_1792, Integer> ticksLeft = new HashMap<>();

    public boolean method_7904(class_1799 stack) {
        return ticksLeft.getOrDefault(stack.item(), 0) > 0;
    }

    public void set(class_1792 item, int ticks) {
        ticksLeft.put(item, ticks);
    }

    void tick() {
        ticksLeft.replaceAll((item, ticks) -> Math.max(0, ticks - 1));
    }
}
