package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code feedback} section: whether the game asks again before it can send feedback. The answer
 * itself is kept in {@code config/createlanterns/feedback.properties}, not here. Only written in the
 * feedback editions.
 */
public final class FeedbackSettings extends Settings {

    /**
     * Kept here as well as passed to super, since asked() reads it directly before writing.
     */
    private final BooleanSupplier loaded;
    /**
     * @see #askAgain()
     */
    @Nullable private final ModConfigSpec.BooleanValue askAgain;

    /**
     * Outside the feedback editions askAgain is null and no section is opened.
     */
    FeedbackSettings(final Spec s, final BooleanSupplier loaded, final boolean feedback) {
        super(loaded);
        this.loaded = loaded;
        if (!feedback) {
            askAgain = null;
            return;
        }
        s.push(
                "feedback",
                "Only in the feedback editions (the Feedback Alpha, Feedback Beta and Feedback"
                        + " Supporter Beta). Whether the mod can send your game log, your star"
                        + " rating and your bug reports to the",
                "team. Your answer is kept in config/createlanterns/feedback.properties. No other"
                        + " edition has this section.");
        askAgain =
                s.flag(
                        "askAgain",
                        false,
                        "If true, the game asks you again whether it can send feedback, next time"
                                + " you're on the title",
                        "screen. Then this turns itself back off. Use it to change your mind.");
        s.pop();
    }

    /**
     * Whether the game should ask again whether it can send feedback.
     */
    public boolean askAgain() {
        // Null reads as off, the opposite of the optional flags in other sections, so other
        // editions never ask.
        return askAgain != null && on(askAgain);
    }

    /**
     * Switch {@link #askAgain()} off and save it, once the question has been asked.
     */
    public void asked() {
        // Nothing is written unless the flag exists, the config is loaded and the flag is
        // currently true. When it's already off, the save is skipped.
        if (askAgain == null || !loaded.getAsBoolean() || !askAgain.get()) return;
        askAgain.set(false);
        // save comes after set, so it is the false value that gets written.
        askAgain.save();
    }

}
