package io.github.priteto.createlanterns.client.construct;

import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity;

import io.github.priteto.createlanterns.client.ClientRing;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The hard-light addition to Create's <b>goggles</b>.
 *
 * <p>When goggles are worn and the looked-at block belongs to a construct (found by position through Sable),
 * {@link #read} puts the construct's lines in front of Create's own tooltip: who made it, how many blocks it has
 * and which emotion holds it, whether it is being designed, and whether the block burns or turns.
 *
 * <p>The lines take the construct's {@linkplain ConstructsPayload.Entry#color colour} as their accent. The block
 * count is refreshed at most once a second.
 */
public final class HardLightGoggles {

    /**
     * Hull counts by sub-level, refreshed once a second: {game time, count}.
     */
    private static final Map<UUID, long[]> COUNTS = new HashMap<>();

    /**
     * The lines added by the last read of a construct; emptied when the looked-at block is not part of one.
     */
    public static List<Component> lastRead = List.of();

    private HardLightGoggles() {
    }

    /**
     * Adds the construct's lines to the top of {@code tooltip} when goggles are worn and {@code pos} is part of a construct.
     *
     * @return whether any lines were added
     */
    public static boolean read(List<Component> tooltip, BlockPos pos, @Nullable BlockEntity blockEntity) {
        Minecraft mc = Minecraft.getInstance();
        // Returns before touching lastRead, so with no goggles or no level the previous read is
        // kept as it was.
        if (mc.player == null || mc.level == null || !GogglesItem.isWearingGoggles(mc.player)) return false;

        SubLevel subLevel = Sable.HELPER.getContaining(mc.level, pos);
        ConstructsPayload.Entry ship = ClientConstructs.entry(subLevel);
        // A block outside any known construct empties lastRead, so it never holds lines for a
        // construct no longer looked at.
        if (ship == null) {
            lastRead = List.of();
            return false;
        }
        // Keeps only the RGB bits for the style colour, e.g. 0x80FF8800 becomes 0xFF8800.
        int tint = ship.color() & 0xFFFFFF;

        List<Component> read = new ArrayList<>();
        Component made = ship.name().isEmpty()
            ? Component.translatable("goggles.createlanterns.hard_light", maker(mc, ship.owner()))
            : Component.translatable("goggles.createlanterns.hard_light_named", maker(mc, ship.owner()), ship.name());
        // The header is indented four spaces and the lines under it five (see indent), so the body
        // sits one space further in.
        read.add(Component.literal("    ").append(made).withStyle(style -> style.withColor(tint)));
        if (ClientConstructs.isMyDesign(ship) && mc.player != null && ClientDesign.active(mc.player)) {
            // Own design being edited: parts against the limit, gold once it is nearly full.
            boolean imminent = ClientDesign.fullness() >= 0.85F;
            read.add(indent(Component.translatable("goggles.createlanterns.blocks_of",
                    ClientDesign.parts(), ClientDesign.max(), heldBy(ship)))
                .withStyle(imminent ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        } else {
            // Others' constructs show the cached hull count, which can lag the real count by up to
            // a second.
            read.add(indent(Component.translatable("goggles.createlanterns.blocks", blocks(mc, subLevel), heldBy(ship))).withStyle(ChatFormatting.GRAY));
        }
        if (ship.designing())
            read.add(indent(Component.translatable("goggles.createlanterns.designing")).withStyle(ChatFormatting.GRAY));

        if (burns(blockEntity)) read.add(indent(Component.translatable("goggles.createlanterns.burning")).withStyle(style -> style.withColor(tint)));
        if (blockEntity instanceof WaterWheelBlockEntity)
            read.add(indent(Component.translatable("goggles.createlanterns.turning")).withStyle(style -> style.withColor(tint)));

        // Copied before the blank separator is added, so lastRead holds only the construct's own
        // lines and cannot be changed by callers.
        lastRead = List.copyOf(read);
        // The blank line only separates these lines from Create's; with an empty tooltip nothing
        // trails them.
        if (!tooltip.isEmpty()) read.add(Component.empty());
        // Inserted at index 0 so the construct lines come before everything already in the
        // tooltip.
        tooltip.addAll(0, read);
        return true;
    }

    /**
     * A block of a construct shows the worn ring as its icon, when a ring is worn.
     */
    public static ItemStack icon(ItemStack block, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // Outside a construct, or with no level loaded, the block's own icon is kept.
        if (mc.level == null || !ClientConstructs.isConstruct(Sable.HELPER.getContaining(mc.level, pos))) return block;
        RingState ring = ClientRing.worn();
        // A worn ring with an empty stack counts as no ring.
        return ring != null && !ring.ring().isEmpty() ? ring.ring() : block;
    }

    /**
     * The emotion holding the construct, or both when two different lights hold it.
     */
    public static Component heldBy(ConstructsPayload.Entry ship) {
        Component now = ship.band().emotion();
        // Only names two emotions when the second light holds a different band; two lights on the
        // same band read as one.
        if (ship.twoLights() && ship.second() != ship.band())
            return Component.translatable("goggles.createlanterns.two_emotions", now, ship.second().emotion());
        return now;
    }

    /**
     * Indents a line under the header.
     */
    private static MutableComponent indent(Component line) {
        return Component.literal("     ").append(line);
    }

    private static Component maker(Minecraft mc, UUID owner) {
        PlayerInfo info = mc.getConnection() != null ? mc.getConnection().getPlayerInfo(owner) : null;
        // An owner missing from the player list, or no connection, reads as "someone".
        return info != null ? Component.literal(info.getProfile().getName()) : Component.translatable("goggles.createlanterns.someone");
    }

    private static int blocks(Minecraft mc, SubLevel subLevel) {
        long now = mc.level.getGameTime();
        long[] known = COUNTS.get(subLevel.getUniqueId());
        // Valid for 20 game ticks, one second at the normal tick rate: counted at tick 100, reused
        // up to tick 119, recounted at 120.
        if (known != null && now - known[0] < 20) return (int) known[1];

        int solid = 0;
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        // A plot with no bounding box counts, and is cached, as 0 blocks.
        if (box != null)
            for (BlockPos at : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()))
                if (!mc.level.getBlockState(at).isAir()) solid++;

        // Clearing everything past 64 entries keeps the map bounded; every construct then recounts
        // on its next read.
        if (COUNTS.size() > 64) COUNTS.clear();
        COUNTS.put(subLevel.getUniqueId(), new long[]{now, solid});
        return solid;
    }

    /**
     * Portable engines, blaze burners, and tanks whose boiler has engines attached.
     */
    private static boolean burns(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof PortableEngineBlockEntity || blockEntity instanceof BlazeBurnerBlockEntity) return true;
        // A tank only burns through its controller's boiler, and only with at least one engine
        // attached.
        return blockEntity instanceof FluidTankBlockEntity tank && tank.getControllerBE() != null
            && tank.getControllerBE().boiler.attachedEngines > 0;
    }
}
