package io.github.priteto.createlanterns.client.fx;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Makes sounds played at a block entity on a moving body follow that body while they play.
 */
public final class BodySounds {
    private BodySounds() {}

    /** The body a sound is anchored to and the sound's position in that body's local space. */
    private record Anchor(ClientSubLevel subLevel, Vec3 local) {}

    /**
     * Keyed by identity, so two sounds that compare equal still keep separate anchors.
     */
    private static final Map<SoundInstance, Anchor> ANCHORED_SOUNDS = new IdentityHashMap<>();

    /**
     * Anchors a newly played positional sound to the first live body whose block entity sits at the sound's
     * position in that body's local space. Sounds already inside a body's plot are left alone.
     */
    public static void onSoundPlayed(SoundInstance sound) {
        // Relative or unattenuated sounds have no world position to follow.
        if (sound.isRelative() || sound.getAttenuation() == SoundInstance.Attenuation.NONE) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 at = new Vec3(sound.getX(), sound.getY(), sound.getZ());
        if (Sable.HELPER.getContaining(level, at) != null) return;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (ClientSubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved()) continue;
            // The inverse pose maps the world position into the body's local space, where its
            // block entities sit.
            Vec3 local = body.logicalPose().transformPositionInverse(at);
            BlockPos pos = BlockPos.containing(local);
            // The block entity must belong to this same body, so one at the same local spot in
            // another body's plot is not used.
            if (level.getBlockEntity(pos) != null && Sable.HELPER.getContaining(level, pos) == body) {
                ANCHORED_SOUNDS.put(sound, new Anchor(body, local));
                return;
            }
        }
    }

    /**
     * Moves every anchored sound's channel to where its body now carries it, and drops anchors whose sound has
     * stopped or whose body is removed.
     */
    public static void tick(Map<SoundInstance, ChannelAccess.ChannelHandle> playing) {
        if (ANCHORED_SOUNDS.isEmpty()) return;
        var it = ANCHORED_SOUNDS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // A sound with no channel in playing is dropped at once, even one not started yet.
            var channel = playing.get(entry.getKey());
            var anchor = entry.getValue();
            if (channel == null || channel.isStopped() || anchor.subLevel().isRemoved()) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                it.remove();
                continue;
            }
            Vec3 now = anchor.subLevel().logicalPose().transformPosition(anchor.local());
            // now is computed here; only the finished position goes to the channel.
            channel.execute(source -> source.setSelfPosition(now));
        }
    }

    /** Forgets all anchored sounds. */
    public static void clear() {
        ANCHORED_SOUNDS.clear();
    }
}
