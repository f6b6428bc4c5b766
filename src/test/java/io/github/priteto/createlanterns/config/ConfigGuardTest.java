/*
 * Changes server config values in memory and checks that ticking the affected player enforces
 * them. A ring whose light is disabled is stripped, a second ring comes off once two rings are not
 * allowed, and a lit ring is doused in a dimension listed as ringless. Each test restores its
 * value in finally and strips its player where a ring would stay on.
 */
package io.github.priteto.createlanterns.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

class ConfigGuardTest {

    @SuppressWarnings("unchecked")
    private static ModConfigSpec.ConfigValue<Boolean> flag(String path) {
        var value = (ModConfigSpec.ConfigValue<Boolean>) GLConfig.SERVER_SPEC.getValues().get(path);
        assertNotNull(value, path);
        return value;
    }

    /**
     * Dev runs the spectrum command for green and blue at 1000, then the launcher types as the
     * named player to hold and use each ring, and switches back so later commands run as Dev.
     */
    private static ServerPlayer wearing(String name, String... rings) {
        ServerPlayer player = Game.player(name);
        Game.type("as Dev");
        for (String light : new String[] {"green", "blue"}) Game.type("/createlanterns spectrum " + name + " " + light + " 1000");
        Game.type("as " + name);
        for (String ring : rings) {
            Game.type("hold createlanterns:" + ring);
            Game.type("use");
        }
        Game.type("as Dev");
        return player;
    }

    /** Ten of the game's ticks of this player alone, so other tests' players keep their rings. */
    private static void tenTicks(ServerPlayer player) {
        for (int i = 0; i < 10; i++) player.tick();
    }

    @Test
    void stripsARingWhoseLightIsSwitchedOff() {
        ServerPlayer ivo = wearing("Ivo", "power_ring");
        assertNotNull(RingService.worn(ivo));
        var green = flag("lights.green.enabled");
        green.set(false);
        try {
            tenTicks(ivo);
            assertNull(RingService.worn(ivo));
        } finally {
            green.set(true);
        }
    }

    @Test
    void stripsASecondRingWhenTheSettingsNoLongerAllowOne() {
        ServerPlayer jan = wearing("Jan", "power_ring");
        var blue = new net.minecraft.world.item.ItemStack(io.github.priteto.createlanterns.registry.GLItems.BLUE_POWER_RING.get());
        // The blue ring goes on as a second one while twoRings is still true, so its removal can
        // only come from the changed setting.
        assertEquals(RingService.Outcome.WORN, RingService.putOnOther(jan, blue, before -> {}));
        var twoRings = flag("ring.twoRings");
        twoRings.set(false);
        try {
            tenTicks(jan);
            assertTrue(RingService.worn(jan).other().isEmpty());
            // Of the two, the green first ring is the one kept.
            assertEquals("green", io.github.priteto.createlanterns.ring.RingItem.spectrum(RingService.worn(jan).ring()).name());
        } finally {
            twoRings.set(true);
            RingService.strip(jan);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void dousesALitRingInADimensionWithoutRings() {
        ServerPlayer kim = wearing("Kim", "power_ring");
        // The ring is lit first, or finding it doused after the ticks would prove nothing.
        assertTrue(RingService.light(kim, RingService.worn(kim), false));
        var noRings = (ModConfigSpec.ConfigValue<List<? extends String>>) GLConfig.SERVER_SPEC.getValues().get("dimensions.noRings");
        // The cast is needed because the spec hands back its values untyped; listing the overworld
        // marks it as having no rings.
        noRings.set(List.of("minecraft:overworld"));
        try {
            tenTicks(kim);
            assertFalse(RingService.worn(kim).power().isOn());
        } finally {
            noRings.set(List.of());
            RingService.strip(kim);
        }
    }
}
