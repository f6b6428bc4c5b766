/*
 * Holds this jar's edition settings as constants. Edition.read copies them into properties, and
 * Edition.of decodes those into the build that Edition reports.
 */
package io.github.priteto.createlanterns;

/**
 * This distribution's edition, baked in at build time.
 */
final class BuiltEdition {
    static final String EDITION = "alpha";
    static final String STAGE = "alpha";
    /**
     * Comma-separated. Edition keeps only names found in its canonical list, and in that list's
     * order.
     */
    static final String LIGHTS = "red,orange,yellow,green,blue,indigo,violet,black,white,xbox,playstation,steam,whatsapp,miku";
    static final boolean FOUNDRY = false;
    static final boolean SPACE = true;
    static final boolean SHIPS = false;
    static final boolean FEEDBACK = false;

    private BuiltEdition() {}
}
