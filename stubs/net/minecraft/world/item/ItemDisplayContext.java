// Stand-in for Minecraft's ItemDisplayContext: where an item model is shown.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

/**
 * The serialized name here is the lower-cased constant, such as third_person_left_hand, whereas
 * Minecraft uses thirdperson_lefthand.
 */
public enum ItemDisplayContext implements StringRepresentable {
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED;

    public boolean firstPerson() { return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND; }

    public boolean leftHand() { return this == FIRST_PERSON_LEFT_HAND || this == THIRD_PERSON_LEFT_HAND; }

    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
