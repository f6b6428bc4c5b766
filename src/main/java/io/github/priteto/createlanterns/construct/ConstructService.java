package io.github.priteto.createlanterns.construct;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.config.ConstructSettings;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ConstructPromptPayload;
import io.github.priteto.createlanterns.network.DesignPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.CorpsSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingEventType;
import io.github.priteto.createlanterns.ring.RingGrip;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingPotency;
import io.github.priteto.createlanterns.ring.RingRide;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.ring.RingSuit;
import io.github.priteto.createlanterns.ring.ShipLink;
import io.github.priteto.createlanterns.ring.ShoulderLasers;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The server side of the hard-light construct system: keeps track of designs in progress and
 * constructs that are out, and handles designing, summoning, dismissing, copying and the
 * per-tick upkeep drain.
 */
public final class ConstructService {
    /** Energy to form one part. */
    public static final float FORM_COST_PER_PART = 0.5f;
    /** The default Energy it takes to keep one part going for a second; scaled by
     * {@code constructs.upkeepCost}. */
    public static final float UPKEEP_PER_PART_PER_SECOND = 0.005f;
    /** Strain is the load over this multiple of the part cap. */
    private static final float STRAIN_HEADROOM = 1.5f;
    /** Gaps in front of the player tried, in order, when placing a summoned build. */
    private static final double[] SUMMON_GAPS = { 2.5, 1.5, 3.5 };
    /** The reach of looking that picks what gets copied. */
    public static final double COPY_REACH = 16.0;
    /** The furthest a blueprint's recorded stand may lie from its middle for an exact placement. */
    private static final double STAND_REACH = 16.0;
    /** Vertical offsets tried when standing a build around the player. */
    private static final double STAND_LIFTS [] = { 0.0, 0.5, 1.0 };
    /** The reach within which a designing player's click places a part. */
    private static final double DESIGN_REACH = 8.0;

    /** Designs in progress, per wielder. */
    private static final Map<UUID, Design> DESIGNS = new HashMap<>();
    /** Active sub-level ids and part counts per wielder, by slot. */
    private static final Map<UUID, Map<Integer, Active>> ACTIVE = new HashMap<>();
    /** The item use in progress of a designing wielder, for refunding what it spent
     * (see {@link #afterUse}). */
    private static final Map<UUID, Use> USES = new HashMap<>();
    /** The blocks a fresh design began with; they are assembled into a sub-level on the next settle. */
    private static final Map<UUID, List<BlockPos>> STARTS = new HashMap<>();
    /** Parts placed into an existing design, flushed with effects after the use. */
    private static final Map<UUID, List<BlockPos>> PLACED = new HashMap<>();
    /** Schematic reads per wielder and the tick their one-second window began. */
    private static final Map<UUID, Reads> READS = new HashMap<>();
    private static final int MAX_READS_PER_SECOND = 4;

    private record Active(ResourceKey<Level> dimension, UUID subLevel, int parts) {
    }

    /**
     * The refund flag is a one-element array because record fields are final. placing() flips it
     * on the stored Use, and afterUse(), takeRefund() or settle() read it.
     */
    private record Use(InteractionHand hand, ItemStack before, boolean[] refund) {
    }

    private record Reads(long since, int count) {
    }

    /** A wielder's design in progress: the slot it will fill, the dimension it stands in, the
     * sub-level once the first part is placed, what was last sent to the client, and when a
     * placement was last refused (to throttle its effects). */
    private static final class Design {
        final int slot;
        ResourceKey<Level> dimension;
        /** Re-designing an existing blueprint rather than filling an empty slot. */
        final boolean redesign;
        @Nullable
        UUID subLevel;
        /** What was last sent to the client; only a change is sent again. */
        int sentParts = -1;
        int sentMax = -1;
        /** Game time of the last refused placement, throttling its light and sound. */
        long refusedAt = Long.MIN_VALUE / 2;
        /** The re-designed construct was out when the redesign began. */
        final boolean wasOut;

        Design(int slot, ResourceKey<Level> dimension, boolean redesign, @Nullable UUID subLevel,
                 boolean wasOut) {
            this.slot = slot;
            this.dimension = dimension;
            this.redesign = redesign;
            this.subLevel = subLevel;
            this.wasOut = wasOut;
        }

        /** Whether the finished build stays out: always for a fresh design, for a redesign only
         * if its predecessor was out. */
        boolean staysOut() {
            return !redesign || wasOut;
        }
    }

    private ConstructService() {
    }

    /** The most parts one build of this willpower may hold. */
    public static int maxParts(float willpower) {
        return Willpower.maxParts(willpower);
    }

    /** The most parts one build of this wielder may hold, from the profile. */
    public static int maxParts(ServerPlayer player) {
        return RingService.profile(player).maxParts();
    }

    /** How many builds this willpower can keep out at once. */
    public static int maxActive(float willpower) {
        return GLConfig.SERVER.constructs().maxConstructsOut(willpower);
    }

    /** Use on a ring slot: dismiss when out, summon when it holds a blueprint, import a held
     * schematic, copy a looked-at item or sub-level, or otherwise start a design. */
    public static void useSlot(ServerPlayer player, int slot) {
        LanternProfile profile = RingService.profile(player);
        // While any design is open, slot use does nothing, even on other slots.
        if (!profile.layout().holds(slot) || DESIGNS.containsKey(player.getUUID())) {
            return;
        }
        if (profile.isActive(slot)) {
            dismiss(player, slot);
        } else if (profile.blueprint(slot).isPresent()) {
            summon(player, slot);
        } else if (findSchematicInHand(player) != null) {
            importSchematic(player, slot);
        } else if (ringOn(player) && HardLightItems.copyLookedAt(player, slot)) {
            // An item copy may or may not have filled the slot; name it only if it did.
            if (profile.blueprint(slot).isPresent()) {
                askToName(player, slot);
            }
        } else if (SableConstructs.lookedAt(player, COPY_REACH) instanceof ServerSubLevel target
                   && SableConstructs.info(target) == null) {
            // A looked-at sub-level that is not a construct gets copied.
            copy(player, slot, target);
        } else {
            startDesign(player, slot);
        }
    }

    /** A slot triggered by its bound key: dismiss when out, summon otherwise. */
    public static void summonKey(ServerPlayer player, int key) {
        LanternProfile profile = RingService.profile(player);
        int slot = profile.slotOf(key);
        // slotOf gives a negative slot when the key is bound to none.
        if (slot < 0 || profile.blueprint(slot).isEmpty() || !profile.layout().holds(slot)
                || DESIGNS.containsKey(player.getUUID())) {
            return;
        }
        if (profile.isActive(slot)) {
            dismiss(player, slot);
        } else {
            summon(player, slot);
        }
    }

    /** Whether this wielder is mid-design. */
    public static boolean isDesigning(ServerPlayer player) {
        return DESIGNS.containsKey(player.getUUID());
    }

    /** The sub-level this wielder is designing, once a part has been placed. */
    public static Optional<UUID> design(ServerPlayer player) {
        Design design = DESIGNS.get(player.getUUID());
        return design != null ? Optional.ofNullable(design.subLevel) : Optional.empty();
    }

    public static void startDesign(ServerPlayer player, int slot) {
        if (!ringOn(player)) {
            return;
        }
        LanternProfile profile = RingService.profile(player);
        if (profile.blueprint(slot).isPresent() || DESIGNS.containsKey(player.getUUID())) {
            return;
        }
        DESIGNS.put(player.getUUID(), new Design(slot, player.level().dimension(), false, null, false));
        profile.setBuilding(slot);
        RingService.sendProfile(player);
        tell(player, false);
    }

    /** Begin re-designing a slot's build: the construct is taken down if out, and the
     * blueprint is formed again as a design to edit. Item blueprints cannot be re-designed. */
    public static void redesign(ServerPlayer player, int slot) {
        LanternProfile profile = RingService.profile(player);
        Optional<Blueprint> blueprint = profile.blueprint(slot);
        if (blueprint.isEmpty() || blueprint.get().isItem() || DESIGNS.containsKey(player.getUUID())
                || !ringOn(player)) {
            return;
        }
        boolean wasOut = profile.isActive(slot);
        if (wasOut) {
            // Taken down quietly, because it is formed again right below as the design.
            dismiss(player, slot, false);
        }
        ServerLevel level = player.serverLevel();
        // The turn is the player's yaw minus the recorded yaw, so the build faces the same way
        // relative to the player as when it was recorded.
        float turn = player.getYRot() - blueprint.get().yaw();
        Place place = place(level, player, blueprint.get(), turn);
        if (place == null) {
            // Nowhere to stand it: put the old construct back out.
            if (wasOut) {
                // Only a construct that was out is put back, and then at full form cost.
                summon(player, slot);
            }
            return;
        }
        UUID subLevel = form(level, player, blueprint.get(), place, turn, slot, true)
                .orElse(null);
        if (subLevel == null) {
            if (wasOut) {
                summon(player, slot);
            }
            return;
        }
        // The freshly formed design build gets its fuel stoked straight away.
        HardLightFuel.stoke(level, subLevel);
        DESIGNS.put(player.getUUID(), new Design(slot, level.dimension(), true, subLevel, wasOut));
        tell(player, false);
        profile.setBuilding(slot);
        RingService.sendProfile(player);
        AABB armored = SableConstructs.bounds(level, subLevel);
        if (armored != null) {
            formedAt(level, armored, false, light(player));
        }
    }

    /** Noted before a use while designing: the held stack and hand, for a refund. */
    public static void beforeUse(ServerPlayer player, InteractionHand hand, ItemStack before) {
        if (DESIGNS.containsKey(player.getUUID())) {
            // The stack is copied, so later changes to the held stack do not alter what is
            // refunded.
            USES.put(player.getUUID(), new Use(hand, before.copy(), new boolean[1]));
        }
    }

    /** Takes the pending use and reports whether it placed a part and earned a refund. */
    public static boolean takeRefund(ServerPlayer player) {
        // Taking the use here closes it, so neither afterUse() nor settle() refunds it again.
        Use used = USES.remove(player.getUUID());
        return used != null && used.refund()[0];
    }

    /** After a use: refund what a placed part spent, then flush the placed parts and update
     * the design readout. */
    public static void afterUse(ServerPlayer player) {
        Use used = USES.remove(player.getUUID());
        // The refund is paid before the design check, so it still applies if the design ended
        // during the use.
        if (used != null && used.refund()[0]) {
            giveBack(player, used);
        }
        if (!DESIGNS.containsKey(player.getUUID())) {
            return;
        }
        flush(player);
        tell(player, false);
    }

    /** Whether blocks may be placed at these positions before the placement happens: refuses
     * placing into another construct, or past the part cap of the current design. */
    public static boolean mayPlace(ServerPlayer player, ServerLevel level, List<BlockPos> positions) {
        Design design = DESIGNS.get(player.getUUID());
        // A design that stands in another dimension is treated as no design here, so its blocks
        // count as another construct.
        if (design != null && design.dimension != level.dimension()) {
            design = null;
        }
        boolean elsewhere = false;
        for (BlockPos pos : positions) {
            SableConstructs.Info touched = SableConstructs.constructAt(level, pos);
            boolean own = touched != null && design != null && touched.id().equals(design.subLevel);
            if (touched != null && !own) {
                resyncHands(player);
                return false;
            }
            elsewhere |= touched == null;
        }
        // If any position is outside every construct, the cap is not checked here; placing() gives
        // the verdict after the fact.
        if (design == null || design.subLevel == null || elsewhere) {
            return true;
        }
        int cap = maxParts(player);
        int parts = SableConstructs.partCount(level, design.subLevel);
        // This runs before the blocks go in, so the new positions are added to the current count.
        // With a cap of 40 and 39 parts, placing 2 is refused.
        if (parts + positions.size() > cap) {
            refuse(player, level, design, positions, true);
            tell(player, true, parts);
            return false;
        }
        return true;
    }

    /** Verdict on blocks just placed: refuses blocks in another construct, disallowed blocks and
     * going past the part cap; otherwise records the blocks as the start of a fresh design or as
     * parts of the current one, and marks the use for a refund. */
    public static boolean placing(ServerPlayer player, ServerLevel level, List<BlockPos> positions) {
        Design design = DESIGNS.get(player.getUUID());
        // Same rule as in mayPlace: a design in another dimension does not claim these positions.
        if (design != null && design.dimension != level.dimension()) {
            design = null;
        }
        // Both flags start true and only narrow. "elsewhere" stays true only when no position lies
        // in a plot. "own" stays true only when every position is part of this design.
        boolean elsewhere = true;
        boolean own = true;
        for (BlockPos pos : positions) {
            SableConstructs.Info touched = SableConstructs.constructAt(level, pos);
            boolean designs = touched != null && design != null
                    && SableConstructs.partOf(level, touched.id(), design.subLevel);
            if (touched != null && !designs) {
                resyncHands(player);
                return false;
            }
            elsewhere &= !SableConstructs.inPlot(level, pos);
            own &= designs;
        }
        // Placements are left alone, with no refund and no tracking, unless they all go into the
        // current design or they start a fresh design outside any plot.
        if (design == null || (!own && !(elsewhere && design.subLevel == null))) {
            return true;
        }
        // Positions that are air again by now were not placed, so they neither count nor get
        // refunded.
        positions = positions.stream().filter(pos -> !level.getBlockState(pos).isAir()).toList();
        if (positions.isEmpty()) {
            return true;
        }
        for (BlockPos pos : positions) {
            BlockState solid = level.getBlockState(pos);
            if (!HardLight.allowed(level, pos, solid)) {
                refuse(player, level, design, positions, false);
                return false;
            }
        }
        int cap = maxParts(player);
        // The blocks are already in the level by now. For an existing design, the count read here
        // is compared to the cap as it stands, and the readout below subtracts the new blocks. For
        // a fresh design, it is the new blocks plus the start blocks awaiting settle().
        int parts = design.subLevel != null ? SableConstructs.partCount(level, design.subLevel)
                : positions.size() + STARTS.getOrDefault(player.getUUID(), List.of()).size();
        if (parts > cap) {
            refuse(player, level, design, positions, true);
            tell(player, true, parts - positions.size());
            return false;
        }
        // A fresh start is assembled into a sub-level in settle(). Later parts are only queued for
        // their effects.
        if (elsewhere) {
            STARTS.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).addAll(positions);
        } else {
            PLACED.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).addAll(positions);
        }
        Use used = USES.get(player.getUUID());
        // The refund is marked only for a use noted by beforeUse(). Without one, the blocks are
        // kept as placed and not bared.
        if (used != null) {
            used.refund()[0] = true;
            for (BlockPos pos : positions) {
                HardLight.bare(level, pos);
            }
        }
        return true;
    }

    private static void refuse(ServerPlayer player, ServerLevel level, Design design,
                                 List<BlockPos> positions, boolean full) {
        resyncHands(player);
        long tick = level.getGameTime();
        // Within 4 ticks of the last refusal only the hand resync happens. The isEmpty test also
        // guards getFirst() below.
        if (tick - design.refusedAt < 4 || positions.isEmpty()) {
            return; // throttled so rapid placing does not flood effects
        }
        design.refusedAt = tick;
        // Flash up to four of the refused positions.
        Spectrum band = light(player);
        for (BlockPos pos : positions.subList(0, Math.min(4, positions.size()))) {
            LightFx.send(level, LightFx.Kind.DESIGN_REFUSED, worldPos(level, pos),
                    Vec3.atCenterOf(pos), band.hardLight(), 1.0f, band.dark(), 48.0);
        }
        sound(level, worldPos(level, positions.getFirst()), GLSounds.CONSTRUCT_REFUSE.get(), 0.8f, 1.0f);
    }

    /** Resend both hands to the client so a refused placement does not leave it with a
     * predicted, wrong stack. */
    static void resyncHands(ServerPlayer player) {
        if (player.connection == null) {
            return;
        }
        // Container id -2 addresses the player's own inventory; 40 below is the offhand slot.
        int container = -2; // the player's own inventory
        player.connection.send(new ClientboundContainerSetSlotPacket(container, 0,
                player.getInventory().selected, player.getMainHandItem().copy()));
        player.connection.send(new ClientboundContainerSetSlotPacket(container, 0, 40,
                player.getOffhandItem().copy()));
    }

    /** Plays the effects for the parts placed into the current design that are still standing
     * and belong to it. */
    private static void flush(ServerPlayer player) {
        List<BlockPos> shown = PLACED.remove(player.getUUID());
        Design design = DESIGNS.get(player.getUUID());
        if (shown == null || design == null || design.subLevel == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        if (level.dimension() != design.dimension) {
            return;
        }
        UUID subLevel = design.subLevel;
        // Duplicate positions are collapsed. Only parts still standing that belong to this design
        // flash, and at most eight of them.
        List<BlockPos> parts = shown.stream().distinct()
                .filter(pos -> !level.getBlockState(pos).isAir())
                .filter(pos -> SableConstructs.constructAt(level, pos) instanceof SableConstructs.Info info
                               && SableConstructs.partOf(level, info.id(), subLevel))
                .toList();
        if (parts.isEmpty()) {
            return;
        }
        int count = SableConstructs.partCount(level, subLevel);
        int cap = maxParts(player);
        Spectrum band = light(player);
        float charge = DesignFeel.fullness(count, cap);
        // At most eight flashes, and one chime for the whole batch.
        for (BlockPos pos : parts.subList(0, Math.min(8, parts.size()))) {
            LightFx.send(level, LightFx.Kind.DESIGN_PLACED, worldPos(level, pos),
                    Vec3.atCenterOf(pos), band.hardLight(), charge, band.dark(), 48.0);
        }
        sound(level, worldPos(level, parts.getFirst()), GLSounds.CONSTRUCT_PLACE.get(), 0.7f,
                DesignFeel.chimePitch(count, cap));
    }

    /** Tell the wielder how full the design is. */
    private static void tell(ServerPlayer player, boolean full) {
        Design design = DESIGNS.get(player.getUUID());
        if (design == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        tell(player, full, design.subLevel != null && level.dimension() == design.dimension
                ? SableConstructs.partCount(level, design.subLevel) : 0);
    }

    /** Send the part count and cap when either changed, or always when the design is full. */
    private static void tell(ServerPlayer player, boolean full, int parts) {
        Design design = DESIGNS.get(player.getUUID());
        if (design == null) {
            return;
        }
        int cap = maxParts(player);
        // A full design is always resent, so each refused placement shows the full state again.
        if (full || parts != design.sentParts || cap != design.sentMax) {
            design.sentParts = parts;
            design.sentMax = cap;
            DesignPayload payload = new DesignPayload(parts, cap, full);
            if (player.connection != null && player.connection.hasChannel(payload)) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /** The part count last sent to the wielder, or -1 when not designing. */
    public static int sentParts(ServerPlayer player) {
        Design design = DESIGNS.get(player.getUUID());
        return design == null ? -1 : design.sentParts;
    }

    /** End-of-tick pass: releases what dimension changes left behind, refunds uses, flushes
     * placed parts and assembles freshly started designs. */
    public static void settle(MinecraftServer server) {
        // Each set is iterated as a copy and then cleared, so the calls inside may change it
        // without breaking the loop. Dimension crossings are handled before carried sub-levels.
        for (UUID id : List.copyOf(CROSSED)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                releaseLeftBehind(player);
            }
        }
        CROSSED.clear();
        for (UUID id : List.copyOf(CARRIED_OFF)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                dismissElsewhere(player);
            }
        }
        CARRIED_OFF.clear();
        // Uses still pending at the end of the tick were not closed by afterUse() or takeRefund(),
        // so any earned refund is paid here before all uses are dropped.
        for (Map.Entry<UUID, Use> careful : USES.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(careful.getKey());
            Use used = careful.getValue();
            if (player != null && used.refund()[0]) {
                giveBack(player, used);
            }
        }
        USES.clear();
        // Every queued batch is dropped, including those of players who have gone offline.
        for (UUID id : List.copyOf(PLACED.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                flush(player);
                tell(player, false);
            }
            PLACED.remove(id);
        }
        for (Map.Entry<UUID, List<BlockPos>> marked : STARTS.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(marked.getKey());
            Design design = DESIGNS.get(marked.getKey());
            // Only a design that has no sub-level yet is assembled. A start recorded for a design
            // that already has one is dropped with the rest below.
            if (player == null || design == null || design.subLevel != null) {
                continue;
            }
            ServerLevel level = player.serverLevel();
            // Only blocks still standing are assembled.
            List<BlockPos> parts = marked.getValue().stream()
                    .filter(pos -> !level.getBlockState(pos).isAir()).toList();
            // Nothing is assembled if every start block is gone, or if the player has since left
            // the design's dimension.
            if (!parts.isEmpty() && level.dimension() == design.dimension) {
                design.subLevel = SableConstructs.assembleDesign(level, parts, player.getUUID(), design.slot)
                                          .orElse(null);
                int cap = maxParts(player);
                sound(level, Vec3.atCenterOf(parts.getFirst()), GLSounds.CONSTRUCT_PLACE.get(), 0.7f,
                        DesignFeel.chimePitch(parts.size(), cap));
                tell(player, false);
            }
        }
        STARTS.clear();
    }

    /** Give the used stack back to its hand, if the hand is empty or still holds the same item. */
    private static void giveBack(ServerPlayer player, Use used) {
        if (player.hasInfiniteMaterials()) {
            return;
        }
        ItemStack in = player.getItemInHand(used.hand());
        ItemStack before = used.before();
        // The stack is restored only into an empty hand or one still holding the same item and
        // components. A hand that now holds something else is left alone. Slot 40 is the offhand.
        if (in.isEmpty() || ItemStack.isSameItemSameComponents(in, before)) {
            player.setItemInHand(used.hand(), before.copy());
            int slot = used.hand() == InteractionHand.MAIN_HAND ? player.getInventory().selected
                    : 40;
            player.connection.send(new ClientboundContainerSetSlotPacket(-2, 0, slot, before.copy()));
        }
    }

    /** Remove one part of the current design, within reach, spilling what it held. */
    public static void removePart(ServerPlayer player, BlockPos pos) {
        Design design = DESIGNS.get(player.getUUID());
        if (design == null || design.subLevel == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        SableConstructs.Info part = SableConstructs.constructAt(level, pos);
        if (part == null || !SableConstructs.partOf(level, part.id(), design.subLevel)
            || level.getBlockState(pos).isAir()) {
            return;
        }
        Vec3 hit = worldPos(level, pos);
        // 64 is 8 blocks squared, measured from the eyes to the part's world position.
        if (player.getEyePosition().distanceToSqr(hit) > 64) {
            return;
        }
        HardLight.spill(level, pos, level.getBlockEntity(pos), hit);
        // Counted before the block is cleared, so one is subtracted for the part about to go.
        int left = SableConstructs.partCount(level, design.subLevel) - 1;
        crumbled(player, level, pos, hit, left);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // With the last block gone, the sub-level is dropped and subLevel cleared. The next
        // placement then starts a fresh design through STARTS.
        if (SableConstructs.blockCount(level, design.subLevel) == 0) {
            SableConstructs.remove(level, design.subLevel); // the last block is gone: drop the empty sub-level
            design.subLevel = null;
        }
        tell(player, false);
    }

    /** Effects for a removed part; the pitch follows how many parts are left. */
    private static void crumbled(ServerPlayer player, ServerLevel level, BlockPos pos, Vec3 hit,
                                   int leaving) {
        int cap = maxParts(player);
        Spectrum band = light(player);
        LightFx.send(level, LightFx.Kind.DESIGN_CRUMBLED, hit, Vec3.atCenterOf(pos),
                band.hardLight(), DesignFeel.fullness(leaving, cap), band.dark(), 48.0);
        sound(level, hit, GLSounds.CONSTRUCT_REMOVE.get(), 0.6f, DesignFeel.crumblePitch(leaving, cap));
    }

    /** A part of the current design broken by the player: plays the removal effects. */
    static void broken(ServerPlayer player, ServerLevel level, BlockPos pos) {
        Design design = DESIGNS.get(player.getUUID());
        if (design == null || design.subLevel == null || level.dimension() != design.dimension) {
            return;
        }
        SableConstructs.Info part = SableConstructs.constructAt(level, pos);
        if (part == null || !SableConstructs.partOf(level, part.id(), design.subLevel)
            || level.getBlockState(pos).isAir()) {
            return;
        }
        crumbled(player, level, pos, worldPos(level, pos),
                SableConstructs.partCount(level, design.subLevel) - 1);
    }

    /** Finish the design without a name or key. */
    public static void finish(ServerPlayer player) {
        finish(player, null, -1);
    }

    /**
     * Finish the design: copy it into the slot's blueprint, named by the given name or else by
     * the blueprint it replaces, and bind it to the key. The build stays out (and is paid for)
     * unless it was a redesign of a construct that was not out. A design with no build is
     * cancelled.
     */
    public static void finish(ServerPlayer player, @Nullable String name, int key) {
        Design design = DESIGNS.get(player.getUUID());
        if (design == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        RingState state = RingService.worn(player);
        LanternProfile profile = RingService.profile(player);
        ServerSubLevel target = design.subLevel != null ? SableConstructs.subLevel(level, design.subLevel) : null;
        if (state == null || level.dimension() != design.dimension || target == null) {
            // A redesign whose build has been emptied clears the slot's blueprint before the
            // cancel.
            if (state != null && target == null && design.redesign) {
                forgetDesign(player, design.slot); // an emptied redesign empties the slot
            }
            cancelDesign(player);
            return;
        }
        SableConstructs.Copy copy = SableConstructs.copy(level, target, player.position(), player.getYRot());
        // A refused copy, an empty copy, a build that is too wide, over the cap or unaffordable
        // returns without cancelling, so the design stays open to be changed.
        if (copy.refused() != null || copy.blueprint().isEmpty() || isTooWide(copy.blueprint().get())) {
            return;
        }
        Blueprint bp = copy.blueprint().get();
        int cap = maxParts(player);
        if (bp.parts().size() > cap) {
            return;
        }
        boolean out = design.staysOut();
        // A build that will not stay out costs nothing to finish.
        float cost = out ? formCost(player, bp, profile.willpower()) : 0f;
        if (state.energy() < cost) {
            return;
        }
        String clean = name != null ? Blueprint.cleanName(name) : "";
        Optional<Blueprint> prior = design.redesign ? profile.blueprint(design.slot) : Optional.empty();
        if (!clean.isEmpty()) {
            bp = bp.withName(clean);
        } else if (prior.isPresent()) {
            bp = bp.withName(prior.get().name()); // keep the old name: only the shape changed
        }
        // The design is dropped before tracking starts, so from here on the build is a construct
        // of the slot, not a design.
        DESIGNS.remove(player.getUUID());
        profile.setBuilding(-1);
        profile.setBlueprint(design.slot, Optional.of(bp));
        profile.setKey(design.slot, key);
        RingService.train(player, 0.25f);
        if (!out) {
            // A redesign of a construct that was not out: keep the blueprint, drop the build.
            dissolve(level, target.getUniqueId(), true, light(player));
            RingService.sync(player, state);
            RingService.sendProfile(player);
            return;
        }
        // Clearing the designing flag is what turns the design build into a live construct, which
        // is then tracked and charged the form cost.
        SableConstructs.setDesigning(level, target.getUniqueId(), false);
        track(player, design.slot, new Active(level.dimension(), target.getUniqueId(), bp.parts().size()));
        state.addEnergy(-cost);
        RingService.sync(player, state);
        RingService.sendProfile(player);
        AABB landed = SableConstructs.bounds(level, target.getUniqueId());
        if (landed != null) {
            formedAt(level, landed, true, light(player));
        }
    }

    /**
     * Rename a slot's blueprint and set its key. The key is stored whether or not the name
     * changes; a changed name of a construct that is out is broadcast to its level.
     */
    public static void rename(ServerPlayer player, int slot, String name, int key) {
        LanternProfile profile = RingService.profile(player);
        Optional<Blueprint> held = profile.blueprint(slot);
        if (held.isEmpty() || !profile.layout().holds(slot)) {
            return;
        }
        String clean = Blueprint.cleanName(name);
        boolean renamed = !clean.isEmpty() && !clean.equals(held.get().name());
        if (renamed) {
            profile.rename(slot, clean);
        }
        profile.setKey(slot, key);
        RingService.sendProfile(player);
        // The level is found only for a construct that is out; an idle blueprint's rename is not
        // broadcast.
        Active live = ACTIVE.getOrDefault(player.getUUID(), Map.of()).get(slot);
        ServerLevel level = live != null && player.getServer() != null
                ? player.getServer().getLevel(live.dimension()) : null;
        if (renamed && level != null) {
            ConstructSync.broadcast(level);
        }
    }

    /** Clear a slot's blueprint, dismissing its construct if out. */
    public static void forgetSlot(ServerPlayer player, int slot) {
        LanternProfile profile = RingService.profile(player);
        if (profile.blueprint(slot).isEmpty() || !profile.layout().holds(slot)) {
            return;
        }
        Design design = DESIGNS.get(player.getUUID());
        if (design != null && design.slot == slot) {
            return; // the slot is being designed: cancel or finish first
        }
        if (profile.isActive(slot)) {
            dismiss(player, slot);
        }
        profile.setBlueprint(slot, Optional.empty());
        RingService.sendProfile(player);
    }

    /** A written schematic held in either hand. */
    @Nullable
    private static ItemStack findSchematicInHand(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (SchematicImport.written(held)) {
                return held;
            }
        }
        return null;
    }

    /**
     * Import a held written schematic into an empty ring slot and ask for a name. Reads are
     * rate-limited per wielder.
     */
    public static void importSchematic(ServerPlayer player, int slot) {
        LanternProfile profile = RingService.profile(player);
        if (!profile.layout().holds(slot) || DESIGNS.containsKey(player.getUUID())) {
            return;
        }
        ItemStack schematic = findSchematicInHand(player);
        if (schematic == null) {
            return;
        }
        // This is checked before mayRead, so a refused import does not spend one of the wielder's
        // reads.
        if (profile.blueprint(slot).isPresent()) {
            return; // importing would overwrite an existing blueprint
        }
        // ringOn is tested first, so a ring that is not working spends no read either.
        if (!ringOn(player) || !mayRead(player)) {
            return;
        }
        String source = SchematicImport.file(schematic);
        Optional<CompoundTag> workbench = SchematicImport.read(schematic).result();
        if (workbench.isEmpty()) {
            return;
        }
        ConstructSettings settings = GLConfig.SERVER.constructs();
        int cap = maxParts(player);
        SchematicImport.Result result = SchematicImport.convert(workbench.get(), player.serverLevel().registryAccess(), source,
                player.getYRot(), cap, settings.maxSpan());
        if (result.blueprint().isEmpty()) {
            return;
        }
        Blueprint blueprint = result.blueprint().get();
        profile.setBlueprint(slot, Optional.of(blueprint));
        RingService.train(player, 0.1f);
        RingService.sendProfile(player);
        // The point is 0.6 ahead of the eyes along the look and 0.35 below them.
        Vec3 crest = player.getEyePosition().add(player.getLookAngle().scale(0.6)).subtract(0.0, 0.35, 0.0);
        LightFx.send(player.serverLevel(), LightFx.Kind.BURST, crest, new Vec3(0.25, 0.25, 0.25), light(player),
                24.0f, player);
        sound(player.serverLevel(), crest, GLSounds.CONSTRUCT_FORM.get(), 0.7f, 1.4f);
        askToName(player, slot);
    }

    /** At most {@link #MAX_READS_PER_SECOND} schematic reads per wielder per second. */
    private static boolean mayRead(ServerPlayer player) {
        long now = player.level().getGameTime();
        Reads count = READS.get(player.getUUID());
        // The window is 20 ticks, one second. With 4 reads at ticks 100 to 105, a fifth at tick
        // 110 is refused, and a read at tick 120 or later starts a new window.
        if (count == null || now - count.since() >= 20) {
            count = new Reads(now, 0);
        }
        if (count.count() >= MAX_READS_PER_SECOND) {
            return false;
        }
        READS.put(player.getUUID(), new Reads(count.since(), count.count() + 1));
        return true;
    }

    /** Open the naming prompt for a slot on the client, when it listens for it. */
    private static void askToName(ServerPlayer player, int slot) {
        ConstructPromptPayload prompt = new ConstructPromptPayload(slot);
        if (player.connection != null && player.connection.hasChannel(prompt)) {
            PacketDistributor.sendToPlayer(player, prompt);
        }
    }

    /** Clear a slot's blueprint. */
    private static void forgetDesign(ServerPlayer player, int slot) {
        LanternProfile profile = RingService.profile(player);
        profile.setBlueprint(slot, Optional.empty());
    }

    /** Discard the design; a redesign of a construct that was out summons it again. */
    public static void discard(ServerPlayer player) {
        Design design = DESIGNS.get(player.getUUID());
        if (design == null) {
            return;
        }
        cancelDesign(player);
        if (design.redesign && design.wasOut) {
            summon(player, design.slot);
        }
    }

    /** Cancel the design, fading its build. */
    public static void cancelDesign(ServerPlayer player) {
        cancelDesign(player, true);
    }

    /** Cancel the design, fading its build or removing it outright. */
    public static void cancelDesign(ServerPlayer player, boolean whole) {
        Design design = DESIGNS.remove(player.getUUID());
        STARTS.remove(player.getUUID());
        PLACED.remove(player.getUUID());
        if (design == null) {
            return;
        }
        MinecraftServer server = player.getServer();
        ServerLevel level = server != null ? server.getLevel(design.dimension) : null;
        if (level != null && design.subLevel != null) {
            dissolve(level, design.subLevel, whole, light(player));
        }
        RingService.profile(player).setBuilding(-1);
        RingService.sendProfile(player);
    }

    /** Whether this player may change the block at the position: a hard-light patch only by its
     * owner, a construct part only as part of the player's own design, anything else freely. */
    public static boolean mayChange(ServerPlayer player, ServerLevel level, BlockPos pos) {
        UUID patchOwner = HardLightPatches.ownerAt(level, pos);
        // A patch's owner takes precedence over any construct at the same position.
        if (patchOwner != null) {
            return patchOwner.equals(player.getUUID());
        }
        SableConstructs.Info touched = SableConstructs.constructAt(level, pos);
        if (touched == null) {
            return true;
        }
        Design design = DESIGNS.get(player.getUUID());
        // A construct part may be changed only as part of the player's own design in progress.
        return design != null && SableConstructs.partOf(level, touched.id(), design.subLevel);
    }

    /** Copy a sub-level into a slot's blueprint, within the span and part caps, and ask for a name. */
    public static void copy(ServerPlayer player, int slot, ServerSubLevel target) {
        if (!ringOn(player)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        LanternProfile profile = RingService.profile(player);
        SableConstructs.Copy copy = SableConstructs.copy(level, target, player.position(), player.getYRot());
        if (copy.refused() != null || copy.blueprint().isEmpty() || isTooWide(copy.blueprint().get())) {
            return;
        }
        Blueprint blueprint = copy.blueprint().get();
        int cap = maxParts(player);
        if (blueprint.parts().size() > cap) {
            return;
        }
        profile.setBlueprint(slot, Optional.of(blueprint));
        RingService.train(player, 0.1f);
        RingService.sendProfile(player);
        AABB area = SableConstructs.bounds(level, target.getUniqueId());
        if (area != null) {
            Vec3 at = area.getCenter();
            LightFx.send(level, LightFx.Kind.BURST, at, spread(area), light(player), 60.0f, player);
            sound(level, at, GLSounds.CONSTRUCT_FORM.get(), 0.8f, 1.3f);
        }
        askToName(player, slot);
    }

    /** Summon a slot's blueprint, paying its form cost. */
    public static void summon(ServerPlayer player, int slot) {
        RingState state = RingService.worn(player);
        LanternProfile profile = RingService.profile(player);
        Optional<Blueprint> blueprint = profile.blueprint(slot);
        if (state == null || blueprint.isEmpty() || !ringOn(player) || !canSummonBlueprint(player, blueprint.get())) {
            return;
        }
        // Item blueprints do not count toward the active-construct cap.
        boolean item = blueprint.get().isItem();
        // Item blueprints skip this count. Builds are counted against the willpower's limit before
        // any Energy is checked.
        if (!item && ACTIVE.getOrDefault(player.getUUID(), Map.of()).size() >= maxActive(profile.willpower())) {
            return;
        }
        float cost = formCost(player, blueprint.get(), profile.willpower());
        // Energy is only checked here and taken after the build has formed, so a failed placement
        // costs nothing.
        if (state.energy() < cost) {
            return;
        }
        if (item) {
            HardLightItems.summon(player, slot, blueprint.get(), state, cost);
            return;
        }
        ServerLevel level = player.serverLevel();
        float turn = player.getYRot() - blueprint.get().yaw();
        Place place = place(level, player, blueprint.get(), turn);
        if (place == null) {
            return;
        }
        Optional<UUID> sub = form(level, player, blueprint.get(), place, turn, slot, false);
        if (sub.isEmpty()) {
            return;
        }
        HardLightFuel.stoke(level, sub.get());
        // The part count is fixed at summon time; the upkeep in tick() reads it from here.
        track(player, slot, new Active(level.dimension(), sub.get(), blueprint.get().parts().size()));
        state.addEnergy(-cost);
        RingService.train(player, 0.05f);
        RingService.sync(player, state);
        RingService.sendProfile(player);
        AABB landed = SableConstructs.bounds(level, sub.get());
        if (landed != null) {
            formedAt(level, landed, false, light(player));
        }
        RingService.sendEvent(player, RingEventType.CONSTRUCT_SUMMONED);
        CorpsSounds.powerOn(player);
    }

    /** Dismiss a slot's construct or item, fading it. */
    public static void dismiss(ServerPlayer player, int slot) {
        dismiss(player, slot, true);
    }

    /**
     * Dismiss a slot's construct or item; with {@code flare} it fades and the dismiss event is
     * sent, otherwise it is removed quietly.
     */
    public static void dismiss(ServerPlayer player, int slot, boolean flare) {
        if (HardLightItems.isOut(player, slot)) {
            HardLightItems.dismiss(player, slot, flare);
            RingService.sendProfile(player);
            return;
        }
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        Active lost = active != null ? active.remove(slot) : null;
        RingService.profile(player).setActive(slot, false);
        if (lost != null) {
            ServerLevel level = player.getServer() != null ? player.getServer().getLevel(lost.dimension()) : null;
            if (level != null) {
                dissolve(level, lost.subLevel(), flare, light(player));
            }
            if (flare) {
                RingService.sendEvent(player, RingEventType.CONSTRUCT_DISMISSED);
            }
        }
        RingService.sendProfile(player);
    }

    /** Unmake a build, fading or removing it, with effects in its own band (or the fallback). */
    private static void dissolve(ServerLevel level, UUID subLevel, boolean flare, Spectrum band) {
        // Bounds and band are read first, while the sub-level is still there to ask. A build with
        // no construct info takes the wielder's band.
        AABB armored = SableConstructs.bounds(level, subLevel);
        ServerSubLevel target = SableConstructs.subLevel(level, subLevel);
        SableConstructs.Info line = target != null ? SableConstructs.info(target) : null;
        Spectrum spirit = line != null ? line.band() : band;
        if (flare) {
            SableConstructs.dissolve(level, subLevel);
        } else {
            SableConstructs.remove(level, subLevel);
        }
        if (armored != null) {
            dissolved(level, armored, flare, spirit);
        }
    }

    /** Release everything out, fading it. */
    public static void releaseAll(ServerPlayer player) {
        releaseAll(player, true);
    }

    /** Release everything out, items included. */
    public static void releaseAll(ServerPlayer player, boolean flare) {
        releaseAll(player, flare, true);
    }

    /**
     * Release ship links, rides, grips, the design and every construct; item builds only when
     * {@code items} is set.
     */
    public static void releaseAll(ServerPlayer player, boolean flare, boolean items) {
        ShipLink.release(player, flare);
        RingRide.releaseAll(player, flare);
        RingGrip.releaseAll(player);
        // The design build is faded when flare is set and removed outright otherwise.
        cancelDesign(player, flare);
        if (items && HardLightItems.out(player) > 0) {
            HardLightItems.dismissAll(player, flare);
            RingService.sendProfile(player);
        }
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        if (active == null || active.isEmpty()) {
            return;
        }
        // The slots are iterated as a copy, because dismiss removes entries from this map.
        for (Integer slot : List.copyOf(active.keySet())) {
            dismiss(player, slot, flare);
        }
    }

    /** The wielder's will breaks: shoulder lasers go, and if anything else is out it is all
     * released and the suit dismissed. */
    public static void breakWill(ServerPlayer player) {
        ShoulderLasers.dismiss(player);
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        Design design = DESIGNS.get(player.getUUID());
        RingState state = RingService.worn(player);
        boolean shipped = state != null && state.suited();
        boolean rides = RingGrip.holdsAnything(player);
        // With nothing out the call returns early, so only the shoulder lasers go and no release
        // effects play.
        if ((active == null || active.isEmpty()) && (design == null || design.subLevel == null)
            && !shipped && !rides && HardLightItems.out(player) == 0) {
            return;
        }
        releaseAll(player);
        // suited was read before releaseAll, so the suit is dismissed only if it was on when the
        // will broke.
        if (shipped) {
            RingSuit.dismiss(player, state);
        }
    }

    /** Release everything quietly and drop all tracking for a player. */
    public static void forget(ServerPlayer player) {
        // Released quietly first, while tracking still exists, and only then are the maps emptied.
        releaseAll(player, false);
        HardLightItems.forget(player);
        ACTIVE.remove(player.getUUID());
        USES.remove(player.getUUID());
        PLACED.remove(player.getUUID());
        READS.remove(player.getUUID());
        CROSSED.remove(player.getUUID());
        CARRIED_OFF.remove(player.getUUID());
    }

    /** Wielders who changed dimension this tick (see {@link #settle}). */
    private static final Set<UUID> CROSSED = new HashSet<>();

    /** Wielders whose builds were carried to another dimension this tick (see {@link #settle}). */
    private static final Set<UUID> CARRIED_OFF = new HashSet<>();

    /** Note a wielder who changed dimension (handled in {@link #settle}). */
    public static void crossed(ServerPlayer player) {
        CROSSED.add(player.getUUID());
    }

    /** Release rides, grips and builds left behind in another dimension. */
    private static void releaseLeftBehind(ServerPlayer player) {
        RingRide.releaseElsewhere(player);
        RingGrip.releaseLeftBehind(player);
        dismissElsewhere(player);
    }

    /** Dismiss the design and constructs that are not in the player's current dimension. */
    private static void dismissElsewhere(ServerPlayer player) {
        ResourceKey<Level> here = player.level().dimension();
        RingRide.releaseElsewhere(player);
        ShipLink.releaseElsewhere(player);
        Design design = DESIGNS.get(player.getUUID());
        if (design != null && design.dimension != here) {
            cancelDesign(player, false);
        }
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        if (active != null) {
            // Iterated as a copy, because dismiss removes entries from the live map.
            for (Map.Entry<Integer, Active> tracked : List.copyOf(active.entrySet())) {
                if (tracked.getValue().dimension() != here) {
                    dismiss(player, tracked.getKey(), false);
                }
            }
        }
        RingService.sendProfile(player);
    }

    /** Sub-levels moved to another level: tracked constructs and designs follow their new ids,
     * and their wielders are checked on the next settle. */
    static void carried(ServerLevel to, Map<UUID, ServerSubLevel> carried) {
        // HashMap entries allow setValue, so a carried construct is tracked under its new id and
        // dimension without rebuilding the map.
        for (Map.Entry<UUID, Map<Integer, Active>> player : ACTIVE.entrySet()) {
            for (Map.Entry<Integer, Active> one : player.getValue().entrySet()) {
                ServerSubLevel landed = carried.get(one.getValue().subLevel());
                if (landed == null) {
                    continue;
                }
                one.setValue(new Active(to.dimension(), landed.getUniqueId(),
                        one.getValue().parts()));
                // The wielder is checked on the next settle, where builds no longer in the
                // player's dimension are dismissed.
                CARRIED_OFF.add(player.getKey());
            }
        }
        for (Map.Entry<UUID, Design> word : DESIGNS.entrySet()) {
            Design design = word.getValue();
            ServerSubLevel landed = design.subLevel != null ? carried.get(design.subLevel) : null;
            if (landed == null) {
                continue;
            }
            design.subLevel = landed.getUniqueId();
            // The design's dimension follows the build, so the dimension checks in tick() and
            // settle() compare against where it now is.
            design.dimension = to.dimension();
            CARRIED_OFF.add(word.getKey());
        }
    }

    /** Grow the profile's block allowance each tick, twice as fast while a construct is out. */
    static void grow(ServerPlayer player) {
        float seconds = GLConfig.SERVER.blockGrowthSeconds();
        if (seconds <= 0f) {
            return;
        }
        LanternProfile profile = RingService.profile(player);
        int before = profile.grownBlocks();
        // Per tick the allowance grows by 1 / (seconds * 20). With 60 seconds that is 1/1200,
        // which adds up to 1 over a minute, or to 2 while a construct is out.
        profile.grow((hasConstructOut(player) ? 2f : 1f) / (seconds * 20f),
                GLConfig.SERVER.blockGrowthMax());
        int after = profile.grownBlocks();
        // The profile is resent only when the whole-block count changes.
        if (after == before) {
            return;
        }
        RingService.sendProfile(player);
    }

    /** Whether the wielder has any construct, design build, item or patch out. */
    public static boolean hasConstructOut(ServerPlayer player) {
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        Design design = DESIGNS.get(player.getUUID());
        return (active != null && !active.isEmpty())
               || (design != null && design.subLevel != null)
               || HardLightItems.out(player) > 0
               || HardLightPatches.count(player.getUUID()) > 0;
    }

    /** Drop all tracking and remove every construct. */
    public static void clear(MinecraftServer server) {
        ShipLink.clear();
        ShipRepairs.clear();
        HardLightPatches.clear(server);
        // Every construct is removed before the construct tracking is cleared below.
        SableConstructs.dissolveNow(server);
        RingGrip.clear();
        DESIGNS.clear();
        ACTIVE.clear();
        USES.clear();
        STARTS.clear();
        PLACED.clear();
        CROSSED.clear();
        CARRIED_OFF.clear();
        SableConstructs.clear();
        ConstructWill.clear();
        HardLightFuel.clear();
        HardLightItems.clear();
    }

    /** Per-tick upkeep, strain and fuel, called from {@link RingService}. */
    public static void tick(ServerPlayer player, RingState state) {
        // Once a second: constructs are dismissed where they are not allowed.
        if (player.tickCount % 20 == 0 && !isAllowedHere(player) && hasConstructOut(player)) {
            dismissAllConstructs(player);
        }
        grow(player);
        Design design = DESIGNS.get(player.getUUID());
        // A design left in another dimension is removed outright, without the fade.
        if (design != null && player.level().dimension() != design.dimension) {
            cancelDesign(player, false);
        }
        // A design's build burns fuel too.
        if (design != null && design.subLevel != null && player.tickCount % 20 == 0) {
            // Once a second the design's burning fuel is paid for: the amount stoked, times the
            // cost per second, times the willpower efficiency.
            int pour = HardLightFuel.stoke(player.serverLevel(), design.subLevel);
            state.addEnergy(-pour * HardLightFuel.costPerSecond()
                            * Willpower.efficiency(RingService.profile(player).willpower()));
        }
        if (design != null && design.subLevel != null) {
            HardLightFuel.feed(player.serverLevel(), design.subLevel);
        }
        // Checked again, because the cancel above may already have dropped the design.
        if (design != null && DESIGNS.containsKey(player.getUUID()) && player.tickCount % 20 == 0) {
            tell(player, false);
        }
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        int carried = HardLightItems.parts(player);
        int repair = HardLightPatches.count(player.getUUID());
        // With nothing out, only the grip strain is kept and no part upkeep is taken. A design's
        // fuel has already been paid above.
        if ((active == null || active.isEmpty()) && carried == 0 && repair == 0) {
            state.setStrain(RingGrip.strain(player));
            return;
        }
        if (active == null) {
            active = Map.of();
        }
        // The isEmpty test also keeps removeIf off the immutable Map.of() used when nothing is
        // tracked. When active is the live map from ACTIVE, this removal changes the tracking
        // itself.
        if (player.tickCount % 20 == 0 && !active.isEmpty()) {
            // Forget constructs whose sub-level no longer exists.
            boolean forgot = active.entrySet().removeIf(entry -> {
                ServerLevel level = player.getServer() != null
                        ? player.getServer().getLevel(entry.getValue().dimension()) : null;
                boolean gone = level == null || !SableConstructs.exists(level, entry.getValue().subLevel());
                if (gone) {
                    RingService.profile(player).setActive(entry.getKey(), false);
                }
                return gone;
            });
            if (forgot) {
                RingService.sendProfile(player);
            }
        }
        // Item parts count toward upkeep and strain. Repair patches count only toward strain and
        // pay their own upkeep through ShipRepairs below.
        int parts = carried;
        for (Active live : active.values()) {
            parts += live.parts();
        }
        // Worked upkeep for the drain below: 100 parts with efficiency, construct cost, upkeep
        // cost and amplifier all at 1 take 100 * 0.005 / 20 = 0.025 Energy a tick, which is 0.5 a
        // second. A stronger ring amplifier divides both the drain and the strain.
        float willpower = RingService.profile(player).willpower();
        float amplifier = RingPotency.ring(player);
        // Strain is the load over one and a half times the part cap, plus what the grip adds. For
        // example, 30 parts and 0 patches with a cap of 40 and an amplifier of 1 give 30 / 60 =
        // 0.5.
        state.setStrain((parts + repair) / (STRAIN_HEADROOM * maxParts(player) * amplifier)
                        + RingGrip.strain(player));
        // Upkeep per part, per tick.
        state.addEnergy(-parts * UPKEEP_PER_PART_PER_SECOND / 20f * Willpower.efficiency(willpower)
                        * LightPowers.constructCost(player)
                        * GLConfig.SERVER.constructs().upkeepCost() / amplifier);
        if (repair > 0) {
            state.addEnergy(-ShipRepairs.upkeepPerTick(player, repair));
        }
        for (Active live : active.values()) {
            ServerLevel level = player.getServer() != null ? player.getServer().getLevel(live.dimension()) : null;
            if (level != null) {
                HardLightFuel.feed(level, live.subLevel());
            }
        }
        if (player.tickCount % 20 == 0) {
            int burning = 0;
            for (Active live : active.values()) {
                ServerLevel level = player.getServer() != null
                        ? player.getServer().getLevel(live.dimension()) : null;
                if (level != null) {
                    burning += HardLightFuel.stoke(level, live.subLevel());
                }
            }
            state.addEnergy(-burning * HardLightFuel.costPerSecond()
                            * Willpower.efficiency(willpower));
        }
    }

    /** The active construct a wielder's slot names, if any. */
    public static Optional<UUID> activeConstruct(ServerPlayer player, int slot) {
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        Active live = active != null ? active.get(slot) : null;
        return live != null ? Optional.of(live.subLevel()) : Optional.empty();
    }

    /** Every part a wielder has out, over active constructs and items. */
    public static int activeParts(ServerPlayer player) {
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        if (active == null) {
            return HardLightItems.parts(player);
        }
        int parts = HardLightItems.parts(player);
        for (Active live : active.values()) {
            parts += live.parts();
        }
        return parts;
    }

    /** Whether the ring is worn, allowed here and not out of reach in space, and wakes. */
    private static boolean ringOn(ServerPlayer player) {
        if (RingService.worn(player) == null) {
            return false;
        }
        // Without space access, near the ceiling or in deep space the ring does not work.
        boolean outside = !Crossings.canEnterSpace()
                          && (player.getY() + 32 >= Cosmonautics.ceiling(player.level())
                              || Cosmonautics.deepSpace(player.level()));
        // wake is asked last, so it runs only when every other check has passed.
        return isAllowedHere(player) && !outside && RingService.wake(player);
    }

    /** Whether constructs are enabled and allowed in the player's dimension. */
    public static boolean isAllowedHere(ServerPlayer player) {
        return GLConfig.SERVER.constructs().enabled()
               && GLConfig.SERVER.world().constructsWork(player.level().dimension());
    }

    /** Dismiss rides, the design, items and every construct the wielder has out. */
    private static void dismissAllConstructs(ServerPlayer player) {
        RingRide.releaseAll(player, true);
        cancelDesign(player, true);
        if (HardLightItems.out(player) > 0) {
            HardLightItems.dismissAll(player, true);
            RingService.sendProfile(player);
        }
        Map<Integer, Active> active = ACTIVE.get(player.getUUID());
        if (active == null) {
            return;
        }
        for (Integer slot : List.copyOf(active.keySet())) {
            dismiss(player, slot, true);
        }
    }

    /**
     * Whether a blueprint may be summoned: items only if item copies are allowed and the item
     * may be made; block builds only without forbidden states, within the span, and within the
     * wielder's cap when the part cap is reduced.
     */
    private static boolean canSummonBlueprint(ServerPlayer player, Blueprint blueprint) {
        ConstructSettings settings = GLConfig.SERVER.constructs();
        if (blueprint.isItem()) {
            return settings.copyItems() && HardLightItems.mayBeMade(blueprint.item());
        }
        for (Blueprint.Part part : blueprint.parts()) {
            if (settings.isForbidden(part.state())) {
                return false;
            }
        }
        if (isTooWide(blueprint)) {
            return false;
        }
        // The per-wielder cap applies to summoning only when the configured part cap is reduced.
        return !settings.hasReducedParts() || blueprint.parts().size() <= maxParts(player);
    }

    /** Whether any extent exceeds the configured maximum span. */
    private static boolean isTooWide(Blueprint blueprint) {
        Vec3i size = blueprint.size();
        int max = GLConfig.SERVER.constructs().maxSpan();
        // Each axis is checked alone. With a span of 32, a size of 33 on any axis is too wide.
        return size.getX() > max || size.getY() > max || size.getZ() > max;
    }

    private static void track(ServerPlayer player, int slot, Active active) {
        ACTIVE.computeIfAbsent(player.getUUID(), key -> new HashMap<>()).put(slot, active);
        RingService.profile(player).setActive(slot, true);
    }

    /** Energy to form a blueprint: the per-part rate times its parts, scaled by willpower,
     * the player's powers and the configured form cost. */
    private static float formCost(ServerPlayer player, Blueprint blueprint, float willpower) {
        // With every multiplier at 1, a 20-part build costs 20 * 0.5 = 10 Energy. An item costs by
        // its own part count.
        int parts = blueprint.isItem() ? HardLightItems.parts(blueprint.item()) : blueprint.parts().size();
        return parts * FORM_COST_PER_PART * Willpower.efficiency(willpower)
               * LightPowers.constructCost(player) * GLConfig.SERVER.constructs().formCost();
    }

    /** A block's centre projected out of its sub-level into world space. */
    private static Vec3 worldPos(ServerLevel level, BlockPos part) {
        Vector3d p = Sable.HELPER.projectOutOfSubLevel(level,
                new Vector3d(part.getX() + 0.5, part.getY() + 0.5, part.getZ() + 0.5), new Vector3d());
        return new Vec3(p.x, p.y, p.z);
    }

    /** Where a summoned build stands, and whether that is its exact centre. */
    private record Place(Vec3 center, boolean exact) {
    }

    /** Where a summoned build stands: around the player if it fits there, otherwise in front. */
    @Nullable
    private static Place place(ServerLevel level, ServerPlayer player, Blueprint blueprint, float turn) {
        Vec3 required = placeAround(level, player, blueprint, turn);
        if (required != null) {
            return new Place(required, true);
        }
        Vec3 layed = placeInFront(level, player, blueprint);
        return layed != null ? new Place(layed, false) : null;
    }

    /** Spawn the build centred on an exact placement, or at the placement otherwise. */
    private static Optional<UUID> form(ServerLevel level, ServerPlayer player, Blueprint blueprint, Place place,
                                          float turn, int slot, boolean designing) {
        return place.exact()
                ? SableConstructs.spawnCentred(level, blueprint, place.center(), turn,
                        player.getUUID(), slot, designing)
                : SableConstructs.spawn(level, blueprint, place.center(), turn,
                        player.getUUID(), slot, designing);
    }

    /**
     * Stand the build around the player as it was recorded: tries each lift where the player's
     * box does not hit the build's collision boxes, and takes the first where all parts are free
     * of collisions and bodies and the build fits.
     */
    @Nullable
    private static Vec3 placeAround(ServerLevel level, ServerPlayer player, Blueprint blueprint, float turn) {
        // No recorded stand, or a stand more than STAND_REACH from the middle, means the build
        // cannot be stood around the player and placement falls to placeInFront.
        Vec3 required = blueprint.middleFor(player.position(), turn);
        if (required == null || blueprint.standDistance() > STAND_REACH) {
            return null;
        }
        // The build's collision boxes in its local frame.
        List<AABB> collisions = new ArrayList<>();
        for (Blueprint.Part part : blueprint.parts()) {
            for (AABB box : getCollisionBoxes(part.state())) {
                collisions.add(box.move(part.pos()));
            }
        }
        Vec3i size = blueprint.size();
        List<Vec3> candidates = new ArrayList<>();
        AABB body = null;
        for (double offset : STAND_LIFTS) {
            Vec3 center = required.add(0.0, offset, 0.0);
            // The player must not stand inside any of the build's parts.
            AABB bearing = toLocalFrame(player.getBoundingBox(), center, size, turn).deflate(0.05);
            if (collisions.stream().noneMatch(bearing::intersects)) {
                candidates.add(center);
                AABB spot = toWorld(new AABB(0, 0, 0, size.getX(), size.getY(), size.getZ()),
                        center, size, turn);
                // The union of all candidate spots bounds the one sweep of fading constructs
                // below.
                body = body == null ? spot : body.minmax(spot);
            }
        }
        if (body == null) {
            return null;
        }
        // Fading constructs in the whole candidate area are cleared before any collision test.
        SableConstructs.removeDissolvingIn(level, body); // never count a construct that is only fading
        // Candidates are tried in STAND_LIFTS order, and the lowest lift that passes wins.
        for (Vec3 point : candidates) {
            List<AABB> boxes = new ArrayList<>(collisions.size());
            for (AABB box : collisions) {
                // Shrunk by 0.05 so parts flush against neighbouring blocks still pass
                // noCollision.
                boxes.add(toWorld(box, point, size, turn).deflate(0.05));
            }
            if (boxes.stream().allMatch(box -> level.noCollision(box))
                && !SableConstructs.hasBodyBlockIn(level, boxes)
                && Cosmonautics.fits(level, toWorld(new AABB(0, 0, 0, size.getX(), size.getY(), size.getZ()),
                        point, size, turn))) {
                return point;
            }
        }
        return null;
    }

    /** The collision boxes of a block state in local coordinates, or a full block if the
     * shape cannot be read. */
    private static List<AABB> getCollisionBoxes(BlockState state) {
        // An empty collision shape gives no boxes, so such parts never block placement.
        try {
            return state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
        } catch (RuntimeException e) {
            return List.of(new AABB(0, 0, 0, 1, 1, 1));
        }
    }

    /** A world box in the build's local frame: centred, turned back, then offset by half the size. */
    private static AABB toLocalFrame(AABB box, Vec3 center, Vec3i size, float turn) {
        // This is the inverse of toWorld: move by the negated centre, turn back by -turn, then
        // shift by half the size.
        return rotateBox(box.move(center.reverse()), -turn)
                .move(size.getX() / 2.0, size.getY() / 2.0, size.getZ() / 2.0);
    }

    /** A local box placed into the world at the build's centre and turn. */
    private static AABB toWorld(AABB box, Vec3 center, Vec3i size, float turn) {
        // Example: size 4x2x4 at centre (10, 64, 10) with no turn maps the local box
        // (0,0,0)-(4,2,4) to (8,63,8)-(12,65,12).
        return rotateBox(box.move(-size.getX() / 2.0, -size.getY() / 2.0, -size.getZ() / 2.0), turn)
                .move(center);
    }

    /** The axis-aligned bounds of a box turned about the Y axis (Y is untouched). */
    private static AABB rotateBox(AABB box, float turnDegrees) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // All four horizontal corners are turned and then boxed again. A turn off a quarter grows
        // the box: a unit square turned 45 degrees spans about 1.414 per side.
        for (double x : new double[] { box.minX, box.maxX }) {
            for (double z : new double[] { box.minZ, box.maxZ }) {
                Vec3 turned = Blueprint.turned(new Vec3(x, 0, z), turnDegrees);
                minX = Math.min(minX, turned.x);
                minZ = Math.min(minZ, turned.z);
                maxX = Math.max(maxX, turned.x);
                maxZ = Math.max(maxZ, turned.z);
            }
        }
        return new AABB(minX, box.minY, minZ, maxX, box.maxY, maxZ);
    }

    /**
     * A free position in front of the player: tries each gap along the horizontal look and up
     * to four blocks of lift, returning the first box that is free and fits.
     */
    @Nullable
    private static Vec3 placeInFront(ServerLevel level, ServerPlayer player, Blueprint blueprint) {
        Vec3i size = blueprint.size();
        // Reach is half the horizontal diagonal. Size 3 by 4 gives 0.5 * 5 = 2.5, so the gaps put
        // the centre 5.0, 4.0 and then 6.0 ahead.
        double reach = 0.5 * Math.sqrt(size.getX() * size.getX() + size.getZ() * size.getZ());
        Vec3 forward = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        // Looking nearly straight up or down leaves almost no horizontal look, so +Z is used
        // instead.
        forward = forward.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : forward.normalize();
        // The footprint is a square on the longer horizontal side, so this box does not depend on
        // the build's turn.
        double halfDepth = Math.max(size.getX(), size.getZ()) / 2.0;
        List<Vec3> centers = new ArrayList<>();
        List<AABB> bodies = new ArrayList<>();
        AABB band = null;
        for (double gap : SUMMON_GAPS) {
            Vec3 at = player.position().add(forward.scale(reach + gap));
            for (int lift = 0; lift <= 4; lift++) {
                // The bottom sits 0.05 above the player's feet, plus 0 to 4 blocks of lift.
                // Candidates go gap by gap, lifting within each gap, 15 in all.
                Vec3 center = at.add(0.0, size.getY() / 2.0 + 0.05 + lift, 0.0);
                centers.add(center);
                bodies.add(new AABB(center.x - halfDepth, center.y - size.getY() / 2.0,
                        center.z - halfDepth, center.x + halfDepth, center.y + size.getY() / 2.0,
                        center.z + halfDepth));
                AABB spot = bodies.getLast();
                band = band == null ? spot : band.minmax(spot);
            }
        }
        if (band != null) {
            SableConstructs.removeDissolvingIn(level, band);
        }
        // The first free candidate in that order wins: a lower lift at a nearer-listed gap comes
        // before a higher one.
        for (int i = 0; i < bodies.size(); i++) {
            if (level.noCollision(bodies.get(i).deflate(0.05))
                && Cosmonautics.fits(level, bodies.get(i))) {
                return centers.get(i);
            }
        }
        return null;
    }

    // ------------------------------------------------------------ helpers

    /** The spectrum of the wielder's ring, green when none is worn. */
    private static Spectrum light(ServerPlayer player) {
        RingState state = RingService.worn(player);
        return state != null ? RingItem.spectrum(state.ring()) : GLRegistries.GREEN.get();
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** A particle spread of a third of the box's size. */
    private static Vec3 spread(AABB box) {
        return new Vec3(box.getXsize() / 3.0, box.getYsize() / 3.0, box.getZsize() / 3.0);
    }

    /** A small burst of particles at a point. */
    private static void sparkle(ServerLevel level, Vec3 at, int count, Spectrum tint) {
        LightFx.send(level, LightFx.Kind.BURST, at, new Vec3(0.35, 0.35, 0.35), tint, count);
    }

    /** Effects for a formed build: an optional burst and the form sound. */
    private static void formedAt(ServerLevel level, AABB box, boolean bander, Spectrum colour) {
        Vec3 center = box.getCenter();
        if (bander) {
            LightFx.send(level, LightFx.Kind.BURST, center, spread(box), colour, 40.0f);
        }
        sound(level, center, GLSounds.CONSTRUCT_FORM.get(), 1f, 1.05f);
    }

    /** Effects for a dissolved build: a burst unless it fades, and the dissolve sound. */
    private static void dissolved(ServerLevel level, AABB box, boolean crumble, Spectrum colour) {
        Vec3 center = box.getCenter();
        if (!crumble) {
            LightFx.send(level, LightFx.Kind.BURST, center, spread(box), colour, 30.0f);
        }
        sound(level, center, GLSounds.CONSTRUCT_DISSOLVE.get(), 0.9f, 1.0f);
    }
}
