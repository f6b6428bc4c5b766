package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.client.ClientRing;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.Ability;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.Radial;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The ability wheel — the unified power picker.
 *
 * <p>One light reads as a single ring of its powers. Two lights read as each light's own powers
 * in their own bands, followed by the powers the pairing shares. Every slot takes its tones from
 * {@link LanternTheme} for its light, and the hovered slot glows brightest.
 */
public class AbilityWheelScreen extends Screen {
    /** Seconds for the bloom-in. */
    private static final float OPEN_SECONDS = 0.09f;
    /** Call-ring glyphs slide outward from the centre and settle at this fraction of the radius. */
    private static final float RING_AT = 0.42f;
    /** Scale each slot is drawn at on the wheel. */
    private static final float SLOT_SCALE = 1.4444444f;

    private final List<Spectrum> lights;
    private final List<Ability> abilities = new ArrayList<>();
    /** Where each ability sits on the wheel, parallel to {@code abilities}. */
    private List<AbilityWheel.Spot> spots;
    private AbilityWheel.Radii radii;
    /** How many band-own abilities each lantern contributes — the wheel's first split. */
    private final List<Integer> counts = new ArrayList<>();
    /** How many of the trailing abilities are the shared band. */
    private final int shared;
    private final long openedAt = Util.getNanos();

    private int hovered = -1;
    /** {@code Integer.MIN_VALUE} marks "no cursor position seen yet". */
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;

    private boolean finished;
    private boolean seenHeld;

    public AbilityWheelScreen(List<Spectrum> lights) {
        super(Component.translatable("screen.createlanterns.ability_wheel"));
        this.lights = List.copyOf(lights);
        Set<String> both = LightPowers.sharedIds(lights);
        // Each light's own abilities first, one band apiece. The shared band closes the list,
        // shown as the worn ring's chosen light when a ring is worn.
        for (Spectrum light : lights) {
            List<Ability> own = LightPowers.enabledAbilities(light.name()).stream()
                .filter(a -> !both.contains(a.id())).toList();
            abilities.addAll(own);
            counts.add(own.size());
        }
        RingState state = ClientRing.worn();
        List<Ability> merged = LightPowers.choiceAbilities(lights).stream()
            .filter(a -> both.contains(a.id()))
            .map(a -> state != null ? ClientRing.sameOnChosenLight(state, a) : a).toList();
        abilities.addAll(merged);
        shared = merged.size();
        // Lays the wheel out at a fixed height so that spots and radii exist before init runs;
        // init lays it out again at the real screen height.
        place(1000);
    }

    /** Lay the wheel out for the given screen height. */
    private void place(int screenHeight) {
        AbilityWheel.Wheel wheel = AbilityWheel.wheel(counts, shared, screenHeight);
        spots = wheel.spots();
        radii = wheel.radii();
    }

    /** A wheel with fewer than two choices is not worth opening. */
    public static boolean worthOpening(List<Spectrum> lights) {
        return LightPowers.choiceAbilities(lights).size() >= 2;
    }

    /** True when the ability at {@code index} belongs to the pairing, not to one light. */
    public boolean shared(int index) {
        // A group of -1 marks the shared band. Out-of-range indices count as not shared rather
        // than throwing.
        return index >= 0 && index < spots.size() && spots.get(index).group() == -1;
    }

    /** The light an ability belongs to, falling back to the first light. */
    private Spectrum lightOf(Ability ability) {
        return lights.stream().filter(l -> l.name().equals(ability.light()))
            .findFirst().orElse(lights.getFirst());
    }

    @Override
    protected void init() {
        place(this.height);
        // Hide the cursor while the wheel is open.
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(),
            GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
    }

    @Override
    public void removed() {
        // Restores the cursor that init hid, whichever way the screen goes away.
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(),
            GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Deliberately nothing: the world shows through untouched.
    }

    /**
     * Release-to-confirm: once the modifier has been seen held, letting go of it picks the
     * hovered ability.
     */
    @Override
    public void tick() {
        // Confirming waits until the modifier has been seen held at least once, so a wheel opened
        // without it held does not pick and close on its first tick.
        if (GLKeys.modifierHeld()) seenHeld = true;
        else if (seenHeld) choose(hovered);
    }

    /** The ability under the cursor, or {@code -1} when none is. */
    public int hovered() {
        return hovered;
    }

    @Nullable
    public Ability hoveredAbility() {
        return hovered >= 0 && hovered < abilities.size() ? abilities.get(hovered) : null;
    }

    /** Every ring entry, own bands first then the shared. */
    public List<Ability> abilities() {
        return List.copyOf(abilities);
    }

    /** Where ability {@code index} is drawn on screen. */
    public double[] spotOf(int index) {
        int radius = radii.of(spots.get(index));
        double angle = spots.get(index).angle();
        return new double[] {
            this.width / 2.0 + Radial.x(angle, radius),
            this.height / 2.0 + Radial.y(angle, radius)
        };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Seconds since opening divided by OPEN_SECONDS: at 0.045 s the ease gets 0.5, and from
        // 0.09 s on it gets 1 or more.
        float k = Ease.outCubic((Util.getNanos() - openedAt) / 1_000_000_000f / OPEN_SECONDS);

        float cx = this.width / 2f;
        float cy = this.height / 2f;
        int radius = radii.inner();

        RingState state = ClientRing.worn();
        Ability chosen = state != null ? ClientRing.chosenAbility(state) : null;

        // Only a *moved* cursor may rewrite the hover, so keyboard steps are not undone by a
        // cursor that sits still.
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            boolean first = lastMouseX == Integer.MIN_VALUE;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            // The cursor's first seen position may only set a hover, never clear one.
            int now = AbilityWheel.hovered(spots, mouseX - cx, mouseY - cy, 16.0, radii);
            // A first position outside every slot leaves a hover set by keyboard or scroll before
            // the first frame untouched.
            if (!first || now >= 0) hover(now);
        }

        long gameTime = minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        float willpower = minecraft.player != null
            ? Willpower.efficiency(minecraft.player.getData(GLAttachments.PROFILE).willpower())
            : 1f;

        // With two lights, each light's ring slides out to its side as the wheel blooms.
        float a = Math.min(1f, k);
        if (lights.size() == 2) {
            for (int i = 0; i < 2; i++) {
                Spectrum light = lights.get(i);
                // The 8 centres a 16-pixel item on the point. With cx 200, radius 100 and k 1, the
                // left ring is drawn at x = round(200 - 42) - 8 = 150.
                int rx = Math.round(cx + (i == 0 ? -1 : 1) * radius * RING_AT * k) - 8;
                int ry = Math.round(cy) - 8;
                g.renderItem(new ItemStack(Calling.ring(light)), rx, ry);
            }
        }

        // The slot under the cursor glows brightest; the chosen ability's slot is lit.
        for (int i = 0; i < spots.size(); i++) {
            AbilityWheel.Spot spot = spots.get(i);
            Ability ability = abilities.get(i);
            // Own bands take their light from the group. Shared slots have no group, so they use
            // the ability's own light.
            Spectrum lit = spot.group() >= 0 ? lights.get(spot.group()) : lightOf(ability);

            // Scaling the radius by k makes the slots slide outward from the centre as the wheel
            // blooms.
            double x = cx + Radial.x(spot.angle(), radii.of(spot) * k);
            double y = cy + Radial.y(spot.angle(), radii.of(spot) * k);
            boolean wornSlot = ability.equals(chosen)
                || shared(i) && chosen != null && chosen.id().equals(ability.id());

            // A shared slot on a pairing is drawn halved between the two lights' tones.
            LanternTheme.Tones tones = tones(lit, wornSlot, i == hovered);

            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(SLOT_SCALE, SLOT_SCALE, 1f);
            // Centres the 18-unit slot on the point after scaling, so it spans about 26 pixels, 13
            // on each side.
            g.pose().translate(-9, -9, 0);
            if (shared(i) && lights.size() == 2) {
                LanternTheme.Tones warm = tones(lights.getFirst(), wornSlot, i == hovered);
                LanternTheme.Tones cool = tones(lights.get(1), wornSlot, i == hovered);
                // These bounds are in screen pixels: 9 is half the slot and 4 adds margin. For x =
                // 100.4 this gives 87 to 114, split at 100.
                float half = 18 / 2f + 4;
                int sx0 = (int) Math.floor(x - half);
                int sx1 = (int) Math.ceil(x + half);
                int sy0 = (int) Math.floor(y - half);
                int sy1 = (int) Math.ceil(y + half);
                SlotColumn.halves(g, sx0, sy0, (int) Math.round(x), sx1, sy1,
                    () -> SlotColumn.frame(g, 0, 0, warm, a),
                    () -> SlotColumn.frame(g, 0, 0, cool, a));
            } else {
                SlotColumn.frame(g, 0, 0, tones, a);
            }
            // Icons only appear once the slot has bloomed enough to read.
            if (a > 0.6f) {
                g.renderItem(PowerMenu.icon(ability.key(), ability, lit), 1, 1);

                // A gathering power fills from the bottom up.
                g.pose().translate(0, 0, 200);
                float charge = PowerMenu.gathering(state, ability, gameTime, partialTick);
                if (charge > 0f) {
                    // With charge 0.25, fill is 12 and the box is 4 tall. It runs from y 13 to 17,
                    // covering the bottom four rows of the 16-pixel icon.
                    int fill = (int) Math.floor(16 * (1f - charge));
                    Pixel.box(g, 1, 1 + fill, 16, (int) Math.ceil(16 * charge),
                        Spectrum.Palette.argb(0xFFFFFF, 0.5f * a));
                }
                // Dim abilities the ring lacks the energy for.
                if (state != null && state.energy() < LightPowers.power(ability).cost() * willpower) {
                    Pixel.box(g, 1, 1, 16, 16, Spectrum.Palette.argb(
                        lit.palette().abyss(), 0.45f * a));
                }
            }
            g.pose().popPose();
        }

        // The label names what the ring would bind — the hovered slot if the cursor is in one,
        // the chosen ability otherwise — and a shared ability says so in the corps.
        Ability shown = hovered >= 0 ? abilities.get(hovered) : chosen;
        if (shown != null && a > 0.6f) {
            Spectrum lit = lightOf(shown);
            LanternTheme t = new LanternTheme(lit.palette());
            Component spellName = Component.translatable(shown.nameKey());
            // When nothing is hovered, the chosen ability has no wheel index, so sharing is judged
            // by id.
            boolean both = LightPowers.sharedIds(lights).contains(shown.id());
            Component corps = hovered >= 0
                ? (shared(hovered)
                    ? Component.translatable("screen.createlanterns.ability_wheel.shared")
                    : Component.translatable("spectrum.createlanterns." + lit.name() + ".corps"))
                : (both
                    ? Component.translatable("screen.createlanterns.ability_wheel.shared")
                    : Component.translatable(
                        "spectrum.createlanterns." + lit.name() + ".corps"));
            // Two lines above the wheel's highest slot: the power's name and its corps.
            double half = highest(radii);
            // The 13 clears half of a scaled slot above the highest centre, then 8 pixels of gap
            // and two text lines. With cy 120, highest 80 and a line height of 9, this gives 1,
            // which the clamp raises to 2.
            int labelY = (int) Math.round(cy - half - 13 - 8
                - 2 * this.font.lineHeight);
            labelY = Math.max(2, labelY);
            Pixel.text(g, this.font, spellName,
                Math.round(cx - this.font.width(spellName) / 2f), labelY, t.text(0.95f * a));
            Pixel.text(g, this.font, corps,
                Math.round(cx - this.font.width(corps) / 2f), labelY + this.font.lineHeight + 1,
                t.text(0.6f * a));
        }
    }

    /**
     * The slot's tones for a light: pushed toward the flared tones when hovered, lit when it is
     * the chosen ability, plain otherwise.
     */
    private static LanternTheme.Tones tones(Spectrum lit, boolean wornSlot, boolean hovered) {
        LanternTheme t = new LanternTheme(lit.palette());
        // Hover wins over worn, so the hovered slot always shows the flared blend whether or not
        // it is chosen.
        if (hovered) return t.roundSlotLitTones().toward(t.roundSlotFlaredTones(), 0.8f);
        return wornSlot ? t.roundSlotLitTones() : t.roundSlotTones();
    }

    /** The uppermost extent of the wheel — the label clears it whatever it holds. */
    private double highest(AbilityWheel.Radii radii) {
        // Starting from 0 keeps the result at or above the centre even when every slot sits below
        // it.
        double highest = 0;
        for (AbilityWheel.Spot spot : spots) {
            highest = Math.max(highest, -Radial.y(spot.angle(), radii.of(spot)));
        }
        return highest;
    }

    private void hover(int next) {
        // Re-hovering the same slot neither plays the sound again nor changes state.
        if (next == hovered) return;
        hovered = next;
        if (next >= 0) RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.25f);
    }

    /**
     * Step the hover around the wheel, starting from the hovered ability or else the chosen one.
     *
     * <p>Walks the same {@link LightPowers#choiceAbilities} order for every light, so keyboard
     * and scroll steps agree on which power comes next.
     */
    public void step(int direction) {
        List<Ability> order = LightPowers.choiceAbilities(lights);
        if (order.isEmpty()) return;
        RingState state = ClientRing.worn();
        Ability at = hovered >= 0
            ? abilities.get(hovered)
            : state != null ? ClientRing.chosenAbility(state) : null;
        int index = LightPowers.indexOfChoice(order, at);
        // With no starting point, a forward step lands on the first ability and a backward step on
        // the last: floorMod(-1, n) is n - 1.
        if (index < 0) index = direction > 0 ? -1 : 0;
        Ability next = order.get(Math.floorMod(index + direction, order.size()));
        // The step walks the choice order, then maps back to this wheel's own index for hover.
        hover(LightPowers.indexOfChoice(abilities, next));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (GLKeys.POWER.matches(keyCode, scanCode)) {
            step(1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Scrolling steps the hover. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up steps backward and scrolling down steps forward.
        if (scrollY != 0) step(scrollY > 0 ? -1 : 1);
        // The scroll is consumed even when it is purely horizontal.
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (GLKeys.MODIFIER.matches(keyCode, scanCode)) {
            // This release and the tick check can both fire. The finished flag makes the second
            // call do nothing.
            choose(hovered);
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            choose(hovered);
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            close();
            return true;
        }
        return false;
    }

    /** Bind the ability at {@code index}, if there is one, and close. */
    public void choose(int index) {
        if (finished) return;
        if (index >= 0 && index < abilities.size()) {
            // A shared ability is bound on the worn ring's chosen light.
            RingState state = ClientRing.worn();
            // The shared entry is mapped to the chosen light again at bind time, because the worn
            // state may have changed since the wheel was built.
            Ability ability = shared(index) && state != null
                ? ClientRing.sameOnChosenLight(state, abilities.get(index))
                : abilities.get(index);
            ClientRing.choose(ability.light(), ability.id());
            RingEffects.playUi(GLSounds.UI_SELECT.get(), 0.7f);
        }
        // close() guards against closing twice.
        close();
    }

    private void close() {
        if (finished) return;
        // The flag is set before onClose, so any re-entry through choose or close returns at once.
        finished = true;
        onClose();
    }
}
