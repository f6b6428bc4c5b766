package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.battery.CarriedLantern;
import io.github.priteto.createlanterns.battery.LanternCharge;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.dust.EmotionDust;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingBond;
import io.github.priteto.createlanterns.ring.RingEventType;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Decides when a colour calls a player and sends a {@link RingSeeker} to them, handles the answer
 * ({@link #answer}, {@link #judge}), and gives out the ring ({@link #bestow}).
 *
 * <p>The deeds are recorded in the {@link Ledger} and judged by {@link Worthiness}. The three
 * exceptions live here too: {@link #onDeath}, {@link #onRespawn} and {@link #unite}.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class Calling {
    /** Beats of a colour's story in the ledger. */
    public static final int NOTICED = 1;
    /**
     * The beats 1, 2 and 3 are also written as bare numbers in notice, tryDream, isStoryPaced and
     * bestow, so those places must change together with these values.
     */
    public static final int DREAMT = 2;
    public static final int CHOSEN = 3;

    private Calling() {}

    public static Ledger ledger(ServerPlayer player) {
        return player.getData(GLAttachments.LEDGER);
    }

    /**
     * Record that a colour reached them.
     */
    public static void gotRing(ServerPlayer player, Spectrum band) {
        ledger(player).gotRing(band.name());
    }

    /**
     * Weigh an act into the player's ledger.
     *
     * <p>{@code weight} scales the whole contribution (see {@link Ledger#record}).
     */
    public static void record(ServerPlayer player, Deed deed, float weight) {
        // Fake players and a server with choosing off record nothing.
        if (player instanceof FakePlayer || !GLConfig.SERVER.ringsChoose()) return;
        Ledger ledger = ledger(player);
        long now = player.level().getGameTime();
        ledger.record(deed, weight, now,
                band -> EmotionDust.deedTimes(player, band));
        // The whisper is checked on every recorded deed, not only on the periodic tick.
        notice(player, ledger, now);
    }

    /**
     * The full-weight {@link #record}.
     */
    public static void record(ServerPlayer player, Deed deed) {
        record(player, deed, 1f);
    }

    /**
     * Once a second, see whether a ring is due for this player.
     */
    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs once every 20 ticks, on the tick where the count leaves remainder 7; with choosing
        // off, nothing is settled or called.
        if (player.tickCount % 20 == 7 && GLConfig.SERVER.ringsChoose()) tick(player);
    }

    /**
     * Resume the ledger when they join.
     */
    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !(player instanceof FakePlayer)) {
            ledger(player).resume(player.level().getGameTime());
        }
    }

    /**
     * Settle the ledger when they leave.
     */
    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !(player instanceof FakePlayer)) {
            ledger(player).settle(player.level().getGameTime());
        }
    }

    /**
     * Settle the ledger, whisper newly noticed colours, and call the colour that is due.
     */
    public static void tick(ServerPlayer player) {
        // Spectators and dead players are not advanced or called.
        if (player instanceof FakePlayer || player.isSpectator() || !player.isAlive()) return;
        Ledger ledger = ledger(player);
        long now = player.level().getGameTime();
        ledger.settle(now);
        ledger.fillBeatTimes(now);
        notice(player, ledger, now);
        Spectrum band = due(player, ledger, now);
        // No second seeker is sent while one is already coming.
        if (band == null || findSeeker(player) != null) return;
        if (!canCallNow(player, band)) return;
        call(player, band, pickSkyStart(player));
    }

    /**
     * Whisper the first colour, in registry order, whose score has just cleared the noticed bar —
     * at most one per call.
     */
    private static void notice(ServerPlayer player, Ledger ledger, long now) {
        for (int i = 0; i < GLRegistries.BANDS.size(); i++) {
            Spectrum band = GLRegistries.BANDS.get(i).get();
            if (!Lights.called(band)) continue;
            // Only colours still at beat 0 are whispered, so each colour whispers at most once.
            if (ledger.beat(band.name()) >= 1) continue;
            if (ledger.score(band.name()) < Worthiness.bar(ledger, band, Worthiness.Bar.NOTICED)) continue;
            ledger.reachBeat(band.name(), 1, now);
            say(player, band, "calling.createlanterns.whisper." + band.name());
            player.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.5f,
                    0.5f + i * 0.08f);
            // Stopping at the first match keeps each call to at most one whisper.
            return;
        }
    }

    /**
     * After a real night's sleep, a colour may come in a dream.
     */
    @SubscribeEvent
    static void onWakeUp(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only a wake reported as neither immediate nor a level update counts as a full night.
        if (event.wakeImmediately() || event.updateLevel()) return;
        if (!GLConfig.SERVER.ringsChoose()) return;
        tryDream(player);
    }

    /**
     * Of the colours that have whispered and waited long enough, the highest-scoring one clearing the
     * dream bar is dreamt.
     *
     * @return whether a dream happened
     */
    public static boolean tryDream(ServerPlayer player) {
        Ledger ledger = ledger(player);
        long now = player.level().getGameTime();
        Spectrum dreamt = null;
        // Ties go to the later colour in registry order, because equal scores are not skipped. A
        // score of exactly 0 can still be dreamt if it clears the bar.
        float most = 0;
        for (var holder : GLRegistries.BANDS) {
            Spectrum band = holder.get();
            float score = ledger.score(band.name());
            if (!Lights.called(band)) continue;
            // Exactly beat 1: whispered but not yet dreamt or chosen.
            if (ledger.beat(band.name()) != 1) continue;
            if (score < Worthiness.bar(ledger, band, Worthiness.Bar.DREAMT)) continue;
            if (score < most) continue;
            if (!hasWaited(ledger, band, now, GLConfig.SERVER.storyTicks())) continue;
            dreamt = band;
            most = score;
        }
        if (dreamt == null) return false;
        ledger.reachBeat(dreamt.name(), 2, now);
        say(player, dreamt, "calling.createlanterns.dream." + dreamt.name());
        return true;
    }

    /**
     * Whether this many ticks have passed since the colour's last beat.
     */
    static boolean hasWaited(Ledger ledger, Spectrum band, long now, long ticks) {
        long at = ledger.beatAt(band.name());
        // A beat time of Long.MIN_VALUE means no beat yet. Checking it first also keeps now - at
        // from overflowing into a large negative number.
        return at != Long.MIN_VALUE && now - at >= ticks;
    }

    /**
     * The highest-scoring colour that may call them now, if any.
     */
    @Nullable
    static Spectrum due(ServerPlayer player, Ledger ledger, long now) {
        Spectrum best = null;
        // Starting at 0 with a strict comparison means a score of 0 or below never calls. On a tie
        // the earlier colour in registry order keeps the place. The cheap score test runs before
        // the other checks.
        float most = 0;
        for (var holder : GLRegistries.BANDS) {
            Spectrum band = holder.get();
            float score = ledger.score(band.name());
            if (score <= most) continue;
            if (!Lights.called(band)) continue;
            if (!RingCensus.room(player.server, band)) continue;
            if (!Worthiness.checkWorthiness(player, band, bar(ledger, band)).fit()) continue;
            if (!rested(ledger, band, now)) continue;
            if (!isStoryPaced(ledger, band, now)) continue;
            if (KeptRings.has(player, band)) continue;
            best = band;
            most = score;
        }
        return best;
    }

    /**
     * Whether enough story time has passed since the last beat: one story span after a dream, three
     * after only a whisper, and never before a whisper.
     */
    static boolean isStoryPaced(Ledger ledger, Spectrum band, long now) {
        long story = GLConfig.SERVER.storyTicks();
        int beat = ledger.beat(band.name());
        // Beat 2 or more waits one story span, beat 1 waits three and beat 0 never passes. If
        // storyTicks were 1000, a colour that has only whispered waits 3000 ticks.
        if (beat >= 2) return hasWaited(ledger, band, now, story);
        if (beat == 1) return hasWaited(ledger, band, now, story * 3);
        return false;
    }

    /**
     * What this colour demands of a candidate to be called.
     *
     * <p>Each refusal raises the bar rather than lowering it.
     */
    static float bar(Ledger ledger, Spectrum band) {
        // Refusals scale the bar up linearly. If the called bar is 10, refusalRaise is 0.5 and
        // there were 2 refusals, the bar is 10 * (1 + 0.5 * 2) = 20, then multiplied by the
        // configured callBar; indigo's harm discount would make it 12.
        float bar = Worthiness.bar(ledger, band, Worthiness.Bar.CALLED)
                * (1f + GLConfig.SERVER.calling().refusalRaise() * ledger.refusals(band.name()));
        bar *= GLConfig.SERVER.powers().callBar(band.name());
        // Indigo comes more readily to someone who has done harm five times or more.
        if (band.name().equals("indigo") && ledger.harmDone() >= 5) bar *= 0.6f;
        return bar;
    }

    /**
     * Whether the colour's call cooldown has run out.
     */
    static boolean rested(Ledger ledger, Spectrum band, long now) {
        long last = ledger.calledAt(band.name());
        // Long.MIN_VALUE means never called, which counts as rested. The short-circuit also keeps
        // now - last from overflowing.
        return last == Long.MIN_VALUE || now - last >= GLConfig.SERVER.callCooldownTicks();
    }

    /**
     * Whether this colour may find this player right now.
     */
    static boolean canCallNow(ServerPlayer player, Spectrum band) {
        return switch (band.name()) {
            // Black never calls on the tick; it comes only on respawn or in hardcore death.
            case "black" -> false;
            // Ultraviolet calls only while they are invisible or in the dark.
            case "ultraviolet" -> player.isInvisible()
                    || player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 4;
            default -> true;
        };
    }

    /**
     * Whether they wear a ring of this colour or carry one bonded to them.
     */
    public static boolean holds(ServerPlayer player, Spectrum band) {
        RingState state = RingService.worn(player);
        if (state != null && state.isWorn()
                && LightPowers.bands(state).contains(band)) {
            return true;
        }
        for (var pocket : player.getInventory().items) {
            if (pocket.getItem() instanceof RingItem ring && ring.spectrum() == band) {
                RingBond bond = RingItem.bond(pocket);
                if (bond != null && bond.isBearer(player)) return true;
            }
        }
        return false;
    }

    /**
     * A point in the sky some distance from the player.
     */
    static Vec3 pickSkyStart(ServerPlayer player) {
        double a = player.getRandom().nextDouble() * Math.PI * 2;
        // The height is at least 30 above the player and aims for 42, capped at 4 below build
        // height. If the cap falls under the floor, the floor wins. A player at Y 300 with build
        // height 320 gives min(316, 342) = 316, then max(316, 330) = 330.
        double y = Math.max(Math.min(player.level().getMaxBuildHeight() - 4.0, player.getY() + 42),
                player.getY() + 30);
        Vec3 start = new Vec3(player.getX() + Math.cos(a) * 34, y, player.getZ() + Math.sin(a) * 34);

        // Falls back to straight above the player if that point is not in a ticking chunk.
        return player.serverLevel().isPositionEntityTicking(BlockPos.containing(start))
                ? start
                : new Vec3(player.getX(), Math.min(y, player.getY() + 30), player.getZ());
    }

    /**
     * Send a calling ring on its way to the player.
     */
    public static RingSeeker call(ServerPlayer player, Spectrum band, Vec3 from) {
        ServerLevel level = player.serverLevel();
        RingSeeker seeker = RingSeeker.createSeeking(level, band, from, player);
        level.addFreshEntity(seeker);
        // Remembered at the call, not at the answer.
        ledger(player).markCalled(band.name(), level.getGameTime());

        level.playSound(null, from.x, from.y, from.z, GLSounds.FLIGHT_TAKEOFF.get(),
                SoundSource.PLAYERS, 3.0F, 0.6f);
        return seeker;
    }

    /**
     * A chance for a colour to call in a moment, from the given point.
     *
     * @return whether a ring was called
     */
    public static boolean moment(ServerPlayer player, Spectrum band, Vec3 atDeath) {
        if (!GLConfig.SERVER.ringsChoose() || player instanceof FakePlayer) return false;
        if (!Lights.on(band)) return false;
        if (!RingCensus.room(player.server, band)) return false;

        Ledger ledger = ledger(player);
        if (!Worthiness.checkWorthiness(player, band, Worthiness.bar(ledger, band, Worthiness.Bar.WORTHY)).fit()) return false;
        if (findSeeker(player) != null) return false;


        // The roll is only made when the colour is rested, so no random draw is spent during
        // cooldown.
        if (rested(ledger, band, player.level().getGameTime()) && rollMoment(player) && !KeptRings.has(player, band)) {
            call(player, band, atDeath);
            return true;
        }

        return false;
    }

    /*
    Counters that, while held, make every moment roll succeed or treat the world as hardcore.
     */
    private static int momentHolds;
    private static int hardcoreHolds;

    public static void holdMomentsCertain(boolean hold) {
        // Holds are counted, so nested holders each release their own. The count never drops below
        // 0. The counter is static and applies to every player on the server.
        momentHolds = Math.max(0, momentHolds + (hold ? 1 : -1));
    }

    static boolean rollMoment(ServerPlayer player) {
        return roll(player, GLConfig.SERVER.momentChance());
    }

    /**
     * A roll against the given chance; always succeeds while moments are held certain.
     */
    static boolean roll(ServerPlayer player, double chance) {
        return momentHolds > 0 || player.getRandom().nextDouble() < chance;
    }

    /**
     * Treat the world as hardcore while held.
     */
    public static void holdHardcore(boolean hold) {
        hardcoreHolds = Math.max(0, hardcoreHolds + (hold ? 1 : -1));
    }

    static boolean hardcore(ServerPlayer player) {
        return hardcoreHolds > 0 || player.server.isHardcore();
    }

    /* ---------- A ring is waiting ---------- */

    /**
     * The seeker already coming for this player, if any.
     */
    @Nullable
    public static RingSeeker findSeeker(ServerPlayer player) {
        for (RingSeeker seeker : player.serverLevel().getEntities(EntityTypeTest.forClass(RingSeeker.class),
                it -> player.getUUID().equals(it.chosen()) && it.mode() != RingSeeker.Mode.LEAVING)) {
            return seeker;
        }
        return null;
    }

    /**
     * The message when a seeker offers its ring.
     */
    static void offered(ServerPlayer player, RingSeeker seeker) {
        Spectrum band = seeker.band();
        say(player, band, "calling.createlanterns.offer." + band.name(), player.getDisplayName());
    }

    /**
     * The message when the player left the offer unanswered.
     */
    static void ignored(ServerPlayer player, RingSeeker seeker) {
        say(player, seeker.band(), "calling.createlanterns.ignored");
    }

    /**
     * Apply the player's answer to a seeker carrying a ring.
     *
     * <p>A refusal is recorded in the ledger and raises the bar for the next call of that colour.
     */
    public static boolean answer(ServerPlayer player, RingSeeker seeker, boolean refuse) {
        Spectrum band = seeker.band();
        // Homing and flying seekers are answered by their own handlers.
        if (seeker.homing() != null) return RingHoming.answer(player, seeker, refuse);
        if (seeker.flight() != null) return Mantle.answer(player, seeker, refuse);
        switch (seeker.mode()) {
            case LEAVING -> {
                return false;
            }
            case WAITING -> {
                // A waiting seeker is answered whether or not judge accepts the player. A refusal
                // does nothing here.
                if (!refuse && judge(player, seeker)) {
                    seeker.choose(player);
                    seeker.setMode(RingSeeker.Mode.SEEKING);
                }
                return true;
            }
            default -> {
            }
        }
        // Anyone else answering a chosen seeker gets true with no effect.
        if (!player.getUUID().equals(seeker.chosen())) return true;

        // Accepting a colour already kept sends the seeker away without recording a refusal.
        if (!refuse && KeptRings.has(player, band)) {
            seeker.unchoose();
            seeker.setMode(RingSeeker.Mode.LEAVING);
            return true;
        }
        if (refuse) {
            Ledger ledger = ledger(player);
            ledger.refused(band.name());
            // A refusal also restarts the call cooldown, on top of raising the bar.
            ledger.markCalled(band.name(), player.level().getGameTime());
            say(player, band, "calling.createlanterns.refused", band.colour());
            seeker.setMode(RingSeeker.Mode.LEAVING);
            return true;
        }
        // A seeker from a wreck gives the ring without a battery.
        bestow(player, band, !seeker.isFromWreck());
        seeker.taken();
        return true;
    }

    /**
     * Whether a waiting seeker may choose this player.
     */
    static boolean judge(ServerPlayer player, RingSeeker seeker) {
        Spectrum band = seeker.band();
        // No second seeker, and no colour they already keep.
        if (findSeeker(player) != null || KeptRings.has(player, band)) return false;
        // With choosing off, or in creative, anyone may take it; otherwise the noticed bar applies.
        if (!GLConfig.SERVER.ringsChoose() || player.isCreative()) return true;
        Worthiness.Verdict verdict = Worthiness.checkWorthiness(player, band,
                Worthiness.bar(ledger(player), band, Worthiness.Bar.NOTICED));
        if (verdict.fit()) return true;
        say(player, band, Worthiness.why(band, verdict));
        return false;
    }

    public static boolean worthy(ServerPlayer player, Spectrum band) {
        return Worthiness.checkWorthiness(player, band).fit();
    }

    /**
     * Tell the player why the ring will not have them.
     */
    public static void unworthy(ServerPlayer player, Spectrum band) {
        say(player, band, Worthiness.why(band, Worthiness.checkWorthiness(player, band)));
    }

    /**
     * The ring refuses the bearer and flings itself off their hand.
     */
    public static void rejectRing(ServerPlayer player, ItemStack ring) {
        Spectrum band = RingItem.spectrum(ring);
        ServerLevel level = player.serverLevel();

        // Yaw is in degrees. The forward vector is the horizontal facing direction in Minecraft's
        // axes.
        float yaw = player.getYRot() * ((float) Math.PI / 180F);
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 hand = hand(player);
        RingSeeker flung = RingSeeker.flung(level, band, hand,
                forward.scale(FLING_FORWARD_SPEED).add(0, FLING_UP_SPEED, 0));
        RingHoming.flungOff(level, flung, ring, player);
        level.addFreshEntity(flung);

        burst(level, hand, band, 24);
        RingService.sendEvent(player, RingEventType.UNWORTHY);
        unworthy(player, band);
    }

    private static final double FLING_FORWARD_SPEED = 0.5;
    private static final double FLING_UP_SPEED = 0.45;

    /**
     * A point at the player's main hand, slightly in front of them.
     */
    static Vec3 hand(ServerPlayer player) {
        float yaw = player.getYRot() * ((float) Math.PI / 180F);
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // Perpendicular to forward, flipped for a left-handed main arm so the point follows the
        // ring hand.
        Vec3 side = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw))
                .scale(player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1);
        // The hand point is 0.45 in front, 0.32 to the side and 0.55 below the eyes.
        return player.getEyePosition()
                .add(forward.scale(0.45)).add(side.scale(0.32)).add(0, -0.55, 0);
    }

    public static void bestow(ServerPlayer player, Spectrum band) {
        bestow(player, band, true);
    }

    /**
     * @param lantern whether a battery of the colour is given if they carry none
     */
    public static void bestow(ServerPlayer player, Spectrum band, boolean lantern) {
        // The census counts the ring before it is built or worn.
        RingCensus.made(player.server, band);
        ItemStack ring = new ItemStack(ring(band));
        // Filled to capacity at creation.
        RingItem.setStoredCharge(ring, RingItem.capacity(ring)); // it arrives ready, not empty
        bestow(player, band, ring, lantern, Component.translatable("calling.createlanterns.welcome." + band.name()));
    }

    static void bestow(ServerPlayer player, Spectrum band, ItemStack ring, boolean lantern, Component welcome) {
        RingService.WearResult result = RingService.bestow(player, ring);
        // Whatever could not stay on the hand goes to the inventory.
        if (!result.leftInHand().isEmpty()) give(player, result.leftInHand());
        // Only a colour they carry no battery of earns one.
        if (lantern && !hasBattery(player, band)) {
            CarriedLantern.receive(player,
                    LanternCharge.found(new ItemStack(battery(band)), player.getRandom()));
        }
        // Beat 3 marks the colour as chosen, and kept records when.
        ledger(player).setBeat(band.name(), 3);
        ledger(player).kept(band.name(), player.level().getGameTime());
        // The corps as title and the welcome as subtitle, in the colour's own palette.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 25));
        player.connection.send(new ClientboundSetTitleTextPacket(
                band.corps().copy().withColor(band.palette().primary())));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                welcome.copy().withColor(band.palette().secondary())));
        burst(player.serverLevel(), player.position().add(0, 1, 0), band, 60);
    }

    /**
     * Whether a battery of the colour is in the carried lantern slot or the inventory.
     */
    private static boolean hasBattery(ServerPlayer player, Spectrum band) {
        if (CarriedLantern.lantern(player).is(battery(band))) return true;
        for (ItemStack pocket : player.getInventory().items) {
            if (pocket.is(battery(band))) return true;
        }
        return false;
    }

    /* ---------- Death and return ---------- */

    /**
     * Outside hardcore, black may call a player as they respawn.
     */
    @SubscribeEvent
    static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Respawns from leaving the End are excluded, and so is hardcore, where black comes
        // through risesInHardcore instead.
        if (event.isEndConquered() || !GLConfig.SERVER.ringsChoose() || hardcore(player)) return;

        Spectrum black = GLRegistries.BLACK.get();
        if (!Lights.on(black) || !RingCensus.room(player.server, black)) return;

        Ledger ledger = ledger(player);
        long now = player.level().getGameTime();
        if (!Worthiness.checkWorthiness(player, black, bar(ledger, black)).fit()) return;
        if (!rested(ledger, black, now) || !isStoryPaced(ledger, black, now) || KeptRings.has(player, black)) return;


        // The seeker starts 1.5 blocks below the player's feet.
        call(player, black, player.position().add(0, -1.5, 0));
    }

    /**
     * A red or black ring may save a dying player, cancelling the death.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer
                || player.isSpectator() || !GLConfig.SERVER.ringsChoose()) return;

        // Red is tried first. Black in hardcore is only tried when red did not save them.
        if (deathsDoor(player) || risesInHardcore(player)) event.setCanceled(true);
    }

    /**
     * At death's door, red may come and spare the player.
     */
    private static boolean deathsDoor(ServerPlayer player) {
        Spectrum band = GLRegistries.RED.get();
        if (!Lights.on(band) || !RingCensus.room(player.server, band)) return false;

        Ledger ledger = ledger(player);
        if (!Worthiness.checkWorthiness(player, band, Worthiness.bar(ledger, band, Worthiness.Bar.WORTHY)).fit()) return false;
        // After three refusals red no longer comes at death's door.
        if (ledger.refusals(band.name()) >= 3) return false;

        if (rested(ledger, band, player.level().getGameTime()) && rollMoment(player) && !KeptRings.has(player, band)) {
            // The player is restored before the ring is given, so bestow acts on a living player.
            spare(player);
            ledger.markCalled(band.name(), player.level().getGameTime());
            say(player, band, "calling.createlanterns.deaths_door");
            bestow(player, band);
            return true;
        }

        return false;
    }

    /**
     * In hardcore, black may raise a dying player: other rings that would stay on are stripped and
     * the black ring is given.
     *
     * @return whether the player was spared
     */
    private static boolean risesInHardcore(ServerPlayer player) {
        Spectrum band = GLRegistries.BLACK.get();
        if (!hardcore(player) || !Lights.on(band) || !RingCensus.room(player.server, band)) return false;
        // The chance is rolled before checking whether they already keep black, so the roll is
        // spent either way.
        if (!roll(player, GLConfig.SERVER.calling().hardcoreRiseChance())) return false;

        if (KeptRings.has(player, band)) return false;
        spare(player);
        burst(player.serverLevel(), player.position(), band, 40);
        ledger(player).markCalled(band.name(), player.level().getGameTime());
        say(player, band, "calling.createlanterns.risen");
        // Rings that would stay on come off before the black one is worn.
        if (RingService.worn(player) instanceof RingState other && !other.other().isEmpty()
                && RingService.staysOn(player, other.other())) {
            RingService.stripOther(player);
        }
        while (RingService.worn(player) instanceof RingState omni && omni.isWorn()
                && RingService.staysOn(player, omni.ring())) {
            RingService.strip(player);
        }
        bestow(player, band);
        return true;
    }

    /** Half health, no fire, no effects. */
    private static void spare(ServerPlayer player) {
        // Half of max health, so 20 becomes 10.
        player.setHealth(player.getMaxHealth() * 0.5f);
        player.clearFire();
        player.removeAllEffects();
    }

    /* ---------- The union ---------- */

    /**
     * Fuse one ring of every enabled rainbow colour into a white ring.
     *
     * @return whether the white ring was made
     */
    public static boolean unite(ServerPlayer player) {
        Spectrum white = GLRegistries.WHITE.get();
        if (!Lights.on(white)) return false;

        List<ItemStack> seven = new ArrayList<>();
        List<Spectrum> lights = new ArrayList<>();
        RingState state = RingService.worn(player);
        for (var holder : GLRegistries.RAINBOW_LIGHTS) {
            Spectrum band = holder.get();
            if (!Lights.on(band)) continue;   // a colour switched off is not needed
            ItemStack found = Worthiness.carried(player, band);
            // One missing enabled colour aborts before anything is taken.
            if (found == null) return false;
            seven.add(found);
            lights.add(band);
        }
        // With every rainbow colour switched off nothing is gathered, and no white ring is made
        // from nothing.
        if (seven.isEmpty() || !RingCensus.roomFor(player.server, white)) return false;

        // Worn rings among the found ones are taken off the hand first, then every found stack shrinks.
        if (state != null) {
            // Stacks are matched by identity, not by equal contents, so only the exact found
            // stacks come off the hand.
            RingService.clear(player, it -> seven.stream().anyMatch(match -> match == it), -1, 0);
        }
        // Each found stack loses one item, after any worn ones were cleared.
        for (ItemStack one : seven) one.shrink(1);
        // Each consumed ring frees its place in the census for that colour.
        for (Spectrum light : lights) RingCensus.gone(player.server, light);


        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 1.2, 0);
        for (Spectrum light : lights) burst(level, at, light, 24);

        say(player, white, "calling.createlanterns.united");
        bestow(player, white);
        return true;
    }

    /*
    Display
     */

    /**
     * A message in the colour's primary ink, italic.
     */
    static void say(ServerPlayer player, Spectrum band, String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args)
                .withStyle(style -> style.withColor(band.palette().primary()).withItalic(true)));
    }

    static void burst(ServerLevel level, Vec3 at, Spectrum band, int count) {
        LightFx.send(level, LightFx.Kind.BURST, at, new Vec3(0.6, 0.8, 0.6), band, count);
    }

    /* ---------- The items the registries built ---------- */

    /**
     * The ring item of a colour; rings and batteries are registered in the same order as the bands.
     */
    public static Item ring(Spectrum band) {
        return GLItems.POWER_RINGS.get(index(band)).get();
    }

    public static Item battery(Spectrum band) {
        return GLItems.POWER_BATTERIES.get(index(band)).get();
    }

    /** The band's registry position, or green's if it is not registered. */
    private static int index(Spectrum band) {
        for (int i = 0; i < GLRegistries.BANDS.size(); i++) {
            if (GLRegistries.BANDS.get(i).get() == band) return i;
        }
        // An unregistered band falls back to green's position, so it gets the green ring and
        // battery.
        return GLRegistries.BANDS.indexOf(GLRegistries.GREEN);
    }

    static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // What does not fit in the inventory is dropped at the player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /**
     * The colour whose registry path is this name, if any.
     */
    @Nullable
    public static Spectrum band(String name) {
        for (var holder : GLRegistries.BANDS) {
            // Matches the registry path, not band.name().
            if (holder.getId().getPath().equals(name)) return holder.get();
        }
        return null;
    }
}
