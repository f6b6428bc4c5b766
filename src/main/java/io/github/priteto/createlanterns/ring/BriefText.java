/*
 * Spawns server-side text display entities through one shared builder and records each in a static
 * list with its start time, lifetime, optional entity to follow and fall path. On each server
 * level tick, the entries in that level are aged: expired or removed displays are discarded and
 * dropped from the list, and live ones are moved either over their followed entity or along an
 * eased fall. Every display carries a tag, so copies saved with a chunk are cancelled when they
 * load again. The list is cleared when the server stops.
 */
package io.github.priteto.createlanterns.ring;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Short-lived text displays placed by the server. Each is discarded once its
 * ticks run out, and any that were saved are dropped when they load again.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class BriefText {

    public static final String TAG = "createlanterns.brief_text";
    /**
     * Holds every display made by show until a tick of its own level prunes it or the server
     * stops; ticks of other levels skip it rather than remove it.
     */
    private static final List<Shown> SHOWN = new ArrayList<>();

    private BriefText() {}

    /**
     * Show text above an entity's head, following it while it is alive and in
     * the same level.
     */
    public static Display.TextDisplay over(Entity entity, Component text, float scale,
                                           int background, int ticks) {
        // The same offset is stored in the entry so each tick keeps the text this far above the
        // entity. Start and end are equal with no fall, so if the entity dies or leaves, the text
        // stays where it first appeared.
        double above = entity.getBbHeight() + 0.35;
        // The entity must be in a ServerLevel or this cast fails.
        return show((ServerLevel) entity.level(), text, entity, above, entity.position().add(0, above, 0),
            entity.position().add(0, above, 0), 0, scale, background, ticks);
    }

    /** Show text at a fixed point. */
    public static Display.TextDisplay at(ServerLevel level, Component text, Vec3 at,
                                         float scale, int background, int ticks) {
        return show(level, text, null, 0, at, at, 0, scale, background, ticks);
    }

    /** Show text that falls from one point to another over the given ticks. */
    public static Display.TextDisplay falling(ServerLevel level, Component text, Vec3 from, Vec3 to,
                                              int fall, float scale, int ticks) {
        return show(level, text, null, 0, from, to, fall, scale, 0, ticks);
    }

    private static Display.TextDisplay show(ServerLevel level, Component text, @Nullable Entity over,
                                            double above, Vec3 from, Vec3 to, int fall,
                                            float scale, int background, int ticks) {
        Display.TextDisplay display = EntityType.TEXT_DISPLAY.create(level);
        CompoundTag tag = new CompoundTag();
        // The component is stored as JSON under "text" for display.load to parse.
        tag.putString("text", Component.Serializer.toJson(text, level.registryAccess()));
        /* Faces the player wherever they stand. */
        tag.putString("billboard", "center");
        tag.putInt("background", background);
        tag.putBoolean("see_through", false);
        tag.putBoolean("shadow", true);
        // Clients interpolate each per-tick setPos over two ticks, so following and falling look
        // smooth.
        tag.putInt("teleport_duration", 2);
        CompoundTag brightness = new CompoundTag();
        // Full block and sky light keep the text readable in the dark.
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floats(0, 0, 0));
        // Both rotations are the identity quaternion, so scale is the only transform applied.
        transformation.put("left_rotation", floats(0, 0, 0, 1));
        transformation.put("scale", floats(scale, scale, scale));
        transformation.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", transformation);
        display.load(tag);
        // onJoin recognises saved copies by this tag.
        display.addTag(TAG);
        display.setPos(from.x, from.y, from.z);
        // A negative fall is clamped to 0, and the lifetime to at least 1 tick. With ticks 0, the
        // display shows for one tick and is discarded on the next.
        SHOWN.add(new Shown(display, over, above, from, to, level.getGameTime(), Math.max(0, fall),
            Math.max(1, ticks)));
        level.addFreshEntity(display);
        return display;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float value : values) list.add(FloatTag.valueOf(value));
        return list;
    }

    /** Position along a fall at the given age, easing in quadratically. */
    public static Vec3 along(Vec3 from, Vec3 to, long age, int fall) {
        // For fall 20 at age 10, t is 0.5 and t squared is 0.25, so the text has covered a quarter
        // of the way. It reaches the end point at age 20.
        if (fall <= 0 || age >= fall) return to;
        double t = (double) age / fall;
        return from.add(to.subtract(from).scale(t * t));
    }

    /** Count of brief texts currently up in a level. */
    public static int showing(ServerLevel level) {
        int count = 0;
        // Only entries still in the list are counted, and displays already removed but not yet
        // pruned are left out.
        for (Shown shown : SHOWN) if (shown.display().level() == level && !shown.display().isRemoved()) count++;
        return count;
    }

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || SHOWN.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Shown> shown = SHOWN.iterator();
        while (shown.hasNext()) {
            Shown entry = shown.next();
            Display.TextDisplay display = entry.display();
            if (display.level() != level) continue;
            long age = now - entry.start();
            // For ticks 40 started at game time 100, the display is discarded on the tick at time
            // 140.
            if (display.isRemoved() || age >= entry.ticks()) {
                display.discard();
                shown.remove();
                continue;
            }
            Vec3 at;
            // Following takes priority, and the fall path is used once the entity is gone or in
            // another level.
            if (entry.over() != null && entry.over().isAlive() && entry.over().level() == level) {
                at = entry.over().position().add(0, entry.above(), 0);
            } else {
                at = along(entry.from(), entry.to(), age, entry.fall());
            }
            // Moves under 0.001 blocks are skipped, so a resting display gets no repeated position
            // updates.
            if (at.distanceToSqr(display.position()) > 1e-6) display.setPos(at.x, at.y, at.z);
        }
    }

    /** Brief texts loaded back from disk are dropped instead of joining. */
    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        // Displays spawned through addFreshEntity are not loaded from disk, so only saved copies
        // are cancelled.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        if (event.getEntity().getTags().contains(TAG)) event.setCanceled(true);
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // Drops references to entities of the stopped server so they do not carry into the next
        // one.
        SHOWN.clear();
    }

    private record Shown(Display.TextDisplay display, @Nullable Entity over, double above,
                         Vec3 from, Vec3 to, long start, int fall, int ticks) {
        public @Nullable Entity over() {
            return this.over;
        }
    }
}
