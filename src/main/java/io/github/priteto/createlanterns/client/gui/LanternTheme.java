package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.world.entity.player.Player;

/**
 * The Lantern's surface palette: the colors drawn by the Lantern HUD, panels
 * and containers, all derived from one {@link Spectrum.Palette}.
 *
 * <p>Translucent surfaces take an alpha as well as a color; the returned
 * values are packed ARGB.
 */
public record LanternTheme(Spectrum.Palette palette) {

    /**
     * The two stat band colors, fixed whatever the Spectrum rather than taken
     * from the palette.
     */
    public static final int WARNING = 0xFFC94A;
    /**
     * WARNING and CRITICAL hold RGB only, with no alpha byte, unlike BLACK. CRITICAL equals the
     * light step of criticalTones, so change both together.
     */
    public static final int CRITICAL = 0xFF5B3D;

    /**
     * Opaque black as packed ARGB, the outline of most ladders below.
     */
    private static final int BLACK = 0xFF000000;

    /** Shade groups of one icon: outline, dark, mid, light, highlight. */
    public record Tones(int outline, int dark, int mid, int light, int highlight) {
        /** These tones blended a fraction {@code k} of the way toward {@code other}. */
        public Tones toward(Tones other, float k) {
            return new Tones(Gfx.blend(outline, other.outline, k), Gfx.blend(dark, other.dark, k),
                    Gfx.blend(mid, other.mid, k), Gfx.blend(light, other.light, k),
                    Gfx.blend(highlight, other.highlight, k));
        }
    }

    /** The theme built from the given player's palette. */
    public static LanternTheme of(Player player) {
        // A new theme is built on every call; nothing is cached here.
        return new LanternTheme(RingEffects.palette(player));
    }

    // === Surfaces ===

    /** The main panel body: dark, translucent, so the world still shows faintly. */
    public int panel(float alpha) {
        // The caller's alpha scales the panel's own coverage: alpha 1 gives 0.86, alpha 0.5 gives
        // 0.43.
        return Spectrum.Palette.argb(palette.abyss(), 0.86f * alpha);
    }

    /** The panel at fuller coverage. */
    public int panelSolid(float alpha) {
        // Same scaling as panel, from a higher base: alpha 1 gives 0.94, alpha 0.5 gives 0.47.
        return Spectrum.Palette.argb(palette.abyss(), 0.94f * alpha);
    }

    /** Recessed wells. */
    public int raised(float alpha) {
        return Spectrum.Palette.argb(
                Spectrum.Palette.mix(palette.abyss(), palette.shadow(), 0.5f), 0.9f * alpha);
    }

    /** The same recess, brighter, for the row under the cursor. */
    public int raisedHover(float alpha) {
        // Differs from raised only in the mix fraction (0.95 against 0.5) and a slightly higher
        // coverage (0.92 against 0.9).
        return Spectrum.Palette.argb(
                Spectrum.Palette.mix(palette.abyss(), palette.shadow(), 0.95f), 0.92f * alpha);
    }

    /** The faint rules around slots. */
    public int border(float alpha) {
        return Spectrum.Palette.argb(palette.primary(), 0.22f * alpha);
    }

    /** A selected item's rule. */
    public int borderStrong(float alpha) {
        return Spectrum.Palette.argb(palette.primary(), 0.75f * alpha);
    }

    /** The palette's primary accent. */
    public int accent(float alpha) {
        return Spectrum.Palette.argb(palette.primary(), alpha);
    }

    /** The brightest accent. */
    public int hot(float alpha) {
        return Spectrum.Palette.argb(palette.hot(), alpha);
    }

    /** Body copy: the hot tone lifted toward white. */
    public int text(float alpha) {
        return Spectrum.Palette.argb(
                Spectrum.Palette.mix(palette.hot(), 0xFFFFFF, 0.4f), alpha);
    }

    /** De-emphasized copy. */
    public int textDim(float alpha) {
        return Spectrum.Palette.argb(
                Spectrum.Palette.mix(palette.secondary(), 0xA9A9A9, 0.6f), alpha);
    }

    /** The inactive tab's fill. */
    public int track(float alpha) {
        return Spectrum.Palette.argb(
                Spectrum.Palette.mix(palette.shadow(), palette.abyss(), 0.25f), 0.9f * alpha);
    }

    // === Tone ladders for pixel-art assets ===
    //
    // Each ladder runs from the palette's abyss and shadow up through its
    // secondary and primary to its hot tone.

    /** Art shaded in the palette. */
    public Tones icons() {
        return new Tones(
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), palette.shadow(), 0.55f), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.secondary(), 0.45f), 1f),
                Spectrum.Palette.argb(palette.secondary(), 1f),
                Spectrum.Palette.argb(palette.primary(), 1f),
                Spectrum.Palette.argb(palette.hot(), 1f));
    }

    /** {@link #icons()} with every tone sunk toward the abyss. */
    public Tones iconsMuted() {
        // Derived from icons() so the muted ladder follows any change to the base tones.
        Tones full = icons();
        return new Tones(sink(full.outline()), sink(full.dark()), sink(full.mid()),
                sink(full.light()), sink(full.highlight()));
    }

    /** Slot wells. */
    public Tones slotTones() {
        return new Tones(BLACK,
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), palette.shadow(), 0.35f), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.secondary(), 0.3f), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.secondary(), 0.65f), 1f),
                Spectrum.Palette.argb(palette.secondary(), 1f));
    }

    /** Lit slot wells. */
    public Tones slotLitTones() {
        return new Tones(BLACK,
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), palette.shadow(), 0.6f), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.secondary(), 0.6f), 1f),
                Spectrum.Palette.argb(palette.primary(), 1f),
                Spectrum.Palette.argb(palette.hot(), 1f));
    }

    /** Selection frames. */
    public Tones selectionTones() {
        return new Tones(BLACK,
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.secondary(), 0.3f), 1f),
                Spectrum.Palette.argb(palette.secondary(), 1f),
                Spectrum.Palette.argb(palette.primary(), 1f),
                Spectrum.Palette.argb(palette.hot(), 1f));
    }

    /** Panel body skin. */
    public Tones panelTones() {
        return new Tones(BLACK,
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), 0x000000, 0.35f), 1f),
                Spectrum.Palette.argb(palette.abyss(), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.secondary(), 0.35f), 1f),
                Spectrum.Palette.argb(palette.secondary(), 1f));
    }

    // --- Round slot ladders: shades of a whitened primary over black. ---

    /** The round slot at rest. */
    public Tones roundSlotTones() {
        int tint = slotTint();
        // The fractions rise from dark to highlight. The dim ladder reuses the same tint with
        // smaller fractions at every step (0.1 to 0.34 against 0.15 to 0.58).
        return new Tones(0xFF000000, shaded(tint, 0.15f), shaded(tint, 0.37f), shaded(tint, 0.49f),
                shaded(tint, 0.58f));
    }

    /** The round slot lit. */
    public Tones roundSlotLitTones() {
        return new Tones(0xFF000000,
                shaded(palette.primary(), 0.30f),
                Spectrum.Palette.argb(palette.primary(), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.primary(), palette.hot(), 0.5f), 1f),
                Spectrum.Palette.argb(palette.hot(), 1f));
    }

    /** The round slot dimmed below its resting ladder. */
    public Tones roundSlotDimTones() {
        int tint = slotTint();
        return new Tones(0xFF000000, shaded(tint, 0.1f), shaded(tint, 0.22f), shaded(tint, 0.29f),
                shaded(tint, 0.34f));
    }

    /** The round slot flared: running from the hot tone up to white. */
    public Tones roundSlotFlaredTones() {
        int hot = palette.hot();
        return new Tones(0xFF000000,
                shaded(palette.primary(), 0.30f),
                Spectrum.Palette.argb(hot, 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(hot, 0xFFFFFF, 0.6f), 1f),
                Spectrum.Palette.argb(0xFFFFFF, 1f));
    }

    /**
     * Shared base of the resting and dimmed round-slot ladders; changing it shifts both.
     */
    private int slotTint() {
        return Spectrum.Palette.mix(palette.primary(), 0xFFFFFF, 0.25f);
    }

    private static int shaded(int rgb, float k) {
        return Spectrum.Palette.argb(Spectrum.Palette.mix(0x000000, rgb, k), 1f);
    }

    /** Plain buttons: regular, plus their hover. */
    public Tones buttonTones() {
        return new Tones(BLACK,
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), palette.shadow(), 0.6f), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.abyss(), 0.25f), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.secondary(), 0.45f), 1f),
                Spectrum.Palette.argb(palette.secondary(), 1f));
    }

    /**
     * Hover keeps the black outline, moves the lower steps along the same palette tones, and swaps
     * the highlight from secondary to hot.
     */
    public Tones buttonHoveredTones() {
        return new Tones(BLACK,
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), palette.shadow(), 0.85f), 1f),
                Spectrum.Palette.argb(palette.shadow(), 1f),
                Spectrum.Palette.argb(Spectrum.Palette.mix(palette.shadow(), palette.secondary(), 0.6f), 1f),
                Spectrum.Palette.argb(palette.hot(), 1f));
    }

    /**
     * Text fields: fill and border, plus focused. The three fill steps are
     * the same color, so a field reads as one flat body with a tonal rim.
     */
    public Tones fieldTones() {
        // This fill must match the one in fieldFocusedTones, or a field's body would change color
        // when it gains focus.
        int fill = Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), 0x000000, 0.4f), 1f);
        return new Tones(fill, fill, fill,
                Spectrum.Palette.argb(palette.secondary(), 1f),
                Spectrum.Palette.argb(palette.primary(), 1f));
    }

    /**
     * Same fill as fieldTones, so focus changes only the rim: both rim steps move up one palette
     * tone.
     */
    public Tones fieldFocusedTones() {
        int fill = Spectrum.Palette.argb(Spectrum.Palette.mix(palette.abyss(), 0x000000, 0.4f), 1f);
        return new Tones(fill, fill, fill,
                Spectrum.Palette.argb(palette.primary(), 1f),
                Spectrum.Palette.argb(palette.hot(), 1f));
    }

    /** The caution ladder, fixed under every Spectrum. */
    public static Tones criticalTones() {
        // Literal colors, independent of the palette, so this ladder is the same under every
        // Spectrum; its light step equals CRITICAL.
        return new Tones(0xFF000000,
                Spectrum.Palette.argb(0x4A0A07, 1f),
                Spectrum.Palette.argb(0xC21D14, 1f),
                Spectrum.Palette.argb(0xFF5B3D, 1f),
                Spectrum.Palette.argb(0xFFDAD4, 1f));
    }

    /** An icon's tone, pulled toward the abyss. */
    private int sink(int argb) {
        // The icon tones arrive as packed ARGB, so the alpha byte is masked off before the RGB is
        // mixed with the abyss; the result is packed again fully opaque.
        return Spectrum.Palette.argb(
                Spectrum.Palette.mix(argb & 0xFFFFFF, palette.abyss(), 0.55f), 1f);
    }
}
