package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.client.ClientRing;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.Abilities;
import io.github.priteto.createlanterns.ring.Ability;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.PowerChoice;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The power menu: one round slot beside the hotbar showing the worn ring's chosen light or ability,
 * with its cooldown and cost covers, and the picked ability's name beside it after a change.
 * Scrolling with the modifier held steps through the powers.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class PowerMenu {

    static final int NAME_GAP = 3;

    /** The narrowest room the name box wraps to. */
    static final int LEAST_NAME_ROOM = 48;

    /** One text line's height in font pixels. */
    static final int NAME_LINE = 9;

    private static final int SLIDE = 8;
    private static final float ULTIMATE_LIGHT = 0.6f;
    private static final float FLARE_SECONDS = 0.45f;
    private static final float TEXT_SIZE = 0.6666667f;
    private static final float NAME_SECONDS = 1.6f;
    private static final float NAME_FADE = 0.5f;

    /** 1 = fully out, 0 = tucked away; eased so the slot slides instead of snapping. */
    private static float shown = 0f;
    private static long lastFrame = Util.getNanos();
    /** The column as it was last drawn — kept so it can slide away after it stops showing. */
    private static List<String> drawn = List.of();
    /** The lights drawn last frame. */
    private static List<Spectrum> drawnLights = List.of();
    private static String drawnChosen = "";
    private static String drawnAbility = "";
    /** When the flare began; {@code MIN_VALUE} = no flare yet. */
    private static long flaredAt = Long.MIN_VALUE;

    /** A reused icon stack per drawn key. */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    /**
     * Null means the worn ring's lights are shown.
     */
    @Nullable
    private static List<Spectrum> preview;
    private static String previewChosen = "";

    private PowerMenu() {
    }

    /** Show the column for these lights instead of the worn ring's, or clear with null. */
    public static void preview(@Nullable List<Spectrum> lights, String chosen) {
        preview = lights;
        previewChosen = chosen;
    }

    /** The lights of the column on screen right now. */
    public static List<Spectrum> shownLights() {
        // Reports the column only while it is more than half out, so it reads as empty while
        // sliding away.
        return shown > 0.5f ? drawnLights : List.of();
    }

    /** The chosen light on screen right now. */
    public static String shownChosen() {
        return shown > 0.5f ? drawnChosen : "";
    }

    /** The tile keys on screen right now. */
    public static List<String> shownTiles() {
        return shown > 0.5f ? drawn : List.of();
    }

    /** The picked ability on screen right now (may be empty). */
    public static String shownAbility() {
        return shown > 0.5f ? drawnAbility : "";
    }

    /** Ease the column in/out and, when it is up, draw it. */
    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getNanos();
        // Capped at a tenth of a second so a long gap between frames (the first frame, a pause, a
        // stall) cannot jump the ease in one step.
        float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);

        lastFrame = now;

        LocalPlayer player = mc.player;
        RingState state = ClientRing.worn();

        // The preview's lights when one is set, else the worn ring's.
        List<Spectrum> lights = preview != null ? preview
                : state != null ? LightPowers.choices(state) : List.of();
        String chosen = preview != null ? PowerChoice.resolve(LightPowers.names(lights), previewChosen)
                : state != null ? ClientRing.chosenPower(state) : "";

        // Two levels — the lights, then the chosen light's enabled abilities.
        List<String> tiles = column(LightPowers.names(lights), chosen, light -> Abilities.ids(LightPowers.enabledAbilities(light)));

        boolean shows = player != null && !player.isSpectator() && mc.gameMode != null
                && !mc.options.hideGui && mc.screen == null && !tiles.isEmpty();

        // Eases toward the target at rate 10 per second of frame time.
        shown = Ease.approach(shown, shows ? 1f : 0f, 10f, dt);

        if (shows) {
            Ability ability = preview != null ? null : ClientRing.chosenAbility(state);
            String picked = ability != null ? ability.key() : "";

            // Flare when the chosen light or ability changes, and only once a column has been drawn before.
            if (!drawn.isEmpty() && (!chosen.equals(drawnChosen) || !picked.equals(drawnAbility))) {
                flaredAt = now;
            }

            drawn = tiles;
            drawnLights = lights;
            drawnChosen = chosen;
            drawnAbility = picked;
        }

        // While hidden, the last drawn column is kept until the slide-away has nearly finished, so
        // it fades out instead of vanishing. A missing player or level also skips drawing, which
        // reads both.
        if (shown < 0.01f || player == null || mc.level == null) {
            if (!shows) {
                drawn = List.of();
                drawnLights = List.of();
                drawnAbility = "";
                drawnChosen = "";
            }

            return;
        }

        draw(g, mc, state, delta.getGameTimeDeltaPartialTick(false), now);
    }

    /** Paint the shown tile, its cooldown and cost covers, and the picked ability's name. */
    private static void draw(GuiGraphics g, Minecraft mc, @Nullable RingState state, float partialTick, long now) {
        String key = shownKey(drawn, drawnChosen, drawnAbility);

        if (key == null) {
            return;
        }

        float alpha = Ease.smoothstep(0f, 1f, shown);
        int x = SlotColumn.left();
        // At alpha 0 the slot sits SLIDE (8) pixels lower. At alpha 0.5 it sits round(4) = 4
        // lower.
        int y = bottomSlotY(g.guiHeight(), crowded(g.guiWidth())) + Math.round((1f - alpha) * SLIDE);

        // The tile takes the colour of the shown key's light.
        float flare = flare(mc, now);
        long gameTime = mc.level.getGameTime();
        // Pulse swings between 0.1 and 1.0 at 0.15 radians per tick, about 42 ticks per cycle.
        float pulse = 0.55f + 0.45f * (float) Math.sin(gameTime * 0.15d + partialTick * 0.15d);
        LanternTheme chosenTheme = new LanternTheme(GLRegistries.byName(drawnChosen).palette());
        float efficiency = Willpower.efficiency(mc.player.getData(GLAttachments.PROFILE).willpower());
        Ability ability = Abilities.get(key);
        Spectrum band = ability != null ? GLRegistries.byName(ability.light()) : GLRegistries.byName(key);
        // A light tile shows the cooldown of that light's picked ability.
        Ability gathers = ability != null ? ability : state != null ? picked(state, band.name()) : null;
        float gathering = gathers != null ? gathering(state, gathers, gameTime, partialTick) : 0f;

        // Not enough energy for the ability's cost; an ultimate off cooldown pulses.
        boolean shortOf = ability != null && state != null
                && state.energy() < LightPowers.power(ability).cost() * efficiency;
        // The ultimate pulse is suppressed while its cooldown is still gathering.
        boolean ultimate = ability != null && ability.ultimate() && gathering <= 0f;

        // An ability shared by both of two lights is drawn half in each light's tones.
        if (ability != null && drawnLights.size() == 2 && LightPowers.sharedIds(drawnLights).contains(ability.id())) {
            LanternTheme.Tones left = tones(drawnLights.getFirst(), ultimate, pulse, flare);
            LanternTheme.Tones right = tones(drawnLights.get(1), ultimate, pulse, flare);

            SlotColumn.halves(g, x, y,
                    x + 9, x + 18, y + 18,
                    () -> SlotColumn.frame(g, x, y, left, alpha),
                    () -> SlotColumn.frame(g, x, y, right, alpha));
        } else {
            SlotColumn.frame(g, x, y, tones(band, ultimate, pulse, flare), alpha);
        }

        // The icon and covers only appear once the slot is mostly faded in.
        if (alpha > 0.6f) {
            int ix = x + 1;
            int iy = y + 1;

            g.renderItem(icon(key, ability, band), ix, iy);

            // Lift the covers above the item.
            g.pose().pushPose();
            // Lifted to z 200 so the covers draw over the rendered item, not under it.
            g.pose().translate(0f, 0f, 200f);

            // The cooldown cover: its height is the fraction still gathering.
            if (gathering > 0f) {
                // Floor for the top and ceil for the height keep the cover touching the slot
                // bottom and at least one pixel tall. At gathering 0.25 the top is iy + 12 and the
                // height 4. At 0.01 the top is iy + 15 and the height 1.
                int top = iy + (int) Math.floor(16f * (1f - gathering));

                Pixel.box(g, ix, top, 16, (int) Math.ceil(16f * gathering),
                        Spectrum.Palette.argb(0xFFFFFF, 0.5f * alpha));
            }

            if (shortOf) {
                Pixel.box(g, ix, iy, 16, 16, Spectrum.Palette.argb(band.palette().abyss(), 0.45f * alpha));
            }

            g.pose().popPose();
        }

        // The name holds at full strength for 1.1 s (NAME_SECONDS minus NAME_FADE) after a flare
        // and is gone by 1.6 s. It stays at zero before any flare.
        float named = flaredAt == Long.MIN_VALUE
                ? 0f : alpha * (1f - Ease.smoothstep(NAME_SECONDS - NAME_FADE, NAME_SECONDS, (now - flaredAt) / 1_000_000_000f));

        Ability picked = Abilities.get(drawnAbility);

        if (picked != null && named > 0.02f) {
            name(g, mc, Component.translatable(picked.nameKey()), y, chosenTheme.text(0.95f * named));
        }
    }

    /**
     * The shown entry's key: the picked ability if the column offers it; else the chosen light's
     * name; else the first entry.
     */
    @Nullable
    static String shownKey(List<String> column, String chosenLight, String chosenAbility) {
        if (!chosenAbility.isEmpty() && column.contains(chosenAbility)) {
            return chosenAbility;
        }

        // Null only when the column is empty.
        return column.contains(chosenLight) ? chosenLight : column.isEmpty() ? null : column.getFirst();
    }

    /** The ability name, scaled to {@link #textScale}, vertically centred beside the slot. */
    private static void name(GuiGraphics g, Minecraft mc, Component name, int slotY, int argb) {
        float scale = textScale((int) Math.round(mc.getWindow().getGuiScale()));
        int x = nameX();

        // The split width is measured in scaled units, the same the lines are drawn in.
        int room = nameRoom(g.guiWidth(), g.guiHeight(), slotY);
        // Room 60 at scale 2/3 splits at 90 font units. The floor of 1 keeps the split width
        // positive.
        List<FormattedCharSequence> lines = mc.font.split(name, Math.max(1, (int) Math.floor(room / scale)));
        // The last line counts 8 pixels instead of a full line height. Two lines of height 9 at
        // scale 1 give 17.
        int high = Math.round(((lines.size() - 1) * mc.font.lineHeight + 8) * scale);

        g.pose().pushPose();
        // Integer halving of the 18-pixel slot height minus the text height centres the block on
        // the slot.
        g.pose().translate(x, slotY + (18 - high) / 2, 0f);
        g.pose().scale(scale, scale, 1f);

        for (int line = 0; line < lines.size(); line++) {
            Pixel.text(g, mc.font, lines.get(line), 0, line * mc.font.lineHeight, argb);
        }

        g.pose().popPose();
    }

    /**
     * The scale to draw the name text at for the window's gui scale: native up to scale 2,
     * otherwise about two thirds of it, at least two screen pixels per font pixel.
     */
    public static float textScale(int guiScale) {
        if (guiScale <= 2) {
            return 1f;
        }

        // guiScale 3 gives 2/3. guiScale 4 gives round(2.67) = 3, so 0.75. guiScale 6 gives 4/6.
        return (float) Math.max(2, Math.round(guiScale * TEXT_SIZE)) / guiScale;
    }

    /** The round-slot tones for one band — lit, toward flared by the flare, pulsing for an ultimate. */
    private static LanternTheme.Tones tones(Spectrum band, boolean ultimate, float pulse, float flare) {
        LanternTheme theme = new LanternTheme(band.palette());
        LanternTheme.Tones lit = theme.roundSlotLitTones().toward(theme.roundSlotFlaredTones(), flare);

        return ultimate ? lit.toward(theme.roundSlotFlaredTones(), ULTIMATE_LIGHT * pulse * 0.5f) : lit;
    }

    /** An ability tile shows the ability's own icon; a light tile shows the light's ring. */
    static ItemStack icon(String key, @Nullable Ability ability, Spectrum band) {
        // Cached by key alone, so the ability and band passed on the first call for a key fix its
        // icon.
        return ICONS.computeIfAbsent(key, k -> ability != null
                ? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(ability.icon())))
                : new ItemStack(Calling.ring(band)));
    }

    /** The ability a light carries: its pick among the enabled ones, else the light's first. */
    @Nullable
    private static Ability picked(RingState state, String light) {
        List<Ability> enabledAbilities = LightPowers.enabledAbilities(light);
        if (enabledAbilities.isEmpty()) {
            // A light with no enabled abilities falls back to its first ability, which may be
            // null.
            return Abilities.first(light);
        } else {
            return Abilities.find(light, PowerChoice.resolve(Abilities.ids(enabledAbilities), state.pick(light)));
        }
    }

    /**
     * The fraction of a power's cooldown still remaining, 1 = just used, 0 = ready or no cooldown.
     */
    static float gathering(@Nullable RingState state, Ability ability, long gameTime, float partialTick) {
        LightPowers.Power power = LightPowers.power(ability);
        int cooldown = state == null ? 0 : LightPowers.cooldown(state, ability, power);

        if (cooldown <= 0) {
            return 0f;
        }

        // Partial tick makes the cover shrink smoothly between ticks. With cooldown 100, readyAt
        // 1050, gameTime 1000 and partial 0.5, this gives 49.5 / 100 = 0.495.
        return Math.clamp((LightPowers.readyAt(state, ability) - gameTime - partialTick) / cooldown, 0f, 1f);
    }

    /** The flare's strength, fading out after a change; dimmed to 35% when Hide Lightning Flashes is on. */
    private static float flare(Minecraft mc, long now) {
        if (flaredAt == Long.MIN_VALUE) {
            return 0f;
        }

        float flare = 1f - Ease.smoothstep(0f, FLARE_SECONDS, (now - flaredAt) / 1_000_000_000f);

        return mc.options.hideLightningFlash().get() ? flare * 0.35f : flare;
    }

    /**
     * The whole two-level column, flat: each light (only when there are several), followed by
     * {@code "light.ability"} keys for the chosen light's abilities, or the only light's.
     */
    static List<String> column(List<String> lights, String chosen, Function<String, List<String>> abilities) {
        List<String> column = new ArrayList<>();

        for (String light : lights) {
            // A single light gets no tile of its own, only its abilities.
            if (lights.size() > 1) {
                column.add(light);
            }

            if (lights.size() == 1 || light.equals(chosen)) {
                for (String ability : abilities.apply(light)) {
                    column.add(light + "." + ability);
                }
            }
        }

        return column;
    }

    /** Whether the slot would collide with the offhand slot. */
    static boolean crowded(int guiWidth) {
        // Slot width 18 plus a 1-pixel gap must end before the offhand slot starts.
        return SlotColumn.left() + 18 + 1 > SlotColumn.offHandLeft(guiWidth);
    }

    /** Where the slot sits vertically. */
    static int bottomSlotY(int guiHeight, boolean crowded) {
        return SlotColumn.bottomSlotY(guiHeight, crowded);
    }

    /** Where the ability name starts: a gap right of the slot. */
    static int nameX() {
        return SlotColumn.left() + 18 + NAME_GAP;
    }

    /**
     * The width the name may wrap to: up to the offhand slot when beside the hotbar, else up to
     * the hotbar's left edge, but never less than {@link #LEAST_NAME_ROOM}.
     */
    static int nameRoom(int guiWidth, int guiHeight, int slotY) {
        boolean besideHotbar = slotY + 13 > guiHeight - 23;
        int end = besideHotbar ? SlotColumn.offHandLeft(guiWidth) : SlotColumn.hotbarLeft(guiWidth);

        // Never below LEAST_NAME_ROOM, even when the edge leaves less.
        return Math.max(LEAST_NAME_ROOM, end - 1 - nameX());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.screen != null || mc.player == null || event.getScrollDeltaY() == 0d || !GLKeys.modifierHeld()) {
            return;
        }

        RingState state = ClientRing.worn();
        if (state == null) {
            return;
        }
        int powers = 0;

        for (Spectrum light : LightPowers.choices(state)) {
            // Counts enabled abilities across every light, not only the chosen one.
            powers += LightPowers.enabledAbilities(light.name()).size();
        }

        // Only take the scroll when there are at least two abilities to step through.
        if (powers < 2) {
            return;
        }

        // Cancelling here, at high priority, keeps the scroll from reaching lower-priority
        // listeners and the game's own scroll handling.
        event.setCanceled(true);
        // Scrolling up steps back one power, and scrolling down steps forward.
        ClientRing.stepPower(event.getScrollDeltaY() > 0d ? -1 : 1);
    }
}
