/*
 * Registers a key binding and, at the end of every client tick, runs at most one Attempt through
 * two stages. On a key press it uses the pearl item toward a stabilized direction. On later ticks
 * it finds the new pearl entity, waits for the second item to come off cooldown, solves an
 * intercept with Ballistics and fires along it, then watches the resulting wind entity to judge a
 * hit or a miss. Spawn delay, pearl motion, wind speed and outcomes feed the shared Calibration,
 * which is saved whenever an attempt ends or is dropped.
 */
package com.zenratia.fast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1684;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2828;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_8956;

public final class FastZenraTiaClient implements ClientModInitializer {
    /**
     * Pitch at or below this value counts as vertical, and begin then aims at (0,1,0) instead of
     * the camera direction; -80 is vertical, -70 is not.
     */
    private static final float UP_THRESHOLD = -75.0F;
    /**
     * Limit on Attempt.age while the wind item is unfired; after 36 advanced ticks the attempt is
     * finished without firing.
     */
    private static final int MAX_WAIT_FOR_PEARL = 36;
    private static final int MAX_WAIT_FOR_WIND = 12;
    /**
     * Ticks after firing the wind item before the attempt is closed and a possible miss is
     * recorded.
     */
    private static final int MAX_WATCH_TICKS = 16;

    private class_304 key;
    private Calibration calibration;

    /**
     * Null when idle; only begin creates it, and finish or onTick clear it.
     */
    private Attempt attempt;
    /**
     * Counts every end-of-tick, including ticks that are not ready, so Attempt timestamps and
     * differences such as tick - windFiredTick stay comparable.
     */
    private int tick;

    @Override
    public void onInitializeClient() {
        calibration = Calibration.load();
        key = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.fastpearlclutch.clutch",
                class_3675.class_307.field_1668,
                86,
                class_304.class_11900.method_74698(class_2960.method_60655("fastpearlclutch", "main"))));
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void onTick(class_310 client) {
        tick++;
        // An open screen (field_1755 non-null) or any missing client part drops the running
        // attempt, but what it already taught Calibration is saved first.
        if (!ready(client) || client.field_1755 != null) {
            if (attempt != null) calibration.save();
            attempt = null;
            return;
        }

        // Advancing before reading presses means an attempt begun in this tick is first advanced
        // on the next tick. The loop drains every queued press, and a press while an attempt runs
        // is consumed without effect.
        if (attempt != null) advance(client);
        while (key.method_1436()) if (attempt == null) begin(client);
    }

    private static boolean ready(class_310 client) {
        return client.field_1724 != null
                && client.field_1687 != null
                && client.field_1761 != null
                && client.method_1562() != null;
    }

    private void begin(class_310 client) {
        int pearlSlot = findSlot(client, class_1802.field_8634);
        // No pearl in the hotbar, or one on cooldown, ignores the press silently.
        if (pearlSlot < 0 || cooldown(client, pearlSlot)) return;

        float rawYaw = client.field_1724.method_36454();
        float rawPitch = client.field_1724.method_36455();
        boolean vertical = rawPitch <= UP_THRESHOLD;
        // Taken before the throw so findPearl can skip every pearl that already existed.
        Set<UUID> oldPearls = snapshot(client, class_1684.class);
        Ballistics.V eye = v(client.field_1724.method_33571());
        Ballistics.V motionAtLaunch = inherited(client);

        Ballistics.V wanted = vertical ? new Ballistics.V(0.0, 1.0, 0.0) : Ballistics.direction(rawYaw, rawPitch);
        // Ballistics adjusts the wanted direction for the player's inherited motion, and
        // launchPearl predicts the spawn state used later to recognise the new pearl.
        Ballistics.V launchDirection = Ballistics.stabilizeLaunch(wanted, motionAtLaunch, vertical);
        float yaw = (float) Ballistics.yaw(launchDirection);
        float pitch = (float) Ballistics.pitch(launchDirection);
        Ballistics.State launchPearl = Ballistics.pearlSpawn(eye, launchDirection, motionAtLaunch);

        if (!use(client, class_1802.field_8634, yaw, pitch)) return;
        // The pearl is already thrown here, so a missing wind item leaves it untracked and no
        // Attempt is created.
        if (findSlot(client, class_1802.field_49098) < 0) return;

        attempt = new Attempt(oldPearls, eye, launchPearl, tick);
    }

    /**
     * Runs once per ready tick while an attempt exists. It first tries to locate the pearl, then
     * either tries to fire the wind item or watches the fired shot.
     */
    private void advance(class_310 client) {
        Attempt a = attempt;
        if (a == null) return;
        a.age++;

        class_1684 pearl = findPearl(client, a);
        if (pearl != null) learnPearl(a, pearl);

        if (!a.windFired) {
            // Ends the attempt when the wait runs out or the wind item leaves the hotbar.
            // Cooldown, an unseen pearl, or no intercept just retries next tick.
            if (a.age > MAX_WAIT_FOR_PEARL) { finish(); return; }
            int slot = findSlot(client, class_1802.field_49098);
            if (slot < 0) { finish(); return; }
            if (cooldown(client, slot)) return;
            if (pearl == null) return;

            // Solves from the pearl's current state and the current eye and motion, so the aim is
            // recomputed on every waiting tick.
            Ballistics.Intercept hit = Ballistics.intercept(
                    new Ballistics.State(v(pearl.method_73189()), v(pearl.method_18798())),
                    v(client.field_1724.method_33571()),
                    inherited(client),
                    calibration.windSpeed,
                    calibration.pearlDrag,
                    calibration.pearlGravity,
                    calibration.windLeadTicks);
            if (hit == null) return;
            // One extra tick beyond the flight time keeps the shot from being planned when the
            // pearl's modelled path is blocked right after the meeting point.
            if (!safePearlFuture(client, pearl, hit.flightTicks() + 1.0)) return;
            if (!safeWindPath(client, hit)) return;

            // Snapshot and shot parameters are stored before use so findWind can pick the new
            // entity and model its straight path from this origin.
            a.oldWind = snapshot(client, class_8956.class);
            a.initialWindOrigin = v(client.field_1724.method_33571());
            a.windDirection = hit.direction();
            a.windInherited = inherited(client);
            if (!use(client, class_1802.field_49098,
                    (float) Ballistics.yaw(hit.direction()),
                    (float) Ballistics.pitch(hit.direction()))) return;

            // Set only after a successful use, so a refused use is retried on the next tick.
            a.windFired = true;
            a.windFiredTick = tick;
        } else {
            class_8956 wind = findWind(client, a);
            if (wind != null && pearl != null) {
                a.windSeenTicks++;
                if (!a.measuredWind) {
                    // Measured once from the first sighting, with the player's inherited motion
                    // subtracted, so Calibration sees the shot's own speed.
                    calibration.noteWindSpeed(v(wind.method_18798()).subtract(a.windInherited).length());
                    a.measuredWind = true;
                }
                double gap = v(wind.method_73189()).distance(v(pearl.method_73189()));
                if (gap < a.closestGap) {
                    a.closestGap = gap;
                    // Signed miss distance along the pearl's direction of travel
                    a.closestAlongError = v(pearl.method_73189()).subtract(v(wind.method_73189()))
                            .dot(v(pearl.method_18798()).normalized());
                }
            }

            // After a deflection the attempt ends once at least two ticks have passed since
            // firing.
            if (a.deflected && tick - a.windFiredTick >= 2) { finish(); return; }
            if (tick - a.windFiredTick >= MAX_WATCH_TICKS) {
                // A miss is recorded only when the wind was seen on at least two ticks, no
                // deflection was seen, and the closest gap was between 1.75 and 6. A 1.0 gap or a
                // 7.0 gap teaches nothing.
                if (a.windSeenTicks >= 2 && !a.deflected && a.closestGap > 1.75 && a.closestGap < 6.0) {
                    calibration.noteOutcome(false, a.closestAlongError);
                }
                finish();
            }
        }
    }

    /**
     * The first sighting records the spawn delay (tick - startTick). Later sightings are compared
     * with the model only when the previous sighting was exactly one tick earlier.
     */
    private void learnPearl(Attempt a, class_1684 pearl) {
        Ballistics.V position = v(pearl.method_73189());
        Ballistics.V velocity = v(pearl.method_18798());
        if (a.previousPearlTick == -1) {
            calibration.noteSpawnDelay(tick - a.startTick);
        } else if (a.previousPearlTick == tick - 1) {
            Ballistics.State expected = Ballistics.nextPearl(
                    new Ballistics.State(a.previousPearlPosition, a.previousPearlVelocity),
                    calibration.pearlDrag,
                    calibration.pearlGravity);
            double velocityDelta = velocity.distance(expected.velocity());
            // Motion matching the model refines it; a sudden jump near the wind charge counts as a hit
            if (position.distance(expected.position()) < 0.75 && velocityDelta < 0.12) {
                calibration.notePearlMotion(a.previousPearlVelocity, velocity);
            } else if (a.windFired && !a.deflected
                    && a.windSeenTicks > 0
                    && a.closestGap < 3.0
                    && velocityDelta > 0.24) {
                a.deflected = true;
                calibration.noteOutcome(true, a.closestAlongError);
            }
        }
        // Stored on every sighting so the next consecutive tick has a base for prediction.
        a.previousPearlVelocity = velocity;
        a.previousPearlPosition = position;
        a.previousPearlTick = tick;
    }

    private void finish() {
        if (attempt == null) return;
        calibration.save();
        attempt = null;
    }

    /**
     * Collects the UUIDs of every entity in the world that is an instance of type at this moment.
     */
    private static Set<UUID> snapshot(class_310 client, Class<? extends class_1297> type) {
        Set<UUID> result = new HashSet<>();
        for (class_1297 e : client.field_1687.method_18112())
            if (type.isInstance(e)) result.add(e.method_5667());
        return result;
    }

    /**
     * Picks the unseen pearl whose position best fits the predicted launch path. Pearls owned by
     * another entity are skipped, and ownerless ones face a tolerance 0.72 times as wide. Once
     * chosen, its UUID locks every later search to that entity.
     */
    private class_1684 findPearl(class_310 client, Attempt a) {
        class_1684 best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int latest = Math.min(42, a.age + 6);
        double speed = a.launchPearl.velocity().length();
        for (class_1297 e : client.field_1687.method_18112()) {
            if (!(e instanceof class_1684 pearl)) continue;
            if (a.oldPearls.contains(pearl.method_5667())) continue;
            if (a.pearlId != null && !a.pearlId.equals(pearl.method_5667())) continue;
            class_1297 owner = pearl.method_24921();
            if (owner != null && owner != client.field_1724) continue;
            double gap = Ballistics.matchPearl(
                    v(pearl.method_73189()),
                    a.launchPearl,
                    calibration.pearlDrag,
                    calibration.pearlGravity,
                    latest);
            // Example with a launch speed of 1.5 and age 4: latest is 10, and the tolerance is 2.8
            // + 0.48 + 1.05 = 4.33, or about 3.12 without an owner. The cap of 22 bounds late
            // searches.
            double tolerance = Math.min(22.0, 2.8 + a.age * 0.12 + speed * latest * 0.07);
            if (owner == null) tolerance *= 0.72;
            if (gap <= tolerance && gap < bestScore) {
                bestScore = gap;
                best = pearl;
            }
        }
        if (best != null) a.pearlId = best.method_5667();
        return best;
    }

    /**
     * Returns null until a shot has been fired. Like findPearl, it excludes pre-existing and
     * foreign entities and locks onto the first match by UUID.
     */
    private class_8956 findWind(class_310 client, Attempt a) {
        if (a.oldWind == null || a.windDirection == null) return null;
        class_8956 best = null;
        double bestGap = Double.POSITIVE_INFINITY;
        int elapsed = Math.max(0, tick - a.windFiredTick);
        Ballistics.V shotVelocity = a.windDirection.multiply(calibration.windSpeed).add(a.windInherited);
        for (class_1297 e : client.field_1687.method_18112()) {
            if (!(e instanceof class_8956 wind)) continue;
            if (a.oldWind.contains(wind.method_5667())) continue;
            if (a.windId != null && !a.windId.equals(wind.method_5667())) continue;
            class_1297 owner = wind.method_24921();
            if (owner != null && owner != client.field_1724) continue;
            Ballistics.V p = v(wind.method_73189());
            double gap = Double.POSITIVE_INFINITY;
            // Closest distance to the expected straight-line path of the shot
            for (int t = 0; t <= Math.min(18, elapsed + 5); t++)
                gap = Math.min(gap, p.distance(a.initialWindOrigin.add(shotVelocity.multiply(t))));
            // Example with elapsed 2 and a shot speed of 1.0: the tolerance is 2.8 + 0.5 + 0.55 =
            // 3.85, or about 2.89 without an owner.
            double tolerance = Math.min(16.0, 2.8 + elapsed * 0.25 + shotVelocity.length() * 0.55);
            if (owner == null) tolerance *= 0.75;
            if (gap <= tolerance && gap < bestGap) {
                bestGap = gap;
                best = wind;
            }
        }
        if (best != null) a.windId = best.method_5667();
        return best;
    }

    /**
     * Steps the pearl model ceil(ticks) times and returns false as soon as any step's ray result
     * has type field_1332.
     */
    private boolean safePearlFuture(class_310 client, class_1684 pearl, double ticks) {
        Ballistics.State s = new Ballistics.State(v(pearl.method_73189()), v(pearl.method_18798()));
        for (int i = 0; i < Math.ceil(ticks); i++) {
            Ballistics.State n = Ballistics.nextPearl(s, calibration.pearlDrag, calibration.pearlGravity);
            if (ray(client, s.position(), n.position()).method_17783() == class_239.class_240.field_1332) return false;
            s = n;
        }
        return true;
    }

    private static boolean safeWindPath(class_310 client, Ballistics.Intercept hit) {
        Ballistics.V eye = v(client.field_1724.method_33571());
        Ballistics.V target = hit.position();
        // Intercept points within 1.25 of the eye are refused outright.
        if (target.distance(eye) < 1.25) return false;
        class_3965 block = ray(client, eye, target);
        // Passes when the ray's result type is not field_1332, or when its hit point lies within
        // 1.0 of the target.
        return block.method_17783() != class_239.class_240.field_1332 || v(block.method_17784()).distance(target) < 1.0;
    }

    private static Ballistics.V inherited(class_310 client) {
        return Ballistics.inherited(v(client.field_1724.method_18798()), client.field_1724.method_24828());
    }

    /**
     * Passes the player as the context entity, so ray results depend on the player and not only on
     * the world.
     */
    private static class_3965 ray(class_310 client, Ballistics.V start, Ballistics.V end) {
        return client.field_1687.method_17742(new class_3959(
                vec(start),
                vec(end),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724));
    }

    private static class_243 vec(Ballistics.V v) {
        return new class_243(v.x(), v.y(), v.z());
    }

    private static Ballistics.V v(class_243 v) {
        return new Ballistics.V(v.field_1352, v.field_1351, v.field_1350);
    }

    /**
     * Searches only slots 0 to 8 and returns the first match, or -1 when none is found.
     */
    private static int findSlot(class_310 client, class_1792 item) {
        class_1661 inv = client.field_1724.method_31548();
        for (int slot = 0; slot < 9; slot++)
            if (inv.method_5438(slot).method_31574(item)) return slot;
        return -1;
    }

    /**
     * An empty stack also counts as on cooldown, so callers treat it as unusable.
     */
    private static boolean cooldown(class_310 client, int slot) {
        class_1799 stack = client.field_1724.method_31548().method_5438(slot);
        return stack.method_7960() || client.field_1724.method_7357().method_7904(stack);
    }

    // Briefly selects the item and faces the given direction to use it, then restores slot and rotation
    private static boolean use(class_310 client, class_1792 item, float yaw, float pitch) {
        int slot = findSlot(client, item);
        if (slot < 0 || cooldown(client, slot)) return false;
        class_1661 inv = client.field_1724.method_31548();
        int oldSlot = inv.method_67532();
        float oldYaw = client.field_1724.method_36454();
        float oldPitch = client.field_1724.method_36455();
        try {
            inv.method_61496(slot);
            client.field_1724.method_36456(yaw);
            client.field_1724.method_36457(pitch);
            client.method_1562().method_52787(new class_2828.class_2831(
                    yaw, pitch, client.field_1724.method_24828(), client.field_1724.field_5976));
            class_1269 result = client.field_1761.method_2919(client.field_1724, class_1268.field_5808);
            if (!result.method_23665()) return false;
            client.field_1724.method_6104(class_1268.field_5808);
            return true;
        } finally {
            client.field_1724.method_36456(oldYaw);
            client.field_1724.method_36457(oldPitch);
            inv.method_61496(oldSlot);
            client.method_1562().method_52787(new class_2828.class_2831(
                    oldYaw, oldPitch, client.field_1724.method_24828(), client.field_1724.field_5976));
        }
    }

    /**
     * Per-throw state shared by advance, learnPearl, findPearl and findWind. Fields from pearlId
     * onward change as ticks pass.
     */
    private static final class Attempt {
        final Set<UUID> oldPearls;
        final Ballistics.V initialEye;
        final Ballistics.State launchPearl;
        final int startTick;
        UUID pearlId;
        int age;
        Ballistics.V previousPearlVelocity;
        Ballistics.V previousPearlPosition;
        /**
         * -1 means the pearl has not been seen yet, which learnPearl uses to record the spawn
         * delay.
         */
        int previousPearlTick = -1;

        boolean windFired;
        int windFiredTick;
        Ballistics.V initialWindOrigin;
        Ballistics.V windDirection;
        Ballistics.V windInherited;
        boolean measuredWind;
        Set<UUID> oldWind;
        UUID windId;
        int windSeenTicks;
        /**
         * Starts at infinity so the first measured gap always becomes the closest. It stays
         * infinite if the wind is never seen, which keeps the miss and hit checks from passing.
         */
        double closestGap = Double.POSITIVE_INFINITY;
        double closestAlongError;
        boolean deflected;

        Attempt(Set<UUID> oldPearls, Ballistics.V initialEye, Ballistics.State launchPearl, int startTick) {
            this.oldPearls = oldPearls;
            this.initialEye = initialEye;
            this.launchPearl = launchPearl;
            this.startTick = startTick;
        }
    }
}
