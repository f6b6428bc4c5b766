package io.github.priteto.createlanterns.compat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

/**
 * Facade over the Curios integration. When Curios is absent nothing in the
 * {@code curios} package is ever referenced, so the mod runs exactly as if the
 * integration did not exist.
 */
public final class Curios {
    public static final String MOD_ID = "curios";

    /**
     * Read once when the class loads. A null ModList counts as Curios being absent.
     */
    private static final boolean LOADED = ModList.get() != null
        && ModList.get().isLoaded(MOD_ID);

    private Curios() {}

    public static boolean installed() {
        return LOADED;
    }

    /**
     * Each method checks LOADED before naming CuriosRings, so that class and the Curios API it
     * uses are only loaded when Curios is installed.
     */
    public static void register(IEventBus modBus) {
        if (LOADED) CuriosRings.register(modBus);
    }

    public static void mirror(ServerPlayer player) {
        if (LOADED) CuriosRings.mirror(player);
    }

    public static boolean isRingSlot(Slot slot) {
        return LOADED && CuriosRings.isRingSlot(slot);
    }
}
