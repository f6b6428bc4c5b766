/*
 * Registers every custom packet channel of the mod with NeoForge's payload registrar in one pass,
 * pairing each payload's type and stream codec with a handler. Server-bound handlers first require
 * the sending player to be a ServerPlayer, then unpack the payload and call into the ring,
 * construct, grip, shoulder-laser, space-flight and cape services. Client-bound handlers hand the
 * payload and its context straight to ClientPayloadHandlers. Payloads that carry an action enum
 * are dispatched by a switch, so one channel serves a whole family of requests. All of this
 * happens inside the registration event that register is handed.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.cape.CapeChoices;
import io.github.priteto.createlanterns.client.ClientPayloadHandlers;
import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.ring.FlightImpact;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingFlight;
import io.github.priteto.createlanterns.ring.RingGrip;
import io.github.priteto.createlanterns.ring.RingRide;
import io.github.priteto.createlanterns.ring.RingSuit;
import io.github.priteto.createlanterns.ring.ShoulderLasers;
import io.github.priteto.createlanterns.ring.SpaceFlight;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Vector3d;

/**
 * Every packet channel, in one list.
 *
 * <p>Server-bound handlers act only when the sender is a server player.
 */
public final class GLNetwork {

    /**
     * Version string given to the registrar, which NeoForge compares between client and server for
     * these channels. A change to any payload's wire layout needs a new value here, so that builds
     * which would misread each other's payloads do not exchange them.
     */
    private static final String VERSION = "49";

    private GLNetwork() {}

    /**
     * Each playToServer or playToClient call binds one payload type to its codec and handler, and
     * the method chosen decides which side may receive that payload.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every channel below goes through this one registrar, so they all carry VERSION.
        PayloadRegistrar reg = event.registrar(VERSION);

        // Ring actions
        reg.playToServer(RingActionPayload.TYPE, RingActionPayload.STREAM_CODEC, (payload, ctx) -> {
                    // Packets whose context player is not a ServerPlayer are dropped before any
                    // action runs, and the same guard opens every server-bound handler below.
                    if (!(ctx.player() instanceof ServerPlayer sp)) return;
                    // One channel carries several ring actions, and an action without a case falls
                    // to the empty default and does nothing.
                    switch (payload.action()) {
                        case TOGGLE_FLIGHT -> RingFlight.toggle(sp);
                        case TOGGLE_SUIT -> RingSuit.toggle(sp);
                        case LIGHT_POWER -> LightPowers.gather(sp);
                        // Roll direction travels as a boolean: true for left, false for right.
                        case ROLL_LEFT -> RingFlight.roll(sp, true);
                        case ROLL_RIGHT -> RingFlight.roll(sp, false);
                        case LEAP_OFF -> RingFlight.leapOff(sp);
                        default -> {
                        }
                    }
                });
        reg.playToServer(PowerChoicePayload.TYPE, PowerChoicePayload.STREAM_CODEC, (payload, ctx) -> {
                    if (!(ctx.player() instanceof ServerPlayer sp)) return;
                    // An empty ability string means only the light itself is being chosen;
                    // otherwise the light and the named ability go together to chooseAbility.
                    if (payload.ability().isEmpty()) LightPowers.choose(sp, payload.light());
                    else LightPowers.chooseAbility(sp, payload.light(), payload.ability());
                });
        reg.playToServer(FlightGearPayload.TYPE, FlightGearPayload.STREAM_CODEC, (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        RingFlight.shift(sp, payload.gear());
                });
        reg.playToServer(FlightImpactPayload.TYPE, FlightImpactPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // The server acts on the impact speed and direction exactly as the client
                    // reported them.
                    if (ctx.player() instanceof ServerPlayer sp)
                        FlightImpact.report(sp, payload.speed(), payload.direction());
                });
        reg.playToServer(SpaceCruisePayload.TYPE, SpaceCruisePayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        SpaceFlight.cruise(sp, payload.flight());
                });

        // Construct lifecycle
        reg.playToServer(ConstructPayload.TYPE, ConstructPayload.STREAM_CODEC, (payload, ctx) -> {
                    if (!(ctx.player() instanceof ServerPlayer sp)) return;
                    // Each construct action reads only the payload fields it needs. Slot actions
                    // use slot, REMOVE uses pos, FINISH and RENAME use name and key, and
                    // SUMMON_KEY uses key alone.
                    switch (payload.action()) {
                        case USE_SLOT -> ConstructService.useSlot(sp, payload.slot());
                        case REDESIGN -> ConstructService.redesign(sp, payload.slot());
                        case REMOVE -> ConstructService.removePart(sp, payload.pos());
                        case FINISH -> ConstructService.finish(sp, payload.name(), payload.key());
                        // CANCEL throws away the construct in progress through discard.
                        case CANCEL -> ConstructService.discard(sp);
                        case RENAME -> ConstructService.rename(sp, payload.slot(), payload.name(), payload.key());
                        case FORGET -> ConstructService.forgetSlot(sp, payload.slot());
                        case SUMMON_KEY -> ConstructService.summonKey(sp, payload.key());
                        case IMPORT -> ConstructService.importSchematic(sp, payload.slot());
                        default -> {
                        }
                    }
                });
        reg.playToServer(ShoulderJoinPayload.TYPE, ShoulderJoinPayload.STREAM_CODEC, (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        ShoulderLasers.holdJoin(sp, payload.join());
                });
        reg.playToServer(ShoulderAimPayload.TYPE, ShoulderAimPayload.STREAM_CODEC, (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        ShoulderLasers.aimAt(sp, payload.target());
                });

        // Grip
        reg.playToServer(GripPayload.TYPE, GripPayload.STREAM_CODEC, (payload, ctx) -> {
                    if (!(ctx.player() instanceof ServerPlayer sp)) return;
                    switch (payload.action()) {
                        // TAKE copies the Minecraft Vec3 anchor, component by component, into the
                        // JOML Vector3d that RingGrip.take accepts.
                        case TAKE -> RingGrip.take(sp, payload.body(),
                                new Vector3d(payload.vector().x, payload.vector().y, payload.vector().z));
                        // TAKE_ENTITY uses the entity id field, and the body and vector fields
                        // play no part.
                        case TAKE_ENTITY -> RingGrip.takeEntity(sp, payload.entity());
                        case LET_GO -> RingGrip.release(sp);
                        case HURL -> RingGrip.hurl(sp);
                        case PIN -> RingGrip.pin(sp);
                        // REACH passes the raw double distance on without conversion.
                        case REACH -> RingGrip.reach(sp, payload.value());
                        // SPIN unpacks x, y and z in the order GripPayload.spin packed them: up,
                        // right, forward.
                        case SPIN -> RingGrip.spin(sp, payload.vector().x, payload.vector().y, payload.vector().z);
                        // STEER and WIND read their flag from value, which the GripPayload
                        // factories set to 1 or 0. Comparing against 0.5 reads 1 as true and 0 as
                        // false.
                        case STEER -> RingRide.steer(sp, payload.vector(), payload.value() > 0.5);
                        case WIND -> RingGrip.wind(sp, payload.value() > 0.5);
                        // GEAR goes through GripPayload.gear(), so a value that is not whole or is
                        // out of range arrives as -1. For example, 3.0 arrives as 3 and 2.5
                        // arrives as -1.
                        case GEAR -> RingRide.shift(sp, payload.gear());
                        default -> {
                        }
                    }
                });

        // Client-bound
        reg.playToClient(RingEventPayload.TYPE, RingEventPayload.STREAM_CODEC, (payload, ctx) ->
                ClientPayloadHandlers.onRingEvent(payload, ctx));
        // Like the one above, each client-bound registration forwards payload and context
        // unchanged to a ClientPayloadHandlers method.
        reg.playToClient(FxPayload.TYPE, FxPayload.STREAM_CODEC, (payload, ctx) ->
                ClientPayloadHandlers.onFx(payload, ctx));
        reg.playToClient(DebrisPayload.TYPE, DebrisPayload.STREAM_CODEC, (payload, ctx) ->
                ClientPayloadHandlers.onDebris(payload, ctx));
        reg.playToClient(FarBeamsPayload.TYPE, FarBeamsPayload.STREAM_CODEC, (payload, ctx) ->
                ClientPayloadHandlers.onFarBeams(payload, ctx));
        reg.playToClient(CombinedBeamsPayload.TYPE, CombinedBeamsPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onCombinedBeams(payload, ctx));
        reg.playToClient(ProfileSyncPayload.TYPE, ProfileSyncPayload.STREAM_CODEC, (payload, ctx) ->
                ClientPayloadHandlers.onProfile(payload, ctx));
        reg.playToClient(BlueprintSyncPayload.TYPE, BlueprintSyncPayload.STREAM_CODEC, (payload, ctx) ->
                ClientPayloadHandlers.onBlueprint(payload, ctx));
        reg.playToClient(ConstructPromptPayload.TYPE, ConstructPromptPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onConstructPrompt(payload, ctx));
        reg.playToClient(WillpowerPayload.TYPE, WillpowerPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onWillpower(payload, ctx));

        // Capes
        reg.playToServer(CapeChoicePayload.TYPE, CapeChoicePayload.STREAM_CODEC, (payload, ctx) -> {
                    // A cape choice travels from client to server, while WornCapesPayload below
                    // travels the other way.
                    if (ctx.player() instanceof ServerPlayer sp)
                        CapeChoices.choose(sp, payload.kind());
                });
        reg.playToClient(WornCapesPayload.TYPE, WornCapesPayload.STREAM_CODEC, (payload, ctx) ->
                ClientPayloadHandlers.onWornCapes(payload, ctx));

        // Achievements
        reg.playToClient(XboxAchievementPayload.TYPE, XboxAchievementPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onXboxAchievement(payload, ctx));
        reg.playToClient(DeedPointsPayload.TYPE, DeedPointsPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onDeedPoints(payload, ctx));

        // Construct service
        reg.playToClient(ConstructsPayload.TYPE, ConstructsPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onConstructs(payload, ctx));
        reg.playToClient(ConstructWillPayload.TYPE, ConstructWillPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onConstructWill(payload, ctx));
        reg.playToClient(DesignPayload.TYPE, DesignPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onDesign(payload, ctx));

        // Grip state
        reg.playToClient(GripsPayload.TYPE, GripsPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onGrips(payload, ctx));
        reg.playToClient(GripStrainPayload.TYPE, GripStrainPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onGripStrain(payload, ctx));
        reg.playToClient(HeldPosesPayload.TYPE, HeldPosesPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onHeldPoses(payload, ctx));
        reg.playToClient(KnockbackPayload.TYPE, KnockbackPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onKnockback(payload, ctx));
        reg.playToClient(PotencyPayload.TYPE, PotencyPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onPotency(payload, ctx));
        reg.playToClient(ShipLinkPayload.TYPE, ShipLinkPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onShipLink(payload, ctx));

        // Protection patches
        reg.playToClient(PatchesPayload.TYPE, PatchesPayload.STREAM_CODEC, (payload, ctx) ->
                ClientPayloadHandlers.onPatches(payload, ctx));

        // Server settings
        reg.playToClient(ServerSettingsPayload.TYPE, ServerSettingsPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.onServerSettings(payload, ctx));
    }
}
