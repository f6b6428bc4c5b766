package io.github.priteto.createlanterns.client.grip;

import io.github.priteto.createlanterns.client.anim.GripStance;
import io.github.priteto.createlanterns.client.anim.RideStance;
import io.github.priteto.createlanterns.network.GripStrainPayload;
import io.github.priteto.createlanterns.network.GripsPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of the server's grip table, kept up to date by packets.
 *
 * <p>Entity holds are looked up by entity id, body holds by body uuid; held and ridden holds are also
 * indexed by their bearer's entity id.
 */
public final class ClientGrips {
    private static volatile List<GripsPayload.Entry> known = List.of();
    private static volatile Index index = new Index(List.of());

    /** Bearer id -> {strain, slip, load} fractions from the latest strain payload; an absent bearer reads as zero. */
    private static final Map<Integer, float[]> STRAIN_BY_BEARER = new ConcurrentHashMap<>();

    private static boolean primed;

    private ClientGrips() {}

    public static void update(List<GripsPayload.Entry> entries) {
        List<GripsPayload.Entry> before = known;
        // The list is copied, so later changes to the caller's list do not reach the table or the
        // index.
        known = List.copyOf(entries);
        index = new Index(known);
        // Forget fractions for bearers that no longer hold anything.
        STRAIN_BY_BEARER.keySet()
            .removeIf(b -> entries.stream().noneMatch(entry -> entry.held() && entry.bearer() == b));

        // The change list is diffed against the previous table. The last argument is true only on
        // the first update since startup or clear().
        tell(GripChanges.told(before, known, !primed));
        primed = true;
    }

    /** Plays the stance animations for each change on its bearer, if the bearer is a loaded player. */
    private static void tell(List<GripChanges.Change> told) {
        // Changes that arrive with no level loaded are dropped, not replayed later.
        if (told.isEmpty() || Minecraft.getInstance().level == null) {
            return;
        }
        for (GripChanges.Change change : told) {
            var player = Minecraft.getInstance().level.getEntity(change.bearer());
            // Bearers that are not loaded players are skipped.
            if (!(player instanceof Player gripper)) {
                continue;
            }
            switch (change.kind()) {
                case TAKEN -> GripStance.took(gripper);
                case PINNED -> {
                    GripStance.pinned(gripper);
                    GripVisuals.pinned(gripper, change.entry());
                }
                case LET_GO -> GripStance.letGo(gripper);
                case MOUNTED -> RideStance.mounted(gripper);
            }
        }
    }

    /** Stores a strain update; the latest one wins. Ended holds are forgotten by the next {@link #update}. */
    public static void updateStrain(GripStrainPayload payload) {
        // A fresh array on every call, so readers never see a half-written triple. The layout is
        // [strain, slip, load].
        STRAIN_BY_BEARER.put(payload.bearer(), new float[] {
            payload.strainFraction(), payload.slipFraction(), payload.loadFraction()});
    }

    /** The load fraction most recently sent for {@code bearer}, or 0 if none was sent. */
    public static float load(int bearer) {
        float[] s = STRAIN_BY_BEARER.get(bearer);
        return s == null ? 0.0F : s[2];
    }

    /** The strain fraction most recently sent for {@code bearer}, or 0 if none was sent. */
    public static float strain(int bearer) {
        float[] s = STRAIN_BY_BEARER.get(bearer);
        return s == null ? 0.0F : s[0];
    }

    /** The slip fraction most recently sent for {@code bearer}, or 0 if none was sent. */
    public static float slip(int bearer) {
        float[] s = STRAIN_BY_BEARER.get(bearer);
        return s == null ? 0.0F : s[1];
    }

    public static void clear() {
        known = List.of();
        index = new Index(List.of());
        STRAIN_BY_BEARER.clear();
        // The next update() is treated as the first again.
        primed = false;
    }

    public static List<GripsPayload.Entry> all() {
        return known;
    }

    /** The hold this player has, on a body or an entity. */
    public static @Nullable GripsPayload.Entry of(Player player) {
        // Only held entries are indexed by bearer here. Riding or settling entries that are not
        // held return null.
        return index.held(player.getId());
    }

    /** The hold this player is riding or settling on, if any. */
    public static @Nullable GripsPayload.Entry ride(Player player) {
        // Includes entries that are still settling, not only those already ridden.
        return index.ride(player.getId());
    }

    /** True when this player's hold is ridden. */
    public static boolean riding(Player player) {
        // Reads the held index, not the ride index, so a settling entry that is not held reads
        // false.
        GripsPayload.Entry entry = of(player);
        return entry != null && entry.ridden();
    }

    /** True when the local player's hold is ridden. */
    public static boolean riding() {
        GripsPayload.Entry mine = mine();
        return mine != null && mine.ridden();
    }

    /** The local player's own grip, if they hold one. */
    public static @Nullable GripsPayload.Entry mine() {
        LocalPlayer self = Minecraft.getInstance().player;
        return self != null ? of(self) : null;
    }

    /** The body hold for this body uuid, or {@code null}. */
    public static @Nullable GripsPayload.Entry on(UUID object) {
        return index.body(object);
    }

    /** Whether any entity hold exists right now. */
    public static boolean hasAnyEntity() {
        return index.hasAnyEntity();
    }

    /** The entity hold on this entity, if any. */
    public static @Nullable GripsPayload.Entry on(Entity entity) {
        return index.entity(entity.getId());
    }

    /** Adds the ids of every entity with an entity hold to {@code out}. */
    public static void entities(IntCollection out) {
        index.entities(out);
    }

    /**
     * The payload as lookups, built once per update. The first hold in list order wins for every key.
     */
    static final class Index {
        private final Int2ObjectMap<GripsPayload.Entry> byEntity = new Int2ObjectOpenHashMap<>();
        private final Int2ObjectMap<GripsPayload.Entry> heldBy = new Int2ObjectOpenHashMap<>();
        private final Int2ObjectMap<GripsPayload.Entry> riddenBy = new Int2ObjectOpenHashMap<>();
        private final Map<UUID, GripsPayload.Entry> byBody = new HashMap<>();

        Index(List<GripsPayload.Entry> entries) {
            for (GripsPayload.Entry entry : entries) {
                // putIfAbsent makes the first hold in list order win.
                if (entry.isEntity()) {
                    this.byEntity.putIfAbsent(entry.entity(), entry);
                } else {
                    this.byBody.putIfAbsent(entry.body(), entry);
                }
                if (entry.held()) {
                    this.heldBy.putIfAbsent(entry.bearer(), entry);
                }
                if (entry.ridden() || entry.settling()) {
                    this.riddenBy.putIfAbsent(entry.bearer(), entry);
                }
            }
        }

        @Nullable GripsPayload.Entry held(int bearer) {
            return this.heldBy.get(bearer);
        }

        @Nullable GripsPayload.Entry ride(int bearer) {
            return this.riddenBy.get(bearer);
        }

        @Nullable GripsPayload.Entry body(UUID body) {
            return this.byBody.get(body);
        }

        @Nullable GripsPayload.Entry entity(int entity) {
            return this.byEntity.get(entity);
        }

        boolean hasAnyEntity() {
            return !this.byEntity.isEmpty();
        }

        void entities(IntCollection out) {
            out.addAll(this.byEntity.keySet());
        }
    }
}
