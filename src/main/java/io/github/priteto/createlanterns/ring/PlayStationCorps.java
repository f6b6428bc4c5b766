package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * PlayStation's powers.
 *
 * <ul>
 *   <li><b>Rest Mode</b> — every hostile close is paused, orange, for up to
 *       {@link #REST_TICKS}.</li>
 *   <li><b>Passive</b> — standing still on the ground charges the ring's
 *       energy.</li>
 *   <li><b>Haptics</b> — a pulse hurts and knocks back every foe close.</li>
 *   <li><b>Face Buttons</b> — each foe in {@link #buttonsReach} gets a face
 *       button symbol falling onto it; when it lands, the foe dies.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "createlanterns")
public final class PlayStationCorps {
    /** Base reach of Rest Mode. */
    public static final double REST_REACH = 12.0;
    /**
     * Each base value is scaled by strength, with strength floored at 0.25 for reach.
     */
    public static final double HAPTICS_REACH = 8.0, HAPTICS_PUSH = 1.4, HAPTICS_LIFT = 0.45;
    /** How long Rest Mode calms its foes. */
    public static final int REST_TICKS = 200;
    /**
     * The orange tint handed to pause for Rest Mode.
     */
    public static final int REST_ORANGE = 0xFF8A1E;
    public static final float HAPTICS_HARM = 10.0F;
    /** Energy gained per passive call while standing still. */
    public static final float STILL_CHARGE = 4.0F;
    public static final double BUTTONS_REACH = 32.0;
    /** Bounds on the scaled face button reach. */
    public static final double BUTTONS_LEAST = 8.0, BUTTONS_MOST = 96.0;
    /** How high above the foe each symbol falls from, and how long it falls. */
    public static final double BUTTON_HIGH = 7.0;
    public static final int BUTTON_FALL = 24;
    /** How long the symbol shows — past its landing. */
    public static final int BUTTON_SHOWN = 34;
    public static final float BUTTON_SIZE = 12.0F;
    /**
     * One blow sized past any health.
     */
    public static final float BUTTON_DEATH = 1_000_000F;

    /** The four face buttons, each with its symbol and colour. */
    public enum Button {
        /**
         * Declaration order matters. faceButtons cycles through it, and the ordinal sets the
         * landing pitch: 0.7 for TRIANGLE up to 1.15 for SQUARE.
         */
        TRIANGLE("△", 0x2CD5A6), CIRCLE("○", 0xFF4E57),
        CROSS("✕", 0x6A9DFF), SQUARE("□", 0xF77BD8);

        public final String symbol;
        public final int rgb;

        Button(String symbol, int rgb) {
            this.symbol = symbol;
            this.rgb = rgb;
        }
    }

    private PlayStationCorps() {}

    public static boolean is(Spectrum light) {
        return light == GLRegistries.PLAYSTATION.get();
    }

    /**
     * Rest Mode: the hostiles within the scaled reach are paused orange where
     * they stand, for a time scaled by strength.
     */
    static boolean restMode(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        // Strength 0.5 gives 6 blocks; the floor keeps it at least 3.
        double reach = REST_REACH * Math.max(0.25F, strength);
        // The pause lasts at least 20 ticks; strength 1 gives 200.
        int ticks = Math.max(20, Math.round(REST_TICKS * strength));
        // Only Mob instances are gathered, so player foes are never paused here. Distance is
        // checked in the loop body instead.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(reach),
                candidate -> LightAbilities.foe(player, candidate))) {
            if (mob.distanceToSqr(player) > reach * reach) continue;
            // FX only play where pause reports the mob was paused.
            if (LightPowers.pause(mob, ticks, REST_ORANGE, player)) {
                LightPowers.fx(player, LightFx.Kind.HOPE, mob.position(), Vec3.ZERO,
                        mob.getBbHeight());
            }
        }
        LightPowers.fx(player, LightFx.Kind.RAPTURE, player.position().add(0, 1.0D, 0),
                Vec3.ZERO, (float) reach);
        LightPowers.sound(player, SoundEvents.BEACON_DEACTIVATE, 1.0F, 0.7F);
        // Reports success even when nothing was paused.
        return true;
    }

    /**
     * Haptics: a pulse through the crowd. Reach, knock-back and harm scale
     * with strength.
     */
    static boolean haptics(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        double reach = HAPTICS_REACH * Math.max(0.25F, strength);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(reach),
                candidate -> LightAbilities.foe(player, candidate)
                        && candidate.distanceToSqr(player) <= reach * reach)) {
            Vec3 way = new Vec3(living.getX() - player.getX(), 0, living.getZ() - player.getZ());
            // A foe on the bearer's exact column is pushed along the bearer's flattened look.
            way = way.lengthSqr() < 1.0e-6 ? player.getLookAngle().multiply(1, 0, 1) : way;
            living.hurt(GLDamageTypes.hardLight(level, player), HAPTICS_HARM * strength);
            LightAbilities.fling(living, way.normalize().scale(HAPTICS_PUSH).add(0, HAPTICS_LIFT, 0));
        }
        LightPowers.fx(player, LightFx.Kind.TERROR, LightPowers.slamPoint(player), Vec3.ZERO, (float) reach);
        LightPowers.sound(player, SoundEvents.WARDEN_SONIC_BOOM, 0.6F, 1.6F);
        LightPowers.sound(player, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.8F);
        return true;
    }

    /** The face buttons' reach in blocks, scaled by strength and clamped. */
    public static double buttonsReach(float strength) {
        // Strength 0.1 gives 8, strength 1 gives 32, and strength 4 or more gives 96.
        return Math.clamp(BUTTONS_REACH * strength, BUTTONS_LEAST, BUTTONS_MOST);
    }

    /** A symbol over a condemned head. */
    public static Component symbol(Button button) {
        return Component.literal(button.symbol)
                .withStyle(style -> style.withColor(TextColor.fromRgb(button.rgb)).withBold(true));
    }

    /** One symbol on its way down. */
    private record Strike(ResourceKey<Level> dimension, UUID target, UUID bearer,
            Button button, long landsAt) {}

    private static final List<Strike> FALLING = new ArrayList<>();

    /**
     * Face Buttons: the hostiles within the reach are paused and marked, each
     * under the next button in turn from a random start, and every symbol
     * lands after {@link #BUTTON_FALL} ticks.
     */
    static boolean faceButtons(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        double reach = buttonsReach(strength);
        // Every strike from one cast lands on the same tick.
        long lands = level.getGameTime() + BUTTON_FALL;
        Button[] faces = Button.values();
        // A random start from 0 to 3 decides which button the first foe gets.
        int cursor = player.getRandom().nextInt(faces.length);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach),
                candidate -> LightAbilities.foe(player, candidate)
                        && candidate.distanceToSqr(player) <= reach * reach)) {
            // Buttons cycle in declaration order. With a start of 2 and five foes: CROSS, SQUARE,
            // TRIANGLE, CIRCLE, CROSS.
            Button button = faces[(cursor++) % faces.length];
            // The pause runs 26 ticks, two past the landing, so the mob is still held when the
            // strike lands.
            if (living instanceof Mob mob) LightPowers.pause(mob, BUTTON_FALL + 2, button.rgb, player);
            // The symbol aims at the middle of the foe's height.
            Vec3 to = living.position().add(0, living.getBbHeight() * 0.5, 0);
            // The symbol falls from above onto the foe and stays past its landing.
            BriefText.falling(level, symbol(button), to.add(0, BUTTON_HIGH, 0), to, BUTTON_FALL, BUTTON_SIZE,
                    BUTTON_SHOWN);
            FALLING.add(new Strike(level.dimension(), living.getUUID(), player.getUUID(), button, lands));
        }
        LightFx.send(level, LightFx.Kind.ULTIMATE_GATHERS, player.position().add(0, 1.0D, 0),
                Vec3.ZERO, lightOf(), (float) reach);
        LightPowers.sound(player, SoundEvents.BEACON_POWER_SELECT, 2.0F, 0.6F);
        return true;
    }

    /** The PlayStation light, for FX sent without a bearer. */
    private static Spectrum lightOf() {
        return GLRegistries.PLAYSTATION.get();
    }

    /**
     * The symbols land: every marked foe still alive in this level is hit in
     * its button's colour for more than any vitality.
     */
    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels and an empty list return at once.
        if (!(event.getLevel() instanceof ServerLevel level) || FALLING.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Strike> falling = FALLING.iterator();
        while (falling.hasNext()) {
            Strike strike = falling.next();
            // Strikes for other dimensions wait for their own level's tick.
            if (strike.dimension() != level.dimension() || now < strike.landsAt()) continue;
            // The strike is dropped before the hit, so a foe that is unloaded or dead at landing
            // is never retried.
            falling.remove();
            if (level.getEntity(strike.target()) instanceof LivingEntity living && living.isAlive()) {
                // This is null when the bearer has left the server, and it is passed on as is.
                ServerPlayer bearer = level.getServer().getPlayerList().getPlayer(strike.bearer());
                Vec3 at = living.position();
                LightFx.send(level, LightFx.Kind.RED_RING_SLAM, at, Vec3.ZERO,
                        strike.button().rgb, Math.max(1.0F, living.getBbWidth()), false);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
                        SoundSource.PLAYERS, 0.8F, 0.7F + 0.15F * strike.button().ordinal());
                living.hurt(GLDamageTypes.hardLight(level, bearer), BUTTON_DEATH);
            }
        }
    }

    /**
     * Passive: a worn ring charges its energy while the bearer stands still on
     * the ground.
     */
    static void passive(ServerPlayer player) {
        RingState state = RingService.worn(player);
        if (state == null) return;
        // Horizontal speed must be at most 0.01 blocks per tick; vertical motion is ignored.
        // Energy grows by STILL_CHARGE on each call, so the rate depends on how often this runs.
        if (player.onGround() && player.getDeltaMovement().horizontalDistanceSqr() <= 1.0e-4) {
            state.addEnergy(STILL_CHARGE);
        }
    }

    // Pending strikes are dropped when the server stops.
    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // The static list outlives a server inside the same game session, so it is cleared here.
        FALLING.clear();
    }
}
