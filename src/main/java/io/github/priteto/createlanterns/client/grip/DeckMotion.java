package io.github.priteto.createlanterns.client.grip;

/**
 * Estimates a deck's motion from sampled positions and headings: smoothed per-sample velocity,
 * acceleration and yaw rate, plus the raw second difference of position (the jolt).
 */
public final class DeckMotion {
    // A sample further than this from the last is treated as a teleport: the estimate re-seeds.
    static final double TELEPORT = 4.0;
    // Per-sample acceleration is clamped to this magnitude.
    static final double MAX_ACCEL = 0.1;
    // How far each estimate moves toward the fresh value per sample.
    static final double SPEED_EASE = 0.5;
    static final double ACCEL_EASE = 0.35;
    static final double TURN_EASE = 0.4;

    private double x, y, z, heading;
    // The last raw position difference.
    private double rawX, rawY, rawZ;
    private int readingCount;

    public double vx, vy, vz;
    public double ax, ay, az;
    /** Smoothed heading change per sample (radians), negated. */
    public double turn;
    /** The change between the last two raw position differences. */
    public double jx, jy, jz;

    /**
     * Feeds one sample of the deck's position and heading (radians).
     */
    public void sample(double position2X, double position2Y, double position2Z, double yaw) {
        double sampleX = position2X - this.x;
        double sampleY = position2Y - this.y;
        double sampleZ = position2Z - this.z;
        // Wrapped to a signed delta so crossing the +-pi seam does not read as a full spin.
        double spin = -Math.IEEEremainder(yaw - this.heading, 2.0 * Math.PI);
        // The position is stored before the teleport check, so after a re-seed the next difference
        // is measured from here.
        this.x = position2X;
        this.y = position2Y;
        this.z = position2Z;
        this.heading = yaw;
        // This also runs on the very first sample. reset() clears the count, and it is then set to
        // 1.
        if (this.readingCount == 0 || sampleX * sampleX + sampleY * sampleY + sampleZ * sampleZ > TELEPORT * TELEPORT) {
            reset();
            this.readingCount = 1;
            return;
        }
        if (this.readingCount == 1) {
            // The first difference seeds the estimates directly.
            this.rawX = sampleX;
            this.vx = sampleX;
            this.rawY = sampleY;
            this.vy = sampleY;
            this.rawZ = sampleZ;
            this.vz = sampleZ;
            this.turn = spin;
            this.readingCount = 2;
            return;
        }
        // The jolt comes from the two consecutive raw differences, not the smoothed velocity.
        this.jx = sampleX - this.rawX;
        this.jy = sampleY - this.rawY;
        this.jz = sampleZ - this.rawZ;
        this.rawX = sampleX;
        this.rawY = sampleY;
        this.rawZ = sampleZ;
        // Ease the velocity, then take the acceleration from its change.
        double vx0 = this.vx;
        double vy0 = this.vy;
        double vz0 = this.vz;
        // Each sample closes half the gap. For example, v = 0 with a difference of 0.2 gives v =
        // 0.1.
        this.vx += (sampleX - this.vx) * SPEED_EASE;
        this.vy += (sampleY - this.vy) * SPEED_EASE;
        this.vz += (sampleZ - this.vz) * SPEED_EASE;
        // The change in velocity is clamped to ±0.1 before easing, so one jolt cannot dominate the
        // acceleration.
        this.ax += (clamp(this.vx - vx0) - this.ax) * ACCEL_EASE;
        this.ay += (clamp(this.vy - vy0) - this.ay) * ACCEL_EASE;
        this.az += (clamp(this.vz - vz0) - this.az) * ACCEL_EASE;
        this.turn += (spin - this.turn) * TURN_EASE;
    }

    private static double clamp(double value) {
        return Math.clamp(value, -MAX_ACCEL, MAX_ACCEL);
    }

    public void reset() {
        this.vx = this.vy = this.vz = 0.0;
        this.ax = this.ay = this.az = 0.0;
        this.turn = 0.0;
        this.jx = this.jy = this.jz = 0.0;
        this.rawX = this.rawY = this.rawZ = 0.0;
        this.readingCount = 0;
    }

    /** Whether at least one real difference has been seen since the last reset. */
    public boolean known() {
        // Counts 2 only once a difference has seeded the velocity.
        return this.readingCount >= 2;
    }

    /** Horizontal speed per sample. */
    public double flatSpeed() {
        return Math.sqrt(this.vx * this.vx + this.vz * this.vz);
    }

    /** The horizontal velocity resolved against {@code yaw} (degrees) into {@code out[0..1]}. */
    public double[] along(float yaw, double[] out) {
        double ey = Math.toRadians(yaw);
        double sy = Math.sin(ey);
        double cy = Math.cos(ey);
        // out[0] is the component along (-sin yaw, cos yaw). out[1] is the component along (-cos
        // yaw, -sin yaw).
        out[0] = -this.vx * sy + this.vz * cy;
        out[1] = -(this.vx * cy + this.vz * sy);
        return out;
    }

    /** The acceleration resolved against {@code yaw} (degrees) into {@code out[0..1]}, vertical in {@code out[2]}. */
    public double[] accelAlong(float yaw, double[] out) {
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        out[0] = -this.ax * sin + this.az * cos;
        out[1] = -(this.ax * cos + this.az * sin);
        out[2] = this.ay;
        return out;
    }

    /** The raw jolt resolved against {@code yaw} (degrees) into {@code out[0..1]}, vertical in {@code out[2]}. */
    public double[] joltAlong(float yaw, double[] out) {
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        out[0] = -this.jx * sin + this.jz * cos;
        out[1] = -(this.jx * cos + this.jz * sin);
        out[2] = this.jy;
        return out;
    }
}
