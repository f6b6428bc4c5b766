package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.RideSettings;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Полётная математика ядра: скорости передач, разгон, поворот, крен,
 * покачивание и посадка.
 */
public final class RideMotion {
    /** Крейсерская скорость. */
    public static final double CRUISE = 10.0;
    /** Скорость рывка. */
    public static final double SPRINT = 18.0;
    /** Базовая скорость подъёма. */
    public static final double CLIMB = 5.0;

    /**
     * Скорость, при которой расход на полёт удваивается.
     */
    public static final double COST_SPEED = 50.0;

    /**
     * Скорости передач.
     */
    public static final List<Integer> GEAR_SPEEDS = List.of(10, 18, 25, 35, 50, 75);

    /**
     * Шаг скорости.
     */
    public static final int STEP = 25;

    /**
     * Верхний предел скорости.
     */
    public static final double TOP_SPEED = 100.0;

    public static final int MAX_SPEED = 200;

    /**
     * Разгон: предел изменения скорости за секунду.
     */
    public static final double ACCELERATION = 12.0;

    /**
     * Торможение, когда цель медленнее текущей скорости.
     *
     * @see #ACCELERATION
     */
    public static final double DECELERATION = 16.0;

    /**
     * Предел отрыва метки от тела.
     */
    public static final double MAX_LEAD = 5.0;

    /**
     * Скорость поворота, радиан в секунду.
     */
    public static final double TURN_RATE = Math.toRadians(90.0);

    /**
     * Предел поворота цели курса от прицела, радиан.
     */
    public static final double MAX_TURN_AHEAD = Math.PI;

    /**
     * Насколько цель курса с клавиш может обогнать прицел.
     */
    public static final double KEY_LEAD = TURN_RATE * 0.1;

    /**
     * Кэш скоростей передач из настроек.
     */
    private static final Gears.Cached WORLD = new Gears.Cached(1.0);

    /**
     * Предел расхождения прицела с фактическим курсом.
     */
    public static final double MAX_AIM_LEAD = Math.PI / 2;

    /**
     * Крен на единицу ускорения.
     */
    public static final double BANK = 0.008;

    /**
     * Предел крена от ускорения.
     */
    public static final double MAX_BANK = Math.toRadians(6.0);

    /**
     * Доля сближения крена с целью за шаг.
     */
    public static final double BANK_EASE = 0.06;

    /**
     * Делитель для крена на повороте.
     */
    public static final double CARVE_SCALE = 30.0;

    /**
     * Предел крена на повороте.
     */
    public static final double MAX_ROLL = Math.toRadians(10.0);

    /**
     * Частота покачивания.
     */
    public static final double BOB_RATE = 0.33;

    /**
     * Масса, выше которой покачивание слабеет.
     */
    public static final double BOB_MASS = 20.0;

    /**
     * Скорость метки, ниже которой считаем зависание.
     */
    public static final double HOVERING = 0.5;

    /**
     * Время нарастания покачивания.
     */
    public static final double BOB_FADE_IN_TIME = 1.0;

    /**
     * Скорость спуска на блок высоты.
     */
    public static final double DESCENT_PER_BLOCK = 0.25;

    /**
     * Нижний предел скорости спуска.
     */
    public static final double MIN_DESCENT_SPEED = 2.0;

    /**
     * Верхний предел скорости спуска.
     */
    public static final double MAX_DESCENT_SPEED = 8.0;

    /**
     * Скорость, ниже которой при посадке считаем, что стоим.
     */
    public static final double RESTING = 0.25;

    /**
     * Шагов покоя подряд до посадки.
     */
    public static final int RESTING_STEPS = 10;

    /**
     * Скорость падения, с которой считаем спуск начатым.
     */
    public static final double DESCENDING_SPEED = 0.4;
    public static final int DESCENT_GRACE_STEPS = 40;

    public static final double MIN_SWEEP_DISTANCE = 0.3;

    /**
     * Отступ внутрь препятствия при проверке касания.
     */
    public static final double TOUCH_MARGIN = 0.05;

    /**
     * Зазор, на котором останавливаемся перед препятствием.
     */
    public static final double SKIN = 0.25;

    private RideMotion() {}

    /**
     * Направление желаемого движения по рысканью {@code yaw}; ввод обрезается до [-1, 1].
     */
    public static Vector3d wishDirection(float yaw, double forward, double vertical, Vector3d out) {
        double y = Math.toRadians(yaw);
        double ahead = Math.clamp(forward, -1.0, 1.0);
        // Yaw 0 points to +Z and yaw 90 to -X. The vertical input is not scaled by forward, so the
        // result can be longer than 1.
        return out.set(-Math.sin(y) * ahead, Math.clamp(vertical, -1.0, 1.0), Math.cos(y) * ahead);
    }

    /**
     * Желаемая скорость на первой передаче.
     */
    public static Vector3d speed(Vector3dc wishDirection, boolean sprint, Vector3d out) {
        return speed(wishDirection, 0, sprint, out);
    }

    /**
     * Желаемая скорость по направлению: по горизонтали — скорость передачи, по вертикали — скорость подъёма.
     */
    public static Vector3d speed(Vector3dc wishDirection, int gear, boolean sprint, Vector3d out) {
        double flat = speedOf(gear, sprint);
        // Climb speed follows the gear's horizontal speed, so higher gears also climb faster.
        double climbSpeed = climbSpeed(flat);
        return out.set(wishDirection.x() * flat, wishDirection.y() * climbSpeed, wishDirection.z() * flat);
    }

    /**
     * Скорости передач по настройкам сервера.
     */
    public static double[] gears() {
        RideSettings ride = GLConfig.SERVER.ride();
        return WORLD.of(ride.gears(), ride.gearStep(), ride.topSpeed(), ride.speed());
    }

    public static int topGear() {
        return gears().length - 1;
    }

    /**
     * Скорость передачи {@code gear}; рывок берёт передачу выше.
     */
    public static double speedOf(int gear, boolean sprint) {
        double[] gears = gears();
        // The long cast keeps gear + 1 from overflowing. Negative gears give the first gear, and
        // sprint on the top gear stays on the top gear.
        return gears[Math.clamp((long) gear + (sprint ? 1 : 0), 0, gears.length - 1)];
    }

    /**
     * Скорость рывка с первой передачи.
     */
    public static double sprint() {
        return speedOf(0, true);
    }

    public static double topSpeed() {
        double[] gears = gears();
        return gears[gears.length - 1];
    }

    /**
     * Множитель темпа: не меньше 1, растёт как корень из отношения скорости к рывку.
     */
    public static double pace(double speed) {
        // Pace stays 1 up to sprint speed. At four times the sprint speed it is 2. Negative speeds
        // count as 0.
        return Math.max(1.0, Math.sqrt(Math.max(0.0, speed) / sprint()));
    }

    /**
     * Скорость подъёма при горизонтальной скорости {@code speed}.
     */
    public static double climbSpeed(double speed) {
        return CLIMB * GLConfig.SERVER.ride().speed() * pace(speed);
    }

    /**
     * Сближает скорость с целевой с единичным темпом.
     */
    public static Vector3d approach(Vector3d velocity, Vector3dc target, double dt, Vector3d change) {
        return approach(velocity, target, dt, 1.0, change);
    }

    /**
     * Сближает скорость с целевой не быстрее {@link #ACCELERATION} (или {@link #DECELERATION} при замедлении),
     * умноженного на темп.
     *
     * @return изменение скорости, записанное в {@code change}
     */
    public static Vector3d approach(Vector3d velocity, Vector3dc target, double dt, double pace, Vector3d change) {
        double fromX = velocity.x;
        double fromY = velocity.y;
        double fromZ = velocity.z;
        // A non-finite pace or a pace below 1 falls back to 1, so pace can only speed changes up.
        double brisk = Double.isFinite(pace) ? Math.max(1.0, pace) : 1.0;

        double dx = target.x() - velocity.x;
        double dz = target.z() - velocity.z;
        double gap = Math.sqrt(dx * dx + dz * dz);

        if (gap > 0.0) {
            // Compares horizontal magnitudes only. Reversing at the same speed counts as
            // accelerating.
            boolean slowing = (target.x() * target.x() + target.z() * target.z()) < (velocity.x * velocity.x + velocity.z * velocity.z);
            double most = (slowing ? RideMotion.DECELERATION : RideMotion.ACCELERATION) * brisk * dt;
            // k never exceeds 1, so velocity never overshoots the target. Example: gap 5, dt 0.05
            // gives at most 0.6 and k 0.12.
            double k = Math.min(1.0, most / gap);
            velocity.x += dx * k;
            velocity.z += dz * k;
        }

        // Vertical speed is limited separately from the horizontal plane and is not part of gap.
        double dy = target.y() - velocity.y;
        if (dy != 0.0) {
            double most = (Math.abs(target.y()) < Math.abs(velocity.y) ? RideMotion.DECELERATION : RideMotion.ACCELERATION) * brisk * dt;
            velocity.y += Math.clamp(dy, -most, most);
        }
        // velocity is changed in place; the returned vector holds only the difference.
        return change.set(velocity.x - fromX, velocity.y - fromY, velocity.z - fromZ);
    }

    /**
     * Двигает метку по скорости; если та ушла от тела дальше {@link #MAX_LEAD}, подтягивает её и правит скорость.
     *
     * @return была ли правка
     */
    public static boolean advance(Vector3d mark, Vector3d velocity, Vector3dc body, double dt) {
        double fromX = mark.x;
        double fromY = mark.y;
        double fromZ = mark.z;
        mark.fma(dt, velocity);
        double lead = mark.distance(body);
        if (lead <= MAX_LEAD) return false;
        // Puts the mark back on the sphere of radius MAX_LEAD around the body. dt must be
        // non-zero, because the velocity below is divided by it.
        mark.sub(body).mul(MAX_LEAD / lead).add(body);
        // Скорость — та, что на самом деле прошла метка
        velocity.set((mark.x - fromX) / dt, (mark.y - fromY) / dt, (mark.z - fromZ) / dt);
        return true;
    }

    /**
     * Точка-цель для тела по метке, её скорости и прежней скорости {@code was}.
     */
    public static Vector3d target(Vector3dc mark, Vector3dc velocity, Vector3dc was, double dt, Vector3d out) {
        double damped = 0.17142857142857143;
        double sped = 1.0 / (70.0 * dt);
        return out.set(mark).fma(-dt, velocity).fma(damped, was).add((velocity.x() - was.x()) * sped, (velocity.y() - was.y()) * sped, (velocity.z() - was.z()) * sped);
    }

    // ── Движение, геометрия: ────────────────────────────────────────

    /**
     * Через какую долю пути {@code way} коробка {@code box} упрётся в {@code other};
     * {@code +inf}, если не упрётся в пределах {@code reach} или уже внутри.
     */
    public static double sweepDistance(AABB box, Vec3 way, double reach, AABB other) {
        double enter = 0.0, leave = reach;
        boolean inside = true;
        for (Direction.Axis axis : Direction.Axis.values()) {
            double lo = box.min(axis), hi = box.max(axis);
            // Shrinks the obstacle by up to TOUCH_MARGIN per side, but never more than a quarter
            // of its size, so thin obstacles keep some thickness.
            double in = Math.min(RideMotion.TOUCH_MARGIN, (other.max(axis) - other.min(axis)) / 4.0);
            double from = other.min(axis) + in, to = other.max(axis) - in;
            // A box already overlapping the shrunk obstacle gets +inf, so it can move out instead
            // of being stuck.
            inside &= hi > from && lo < to;
            double d = axis.choose(way.x, way.y, way.z);
            // With no motion on this axis, a box that does not already overlap on it can never
            // hit.
            if (Math.abs(d) < 1e-9) {
                if (hi <= from || lo >= to) return Double.POSITIVE_INFINITY;
            } else {
                // Entry and exit are measured in units of way. leave starts at reach, so hits
                // beyond reach are dropped. Example: hi 0, from 2.05, d 1 gives enter 2.05.
                enter = Math.max(enter, (d > 0 ? from - hi : to - lo) / d);
                leave = Math.min(leave, (d > 0 ? to - lo : from - hi) / d);
                if (enter > leave) return Double.POSITIVE_INFINITY;
            }
        }
        return inside ? Double.POSITIVE_INFINITY : enter;
    }

    /**
     * Скорость, с которой за шаг не подойти к препятствию ближе {@link #SKIN}.
     */
    public static double shortOf(double sweepDistance, double speed, double dt) {
        // Example: distance 1.0, speed 20, dt 0.05: 0.75 < 1.0, so the speed becomes 15. A
        // distance already inside SKIN gives 0.
        if (sweepDistance - RideMotion.SKIN < speed * dt)
            return Math.max(0.0, sweepDistance - RideMotion.SKIN) / dt;
        return speed;
    }

    /**
     * Поворот цели курса с клавиш, не дальше {@link #KEY_LEAD} от прицела.
     */
    public static double steer(double goal, double aim, double turn, double dt) {
        if (!Double.isFinite(turn) || turn == 0.0) return goal;
        double by = Math.clamp(turn, -1.0, 1.0) * RideMotion.TURN_RATE * dt;
        // The goal never moves against the key. A goal already past aim ± KEY_LEAD (9 degrees) is
        // left where it is.
        return by > 0.0 ? Math.max(goal, Math.min(goal + by, aim + RideMotion.KEY_LEAD))
                        : Math.min(goal, Math.max(goal + by, aim - RideMotion.KEY_LEAD));
    }

    /**
     * Курс по ориентации, радианы.
     */
    public static double heading(Quaterniondc orientation) {
        Vector3d forward = orientation.transform(new Vector3d(0, 0, 1));
        // +Z gives 0 and +X gives π/2. For the direction from wishDirection with yaw y this equals
        // -y in radians, which is why turn subtracts degrees.
        return Math.atan2(forward.x, forward.z);
    }

    /**
     * Поворот цели курса на {@code degrees}, не дальше пол-оборота от прицела.
     */
    public static double turn(double goal, double aim, double degrees) {
        // Each call turns by at most 90 degrees.
        double next = goal - Math.toRadians(Math.clamp(degrees, -90.0, 90.0));
        return Math.clamp(next, aim - Math.PI, aim + Math.PI);
    }

    /**
     * Держит прицел не дальше {@link #MAX_AIM_LEAD} от фактического курса.
     */
    public static double leash(double aim, double actual) {
        // actual, приведённый к ближайшему к aim обороту
        double near = aim + Math.IEEEremainder(actual - aim, 2.0 * Math.PI);
        // The remainder lies in [-π, π], so near is actual on the turn closest to aim. aim itself
        // stays unwrapped.
        return Math.clamp(aim, near - MAX_AIM_LEAD, near + MAX_AIM_LEAD);
    }

    /**
     * Поворачивает прицел к цели не быстрее {@link #TURN_RATE}.
     */
    public static double slew(double aim, double goal, double dt) {
        double most = RideMotion.TURN_RATE * dt;
        // Angles are compared without wrapping; leash keeps aim near actual in the same unwrapped
        // range.
        return aim + Math.clamp(goal - aim, -most, most);
    }

    /**
     * Сглаженный наклон от горизонтального ускорения.
     */
    public static Vector3d bank(Vector3d lean, Vector3dc change, double dt) {
        double ax = change.x() / dt, az = change.z() / dt;
        double tx = ax * RideMotion.BANK, tz = az * RideMotion.BANK;
        // Lean magnitude is capped at sin(6°), about 0.105. Example: a change of 0.8 over dt 0.05
        // gives 0.128 and is scaled down to the cap.
        double most = Math.sin(RideMotion.MAX_BANK);
        double size = Math.sqrt(tx * tx + tz * tz);
        if (size > most) {
            tx *= most / size;
            tz *= most / size;
        }
        // Moves 6% toward the target each call, so the result depends on the call rate, not on dt.
        lean.x += (tx - lean.x) * RideMotion.BANK_EASE;
        lean.z += (tz - lean.z) * RideMotion.BANK_EASE;
        // Only the horizontal parts tilt the up vector in aim.
        lean.y = 0.0;
        return lean;
    }

    /**
     * Сглаженный крен на повороте.
     */
    public static double roll(double roll, double speed, double turnRate) {
        // A positive turn rate gives a negative roll. Example: speed 10 at π/2 per second gives
        // about -27.6° before clamping to -10°.
        double goal = Math.clamp(Math.atan(speed * -turnRate / 30.0), -RideMotion.MAX_ROLL, RideMotion.MAX_ROLL);
        return roll + (goal - roll) * RideMotion.BANK_EASE;
    }

    /**
     * Ориентация по курсу и наклону, без крена.
     */
    public static Quaterniond aim(double heading, Vector3dc lean, Quaterniond out) {
        return aim(heading, lean, 0.0, out);
    }

    /**
     * Ориентация по курсу, наклону и крену.
     *
     * @param roll крен, радианы
     */
    public static Quaterniond aim(double heading, Vector3dc lean, double roll, Quaterniond out) {
        double across = Math.tan(roll);
        // Roll is added as a sideways offset of the up vector, across the heading.
        Vector3d up = new Vector3d(lean.x() - Math.cos(heading) * across, 1.0, lean.z() + Math.sin(heading) * across).normalize();
        // The multiplication order turns by heading first, then tilts toward up.
        return out.rotationTo(0, 1, 0, up.x, up.y, up.z).mul(new Quaterniond().rotationY(heading));
    }

    // ── Движение, время: ────────────────────────────────────────

    /**
     * Покачивание при зависании; у тяжёлых слабее.
     */
    public static double bob(double seconds, double phase, double amplitude, double mass, double hover) {
        // Mass above BOB_MASS weakens the bob: mass 80 halves it. Non-positive mass and negative
        // amplitude are guarded.
        double most = Math.max(0.0, amplitude) * Math.min(1.0, Math.sqrt(RideMotion.BOB_MASS / Math.max(mass, 1e-6)));
        // 2π · BOB_RATE
        return most * Math.clamp(hover, 0.0, 1.0) * Math.sin(2.0734511513692637 * seconds + phase);
    }

    /**
     * Нарастание зависания, пока метка почти стоит; сбрасывается при движении.
     */
    public static double hover(double hover, double markSpeed, double dt) {
        // Rises from 0 to 1 over one second while the mark nearly stands still. Any movement drops
        // it to 0 at once.
        return markSpeed < RideMotion.HOVERING ? Math.min(1.0, hover + dt / RideMotion.BOB_FADE_IN_TIME) : 0.0;
    }

    /**
     * Угол наклона от вертикали, радианы.
     */
    public static double lean(Quaterniondc orientation) {
        Vector3d up = orientation.transform(new Vector3d(0, 1, 0));
        // The clamp keeps acos from getting values just past ±1 through rounding.
        return Math.acos(Math.clamp(up.y, -1.0, 1.0));
    }

    /**
     * Скорость спуска по высоте.
     */
    public static double descentSpeed(double height) {
        // Example: height 20 gives 5. Heights below 8 give 2, heights above 32 give 8.
        return Math.clamp(height * RideMotion.DESCENT_PER_BLOCK, RideMotion.MIN_DESCENT_SPEED, RideMotion.MAX_DESCENT_SPEED);
    }

    /**
     * Расход на удержание полёта по массе и скорости.
     */
    public static float upkeep(double mass, double speed) {
        // Example: mass 50 at speed 50 gives (0.2 + 0.2) × 2 = 0.8.
        return (0.2f + 0.004f * (float) mass) * (float) (1.0 + speed / COST_SPEED);
    }

    /**
     * Счёт посадки: сели, когда после спуска стоим {@link #RESTING_STEPS} шагов подряд.
     */
    public static final class Landing {
        private int steps, still;
        private boolean descending;

        /**
         * @return сели ли
         */
        public boolean step(double vy, double speed) {
            steps++;
            if (vy < -RideMotion.DESCENDING_SPEED) descending = true;

            // For the first 40 steps nothing counts unless a descent was seen. After that, resting
            // counts even without a descent. descending stays set until reset.
            if (!descending && steps < RideMotion.DESCENT_GRACE_STEPS) return false;
            still = speed < RideMotion.RESTING ? still + 1 : 0;
            return still >= RideMotion.RESTING_STEPS;
        }

        public boolean descending() {
            return descending;
        }

        public void reset() {
            still = steps = 0;
            descending = false;
        }
    }
}
