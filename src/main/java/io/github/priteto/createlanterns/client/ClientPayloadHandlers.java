/*
 * Receives each inbound payload on the client and passes its data to the matching client-side
 * holder or effect player, so the class keeps no state of its own. Most handlers forward the whole
 * payload, or one or two of its fields, to a static update, heard, play or show call. The profile,
 * blueprint and willpower handlers instead write into the local player's PROFILE attachment.
 * Payloads that name an entity by id are looked up in the local player's level and ignored unless
 * the id resolves to a player. The server-settings handler swaps in the server's copy of the
 * config unless this client hosts the world.
 */
package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ClientDesign;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.client.fx.CombinedBeams;
import io.github.priteto.createlanterns.client.fx.FarBeams;
import io.github.priteto.createlanterns.client.fx.FlyingDebris;
import io.github.priteto.createlanterns.client.fx.LightBursts;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.client.grip.ClientGrips;
import io.github.priteto.createlanterns.client.grip.HeldPoses;
import io.github.priteto.createlanterns.network.BlueprintSyncPayload;
import io.github.priteto.createlanterns.network.CombinedBeamsPayload;
import io.github.priteto.createlanterns.network.ConstructPromptPayload;
import io.github.priteto.createlanterns.network.ConstructWillPayload;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.network.DeedPointsPayload;
import io.github.priteto.createlanterns.network.DesignPayload;
import io.github.priteto.createlanterns.network.FarBeamsPayload;
import io.github.priteto.createlanterns.network.FxPayload;
import io.github.priteto.createlanterns.network.GripStrainPayload;
import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.network.HeldPosesPayload;
import io.github.priteto.createlanterns.network.KnockbackPayload;
import io.github.priteto.createlanterns.network.PatchesPayload;
import io.github.priteto.createlanterns.network.PotencyPayload;
import io.github.priteto.createlanterns.network.ProfileSyncPayload;
import io.github.priteto.createlanterns.network.RingEventPayload;
import io.github.priteto.createlanterns.network.ServerSettingsPayload;
import io.github.priteto.createlanterns.network.ShipLinkPayload;
import io.github.priteto.createlanterns.network.WillpowerPayload;
import io.github.priteto.createlanterns.network.WornCapesPayload;
import io.github.priteto.createlanterns.network.XboxAchievementPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.registry.GLAttachments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client-side handlers for inbound packets. */
public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {}

    /**
     * Looks up the entity id in the local player's level; an id that is missing or belongs to a
     * non-player entity drops the event without any effect.
     */
    public static void onRingEvent(RingEventPayload payload, IPayloadContext context) {
        Entity entity = context.player().level().getEntity(payload.entityId());
        if (entity instanceof Player player) {
            RingEffects.onEvent(player, payload.event());
        }
    }

    public static void onFx(FxPayload payload, IPayloadContext context) {
        LightBursts.play(payload);
    }

    public static void onShipLink(ShipLinkPayload payload, IPayloadContext context) {
        ClientShipLink.update(payload);
    }

    public static void onPatches(PatchesPayload payload, IPayloadContext context) {
        ClientPatches.update(payload);
    }

    public static void onDebris(io.github.priteto.createlanterns.network.DebrisPayload payload, IPayloadContext context) {
        FlyingDebris.play(payload);
    }

    public static void onFarBeams(FarBeamsPayload payload, IPayloadContext context) {
        FarBeams.heard(payload);
    }

    public static void onCombinedBeams(CombinedBeamsPayload payload, IPayloadContext context) {
        CombinedBeams.heard(payload);
    }

    /**
     * All seven synced fields go into the local attachment in one apply call, so the client copy
     * matches the server's snapshot instead of being patched field by field.
     */
    public static void onProfile(ProfileSyncPayload payload, IPayloadContext context) {
        LanternProfile profile = context.player().getData(GLAttachments.PROFILE);
        profile.apply(payload.willpower(), payload.grown(), payload.building(), payload.active(),
                payload.layout(), payload.filled(), payload.keys());
        // Not building any more means the design shown is gone too - drop it.
        if (payload.building() < 0) {
            ClientDesign.clear();
        }
    }

    /**
     * Only the blueprint slot named in the payload is overwritten; the rest of the profile keeps
     * whatever the last profile sync set.
     */
    public static void onBlueprint(BlueprintSyncPayload payload, IPayloadContext context) {
        LanternProfile profile = context.player().getData(GLAttachments.PROFILE);
        profile.apply(payload.slot(), payload.blueprint());
    }

    public static void onConstructPrompt(ConstructPromptPayload payload, IPayloadContext context) {
        io.github.priteto.createlanterns.client.gui.ConstructSaveScreen.made(payload.slot());
    }

    /**
     * Sets willpower alone, leaving every other profile field as the last full profile sync left
     * it.
     */
    public static void onWillpower(WillpowerPayload payload, IPayloadContext context) {
        LanternProfile profile = context.player().getData(GLAttachments.PROFILE);
        profile.setWillpower(payload.willpower());
    }

    public static void onWornCapes(WornCapesPayload payload, IPayloadContext context) {
        io.github.priteto.createlanterns.client.cape.Capes.heard(payload);
    }

    public static void onXboxAchievement(XboxAchievementPayload payload, IPayloadContext context) {
        io.github.priteto.createlanterns.client.gui.XboxAchievementToast.show(payload.achievement(),
                payload.points(), payload.seconds());
    }

    public static void onDeedPoints(DeedPointsPayload payload, IPayloadContext context) {
        ClientDeeds.update(payload.lights());
    }

    /**
     * The construct list and the wills come from the same payload, so both are replaced together;
     * a single will changing arrives through onConstructWill instead.
     */
    public static void onConstructs(ConstructsPayload payload, IPayloadContext context) {
        ClientConstructs.update(payload.constructs());
        io.github.priteto.createlanterns.client.construct.ConstructWaver.replace(payload.wills());
    }

    public static void onDesign(DesignPayload payload, IPayloadContext context) {
        io.github.priteto.createlanterns.client.construct.ClientDesign.update(payload);
    }

    /**
     * Updates one will in place, unlike onConstructs, which replaces them all.
     */
    public static void onConstructWill(ConstructWillPayload payload, IPayloadContext context) {
        io.github.priteto.createlanterns.client.construct.ConstructWaver.update(payload.will());
    }

    public static void onGripStrain(GripStrainPayload payload, IPayloadContext context) {
        ClientGrips.updateStrain(payload);
    }

    public static void onGrips(GripsPayload payload, IPayloadContext context) {
        ClientGrips.update(payload.grips());
    }

    public static void onHeldPoses(HeldPosesPayload payload, IPayloadContext context) {
        HeldPoses.update(payload.poses());
    }

    public static void onPotency(PotencyPayload payload, IPayloadContext context) {
        ClientPotency.update(payload);
    }

    /**
     * The push is resolved against an entity id, so it reaches every client that can see that
     * player, not only the player being pushed.
     */
    public static void onKnockback(KnockbackPayload payload, IPayloadContext context) {
        Entity entity = context.player().level().getEntity(payload.entityId());
        if (entity instanceof Player player) {
            // Only the local player's own motion is pushed here.
            if (player == context.player()) {
                // The push is added to the current velocity rather than replacing it, so existing
                // motion is kept; for example (0.2, 0, 0) plus a push of (0, 0.5, 0) gives (0.2,
                // 0.5, 0).
                player.setDeltaMovement(player.getDeltaMovement().add(payload.push()));
            }
            // Every client plays the thrown gesture.
            io.github.priteto.createlanterns.client.anim.RingGestures.thrown(player, payload.push());
        }
    }

    /**
     * Applies the server config the server sent for this world. Skipped when this client hosts
     * the world itself.
     */
    public static void onServerSettings(ServerSettingsPayload payload, IPayloadContext context) {
        // A client that hosts the world already reads the same config files, so taking a synced
        // copy is skipped.
        if (net.minecraft.client.Minecraft.getInstance().isLocalServer()) return;

        // The payload names the config by its file name; the map yields null when no config is
        // registered under that name.
        net.neoforged.fml.config.ModConfig config =
                net.neoforged.fml.config.ModConfigs.getFileMap().get(payload.file());
        // Only a file with the server-type spec is accepted.
        if (config == null || config.getSpec() != GLConfig.SERVER_SPEC) return;

        // Hands the received contents to the config tracker, which applies them to that config in
        // place of the client's own values.
        net.neoforged.fml.config.ConfigTracker.acceptSyncedConfig(config, payload.contents());
        io.github.priteto.createlanterns.CreateLanterns.LOGGER.info(
                "The server changed its Create: Lanterns settings. Using them now");
    }
}
