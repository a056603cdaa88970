/*
 * Keeps running estimates of pearl drag and gravity, wind speed, wind lead and spawn delay, plus
 * hit and miss counts, stored as pretty-printed JSON in the Fabric config directory. Each note
 * method drops out-of-range measurements, moves the stored value a fixed fraction toward an
 * accepted one, and calls dirty; every 16th change saves. load and save both run sanitize, so a
 * non-finite or out-of-range value falls back to its default.
 */
package com.zenratia.fast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Learned physics estimates persisted in the config directory. */
public final class Calibration {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final Path FILE = FabricLoader.getInstance().getConfigDir()
      .resolve("fastpearlclutch-v5.json");

  public double pearlDrag = 0.99;
  public double pearlGravity = 0.03;
  public double windSpeed = 1.5;
  public double windLeadTicks = 0.0;
  public double observedSpawnDelay = 1.0;
  public int pearlSamples;
  public int windSamples;
  public int observedHits;
  public int observedMisses;

  /**
   * Transient, so Gson neither writes nor reads it; it counts changes since the last successful
   * save.
   */
  private transient int unsaved;

  public static Calibration load() {
    // A missing file, unreadable or unparsable content, or a JSON null all yield defaults without
    // reporting an error.
    if (!Files.isRegularFile(FILE)) return new Calibration();
    try {
      final Calibration value = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8),
          Calibration.class);
      if (value == null) return new Calibration();
      value.sanitize();
      return value;
    } catch (final Exception ignored) {
      return new Calibration();
    }
  }

  public void notePearlMotion(final Ballistics.V before, final Ballistics.V after) {
    // Drag is estimated from horizontal motion only, where after equals before·drag, so drag =
    // (a·b)/|b|². Horizontal speed squared below 0.025 is skipped.
    final double denominator = before.x() * before.x() + before.z() * before.z();
    if (denominator < 0.025) return;
    final double estimatedDrag =
        (after.x() * before.x() + after.z() * before.z()) / denominator;
    if (!Double.isFinite(estimatedDrag) || estimatedDrag < 0.975 || estimatedDrag > 1.005) return;
    // Inverts after.y = (before.y − gravity)·drag: before.y 0, drag 0.99 and after.y -0.0297 give
    // gravity 0.03.
    final double estimatedGravity = before.y() - after.y() / estimatedDrag;
    if (!Double.isFinite(estimatedGravity) || estimatedGravity < 0.005 || estimatedGravity > 0.065) return;
    pearlDrag = blend(pearlDrag, estimatedDrag, 0.035);
    pearlGravity = blend(pearlGravity, estimatedGravity, 0.035);
    ++pearlSamples;
    dirty();
  }

  public void noteWindSpeed(final double speed) {
    if (!Double.isFinite(speed) || speed < 1.05 || speed > 2.15) return;
    windSpeed = blend(windSpeed, speed, 0.08);
    ++windSamples;
    dirty();
  }

  public void noteSpawnDelay(final int ticksFromRequestToReceipt) {
    if (ticksFromRequestToReceipt < 0 || ticksFromRequestToReceipt > 9) return;
    // Whole-tick delays are blended at 12%, so the stored delay becomes fractional.
    observedSpawnDelay = blend(observedSpawnDelay, ticksFromRequestToReceipt, 0.12);
    dirty();
  }

  public void noteOutcome(final boolean hit, final double signedAlongPathMiss) {
    if (hit) ++observedHits;
    else ++observedMisses;
    // On a miss, nudge the wind lead by a bounded step and keep the total within [-1, 1].
    if (!hit && Double.isFinite(signedAlongPathMiss) && Math.abs(signedAlongPathMiss) < 4.5) {
      // A signed miss of 2 adds 0.11, while a miss of 3 would add 0.165 and is capped at 0.12;
      // misses of 4.5 or more leave the lead unchanged.
      windLeadTicks += Ballistics.clamp(signedAlongPathMiss * 0.055, -0.12, 0.12);
      windLeadTicks = Ballistics.clamp(windLeadTicks, -1.0, 1.0);
    }
    dirty();
  }

  private static double blend(final double previous, final double measured, final double weight) {
    // blend(1.0, 2.0, 0.25) gives 1.25.
    return previous * (1.0 - weight) + measured * weight;
  }

  private void sanitize() {
    pearlDrag = sane(pearlDrag, 0.975, 1.005, 0.99);
    pearlGravity = sane(pearlGravity, 0.005, 0.065, 0.03);
    windSpeed = sane(windSpeed, 1.05, 2.15, 1.5);
    windLeadTicks = sane(windLeadTicks, -1.0, 1.0, 0.0);
    observedSpawnDelay = sane(observedSpawnDelay, 0.0, 9.0, 1.0);
    pearlSamples = Math.max(0, pearlSamples);
    windSamples = Math.max(0, windSamples);
    observedHits = Math.max(0, observedHits);
    observedMisses = Math.max(0, observedMisses);
  }

  private static double sane(final double value, final double min, final double max,
      final double fallback) {
    return Double.isFinite(value) && value >= min && value <= max ? value : fallback;
  }

  private void dirty() {
    // If save fails, unsaved stays at 16 or more, so each later change retries.
    if (++unsaved >= 16) save();
  }

  public void save() {
    // Running sanitize first keeps values that load would reject out of the file, and it also
    // corrects this live object.
    sanitize();
    try {
      Files.createDirectories(FILE.getParent());
      Files.writeString(FILE, GSON.toJson(this), StandardCharsets.UTF_8);
      unsaved = 0;
    } catch (final IOException ignored) {
      // A failed save is ignored; the next update tries again.
    }
  }
}
