package io.github.priteto.createlanterns.client.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import io.github.priteto.createlanterns.CreateLanterns;

/**
 * The weapons' partial models, from {@code block/weapon/}.
 */
public final class WeaponModels {
    /** The gear of the weapon cog. */
    public static final PartialModel COG_GEAR = PartialModel.of(CreateLanterns.id("block/weapon/weapon_cog_gear"));

    /** The boxing glove's own gear. */
    public static final PartialModel GLOVE_COG_GEAR =
            PartialModel.of(CreateLanterns.id("block/weapon/glove_cog_gear"));

    /** The boxing glove's spring. */
    public static final PartialModel GLOVE_SPRING =
            PartialModel.of(CreateLanterns.id("block/weapon/boxing_glove_spring"));

    /** The boxing glove's fist. */
    public static final PartialModel GLOVE_FIST =
            PartialModel.of(CreateLanterns.id("block/weapon/boxing_glove_fist"));

    /**
     * Holds constants only.
     */
    private WeaponModels() {}

    /**
     * Calling this loads the class, which creates the partials above at that point rather than on
     * first use.
     */
    public static void init() {}
}
