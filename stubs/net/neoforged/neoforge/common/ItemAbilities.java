// Stand-in for NeoForge's ItemAbilities: the tool abilities the game knows.
package net.neoforged.neoforge.common;

/**
 * Only six abilities are defined here; NeoForge also declares dig, shear and shield abilities,
 * among others.
 */
public final class ItemAbilities {
    public static final ItemAbility AXE_STRIP = ItemAbility.get("axe_strip");
    public static final ItemAbility AXE_SCRAPE = ItemAbility.get("axe_scrape");
    public static final ItemAbility AXE_WAX_OFF = ItemAbility.get("axe_wax_off");
    public static final ItemAbility SHOVEL_FLATTEN = ItemAbility.get("shovel_flatten");
    public static final ItemAbility HOE_TILL = ItemAbility.get("till");
    public static final ItemAbility FIRESTARTER_LIGHT = ItemAbility.get("firestarter_light");

    private ItemAbilities() {
    }
}
