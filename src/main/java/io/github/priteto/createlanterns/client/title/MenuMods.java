package io.github.priteto.createlanterns.client.title;

import io.github.priteto.createlanterns.CreateLanterns;

import java.lang.reflect.Method;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Sibling mods that would rather own the title screen than share it.
 * <p>
 * Their screens are customisable; where FancyMenu has customised a screen,
 * the title screen's buttons are left where they are, and the logo keeps
 * clear of FancyMenu's menu bar.
 * <p>
 * FancyMenu and Essential are resolved by name, not by class. Neither is a
 * dependency and neither has to be present; a reference to either in code that
 * loads on an install without it would be a crash rather than a miss.
 */
public final class MenuMods {

    /**
     * Mod ids as ModList knows them, used instead of class references.
     */
    public static final String FANCYMENU = "fancymenu";
    public static final String ESSENTIAL = "essential";

    /** FancyMenu's class that says whether a screen is customised. */
    static final String SCREEN_CUSTOMIZATION =
            "de.keksuccino.fancymenu.customization.ScreenCustomization";

    /** FancyMenu's overlay, which says whether its menu bar is shown. */
    static final String OVERLAY =
            "de.keksuccino.fancymenu.customization.overlay.CustomizationOverlay";

    /** FancyMenu's menu bar, for its scale and whether it is expanded. */
    static final String MENU_BAR =
            "de.keksuccino.fancymenu.util.rendering.ui.menubar.v2.MenuBar";

    /** FancyMenu's bar height at unit scale. */
    static final double BAR_HEIGHT = 29.0;

    /**
     * Set by tests, so a test can answer for FancyMenu without FancyMenu present.
     * When it is {@code null}, {@link #customised} asks.
     */
    @Nullable
    private static Boolean testOverride;

    @Nullable
    private static Method customisedCheck;

    @Nullable
    private static Method overlayCheck;
    @Nullable
    private static Method currentBar;
    @Nullable
    private static Method barScale;
    @Nullable
    private static Method barExpanded;

    private static boolean looked;
    private static boolean warned;
    private static boolean barLooked;
    private static boolean barWarned;

    private MenuMods() {
    }

    /**
     * With no ModList yet, every mod reads as absent.
     */
    public static boolean loaded(String modid) {
        ModList list = ModList.get();
        return list != null && list.isLoaded(modid);
    }

    /**
     * Whether FancyMenu has edited this screen. Its word on its own screens is
     * not ours to override, so on a fault the answer is yes, which keeps the
     * buttons out of the way rather than the other thing.
     */
    public static boolean customised(Screen screen) {
        // The test answer wins even when FancyMenu is absent.
        if (testOverride != null) {
            return testOverride;
        }
        if (!loaded(FANCYMENU)) {
            return false;
        }
        try {
            if (!looked) {
                // Set before the lookup, so a failed lookup is never retried. Later calls then
                // find customisedCheck null and answer yes without logging again.
                looked = true;
                Class<?> owner = Class.forName(SCREEN_CUSTOMIZATION);
                customisedCheck = owner.getMethod("isCustomizationEnabledForScreen", Screen.class);
            }
            if (customisedCheck == null) {
                return true;
            }
            // Invoked with no receiver. A null or non-Boolean result counts as not customised.
            return Boolean.TRUE.equals(customisedCheck.invoke(null, screen));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Logged once per run, however many frames fail.
            if (!warned) {
                warned = true;
                CreateLanterns.LOGGER.warn(
                        "FancyMenu's screen settings could not be read ({}). "
                                + "Create: Lanterns leaves the title screen's buttons where they are.", e.toString());
            }
            return true;
        }
    }

    /**
     * How far down FancyMenu's menu bar reaches over this screen, or zero when
     * it is not shown or not expanded. Any fault reads as zero.
     */
    public static double barBottom(@Nullable Screen screen) {
        if (screen == null || !loaded(FANCYMENU)) {
            return 0;
        }
        try {
            if (!barLooked) {
                // Set before the lookup, as in customised. A failure leaves some methods null, and
                // every later call returns zero.
                barLooked = true;
                Class<?> overlay = Class.forName(OVERLAY);
                Class<?> bar = Class.forName(MENU_BAR);
                overlayCheck = overlay.getMethod("isOverlayVisible", Screen.class);
                currentBar = overlay.getMethod("getCurrentMenuBarInstance");
                barScale = bar.getMethod("getRenderScale");
                barExpanded = bar.getMethod("isExpanded");
            }
            if (overlayCheck == null || currentBar == null || barScale == null || barExpanded == null) {
                return 0;
            }
            if (!Boolean.TRUE.equals(overlayCheck.invoke(null, screen))) {
                return 0;
            }
            Object instance = currentBar.invoke(null);
            // With no bar instance, the expanded check is skipped and the full height is still
            // reported.
            if (instance != null && !Boolean.TRUE.equals(barExpanded.invoke(instance))) {
                return 0;
            }
            // The scale is also read with no receiver. At scale 2 the bar reaches 58.
            return BAR_HEIGHT * ((Number) barScale.invoke(null)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            if (!barWarned) {
                barWarned = true;
                CreateLanterns.LOGGER.warn(
                        "FancyMenu's menu bar could not be measured ({}). "
                                + "The title screen's logo keeps to its usual place.", e.toString());
            }
            return 0;
        }
    }

    /**
     * Null restores the real check. Only customised reads this; barBottom always asks FancyMenu.
     */
    public static void testOverride(@Nullable Boolean value) {
        testOverride = value;
    }
}
