package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.construct.HardLightItem;
import io.github.priteto.createlanterns.construct.HardLightItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Gives TaCZ guns that are hard light the hard-light look while they are drawn.
 */
public final class HardLightGunLooks {
    /**
     * The class is named as a string and resolved by reflection only when a hard-light gun is
     * asked about, so nothing here needs TaCZ to load.
     */
    private static final String STATIC_RESULT = "com.tacz.guns.client.renderer.item.StaticGunRenderResult";

    /** The hard-light guns being drawn at the moment, innermost last. */
    private static final List<HardLightItem> DRAWING = new ArrayList<>();

    /** TaCZ's {@code UNSUPPORTED} static render result, looked up once by reflection. */
    private static Object unsupported;

    private static boolean looked;

    private HardLightGunLooks() {}

    /** A gun starts drawing: its hard light (or null) goes on top of the stack. */
    public static void begin(ItemStack gun) {
        // Guns that are not hard light push null too. That keeps every begin paired with one end,
        // and lets an ordinary gun drawn inside a hard-light one draw as usual.
        DRAWING.add(HardLightItems.light(gun));
    }

    /** The gun on top of the stack has finished drawing. */
    public static void end() {
        // An end without a matching begin is ignored rather than throwing on the empty list.
        if (!DRAWING.isEmpty()) DRAWING.removeLast();
    }

    @Nullable
    private static HardLightItem drawing() {
        return DRAWING.isEmpty() ? null : DRAWING.getLast();
    }

    /**
     * The buffers the current gun draws through.
     *
     * @return the hard-light buffers, or null to draw as usual.
     */
    @Nullable
    public static MultiBufferSource lit(MultiBufferSource buffers) {
        HardLightItem light = drawing();
        // Buffers that are already hard-light ones are not wrapped a second time.
        return light == null || HardLightItemLooks.lit(buffers) ? null : HardLightItemLooks.buffers(light, buffers);
    }

    /**
     * The render types the current gun's geometry is drawn in for the given type, leaving out the type
     * itself; empty when no hard-light gun is drawing or the buffers are already hard-light ones.
     */
    public static List<RenderType> drawnAs(MultiBufferSource buffers, RenderType type) {
        HardLightItem light = drawing();
        if (light == null || HardLightItemLooks.lit(buffers)) return List.of();
        // The given type is filtered out, so the list never names the type it was asked about.
        return HardLightItemLooks.drawnAs(light, type).stream().filter(drawn -> drawn != type)
            .toList();
    }

    /**
     * Keeps TaCZ from drawing a hard-light gun from its cached render result.
     *
     * @return TaCZ's unsupported result for hard-light guns, or null to keep its own.
     */
    @Nullable
    public static Object notFromTheCache(ItemStack gun) {
        if (!HardLightItems.isHardLight(gun)) return null;
        // The flag is set before the lookup, so a failed lookup is tried and warned about once.
        // After that, unsupported stays null and TaCZ keeps its cache.
        if (!looked) {
            looked = true;
            try {
                unsupported = Class.forName(STATIC_RESULT).getField("UNSUPPORTED").get(null);
            }
            catch (ReflectiveOperationException | RuntimeException e) {
                CreateLanterns.LOGGER.warn("TaCZ draws guns from a cache Create: Lanterns can't turn off ({}). Hard-light guns may look solid in some views", e.toString());
            }
        }
        return unsupported;
    }
}
