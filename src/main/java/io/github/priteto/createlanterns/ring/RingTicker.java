package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.DeedPoints;
import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.ConstructWill;
import io.github.priteto.createlanterns.power.Willpower;

import net.minecraft.server.level.ServerPlayer;

/**
 * The per-tick update of a worn ring: power transitions, the drains of each
 * power, resolve recovery, passive regeneration, warnings and syncing.
 */
public final class RingTicker {

    private RingTicker() {
    }

    /**
     * Order matters: capacity and charging expiry come first, the powers spend next, then
     * regeneration compares against the snapshot, and warnings and sync come last.
     */
    public static void tick(ServerPlayer player) {
        RingState state = RingService.worn(player);
        if (state == null) {
            return;
        }

        long now = player.level().getGameTime();
        float will = RingService.profile(player).willpower();
        GLConfig.Server cfg = GLConfig.SERVER;

        // Refreshed first so every later step reads the current capacity.
        RingService.refreshCapacity(state);

        // Before anything reads energy.
        state.expireCharging(now);

        // Taken after charging expiry, so the regeneration check below sees only what this tick's
        // powers spent.
        float before = state.energy();

        // Spectators turn the ring off.
        if (player.isSpectator() && state.power().isOn()) {
            // An 8-tick deactivation, finished by the transition check below.
            state.setPower(RingPower.DEACTIVATING, now, 8);
        }

        // While wonGame is set, every construct is released whatever the power state.
        if (player.wonGame) {
            ConstructService.releaseAll(player, false);
        }

        // State transition: activating -> active, deactivating -> inactive.
        if (state.transitionFinished(now)) {
            // Only the ACTIVATING and DEACTIVATING phases have a transition to finish; any other
            // finished phase resolves to INACTIVE.
            state.setPower(state.power() == RingPower.ACTIVATING ? RingPower.ACTIVE : RingPower.INACTIVE, now, 0);
        }

        RingPotency.tick(player, state, now);

        // Relight an idle ring that has charge again.
        if (!state.power().isOn() && player.isAlive() && !player.isSpectator()
            && state.energy() >= 1f) {
            // At least 1 charge is needed, so a ring drained to zero does not relight until it has
            // regained a full point.
            RingService.light(player, state, false);
        }

        // An empty ring goes out.
        if (state.power().isOn() && state.energy() <= 0f) {
            // Runs after the relight, so a ring relit this tick with at least 1 charge is not
            // depleted here.
            RingService.deplete(player, state, now);
        }

        RingFlight.tick(player, state);

        HeroLandings.tick(player, state);

        // Suit upkeep is spent here, before regeneration, so a worn suit counts as spending and
        // blocks the trickle.
        RingSuit.tick(player, state);

        ShoulderLasers.tick(player, state);

        RingGrip.tick(player, state);

        RingRide.tick(player, state);

        ShipLink.tick(player, state);

        LightPowers.tick(player, state);

        // The constructs: kept up while the ring is on, all dropped when it is not.
        if (state.power().isOn()) {
            ConstructService.tick(player, state);
        } else {
            ConstructService.releaseAll(player);
            // Strain is cleared with the constructs so it does not carry into the next lighting.
            state.setStrain(0f);
        }

        // Resolve recovers after a grace window since the last shake.
        if (state.resolve() < 1f && now - state.lastShakenAt() >= 40L) {
            // The grace is 40 ticks (2 s) after the last shake. The per-second recovery is split
            // over 20 ticks.
            state.setResolve(state.resolve() + Willpower.resolveRecovery(will) / 20f);
        }

        if (state.power().isOn()) {
            ConstructWill.tick(player, state, now);
        }

        // Passive regeneration refills a ring that is not charging and spent
        // nothing this tick, up to the reserve band.
        if (!state.charging() && state.energy() >= before) {
            // For example, capacity 100 with a 0.25 reserve gives a band of 25. A 0.05 per-second
            // trickle adds 0.25 a tick up to that band.
            float reserve = state.capacity() * cfg.willReserve();
            // Charge at or above the reserve is left alone. The trickle never raises it past the
            // reserve.
            if (state.energy() < reserve) {
                state.setEnergy(Math.min(reserve,
                    state.energy() + state.capacity() * cfg.willTricklePerSecond() / 20f));
            }
        }

        // Checked after all spending and regeneration, so the band reflects the final charge.
        warnOnEnergyBands(player, state);

        if (state.needsSync(now)) {
            RingService.sync(player, state);
        }

        RingService.sendWillpower(player);

        DeedPoints.tell(player, state);
    }

    /**
     * Warn once as the energy falls into a worse band. The warned level follows
     * the current one back up, so recharging re-arms the warning.
     */
    private static void warnOnEnergyBands(ServerPlayer player, RingState state) {
        EnergyLevel level = RingFlight.warning(player, state);
        EnergyLevel warned = state.warnedLevel();
        // A higher ordinal is a worse band.
        if (level.ordinal() > warned.ordinal()) {
            // Only the critical band, and only while the ring is on, is announced.
            if (state.power().isOn() && level == EnergyLevel.CRITICAL) {
                RingService.sendEvent(player, RingEventType.LOW_POWER);
            }
            state.setWarnedLevel(level);
        } else if (level.ordinal() < warned.ordinal()) {
            state.setWarnedLevel(level);
        }
    }
}
