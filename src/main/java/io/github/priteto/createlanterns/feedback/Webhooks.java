package io.github.priteto.createlanterns.feedback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

/**
 * Where the feedback goes: a Discord webhook address per kind.
 *
 * <p>The addresses are not in this file. They come from the properties file
 * {@value #FILE} bundled on the class path; without it there is no address.
 *
 * <p>The system property {@value #ENDPOINT_PROPERTY} set to a URL overrides all of
 * them, with the kind name added to the end, so feedback can be pointed at a test
 * server without touching the files.
 *
 * <p>A missing address is not an error: that kind of feedback simply is not sent.
 */
public final class Webhooks {
    public static final String ENDPOINT_PROPERTY = "createlanterns.feedback.endpoint";

    public static final String FILE = "createlanterns-feedback.properties";

    /** The three kinds of feedback, and the name of the webhook they go to. */
    public enum Kind {
        BUGS,
        LOGS,
        RATING;

        /** The name used for the webhook and for its property. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Properties bundled;
    /**
     * This is looked up on every address call, so a property set while the game runs applies to
     * the next send.
     */
    private final Function<String, String> systemProperties;

    Webhooks(Properties bundled, Function<String, String> systemProperties) {
        this.bundled = bundled;
        this.systemProperties = systemProperties;
    }

    /** Reads the addresses that were bundled with this build. No file, no addresses. */
    public static Webhooks bundled() {
        Properties properties = new Properties();
        // The leading slash looks at the class path root, not this package.
        try (InputStream in = Webhooks.class.getResourceAsStream("/" + FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A file that cannot be read is treated as a build without addresses.
            properties.clear();
        }
        return new Webhooks(properties, System::getProperty);
    }

    /** The address for {@code kind}, or empty when there is none and none was supplied. */
    public Optional<URI> address(Kind kind) {
        String endpoint = systemProperties.apply(ENDPOINT_PROPERTY);
        if (endpoint != null && !endpoint.isBlank()) {
            String base = endpoint.trim();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            // An override replaces the bundled addresses for every kind. If the override does not
            // parse, the result is empty, with no fallback.
            return parse(base + "/" + kind.key());
        }
        // The property key is the kind's key, such as "rating".
        String url = bundled.getProperty(kind.key());
        return url == null || url.isBlank() ? Optional.empty() : parse(url.trim());
    }

    /** Only https and http addresses are used: anything else is not a webhook address. */
    private static Optional<URI> parse(String url) {
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                return Optional.empty();
            }
            return Optional.of(uri);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
