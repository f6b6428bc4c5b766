package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.ship.ShipDesign;
import io.github.priteto.createlanterns.calling.ship.ShipDesigns;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.network.DebrisPayload;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.Knockback;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Ships that come down out of the night sky near players, and what happens when they hit the ground.
 *
 * <p>Once a second at night, each player may draw a crash, with a chance read through
 * {@link GLConfig.SERVER#crashChance()}. The colour is drawn by {@link #pick}; only colours that have been
 * called can come down. The flight itself is a {@link FallingShip}, the wreck is built by {@link Wreck}.
 * {@link #bringDown} is the entry point.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class Crashes {
    /** Closest distance from the player at which a ship comes down. */
    static final int NEAREST = 36;

    /** Farthest distance from the player at which a ship comes down. */
    static final int MAX_CRASH_DISTANCE = 64;

    /** How long a ring waits at a wreck, in ticks: one hour. */
    static final long RING_WAIT_TICKS = 20L * 60L * 60L;

    /** Divides the crash chance for the once-a-second roll at night. */
    private static final float NIGHT_SECONDS = 500;

    /** How far the ground around a site may rise or fall from it. */
    private static final double MAX_GOUGE_DEPTH = 3;

    /** Largest random turn of the heading, in degrees. */
    private static final double MAX_YAW_SPREAD = 50;

    /** Over unloaded land the ship must stay at least this high above the site. */
    private static final double CLEAR_ABOVE = 48;

    /** Range at which players see the impact. */
    static final double BLAST_VIEW_RANGE = 256;

    /** Range at which players get the flying debris. */
    static final double DEBRIS_VIEW_RANGE = 160;

    /** Most debris pieces sent per impact. */
    private static final int MAX_THROWN_DEBRIS = 140;

    /** Damage at the centre of the blast. */
    private static final float BLAST_DAMAGE = 36;

    /** Blast radius as a fraction of the ship's length. */
    private static final double BLAST_RADIUS_FACTOR = 0.45;

    /** Loot table for a crashed ship's hold. */
    public static final ResourceKey<LootTable> CRASH_LOOT =
            ResourceKey.create(
                    Registries.LOOT_TABLE, CreateLanterns.id("chests/crashed_ship"));

    /** Ships still in the air, flown at the end of each level tick. */
    private static final Set<FallingShip> FALLING =
            Collections.newSetFromMap(new WeakHashMap<>());

    private Crashes() {
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player instanceof FakePlayer
                || player.tickCount % 20 != 11) {
            return;
        }
        if (!GLConfig.SERVER.ringsChoose()
                || player.isSpectator()
                || !canCrashNear(player)) {
            return;
        }
        if (!Edition.ships()) return;
        if (player.getServer() instanceof GameTestServer) return; // no stray wreckage in tests.
        double chance = GLConfig.SERVER.crashChance();
        if (chance <= 0 || !player.serverLevel().isNight()) return;
        // A wreck changes blocks; skip worlds where that is not allowed.
        if (!GLConfig.SERVER.world().mayChangeBlocks(player.serverLevel())) return;

        // The per-second roll is the configured chance divided by 500; a chance of 0.5 gives 0.001
        // a second.
        if (player.getRandom().nextFloat() < chance / NIGHT_SECONDS) {
            Spectrum band = pick(player);
            if (band != null) bringDown(player, band);
        }
    }

    /**
     * Only in the overworld or a Cosmonautics other world, where the player has air to breathe and gravity is
     * not taken away at the player's height.
     */
    public static boolean canCrashNear(ServerPlayer player) {
        Level level = player.level();
        return (level.dimension() == Level.OVERWORLD || Cosmonautics.isOtherWorld(level))
                && !Cosmonautics.isThinAir(player)
                && Cosmonautics.gravityTaken(level, player.getY()) <= 0;
    }

    /**
     * Draws a colour, weighted by the player's ledger score; green counts double and white a quarter.
     * Colours that have not been {@linkplain Lights#called called} are never drawn.
     *
     * @return the colour, or {@code null} if none can be drawn.
     */
    @Nullable
    static Spectrum pick(ServerPlayer player) {
        Ledger ledger = Calling.ledger(player);
        float total = 0;
        float[] weights = new float[GLRegistries.BANDS.size()];
        for (int i = 0; i < weights.length; i++) {
            Spectrum band = GLRegistries.BANDS.get(i).get();
            // The ledger score adds one to the weight per twenty points, so a score of 40 gives 3,
            // doubled to 6 for green or cut to 0.75 for white.
            float w = 1 + ledger.score(band.name()) / 20f;
            if (band.name().equals("green")) {
                w *= 2;
            }
            if (band.name().equals("white")) {
                w *= 0.25f;
            }
            // A colour that has not been called cannot send a ship.
            if (!Lights.called(band)) w = 0;
            weights[i] = w;
            total += w;
        }
        // Nothing has been called, or every weight came out zero, so no colour can be drawn.
        if (total <= 0) return null;

        // The roll falls somewhere in the summed weights; walking down them finds the colour whose
        // share it landed in.
        float roll = player.getRandom().nextFloat() * total;
        Spectrum last = null;
        for (int i = 0; i < weights.length; i++) {
            // Zero weights are skipped, so the last colour seen always has a weight above zero.
            if (weights[i] <= 0) continue;
            last = GLRegistries.BANDS.get(i).get();
            roll -= weights[i];
            if (roll <= 0) return last;
        }
        // Rounding left something over: fall back to green if it is on.
        return Lights.on(GLRegistries.GREEN.get()) ? GLRegistries.GREEN.get() : last;
    }

    /**
     * Tries to bring down a ship of the given colour near the player.
     *
     * @return whether a ship was sent: {@code false} if no site with a clear approach was found.
     */
    public static boolean bringDown(ServerPlayer player, Spectrum band) {
        if (!Edition.ships()) return false;
        ServerLevel level = player.serverLevel();
        RandomSource r = player.getRandom();
        ShipDesign design = ShipDesigns.of(band);
        // Up to sixteen tries to find a landing site.
        for (int tries = 0; tries < 16; tries++) {
            double angle = r.nextDouble() * Math.PI * 2;
            // The distance runs from NEAREST up to 36 + 28 = 64, which is MAX_CRASH_DISTANCE.
            double dist = NEAREST + r.nextDouble() * 28;
            BlockPos raw = BlockPos.containing(
                    player.getX() + Math.cos(angle) * dist, 0, player.getZ() + Math.sin(angle) * dist);
            // Heading along the bearing or its reverse, turned by up to MAX_YAW_SPREAD degrees.
            float yaw = (float) (angle * (180f / (float) Math.PI) + (r.nextBoolean() ? 0 : 180)
                    + (r.nextDouble() * 2 - 1) * MAX_YAW_SPREAD);
            BlockPos site = site(level, raw);
            if (site == null) continue;
            // The whole descent must be clear; any shorter clear run means this try is thrown
            // away.
            if (findClearApproach(level, design, site, yaw, Descent.FULL, Descent.FULL.back)
                    < Descent.FULL.back) continue;
            bringDown(level, band, site, yaw);
            player.sendSystemMessage(Component.translatable("calling.createlanterns.crash")
                    .withStyle(s -> s.withItalic(true).withColor(0xD8C8A8)));
            return true;
        }
        return false;
    }

    /** Brings down a ship at the site with the full descent, without checking the approach. */
    public static FallingShip bringDown(ServerLevel level, Spectrum band, BlockPos site, float yaw) {
        return bringDown(level, band, site, yaw, Descent.FULL, null);
    }

    /** The general version: a given {@code descent}, and optional {@code bounds} the ship is confined to. */
    public static FallingShip bringDown(ServerLevel level, Spectrum band, BlockPos site, float yaw,
                                        Descent descent, @Nullable AABB bounds) {
        FallingShip ship = FallingShip.of(level, band, site, yaw, descent);
        if (bounds != null) ship.confine(bounds);
        // The ship is added to the level first, then registered so the level tick flies it.
        level.addFreshEntity(ship);
        falling(ship);
        return ship;
    }

    /**
     * The ground at this column if it is solid, dry, not a log, away from the build limits, with every chunk in
     * reach loaded, nothing built nearby, and level surroundings; otherwise {@code null}.
     */
    @Nullable
    public static BlockPos site(ServerLevel level, BlockPos raw) {
        // This only checks the column at the bottom of the world; the chunks around it are checked
        // further down.
        if (!level.isLoaded(raw.atY(level.getMinBuildHeight()))) return null;
        BlockPos ground = Wreck.ground(level, raw);
        BlockState on = level.getBlockState(ground);
        if (!on.isSolidRender(level, ground) || on.is(BlockTags.LOGS)) return null;
        if (!level.getFluidState(ground.above()).isEmpty() || !level.getFluidState(ground).isEmpty()) {
            return null;
        }
        int reach = 23;
        // Sites within 24 blocks of the top or at the very bottom are refused, which leaves the
        // wreck room to be built.
        if (ground.getY() >= level.getMaxBuildHeight() - 24 || ground.getY() <= level.getMinBuildHeight()) {
            return null;
        }
        // Every chunk in reach must be loaded.
        for (int cx = (ground.getX() - reach) >> 4; cx <= (ground.getX() + reach) >> 4; cx++) {
            for (int cz = (ground.getZ() - reach) >> 4; cz <= (ground.getZ() + reach) >> 4; cz++) {
                // One block per chunk is enough to ask whether that chunk is loaded.
                if (!level.isLoaded(new BlockPos(cx << 4, ground.getY(), cz << 4))) return null;
            }
        }
        // No block entities or built blocks around the site.
        int lowest = Math.max(level.getMinBuildHeight(), ground.getY() - 4);
        int highest = Math.min(level.getMaxBuildHeight() - 1, ground.getY() + 16);
        for (BlockPos p : BlockPos.betweenClosed(
                ground.getX() - reach, lowest, ground.getZ() - reach, ground.getX() + reach, highest,
                ground.getZ() + reach)) {
            if (level.getBlockEntity(p) != null || built(level.getBlockState(p))) return null;
        }
        // The ground eight blocks out in eight directions must stay within MAX_GOUGE_DEPTH of the site.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            BlockPos side = Wreck.ground(level, ground.offset(
                    (int) Math.round(Math.cos(angle) * 8), 0, (int) Math.round(Math.sin(angle) * 8)));
            if (Math.abs(side.getY() - ground.getY()) > MAX_GOUGE_DEPTH) return null;
        }
        return ground;
    }

    /**
     * How far back from the site, in blocks, the descent stays clear: walking back along the flight path, it stops
     * before the first column where the ship would be low over unloaded land, where the ground rises into its
     * path, or where the hull would sweep through a block entity or a {@linkplain #built built} block.
     * Never more than {@code wanted} or the descent's length.
     */
    public static double findClearApproach(ServerLevel level, ShipDesign design, BlockPos site,
                                           float yaw, Descent descent, double wanted) {
        Wreck.Frame rest = Wreck.frame(design, site, yaw);
        double fx = rest.fx(), fz = rest.fz();
        // One column more than the half span on each side; a half span of 3.5 gives columns from
        // -5 to 5.
        int half = (int) Math.ceil(design.halfSpan) + 1;
        // Only whole blocks back are walked, up to the smaller of the wanted length and the
        // descent length.
        int limit = (int) Math.floor(Math.min(wanted, descent.back));
        // This is how far the resting ship's frame sits from the centre of the site block.
        double restBack = Math.hypot(
                rest.x() - (site.getX() + 0.5), rest.z() - (site.getZ() + 0.5));
        for (int d = 0; d <= limit; d++) {
            double back = Math.max(0, d - restBack); // the resting ship's own footprint is not part of the descent.
            // A tilted hull spans more height in one column, so its low and high edges are divided
            // by the cosine of the slope angle.
            double cos = Math.cos(Math.atan(descent.slope(back)));
            // The floor sits 0.8 below the hull's low edge, a small margin under the ship.
            double floor = rest.y() + descent.height(back) + (design.low - 0.8) / cos;
            double ceiling = rest.y() + descent.height(back) + design.high / cos;
            for (int s = -half; s <= half; s++) {
                BlockPos column = BlockPos.containing(site.getX() + 0.5 - fx * d + rest.rx() * s, site.getY(),
                        site.getZ() + 0.5 - fz * d + rest.rz() * s);
                if (!level.isLoaded(column)) {
                    // Unloaded land is only acceptable while the ship is still high above the site.
                    if (floor < site.getY() + CLEAR_ABOVE) return Math.max(0, d - 1);
                    continue;
                }
                // Away from the site, the ground must not rise into the ship's path.
                if (back > 16 && Wreck.ground(level, column).getY() + 1 > floor + 3) {
                    return Math.max(0, d - 1);
                }
                // Check the blocks the hull would sweep through in this column.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, column.getX(), column.getZ());
                // Nothing in this column reaches up to the hull, so there is nothing it could
                // sweep through.
                if (top < floor - 1) continue;
                // The scan runs from one block under the floor to the ceiling, but no higher than
                // the surface.
                for (int y = (int) Math.floor(floor) - 1; y <= Math.min(top, (int) Math.ceil(ceiling)); y++) {
                    BlockPos at = column.atY(y);
                    if (level.getBlockEntity(at) != null || built(level.getBlockState(at))) {
                        return Math.max(0, d - 1);
                    }
                }
            }
        }
        // Every column was clear, so the full wanted length is returned.
        return Math.min(wanted, descent.back);
    }

    /** Hull blocks, as left by earlier wrecks; they count as built. */
    private static final TagKey<Block> SHIP_HULL =
            BlockTags.create(CreateLanterns.id("ship_hull"));

    /** Blocks that count as built: a ship neither lands near them nor flies through them. */
    static boolean built(BlockState state) {
        return state.is(BlockTags.PLANKS)
                || state.is(BlockTags.WOOL)
                || state.is(BlockTags.BEDS)
                || state.is(BlockTags.DOORS)
                || state.is(BlockTags.STONE_BRICKS)
                || state.is(Blocks.BRICKS)
                || state.is(Tags.Blocks.GLASS_BLOCKS)
                || state.is(Tags.Blocks.GLASS_PANES)
                || state.is(BlockTags.FENCES)
                || state.is(BlockTags.RAILS)
                || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.FARMLAND)
                || state.is(Tags.Blocks.CONCRETES)
                || state.is(SHIP_HULL)
                || state.is(Blocks.TORCH)
                || state.is(Blocks.WALL_TORCH)
                || state.is(Blocks.LANTERN)
                || state.is(BlockTags.SLABS)
                || state.is(BlockTags.STAIRS)
                || state.is(BlockTags.WALLS)
                || state.is(BlockTags.TRAPDOORS)
                || state.is(BlockTags.FENCE_GATES);
    }

    /**
     * Registers a ship to be flown each level tick. The set is backed by a {@link WeakHashMap}, so ships that are
     * no longer referenced drop out on their own.
     */
    static void falling(FallingShip ship) {
        FALLING.add(ship);
    }

    static void removeFalling(FallingShip ship) {
        FALLING.remove(ship);
    }

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are skipped; ships are only flown on the server.
        if (FALLING.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        // The set is copied first, so ships can be added or removed while others fly.
        for (FallingShip ship : List.copyOf(FALLING)) {
            // The event fires once for each level, so each ship is flown only in the tick of its
            // own level.
            if (ship.level() == level && !ship.isRemoved()) ship.fly();
        }
    }

    /**
     * The ship hits the ground: the wreck is built, the impact is played, debris is thrown to nearby players,
     * living things in the blast are hurt and pushed, and if the colour has room, a ring waits at the wreck.
     */
    static void land(ServerLevel level, Spectrum band, BlockPos site, float yaw) {
        ShipDesign design = ShipDesigns.of(band);
        RandomSource r = level.getRandom();

        // Build the wreck; the blocks it dug up become the thrown debris.
        Wreck.Built built = Wreck.build(level, band, site, yaw, r);

        Wreck.Frame frame = Wreck.frame(design, site, yaw);
        Vec3 grounding = frame.world(design.nose - 2.5, 0, 0); // the point of impact, just behind the nose.
        Vec3 cover = new Vec3(grounding.x, site.getY() + 1.2, grounding.z);
        level.playSound(null, cover.x, cover.y, cover.z, GLSounds.SHIP_IMPACT.get(),
                SoundSource.BLOCKS, 16, 0.92f + r.nextFloat() * 0.12f);
        // The impact is seen from far away; the debris only reaches players nearer by.
        LightFx.send(level, LightFx.Kind.SHIP_IMPACT, cover,
                new Vec3(frame.fx(), -0.36, frame.fz()),
                band.hardLight(), (float) (design.nose - design.tail), band.dark(), BLAST_VIEW_RANGE);
        // The list is copied and shuffled so that the first 140 pieces sent are a random pick from
        // all that was dug up.
        List<DebrisPayload.Piece> dug = new ArrayList<>(built.dug());
        Util.shuffle(dug, r);
        if (!dug.isEmpty()) {
            PacketDistributor.sendToPlayersNear(
                    level, null, cover.x, cover.y, cover.z, DEBRIS_VIEW_RANGE,
                    new DebrisPayload(
                            List.copyOf(dug.subList(0, Math.min(dug.size(), MAX_THROWN_DEBRIS))),
                            cover.add(0, -2, 0), new Vec3(frame.fx() * 0.18, 0.62, frame.fz() * 0.18), 0.55, true));
        }

        // Damage falls off with the square of the distance; entities that handle knockback themselves are not pushed.
        double reach = (design.nose - design.tail) * BLAST_RADIUS_FACTOR;
        for (LivingEntity living : level.getEntitiesOfClass(
                LivingEntity.class, new AABB(cover, cover).inflate(reach), LivingEntity::isAlive)) {
            Vec3 away = living.position().subtract(cover);
            double distance = away.length();
            if (distance > reach) continue;
            // The ramp runs from 1 at the centre to 0 at the edge; squared, someone halfway out
            // takes 36 * 0.25 = 9.
            double ramp = 1 - distance / reach;
            boolean mount = Knockback.handlesKnockback(living);
            Knockback.hurt(
                    living, GLDamageTypes.shipBlast(level),
                    (float) (BLAST_DAMAGE * ramp * ramp), cover);
            // Entities that handle knockback themselves are still hurt but never pushed.
            if (mount) continue;
            // At the very centre there is no direction to push along, so the push is straight up
            // only.
            Vec3 out = distance < 0.001 ? Vec3.ZERO : new Vec3(away.x, 0, away.z).normalize();
            // The sideways push is up to 1.6 and the upward push from 0.30 to 0.90, both scaled by
            // the ramp.
            living.push(out.x * 1.6 * ramp, 0.30 + 0.6 * ramp, out.z * 1.6 * ramp);
            // This flag makes the server send the new motion to clients.
            living.hurtMarked = true;
        }

        // If the colour has room for another ring, one waits at the wreck.
        if (RingCensus.room(level.getServer(), band)) {
            // The ring waits for the configured number of ticks from the current game time.
            level.addFreshEntity(RingSeeker.waiting(
                    level, band, built.ringAt(), level.getGameTime() + GLConfig.SERVER.calling().wreckRingWaitTicks()));
        }
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // The set is static and outlives a server, so it is emptied when a server stops and
        // nothing carries over to the next one.
        FALLING.clear();
    }
}
