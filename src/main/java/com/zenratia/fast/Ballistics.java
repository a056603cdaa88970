/*
 * Simulates a drag-and-gravity projectile model tick by tick and solves aiming problems against
 * it. nextPearl is the single step rule, and pearlAt, matchPearl and intercept all iterate it;
 * pearlAt also interpolates linearly between whole ticks. aimAtTarget uses a running closed form
 * of the same recurrence instead of stepping a state. intercept searches quarter-tick flight times
 * for a straight-line wind heading that meets the moving pearl and still lands close when the
 * launch is earlier or later than expected. V is an immutable 3-vector record that supplies the
 * arithmetic for all of this.
 */
package com.zenratia.fast;

public final class Ballistics {
  private Ballistics() {}

  public record V(double x, double y, double z) {
    public V add(final V o) { return new V(x + o.x, y + o.y, z + o.z); }
    public V subtract(final V o) { return new V(x - o.x, y - o.y, z - o.z); }
    public V multiply(final double s) { return new V(x * s, y * s, z * s); }
    public double dot(final V o) { return x * o.x + y * o.y + z * o.z; }
    public double lengthSquared() { return dot(this); }
    public double length() { return Math.sqrt(lengthSquared()); }

    /**
     * Vectors shorter than 1e-9 become the zero vector instead of being divided by a near-zero
     * length, so callers such as pitch and stabilizeLaunch get zero rather than NaN or infinity.
     */
    public V normalized() {
      final double length = length();
      return length < 1.0E-9 ? new V(0.0, 0.0, 0.0) : multiply(1.0 / length);
    }

    public double distance(final V o) { return subtract(o).length(); }
    public boolean finite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }
  }

  public record State(V position, V velocity) {}
  public record Intercept(V direction, V position, double flightTicks, double error) {}
  public record Aim(V direction, double miss, double tick) {}

  public static double clamp(final double value, final double min, final double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * One tick of the model, with gravity applied before drag and the position advanced by the new
   * velocity. Example: vertical velocity 0, gravity 0.03 and drag 0.99 give a new vertical
   * velocity of -0.0297, and the position moves by that amount.
   */
  public static State nextPearl(final State state, final double drag, final double gravity) {
    final V velocity = new V(
        state.velocity.x() * drag,
        (state.velocity.y() - gravity) * drag,
        state.velocity.z() * drag
    );
    return new State(state.position.add(velocity), velocity);
  }

  /**
   * Yaw 0 and pitch 0 give (0, 0, 1), and yaw 90 gives (-1, 0, 0); positive pitch points downward
   * because y is -sin(pitch).
   */
  public static V direction(final double yawDegrees, final double pitchDegrees) {
    final double yaw = Math.toRadians(yawDegrees);
    final double pitch = Math.toRadians(pitchDegrees);
    return new V(
        -Math.sin(yaw) * Math.cos(pitch),
        -Math.sin(pitch),
        Math.cos(yaw) * Math.cos(pitch)
    );
  }

  /**
   * Inverse of direction's yaw: (0, 0, 1) maps to 0 and (-1, 0, 0) maps to 90.
   */
  public static double yaw(final V direction) {
    return Math.toDegrees(Math.atan2(-direction.x(), direction.z()));
  }

  /**
   * The input is normalized first, and y is clamped so that rounding cannot push asin outside [-1,
   * 1]; (0, -1, 0) gives 90.
   */
  public static double pitch(final V direction) {
    return Math.toDegrees(-Math.asin(clamp(direction.normalized().y(), -1.0, 1.0)));
  }

  /** Velocity inherited by a newly thrown projectile. Vertical motion is dropped when grounded. */
  public static V inherited(final V entityVelocity, final boolean onGround) {
    return new V(entityVelocity.x, onGround ? 0.0 : entityVelocity.y, entityVelocity.z);
  }

  /** Adjusts the wanted launch direction so that the inherited motion is compensated. */
  public static V stabilizeLaunch(final V desired, final V entityVelocity, final boolean straightUp) {
    final V unit = desired.normalized();
    // Other than straight up, entities moving faster than 1.2 per tick get the plain unit vector
    // with no compensation.
    if (!straightUp && entityVelocity.length() > 1.2) return unit;
    // The horizontal part is the negated entity motion divided by 1.5, so 1.5 times it cancels the
    // inherited motion, and vy fills the rest up to unit length. Example: motion (0.3, y, 0) gives
    // vx -0.2 and vy about 0.98. A budget below 1.5 keeps vx² + vz² under 1.
    if (straightUp) {
      // Cancel the inherited horizontal motion with the 1.5 launch speed and aim the rest upward.
      final double horizontalBudget = 1.45;
      final double current = Math.hypot(entityVelocity.x(), entityVelocity.z());
      if (current >= horizontalBudget) return unit;
      final double scale = 1.5;
      final double vx = -entityVelocity.x() / scale;
      final double vz = -entityVelocity.z() / scale;
      final double vy = Math.sqrt(Math.max(0.0, 1.0 - vx * vx - vz * vz));
      return new V(vx, vy, vz);
    }
    // Subtracts the inherited motion from the wanted 1.5-speed velocity and renormalizes. The
    // thrown motion 1.5·result + velocity points exactly along desired only when |1.5·unit −
    // velocity| equals 1.5.
    return unit.multiply(1.5).subtract(entityVelocity).normalized();
  }

  /** Spawn state of a thrown pearl: slightly below the eye, launch speed 1.5 plus inherited motion. */
  public static State pearlSpawn(final V eye, final V direction, final V entityVelocity) {
    final V start = eye.add(new V(0.0, -0.1, 0.0));
    final V motion = direction.normalized().multiply(1.5).add(entityVelocity);
    return new State(start, motion);
  }

  /** Minimum distance from one observed pearl to a model trajectory over maxTicks ticks. */
  public static double matchPearl(final V observed, final State start, final double drag,
      final double gravity, final int maxTicks) {
    // The start position counts as tick 0, so maxTicks 0 returns the distance to the start. Only
    // whole-tick positions are compared, not the path between them.
    State predicted = start;
    double best = observed.distance(predicted.position());
    for (int t = 0; t < maxTicks; ++t) {
      predicted = nextPearl(predicted, drag, gravity);
      best = Math.min(best, observed.distance(predicted.position()));
    }
    return best;
  }

  /** Wind position: start + (windSpeed * direction + inherited) * flightTicks. */
  public static V windAt(final V start, final V direction, final V entityVelocity,
      final double windSpeed, final double flightTicks) {
    final V velocity = direction.normalized().multiply(windSpeed).add(entityVelocity);
    return start.add(velocity.multiply(flightTicks));
  }

  /**
   * Searches flight times for the launch direction that reaches the target. Launches needing a speed
   * other than 1.5 are penalized rather than rejected; directions near the preferred one score better.
   */
  public static Aim aimAtTarget(final V origin, final V entityVelocity, final V target,
      final double drag, final double gravity, final V preferred, final int maxTicks) {
    // Running closed form: after n ticks, geometricDecay is d + d² + … + dⁿ, so a launch velocity
    // u moves u·geometricDecay, and position holds the summed gravity-only vertical drop. With
    // drag 0.99 and gravity 0.03, tick 1 gives geometricDecay 0.99 and position -0.0297.
    Aim best = null;
    double geometricDecay = 0.0;
    double position = 0.0;
    double velocity = 0.0;

    for (int tick = 1; tick <= maxTicks; ++tick) {
      geometricDecay = (geometricDecay + 1.0) * drag;
      velocity = (velocity - gravity) * drag;
      position += velocity;
      if (geometricDecay < 1.0E-6) continue;

      // Solves origin + (impulse + entityVelocity)·decay + drop = target for the launch impulse,
      // whose length is the speed this flight time would need.
      final V remaining = target.subtract(origin).subtract(new V(0.0, position, 0.0));
      final V impulse = remaining.multiply(1.0 / geometricDecay).subtract(entityVelocity);
      final double speed = impulse.length();
      if (speed < 1.0E-3) continue;

      final V candidate = impulse.multiply(1.0 / speed);
      // The unit candidate is relaunched at the fixed speed 1.5, so miss combines that launch's
      // positional error with clampError, both growing with |1.5 − speed|.
      final V predicted = origin.add(candidate.multiply(1.5).add(entityVelocity).multiply(geometricDecay))
          .add(new V(0.0, position, 0.0));
      final double clampError = Math.abs(1.5 - speed) * geometricDecay;
      final double miss = predicted.distance(target) + clampError;
      final double preferenceError = 0.22 * (1.0 - clamp(candidate.dot(preferred.normalized()), -1.0, 1.0));
      // The preference term adds up to 0.44 for the opposite heading, and 0.001 per tick breaks
      // ties toward shorter flights. The score of best is recomputed from its stored fields, and
      // the method returns null when every tick is skipped or maxTicks is below 1.
      final double score = miss + preferenceError + tick * 0.001;
      final double bestScore = best == null ? Double.POSITIVE_INFINITY
          : best.miss + 0.22 * (1.0 - clamp(best.direction.dot(preferred.normalized()), -1.0, 1.0)) + best.tick * 0.001;
      if (best == null || score < bestScore) best = new Aim(candidate, miss, tick);
    }
    return best;
  }

  public static double pointToSegmentDistance(final V point, final V start, final V end) {
    final V segment = end.subtract(start);
    final double lengthSquared = segment.lengthSquared();
    // The projection parameter is clamped to [0, 1], giving the nearest point on the segment; a
    // segment with squared length below 1e-9 uses start. Example: point (1, 1, 0) against (0, 0,
    // 0)–(2, 0, 0) gives t 0.5 and distance 1.
    final double t = lengthSquared < 1.0E-9 ? 0.0
        : clamp(point.subtract(start).dot(segment) / lengthSquared, 0.0, 1.0);
    return point.distance(start.add(segment.multiply(t)));
  }

  /** Finds a wind heading that meets the pearl, robust against launch delay variations. */
  public static Intercept intercept(final State pearl, final V eye, final V entityVelocity,
      final double windSpeed, final double drag, final double gravity, final double learnedSpawnDelay) {
    // Null means invalid input or a wind speed of at most 0.1; null is also returned when no
    // flight time passes the filters below.
    if (pearl == null || pearl.position() == null || pearl.velocity() == null ||
        !pearl.position().finite() || !pearl.velocity().finite() || !eye.finite() ||
        !entityVelocity.finite() || windSpeed <= 0.1) return null;

    // released is the assumed launch delay in ticks: learnedSpawnDelay 0 gives 0.45 and 1 gives
    // 0.8, capped to [0.10, 0.85].
    final double released = clamp(0.45 + learnedSpawnDelay * 0.35, 0.10, 0.85);
    final double[] phase = {-0.35, 0.0, 0.35};
    Intercept best = null;
    double bestScore = Double.POSITIVE_INFINITY;

    // Flight times from 2 to 26 ticks in quarter-tick steps.
    for (int step = 8; step <= 104; ++step) {
      // The pearl is sampled at tau + released because it keeps flying during the launch delay.
      final double tau = step * 0.25;
      final V nominalLaunch = eye.add(entityVelocity.multiply(released));
      final V nominalPearl = pearlAt(pearl, tau + released, drag, gravity);
      // Dividing the needed displacement by tau gives the required velocity, and removing the
      // inherited motion leaves the launch part. Only its direction is kept, so nominalError
      // checks the miss at the actual windSpeed.
      final V inertialDirection = nominalPearl.subtract(nominalLaunch).multiply(1.0 / tau)
          .subtract(entityVelocity);
      final double speed = inertialDirection.length();
      if (speed < 0.1 || !Double.isFinite(speed)) continue;
      final V direction = inertialDirection.multiply(1.0 / speed);

      final V nominalImpact = nominalLaunch.add(direction.multiply(windSpeed).add(entityVelocity).multiply(tau));
      final double nominalError = nominalImpact.distance(nominalPearl);
      if (nominalError > 0.7) continue;
      // Targets too close to the launch point are skipped.
      if (nominalPearl.distance(nominalLaunch) < 1.75) continue;

      // Evaluate the heading with earlier and later launch delays.
      double worst = 0.0;
      double average = 0.0;
      for (final double offset : phase) {
        // The clamp keeps the earliest offset from giving a negative delay, for example released
        // 0.10 − 0.35.
        final double latency = clamp(released + offset, 0.0, 1.3);
        final V launch = eye.add(entityVelocity.multiply(latency));
        final V target = pearlAt(pearl, tau + latency, drag, gravity);
        final V impact = launch.add(direction.multiply(windSpeed).add(entityVelocity).multiply(tau));
        final double error = target.distance(impact);
        average += error / phase.length;
        worst = Math.max(worst, error);
      }
      if (worst > 0.98) continue;

      // Worst-case error weighs most, then the average, the nominal error and a 0.018-per-tick
      // bias toward shorter flights. The stored error is the worst case, not the nominal one.
      final double score = worst * 1.5 + average * 0.8 + nominalError * 0.4 + tau * 0.018;
      if (score < bestScore) {
        bestScore = score;
        best = new Intercept(direction, nominalPearl, tau, worst);
      }
    }
    return best;
  }

  /** Interpolated simulation for fractional tick matching. */
  public static V pearlAt(final State start, final double tick, final double drag, final double gravity) {
    // A non-positive tick returns the start position. Tick 2.5 steps twice and then moves halfway
    // toward the third step, re-simulating from start on each call.
    if (tick <= 0.0) return start.position();
    State beforeState = start;
    final int floor = (int) tick;
    for (int i = 0; i < floor; ++i) beforeState = nextPearl(beforeState, drag, gravity);
    final double remainder = tick - floor;
    if (remainder < 1.0E-7) return beforeState.position();
    final State afterState = nextPearl(beforeState, drag, gravity);
    return beforeState.position().add(afterState.position().subtract(beforeState.position()).multiply(remainder));
  }
}
