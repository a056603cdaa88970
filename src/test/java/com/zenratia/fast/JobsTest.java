/*
 * Drives the mod end to end: each test calls Launcher.start, which builds the client entrypoint
 * named in fabric.mod.json and runs its onInitializeClient, then builds a client with a pressed
 * key, ticks it and checks entities, hotbar, look, sent packets and the saved calibration file.
 * Launcher.start must come before pressed, since a press only counts on bindings already
 * registered, and start clears the bindings and tick handlers left by earlier tests. The saved
 * file is the one state shared across tests and is deleted before each one. The helpers are static
 * so RulesTest can import them.
 */
package com.zenratia.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Launcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1684;
import net.minecraft.class_243;
import net.minecraft.class_2828;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_8956;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test a job, through the mod as the stand-in host starts and ticks it. */
class JobsTest {
  /**
   * Resolved through the stub FabricLoader, so it lies under config in the working directory;
   * RulesTest imports it and Launcher.main reads the same file name.
   */
  static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("fastpearlclutch-v5.json");

  @BeforeEach
  void noSavedCalibration() throws Exception {
    // Without this, a file left by an earlier test would be loaded at start and the checks that
    // expect no file would fail.
    Files.deleteIfExists(FILE);
  }

  /**
   * Reads the private field by reflection, so renaming or retyping calibration in
   * FastZenraTiaClient breaks every test that uses this; field.get throws IllegalArgumentException
   * if mod is of another class.
   */
  static Calibration calibration(final ClientModInitializer mod) throws Exception {
    final Field field = FastZenraTiaClient.class.getDeclaredField("calibration");
    field.setAccessible(true);
    return (Calibration) field.get(mod);
  }

  /**
   * Reads what the mod wrote to disk, apart from the Calibration it holds in memory.
   */
  static Calibration saved() throws Exception {
    return new Gson().fromJson(Files.readString(FILE), Calibration.class);
  }

  /**
   * The press is only queued on the binding and taken by the mod on a later tick; with no earlier
   * Launcher.start no binding has code 86, and the press is lost.
   */
  static class_310 pressed(final float yaw, final float pitch, final class_243 motion) {
    final class_310 client = Launcher.newClient(yaw, pitch, motion);
    KeyBindingHelper.press(Launcher.KEY_V);
    return client;
  }

  /**
   * Each step ticks the world first and then fires the mod's end-of-tick handlers, the order
   * Launcher.tick sets.
   */
  static void run(final class_310 client, final int ticks) {
    for (int i = 0; i < ticks; i++) Launcher.tick(client);
  }

  static List<class_1297> all(final class_310 client, final Class<?> type) {
    final List<class_1297> found = new ArrayList<>();
    for (final class_1297 e : client.field_1687.method_18112()) if (type.isInstance(e)) found.add(e);
    return found;
  }

  static int count(final class_310 client, final int slot) {
    return client.field_1724.method_31548().method_5438(slot).count();
  }

  @Test
  void loadReadsTheSavedCalibrationAndRegistersTheKey() throws Exception {
    Files.createDirectories(FILE.getParent());
    // The pearlDrag of 5.0 must load as 0.99, while windSpeed 1.8 is kept as written.
    Files.writeString(FILE, "{\"pearlDrag\": 5.0, \"windSpeed\": 1.8}");
    final Calibration loaded = calibration(Launcher.start());
    assertEquals(0.99, loaded.pearlDrag);
    assertEquals(1.8, loaded.windSpeed);
    final class_304 key = KeyBindingHelper.bindings().get(0);
    // 86 is Launcher.KEY_V.
    assertEquals(86, key.code());
    assertEquals("key.fastpearlclutch.clutch", key.translationKey());
    assertEquals("fastpearlclutch:main", key.category().toString());
  }

  @Test
  void clutchThrowLeavesAlongTheCorrectedLookAndPutsSlotAndLookBack() throws Exception {
    Launcher.start();
    final class_243 motion = new class_243(0.2, 0.0, 0.1);
    final class_310 client = pressed(30.0F, -30.0F, motion);
    // One tick is enough for the whole throw: the pearl exists, slot 0 is selected again and the
    // look is back where it was.
    run(client, 1);
    final class_1297 pearl = all(client, class_1684.class).get(0);
    // The expected launch is rebuilt with the same Ballistics chain from a zero origin; only
    // velocity is compared, so the position given to pearlSpawn does not matter.
    final Ballistics.V inherited = Ballistics.inherited(new Ballistics.V(0.2, 0.0, 0.1), true);
    final Ballistics.V expected = Ballistics.pearlSpawn(new Ballistics.V(0, 0, 0),
        Ballistics.stabilizeLaunch(Ballistics.direction(30.0, -30.0), inherited, false), inherited).velocity();
    assertEquals(0.0, expected.distance(new Ballistics.V(pearl.velocity.field_1352, pearl.velocity.field_1351,
        pearl.velocity.field_1350)), 1.0E-5);
    assertEquals(0, client.field_1724.method_31548().method_67532());
    assertEquals(30.0F, client.field_1724.method_36454());
    assertEquals(-30.0F, client.field_1724.method_36455());
    final List<class_2828> sent = client.method_1562().sent;
    // Two look packets are sent, and the last one carries the original pitch of -30.
    assertEquals(2, sent.size());
    assertEquals(-30.0F, sent.get(1).pitch);
  }

  @Test
  void interceptFiresTheWindChargeIntoTheStraightUpPearl() throws Exception {
    Launcher.start();
    final class_310 client = pressed(0.0F, -80.0F, new class_243(0.3, 0, 0));
    run(client, 2);
    final class_243 pearl = all(client, class_1684.class).get(0).velocity;
    // A horizontal speed under 0.001 shows that the player's motion of 0.3 along x was cancelled
    // at launch.
    assertEquals(0.0, Math.hypot(pearl.field_1352, pearl.field_1350), 1.0E-3, "straight up, motion cancelled");
    assertEquals(1, all(client, class_8956.class).size());
    run(client, 20);
    // Twenty more ticks let the charge reach the pearl: one burst, and one charge used, so 64
    // falls to 63.
    assertEquals(1, client.field_1687.bursts);
    assertEquals(63, count(client, Launcher.WIND_SLOT));
  }

  @Test
  void learningIsSavedAndReadAtTheNextStart() throws Exception {
    Launcher.start();
    // Launcher.TICKS, 60, outlasts a whole attempt, so the outcome is recorded and saved before
    // the next line reads the file.
    run(pressed(0.0F, -30.0F, new class_243(0.2, 0, 0)), Launcher.TICKS);
    final Calibration saved = saved();
    assertEquals(1, saved.observedHits);
    assertEquals(1, saved.windSamples);
    assertTrue(saved.pearlSamples > 0);
    // From 0.99 and 0.03, one attempt's samples must move the drag down and the gravity up.
    assertTrue(saved.pearlDrag < 0.99 && saved.pearlGravity > 0.03, "moves toward the world's 0.988 and 0.032");
    // A second start must load the file just written rather than defaults.
    final Calibration next = calibration(Launcher.start());
    assertEquals(saved.pearlDrag, next.pearlDrag);
    assertEquals(saved.observedHits, next.observedHits);
  }

  @Test
  void anOpenScreenAbandonsTheAttemptAndSaves() throws Exception {
    Launcher.start();
    final class_310 client = pressed(0.0F, -90.0F, new class_243(0, 0, 0));
    run(client, 1);
    // One tick in, the attempt is under way and nothing has been saved yet.
    assertFalse(Files.exists(FILE));
    // A non-null screen makes the mod give up: no wind charge is used in the next 30 ticks, yet
    // the abandoned attempt is saved.
    client.field_1755 = new class_437();
    run(client, 30);
    assertEquals(64, count(client, Launcher.WIND_SLOT));
    assertTrue(Files.exists(FILE));
  }

  @Test
  void aimAtTargetGivesALaunchWhoseFlightPassesTheTarget() {
    final Ballistics.V origin = new Ballistics.V(0.0, 65.0, 0.0);
    final Ballistics.V target = new Ballistics.V(12.0, 67.0, -5.0);
    final Ballistics.Aim aim = Ballistics.aimAtTarget(origin, new Ballistics.V(0.1, 0.0, 0.0), target,
        0.99, 0.03, new Ballistics.V(1.0, 0.0, 0.0), 40);
    assertNotNull(aim);
    // Replays the flight as launch speed 1.5 along the aim plus the player's motion, stepped
    // aim.tick() times with the same drag 0.99 and gravity 0.03; it must end within 0.5 of the
    // target.
    Ballistics.State flight = new Ballistics.State(origin, aim.direction().multiply(1.5).add(new Ballistics.V(0.1, 0.0, 0.0)));
    for (int t = 0; t < aim.tick(); t++) flight = Ballistics.nextPearl(flight, 0.99, 0.03);
    assertEquals(0.0, flight.position().distance(target), 0.5);
  }
}
