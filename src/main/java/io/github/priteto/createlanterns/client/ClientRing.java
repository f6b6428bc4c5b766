package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.client.grip.GripControls;
import io.github.priteto.createlanterns.client.gui.AbilityWheelScreen;
import io.github.priteto.createlanterns.client.gui.ConstructWheel;
import io.github.priteto.createlanterns.client.gui.ConstructWheelScreen;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.network.PowerChoicePayload;
import io.github.priteto.createlanterns.network.RingActionPayload;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.Abilities;
import io.github.priteto.createlanterns.ring.Ability;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.PowerChoice;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side ring controls: keybinds and the messages they send.
 */
public final class ClientRing {
    /**
     * Light name last sent to the server, honoured for REQUEST_HOLD_MS after askedAt.
     */
    @Nullable
    private static String asked;
    /**
     * Stored as "light.ability" so Abilities.get can resolve it. It is not cleared on expiry;
     * askedAt alone decides whether it still counts.
     */
    @Nullable
    private static String requestedAbility;
    /**
     * Milliseconds from Util.getMillis when the last choice was sent.
     */
    private static long askedAt;
    /** How long a just-sent choice wins over the synced state. */
    private static final long REQUEST_HOLD_MS = 1000L;

    private ClientRing() {}

    @Nullable
    public static RingState worn() {
        LocalPlayer player = Minecraft.getInstance().player;
        RingState state = player == null ? null : player.getExistingDataOrNull(GLAttachments.RING);
        return state == null || !state.isWorn() ? null : state;
    }

    /** Reads the ring's keys and acts on them. */
    public static void handleKeys() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        if (GLKeys.tapped(GLKeys.SUIT)) toggleSuit();
        if (GLKeys.tapped(GLKeys.POWER)) {
            // With the modifier held the key opens the ability wheel; otherwise it uses the power.
            if (GLKeys.modifierHeld()) openAbilityWheel();
            else usePower();
        }
        if (GLKeys.tapped(GLKeys.SWITCH_POWER)) switchPower(1);
        GLKeys.loadSummonKeys();
        // Summon keys are numbered from 1, so SUMMON[0] sends key 1.
        for (int key = 1; key <= GLKeys.SUMMON.length; key++) {
            if (GLKeys.tapped(GLKeys.SUMMON[key - 1])) {
                warnClash(GLKeys.SUMMON[key - 1]);
                summonKey(key);
            }
        }
        GripControls.handleKeys();

        // Drain queued clicks; the wheel goes by whether the key is down.
        while (GLKeys.CONSTRUCT_WHEEL.consumeClick()) { }
        // Opens once per press; the latch stays set until the key is released.
        if (!GLKeys.CONSTRUCT_WHEEL.isDown()) {
            wheelLatched = false;
        } else if (!wheelLatched && mc.screen == null) {
            wheelLatched = true;
            openWheel();
        }
    }

    /**
     * Set once the wheel opens and cleared only on release, so holding the key opens it once. If a
     * screen is already up when the key goes down, the latch stays clear. The wheel then opens as
     * soon as that screen closes while the key is still held.
     */
    private static boolean wheelLatched;

    /** Does nothing without a worn ring. */
    public static void toggleSuit() {
        if (worn() == null) return;
        PacketDistributor.sendToServer(new RingActionPayload(RingActionPayload.Action.TOGGLE_SUIT));
    }

    public static void usePower() {
        if (worn() == null) return;
        PacketDistributor.sendToServer(new RingActionPayload(RingActionPayload.Action.LIGHT_POWER));
    }

    /**
     * Steps the chosen light by the given number of places.
     */
    public static void switchPower(int steps) {
        RingState state = worn();
        if (state == null) return;
        List<String> lights = LightPowers.names(LightPowers.choices(state));
        // With fewer than two lights there is nothing to step to.
        if (lights.size() < 2) return;

        // No ability is named here, so the server receives an empty ability string.
        ask(PowerChoice.step(lights, chosenPower(state), steps), null);
    }

    /**
     * Steps through the abilities of every chosen light, in the order the ability wheel lists them.
     */
    public static void stepPower(int steps) {
        RingState state = worn();
        if (state == null) return;

        List<Spectrum> lights = LightPowers.choices(state);
        List<Ability> every = LightPowers.choiceAbilities(lights);
        // With fewer than two abilities a step would land on the same one.
        if (every.size() < 2) return;

        // floorMod keeps negative steps in range: with 5 abilities at index 0, a step of -1 gives
        // index 4.
        Ability next = every.get(Math.floorMod(
                LightPowers.indexOfChoice(every, chosenAbility(state)) + steps, every.size()));

        // Prefer the same ability on the currently chosen light.
        Ability kept = sameOnChosenLight(state, next);
        ask(kept.light(), kept.id());
    }

    /** Sends the choice and remembers it for a moment, until the synced state catches up. */
    private static void ask(String light, @Nullable String ability) {
        // The local state is set before sending, so the next chosenPower call already shows the
        // new light.
        asked = light;
        requestedAbility = ability == null ? null : light + "." + ability;
        askedAt = net.minecraft.Util.getMillis();
        PacketDistributor.sendToServer(new PowerChoicePayload(light, ability == null ? "" : ability));
        RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.35F);
    }

    public static String chosenPower(RingState state) {
        List<String> lights = LightPowers.names(LightPowers.choices(state));
        // The local guess wins only within 1000 ms and only while the light is still a choice.
        // Otherwise it is dropped and the synced choice is resolved.
        if (asked != null && Util.getMillis() - askedAt <= REQUEST_HOLD_MS && lights.contains(asked)) {
            return asked;
        }
        asked = null;
        return PowerChoice.resolve(lights, state.chosen());
    }

    @Nullable
    public static Ability chosenAbility(RingState state) {
        String light = chosenPower(state);
        // An empty name means no light resolved, so there is no ability either.
        if (light.isEmpty()) return null;

        List<Ability> enabledAbilities = LightPowers.enabledAbilities(light);
        Ability picked = requestedAbility != null && Util.getMillis() - askedAt <= REQUEST_HOLD_MS
                ? Abilities.get(requestedAbility) : null;
        // A recent request counts only if that ability is still enabled on the chosen light.
        if (picked != null && enabledAbilities.contains(picked)) return picked;
        // With nothing enabled, this falls back to the light's first ability.
        if (enabledAbilities.isEmpty()) return Abilities.first(light);
        return Abilities.find(light, PowerChoice.resolve(Abilities.ids(enabledAbilities), state.pick(light)));
    }

    private static void send(RingActionPayload.Action action) {
        PacketDistributor.sendToServer(new RingActionPayload(action));
    }

    /** Opens the ability wheel for the chosen lights. */
    public static void openAbilityWheel() {
        Minecraft mc = Minecraft.getInstance();
        RingState state = worn();
        // The wheel never replaces another open screen and never opens for a spectator.
        if (state == null || mc.player == null || mc.player.isSpectator() || mc.screen != null) return;
        List<Spectrum> lights = LightPowers.choices(state);
        if (!AbilityWheelScreen.worthOpening(lights)) return;

        mc.setScreen(new AbilityWheelScreen(lights));
        RingEffects.playUi(GLSounds.UI_WHEEL_OPEN.get(), 0.5F);
    }

    /** Chooses a light and ability, as picked on the wheel. */
    public static void choose(String light, String ability) {
        ask(light, ability);
    }

    /**
     * The same ability on the currently chosen light, when that light has it enabled; otherwise
     * the given ability.
     */
    public static Ability sameOnChosenLight(RingState state, Ability ability) {
        String light = chosenPower(state);
        // If no light is chosen, or the ability already belongs to it, the ability is returned
        // unchanged.
        if (light.isEmpty() || light.equals(ability.light())) return ability;

        Ability there = Abilities.find(light, ability.id());
        return there != null && LightPowers.enabledAbilities(light).contains(there)
                ? there : ability;
    }

    public static void openWheel() {
        Minecraft mc = Minecraft.getInstance();
        if (worn() == null) return;
        mc.setScreen(new ConstructWheelScreen(ConstructWheel.capture(mc.player)));
        RingEffects.playUi(GLSounds.UI_WHEEL_OPEN.get(), 0.5F);
    }

    private static final Set<String> WARNED = new HashSet<>();

    /**
     * Tells the player, once per pair, when a summon key clashes with another binding.
     */
    private static void warnClash(KeyMapping summon) {
        KeyMapping other = GLKeys.clash(summon);
        Minecraft mc = Minecraft.getInstance();
        // The pair key joins the summon chord name and the other binding's name. Set.add returns
        // false for a pair already warned, so each clash is reported once.
        if (other == null || mc.player == null || !WARNED.add(GLKeys.chordName(summon) + other.getName())) return;

        // false sends the message to chat rather than the action bar.
        mc.player.displayClientMessage(Component.translatable("hud.createlanterns.summon_key_clash",
                summon.getTranslatedKeyMessage(), Component.translatable(other.getName())), false);
    }

    public static void summonKey(int key) {
        if (worn() == null) return;
        PacketDistributor.sendToServer(ConstructPayload.summonKey(key));
    }

}
