package io.github.priteto.createlanterns.feedback;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * The feedback system: what to send, where it goes, and whether the player has
 * allowed it. Nothing is sent unless the answer in {@link FeedbackChoices.Consent}
 * is yes.
 *
 * <p>The webhook addresses never appear in this file or in a log message. The
 * messages themselves are built by {@link FeedbackMessages}.
 */
public final class Feedback {
    /** How long quitting is allowed to wait for the last thing still being sent. */
    public static final Duration QUIT_WAIT = Duration.ofSeconds(2);
    /** How far apart two sent bug reports are allowed to be. */
    public static final Duration BUG_REPORT_GAP = Duration.ofSeconds(30);
    /** The file the choices are remembered in, next to the mod's other settings. */
    public static final String CHOICES_FILE = "feedback.properties";

    /**
     * Set once by start and read from any thread through get, so it is volatile.
     */
    @Nullable
    private static volatile Feedback running;

    private final FeedbackChoices choices;
    private final Webhooks webhooks;
    private final FeedbackSender sender;
    private final FeedbackMessages.About about;
    private final Path gameDirectory;

    /**
     * Set before the log is read, so a second call returns at once even when the first one failed.
     */
    private volatile boolean closing;
    /**
     * Long.MIN_VALUE means no bug report has been taken yet. System.nanoTime values only mean
     * something as differences, so this value is never subtracted.
     */
    private long lastBugReportAt = Long.MIN_VALUE;
    /**
     * Set by the first call that finds feedback on, even when no report turns out to be sent.
     */
    private boolean crashReportChecked;

    Feedback(FeedbackChoices choices, Webhooks webhooks, FeedbackSender sender, FeedbackMessages.About about,
                    Path gameDirectory) {
        this.choices = choices;
        this.webhooks = webhooks;
        this.sender = sender;
        this.about = about;
        this.gameDirectory = gameDirectory;
    }

    /**
     * Starts the system, once, on an edition that has feedback. On any other edition
     * this does nothing and {@link #get()} stays null.
     */
    public static void start(String version, Path gameDirectory, Path configDirectory) {
        // Returning here when already running means a second call cannot add a second shutdown
        // hook.
        if (!Edition.feedback() || running != null) {
            return;
        }
        // The file is read from configDirectory/createlanterns/feedback.properties.
        FeedbackChoices choices = FeedbackChoices.load(configDirectory.resolve("createlanterns")
                                        .resolve(CHOICES_FILE));
        Feedback feedback = new Feedback(choices, Webhooks.bundled(),
                        new FeedbackSender("CreateLanterns-Feedback/" + version),
                        new FeedbackMessages.About(version, Edition.stage().title()), gameDirectory);
        running = feedback;
        // Gives the sends still in flight a moment to finish when the game exits.
        Runtime.getRuntime().addShutdownHook(new Thread(feedback::finishSending, "Create Lanterns feedback shutdown"));
    }

    /** Null until {@link #start} has run on an edition that has feedback. */
    @Nullable
    public static Feedback get() {
        return running;
    }

    /**
     * Only an explicit yes turns sending on. UNASKED and NO both keep every send off.
     */
    public boolean on() {
        return choices.consent() == FeedbackChoices.Consent.YES;
    }

    /** Whether the question should be put to the player right now. */
    public boolean needsAnswer(boolean askAgain) {
        // askAgain puts the question even after an answer. Without it, only UNASKED asks.
        return askAgain || choices.consent() == FeedbackChoices.Consent.UNASKED;
    }

    /**
     * Records the answer and, on a new yes, marks the newest crash report as seen, so
     * only crashes from after the yes are sent.
     */
    public void answer(boolean yes) {
        // This is read before the answer is recorded, so repeating a yes over an earlier yes
        // leaves the seen mark alone.
        boolean wasOn = on();
        choices.answer(yes);
        if (yes && !wasOn) {
            // With no crash report on disk, the seen name stays as it was.
            newestCrashReport(gameDirectory).ifPresent(report -> choices.crashReportSeen(report.getFileName().toString()));
        }
    }

    /** Whether the single rating prompt is still owed the player. */
    public boolean shouldAskForRating() {
        return on() && !choices.ratingAsked();
    }

    /** Once asked, never again, unless the choices file is deleted. */
    public void ratingAsked() {
        choices.ratingAsked(true);
    }

    /** Sends the player's rating to the rating webhook. */
    public CompletableFuture<Boolean> sendRating(int stars) {
        if (!on()) {
            return CompletableFuture.completedFuture(false);
        }
        return postJson(Webhooks.Kind.RATING, FeedbackMessages.rating(stars, about));
    }

    /**
     * This is synchronized because lastBugReportAt is written from the sender's threads. With a
     * report taken at t, a new one is refused until t + 30 s; at exactly 30 s it is allowed.
     */
    public synchronized boolean bugReportTooSoon() {
        return lastBugReportAt != Long.MIN_VALUE && System.nanoTime() - lastBugReportAt < BUG_REPORT_GAP.toNanos();
    }

    /**
     * A player's bug report.
     *
     * <p>The pause between two reports only starts once one of them has actually
     * been taken: a report that did not go out does not hold back the next one.
     */
    public synchronized CompletableFuture<Boolean> sendBugReport(String title, Severity severity, String description) {
        // A refused report completes to false at once, the same as a send that failed.
        if (!on() || bugReportTooSoon()) {
            return CompletableFuture.completedFuture(false);
        }
        CompletableFuture<Boolean> sending = postJson(Webhooks.Kind.BUGS,
                        FeedbackMessages.bugReport(title, severity, description, about));
        // This runs on a sender thread when the send ends. Only a 2xx answer starts the gap.
        sending.thenAccept(sent -> {
            if (sent) {
                markBugReportSent();
            }
        });
        return sending;
    }

    private synchronized void markBugReportSent() {
        lastBugReportAt = System.nanoTime();
    }

    /**
     * Sends the newest crash report from the game folder, once per run, unless it is
     * the one already marked as seen.
     */
    public void sendCrashReportOnce() {
        // The once-per-run flag is only spent when feedback is on, so a call before the yes does
        // not use it up.
        if (crashReportChecked || !on()) {
            return;
        }
        // The flag is set before the folder is read, so an error still counts as this run's check.
        crashReportChecked = true;
        try {
            Optional<Path> newest = newestCrashReport(gameDirectory);
            if (newest.isEmpty()) {
                return;
            }
            String name = newest.get().getFileName().toString();
            if (name.equals(choices.crashReportSeen())) {
                return;
            }
            // Marked before sending, so the same report is never tried twice.
            choices.crashReportSeen(name);
            // The whole file is read into memory before keepEnd cuts it.
            FeedbackMessages.FileBody body = FeedbackMessages.keepEnd(Files.readAllBytes(newest.get()),
                            FeedbackMessages.MAX_FILE_BYTES);
            // The send is not waited on here. It stays in the sender's pending set for
            // finishSending.
            postFile(Webhooks.Kind.LOGS, FeedbackMessages.crashReport(about, body.trimmed()), name, body.bytes());
        } catch (IOException | RuntimeException e) {
            CreateLanterns.LOGGER.info("Couldn't send the last crash report: {}", e.toString());
        }
    }

    /**
     * Sends the latest game log once, when the game closes. A log larger than the
     * attachment limit is cut down to its end.
     */
    public void gameClosing() {
        if (closing || !on()) {
            return;
        }
        closing = true;
        try {
            // The log is read from gameDirectory/logs/latest.log. The attachment is always named
            // latest.log.
            Path log = gameDirectory.resolve("logs").resolve("latest.log");
            if (!Files.isRegularFile(log)) {
                return;
            }
            FeedbackMessages.FileBody body = FeedbackMessages.keepEnd(Files.readAllBytes(log), FeedbackMessages.MAX_FILE_BYTES);
            postFile(Webhooks.Kind.LOGS, FeedbackMessages.gameLog(about, body.trimmed()), "latest.log", body.bytes());
        } catch (IOException | RuntimeException e) {
            CreateLanterns.LOGGER.info("Couldn't send the game log: {}", e.toString());
        }
    }

    /**
     * Waits briefly for the last things still being sent. Quitting is not held open
     * longer than {@link #QUIT_WAIT}.
     */
    public boolean finishSending() {
        // The shutdown hook added in start runs this.
        return sender.awaitPending(QUIT_WAIT);
    }

    public FeedbackMessages.About about() {
        return about;
    }

    /**
     * The newest report in the crash folder, by when it was written and with the file
     * name as a tie-breaker. Empty when there is no such folder.
     */
    static Optional<Path> newestCrashReport(Path gameDirectory) {
        Path folder = gameDirectory.resolve("crash-reports");
        if (!Files.isDirectory(folder)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Only regular .txt files count. If two reports share a time, the later name wins, so
            // crash-b.txt beats crash-a.txt.
            return files.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(".txt"))
                            .max(Comparator.comparing(Feedback::modified)
                                            .thenComparing(file -> file.getFileName().toString()));
        } catch (IOException e) {
            // A folder that cannot be listed counts as having no report.
            return Optional.empty();
        }
    }

    private static FileTime modified(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            // A file whose time cannot be read sorts as written at the epoch, so any readable file
            // beats it.
            return FileTime.fromMillis(0);
        }
    }

    private CompletableFuture<Boolean> postJson(Webhooks.Kind kind, String json) {
        // With no address, this completes to false and makes no request, the same as a refused
        // send.
        Optional<URI> address = webhooks.address(kind);
        if (address.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        return sender.postJson(address.get(), json);
    }

    private CompletableFuture<Boolean> postFile(Webhooks.Kind kind, String json, String fileName, byte[] file) {
        Optional<URI> address = webhooks.address(kind);
        if (address.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        return sender.postFile(address.get(), json, fileName, file);
    }
}
