package io.github.priteto.createlanterns.feedback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

/**
 * Builds the bodies sent to a webhook: the plain messages (the rating and the log
 * uploads) and the bug report embed. Written to the limits of Discord's message
 * bodies, since a body over a limit is rejected.
 */
public final class FeedbackMessages {
    /** The size of a plain message's content, in characters. */
    public static final int MAX_CONTENT = 2000;
    /** The size of a title on an embed, counted in characters. */
    public static final int MAX_EMBED_TITLE = 256;
    /** The size of a description on an embed, counted in characters. */
    public static final int MAX_EMBED_DESCRIPTION = 4096;
    /** The size of a field value on an embed, counted in characters. */
    public static final int MAX_FIELD_VALUE = 1024;
    /** The largest file attachment sent, in bytes. */
    public static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
    /** The most of a bug report title that is sent, in characters. */
    public static final int TITLE_LIMIT = 100;
    /** The most of a bug report description that is sent, in characters. */
    public static final int DESCRIPTION_LIMIT = 3000;

    /** How far past the cut {@link #keepEnd} looks for a line break to start on. */
    private static final int LINE_SEARCH = 4096;

    /** The only things written about the build in the messages that are sent. */
    public record About(String version, String edition) {}

    /**
     * A file body either kept whole or, because it was too large, cut down to its
     * end, which is the part of a log that tells the most.
     */
    public record FileBody(byte[] bytes, boolean trimmed) {}

    private FeedbackMessages() {}

    public static String rating(int stars, About about) {
        // A rating outside one to five throws, and sendRating passes the exception on to its
        // caller.
        if (stars < 1 || stars > 5) {
            throw new IllegalArgumentException("a rating is one to five stars, not " + stars);
        }
        return plain("Rating: " + stars + "/5\n" + aboutLines(about));
    }

    /** A bug report, as an embed. */
    public static String bugReport(String title, Severity severity, String description, About about) {
        JsonObject embed = new JsonObject();
        // The min keeps Discord's limit even if TITLE_LIMIT or DESCRIPTION_LIMIT is raised past
        // it. Today the limits are 100 and 3000.
        embed.addProperty("title", limit(title.strip(), Math.min(TITLE_LIMIT, MAX_EMBED_TITLE)));
        embed.addProperty("description", limit(description.strip(), Math.min(DESCRIPTION_LIMIT, MAX_EMBED_DESCRIPTION)));
        embed.addProperty("color", severity.colour());
        JsonArray fields = new JsonArray();
        fields.add(field("Severity", severity.title()));
        fields.add(field("Version", about.version()));
        fields.add(field("Edition", about.edition()));
        embed.add("fields", fields);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject message = new JsonObject();
        message.add("embeds", embeds);
        // An empty parse list tells Discord to ping no one, even when the text says @everyone.
        message.add("allowed_mentions", noMentions());
        return message.toString();
    }

    /** The body that accompanies the game log upload. */
    public static String gameLog(About about, boolean trimmed) {
        // "8 MB" matches MAX_FILE_BYTES, so if one changes, change the other.
        return plain("Game log\n" + aboutLines(about) + (trimmed ? "\nTrimmed to the last 8 MB." : ""));
    }

    /** The body that accompanies a crash report upload. */
    public static String crashReport(About about, boolean trimmed) {
        return plain("Crash report from the last game\n" + aboutLines(about)
                                        + (trimmed ? "\nTrimmed to the last 8 MB." : ""));
    }

    /**
     * Keeps the last {@code most} bytes of {@code file} when it is larger than that.
     * The cut is moved forward to the start of the next line when one is found close
     * by, so the kept part does not begin in the middle of a line.
     */
    public static FileBody keepEnd(byte[] file, int most) {
        // A small file is returned as the same array, not a copy.
        if (file.length <= most) {
            return new FileBody(file, false);
        }
        // For a 10 MB file and 8 MB most, the cut starts at 2 MB. A line break at 2 MB + 100 moves
        // it to 2 MB + 101. With no break within 4096 bytes, the cut stays mid-line.
        int start = file.length - most;
        int searchUntil = Math.min(file.length, start + LINE_SEARCH);
        for (int at = start; at < searchUntil; at++) {
            if (file[at] == '\n') {
                start = at + 1;
                break;
            }
        }
        return new FileBody(Arrays.copyOfRange(file, start, file.length), true);
    }

    /** Cuts to the length Discord allows, counted in characters rather than bytes. */
    static String limit(String text, int most) {
        // Length is counted in UTF-16 chars. With most 10 and 12 chars, 7 chars plus "..." are
        // kept, or 6 if char 7 is a high surrogate.
        if (text.length() <= most) {
            return text;
        }
        // Room is made for the "..." that says there is more. Cutting right after a
        // high surrogate would leave half a character behind in the body.
        int end = most - 3;
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        // When most is below 3, the result is just "...", three characters.
        return text.substring(0, Math.max(end, 0)) + "...";
    }

    private static String aboutLines(About about) {
        return "Version: " + about.version() + "\nEdition: " + about.edition();
    }

    private static String plain(String content) {
        JsonObject message = new JsonObject();
        // The limit covers the whole content, the version lines included.
        message.addProperty("content", limit(content, MAX_CONTENT));
        message.add("allowed_mentions", noMentions());
        return message.toString();
    }

    private static JsonObject field(String name, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        // A blank value is sent as "-".
        field.addProperty("value", limit(value.isBlank() ? "-" : value, MAX_FIELD_VALUE));
        field.addProperty("inline", true);
        return field;
    }

    private static JsonObject noMentions() {
        JsonObject mentions = new JsonObject();
        mentions.add("parse", new JsonArray());
        return mentions;
    }
}
