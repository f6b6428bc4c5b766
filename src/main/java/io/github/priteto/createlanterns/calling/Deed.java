/*
 * Lists each deed a player can earn points for as an enum constant that carries a point value and
 * a map from light name to the fraction of those points that light receives. The constructor only
 * stores these two values, and Map.of maps cannot be changed, so each deed's data stays fixed once
 * the enum is loaded. The id method gives every constant a lower-case string key derived from its
 * name. ADDED picks out a subset of the constants.
 */
package io.github.priteto.createlanterns.calling;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Things a player can do that earn points toward a light, with how much each is worth and how
 * those points are shared between lights.
 */
public enum Deed {
    /**
     * Light names are plain string keys, so they must match the names used elsewhere exactly,
     * including case. Where one light takes everything, its share is 1.
     */
    SLAY_WHILE_DESPERATE(6, Map.of("green", 1F)),
    SLAY_THE_MIGHTY(12, Map.of("green", 1F)),
    SLAY_A_TERROR(40, Map.of("green", 1F)),
    FACE_THE_DARK(8, Map.of("green", 1F)),
    ENDURE_THE_NIGHT(4, Map.of("green", 1F)),
    /**
     * In every constant the shares add up to 1. For HERO's 25 points, splitting by 0.6 and 0.4
     * gives 15 and 10, which together make the full 25.
     */
    HERO(25, Map.of("green", 0.6F, "blue", 0.4F)),
    /**
     * Point values can be fractions, which is why the field is a float rather than an int.
     */
    HOLD_THE_LINE(0.5f, Map.of("green", 1F)),
    OUTNUMBERED(4, Map.of("green", 1F)),
    BRAVE_THE_DEEP_DARK(1.5f, Map.of("green", 1F)),
    STRIKE_FROM_SHADOW(3, Map.of("yellow", 0.7F, "ultraviolet", 0.3F)),
    SLAUGHTER(6, Map.of("yellow", 1F)),
    SLAY_THE_FLEEING(3, Map.of("yellow", 1F)),
    TERRORISE(1, Map.of("yellow", 1F)),
    SLAY_THE_YOUNG(2, Map.of("yellow", 1F)),
    SLAY_THE_TRAPPED(2, Map.of("yellow", 1F)),
    CRUSH_EGGS(1, Map.of("yellow", 1F)),
    AVENGE_A_COMPANION(30, Map.of("red", 1F)),
    AVENGE_A_VILLAGER(12, Map.of("red", 1F)),
    VENGEANCE(15, Map.of("red", 1F)),
    BERSERK(6, Map.of("red", 1F)),
    RAMPAGE(8, Map.of("red", 1F)),
    SLAY_A_CAPTAIN(10, Map.of("red", 1F)),
    BURNING_FURY(3, Map.of("red", 1F)),
    BARE_HANDED(3, Map.of("red", 1F)),
    PUNISH_RAIDERS(2, Map.of("red", 1F)),
    FIGHT_THROUGH_THE_PAIN(3, Map.of("red", 1F)),
    TREASURE(1, Map.of("orange", 1F)),
    PLUNDER(4, Map.of("orange", 1F)),
    STRIKE_IT_RICH(2, Map.of("orange", 1F)),
    HOARD(5, Map.of("orange", 1F)),
    PROFIT(1, Map.of("orange", 1F)),
    RANSACK_A_VILLAGE(6, Map.of("orange", 1F)),
    DIG_UP_TREASURE(8, Map.of("orange", 1F)),
    FISH_UP_TREASURE(3, Map.of("orange", 1F)),
    /**
     * Map.of throws at class load if a key appears twice, so a split cannot name the same light
     * twice.
     */
    CURE(25, Map.of("blue", 0.8F, "white", 0.2F)),
    RESCUE(4, Map.of("blue", 1F)),
    RALLY(10, Map.of("blue", 1F)),
    PLANT(0.3f, Map.of("blue", 0.5F, "white", 0.5F)),
    LIGHT_THE_DARK(0.3f, Map.of("blue", 1F)),
    BUILD_A_GUARDIAN(6, Map.of("blue", 1F)),
    KEEP_WATCH(1, Map.of("blue", 1F)),
    TEND(2, Map.of("indigo", 1F)),
    MEND_A_GOLEM(3, Map.of("indigo", 1F)),
    GIVE(1, Map.of("indigo", 1F)),
    SET_FREE(1, Map.of("indigo", 1F)),
    KINDNESS(1.5f, Map.of("indigo", 1F)),
    NURTURE(0.5f, Map.of("indigo", 1F)),
    TAME(8, Map.of("violet", 0.6F, "indigo", 0.4F)),
    BREED(1, Map.of("violet", 0.5F, "white", 0.5F)),
    NAME(5, Map.of("violet", 1F)),
    DEFEND_A_COMPANION(5, Map.of("violet", 1F)),
    COMPANY(0.5f, Map.of("violet", 1F)),
    GRIEF(6, Map.of("violet", 0.5F, "black", 0.5F)),
    BEFRIEND_AN_ALLAY(3, Map.of("violet", 0.5F, "gold", 0.5F)),
    GIVE_A_FLOWER(1.5f, Map.of("violet", 1F)),
    ARMOUR_A_COMPANION(3, Map.of("violet", 1F)),
    TOGETHER(0.5f, Map.of("violet", 1F)),
    UNSEEN(1, Map.of("ultraviolet", 1F)),
    SKULK(1, Map.of("ultraviolet", 1F)),
    UNSEEN_KILL(3, Map.of("ultraviolet", 1F)),
    HIDE_AWAY(0.5f, Map.of("ultraviolet", 1F)),
    HIDE_ONES_FACE(0.5f, Map.of("ultraviolet", 1F)),
    FLEE_THE_FIGHT(2, Map.of("ultraviolet", 1F)),
    PILFER(2, Map.of("ultraviolet", 1F)),
    MUSIC(4, Map.of("gold", 1F)),
    DANCE(1, Map.of("gold", 1F)),
    CELEBRATE(1, Map.of("gold", 1F)),
    FEAST(2, Map.of("gold", 1F)),
    SOAR(2, Map.of("gold", 1F)),
    VICTORY(10, Map.of("gold", 1F)),
    PLAY_A_NOTE(0.2f, Map.of("gold", 1F)),
    SOUND_A_HORN(1, Map.of("gold", 1F)),
    SWIM_WITH_DOLPHINS(2, Map.of("gold", 1F)),
    DIE(6, Map.of("black", 1F)),
    DIE_IN_THE_DARK(15, Map.of("black", 1F)),
    TOLL(0.25f, Map.of("black", 1F)),
    SLAY_THE_WITHER(25, Map.of("black", 1F)),
    BRUSH_WITH_DEATH(3, Map.of("black", 1F)),
    RAISE_THE_WITHER(10, Map.of("black", 1F)),
    EAT_THE_DEAD(0.5f, Map.of("black", 1F)),
    RETURN_TO_THE_GRAVE(3, Map.of("black", 1F)),
    CHEAT_DEATH(25, Map.of("white", 1F)),
    GROW(0.5f, Map.of("white", 1F)),
    SOW(0.15f, Map.of("white", 1F)),
    /**
     * COMPOST, at 0.1, is the smallest value here. It takes ten of them to make one whole point.
     */
    COMPOST(0.1f, Map.of("white", 1F)),
    KEEP_BEES(1, Map.of("white", 1F));

    /** How many points the deed is worth. */
    public final float points;
    /** How the points are split between lights, by light name. */
    public final Map<String, Float> shares;
    /**
     * The members of ADDED are listed by hand. A new constant is only in this set if it is written
     * into this list as well.
     */
    public static final Set<Deed> ADDED = EnumSet.of(HOLD_THE_LINE, OUTNUMBERED, BRAVE_THE_DEEP_DARK, SLAY_THE_YOUNG, SLAY_THE_TRAPPED, CRUSH_EGGS, BARE_HANDED, PUNISH_RAIDERS, FIGHT_THROUGH_THE_PAIN, RANSACK_A_VILLAGE, DIG_UP_TREASURE, FISH_UP_TREASURE, LIGHT_THE_DARK, BUILD_A_GUARDIAN, KEEP_WATCH, SET_FREE, KINDNESS, NURTURE, GIVE_A_FLOWER, ARMOUR_A_COMPANION, TOGETHER, HIDE_ONES_FACE, FLEE_THE_FIGHT, PILFER, PLAY_A_NOTE, SOUND_A_HORN, SWIM_WITH_DOLPHINS, RAISE_THE_WITHER, EAT_THE_DEAD, RETURN_TO_THE_GRAVE, SOW, COMPOST, KEEP_BEES);

    /**
     * The constructor stores the share map as passed in. Map.of also rejects null keys and values,
     * so a malformed split fails when the enum is created.
     */
    Deed(final float points, final Map<String, Float> shares) {
        this.points = points;
        this.shares = shares;
    }

    public String id() {return this.name().toLowerCase(Locale.ROOT);}
}
