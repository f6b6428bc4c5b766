/*
 * Keeps the ship id and link source that the server last reported for the local player, and turns
 * each report's news into a HUD title and, for some kinds of news, a sound. update overwrites both
 * fields before it reacts, so ship() and source() always return the newest report. clear resets
 * the state to no ship and the NONE source.
 */
package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.client.gui.RingHud;
import io.github.priteto.createlanterns.network.ShipLinkPayload;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The local player's ship link, as the server last reported it.
 */
public final class ClientShipLink {
    /**
     * How long each title stays up, in ticks; at Minecraft's 20 ticks per second this is three
     * seconds.
     */
    private static final int TITLE_TICKS = 60;

    @Nullable
    private static java.util.UUID ship;
    private static ShipLinkPayload.Source source = ShipLinkPayload.Source.NONE;

    private ClientShipLink() {}

    public static void update(ShipLinkPayload payload) {
        // Noted before the overwrite, so the PILOTED case can tell whether this report ended a
        // link that existed.
        boolean had = ship != null;
        // The ship id is kept only when the payload says linked; otherwise it is cleared, even if
        // the payload still carries an id.
        ship = payload.linked() ? payload.ship() : null;
        source = payload.source();

        switch (payload.news()) {
            case LINKED -> {
                // source has already been updated here, so the typewriter wording follows this
                // payload's source.
                RingHud.title(Component.translatable(source == ShipLinkPayload.Source.TYPEWRITER
                        ? "message.createlanterns.ship.linked_typewriter"
                        : "message.createlanterns.ship.linked"), TITLE_TICKS);
                RingEffects.playUi(io.github.priteto.createlanterns.registry.GLSounds.GRIP_TAKE.get(), 0.6F);
            }
            case UNLINKED -> {
                RingHud.title(Component.translatable("message.createlanterns.ship.unlinked"), TITLE_TICKS);
                RingEffects.playUi(io.github.priteto.createlanterns.registry.GLSounds.GRIP_RELEASE.get(), 0.6F);
            }
            case TOO_FAR -> {
                RingHud.title(Component.translatable("message.createlanterns.ship.too_far"), TITLE_TICKS);
                RingEffects.playUi(io.github.priteto.createlanterns.registry.GLSounds.GRIP_RELEASE.get(), 0.6F);
            }
            case TAKEN -> RingHud.title(Component.translatable("message.createlanterns.ship.taken"), TITLE_TICKS);
            case PILOTED -> {
                RingHud.title(Component.translatable("message.createlanterns.ship.piloted"), TITLE_TICKS);
                // The release sound plays only when a link existed before and this report removed
                // it. A PILOTED report that keeps the link, or that arrives with no earlier link,
                // stays silent.
                if (had && ship == null) {
                    RingEffects.playUi(io.github.priteto.createlanterns.registry.GLSounds.GRIP_RELEASE.get(), 0.6F);
                }
            }
            case OFF -> RingHud.title(Component.translatable("message.createlanterns.ship.off"), TITLE_TICKS);
            // Any other news value updates the stored state without showing a title or playing a
            // sound.
            default -> { }
        }
    }

    @Nullable
    public static java.util.UUID ship() {
        return ship;
    }

    public static ShipLinkPayload.Source source() {
        return source;
    }

    public static void clear() {
        ship = null;
        source = ShipLinkPayload.Source.NONE;
    }
}
