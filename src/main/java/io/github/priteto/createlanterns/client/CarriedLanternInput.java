package io.github.priteto.createlanterns.client;

import net.minecraft.client.Minecraft;

/**
 * The use key while a lantern is carried: one press, one use.
 */
public final class CarriedLanternInput {

    private CarriedLanternInput() {}

    /**
     * A click was spent on the carried lantern, setting it down or using the lantern block. The
     * use key counts as let go until it is pressed again, so holding it does not repeat the click
     * every few ticks and pick straight back up the lantern just set down.
     */
    public static void used() {
        Minecraft mc = Minecraft.getInstance();
        // Leftover clicks are drained with it, so none fires once the hold ends.
        while (mc.options.keyUse.consumeClick()) { }
        mc.options.keyUse.setDown(false);
    }
}
