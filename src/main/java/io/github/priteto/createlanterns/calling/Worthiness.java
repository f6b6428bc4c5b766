package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Ring worthiness checks.
 *
 * <p>BLACK multiplies every bar by the configured black multiplier. WHITE can additionally
 * require a ring for each of the seven rainbow lights. BLACK additionally requires enough
 * dark deaths.
 */
public final class Worthiness {
    private Worthiness() {}

    /** Tiers of the calling, each with its own configured point threshold. */
    public enum Bar {
        NOTICED,
        DREAMT,
        WORTHY,
        CALLED
    }

    /** The outcome of a worthiness check. */
    public enum Verdict {
        /** The player passes. */
        FIT,
        /** That light is switched off. */
        LIGHT_OFF,
        /** Not enough points for the band. */
        UNWORTHY,
        /** WHITE asks for all seven rainbow rings first. */
        WANTS_THE_SEVEN,
        /** BLACK asks for enough dark deaths first. */
        WANTS_A_DARK_DEATH;

        /** Whether the check passed. */
        public boolean fit() {
            return this == FIT;
        }
    }

    /** The points this band asks to earn the given bar. */
    public static float bar(Spectrum band, Bar bar) {
        float points = switch (bar) {
            case NOTICED -> GLConfig.SERVER.noticeThreshold();
            case DREAMT -> GLConfig.SERVER.dreamt();
            case WORTHY -> GLConfig.SERVER.worthy();
            case CALLED -> GLConfig.SERVER.called();
        };
        // The black multiplier scales whichever threshold was picked, so with WORTHY at 100 and a
        // multiplier of 2, BLACK asks 200.
        return isBlack(band) ? points * GLConfig.SERVER.calling().blackMultiplier() : points;
    }

    /** The bar this player must clear for this band, grown by every ring of it they have had. */
    public static float bar(Ledger ledger, Spectrum band, Bar bar) {
        // Both factors multiply. A BLACK WORTHY bar of 200, with a per-ring multiplier of 1.5 and
        // two BLACK rings already had, comes to 200 × 2.25 = 450.
        return bar(band, bar) * anotherRing(ledger, band);
    }

    /**
     * The factor the bar grows by: the configured multiplier raised to the number of rings of
     * this band the player has had, so a first ring faces the plain bar.
     */
    public static float anotherRing(Ledger ledger, Spectrum band) {
        // With no rings had, the power is 1, so the bar stays plain. Ring counts are kept per band
        // name, so other bands' rings do not raise this one.
        return (float) Math.pow(GLConfig.SERVER.calling().anotherRingTimes(), ledger.ringsHad(band.name()));
    }

    /**
     * Whether the player is worthy of this band at the WORTHY bar.
     *
     * <p>Switched-off lights are never fit. When {@code ringsChoose} is off, for creative players
     * and for creative-only bands, every other band is fit.
     */
    public static Verdict checkWorthiness(ServerPlayer player, Spectrum band) {
        if (!Lights.on(band)) {
            return Verdict.LIGHT_OFF;
        }
        // The light-off check above runs first, so even creative players and creative-only bands
        // get LIGHT_OFF for a switched-off light.
        if (GLConfig.SERVER.ringsChoose() && !player.isCreative() && !GLRegistries.creativeOnly(band)) {
            return checkWorthiness(player, band, bar(Calling.ledger(player), band, Bar.WORTHY));
        }
        return Verdict.FIT;
    }

    /**
     * Whether the player's ledger clears the given points for this band, and the band's terms
     * are met.
     */
    public static Verdict checkWorthiness(ServerPlayer player, Spectrum band, float bar) {
        if (!Lights.on(band)) return Verdict.LIGHT_OFF;
        // The comparison is strict, so a score exactly equal to the bar passes.
        if (Calling.ledger(player).score(band.name()) < bar) return Verdict.UNWORTHY;
        return terms(player, band);
    }

    /** The band's standing terms, past any amount of points. */
    public static Verdict terms(ServerPlayer player, Spectrum band) {
        // WHITE's seven-ring term is checked before BLACK's dark deaths, and only the first unmet
        // term is reported.
        if (isWhite(band) && GLConfig.SERVER.calling().whiteNeedsTheSeven() && !hasAllSeven(player)) {
            return Verdict.WANTS_THE_SEVEN;
        }
        if (isBlack(band)
                && Calling.ledger(player).darkDeaths() < GLConfig.SERVER.calling().blackDarkDeaths()) {
            return Verdict.WANTS_A_DARK_DEATH;
        }
        return Verdict.FIT;
    }

    /** The translation key explaining this verdict. */
    public static String why(Spectrum band, Verdict verdict) {
        return switch (verdict) {
            case WANTS_THE_SEVEN -> "calling.createlanterns.unworthy.white.seven";
            case WANTS_A_DARK_DEATH -> "calling.createlanterns.unworthy.black.dark";
            // FIT, LIGHT_OFF and UNWORTHY all fall through to a key built from the band's name.
            default -> "calling.createlanterns.unworthy." + band.name();
        };
    }

    /** The names of the rainbow lights that pass the given filter. */
    public static List<String> seven(Predicate<String> inWorld) {
        List<String> seven = new ArrayList<>();
        for (DeferredHolder<Spectrum, Spectrum> band : GLRegistries.RAINBOW_LIGHTS) {
            String name = band.getId().getPath();
            // Names come out in the order RAINBOW_LIGHTS iterates. An empty list means no rainbow
            // light passed the filter.
            if (inWorld.test(name)) seven.add(name);
        }
        return seven;
    }

    /** Whether the player carries a ring for each rainbow light that is switched on. */
    public static boolean hasAllSeven(Player player) {
        for (DeferredHolder<Spectrum, Spectrum> band : GLRegistries.RAINBOW_LIGHTS) {
            // Switched-off rainbow lights are skipped. If every one is off, this returns true with
            // no rings carried.
            if (Lights.on(band.get()) && carried(player, band.get()) == null) return false;
        }
        return true;
    }

    /**
     * The ring of a band the player carries — worn, in the inventory, or in the ring state's
     * other slot — or {@code null} if they carry none.
     */
    @Nullable
    public static ItemStack carried(Player player, Spectrum band) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        // The worn ring wins, then the first matching inventory stack, then the other slot. The
        // first match is returned even if several are carried.
        if (state != null && state.isWorn() && RingItem.spectrum(state.ring()) == band) return state.ring();
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof RingItem ring && ring.spectrum() == band) return stack;
        }
        if (state != null && !state.other().isEmpty() && RingItem.spectrum(state.other()) == band) {
            return state.other();
        }
        return null;
    }

    private static boolean isWhite(Spectrum band) {
        return band == GLRegistries.WHITE.get();
    }

    private static boolean isBlack(Spectrum band) {
        return band == GLRegistries.BLACK.get();
    }
}
