package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.calling.FallingShip;
import io.github.priteto.createlanterns.calling.ship.ShipDesign;
import io.github.priteto.createlanterns.calling.ship.ShipModel;
import io.github.priteto.createlanterns.client.render.FallingShipRenderer;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Tracks falling ships on the client and emits their trail each tick: flame at the nose, fire
 * and smoke along the body, a smoke trail behind the tail, embers and engine exhaust.
 *
 * <p><strong>Render thread only.</strong>
 */
public final class ShipTrails {
    // Weakly held so a tracked ship is never kept alive by its trail.
    private static final Set<FallingShip> SHIPS = Collections.newSetFromMap(new WeakHashMap<>());
    /** Each ship's tail point at the previous tick, so the smoke trail fills the gap between. */
    private static final Map<FallingShip, Vec3> TAILS = new WeakHashMap<>();

    /**
     * Only static members; no instances are made.
     */
    private ShipTrails() {}

    /**
     * Begin trailing a ship.
     *
     * @param ship the ship to trail
     */
    public static void follow(FallingShip ship) {
        SHIPS.add(ship);
    }

    /**
     * Called every client tick: drops removed ships, then moves each tracked ship and emits one
     * tick of its trail.
     */
    public static void tick() {
        // With nothing tracked, the pruning below is skipped as well.
        if (SHIPS.isEmpty()) return;
        // Removed ships are dropped before flying, so a ship that is gone is never moved or given
        // a trail.
        SHIPS.removeIf(Entity::isRemoved);
        TAILS.keySet().removeIf(Entity::isRemoved);
        for (FallingShip ship : SHIPS) {
            ship.fly();
            shed(ship);
        }
    }

    /** Drop all trail state. */
    public static void clear() {
        SHIPS.clear();
        TAILS.clear();
    }

    /** A body-local point to world, through the given attitude and the ship's current position. */
    private static Vec3 world(FallingShip ship, Quaternionf turn, double x, double y, double z) {
        Vector3f p = turn.transform(new Vector3f((float) x, (float) y, (float) z));
        return ship.position().add(p.x, p.y, p.z);
    }

    /** A body-local point to world at the current partial tick, as the ship is drawn. Null when
     * the ship is removed. */
    private static Vec3 drawnAt(FallingShip ship, double x, double y, double z) {
        // Flash positions come from this supplier, which yields null once the ship is removed.
        if (ship.isRemoved()) return null;
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        Vector3f p = FallingShipRenderer.turn(ship, pt).transform(new Vector3f((float) x, (float) y, (float) z));
        return ship.getPosition(pt).add(p.x, p.y, p.z);
    }

    /** One tick of a ship's trail; the fire grows hotter as the flight progresses.
     *
     * @param ship the ship to emit the trail for */
    private static void shed(FallingShip ship) {
        RandomSource r = Fx.random();
        ShipDesign design = ship.design();
        Spectrum band = ship.band();
        // Particles are spawned at the tick-start pose (partial tick 0). The flashes use drawnAt
        // and follow the pose as it is drawn.
        Quaternionf turn = FallingShipRenderer.turn(ship, 0.0F);
        double progress = ship.progress(0.0F);
        Vec3 velocity = ship.direction(progress).scale(ship.speed(progress));
        Vec3 back = ship.direction(progress).scale(-1); // against the direction of flight
        List<ShipModel.Cell> cells = ShipModel.of(band).cells();
        // Throttle rises from 0.6 at progress 0 to 1.0 at progress 1; halfway through it is 0.8.
        float throttle = 0.6F + 0.4F * (float) ship.progress(0.0F);
        Fx.dark(false);

        // Flash and flame at the nose.
        double noseAlong = design.nose - 1;
        Fx.flash(() -> drawnAt(ship, 0, 0, noseAlong), 5.0F * throttle, 2, 0xFFD890, 0.6F);
        Vec3 nose = world(ship, turn, 0, 0, noseAlong);
        for (int i = Fx.count(9, 3); i > 0; i--) {
            Vec3 at = nose.add(r.nextGaussian() * 0.9, r.nextGaussian() * 0.9, r.nextGaussian() * 0.9);
            Vec3 v = velocity.scale(0.8 + r.nextDouble() * 0.16)
                            .add(r.nextGaussian() * 0.04, r.nextGaussian() * 0.04, r.nextGaussian() * 0.04);
            Fx.mote(at, v, 6 + r.nextInt(6), (1.0F + r.nextFloat() * 1.3F) * throttle,
                            Spectrum.Palette.mix(0xFF6A1A, 0xFFF4D0, r.nextFloat()), 0.9F)
                    .sprite(r.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE).drag(1.0F);
        }

        // Fire over random cells of the body, with smoke off every third.
        for (int i = Fx.count(10, 3); i > 0; i--) {
            // The model must have at least one cell, since nextInt(0) throws.
            ShipModel.Cell cell = cells.get(r.nextInt(cells.size()));
            Vec3 at = world(ship, turn, cell.x() + 0.5, cell.y() + 0.9, cell.z() + 0.5);
            Vec3 v = velocity.scale(0.72 + r.nextDouble() * 0.18).add(0, 0.03, 0);
            Fx.mote(at, v, 5 + r.nextInt(6), (0.5F + r.nextFloat() * 0.8F) * throttle,
                            Spectrum.Palette.mix(0xFF4A10, 0xFFD080, r.nextFloat()), 0.85F)
                    .sprite(Fx.Sprite.FLAME)
                    .drag(1.0F);
            // Every third flame mote also puts out smoke.
            if (i % 3 == 0) {
                Fx.smoke(at, back.scale(0.05).add(0, 0.03, 0), 130 + r.nextInt(60),
                                1.2F + r.nextFloat() * 0.9F, 0x2A2622, 0.6F)
                        .rise(0.001F).drag(0.97F).grow(3.4F).glow(0xFF7A2A, 0.08F);
            }
        }

        // Smoke trail from the tail, spread over the distance moved since the last tick.
        Vec3 tail = world(ship, turn, 0, 0.5, design.tail + 1);
        // On a ship's first tick there is no previous tail, so the gap is zero and a single puff
        // is made.
        Vec3 was = TAILS.getOrDefault(ship, tail);
        TAILS.put(ship, tail);
        // There is one puff per 1.4 blocks moved: a 7-block move gives ceil(5.0) = 5 puffs. There
        // is never fewer than one.
        int puffs = Math.max(1, Fx.count((int) Math.ceil(was.distanceTo(tail) / 1.4), 1));
        for (int i = 0; i < puffs; i++) {
            // Each puff lands at a random spot within its own 1/puffs share of the segment, so the
            // trail has no gaps or clumps.
            Vec3 at = was.lerp(tail, (i + r.nextDouble()) / puffs);
            Fx.smoke(at.add(r.nextGaussian() * 1.3, r.nextGaussian() * 1.3, r.nextGaussian() * 1.3),
                            back.scale(0.04), 160 + r.nextInt(80), 1.7F + r.nextFloat() * 1.2F, 0x221F1C, 0.66F)
                    .rise(0.001F).drag(0.975F).grow(2.7F).glow(0xFF6A20, 0.05F);
        }

        // Embers falling off the underside of random cells.
        for (int i = Fx.count(4, 1); i > 0; i--) {
            ShipModel.Cell cell = cells.get(r.nextInt(cells.size()));
            Vec3 at = world(ship, turn, cell.x() + 0.5, cell.y(), cell.z() + 0.5);
            Fx.mote(at, velocity.scale(0.4).add(r.nextGaussian() * 0.05, -0.05, r.nextGaussian() * 0.05),
                            30 + r.nextInt(20), 0.12F, 0xFFB050, 0.95F)
                    .sprite(Fx.Sprite.EMBER)
                    .gravity(0.01F);
        }

        // Band light and a flash at the tail.
        Fx.light(band);
        double tailAlong = design.tail;
        Fx.flash(() -> drawnAt(ship, 0, 0, tailAlong), 3.4F, 2, band.hardLight(), 0.75F);

        // Engine exhaust in the band's colour.
        Vec3 engines = world(ship, turn, 0, 0, tailAlong);
        for (int i = Fx.count(3, 1); i > 0; i--) {
            Vec3 v = velocity.scale(0.45 + r.nextDouble() * 0.2)
                            .add(r.nextGaussian() * 0.03, r.nextGaussian() * 0.03, r.nextGaussian() * 0.03);
            Fx.mote(engines.add(r.nextGaussian() * 0.5, r.nextGaussian() * 0.5, r.nextGaussian() * 0.5),
                            v, 10 + r.nextInt(8), 0.5F + r.nextFloat() * 0.5F, band.hardLight(), 0.85F)
                    .drag(1.0F);
        }

        Fx.dark(false);
    }
}
