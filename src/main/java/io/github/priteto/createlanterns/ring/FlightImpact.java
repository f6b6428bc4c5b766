package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Ring flight crashes: a reported impact is checked against what the server saw, the shield and the body are billed,
 * and a hard enough hit sets off a blast and queues a crater that is dug a bounded amount of work per tick.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class FlightImpact
{
    /** Slowest reported impact that counts as a crash, in blocks per tick. */
    public static final double MIN_CRASH_SPEED = FlightLimits.MIN_CRASH_SPEED;

    /** How much shallower a crater reaches below its centre than above or beside it. */
    public static final double DEPTH = 0.55;

    /** Ticks that must pass between two crashes of one player. */
    public static final int CRASH_COOLDOWN = 10;

    public static final int SPEED_DECAY_TICKS = 10;

    /** Per player: last seen position, seen speed and the tick they belong to, as {@code {x, y, z, speed, tick}}. */
    private static final Map<UUID, double[]> SEEN = new HashMap<>();
    /** Tick of each player's last crash. */
    private static final Map<UUID, Long> LAST_CRASH_TIMES = new HashMap<>();
    /** Craters still being dug. */
    private static final List<Crater> CRATERS = new ArrayList<>();
    /** Fraction of the seen speed kept from one tick to the next. */
    private static final double SPEED_DECAY_PER_TICK = 0.9;

    private FlightImpact() {}

    /**
     * Records where the player is, once per tick, and keeps a seen speed that falls by {@link #SPEED_DECAY_PER_TICK}
     * a tick unless the player is seen moving faster.
     *
     * <p>A first sight, or one after a missed tick, starts over at speed 0. A move of more than 150 blocks in one tick
     * is taken as a teleport and counts as speed 0.</p>
     */
    static void observe(final ServerPlayer player)
    {
        final long now = player.server.getTickCount();
        final double[] seen = SEEN.get(player.getUUID());

        // A gap of more than one tick, or a tick count that went backwards, starts over. A second
        // call in the same tick changes nothing.
        if (seen == null || now - (long) seen[4] > 1 || now < (long) seen[4])
            SEEN.put(player.getUUID(),
                new double[] {player.getX(), player.getY(), player.getZ(), 0.0D, now});
        else if (now > (long) seen[4])
        {
            final double moved = Math.sqrt(
                Mth.square(player.getX() - seen[0])
                    + Mth.square(player.getY() - seen[1]) + Mth.square(player.getZ() - seen[2]));
            // The seen speed is the larger of the decayed old speed and this tick's move. At 10
            // blocks per tick followed by a stop, it reads 9, then 8.1. A teleport counts as no
            // movement but does not wipe the speed already seen.
            seen[3] = Math.max(seen[3] * SPEED_DECAY_PER_TICK, moved > 150.0D ? 0.0D : moved);
            seen[0] = player.getX();
            seen[1] = player.getY();
            seen[2] = player.getZ();
            seen[4] = now;
        }
    }

    /** The seen speed in blocks per tick; 0 if the player was not seen this tick or the last. */
    public static double seenSpeed(final ServerPlayer player)
    {
        final double[] seen = SEEN.get(player.getUUID());

        // A sighting counts for its own tick and the next, the same gap across which observe
        // carries the speed.
        return seen != null && player.server.getTickCount() - (long) seen[4] <= 1 ? seen[3] : 0.0D;
    }

    /**
     * A crash reported by the bearer: {@code speed} blocks per tick along {@code direction}.
     *
     * <p>Only a flying, living bearer of a worn ring can crash. The speed is believed only up to a little more than the
     * server saw, and only if a solid block lies ahead within reach.</p>
     */
    public static void report(final ServerPlayer player, final double speed, final Vec3 direction)
    {
        final RingState state = RingService.worn(player);
        if (state == null || !state.flying() || !player.isAlive() || !Double.isFinite(speed)
            || !Double.isFinite(direction.x) || !Double.isFinite(direction.y) || !Double.isFinite(direction.z))
            return;
        // Together with the check below, a seen speed of 20 lets reports up to 26 through. A
        // player with no seen speed can only report exactly MIN_CRASH_SPEED.
        if (speed < MIN_CRASH_SPEED || direction.lengthSqr() < 1e-6D) return;

        // No faster than the server saw, plus some slack.
        if (speed > seenSpeed(player) * 1.25D + 1.0D)
            return;

        final long now = player.server.getTickCount();
        final Long last = LAST_CRASH_TIMES.get(player.getUUID());
        // The cooldown is not applied when the tick count is behind the last crash, so a rewound
        // counter cannot lock a player out.
        if (last != null && now - last < CRASH_COOLDOWN && now >= last) return;

        // Normalised so that the reach given to struck is in blocks. The search covers one tick at
        // the capped speed plus two blocks.
        final Vec3 dir = direction.normalize();

        // Capped at one block per tick over the top speed.
        final double at = Math.min(speed, 51.0D);

        // No solid block ahead: no crash.
        final Vec3 struck = struck(player, dir, at + 2.0D);
        if (struck == null) return;

        // The cooldown starts only once a block is found, so reports that hit nothing can be
        // repeated freely.
        LAST_CRASH_TIMES.put(player.getUUID(), now);
        crash(player, state, at, dir, struck);
    }

    /**
     * Centre of the first loaded block with a collision shape that the bearer's box meets when moved along {@code dir}
     * up to {@code reach} blocks, sampled every half block; null if there is none.
     */
    private static Vec3 struck(final ServerPlayer player, final Vec3 dir, final double reach)
    {
        final ServerLevel level = player.serverLevel();
        // Shrunk slightly so that a side lying exactly on a block boundary does not pick up the
        // block beyond it.
        final AABB box = player.getBoundingBox().deflate(0.05D);
        final double step = 0.5D;

        for (double d = 0.0D; d <= reach; d += step)
        {
            // Each sample lies 0.15 blocks past d, so the first already looks a little ahead and
            // the last lies just past reach.
            final AABB at = box.move(dir.scale(d + step * 0.3D));
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

            for (int x = Mth.floor(at.minX); x <= Mth.floor(at.maxX); x++)
                for (int y = Mth.floor(at.minY); y <= Mth.floor(at.maxY); y++)
                    for (int z = Mth.floor(at.minZ); z <= Mth.floor(at.maxZ); z++)
                    {
                        pos.set(x, y, z);
                        // Unloaded positions are passed over, so a crash needs the struck block's
                        // chunk loaded.
                        if (!level.isLoaded(pos)) continue;
                        final BlockState block = level.getBlockState(pos);
                        // Only blocks with a collision shape count; blocks that can be walked
                        // through do not stop a crash.
                        if (!block.getCollisionShape(level, pos).isEmpty())
                            return Vec3.atCenterOf(pos);
                    }
        }

        return null;
    }

    /**
     * The crash itself: the ring pays for the shield out of its energy and the body takes the share it could not pay.
     * A slow, steep hit is a landing and makes no show; any other hit explodes if it is big enough and explosions are on,
     * else it only makes an impact sound.
     */
    static void crash(final ServerPlayer player, final RingState state, final double speed,
                      final Vec3 dir, final Vec3 struck)
    {
        final ServerLevel level = player.serverLevel();

        final Spectrum band = LightPowers.lightOf(player);
        final float strikes = GLConfig.SERVER.flight().crashDamage();

        final float harm = FlightLimits.harm(speed) * strikes;

        // Shield cost, scaled by the bearer's willpower; the paid share shields that much of the harm.
        final float cost = FlightLimits.crashCost(speed)
            * Willpower.efficiency(RingService.profile(player).willpower()) * strikes;
        // Negative energy pays nothing. For example, a cost of 40 with 10 energy pays 10 and
        // shields a quarter, so the body takes three quarters of the harm. A zero cost shields
        // fully without dividing by zero.
        final float paid = Math.min(cost, Math.max(0.0F, state.energy()));
        state.addEnergy(-paid);
        final float shielded = cost <= 0.0F ? 1.0F : paid / cost;

        final Vec3 chest = player.position().add(0.0D, player.getBbHeight() * 0.55D, 0.0D);
        final double radius = FlightLimits.craterRadius(speed);

        // Coming down steeply below hero landing speed is a landing, not a crash.
        final boolean landing = dir.y <= -0.6D && speed < FlightLimits.HERO_LANDING_SPEED;

        HeroLandings.crashed(player);

        // A landing (dir.y at or below -0.6, that is, at least about 37 degrees below level) shows
        // no shield strike. The strike glows from 0.8 when nothing was shielded to 1.6 when all
        // was.
        if (!landing)
            LightFx.send(level, LightFx.Kind.SHIELD_STRUCK, chest, chest.add(dir), band,
                0.8F + 0.8F * shielded);

        final float hurt = harm * (1.0F - shielded);
        // Leftovers below 0.01 are not dealt, so a fully paid shield never hurts.
        if (hurt > 0.01F) player.hurt(GLDamageTypes.crash(level), hurt);

        // Reset so the crash is not billed again as fall damage.
        player.fallDistance = 0.0F;

        // Landings, zero radius and disabled explosions end here with no blast or crater. Only a
        // non-landing plays the impact sound.
        if (landing || radius <= 0.0 || !GLConfig.SERVER.flight().crashExplosions())
        {
            if (!landing)
                RingGrip.sound(level, new Vector3d(struck.x, struck.y, struck.z),
                    GLSounds.GRIP_IMPACT.get(), 0.9F, 0.7F);
            return;
        }

        // Below the configured crater speed the crater size is 0, so the blast goes off without
        // digging.
        final double craterSize = speed >= GLConfig.SERVER.flight().craterSpeed()
            ? GLConfig.SERVER.flight().craterSize() : 0.0;
        final Blast blast = Blast.of(speed, strikes, craterSize, GLConfig.SERVER.flight().explosionSize());
        // Permission is asked once, for the struck block and the bearer. The rest of the crater is
        // dug without asking block by block.
        final boolean dig = canDigThrough(level, blast.crater())
            && mayDig(level, player, BlockPos.containing(struck));
        explode(level, player, struck, dir, blast, band.hardLight(), band.dark(),
            GLDamageTypes.impactBlast(level, player), dig);
    }

    /**
     * The size of one impact blast, all derived from {@link FlightLimits#craterRadius(double)}.
     *
     * @param radius crater radius for the impact speed
     * @param scale size of the light dome
     * @param visibleRange how far away the dome is drawn
     * @param reach how far entities are hurt and pushed
     * @param strength speed that {@link #harm()} is worked out from
     * @param volume sound volume
     * @param pitch sound pitch; bigger blasts sound deeper
     * @param crater radius of the crater to dig; {@code 0} digs none
     */
    public record Blast(double radius, float scale, double visibleRange, double reach,
        double strength, float volume, float pitch, double crater)
    {
        /** A blast of normal size. */
        public static Blast of(final double speed, final float strikes, final double craterSize)
        {
            // Size 1 leaves reach, look and sound unscaled.
            return of(speed, strikes, craterSize, 1.0);
        }

        /** A blast whose reach, look and sound are scaled by {@code size}; the crater is not. */
        public static Blast of(final double speed, final float strikes, final double craterSize, final double size)
        {
            final double radius = FlightLimits.craterRadius(speed);
            // A non-finite size counts as 1 and a negative one as 0. At speed 25 and size 1, the
            // radius is about 38.6, giving a dome of 77.2, a visible range of about 232, a reach
            // of about 50.3, a volume of about 7.9 and a pitch of about 0.98.
            final double scaled = radius * (Double.isFinite(size) ? Math.max(0.0D, size) : 1.0D);
            // strength is speed times strikes, so harm() gives 2 × speed × strikes.
            return new Blast(radius, (float) Math.max(4.0D, scaled * 2.0D), Math.max(96.0D, scaled * 6.0D),
                scaled * 1.25D + 2.0D, speed * strikes,
                (float) Math.min(16.0D, 1.5D + scaled / 6.0D), (float) Mth.clamp(1.3D - scaled / 120.0D, 0.7D, 1.3D),// big -> deep
                radius * Math.max(0.0D, craterSize));
        }

        /** Harm at the centre of the blast. */
        public float harm()
        {
            return FlightLimits.harm(strength);
        }
    }

    /**
     * One blast: the sound, the light dome, harm to entities nearby if {@code harm} is given, and a crater if digging
     * is allowed. Without a {@code bearer} the crater is dug by a fake player.
     */
    public static void explode(final ServerLevel level, final @Nullable ServerPlayer bearer,
        final Vec3 struck, final Vec3 dir,
        final Blast blast, final int rgb, final boolean dark,
        final @Nullable DamageSource harm, final boolean mayDig)
    {
        level.playSound(null, struck.x, struck.y, struck.z, GLSounds.SHIP_IMPACT.get(),
            SoundSource.PLAYERS, blast.volume(), blast.pitch());
        LightFx.send(level, LightFx.Kind.SHIP_IMPACT, struck, dir, rgb, blast.scale(),
            dark, blast.visibleRange());
        if (harm != null) blast(level, bearer, struck, blast, harm);
        // explode is public, so the world, the config and the radius are checked here as well as
        // by callers.
        if (canDigThrough(level, blast.crater()) && mayDig)
        {
            // The fake player is a ServerPlayer, so the cast holds. It stands in for the bearer in
            // the crater's spawn protection checks.
            final Player player = bearer != null ? bearer : FakePlayerFactory.getMinecraft(level);
            // A fresh seed from the level's random gives each crater its own rough edge.
            CRATERS.add(new Crater(level, (ServerPlayer) player, struck, dir, blast.crater(),
                level.getRandom().nextLong()));
        }
    }

    /** Whether the config and the world allow a crater of this radius to break blocks. */
    private static boolean canDigThrough(final ServerLevel level, final double radius)
    {
        return radius > 0.0 && GLConfig.SERVER.flightCraters()
            && GLConfig.SERVER.world().mayChangeBlocks(level);
    }

    /** Whether the player may break the block at {@code pos}: the game mode's restrictions and the break event. */
    private static boolean mayDig(final ServerLevel level, final ServerPlayer player,
        final BlockPos pos)
    {
        // A game-mode restriction or a cancelled break event forbids the whole crater.
        if (player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer()))
            return false;
        final BlockEvent.BreakEvent asked = new BlockEvent.BreakEvent(level, pos,
            level.getBlockState(pos), player);
        return !NeoForge.EVENT_BUS.post(asked).isCanceled();
    }

    /**
     * Hurts and pushes the entities in reach, less the farther they are. Players are only hit with PvP flight on, and
     * hanging entities and armour stands only when the blast may break blocks.
     */
    private static void blast(final ServerLevel level, final @Nullable ServerPlayer bearer,
        final Vec3 at, final Blast blast, final DamageSource harm)
    {
        final double reach = blast.reach();
        final double speed = blast.strength();
        final boolean breaks = canDigThrough(level, blast.crater());
        final boolean players = GLConfig.SERVER.world().pvpFlight();
        // The bearer, if any, is left out of the search and is never hurt or pushed by its own
        // blast.
        for (final Entity entity : level.getEntities(bearer,
            new AABB(at, at).inflate(reach)))
        {
            if (!breaks && (entity instanceof HangingEntity || entity instanceof ArmorStand))
                continue;
            if (!players && entity instanceof Player) continue;
            final Vec3 off = entity.position().subtract(at);
            final double distance = off.length();
            // The search box is a cube; this trims its corners to a sphere.
            if (distance > reach) continue;
            // Harm falls with the square of closeness: at half reach an entity takes a quarter of
            // the centre harm, while the push falls linearly to half.
            final double strength = 1.0 - distance / reach;
            // Entities that handle their own knockback are hurt but not pushed.
            final boolean steady = Knockback.handlesKnockback(entity);
            if (entity instanceof LivingEntity living && living.isAlive())
                Knockback.hurt(living, harm, (float) (FlightLimits.harm(speed) * strength * strength), at);
            if (steady) continue;
            // An entity at the very centre is pushed straight up.
            final Vec3 out = distance < 0.001 ? new Vec3(0.0, 1.0, 0.0) : off.normalize();
            // At strength 25 the push is 0.4 + 2 = 2.4 at the centre, and the cap of 4 is reached
            // from 45.
            final double push = Math.min(4.0, 0.4 + speed * 0.08) * strength;
            entity.push(out.x * push, 0.3 * strength + out.y * push * 0.5, out.z * push);
            // Marks the new velocity to be sent to clients.
            entity.hurtMarked = true;
        }
    }

    /** Update depth for the shape updates sent to a removed block's neighbours. */
    private static final int UPDATE_DEPTH = 511;

    /** Flags for clearing a crater block: sent to clients, no neighbour shape updates, no drops. */
    private static final int CLEAR_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE
        | Block.UPDATE_SUPPRESS_DROPS;

    /**
     * A crater being dug column by column, nearest the centre first, a budget of work per tick.
     *
     * <p>Only loaded chunks inside the world border and outside spawn protection are dug. Unbreakable blocks stay,
     * and the block under each dug column may be scorched.</p>
     */
    static final class Crater
    {
        final ServerLevel level;
        final ServerPlayer bearer;
        final Vec3 centre;
        final double radius;
        final long seed;
        final boolean useLocalRock;
        /** Column offsets as {@code dx << 32 | dz & 0xFFFFFFFFL}, nearest first. */
        final long[] columns;
        int next;

        Crater(final ServerLevel level, final ServerPlayer bearer, final Vec3 struck, final Vec3 dir,
            final double radius, final long seed)
        {
            this.level = level;
            this.bearer = bearer;
            // The centre sits 0.3 radius further along the flight, so the crater is driven into
            // what was struck.
            centre = struck.add(dir.scale(radius * 0.3D));
            this.radius = radius;
            this.seed = seed;
            // Other worlds scorch the floor with their own rock.
            useLocalRock = Cosmonautics.isOtherWorld(level);

            // The noise in edge keeps the radius between 0.88 and 1.12 times its base, so columns
            // are listed out to 1.15 times it. A radius of 10 lists every column within 12 blocks.
            final int r = (int) Math.ceil(radius * 1.15D);
            final List<long[]> list = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                {
                    // long keeps squared distances from overflowing for large radii.
                    final long d2 = (long) dx * dx + (long) dz * dz;
                    if (d2 <= (long) r * r)
                        list.add(new long[] {d2, dx, dz});
                }
            // Nearest first, so a crater is dug from the middle outwards. The sort is stable, so
            // ties keep scan order.
            list.sort((a, b) -> Long.compare(a[0], b[0]));
            columns = new long[list.size()];
            for (int i = 0; i < columns.length; i++)
                columns[i] = (list.get(i)[1] << 32) | (list.get(i)[2] & 0xFFFFFFFFL);
        }

        /** The crater's radius in the given unit direction, roughened by seeded noise. */
        double edge(final double nx, final double ny, final double nz)
        {
            final double n = Math.sin(nx * 5.1D
                    + this.seed % 7) * Math.cos(nz * 4.3D + ny * 3.7D)
                + 0.5D
                    * Math.sin((nx + nz) * 9.7D + (this.seed >> 3) % 5);
            // n lies between -1.5 and 1.5, so the edge stays within 0.88 to 1.12 of the radius.
            // The seed only shifts the noise's phase, so the same seed gives the same shape.
            return this.radius * (1.0D + 0.08D * n);
        }

        /**
         * Digs columns until the work done reaches {@code budget}: one per block broken and one per eight blocks looked at.
         * Returns the work done, or {@code -1} once every column is done.
         */
        int dig(final int budget)
        {
            int gone = 0;
            int looked = 0;
            final RandomSource random = level.getRandom();
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            final int top = level.getMaxBuildHeight() - 1;
            final int bottom = level.getMinBuildHeight();
            final int reachUp = (int) Math.ceil(radius * 1.1D);
            final int reachDown = (int) Math.ceil(radius * DEPTH * 1.1D);
            // A column is begun whenever the work is below budget and is always finished, so one
            // call can go past the budget by up to a whole column.
            while (next < columns.length && gone + looked / 8 < budget)
            {
                final int dx = (int) (columns[next] >> 32);
                final int dz = (int) columns[next];
                // The column counts as done before any check, so a column skipped for an unloaded
                // chunk, the world border or spawn protection is never tried again.
                next++;
                final int x = Mth.floor(centre.x) + dx;
                final int z = Mth.floor(centre.z) + dz;
                if (!level.hasChunk(x >> 4, z >> 4)) continue; // does not force a chunk
                if (!level.getWorldBorder().isWithinBounds(x, z)) continue;
                // Spawn protection is checked once per column, at the centre's height clamped into
                // the build range.
                if (level.getServer().isUnderSpawnProtection(level,
                    pos.set(x, Mth.clamp(Mth.floor(centre.y), bottom, top), z), bearer)) continue;
                // Lowest air or cleared block of the column.
                int floor = Integer.MIN_VALUE;
                // Scanned top down, so the last air or cleared block seen is the lowest.
                // Unbreakable blocks leave floor unchanged.
                for (int y = Math.min(top, Mth.floor(centre.y) + reachUp);
                    y >= Math.max(bottom, Mth.floor(centre.y) - reachDown); y--)
                {
                    looked++;
                    if (within(x, y, z))
                    {
                        pos.set(x, y, z);
                        final BlockState state = level.getBlockState(pos);
                        if (state.isAir())
                            floor = y;
                        else if (state.getDestroySpeed(level, pos) < 0.0F) { /* unbreakable: left standing */ }
                        else
                        {
                            // Cleared without neighbour shape updates; shell sends those only to
                            // neighbours that stay.
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), CLEAR_FLAGS);
                            shell(pos);
                            gone++;
                            floor = y;
                        }
                    }
                }
                // A column with no air or cleared block gets no scorch, and neither does one whose
                // floor is at the bottom of the world.
                if (floor == Integer.MIN_VALUE || floor - 1 < bottom) continue;
                pos.set(x, floor - 1, z);
                final BlockState under = level.getBlockState(pos);
                // Half of the eligible floor blocks are scorched. Only solid, breakable blocks
                // without a block entity qualify, and the change goes out with full updates.
                if (!under.isAir() && under.getDestroySpeed(level, pos) >= 0.0F
                    && under.isSolidRender(level, pos)
                    && !under.hasBlockEntity()
                    && random.nextFloat() < 0.5F)
                    level.setBlock(pos, scorch(under, pos, random), Block.UPDATE_ALL);
            }
            // The final call returns -1 instead of its work, so the work of finishing a crater is
            // not charged against the tick's budget.
            return next >= columns.length ? -1 : gone + looked / 8;
        }

        /**
         * The block the crater floor turns into: a random scorched block, or on other worlds mostly a block that the one
         * beneath drops, else basalt.
         */
        BlockState scorch(final BlockState under, final BlockPos pos, final RandomSource random)
        {
            // SCORCHED repeats coarse dirt and blackstone, so each comes up 2 times in 7 and the
            // rest 1 in 7 each.
            if (!useLocalRock)
                return SCORCHED.get(random.nextInt(SCORCHED.size())).defaultBlockState();
            // Two times in three, try the block's own drops first.
            if (random.nextInt(3) > 0)
            {
                final BlockState broken = broken(under, pos);
                if (broken != null) return broken;
            }
            return (random.nextBoolean() ? Blocks.BASALT : Blocks.SMOOTH_BASALT).defaultBlockState();
        }

        /** A plain, solid, breakable block among the given block's drops, or {@code null}. */
        private @Nullable BlockState broken(final BlockState block, final BlockPos pos)
        {
            // Drops are rolled with no block entity and no tool; the first one that is a plain,
            // solid, breakable block wins.
            for (final ItemStack drop : Block.getDrops(block, level, pos, null))
                if (drop.getItem() instanceof BlockItem item)
                {
                    final BlockState state = item.getBlock().defaultBlockState();
                    if (!state.isAir() && !state.hasBlockEntity()
                        && state.isSolidRender(level, pos) && state.getDestroySpeed(level, pos) >= 0.0F)
                        return state;
                }
            return null;
        }

        /** Whether the block lies inside the crater, which reaches only {@link #DEPTH} as far below its centre. */
        boolean within(final int x, final int y, final int z)
        {
            final double ox = x + 0.5D - centre.x;
            final double oy = y + 0.5D - centre.y;
            // Offsets below the centre are stretched by 1 / DEPTH. With radius 10, the crater
            // reaches about 10 blocks up and sideways but only about 5.5 down.
            final double sy = oy < 0.0D ? oy / DEPTH : oy;
            final double oz = z + 0.5D - centre.z;
            final double length = Math.sqrt(ox * ox + sy * sy + oz * oz);
            // At the centre the direction is undefined, so the plain radius is used instead of
            // dividing by a near-zero length.
            return length <= (length < 1e-6D ? radius : edge(ox / length, sy / length, oz / length));
        }

        private static final Direction[] SIDES = Direction.values();

        /**
         * Tells the loaded blocks around a removed one that it is gone, so they can change shape or break. Blocks the
         * crater will take anyway are skipped.
         */
        void shell(final BlockPos at)
        {
            final BlockState air = Blocks.AIR.defaultBlockState();
            for (final Direction side : SIDES)
            {
                final BlockPos beside = at.relative(side);
                if (!level.isLoaded(beside)) continue;
                final BlockState was = level.getBlockState(beside);
                // Air is skipped, and so are neighbours the crater will clear itself (inside and
                // breakable). Unbreakable neighbours inside are still told.
                if (was.isAir() || (within(beside.getX(), beside.getY(), beside.getZ())
                    && was.getDestroySpeed(level, beside) >= 0.0F))
                    continue;
                // The neighbour is notified first, then its shape is updated; updateOrDestroy
                // applies the new shape, or breaks the block when the new shape is air.
                level.neighborChanged(beside, Blocks.AIR, at);
                final BlockState shaped = was.updateShape(side.getOpposite(), air, level,
                    beside, at);
                Block.updateOrDestroy(was, shaped, level, beside, Block.UPDATE_CLIENTS, UPDATE_DEPTH);
            }
        }

        /** Blocks a crater floor may be scorched into; repeats make a block likelier. */
        private static final List<Block> SCORCHED = List.of(
            Blocks.COARSE_DIRT, Blocks.COARSE_DIRT, Blocks.BLACKSTONE, Blocks.BLACKSTONE,
            Blocks.GRAVEL, Blocks.MAGMA_BLOCK, Blocks.BASALT);
    }

    /** Digs the queued craters of this level, sharing the configured per-tick budget. */
    @SubscribeEvent
    static void onLevelTick(final LevelTickEvent.Post event)
    {
        if (CRATERS.isEmpty() || !(event.getLevel() instanceof final ServerLevel level)) return;
        int budget = GLConfig.SERVER.craterBlocksPerTick();
        // Craters are served in queue order, so the oldest crater of this level gets the budget
        // first and later ones may wait several ticks.
        for (final Iterator<Crater> it = CRATERS.iterator(); it.hasNext() && budget > 0;)
        {
            final Crater crater = it.next();
            // Craters of other levels wait for those levels' own tick and cost nothing here.
            if (crater.level != level) continue;
            final int gone = crater.dig(budget);
            if (gone < 0)
                it.remove();
            else
                budget -= Math.max(1, gone);
        }
    }

    /** Whether any crater is still being dug. */
    public static boolean isDigging()
    {
        return !CRATERS.isEmpty();
    }

    /** Drops what is kept about a player. */
    public static void forget(final ServerPlayer player)
    {
        SEEN.remove(player.getUUID());
        LAST_CRASH_TIMES.remove(player.getUUID());
    }

    @SubscribeEvent
    static void onServerStopped(final ServerStoppedEvent event)
    {
        // These collections are static and outlive a server, so they are emptied to drop the
        // levels and players of a stopped one.
        CRATERS.clear();
        SEEN.clear();
        LAST_CRASH_TIMES.clear();
    }
}
