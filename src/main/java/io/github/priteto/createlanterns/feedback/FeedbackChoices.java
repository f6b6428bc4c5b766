package io.github.priteto.createlanterns.feedback;

import io.github.priteto.createlanterns.CreateLanterns;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * What the player has told the mod about feedback, remembered in a plain
 * properties file of its own.
 */
public final class FeedbackChoices {
    /** What the player decided about feedback. */
    public enum Consent {
        /**
         * UNASKED also stands for a missing or unreadable file and for an unknown value.
         */
        UNASKED,
        YES,
        NO
    }

    private final Path file;

    // Every read and every write after loading is under the same lock, so a second
    // thread never sees half of a choice being recorded.
    private Consent consent = Consent.UNASKED;
    private boolean ratingAsked;
    /**
     * This stays empty until a report is marked. It is written back as it stands.
     */
    private String crashReportSeen = "";

    private FeedbackChoices(Path file) {
        this.file = file;
    }

    /**
     * A missing file gives the defaults and is not created here. The first setter writes it.
     */
    public static FeedbackChoices load(Path file) {
        FeedbackChoices choices = new FeedbackChoices(file);
        if (!Files.isRegularFile(file)) {
            return choices;
        }
        Properties said = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            said.load(in);
        } catch (IOException | IllegalArgumentException e) {
            // A file that cannot be read is treated as one that was never made, and is
            // rewritten by the next answer.
            CreateLanterns.LOGGER.info("Couldn't read {}, so the game will ask about feedback again", file.getFileName());
            return choices;
        }
        // An unknown value is read as the question never having been answered.
        String answer = said.getProperty("consent", "").trim().toLowerCase(Locale.ROOT);
        choices.consent = switch (answer) {
            case "yes" -> Consent.YES;
            case "no" -> Consent.NO;
            default -> Consent.UNASKED;
        };
        // Anything but "true", in any case, reads as false.
        choices.ratingAsked = Boolean.parseBoolean(said.getProperty("rating_asked", "false").trim());
        choices.crashReportSeen = said.getProperty("crash_report_seen", "").trim();
        return choices;
    }

    public synchronized Consent consent() {
        return consent;
    }

    public synchronized boolean ratingAsked() {
        return ratingAsked;
    }

    /** The file name of the newest crash report already seen, which is not sent again. */
    public synchronized String crashReportSeen() {
        return crashReportSeen;
    }

    public synchronized void answer(boolean yes) {
        this.consent = yes ? Consent.YES : Consent.NO;
        save();
    }

    public synchronized void ratingAsked(boolean asked) {
        this.ratingAsked = asked;
        save();
    }

    public synchronized void crashReportSeen(String name) {
        this.crashReportSeen = name;
        save();
    }

    /**
     * Each setter calls this with the lock held. It rewrites all three values, so recording one
     * never drops the others.
     */
    private void save() {
        String s = switch (consent) {
            // UNASKED is written as an empty value, which load reads back as UNASKED.
            case UNASKED -> "";
            case YES -> "yes";
            case NO -> "no";
        };
        String text = "consent=" + s
                        + "\nrating_asked=" + ratingAsked
                        + "\ncrash_report_seen=" + crashReportSeen + "\n";
        try {
            // This creates the createlanterns folder on the first save.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Losing this file only means the question is asked again next start.
            CreateLanterns.LOGGER.info("Couldn't save {}: {}", file.getFileName(), e.toString());
        }
    }
}
