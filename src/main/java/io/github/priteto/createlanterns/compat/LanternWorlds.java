package io.github.priteto.createlanterns.compat;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The dimensions of the lantern-worlds pack, and each colour's homeworld among them.
 */
public final class LanternWorlds {
    /** Oa, the green light's homeworld. */
    public static final ResourceKey<Level> OA = ResourceKey.create(Registries.DIMENSION, CreateLanterns.id("oa"));

    /** How far from the middle, at most, a landing on a lantern world is placed. */
    public static final double LANDING_RADIUS = 300_000;

    /** Each colour's homeworld, by dimension path ({@code light} → planet). */
    public static final java.util.Map<String, String> HOMEWORLDS = java.util.Map.of(
            "green", "oa", "yellow", "korugar", "red", "ysmault",
            "blue", "odym", "violet", "zamaron", "orange", "okaara", "black", "ryut");

    /** Set by tests to stand the pack in or out without a running game; {@code null} asks the server. */
    @Nullable
    private static Boolean testOverride;

    private LanternWorlds() {}

    /** Whether the lantern-worlds pack registered, judged by Oa being loaded. */
    public static boolean present(@Nullable MinecraftServer server) {
        // The test override wins over the server, so tests need no running game. With no override,
        // a null server reads as the pack being absent.
        if (testOverride != null) {
            return testOverride;
        }
        return server != null && server.getLevel(OA) != null;
    }

    /** Whether a level is Oa. */
    public static boolean onOa(Level level) {
        return level.dimension() == OA;
    }

    /** A colour's own world, or null for a colour with none. */
    @Nullable
    public static String homeworld(String light) {
        return HOMEWORLDS.get(light);
    }

    /** Whether a level is this colour's own planet. */
    public static boolean onHomeworld(Level level, String light) {
        String world = homeworld(light);
        // A colour with no homeworld is never on one. The planet id is built in the mod's own
        // namespace, so a same-named dimension in another namespace doesn't match.
        return world != null && level.dimension().location().equals(CreateLanterns.id(world));
    }

    /** Replaces the liveness answer for tests; pass null to restore asking the server. */
    public static void testOverride(@Nullable Boolean present) {
        testOverride = present;
    }

    /** True for any dimension in the {@code createlanterns} namespace. */
    public static boolean isLanternWorld(Level level) {
        return level.dimension().location().getNamespace().equals("createlanterns");
    }

    /**
     * On a lantern world, moves a landing onto the planet's disc: the landing's place on the face is
     * bent onto the unit disc and scaled out to {@link #LANDING_RADIUS} around the middle. Other worlds,
     * and planets whose radius can't be read, keep the landing as it is.
     */
    public static void landNearMiddle(Level level, Object planet, org.joml.Vector3d landing) {
        if (!isLanternWorld(level)) {
            return;
        }
        // Null when the planet's radius can't be read or isn't positive, or when the face's
        // half-width isn't positive. The landing then stays where it fell.
        double[] face = SpaceLandings.face(level, planet, landing);
        if (face == null) {
            return;
        }
        // Only x and z move; the height is kept. A face corner (1, 1) maps to about (0.707,
        // 0.707), which lands at about 212,132 on each axis.
        double[] disc = SpaceLandings.disc(face[0], face[1]);
        landing.x = LANDING_RADIUS * disc[0];
        landing.z = LANDING_RADIUS * disc[1];
    }
}
