package io.github.priteto.createlanterns;

import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * Which build this jar is, and what it is allowed to contain.
 *
 * <p>The edition is read once from the baked {@link BuiltEdition} values. Gates by light ask
 * {@code Edition.offers(light)}.</p>
 */
public final class Edition {
    /**
     * Every lantern light the mod ships, in canonical order.
     */
    public static final List<String> ALL_LIGHTS = List.of("red", "orange", "yellow", "green", "blue", "indigo", "violet", "ultraviolet", "gold", "black", "white", "xbox", "playstation", "steam", "whatsapp", "miku");

    /** Every light but ultraviolet and gold. */
    private static final List<String> ALPHA_LIGHTS = List.of("red", "orange", "yellow", "green", "blue", "indigo", "violet", "black", "white", "xbox", "playstation", "steam", "whatsapp", "miku");

    /** The alpha lights of old build properties that name no stage. */
    private static final List<String> OLD_ALPHA_LIGHTS = List.of("yellow", "green");

    /**
     * The builds a jar can be, each with its title, lights and feature switches.
     */
    public enum Stage {
        /**
         * Columns are title, lights (null for every light), foundry, space, ships and feedback.
         */
        ALPHA("Alpha", ALPHA_LIGHTS, false, true, false, false),
        FEEDBACK_ALPHA("Feedback Alpha", ALPHA_LIGHTS, false, true, false, true),
        BETA("Beta", List.of("red", "orange", "yellow", "green", "blue", "indigo", "violet", "black", "white"), true, true, false, false),
        FEEDBACK("Feedback Beta", List.of("red", "orange", "yellow", "green", "blue", "indigo", "violet", "black", "white"), true, true, false, true),
        /**
         * A null list means ALL_LIGHTS, so supporter and full builds also sell ultraviolet and
         * gold.
         */
        SUPPORTER("Supporter Beta", null, true, true, false, false),
        FEEDBACK_SUPPORTER("Feedback Supporter Beta", null, true, true, false, true),
        XBOX("Xbox Lantern", List.of("xbox"), false, false, false, false),
        FULL("Full", null, true, true, true, false);

        private final String title;
        @Nullable
        private final List<String> lights;
        private final boolean foundry;
        private final boolean space;
        private final boolean ships;
        private final boolean feedback;

        Stage(String title, @Nullable List<String> lights, boolean foundry, boolean space,
              boolean ships, boolean feedback) {
            this.title = title;
            this.lights = lights;
            this.foundry = foundry;
            this.space = space;
            this.ships = ships;
            this.feedback = feedback;
        }

        public String title() {
            return this.title;
        }

        public List<String> lights() {
            return this.lights != null ? this.lights : ALL_LIGHTS;
        }

        public boolean foundry() {
            return this.foundry;
        }

        public boolean space() {
            return this.space;
        }

        public boolean ships() {
            return this.ships;
        }

        public boolean feedback() {
            return this.feedback;
        }

        /**
         * Whether this stage has space and sells the given light.
         */
        public boolean keepsWorldOf(String light) {
            return this.space && this.lights().contains(light);
        }

        /** The supporter stages and FULL. */
        public boolean supporter() {
            // FULL counts as a supporter build as well.
            return this == SUPPORTER || this == FEEDBACK_SUPPORTER || this == FULL;
        }

        /** The alpha stages have a single suit. */
        public boolean hasSingleSuit() {
            return this == Stage.ALPHA || this == FEEDBACK_ALPHA;
        }

        /**
         * Whether this build joins the SMP; only the alpha stages do.
         */
        public boolean joinsSmp() {
            return this == ALPHA || this == FEEDBACK_ALPHA;
        }

        @Nullable
        static Stage named(@Nullable String name) {
            if (name == null) return null;
            for (Stage stage : Edition.Stage.values()) {
                // Lookup trims the name and upper-cases it under Locale.ROOT, so " alpha " finds
                // ALPHA whatever the system locale.
                if (stage.name().equals(name.trim().toUpperCase(Locale.ROOT))) return stage;
            }
            return null;
        }
    }

    /**
     * Lights here are already filtered to ALL_LIGHTS, in canonical order.
     */
    record Built(Edition.Stage stage, List<String> lights, boolean foundry, boolean space, boolean ships, boolean feedback) {

        /**
         * Whether this build offers the given light.
         */
        boolean offers(String light) {
            return this.lights.contains(light);
        }

        boolean supporter() {
            return this.stage.supporter();
        }

        boolean hasSingleSuit() {
            return this.stage.hasSingleSuit();
        }
    }

    /**
     * This build, decided once when the class loads.
     */
    private static final Edition.Built THIS = of(read());

    private Edition() {}

    /** Decodes one set of build properties. Stage is named; the rest are overrides beneath it. */
    static Edition.Built of(Properties built) {
        Edition.Stage stage = Edition.Stage.named(built.getProperty("stage"));
        // Only an edition of "alpha" is cut down; a missing edition reads as full.
        boolean cutDown = "alpha".equals(built.getProperty("edition", "full").trim());
        boolean old = stage == null;
        if (old) {
            // Properties naming no stage: infer one from the edition, foundry and lights.
            stage = !cutDown ? Edition.Stage.FULL : said(built, "foundry", false) ? Edition.Stage.SUPPORTER : lights(built, OLD_ALPHA_LIGHTS).size() > OLD_ALPHA_LIGHTS.size() ? Edition.Stage.BETA : Edition.Stage.ALPHA;
        }
        // A "lights" property always overrides the default list. Without one, old properties get
        // OLD_ALPHA_LIGHTS when cut down and every light otherwise. Named stages get their own
        // lights.
        List<String> lights = lights(built, old ? cutDown ? OLD_ALPHA_LIGHTS : ALL_LIGHTS : stage.lights());
        // Explicit properties override the stage's switches. Feedback is the exception: it needs a
        // feedback stage, and the property can only turn it off.
        return new Edition.Built(stage, lights, said(built, "foundry", old || stage.foundry()), said(built, "space", old || stage.space()), said(built, "ships", old ? !cutDown : stage.ships()), stage.feedback() && said(built, "feedback", true));
    }

    private static boolean said(Properties built, String key, boolean otherwise) {
        String value = built.getProperty(key);
        // Anything but "true" in any case parses as false. A misspelt value therefore reads as
        // false, not as the default.
        return value == null ? otherwise : Boolean.parseBoolean(value.trim());
    }

    private static List<String> lights(Properties built, List<String> otherwise) {
        String said = built.getProperty("lights");
        if (said == null) {
            return otherwise;
        }
        // The split removes whitespace around commas, so " red , blue" gives red and blue.
        List<String> named = List.of(said.trim().split("\\s*,\\s*"));
        // Filter the canonical list so only real lights survive, in canonical order.
        return ALL_LIGHTS.stream().filter(named::contains).toList();
    }

    public static Edition.Stage stage() {
        return THIS.stage();
    }

    public static List<String> lights() {
        return THIS.lights();
    }

    public static boolean offers(Spectrum light) {
        return offers(light.name());
    }

    public static boolean offers(String light) {
        return THIS.offers(light);
    }

    public static boolean foundry() {
        return THIS.foundry();
    }

    public static boolean space() {
        return THIS.space();
    }

    public static boolean ships() {
        return THIS.ships();
    }

    public static boolean feedback() {
        return THIS.feedback();
    }

    public static boolean supporter() {
        return THIS.supporter();
    }

    public static boolean hasSingleSuit() {
        return THIS.hasSingleSuit();
    }

    public static boolean joinsSmp() {
        return THIS.stage().joinsSmp();
    }

    /**
     * The baked edition as build properties.
     */
    private static Properties read() {
        Properties properties = new Properties();
        properties.setProperty("edition", BuiltEdition.EDITION);
        properties.setProperty("stage", BuiltEdition.STAGE);
        properties.setProperty("lights", BuiltEdition.LIGHTS);
        properties.setProperty("foundry", Boolean.toString(BuiltEdition.FOUNDRY));
        properties.setProperty("space", Boolean.toString(BuiltEdition.SPACE));
        properties.setProperty("ships", Boolean.toString(BuiltEdition.SHIPS));
        properties.setProperty("feedback", Boolean.toString(BuiltEdition.FEEDBACK));
        return properties;
    }
}
