package io.github.priteto.createlanterns.compat;

import io.github.priteto.createlanterns.CreateLanterns;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * TaCZ compatibility: spots its guns, strips what a gun of hard light shouldn't carry, and reaches
 * its dummy ammo and laser colour reflectively through {@code IGun}. Inert without the mod.
 */
public final class Tacz {
    public static final String MOD_ID = "tacz";

    private static final String GUN = "com.tacz.guns.api.item.IGun";
    /** NBT keys on a gun: attachment compounds start with this one, then the gun id and the
     *  loaded-round counts. */
    private static final String ATTACHMENT = "Attachment";
    private static final String GUN_ID = "GunId";
    private static final List<String> LOADED_ROUNDS = List.of(
            "GunCurrentAmmoCount",
            "HasBulletInBarrel",
            "DummyAmmo",
            "MaxDummyAmmo"
    );

    private Tacz() {}

    /**
     * Read once when the class loads. A missing mod list counts as TaCZ not being there.
     */
    private static final boolean LOADED = ModList.get() != null
            && ModList.get().isLoaded(MOD_ID);

    /** Whether TaCZ is here at all. */
    public static boolean installed() {
        return LOADED;
    }

    /**
     * Whether the stack is a TaCZ gun: an {@code IGun} when that interface loads, otherwise a
     * {@code tacz} item carrying a gun id.
     */
    public static boolean isGun(ItemStack stack) {
        if (!LOADED || stack.isEmpty()) {
            return false;
        }
        // The first access to Guns sets up TYPE and then READY. So the first gun check with TaCZ
        // present also runs the hook and logs its result.
        if (Guns.TYPE != null) {
            return Guns.TYPE.isInstance(stack.getItem());
        }
        // Without the API class, fall back on the id namespace and the gun id tag.
        return "tacz".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())
                && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).contains(GUN_ID);
    }

    /** Whether the stack is a gun and all of TaCZ's {@code IGun} members used here were found. */
    public static boolean reloadsFromTheRing(ItemStack stack) {
        // READY implies TYPE was found, so a gun here passed the IGun instance test and its item
        // can take the IGun calls.
        return isGun(stack) && Guns.READY;
    }

    /**
     * A copy of the gun without its attachment compounds or loaded rounds. The stack itself comes
     * back when it isn't a gun or has no custom data.
     */
    public static ItemStack unloaded(ItemStack gun) {
        if (!isGun(gun)) {
            return gun;
        }
        CustomData data = gun.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return gun;
        }
        CompoundTag tag = data.copyTag();
        // The keys are copied first, so removing from the tag doesn't change the set being walked.
        for (String key : List.copyOf(tag.getAllKeys())) {
            // Tag type 10 is an NBT compound. Attachment-named keys of any other type are kept.
            if ((key.startsWith(ATTACHMENT) && tag.contains(key, 10)) || LOADED_ROUNDS.contains(key)) {
                tag.remove(key);
            }
        }
        // The passed stack is not changed; only the copy loses the keys.
        ItemStack copy = gun.copy();
        // A tag left empty drops the component instead of storing empty custom data.
        if (tag.isEmpty()) {
            copy.remove(DataComponents.CUSTOM_DATA);
        } else {
            copy.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return copy;
    }

    /** Whether TaCZ's {@code useDummyAmmo} says this gun uses dummy ammo. */
    public static boolean usesReserve(ItemStack gun) {
        // A failed call returns null, which reads as not using dummy ammo.
        return reloadsFromTheRing(gun) && Boolean.TRUE.equals(Guns.call(Guns.useReserve, gun));
    }

    /** The gun's dummy ammo amount, or 0 when it can't be read. */
    public static int reserve(ItemStack gun) {
        // A failed call or a non-Integer answer reads as 0.
        return reloadsFromTheRing(gun) && Guns.call(Guns.getReserve, gun) instanceof Integer reading
                ? reading : 0;
    }

    /** Sets the gun's dummy ammo amount. */
    public static void setReserve(ItemStack gun, int rounds) {
        if (reloadsFromTheRing(gun)) {
            Guns.call(Guns.setReserve, gun, rounds);
        }
    }

    /** Sets the most dummy ammo the gun can hold. */
    public static void setMostReserve(ItemStack gun, int rounds) {
        if (reloadsFromTheRing(gun)) {
            Guns.call(Guns.setMostReserve, gun, rounds);
        }
    }

    /** The most dummy ammo the gun can hold, or 0 when it can't be read. */
    public static int mostReserve(ItemStack gun) {
        return reloadsFromTheRing(gun) && Guns.call(Guns.getMostReserve, gun) instanceof Integer ceiling ? ceiling : 0;
    }

    /** Sets the gun's laser colour. */
    public static void setLaserColour(ItemStack gun, int rgb) {
        if (reloadsFromTheRing(gun)) {
            Guns.call(Guns.setLaserColor, gun, rgb);
        }
    }

    /** The gun's laser colour, or -1 when it can't be read. */
    public static int laserColour(ItemStack gun) {
        return reloadsFromTheRing(gun) && Guns.call(Guns.getLaserColor, gun) instanceof Integer rgb ? rgb : -1;
    }

    /**
     * Reflective handles on TaCZ's {@code IGun}; a missing member turns the hook off instead of
     * crashing.
     */
    private static final class Guns {
        /**
         * TYPE must stay declared above READY. Static fields initialise in order, and hook() reads
         * TYPE.
         */
        @Nullable
        static final Class<?> TYPE = type();

        /**
         * hook() fills these in while READY is set up, and they stay null when it fails. Every
         * caller checks reloadsFromTheRing first.
         */
        static Method useReserve;
        static Method getReserve;
        static Method setReserve;
        static Method getMostReserve;
        static Method setMostReserve;
        static Method getLaserColor;
        static Method setLaserColor;

        static final boolean READY = hook();

        private static boolean warned;

        @Nullable
        private static Class<?> type() {
            if (!LOADED) {
                return null;
            }
            try {
                return Class.forName(GUN);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }

        private static boolean hook() {
            if (!LOADED) {
                return false;
            }
            try {
                if (TYPE == null) {
                    // A missing interface takes the same warning path as a missing member.
                    throw new ClassNotFoundException(GUN);
                }
                Class<?> type = TYPE;
                useReserve = type.getMethod("useDummyAmmo", ItemStack.class);
                getReserve = type.getMethod("getDummyAmmoAmount", ItemStack.class);
                setReserve = type.getMethod("setDummyAmmoAmount", ItemStack.class, int.class);
                getMostReserve = type.getMethod("getMaxDummyAmmoAmount", ItemStack.class);
                setMostReserve = type.getMethod("setMaxDummyAmmoAmount", ItemStack.class, int.class);
                getLaserColor = type.getMethod("getLaserColor", ItemStack.class);
                setLaserColor = type.getMethod("setLaserColor", ItemStack.class, int.class);
                CreateLanterns.LOGGER.info("TaCZ found. Its guns made of hard light reload from the ring");
                return true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                CreateLanterns.LOGGER.warn("TaCZ is here but its guns aren't what Create: Lanterns expects ({}). "
                        + "Hard light won't copy its guns", e.toString());
                return false;
            }
        }

        /** Calls an {@code IGun} member on the gun's item with the stack first; null, warning once,
         *  when the call fails. */
        @Nullable
        static Object call(Method method, ItemStack gun, Object... more) {
            try {
                Object[] args = new Object[more.length + 1];
                args[0] = gun;
                System.arraycopy(more, 0, args, 1, more.length);
                // The receiver is the item, not the stack. Example: setReserve(gun, 30) calls
                // setDummyAmmoAmount with (gun, 30).
                return method.invoke(gun.getItem(), args);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // One flag covers every member, so only the first failed call of the run is
                // logged.
                if (!warned) {
                    warned = true;
                    CreateLanterns.LOGGER.warn("A TaCZ gun didn't answer what Create: Lanterns asked of it ({})",
                            e.toString());
                }
                return null;
            }
        }
    }
}
