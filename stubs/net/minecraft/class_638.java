/*
 * Entities move by their velocity each tick with no collision response, and a projectile whose
 * step crosses a solid cube is just removed, whereas in Minecraft a pearl teleports its owner and
 * a wind charge bursts.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Minecraft's client world: its entities, a set of solid full blocks, a raycast against
 * them, and the tick that moves everything.
 */
public class class_638 {
    /** The stand-in's own pearl physics, inside the ranges Calibration accepts. */
    public static final double PEARL_DRAG = 0.988;
    /**
     * Minecraft's thrown pearls use a gravity of 0.03 and a drag of 0.99 rather than these values.
     */
    public static final double PEARL_GRAVITY = 0.032;
    /** A wind charge whose path passes this close to a pearl bursts and pushes it away this hard. */
    public static final double BURST_RADIUS = 1.0;
    public static final double BURST_PUSH = 1.0;

    private final List<class_1297> entities = new ArrayList<>();
    private final Set<List<Integer>> solid = new HashSet<>();
    public int bursts;

    public Iterable<class_1297> method_18112() {
        return Collections.unmodifiableList(entities);
    }

    public void spawn(class_1297 entity) {
        entities.add(entity);
    }

    public void setSolid(int x, int y, int z) {
        solid.add(List.of(x, y, z));
    }

    /**
     * Every solid block is treated as a full unit cube and the context's shape and fluid options
     * are ignored, unlike Minecraft's raycast, which uses the real block shapes.
     */
    public class_3965 method_17742(class_3959 context) {
        class_243 delta = context.end.subtract(context.start);
        double first = Double.POSITIVE_INFINITY;
        for (List<Integer> block : solid) {
            // Slab test of the segment against the unit cube of the block.
            double near = 0.0;
            double far = 1.0;
            for (int i = 0; i < 3 && near <= far; i++) {
                double d = delta.axis(i);
                double low = block.get(i) - context.start.axis(i);
                if (Math.abs(d) < 1.0E-12) {
                    if (low > 0.0 || low + 1.0 < 0.0) far = -1.0;
                    continue;
                }
                double a = low / d;
                double b = (low + 1.0) / d;
                near = Math.max(near, Math.min(a, b));
                far = Math.min(far, Math.max(a, b));
            }
            if (near <= far) first = Math.min(first, near);
        }
        if (first == Double.POSITIVE_INFINITY) return new class_3965(class_239.class_240.field_1333, context.end);
        return new class_3965(class_239.class_240.field_1332, context.start.add(delta.multiply(first)));
    }

    /** One tick: everything moves, wind charges beside pearls burst, projectiles in blocks are removed. */
    public void tick() {
        List<class_243> before = new ArrayList<>();
        for (class_1297 e : entities) {
            before.add(e.position);
            e.position = e.position.add(e.velocity);
            if (e instanceof class_1684) {
                class_243 v = e.velocity;
                e.velocity = new class_243(v.field_1352, v.field_1351 - PEARL_GRAVITY, v.field_1350).multiply(PEARL_DRAG);
            }
            if (e instanceof class_746 player) player.method_7357().tick();
        }
        List<class_1297> gone = new ArrayList<>();
        for (int w = 0; w < entities.size(); w++) {
            if (!(entities.get(w) instanceof class_8956 wind)) continue;
            for (int p = 0; p < entities.size(); p++) {
                if (!(entities.get(p) instanceof class_1684 pearl) || gone.contains(wind)) continue;
                if (closestDuringTick(before.get(w), wind, before.get(p), pearl) < BURST_RADIUS) {
                    gone.add(wind);
                    class_243 away = pearl.position.subtract(wind.position);
                    if (away.length() < 1.0E-6) away = wind.velocity;
                    pearl.velocity = pearl.velocity.add(away.multiply(BURST_PUSH / away.length()));
                    bursts++;
                }
            }
        }
        for (int i = 0; i < entities.size(); i++) {
            class_1297 e = entities.get(i);
            if (e instanceof class_1676 && method_17742(new class_3959(before.get(i), e.position,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, e))
                    .method_17783() == class_239.class_240.field_1332) gone.add(e);
        }
        entities.removeAll(gone);
    }

    /** The least distance between two entities that both moved in a straight line during the tick. */
    private static double closestDuringTick(class_243 aFrom, class_1297 a, class_243 bFrom, class_1297 b) {
        class_243 start = aFrom.subtract(bFrom);
        class_243 move = a.position.subtract(b.position).subtract(start);
        double lengthSquared = move.dot(move);
        double t = lengthSquared < 1.0E-12 ? 0.0 : Math.max(0.0, Math.min(1.0, -start.dot(move) / lengthSquared));
        return start.add(move.multiply(t)).length();
    }
}
