package io.github.priteto.createlanterns.compat;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.config.dimension_physics.BezierResourceFunction;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.CreateLanterns;

import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Everything the mod reads from or does through Create Cosmonautics, in one place: whether it is
 * there, its dimensions, air and gravity, its deep space boxes and their orbits, and its engines.
 * <p>
 * Everything is reached by reflection, and every answer falls back to a neutral one when the mod or
 * one of its members is missing.
 */
public final class Cosmonautics {
    /**
     * Holds only static members and is never made.
     */
    private Cosmonautics() {}

    /** Cosmonautics' dimensions, keyed by name so they exist whether or not the mod does. */
    public static final ResourceKey<Level> DEEP_SPACE = dimension("deep_space");
    public static final ResourceKey<Level> MOON = dimension("moon");

    /**
     * The Overworld's pull on the y axis, which a dimension's own gravity is divided by in
     * entityGravity.
     */
    private static final double OVERWORLD_GRAVITY = -11.0;

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("rocketnautics", name));
    }

    /** The speed limit, in blocks a tick, used when Cosmonautics' own setting cannot be read. */
    private static final double DEFAULT_SPEED_LIMIT = 4.0;

    /** The Sputnik's block entity type. */
    private static final ResourceLocation SPUTNIK = ResourceLocation.fromNamespaceAndPath("rocketnautics", "sputnik");

    /** Cosmonautics' namespace. */
    public static final String MOD_ID = "rocketnautics";

    /** Whether Cosmonautics is installed. */
    private static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded(MOD_ID);

    /** Between these heights a falling sub-level counts as reentering. */
    private static final double REENTRY_MIN_HEIGHT = 1000.0;
    private static final double REENTRY_MAX_HEIGHT = 2500.0;
    /** The descent speed a reentering sub-level has to pass, before the margin, to burn. */
    private static final double REENTRY_SPEED = 60.0;
    /** How far around an entity a burning sub-level is looked for. */
    private static final double REENTRY_REACH = 4.0;
    /** The share of the reentry speed a descent has to pass on top of it. */
    private static final double REENTRY_BURN_MARGIN = 0.3;

    /** The smallest size a box in deep space is claimed at. */
    private static final int MIN_BOX_SIZE = 4;

    /**
     * Whether Cosmonautics is installed at all, whether or not its members could be reached.
     */
    public static boolean installed() {
        return LOADED;
    }

    /**
     * Whether Cosmonautics is installed and its planet data could be reached.
     */
    public static boolean loaded() {
        return LOADED && Bridge.BRIDGE_READY;
    }

    /** Whether deep space boxes and the sub-level warper can both be reached. */
    public static boolean canWarp() {
        // The warper is looked up apart from the rest of deep space, so both have to be present.
        return loaded() && Orbits.BRIDGE_READY && Orbits.WARP != null;
    }

    /**
     * Whether a level is Cosmonautics' deep space.
     */
    public static boolean deepSpace(Level level) {
        // This checks only that the mod is installed, not the bridge, so deep space is recognised
        // even when its members could not be reached. ResourceKey.create hands out one shared key
        // per registry and name, so == matches the level's own key.
        return LOADED && level.dimension() == DEEP_SPACE;
    }

    /**
     * Whether a level is one of Cosmonautics' planets other than the Overworld and deep space.
     */
    public static boolean isOtherWorld(Level level) {
        // A dimension counts only if Cosmonautics has planet data for it.
        return loaded() && level.dimension() != Level.OVERWORLD && !deepSpace(level)
                && data(level) != null;
    }

    /**
     * Whether Cosmonautics flags this entity as drowning.
     *
     * @param entity the entity to check
     */
    public static boolean isOutOfAir(LivingEntity entity) {
        if (!loaded()) return false;
        // Any failure reading the flags answers null, which is not a collection and so reads as
        // not drowning.
        Object flags = Bridge.call(Bridge.AIR, null, entity);
        if (!(flags instanceof Collection<?> set)) return false;
        // Looking up the flag by name makes a renamed constant a silent 'no' rather than a crash.
        for (Object flag : set) {
            if (flag instanceof Enum<?> e && e.name().equals("DROWNING")) return true;
        }
        return false;
    }

    /**
     * Whether Cosmonautics flags the air around this entity as thin.
     *
     * @param entity the entity to check
     */
    public static boolean isThinAir(LivingEntity entity) {
        if (!loaded()) return false;
        Object flags = Bridge.call(Bridge.AIR, null, entity);
        if (!(flags instanceof Collection<?> set)) return false;
        for (Object flag : set) {
            if (flag instanceof Enum<?> e && e.name().equals("LOW_DENSITY")) return true;
        }
        return false;
    }

    /**
     * Whether the atmosphere at this height is thin; in deep space it always is.
     *
     * @param level the dimension to read the atmosphere of
     * @param y the height to read the atmosphere at, in this world's own blocks
     */
    public static boolean isThinAir(Level level, double y) {
        if (!loaded()) return false;
        if (deepSpace(level)) return true;
        Object data = data(level);
        if (data == null) return false;
        Object atmosphere = Bridge.call(Bridge.ATMOSPHERE, data);
        if (!(atmosphere instanceof Int2ObjectSortedMap<?> layers)) return false;
        // The layer this height falls in is the first one keyed at or above it.
        Int2ObjectSortedMap<?> rest = layers.tailMap((int) y);
        if (rest.isEmpty()) return false;
        Object flags = rest.get(rest.firstIntKey());
        if (!(flags instanceof Collection<?> set)) return false;
        for (Object flag : set) {
            if (flag instanceof Enum<?> e && e.name().equals("LOW_DENSITY")) return true;
        }
        return false;
    }

    /**
     * How much of the world's gravity Cosmonautics takes away at this height: 0.0 is full gravity,
     * 1.0 is none.
     *
     * @param level the dimension to read the gravity of
     * @param y the height to read it at, in this world's own blocks
     * @return the fraction of the pull that is absent
     */
    public static double gravityTaken(Level level, double y) {
        if (!loaded()) return 0.0;
        Object factor = Bridge.call(Bridge.GRAVITY_FACTOR, null, level, y);
        // A factor that is not finite counts as nothing taken.
        return factor instanceof Double d && Double.isFinite(d) ? Math.clamp(d, 0.0, 1.0) : 0.0;
    }

    /**
     * The gravity Cosmonautics puts on entities here, as a multiplier on the Overworld's, less what
     * is taken at this height.
     *
     * @param level the dimension to read the gravity of
     * @param y the height to read it at, in this world's own blocks
     */
    public static double entityGravity(Level level, double y) {
        if (!loaded()) return 1.0;
        Object data = data(level);
        // The planet's own gravity only counts where it asks for entities to be corrected.
        double partial = 1.0;
        if (data != null && Bridge.call(Bridge.ENTITY_GRAVITY, data) instanceof Boolean asked && asked) {
            // A dimension whose gravity reads -5.5 on y, against the Overworld's -11.0, gives a
            // multiplier of 0.5.
            partial = DimensionPhysicsData.getGravity(level).y() / OVERWORLD_GRAVITY;
        }
        // With a multiplier of 0.5 and a quarter of the pull taken at this height, entities get
        // 0.5 times 0.75 = 0.375 of the Overworld's gravity.
        return partial * (1.0 - gravityTaken(level, y));
    }

    /**
     * The air density Cosmonautics drives entity drag off at this height: 0.0 in deep space, and
     * 1.0 wherever nothing else is known.
     *
     * @param level the dimension to read the drag of
     * @param y the height to read it at, in this world's own blocks
     */
    public static double airDensity(Level level, double y) {
        if (!loaded()) return 1.0;
        if (deepSpace(level)) return 0.0;
        Object data = data(level);
        if (data != null && Bridge.call(Bridge.ENTITY_DRAG, data) instanceof BezierResourceFunction curve) {
            double value = curve.evaluateFunction(y);
            // The curve is sampled at the raw height, and a result that is not finite reads as
            // ordinary air.
            return Double.isFinite(value) ? value : 1.0;
        }
        return 1.0;
    }

    /**
     * The share of horizontal movement that survives a tick of air of this density.
     *
     * @param density what {@link #airDensity} read
     */
    public static double horizontalDragFactor(double density) {
        // At density 1.0 about 91% of horizontal speed survives a tick. At density 0.0 all of it
        // does.
        return 1.0 - 0.09F * density;
    }

    /** The share of vertical movement that survives a tick of air of this density. */
    public static double verticalDragFactor(double density) {
        // At density 1.0, 98% of vertical speed survives a tick. At density 0.0 all of it does.
        return 1.0 - 0.02 * density;
    }

    /**
     * Cosmonautics' entity speed limit, in blocks a tick, or infinity where there is none to read.
     */
    public static double speedLimit() {
        if (!loaded() || Bridge.SPEED_LIMIT == null) return Double.POSITIVE_INFINITY;
        try {
            // The config holds blocks a second, and a second is 20 ticks, so a setting of 80 gives
            // 4.0 blocks a tick. A read that throws falls back to DEFAULT_SPEED_LIMIT, while a
            // setting that was never found means no limit at all.
            return Bridge.SPEED_LIMIT.getAsInt() / 20.0;
        } catch (RuntimeException e) {
            return DEFAULT_SPEED_LIMIT;
        }
    }

    /**
     * The height above which this dimension hands things over to deep space, or infinity where it
     * does not.
     * <p>
     * The number is Cosmonautics' own ({@code PlanetDimensionData.transitionHeight}), and only where
     * the dimension allows leaving to space.
     *
     * @param level the dimension to read
     */
    public static double ceiling(Level level) {
        if (!loaded() || deepSpace(level)) return Double.POSITIVE_INFINITY;
        Object data = data(level);
        if (data == null) return Double.POSITIVE_INFINITY;
        Object rule = Bridge.call(Bridge.ALLOWED_TRANSFER, data);
        // The dimension has to allow leaving to space with a plain Boolean true. A missing rule or
        // an unreadable answer means no ceiling.
        if (rule == null || !(Bridge.call(Bridge.ALLOW_TO_SPACE, rule) instanceof Boolean allowed) || !allowed) {
            return Double.POSITIVE_INFINITY;
        }
        Object height = Bridge.call(Bridge.TRANSITION_HEIGHT, data);
        // The height comes back as a boxed Integer. Anything else counts as no ceiling.
        return height instanceof Integer y ? y : Double.POSITIVE_INFINITY;
    }

    /**
     * Whether a sub-level near this entity is falling fast through the reentry heights.
     */
    public static boolean isReentryBurning(LivingEntity entity) {
        // Sub-levels are only looked at on the server. On a client this is always false.
        if (!loaded() || !(entity.level() instanceof ServerLevel level)) return false;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return false;
        AABB near = entity.getBoundingBox().inflate(REENTRY_REACH);
        // One vector is handed to every velocity query in the loop rather than a new one each
        // time.
        Vector3d velocity = new Vector3d();
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            Vector3d at = sub.logicalPose().position();
            // The height window is tested on the sub-level's own position, not the entity's.
            if (at.y() < REENTRY_MIN_HEIGHT || at.y() > REENTRY_MAX_HEIGHT) continue;
            // Only sub-levels whose position lies within REENTRY_REACH of the entity's box count.
            if (!near.contains(at.x(), at.y(), at.z())) continue;
            // Positive while falling.
            double descent = -container.physicsSystem().getPipeline().getLinearVelocity(sub, velocity).y();
            // With a reentry speed of 60 and a margin of 0.3, the descent has to pass 78.
            if (descent > REENTRY_SPEED * (1.0 + REENTRY_BURN_MARGIN)) return true;
        }
        return false;
    }

    /** One crossing into deep space, remembered so that others close behind can share its box. */
    private record Departure(ResourceKey<Level> from, Vec3 at, Object box, long when) {}

    /**
     * Shared by every crossing on the server, and pruned only in toSpace.
     */
    private static final List<Departure> DEPARTURES = new ArrayList<>();

    /** How long, in ticks, a crossing can still be joined. */
    private static final int GROUP_DEPARTURE_TICKS = 40;

    /** How close to a crossing another one has to start to join it. */
    private static final double GROUP_RANGE = 12.0;

    /**
     * The least number of ticks between client syncs of a box that is being pushed.
     */
    public static final int SEND_INTERVAL = 5;

    /**
     * The same crossing with nothing ridden along.
     */
    public static boolean toSpace(ServerPlayer player, Vec3 velocity, Runnable before) {
        return toSpace(player, velocity, null, before);
    }

    /**
     * Carries a player above the ceiling to deep space, into a new box sized to what they ride, or
     * into the box of someone who crossed nearby moments before.
     *
     * @param player the player being sent out of this dimension
     * @param velocity the velocity a new box starts its orbit with
     * @param along the sub-level the player rides, carried along with them, or none
     * @param before what has to run before the switch
     * @return whether the switch happened
     */
    public static boolean toSpace(ServerPlayer player, Vec3 velocity, @Nullable ServerSubLevel along, Runnable before) {
        // Written as !(y > ceiling), so a dimension with no ceiling never sends anyone. Such a
        // dimension reads as infinity, and no height passes it.
        if (!loaded() || !Orbits.BRIDGE_READY || !(player.level() instanceof ServerLevel level)
            || !(player.getY() > ceiling(level))) return false;
        ServerLevel space = level.getServer().getLevel(DEEP_SPACE);
        if (space == null) return false;
        try {
            Object data = Orbits.DATA.invoke(null, level.getServer());
            Object planet = Orbits.PLANET.invoke(Orbits.UNIVERSE.invoke(data), level.dimension());
            if (planet == null) return false;
            Vector3d at = new Vector3d(player.getX(), player.getY(), player.getZ());
            // Size the box to fit what they ride.
            double across = along != null ? along.boundingBox().size().length()
                + 2.0 * along.logicalPose().position().distance(at) : 0.0;
            long now = level.getServer().getTickCount();
            // Departures older than GROUP_DEPARTURE_TICKS are dropped. So are any stamped after
            // now, which only happens when the tick count went back. The list is pruned only here.
            DEPARTURES.removeIf(old -> now - old.when() > GROUP_DEPARTURE_TICKS || now < old.when());
            Object box = null;
            Vector3d into = null;
            // Join a recent crossing from close by, if its box is still there and has room for this one.
            for (Departure gone : DEPARTURES) {
                if (gone.from() != level.dimension() || gone.at().distanceTo(player.position()) > GROUP_RANGE
                    || !(Orbits.BOUNDS.invoke(gone.box()) instanceof AABB bounds)) continue;
                Vec3 middle = bounds.getCenter();
                // The column under the box's middle has to answer the very same instance. If the
                // box was released and its place claimed again, the remembered box is gone and is
                // not joined.
                if (Orbits.AT.invoke(data, Mth.floor(middle.x), Mth.floor(middle.z)) != gone.box()) continue;
                Vector3dc centre = (Vector3dc) Orbits.CENTRE.invoke(gone.box());
                // The joiner lands at the same offset from the box's centre as they stood from the
                // first crosser. If the first crossed at (100, 300, 100) into a centre of (5000,
                // 200, 5000), a joiner at (104, 300, 98) lands at (5004, 200, 4998).
                Vec3 there = new Vec3(centre.x(), centre.y(), centre.z()).add(player.position().subtract(gone.at()));
                // The landing spot has to leave a block of wall plus half of what they ride on
                // every side. With across at 16, the box shrinks by 9 on each side before the
                // test.
                if (bounds.deflate(1.0 + across / 2.0).contains(there)) {
                    box = gone.box();
                    into = new Vector3d(there.x, there.y, there.z);
                    break;
                }
            }
            boolean own = box == null;
            if (own) {
                // The size is 2 plus one for every 8 of across, truncated, and never below
                // MIN_BOX_SIZE. So across 16 gives 4, across 40 gives 7, and nothing ridden gives
                // 4.
                box = Orbits.CLAIM.invoke(data, Math.max(MIN_BOX_SIZE, (int) (across / 8.0 + 2.0)));
                Orbits.INIT.invoke(null, box, at, new Vector3d(velocity.x, velocity.y, velocity.z), planet, level);
                into = new Vector3d((Vector3dc) Orbits.CENTRE.invoke(box));
            }
            // Made before before.run(), so a payload that cannot be built ends the switch before
            // anything in before has happened.
            Object seamless = Orbits.SEAMLESS_PAYLOAD.newInstance(true);
            before.run();
            // Sent only to a client that has the payload's channel. A player without it is still
            // moved, just without the payload.
            if (seamless instanceof CustomPacketPayload payload) {
                if (player.connection != null && player.connection.hasChannel(payload)) {
                    PacketDistributor.sendToPlayer(player, payload);
                }
            }
            // Measured in the old dimension before the teleport. Once added to the arrival point,
            // it keeps the ride at the same offset from the player. A ride that is already removed
            // is not warped.
            Vector3d offset = along != null && !along.isRemoved()
                ? new Vector3d(along.logicalPose().position()).sub(at) : null;
            Vec3 from = player.position();
            player.teleportTo(space, into.x(), into.y(), into.z(), player.getYRot(), player.getXRot());
            // A teleport that leaves the player in the old level counts as no switch. The claimed
            // box is then not remembered for others to join.
            if (player.level() != space) return false;
            // Only a box this crossing claimed is remembered. Anyone joining later is timed from
            // the first crossing, so a group cannot be stretched past GROUP_DEPARTURE_TICKS by
            // people joining one after another.
            if (own) DEPARTURES.add(new Departure(level.dimension(), from, box, now));
            if (offset != null && Orbits.WARP != null) {
                Orbits.WARP.invoke(null, along, space, offset.add(into));
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * The deep space box around a position, or none where the position is not inside one.
     */
    @Nullable
    public static AABB frame(Level level, Vec3 at) {
        if (!loaded() || !Orbits.BRIDGE_READY || !deepSpace(level)) return null;
        // Any failure of the lookup comes back null, and so reads as no box.
        if (!(Bridge.call(Orbits.BOX, null, at) instanceof VoxelShape shape) || shape.isEmpty()) return null;
        AABB box = shape.bounds();
        // AABB.contains counts the low faces as inside and the high faces as outside, so a point
        // on a high face of the box answers none.
        return box.contains(at) ? box : null;
    }

    /**
     * Whether an area fits inside the deep space box around its middle; outside deep space it always does.
     */
    public static boolean fits(ServerLevel level, AABB box) {
        if (!deepSpace(level)) return true;
        // In deep space, a bridge that cannot be reached refuses rather than allows.
        if (!Orbits.BRIDGE_READY) return false;
        try {
            Vec3 middle = box.getCenter();
            // The box is found by the column under the area's middle. Height plays no part in the
            // lookup.
            Object space = Orbits.AT.invoke(Orbits.DATA.invoke(null, level.getServer()), Mth.floor(middle.x),
                Mth.floor(middle.z));
            if (space == null || !(Orbits.BOUNDS.invoke(space) instanceof AABB bounds)) return false;
            // A block of room is kept inside the box's walls.
            AABB room = bounds.deflate(1.0);
            // Testing the two corners is enough for an axis-aligned area. Bounds of 0 to 64 leave
            // room from 1 to 63, and since contains leaves out the high faces, an area reaching
            // exactly 63 does not fit.
            return room.contains(box.minX, box.minY, box.minZ) && room.contains(box.maxX, box.maxY, box.maxZ);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Adds a player's push to the orbit of the box they are in.
     *
     * @return whether the push was applied
     */
    public static boolean pushOrbit(ServerPlayer player, Vec3 velocity, double mass) {
        if (!loaded() || !Orbits.BRIDGE_READY || !deepSpace(player.level())) return false;
        Object box = box(player);
        if (box == null) return false;
        try {
            Orbits.APPLY.invoke(box, player.getUUID(), new Vector3d(velocity.x, velocity.y, velocity.z), mass);
            long now = player.server.getTickCount();
            // Keyed by the box object, so each box is throttled on its own. If a box synced at
            // tick 100, a push at 103 is applied without a sync and one at 105 syncs again.
            Long told = LAST_SENT.get(box);
            // Clients are synced at most every few ticks per box; a tick count that went back resends at once.
            if (told == null || now - told >= SEND_INTERVAL || now < told) {
                LAST_SENT.put(box, now);
                Orbits.SYNC.invoke(box);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Weak keys let a box that nothing else holds drop out of the map by itself.
     */
    private static final Map<Object, Long> LAST_SENT = new WeakHashMap<>();

    /** How far out along the push a bearer's new box starts. */
    private static final double LEAVE_DISTANCE = 64.0;

    /**
     * The deep space box the player is inside, or none.
     */
    @Nullable
    public static Object box(ServerPlayer player) {
        if (!loaded() || !Orbits.BRIDGE_READY || !deepSpace(player.level())) return null;
        try {
            Object box = Orbits.AT.invoke(Orbits.DATA.invoke(null, player.server), player.getBlockX(),
                player.getBlockZ());
            // The box is found by the player's block column, and then the player's exact position
            // has to lie inside its bounds.
            return box != null && Orbits.BOUNDS.invoke(box) instanceof AABB bounds
                && bounds.contains(player.position()) ? box : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** A box's bounds, or none where they cannot be read. */
    @Nullable
    public static AABB bounds(Object box) {
        if (!loaded() || !Orbits.BRIDGE_READY) return null;
        try {
            return Orbits.BOUNDS.invoke(box) instanceof AABB bounds ? bounds : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Whether boxes' orbits can be read and changed. */
    public static boolean canSteer() {
        return loaded() && Orbits.BRIDGE_READY && Courses.BRIDGE_READY;
    }

    /** The online players aboard a box, or none where that cannot be asked. */
    public static List<ServerPlayer> aboard(MinecraftServer server, Object box) {
        // Needs only the installed mod and this one member, not the rest of the deep space bridge.
        if (!LOADED || Orbits.ABOARD == null) return List.of();
        List<ServerPlayer> aboard = new ArrayList<>();
        try {
            Consumer<ServerPlayer> add = aboard::add;
            // The list is filled through the callback. A failure part way through throws away
            // whatever was already added and answers an empty list.
            Orbits.ABOARD.invoke(box, server, add);
            return aboard;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return List.of();
        }
    }

    /** A body of the box's universe, as seen from the box. */
    public record Body(
        String name,
        Vec3 middle,
        double surface,
        Vec3 away,
        boolean world,
        double sky,
        boolean star
    ) {}

    /**
     * A box's course as Cosmonautics has it: the frame it moves around, its orbit, and the bodies
     * around it.
     */
    public record Course(
        Object box,
        Object universe,
        String around,
        double mu,
        double tick,
        Vec3 at,
        Vec3 velocity,
        Vec3 turning,
        Vec3 spin,
        List<Body> bodies,
        long universeTick
    ) {}

    /**
     * Reads a box's course, or none while the box is corrupted or its course cannot be read.
     */
    @Nullable
    public static Course course(net.minecraft.server.MinecraftServer server, Object box) {
        if (!canSteer()) return null;
        try {
            // A null answer is not treated as corrupted.
            if (Boolean.TRUE.equals(Courses.CORRUPTED.invoke(box))) return null;
            Object data = Orbits.DATA.invoke(null, server);
            Object universe = Orbits.UNIVERSE.invoke(data);
            Object position = Courses.POSITION.invoke(box);
            Object frame = Courses.FRAME.invoke(position);
            String around = (String) Courses.FRAME_NAME.invoke(frame);
            Object date = Courses.TIME.invoke(position);
            Object coords = Courses.CURRENT.invoke(position);
            Object here = Courses.PV_POSITION.invoke(coords);
            Vec3 at = vec(here);
            Vec3 velocity = vec(Courses.PV_VELOCITY.invoke(coords));
            // Each cast throws on an unexpected type, and the catch then answers null for the
            // whole course.
            double mu = (Double) Courses.MU.invoke(Courses.ORBIT.invoke(position));
            // A timescale of 60 gives a tick of 3.0.
            double tick = ((Integer) Courses.TIMESCALE.invoke(position)) / 20.0;
            // A shape flag that cannot be read counts as not a sphere, so planets are then
            // measured as cubes.
            boolean sphere = Boolean.TRUE.equals(Bridge.call(Courses.SPHERE, null));
            List<Body> bodies = new ArrayList<>();
            // Both stay zero unless one body's name matches the frame the box moves around.
            Vec3 turning = Vec3.ZERO;
            Vec3 spin = Vec3.ZERO;
            for (Object planet : (Collection<?>) Courses.PLANETS.invoke(universe)) {
                String name = (String) Courses.TREE_NAME.invoke(Courses.TREE.invoke(planet));
                double radius = (Double) Courses.RADIUS.invoke(planet);
                Object offset = Courses.POSITION_IN.invoke(planet, date, here, frame);
                Vec3 from = vec(offset);
                double distance;
                Vec3 away;
                if (sphere) {
                    // This is the distance from the middle less the radius, never below zero. A
                    // box 1500 out from a body of radius 1000 is 500 above its surface.
                    distance = Math.max(0.0, from.length() - radius);
                    // A box exactly at the middle has no direction, so up is used.
                    away = from.lengthSqr() > 0 ? from.normalize() : new Vec3(0, 1, 0);
                } else {
                    // A cube planet: the distance to its surface and the face pointing out, worked
                    // out in the planet's own turned frame.
                    Object rotation = Courses.ROTATION_AT.invoke(planet, date);
                    Vec3 local = vec(Courses.UNTURN.invoke(rotation, offset));
                    // Each axis counts only past the cube's half-width. With radius 1000 and a
                    // local offset of (1200, 300, -50), only x passes, by 200, so the surface is
                    // 200 away and the +x face points out.
                    double dx = Math.max(0.0, Math.abs(local.x) - radius);
                    double dy = Math.max(0.0, Math.abs(local.y) - radius);
                    double dz = Math.max(0.0, Math.abs(local.z) - radius);
                    distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Inside the cube the largest axis picks the face, with ties going to x, then
                    // y. At the exact middle every sign is 0, and the fallback below turns that
                    // into up.
                    Vec3 out = distance > 0 ? new Vec3(
                        Math.copySign(dx, local.x), Math.copySign(dy, local.y), Math.copySign(dz, local.z))
                        : (Math.abs(local.x) >= Math.abs(local.y) && Math.abs(local.x) >= Math.abs(local.z)
                            ? new Vec3(Math.signum(local.x), 0, 0)
                            : (Math.abs(local.y) >= Math.abs(local.z)
                                ? new Vec3(0, Math.signum(local.y), 0)
                                : new Vec3(0, 0, Math.signum(local.z))));
                    // The face direction is turned back out of the planet's frame into the frame
                    // the box moves in.
                    away = out.lengthSqr() > 0 ? vec(Courses.TURN.invoke(rotation, vector(out.normalize())))
                        : new Vec3(0, 1, 0);
                }
                Object linked = Courses.LINKED.invoke(planet);
                boolean world = false;
                // A body with no linked dimension keeps world false and sky NaN.
                double sky = Double.NaN;
                if (linked != null) {
                    // These are invoked directly rather than through Bridge.call, so a failure
                    // here throws and the whole course is dropped instead of one body being left
                    // half read. Courses.BRIDGE_READY already requires both methods to have been
                    // found.
                    Object transfer = Bridge.ALLOWED_TRANSFER.invoke(linked);
                    world = Boolean.TRUE.equals(Courses.TO_WORLD.invoke(transfer));
                    sky = (Integer) Bridge.TRANSITION_HEIGHT.invoke(linked);
                }
                boolean star = Boolean.TRUE.equals(Courses.STAR.invoke(Courses.EXTRAS.invoke(planet)));
                // The body the box moves around turns its frame with it.
                if (name.equals(around)) {
                    turning = vec(Courses.RATE.invoke(Courses.TURNING.invoke(planet)));
                    spin = from.cross(turning);
                }
                // from points from the body to the box, so reversing it gives the body's middle as
                // seen from the box.
                bodies.add(new Body(name, from.reverse(), distance, away, world, sky, star));
            }
            long ticks = (Long) Courses.TICKS.invoke(data);
            // The bodies are handed out as an unmodifiable copy.
            return new Course(box, universe, around, mu, tick, at, velocity, turning, spin, List.copyOf(bodies), ticks);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Sets a box's velocity, and keeps it only if a propagated trial lands near where that velocity
     * says it should; otherwise the box's old position is put back.
     *
     * @return whether the new velocity was kept
     */
    public static boolean steer(Course course, Vec3 velocity, boolean tell) {
        if (!canSteer() || !Double.isFinite(velocity.x) || !Double.isFinite(velocity.y)
            || !Double.isFinite(velocity.z)) return false;
        Object position;
        Object was;
        try {
            position = Courses.POSITION.invoke(course.box());
            // The snapshot is taken in its own try before anything is changed. If it cannot be
            // made, the box is left as it was and nothing needs putting back.
            was = Courses.COPY.invoke(position);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
        boolean applied = false;
        try {
            Object frame = Courses.FRAME.invoke(position);
            Object date = Courses.TIME.invoke(position);
            // The box is set up again at its current position, frame and date, with only the
            // velocity changed.
            Courses.INIT.invoke(position, course.universe(), frame,
                Courses.PV_COORDINATES.newInstance(date, vector(course.at()), vector(velocity)));
            // The trial is propagated on a copy, so it never moves the box itself.
            Object trial = Courses.COPY.invoke(position);
            Courses.PROPAGATE.invoke(trial, course.universe());
            Vec3 there = vec(Courses.PV_POSITION.invoke(Courses.CURRENT.invoke(trial)));
            double r = course.at().length();
            double pull = r > 0 ? course.mu() / (r * r) : 0.0;
            // Room for the gravity acting across the tick and a small share of the speed.
            double slack = 2.0 + pull * course.tick() * course.tick()
                + 0.001 * velocity.length() * course.tick();
            // A trial that ends in another frame is kept without the distance test. Its position
            // is then in other coordinates and cannot be compared with at plus velocity times
            // tick.
            applied = Double.isFinite(there.x) && Double.isFinite(there.y) && Double.isFinite(there.z)
                && (Courses.FRAME.invoke(trial) != frame
                    || there.distanceTo(course.at().add(velocity.scale(course.tick()))) <= slack);
            if (applied && tell) Orbits.SYNC.invoke(course.box());
            return applied;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure puts the old position back below.
            applied = false;
            return false;
        } finally {
            // This runs on every path where the velocity was not kept. That includes a sync that
            // threw after the trial passed, since the catch clears applied.
            if (!applied) {
                try { Courses.COPY_TO.invoke(was, position); }
                catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
            }
        }
    }

    /**
     * Carries a bearer out of the box they are in into a new box of their own, pushed off from the
     * old box's course.
     *
     * @param player the bearer leaving
     * @param push the velocity added to the old box's, and the direction the new box starts out in
     * @param along the sub-level the bearer rides, carried along with them, or none
     * @param before what has to run before the switch
     * @return whether the bearer ended up in the new box
     */
    public static boolean leave(ServerPlayer player, Vec3 push, @Nullable ServerSubLevel along, Runnable before) {
        if (!canSteer() || !deepSpace(player.level())) return false;
        Object from = box(player);
        if (from == null) return false;
        Course course = course(player.server, from);
        if (course == null || !Double.isFinite(push.x) || !Double.isFinite(push.y)
            || !Double.isFinite(push.z)) return false;
        ServerLevel space = player.serverLevel();
        try {
            Object data = Orbits.DATA.invoke(null, player.server);
            Vector3d at = new Vector3d(player.getX(), player.getY(), player.getZ());
            // Size the box to fit what they ride.
            double across = along != null ? along.boundingBox().size().length()
                + 2.0 * along.logicalPose().position().distance(at) : 0.0;
            Object box = Orbits.CLAIM.invoke(data, Math.max(MIN_BOX_SIZE, (int) (across / 8.0 + 2.0)));
            // The new box starts a fixed distance out along the push, in the old box's frame.
            Object was = Courses.POSITION.invoke(from);
            Vec3 out = push.lengthSqr() > 0 ? push.normalize() : Vec3.ZERO;
            // With the box at (1000, 0, 0) in its frame and a push of (0, 2, 0), the new box
            // starts at (1000, 64, 0), moving at the old velocity plus (0, 2, 0). A zero push
            // starts it where the old box is.
            Vec3 there = course.at().add(out.scale(LEAVE_DISTANCE));
            Courses.INIT.invoke(Courses.POSITION.invoke(box), course.universe(), Courses.FRAME.invoke(was),
                Courses.PV_COORDINATES.newInstance(Courses.TIME.invoke(was), vector(there),
                    vector(course.velocity().add(push))));
            Orbits.SYNC.invoke(box);
            Vector3dc centre = (Vector3dc) Orbits.CENTRE.invoke(box);
            Object seamless = Orbits.SEAMLESS_PAYLOAD.newInstance(true);
            before.run();
            if (seamless instanceof CustomPacketPayload payload) {
                if (player.connection != null && player.connection.hasChannel(payload)) {
                    PacketDistributor.sendToPlayer(player, payload);
                }
            }
            Vector3d offset = along != null && !along.isRemoved()
                ? new Vector3d(along.logicalPose().position()).sub(at) : null;
            player.teleportTo(space, centre.x(), centre.y(), centre.z(),
                player.getYRot(), player.getXRot());
            if (offset != null && Orbits.WARP != null) {
                Orbits.WARP.invoke(null, along, space, offset.add(centre.x(), centre.y(), centre.z()));
            }
            // Success is judged by the box the player's column and position now find, which has to
            // be the very one claimed here.
            return box(player) == box;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Carries a player in deep space into a new box just above their home dimension's transition
     * height, over their respawn point.
     *
     * @return whether the player ended up in the new box
     */
    public static boolean returnToHomeOrbit(ServerPlayer player) {
        if (!canSteer() || !deepSpace(player.level())) return false;
        MinecraftServer server = player.server;
        ServerLevel space = player.serverLevel();
        ServerLevel home = server.getLevel(player.getRespawnDimension());
        // A respawn dimension with no way to space falls back to the Overworld. If that has none
        // either, nobody is moved.
        if (home == null || !(ceiling(home) < Double.POSITIVE_INFINITY)) home = server.overworld();
        if (!(ceiling(home) < Double.POSITIVE_INFINITY)) return false;
        // The player's own respawn point in that dimension, or else the world spawn.
        BlockPos spawn = home.dimension() == player.getRespawnDimension()
            && player.getRespawnPosition() != null ? player.getRespawnPosition()
            : home.getSharedSpawnPos();
        try {
            Object data = Orbits.DATA.invoke(null, server);
            Object planet = Orbits.PLANET.invoke(Orbits.UNIVERSE.invoke(data), home.dimension());
            if (planet == null) return false;
            Object box = Orbits.CLAIM.invoke(data, MIN_BOX_SIZE);
            // A block above the transition, at rest over the home planet.
            Orbits.INIT.invoke(null, box, new Vector3d(spawn.getX() + 0.5, ceiling(home) + 1.0,
                spawn.getZ() + 0.5), new Vector3d(), planet, home);
            Vector3dc centre = (Vector3dc) Orbits.CENTRE.invoke(box);
            player.teleportTo(space, centre.x(), centre.y(), centre.z(),
                player.getYRot(), player.getXRot());
            return box(player) == box;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static Vec3 vec(Object vector) throws ReflectiveOperationException {
        return new Vec3((Double) Courses.X.invoke(vector), (Double) Courses.Y.invoke(vector),
            (Double) Courses.Z.invoke(vector));
    }

    private static Object vector(Vec3 vec) throws ReflectiveOperationException {
        return Courses.VECTOR.newInstance(vec.x, vec.y, vec.z);
    }

    /**
     * Whether a block entity is Cosmonautics' Sputnik.
     */
    public static boolean sputnik(BlockEntity be) {
        // Matched by registry name, so the Sputnik's class is never needed.
        return LOADED && SPUTNIK.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()));
    }

    /**
     * Takes the given nodes off Cosmonautics' radio network.
     */
    public static void removeFromRadio(MinecraftServer server, Collection<UUID> nodes) {
        // An empty set skips the radio lookup altogether.
        if (!loaded() || nodes.isEmpty()) return;
        Object network = Bridge.call(Bridge.RADIO, null, server);
        if (network == null) return;
        // Each removal stands alone, so one that fails does not stop the rest.
        for (UUID node : nodes) Bridge.call(Bridge.REMOVE_NODE, network, node);
    }

    @Nullable
    private static Object data(Level level) {
        // The method answers an Optional. An empty one and any failure both read as no data.
        return Bridge.call(Bridge.DATA, null, level) instanceof Optional<?> data ? data.orElse(null) : null;
    }

    /**
     * Whether a block entity is one of Cosmonautics' engines, which {@link #feed} keeps burning.
     */
    public static boolean engine(BlockEntity blockEntity) {
        return LOADED && Engines.kind(blockEntity) != null;
    }

    /**
     * Keeps a Cosmonautics engine fuelled.
     *
     * @return whether the engine is burning
     */
    public static boolean feed(BlockEntity blockEntity) {
        Engines.Kind kind = LOADED ? Engines.kind(blockEntity) : null;
        if (kind == null) return false;
        try {
            switch (kind) {
                case ROCKET -> {
                    full((FluidTank) Engines.ROCKET_TANK.get(blockEntity), Fluids.LAVA);
                    return (boolean) Engines.ROCKET_BURNING.get(blockEntity);
                }
                case MOUNT -> {
                    full((FluidTank) Engines.MOUNT_FUEL.get(blockEntity), Fluids.LAVA);
                    full((FluidTank) Engines.MOUNT_OXIDIZER.get(blockEntity), Fluids.WATER);
                    return (boolean) Engines.MOUNT_THRUSTING.get(blockEntity);
                }
                case BOOSTER -> {
                    // A redstone signal or a computer lights a booster, and a lit one stays lit.
                    BlockState state = blockEntity.getBlockState();
                    boolean signal = state.hasProperty(BlockStateProperties.POWERED)
                        && state.getValue(BlockStateProperties.POWERED);
                    // This only ever sets lit and never clears it, so a booster once lit stays lit
                    // here.
                    if (signal || (boolean) Engines.BOOSTER_COMMANDED.get(blockEntity)) {
                        Engines.BOOSTER_LIT.set(blockEntity, true);
                    }
                    if (!(boolean) Engines.BOOSTER_LIT.get(blockEntity)) return false;
                    // A lit booster is kept from running out.
                    Engines.BOOSTER_SPENT.set(blockEntity, false);
                    int fuelTicks = (int) Engines.BOOSTER_FUEL.get(blockEntity);
                    // Fuel is raised to BOOSTER_FUEL_TICKS and never lowered: 50 becomes 200, and
                    // 350 stays 350.
                    Engines.BOOSTER_FUEL.set(blockEntity, Math.max(fuelTicks, Engines.BOOSTER_FUEL_TICKS));
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static void full(FluidTank tank, Fluid fluid) {
        // A tank already full of the right fluid is left alone. Otherwise it is refilled to
        // capacity, and any other fluid in it is thrown away.
        if (tank.getFluidAmount() >= tank.getCapacity() && tank.getFluid().is(fluid)) return;
        tank.setFluid(new FluidStack(fluid, tank.getCapacity()));
    }

    /**
     * The Cosmonautics block entity types that hold tanks of their own.
     */
    public static List<BlockEntityType<?>> tanks() {
        if (!LOADED) return List.of();
        List<BlockEntityType<?>> types = new ArrayList<>();
        // Names that are not registered are skipped, so the list holds only the types that exist.
        for (String name : List.of("rocket_thruster", "vector_thruster", "thruster_mount", "hose_anchor")) {
            BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(ResourceLocation.fromNamespaceAndPath(MOD_ID, name))
                .ifPresent(types::add);
        }
        return types;
    }

    private static final class Engines {
        private static final String BLOCKS = "dev.devce.rocketnautics.content.blocks.";
        /** The fuel, in ticks, a lit booster is kept topped up to. */
        static final int BOOSTER_FUEL_TICKS = 200;

        static final @Nullable Class<?> ROCKET;
        static final @Nullable Class<?> MOUNT;
        static final @Nullable Class<?> BOOSTER;

        static final @Nullable Field ROCKET_TANK;
        static final @Nullable Field ROCKET_BURNING;

        static final @Nullable Field MOUNT_FUEL;
        static final @Nullable Field MOUNT_OXIDIZER;
        static final @Nullable Field MOUNT_THRUSTING;

        static final @Nullable Field BOOSTER_LIT;
        static final @Nullable Field BOOSTER_SPENT;
        static final @Nullable Field BOOSTER_FUEL;

        /** Whether a computer is driving the booster. */
        static final @Nullable Field BOOSTER_COMMANDED;

        static {
            Class<?> rocket = null;
            Class<?> mount = null;
            Class<?> booster = null;
            Field tank = null;
            Field burning = null;
            Field fuel = null;
            Field oxidizer = null;
            Field thrusting = null;
            Field lit = null;
            Field spent = null;
            Field ticks = null;
            Field commanded = null;
            if (LOADED) {
                try {
                    ClassLoader loader = Cosmonautics.class.getClassLoader();
                    rocket = Class.forName(BLOCKS + "RocketThrusterBlockEntity", false, loader);
                    // The rocket and mount fields are public and read with getField. The booster's
                    // are declared fields, opened by open().
                    tank = rocket.getField("fuelTank");
                    burning = rocket.getField("currentlyBurning");
                    mount = Class.forName(BLOCKS + "ThrusterMountBlockEntity", false, loader);
                    fuel = mount.getField("tank1");
                    oxidizer = mount.getField("tank2");
                    thrusting = mount.getField("isThrusting");
                    booster = Class.forName(BLOCKS + "BoosterThrusterBlockEntity", false, loader);
                    lit = open(booster, "ignited");
                    spent = open(booster, "isSpent");
                    ticks = open(booster, "fuelTicks");
                    commanded = open(booster, "computerActive");
                    // The tanks are later cast to FluidTank, so a change of type is caught here
                    // and treated like a missing field.
                    if (!FluidTank.class.isAssignableFrom(tank.getType())
                        || !FluidTank.class.isAssignableFrom(fuel.getType())
                        || !FluidTank.class.isAssignableFrom(oxidizer.getType())) {
                        throw new NoSuchFieldException("engine tanks are not fluid tanks");
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    CreateLanterns.LOGGER.warn(
                        "Create Cosmonautics' engines could not be reached. Hard-light engines will burn"
                            + " nothing", e);
                    // Without every engine, none of them is recognised.
                    booster = null;
                    mount = null;
                    rocket = null;
                }
            }
            ROCKET = rocket;
            MOUNT = mount;
            BOOSTER = booster;
            ROCKET_TANK = tank;
            ROCKET_BURNING = burning;
            MOUNT_FUEL = fuel;
            MOUNT_OXIDIZER = oxidizer;
            MOUNT_THRUSTING = thrusting;
            BOOSTER_LIT = lit;
            BOOSTER_SPENT = spent;
            BOOSTER_FUEL = ticks;
            BOOSTER_COMMANDED = commanded;
        }

        /** The kind of engine this is, for the method to fill its tanks. {@code null} is not one of ours. */
        enum Kind { ROCKET, MOUNT, BOOSTER }

        private static Field open(Class<?> type, String name) throws NoSuchFieldException {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }

        static @Nullable Kind kind(BlockEntity be) {
            // Any failed lookup clears all three classes together. So a non-null ROCKET means
            // MOUNT and BOOSTER were found as well, and they can be tested without a null check.
            if (ROCKET == null) return null;
            if (ROCKET.isInstance(be)) return Kind.ROCKET;
            if (MOUNT.isInstance(be)) return Kind.MOUNT;
            if (BOOSTER.isInstance(be)) return Kind.BOOSTER;
            return null;
        }
    }

    private static final class Bridge {
        private static final String API = "dev.devce.rocketnautics.";

        /** {@code DeepSpaceHelper.getDataForDimension}: a dimension's planet data, if it has any. */
        static final @Nullable Method DATA;
        /**
         * {@code GlobalSpacePhysicsHandler.calculateGravityFactor}: the share of a world's gravity
         * taken away at a height.
         */
        static final @Nullable Method GRAVITY_FACTOR;
        /**
         * {@code GlobalSpacePhysicsHandler.getFlags}: the flags on a living thing's air. Read by name,
         * so a flag Cosmonautics takes away leaves this alone.
         */
        static final @Nullable Method AIR;

        /**
         * {@code PlanetDimensionData.transitionHeight}: the Y above which things are handed over to
         * deep space.
         */
        static final @Nullable Method TRANSITION_HEIGHT;

        /** {@code PlanetDimensionData.allowedTransfer}: where things may go from this dimension. */
        static final @Nullable Method ALLOWED_TRANSFER;
        /**
         * {@code AllowedTransfer.allowToSpace}: whether this dimension may be left for deep space.
         */
        static final @Nullable Method ALLOW_TO_SPACE;

        /**
         * {@code PlanetDimensionData.applyGravityCorrectionToEntities}: whether entities get the
         * planet's own gravity.
         */
        static final @Nullable Method ENTITY_GRAVITY;

        /** The drag over height Cosmonautics thins the air with - {@link #airDensity} samples it. */
        static final @Nullable Method ENTITY_DRAG;

        /** The planet's atmosphere layers, keyed by height. */
        static final @Nullable Method ATMOSPHERE;

        /** The config's {@code entitySpeedLimit}, in blocks a second. */
        static final @Nullable ModConfigSpec.IntValue SPEED_LIMIT;

        /** The server-wide Sputnik radio network, keyed by node UUID. */
        static final @Nullable Method RADIO;
        static final @Nullable Method REMOVE_NODE;

        /**
         * Whether the planet data could be reached; everything else found here is optional.
         */
        static final boolean BRIDGE_READY;

        @Nullable
        static Object call(@Nullable Method method, @Nullable Object on, Object... args) {
            // An absent member answers null, the same as any other failure.
            if (method == null) return null;
            try {
                // A null target calls a static method. Anything thrown, including by the called
                // method itself, becomes null.
                return method.invoke(on, args);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }

        static {
            Method data = null;
            Method taken = null;
            Method air = null;
            Method height = null;
            Method transfer = null;
            Method toSpace = null;
            Method gravity = null;
            Method drag = null;
            Method radio = null;
            Method removeFromRadio = null;
            Method atmosphere = null;
            ModConfigSpec.IntValue limit = null;
            boolean reached = false;
            if (LOADED) {
                try {
                    ClassLoader loader = Cosmonautics.class.getClassLoader();
                    // Classes are found without being initialised, so the lookup runs none of
                    // Cosmonautics' static code.
                    data = Class.forName(API + "api.orbit.DeepSpaceHelper", false, loader)
                        .getMethod("getDataForDimension", Level.class);
                    Class<?> physics = Class.forName(API + "content.physics.GlobalSpacePhysicsHandler",
                        false, loader);
                    taken = physics.getMethod("calculateGravityFactor", Level.class, double.class);
                    air = physics.getMethod("getFlags", net.minecraft.world.entity.LivingEntity.class);
                    Class<?> planet = Class.forName(API + "content.orbit.universe.PlanetDimensionData",
                        false, loader);
                    height = planet.getMethod("transitionHeight");
                    transfer = planet.getMethod("allowedTransfer");
                    toSpace = transfer.getReturnType().getMethod("allowToSpace");
                    gravity = planet.getMethod("applyGravityCorrectionToEntities");
                    drag = planet.getMethod("entityDragMultiplier");
                    // Set before the atmosphere is looked up, so only the members above decide
                    // whether the bridge is ready.
                    reached = true;
                    // The atmosphere is optional; the rest of the bridge works without it.
                    try {
                        atmosphere = planet.getMethod("atmosphere");
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        CreateLanterns.LOGGER.warn(
                            "Create Cosmonautics' atmospheres could not be read. Machines will use the"
                                + " game's normal air", e);
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    CreateLanterns.LOGGER.warn(
                        "Create Cosmonautics is installed but could not be reached. Rings will not know"
                            + " about its space", e);
                }
                // Read from Cosmonautics' own server config.
                try {
                    // Initialised on purpose, unlike the other lookups, because its SERVER field
                    // is read straight away.
                    Class<?> config = Class.forName(API + "RocketConfig", true,
                        Cosmonautics.class.getClassLoader());
                    Object server = config.getField("SERVER").get(null);
                    // Only an integer setting is kept. Anything else leaves no limit to read.
                    if (server.getClass().getField("entitySpeedLimit").get(server) instanceof ModConfigSpec.IntValue value)
                        limit = value;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    CreateLanterns.LOGGER.warn(
                        "Create Cosmonautics' speed limit could not be read. Using its default", e);
                }
                // Not needed by the rest of the bridge, so an absent or renamed radio only takes the Sputnik's
                // cleanup with it.
                try {
                    Class<?> network = Class.forName(API + "api.radio.RadioNetworkManager", false,
                        Cosmonautics.class.getClassLoader());
                    radio = network.getMethod("getInstance", net.minecraft.server.MinecraftServer.class);
                    removeFromRadio = network.getMethod("removeNode", java.util.UUID.class);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    CreateLanterns.LOGGER.warn(
                        "Create Cosmonautics' radio network could not be reached. A hard-light Sputnik's"
                            + " radio will not be taken off it", e);
                }
            }
            RADIO = radio;
            REMOVE_NODE = removeFromRadio;
            DATA = data;
            GRAVITY_FACTOR = taken;
            AIR = air;
            TRANSITION_HEIGHT = height;
            ALLOWED_TRANSFER = transfer;
            ALLOW_TO_SPACE = toSpace;
            ENTITY_GRAVITY = gravity;
            ENTITY_DRAG = drag;
            ATMOSPHERE = atmosphere;
            SPEED_LIMIT = limit;
            BRIDGE_READY = reached;
        }
    }

    private static final class Orbits {
        private static final String API = "dev.devce.rocketnautics.";
        /** {@code DeepSpaceInstance.collectOnlinePlayers}: the online players aboard a box. */
        static final @Nullable Method ABOARD;
        static final @Nullable Method DATA;
        static final @Nullable Method UNIVERSE;
        static final @Nullable Method CLAIM;
        static final @Nullable Method AT;
        /** {@code DeepSpaceData.getBoxForPosition}: the shape of the box around a position. */
        static final @Nullable Method BOX;
        static final @Nullable Method PLANET;
        /** {@code SpaceTransitionHandler.initInstance}: starts a box's orbit from a position and velocity over a planet. */
        static final @Nullable Method INIT;
        /** The centre of a box. */
        static final @Nullable Method CENTRE;
        /** A box's bounds. */
        static final @Nullable Method BOUNDS;
        /** {@code DeepSpaceInstance.applyVelocity}: adds a player's push to a box's orbit. */
        static final @Nullable Method APPLY;
        static final @Nullable Method SYNC;
        /** The payload sent to a player before they are moved into deep space. */
        static final @Nullable Constructor<?> SEAMLESS_PAYLOAD;
        /** {@code SubLevelWarper.WarpSubLevel}: carries a sub-level into another level. */
        static final @Nullable Method WARP;
        static final boolean BRIDGE_READY;

        static {
            Method data = null;
            Method universe = null;
            Method claim = null;
            Method at = null;
            Method box = null;
            Method planet = null;
            Method init = null;
            Method centre = null;
            Method bounds = null;
            Method apply = null;
            Method sync = null;
            Constructor<?> seamlessPayload = null;
            Method warp = null;
            Method aboard = null;
            boolean reached = false;
            if (LOADED) {
                try {
                    ClassLoader loader = Cosmonautics.class.getClassLoader();
                    Class<?> space = Class.forName(API + "content.orbit.DeepSpaceData", false, loader);
                    Class<?> instance = Class.forName(API + "content.orbit.DeepSpaceInstance", false, loader);
                    Class<?> world = Class.forName(API + "content.orbit.universe.UniverseDefinition",
                        false, loader);
                    Class<?> cube = Class.forName(API + "content.orbit.universe.CubePlanet", false, loader);
                    data = space.getMethod("getInstance", net.minecraft.server.MinecraftServer.class);
                    universe = space.getMethod("getUniverse");
                    claim = space.getMethod("claimNewInstance", int.class);
                    at = space.getMethod("getInstanceForPos", int.class, int.class);
                    box = space.getMethod("getBoxForPosition", Vec3.class);
                    planet = world.getMethod("getPlanetByDimension", net.minecraft.resources.ResourceKey.class);
                    // Not public, so it is opened.
                    init = Class.forName(API + "content.physics.SpaceTransitionHandler", false, loader)
                        .getDeclaredMethod("initInstance", instance, Vector3dc.class, Vector3dc.class,
                            cube, Level.class);
                    // initInstance is not public, so it is opened. A refusal lands in the catch
                    // like any missing member.
                    init.setAccessible(true);
                    centre = instance.getMethod("getCenter");
                    bounds = instance.getMethod("boundingBox");
                    apply = instance.getMethod("applyVelocity", UUID.class, Vector3dc.class, double.class);
                    sync = instance.getMethod("forceClientSync");
                    seamlessPayload = Class.forName(API + "network.SeamlessTransitionPayload", false, loader)
                        .getConstructor(boolean.class);
                    // Set only once every member above was found. The warper and the aboard search
                    // below do not count towards it.
                    reached = true;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    CreateLanterns.LOGGER.warn(
                        "Create Cosmonautics' deep space could not be reached. Rings will not fly anyone out into it",
                        e);
                }
                // Looked up apart: without the warper a player still goes, and only what they ride stays behind.
                try {
                    // The warper lives outside Cosmonautics' package and is looked up on its own.
                    warp = Class.forName("dev.egg.SubLevelWarper", false, Cosmonautics.class.getClassLoader())
                        .getMethod("WarpSubLevel",
                            dev.ryanhcode.sable.sublevel.ServerSubLevel.class, Level.class, Vector3d.class);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    CreateLanterns.LOGGER.warn(
                        "Create Cosmonautics' warper could not be reached. A bearer drops what they hold"
                            + " when the ring flies them out", e);
                }
                // Looked up apart as well, so its absence only takes the search for who is aboard with it.
                try {
                    aboard = Class.forName(API + "content.orbit.DeepSpaceInstance", false,
                        Cosmonautics.class.getClassLoader())
                        .getMethod("collectOnlinePlayers", net.minecraft.server.MinecraftServer.class,
                            java.util.function.Consumer.class);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    CreateLanterns.LOGGER.warn(
                        "Create Cosmonautics' ships could not be searched for who is aboard. Ships"
                            + " from space come down near 0, 0", e);
                }
            }
            DATA = data;
            UNIVERSE = universe;
            CLAIM = claim;
            AT = at;
            BOX = box;
            PLANET = planet;
            INIT = init;
            CENTRE = centre;
            BOUNDS = bounds;
            APPLY = apply;
            SYNC = sync;
            SEAMLESS_PAYLOAD = seamlessPayload;
            WARP = warp;
            ABOARD = aboard;
            BRIDGE_READY = reached;
        }
    }

    /**
     * The members of Cosmonautics' orbits, for reading and changing a box's course.
     */
    private static final class Courses {
        private static final String API = "dev.devce.rocketnautics.";
        private static final String SHADED = API + "shaded.";

        static final @Nullable Method POSITION;
        /** {@code DeepSpaceInstance.isCorrupted}. */
        static final @Nullable Method CORRUPTED;
        static final @Nullable Method FRAME;
        static final @Nullable Method TIME;
        static final @Nullable Method CURRENT;
        static final @Nullable Method ORBIT;
        static final @Nullable Method TIMESCALE;
        static final @Nullable Method INIT;
        static final @Nullable Method COPY;
        static final @Nullable Method COPY_TO;
        static final @Nullable Method PROPAGATE;
        static final @Nullable Method FRAME_NAME;
        static final @Nullable Method MU;
        static final @Nullable Method PV_POSITION;
        static final @Nullable Method PV_VELOCITY;
        static final @Nullable Constructor<?> VECTOR;
        static final @Nullable Constructor<?> PV_COORDINATES;
        static final @Nullable Method X;
        static final @Nullable Method Y;
        static final @Nullable Method Z;
        static final @Nullable Method PLANETS;
        static final @Nullable Method TREE;
        static final @Nullable Method TREE_NAME;
        static final @Nullable Method RADIUS;
        static final @Nullable Method POSITION_IN;
        static final @Nullable Method ROTATION_AT;
        static final @Nullable Method TURN;
        /** The inverse rotation, into the planet's own turned frame. */
        static final @Nullable Method UNTURN;
        static final @Nullable Method LINKED;
        /** {@code AllowedTransfer.allowToDimension}: whether things may go through to the planet's dimension. */
        static final @Nullable Method TO_WORLD;
        /** The planet's extras, where its star flag is kept. */
        static final @Nullable Method EXTRAS;
        static final @Nullable Method STAR;
        static final @Nullable Method TURNING;
        static final @Nullable Method RATE;
        static final @Nullable Method TICKS;
        /** {@code DeepSpaceHelper.isSphereShape}. */
        static final @Nullable Method SPHERE;
        static final boolean BRIDGE_READY;

        static {
            Method position = null;
            Method corrupted = null;
            Method frame = null;
            Method time = null;
            Method current = null;
            Method orbit = null;
            Method timescale = null;
            Method init = null;
            Method copy = null;
            Method copyTo = null;
            Method propagate = null;
            Method frameName = null;
            Method mu = null;
            Method pvPosition = null;
            Method pvVelocity = null;
            Method x = null;
            Method y = null;
            Method z = null;
            Method planets = null;
            Method tree = null;
            Method treeName = null;
            Method radius = null;
            Method positionIn = null;
            Method rotationAt = null;
            Method turn = null;
            Method unturn = null;
            Method linked = null;
            Method toWorld = null;
            Method extras = null;
            Method star = null;
            Method turning = null;
            Method rate = null;
            Method ticks = null;
            Method sphere = null;
            Constructor<?> vector = null;
            Constructor<?> stamped = null;
            boolean reached = false;
            if (LOADED) {
                try {
                    ClassLoader loader = Cosmonautics.class.getClassLoader();
                    Class<?> instance = Class.forName(API + "content.orbit.DeepSpaceInstance", false, loader);
                    Class<?> place = Class.forName(API + "content.orbit.universe.DeepSpacePosition", false,
                        loader);
                    Class<?> universe = Class.forName(
                        API + "content.orbit.universe.UniverseDefinition", false, loader);
                    Class<?> planet = Class.forName(API + "content.orbit.universe.CubePlanet", false, loader);
                    Class<?> orekitFrame = Class.forName(SHADED + "orekit.frames.Frame", false, loader);
                    Class<?> date = Class.forName(SHADED + "orekit.time.AbsoluteDate", false, loader);
                    Class<?> coords = Class.forName(SHADED + "orekit.utils.TimeStampedPVCoordinates", false,
                        loader);
                    Class<?> vector3 = Class.forName(
                        SHADED + "hipparchus.geometry.euclidean.threed.Vector3D", false, loader);
                    Class<?> rotation = Class.forName(
                        SHADED + "hipparchus.geometry.euclidean.threed.Rotation", false, loader);
                    position = instance.getMethod("getPosition");
                    corrupted = instance.getMethod("isCorrupted");
                    frame = place.getMethod("getFrame");
                    time = place.getMethod("getLocalUniverseTime");
                    current = place.getMethod("getCurrentPVCoords");
                    orbit = place.getMethod("getOrbit");
                    timescale = place.getMethod("getTimescale");
                    init = place.getMethod("init", universe, orekitFrame, coords);
                    copy = place.getMethod("copy");
                    copyTo = place.getMethod("copyTo", place);
                    propagate = place.getMethod("propagate", universe);
                    frameName = orekitFrame.getMethod("getName");
                    mu = orbit.getReturnType().getMethod("getMu");
                    pvPosition = coords.getMethod("getPosition");
                    pvVelocity = coords.getMethod("getVelocity");
                    vector = vector3.getConstructor(double.class, double.class, double.class);
                    stamped = coords.getConstructor(date, vector3, vector3);
                    x = vector3.getMethod("getX");
                    y = vector3.getMethod("getY");
                    z = vector3.getMethod("getZ");
                    planets = universe.getMethod("getPlanets");
                    tree = planet.getMethod("frame");
                    treeName = tree.getReturnType().getMethod("getName");
                    radius = planet.getMethod("radius");
                    positionIn = planet.getMethod("posInMyFrame", date, vector3, orekitFrame);
                    rotationAt = planet.getMethod("getRotationAtTime", date);
                    turn = rotation.getMethod("applyTo", vector3);
                    unturn = rotation.getMethod("applyInverseTo", vector3);
                    linked = planet.getMethod("linkedDimension");
                    toWorld = Class.forName(API + "api.orbit.AllowedTransfer", false, loader)
                        .getMethod("allowToDimension");
                    extras = planet.getMethod("extras");
                    star = extras.getReturnType().getMethod("star");
                    turning = planet.getMethod("rotationDescription");
                    rate = turning.getReturnType().getMethod("getRotationRate");
                    ticks = Class.forName(API + "content.orbit.DeepSpaceData", false, loader)
                        .getMethod("getUniverseTicks");
                    sphere = Class.forName(API + "api.orbit.DeepSpaceHelper", false, loader)
                        .getMethod("isSphereShape");
                    // The course members alone are not enough. course() reads a linked dimension's
                    // transfer rule and height through Bridge, so both of those have to be there
                    // too. Reading them here runs Bridge's own lookup first if it has not run yet.
                    reached = Bridge.ALLOWED_TRANSFER != null && Bridge.TRANSITION_HEIGHT != null;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    CreateLanterns.LOGGER.warn(
                        "Create Cosmonautics' orbits could not be reached. Rings only fly around one box"
                            + " of its deep space, not between them", e);
                }
            }
            POSITION = position;
            CORRUPTED = corrupted;
            FRAME = frame;
            TIME = time;
            CURRENT = current;
            ORBIT = orbit;
            TIMESCALE = timescale;
            INIT = init;
            COPY = copy;
            COPY_TO = copyTo;
            PROPAGATE = propagate;
            FRAME_NAME = frameName;
            MU = mu;
            PV_POSITION = pvPosition;
            PV_VELOCITY = pvVelocity;
            VECTOR = vector;
            PV_COORDINATES = stamped;
            X = x;
            Y = y;
            Z = z;
            PLANETS = planets;
            TREE = tree;
            TREE_NAME = treeName;
            RADIUS = radius;
            POSITION_IN = positionIn;
            ROTATION_AT = rotationAt;
            TURN = turn;
            UNTURN = unturn;
            LINKED = linked;
            TO_WORLD = toWorld;
            EXTRAS = extras;
            STAR = star;
            TURNING = turning;
            RATE = rate;
            TICKS = ticks;
            SPHERE = sphere;
            BRIDGE_READY = reached;
        }
    }
}
