/*
 * Checks the guards around a throw and the pure rules under it: the hotbar and cooldown checks, a
 * blocked wind-charge path, the input checks in Ballistics.intercept, the branches of
 * Ballistics.stabilizeLaunch, and how Calibration learns drag, gravity and wind lead and when it
 * saves. The helpers and the file path come from JobsTest. Each test begins with no saved file and
 * a freshly started mod, so the V press from pressed always reaches a registered binding.
 */
package com.zenratia.fast;

import static com.zenratia.fast.JobsTest.FILE;
import static com.zenratia.fast.JobsTest.all;
import static com.zenratia.fast.JobsTest.count;
import static com.zenratia.fast.JobsTest.pressed;
import static com.zenratia.fast.JobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import host.Launcher;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_8956;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The error paths and rules that the jobs rest on. */
class RulesTest {
  /**
   * Used as a zero origin, a zero velocity and a zero player motion.
   */
  static final Ballistics.V ZERO = new Ballistics.V(0.0, 0.0, 0.0);

  @BeforeEach
  void noSavedCalibration() throws Exception {
    Files.deleteIfExists(FILE);
    Launcher.start();
  }

  @Test
  void throwsOnlyWhatTheHotbarAndCooldownsAllow() {
    final class_310 noWind = pressed(0.0F, -90.0F, new class_243(0, 0, 0));
    // With the wind slot emptied the pearl is still thrown, so 16 falls to 15, but no attempt
    // starts and no file is written.
    noWind.field_1724.method_31548().setStack(Launcher.WIND_SLOT, class_1799.EMPTY);
    run(noWind, 45);
    assertEquals(15, count(noWind, Launcher.PEARL_SLOT));
    assertFalse(Files.exists(FILE), "no attempt, so nothing to save");

    final class_310 cooling = pressed(0.0F, -90.0F, new class_243(0, 0, 0));
    // A 20-tick pearl cooldown stops the whole job: no pearl leaves and not even a look packet is
    // sent.
    cooling.field_1724.method_7357().set(class_1802.field_8634, 20);
    run(cooling, 1);
    assertEquals(16, count(cooling, Launcher.PEARL_SLOT));
    assertTrue(cooling.method_1562().sent.isEmpty());
  }

  @Test
  void aBlockInTheWindChargesWayHoldsItAndTheAttemptEnds() {
    final class_310 client = pressed(0.0F, -10.0F, new class_243(0, 0, 0));
    // The block sits on the wind charge's path, six blocks ahead along +z at yaw 0 and at y 65,
    // just above the floor top.
    client.field_1687.setSolid(0, 65, 6);
    run(client, 40);
    // The charge is held back: all 64 stay in the slot and no wind charge entity exists, yet the
    // attempt still ends.
    assertEquals(64, count(client, Launcher.WIND_SLOT));
    assertTrue(all(client, class_8956.class).isEmpty());
    // A second press now throws again, so across the two throws 16 falls to 14.
    KeyBindingHelper.press(Launcher.KEY_V);
    run(client, 1);
    assertEquals(14, count(client, Launcher.PEARL_SLOT), "a new throw once the attempt has ended");
  }

  @Test
  void interceptRefusesBadInput() {
    final Ballistics.State pearl = new Ballistics.State(new Ballistics.V(0, 70, 5), new Ballistics.V(0, 0.5, 1));
    final Ballistics.V eye = new Ballistics.V(0, 65.6, 0);
    // The valid case comes first, so each null below comes from the one input changed: a null
    // pearl, a NaN position, an infinite player motion, and a fourth argument of 0.1 instead of
    // 1.5.
    assertTrue(Ballistics.intercept(pearl, eye, ZERO, 1.5, 0.99, 0.03, 0.0) != null);
    assertNull(Ballistics.intercept(null, eye, ZERO, 1.5, 0.99, 0.03, 0.0));
    assertNull(Ballistics.intercept(new Ballistics.State(new Ballistics.V(0, Double.NaN, 5), pearl.velocity()),
        eye, ZERO, 1.5, 0.99, 0.03, 0.0));
    assertNull(Ballistics.intercept(pearl, eye, new Ballistics.V(Double.POSITIVE_INFINITY, 0, 0), 1.5, 0.99, 0.03, 0.0));
    assertNull(Ballistics.intercept(pearl, eye, ZERO, 0.1, 0.99, 0.03, 0.0));
  }

  @Test
  void stabilizeLaunchBranches() {
    final Ballistics.V look = new Ballistics.V(0.0, 0.0, 2.0);
    assertEquals(new Ballistics.V(0.0, 0.0, 1.0), Ballistics.stabilizeLaunch(look, new Ballistics.V(1.3, 0, 0), false));
    assertEquals(new Ballistics.V(0.0, 0.0, 1.0), Ballistics.stabilizeLaunch(look, new Ballistics.V(1.5, 0, 0), true));
    // With true and a motion of 0.3 along x, x is -0.3/1.5 = -0.2, so 1.5 times it cancels the
    // motion; y takes the rest of the unit length, sqrt(1 - 0.04) = sqrt(0.96), which leaves z at
    // 0.
    final Ballistics.V up = Ballistics.stabilizeLaunch(look, new Ballistics.V(0.3, 0, 0), true);
    assertEquals(-0.2, up.x(), 1.0E-12);
    assertEquals(Math.sqrt(0.96), up.y(), 1.0E-12);
    // With false the result is 1.5 times the look minus the motion, 1.5*(0,0,1) - (0.3,0,0) =
    // (-0.3,0,1.5), normalized.
    final Ballistics.V compensated = Ballistics.stabilizeLaunch(look, new Ballistics.V(0.3, 0, 0), false);
    assertEquals(new Ballistics.V(-0.3, 0.0, 1.5).normalized(), compensated);
  }

  @Test
  void pearlMotionRecoversDragAndGravityAndSkipsBadSamples() {
    final Calibration calibration = new Calibration();
    final Ballistics.V before = new Ballistics.V(0.8, 0.4, 0.6);
    // One clean sample moves each estimate 3.5% of the way toward what it shows: drag 0.99*0.965 +
    // 0.98*0.035 = 0.98965, gravity 0.03*0.965 + 0.05*0.035 = 0.0307.
    calibration.notePearlMotion(before, Ballistics.nextPearl(new Ballistics.State(ZERO, before), 0.98, 0.05).velocity());
    assertEquals(0.99 * 0.965 + 0.98 * 0.035, calibration.pearlDrag, 1.0E-12);
    assertEquals(0.03 * 0.965 + 0.05 * 0.035, calibration.pearlGravity, 1.0E-12);
    final Ballistics.V slow = new Ballistics.V(0.1, 0.4, 0.1);
    // The slower sample and the samples with drag 0.9 or gravity 0.1 are all skipped, which leaves
    // pearlSamples at 1.
    calibration.notePearlMotion(slow, Ballistics.nextPearl(new Ballistics.State(ZERO, slow), 0.98, 0.05).velocity());
    calibration.notePearlMotion(before, Ballistics.nextPearl(new Ballistics.State(ZERO, before), 0.9, 0.05).velocity());
    calibration.notePearlMotion(before, Ballistics.nextPearl(new Ballistics.State(ZERO, before), 0.98, 0.1).velocity());
    assertEquals(1, calibration.pearlSamples);
  }

  @Test
  void outcomesKeepTheWindLeadInItsBounds() {
    final Calibration calibration = new Calibration();
    // One miss at 3.0 sets the lead to 0.12.
    calibration.noteOutcome(false, 3.0);
    assertEquals(0.12, calibration.windLeadTicks, 1.0E-12);
    calibration.noteOutcome(false, 5.0);
    // A miss at 5.0 and then a hit at 3.0 bring it back to 0.12.
    calibration.noteOutcome(true, 3.0);
    assertEquals(0.12, calibration.windLeadTicks, 1.0E-12);
    // Twelve misses at -4.0 drive the lead to its lower bound of -1.0 and hold it there; the
    // counts end at 1 hit and 1 + 1 + 12 = 14 misses.
    for (int i = 0; i < 12; i++) calibration.noteOutcome(false, -4.0);
    assertEquals(-1.0, calibration.windLeadTicks, 1.0E-12);
    assertEquals(1, calibration.observedHits);
    assertEquals(14, calibration.observedMisses);
  }

  @Test
  void everySixteenthUpdateIsSaved() {
    final Calibration calibration = new Calibration();
    // Calibration writes FILE by itself: fifteen updates leave no file, and the sixteenth writes
    // it.
    for (int i = 0; i < 15; i++) calibration.noteSpawnDelay(2);
    assertFalse(Files.exists(FILE));
    calibration.noteSpawnDelay(2);
    assertTrue(Files.exists(FILE));
  }
}
