package io.github.priteto.createlanterns.client.construct;

import io.github.priteto.createlanterns.client.render.HologramPieces;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.network.ConstructsPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client input while designing: an attack on a block of our own design asks
 * the server to remove it, and blocks placed into the design are reported to
 * {@link HologramPieces}.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class DesignInput {
    /**
     * Ticks between removals while attack is held.
     */
    private static final int REPEAT_TICKS = 4;
    // Far enough in the past that the first removal always passes, without
    // the subtraction overflowing.
    private static long lastRemoved = Long.MIN_VALUE / 2;

    /**
     * A position as it was before a use, checked on the next tick to see
     * whether a block was placed there.
     */
    private record Candidate(BlockPos pos, BlockState was, long at) {
    }

    private static final List<Candidate> CANDIDATES = new ArrayList<>();

    private DesignInput() {
    }

    @SubscribeEvent
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        UUID design = ClientConstructs.myDesign();
        if (design == null || mc.level == null || mc.hitResult == null
                || mc.hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockHitResult hit = (BlockHitResult) mc.hitResult;
        ConstructsPayload.Entry construct = ClientConstructs.entry(mc.level, hit.getBlockPos());
        // Anything that is not our design is left to vanilla.
        if (!ClientConstructs.isMyDesign(construct)) {
            return;
        }
        // Ours: the vanilla attack is cancelled even when rate-limited.
        event.setCanceled(true);
        event.setSwingHand(false);

        long now = mc.level.getGameTime();
        // Removes at most once every 4 ticks: holding from tick 100 removes at 100 and 104;
        // 101..103 are cancelled without sending.
        if (now - lastRemoved < REPEAT_TICKS) {
            return;
        }
        lastRemoved = now;
        // The swing shows only when a removal is actually sent.
        event.setSwingHand(true);
        PacketDistributor.sendToServer(ConstructPayload.remove(hit.getBlockPos()));
    }

    /**
     * Remembers the clicked block and the one beside it when a block item is
     * used on our design, so the next tick can tell whether a placement landed.
     */
    @SubscribeEvent
    static void onUse(PlayerInteractEvent.RightClickBlock event) {
        Minecraft mc = Minecraft.getInstance();
        // RightClickBlock fires on both sides and for any player; only our own client-side use is
        // tracked.
        if (!event.getLevel().isClientSide() || event.getEntity() != mc.player) {
            return;
        }
        if (ClientConstructs.myDesign() == null) {
            return;
        }
        // Only while the design has room, since no part can be placed once parts reaches max.
        if (event.getItemStack().getItem() instanceof BlockItem
                && ClientDesign.parts() < ClientDesign.max()) {
            long now = event.getLevel().getGameTime();
            // Stored immutable, so the position a candidate keeps cannot shift under it.
            BlockPos hit = event.getPos().immutable();
            // The clicked block can be replaced in place, or the new block can land on the face
            // beside it, so both states are captured before the use.
            CANDIDATES.add(new Candidate(hit, event.getLevel().getBlockState(hit), now));
            if (event.getFace() != null) {
                BlockPos beside = hit.relative(event.getFace());
                CANDIDATES.add(new Candidate(beside, event.getLevel().getBlockState(beside), now));
            }
        }
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        if (CANDIDATES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        UUID design = ClientConstructs.myDesign();
        // A candidate counts as placed when its state changed to something
        // other than air and it now belongs to our design.
        if (mc.level != null && design != null) {
            for (Candidate candidate : CANDIDATES) {
                BlockState now = mc.level.getBlockState(candidate.pos());
                // Block states are shared instances, so == means unchanged.
                if (now == candidate.was() || now.isAir()) {
                    continue;
                }
                ConstructsPayload.Entry construct = ClientConstructs.entry(mc.level, candidate.pos());
                if (ClientConstructs.isMyDesign(construct)) {
                    HologramPieces.placed(candidate.pos(), candidate.at());
                }
            }
        }
        // Candidates live for one tick only and are dropped even when there is no level or design.
        CANDIDATES.clear();
    }

}
