package io.github.priteto.createlanterns.client.flight;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.grip.ClientGrips;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.network.SpaceCruisePayload;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of space cruising: holds the cruise velocity while a cruise runs and sends it to the server.
 */
public final class SpaceCruise {
    /** The current cruise velocity; only meaningful while {@link #cruising} is set. */
    private static Vec3 flight = Vec3.ZERO;
    /**
     * Set by the first flight(Vec3) call of a cruise and cleared only by stopped(); while it is
     * clear, flight() reports zero whatever flight holds.
     */
    private static boolean cruising;

    private SpaceCruise() {}

    /**
     * Whether the player can cruise here. Needs the space edition, space flight enabled in the config, steering
     * allowed by Cosmonautics and a Cosmonautics frame around the player. Inside that frame, any live body that is
     * neither a construct nor gripped blocks the cruise.
     */
    public static boolean cruising(Player player) {
        // The config and edition checks come first, so no bodies are scanned when cruising is off
        // anyway.
        if (!Edition.space() || !GLConfig.SERVER.cosmonautics().spaceFlight() || !Cosmonautics.canSteer()) return false;
        AABB near = Cosmonautics.frame(player.level(), player.position());
        if (near == null) return false;
        var container = SubLevelContainer.getContainer(player.level());
        // Without a container there are no bodies that could block the cruise.
        if (container == null) return true;
        for (var subLevel : container.getAllSubLevels()) {
            if (subLevel.isRemoved()) continue;
            var p = subLevel.logicalPose().position();
            // Only a body's pose position is tested, not its extent, so a large body whose origin
            // lies outside the frame does not block.
            if (!near.contains(p.x(), p.y(), p.z())) continue;
            // Constructs never block the cruise.
            if (ClientConstructs.isConstruct(subLevel)) continue;
            // Any other body in the frame blocks it unless it is gripped.
            if (ClientGrips.on(subLevel.getUniqueId()) == null) return false;
        }
        return true;
    }

    /**
     * The cruise velocity to integrate from this tick. On the first call of a cruise it starts from the given
     * velocity; after that it keeps the client's own value.
     */
    static Vec3 flight(Vec3 serverVelocity) {
        // Only the first call after stopped() adopts the server velocity; later server values are
        // ignored until the cruise is stopped.
        if (!cruising) {
            cruising = true;
            flight = serverVelocity;
        }
        return flight;
    }

    /** Stores the new cruise velocity and sends it to the server. */
    static void flown(Vec3 velocity) {
        flight = velocity;
        PacketDistributor.sendToServer(new SpaceCruisePayload(velocity));
    }

    /** Sends the wanted velocity to the server without storing it. */
    static void pressing(Vec3 velocity) {
        // flight stays unchanged, so the next flight(Vec3) still returns the client's own value.
        PacketDistributor.sendToServer(new SpaceCruisePayload(velocity));
    }

    /** Ends the cruise and clears the stored velocity. */
    static void stopped() {
        cruising = false;
        // Resetting here keeps a later cruise from starting with this cruise's velocity before
        // flight(Vec3) sets it.
        flight = Vec3.ZERO;
    }

    /** The cruise velocity, or zero when no cruise is running. */
    public static Vec3 flight() {
        return cruising ? flight : Vec3.ZERO;
    }

    /**
     * Whether the view distance should be kept: in the space edition, while the ring is worn and the player is
     * flying, riding a grip or in deep space.
     */
    public static boolean shouldKeepViewDistance() {
        if (!Edition.space()) return false;
        var player = Minecraft.getInstance().player;
        // With no player the ring is null, so player.level() below is reached only with a player.
        RingState ring = player != null ? player.getExistingDataOrNull(GLAttachments.RING) : null;
        return ring != null && ring.isWorn() && (ring.flying() || ClientGrips.riding() || Cosmonautics.deepSpace(player.level()));
    }
}
