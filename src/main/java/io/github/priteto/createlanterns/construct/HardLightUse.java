package io.github.priteto.createlanterns.construct;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.respawn_point.ServerPlayerRespawnExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.tracking_points.SubLevelTrackingPointSavedData;
import dev.ryanhcode.sable.sublevel.tracking_points.TrackingPoint;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.mixin.ItemCombinerMenuAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Guards against players using construct blocks that are no longer there.
 * <ul>
 *   <li><b>Going.</b> Closes menus on a leaving construct's containers, wakes
 *       whoever sleeps in its beds, and removes its tracking points.</li>
 *   <li><b>Sleeping.</b> Sleep is cancelled when a bed on a construct has moved
 *       too far since the player lay down, or when the construct is dissolving.</li>
 *   <li><b>Mending.</b> An anvil on hard light never breaks.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "createlanterns")
public final class HardLightUse {

    /** How far a construct bed may move while slept in before sleep ends. */
    private static final double BED_DRIFT = 0.3;

    /** Where each sleeper's bed was when they lay down. */
    private static final Map<UUID, Laid> LAID = new ConcurrentHashMap<>();

    /**
     * bed is the block position as held by the player; middle and side are world positions
     * projected from that bed, so they follow the construct as it moves.
     */
    private record Laid(BlockPos bed, Vec3 middle, Vec3 side) {}

    private HardLightUse() {}

    /**
     * The construct is leaving. Nothing it carried may outlive it — not a menu
     * wired to one of its containers, and not a player laid in its bed.
     */
    public static void constructGoing(ServerLevel level, SubLevel construct, Collection<BlockEntity> blockEntities) {
        // A set makes each slot check a hash lookup and drops duplicates.
        Set<BlockEntity> parts = Set.copyOf(blockEntities);

        // Menus are checked for every online player, before the dimension filter, because
        // containers are matched by identity, not by level.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // A menu still wired to one of its containers would write into a removed block.
            if (player.containerMenu != player.inventoryMenu && usesAny(player.containerMenu, parts)) {
                player.closeContainer();
            }
            if (player.level() != level) continue; // a bed in another dimension is never inside it
            boolean slept = player.getSleepingPos().map(bed ->
                Sable.HELPER.getContaining(level, bed) == construct).orElse(false);
            if (slept) {
                // Wakes the player at once and updates the level's count of sleeping players.
                player.stopSleepInBed(true, true);
            }
        }

        // Drop every tracking point that lives on this construct.
        SubLevelTrackingPointSavedData points = SubLevelTrackingPointSavedData.getOrLoad(level);
        // Ids are gathered first and removed afterwards, so the tracking-point map is never
        // changed while it is being iterated.
        List<UUID> going = new ArrayList<>();
        for (Map.Entry<UUID, TrackingPoint> point : points.getAllTrackingPoints()) {
            // equals is called on the construct's id, so a point with no sub-level id is simply
            // not matched.
            if (construct.getUniqueId().equals(point.getValue().subLevelID())) going.add(point.getKey());
        }
        going.forEach(points::removeTrackingPoint);
    }

    private static boolean usesAny(AbstractContainerMenu menu, Set<BlockEntity> parts) {
        for (Slot slot : menu.slots) {
            if (slot.container instanceof BlockEntity part && parts.contains(part)) return true;
        }
        return false;
    }

    /**
     * Clears the player's respawn point if it was tracked and its bed is gone:
     * either the tracking point no longer exists, or it rests on a construct
     * block that is not a bed.
     *
     * @return {@code true} when the respawn point has been cleared.
     */
    public static boolean bedGone(ServerPlayer player) {
        UUID point = ((ServerPlayerRespawnExtension) player).sable$getRespawnPoint();
        // A respawn dimension that is not loaded gives null, and the respawn point is then left
        // alone.
        ServerLevel level = player.server.getLevel(player.getRespawnDimension());
        if (point != null && level != null && player.getRespawnPosition() != null) {
            SubLevelTrackingPointSavedData points = SubLevelTrackingPointSavedData.getOrLoad(level);
            TrackingPoint tracked = points.getTrackingPoint(point);
            // A missing tracking point means the bed is gone, so this falls through and clears the
            // respawn point.
            if (tracked != null && !onConstructWithoutBed(level, player, tracked)) {
                return false; // the bed is still there
            }
            if (tracked != null) points.removeTrackingPoint(point);
            // Overworld with a null position means no respawn point at all, set without force and
            // without a message.
            player.setRespawnPosition(Level.OVERWORLD, null, 0.0F, false, false);
            return true;
        }
        return false;
    }

    /**
     * {@code true} when the tracking point rests on a construct block that is
     * not a bed for the player.
     */
    private static boolean onConstructWithoutBed(ServerLevel level, ServerPlayer player, TrackingPoint tracked) {
        // Points outside a sub-level are never judged here.
        if (!tracked.inSubLevel()) return false;
        // Coordinates are floored to a block, e.g. (3.7, 64.0, -0.2) becomes (3, 64, -1).
        BlockPos pos = BlockPos.containing(
            tracked.point().x(), tracked.point().y(), tracked.point().z());
        if (!SableConstructs.isConstructBlock(level, pos)) return false;
        return !level.getBlockState(pos).isBed(level, pos, player);
    }

    /**
     * Ends sleep in a construct bed when the construct is dissolving or the bed
     * has drifted more than {@link #BED_DRIFT} since the player lay down.
     */
    @SubscribeEvent
    static void onKeepSleeping(CanContinueSleepingEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A check that has already ended sleep is left as it is.
        if (!event.mayContinueSleeping()) return;

        BlockPos bed = player.getSleepingPos().orElse(null);
        SubLevel construct = bed != null ? Sable.HELPER.getContaining(player.level(), bed) : null;
        // Sleeping off any construct, or in no bed, drops the remembered spot so a later construct
        // bed starts fresh.
        if (!SableConstructs.isConstruct(construct)) {
            LAID.remove(player.getUUID());
            return;
        }
        // The stored spot is kept here; waking removes it.
        if (SableConstructs.dissolving(construct.getUniqueId())) {
            event.setContinueSleeping(false);
            return;
        }

        Laid now = laid(player.serverLevel(), bed);
        Laid then = LAID.get(player.getUUID());
        // The first check in a bed only records it, so sleep never ends on that check.
        if (then == null || !then.bed().equals(bed)) {
            // Just got into this bed: remember where it is.
            LAID.put(player.getUUID(), now);
            return;
        }
        // Drift is measured from where the bed stood at lay-down, not from the previous check, so
        // slow drift adds up; turning in place moves side even when middle stays put.
        if (then.middle().distanceTo(now.middle()) > BED_DRIFT
            || then.side().distanceTo(now.side()) > BED_DRIFT) {
            event.setContinueSleeping(false);
        }
    }

    private static Laid laid(ServerLevel level, BlockPos bed) {
        // Two points projected into the world, so both moving and turning show.
        Vec3 middle = Vec3.atCenterOf(bed);
        // Stored immutable so later changes to a mutable position cannot alter the remembered bed.
        return new Laid(bed.immutable(),
            Sable.HELPER.projectOutOfSubLevel(level, middle),
            Sable.HELPER.projectOutOfSubLevel(level, middle.add(1, 0, 1)));
    }

    /**
     * Entries are dropped on waking, logout and server stop so the map only holds players who are
     * still asleep.
     */
    @SubscribeEvent
    static void onWake(PlayerWakeUpEvent event) {
        LAID.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAID.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        LAID.clear();
    }

    /** An anvil made of hard light never breaks from use. */
    @SubscribeEvent
    static void onAnvilRepair(AnvilRepairEvent event) {
        // A break chance of 0 means this use never damages the anvil.
        if (anvilOfHardLight(event.getEntity().containerMenu)) event.setBreakChance(0);
    }

    /** Whether the menu is an item-combining menu opened on a hard-light block. */
    private static boolean anvilOfHardLight(@Nullable AbstractContainerMenu menu) {
        // A null menu fails this test and counts as not hard light.
        if (!(menu instanceof ItemCombinerMenu combiner)) return false;
        // evaluate yields empty for a menu with no block position, which counts as not hard light.
        return ((ItemCombinerMenuAccessor) combiner).createlanterns$access()
            .evaluate(SableConstructs::isHardLight).orElse(false);
    }
}
