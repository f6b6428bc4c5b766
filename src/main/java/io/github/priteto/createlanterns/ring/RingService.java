package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.compat.Curios;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.ConstructWill;
import io.github.priteto.createlanterns.dust.EmotionDust;
import io.github.priteto.createlanterns.network.BlueprintSyncPayload;
import io.github.priteto.createlanterns.network.ProfileSyncPayload;
import io.github.priteto.createlanterns.network.RingEventPayload;
import io.github.priteto.createlanterns.network.WillpowerPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side handling of a Lantern's Ring: putting it on, taking it off,
 * bonding it, lighting it and syncing its state to clients.
 *
 * <p>Every change resyncs the ring attachment immediately.
 */
public final class RingService {

    public static final int DEACTIVATION_TICKS = 8;
    public static final int DEPLETION_TICKS = 16;
    public static final float RELIGHT_ENERGY = 1.0F;

    private RingService() {}

    /**
     * What a Ring did when offered: it went on, it was refused, or it
     * judged the wearer unworthy and flew off.
     */
    public enum Outcome { WORN, REFUSED, FLEW_OFF }

    /**
     * The result of offering a Ring from the hand: what happened, and what
     * the hand holds afterwards.
     */
    public record WearResult(Outcome outcome, ItemStack leftInHand) {
        /** Did the Ring go on. */
        public boolean worn() {
            return outcome == Outcome.WORN;
        }
    }

    /** The ring currently worn, or null. Does not create the attachment. */
    public static @Nullable RingState worn(ServerPlayer player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn() ? state : null;
    }

    /** The Lantern's profile. */
    public static LanternProfile profile(ServerPlayer player) {
        return player.getData(GLAttachments.PROFILE);
    }

    /** Raises willpower by the given amount, scaled by the player's emotion dust multiplier. */
    public static void train(ServerPlayer player, float by) {
        var profile = profile(player);
        // No cap is applied here. Training by 2 with a multiplier of 1.5 adds 3.
        profile.setWillpower(profile.willpower()
                + by * EmotionDust.willTimes(player));
    }

    /**
     * Offers a Ring from the hand. An unbonded Ring first judges the
     * wearer's worth; an unworthy wearer sees it fly off.
     */
    public static WearResult wear(ServerPlayer player, ItemStack held) {
        return wear(player, held, false);
    }

    /**
     * Puts a bestowed Ring on: the worthiness trial is skipped and the Ring
     * binds to the wearer even in creative mode.
     */
    public static WearResult bestow(ServerPlayer player, ItemStack ring) {
        return wear(player, ring, true);
    }

    /**
     * Shared by {@link #wear(ServerPlayer, ItemStack)} and {@link #bestow}:
     * {@code held} is the stack in hand, {@code chose} marks a bestowal.
     */
    private static WearResult wear(ServerPlayer player, ItemStack held, boolean chose) {
        Outcome outcome = judge(player, held, chose);
        // A refused ring leaves the hand untouched, so the same stack is handed back.
        if (outcome == Outcome.REFUSED) return new WearResult(outcome, held);
        // The hand keeps all but the one ring offered: holding 3 leaves 2, and holding 1 leaves an
        // empty stack.
        ItemStack remainder = held.copyWithCount(held.getCount() - 1);
        if (outcome == Outcome.FLEW_OFF) {
            Calling.rejectRing(player, held.copyWithCount(1));
            return new WearResult(outcome, remainder);
        }
        ItemStack previous = putOnUnchecked(player, held.copyWithCount(1), chose);
        // With exactly one ring in hand, the ring worn before (empty if none) takes its place in
        // the hand. With more, the hand keeps the rest and the old ring goes to the inventory.
        if (remainder.isEmpty()) return new WearResult(outcome, previous);
        give(player, previous);
        return new WearResult(outcome, remainder);
    }

    /**
     * Decides whether this item may be put on as the main ring.
     */
    private static Outcome judge(ServerPlayer player, ItemStack ring, boolean chose) {
        // These refusals, like the disabled-light one below, send no REJECT event. Only the bond
        // and stays-on refusals do.
        if (!(ring.getItem() instanceof RingItem)
                || player.isSpectator() || player instanceof FakePlayer) {
            return Outcome.REFUSED;
        }
        // Rings of a disabled light are refused.
        if (!Lights.on(RingItem.spectrum(ring))) {
            return Outcome.REFUSED;
        }
        // A ring bonded to someone else refuses when bonds are enforced.
        RingBond bond = RingItem.bond(ring);
        if (bond != null && !bond.isBearer(player) && GLConfig.SERVER.enforceBond()) {
            sendEvent(player, RingEventType.REJECT);
            return Outcome.REFUSED;
        }
        // A worn ring that stays on can't be replaced.
        RingState worn = worn(player);
        if (worn != null && staysOn(player, worn.ring())) {
            sendEvent(player, RingEventType.REJECT);
            return Outcome.REFUSED;
        }
        // Only unbonded rings face the trial, and a bestowal skips it. A ring bonded to someone
        // else gets this far only when bonds are not enforced. Creative mode does not skip the
        // trial here, unlike judgeOther.
        if (bond == null && !chose
                && !Calling.worthy(player, RingItem.spectrum(ring))) {
            return Outcome.FLEW_OFF;
        }
        return Outcome.WORN;
    }

    /** Puts the ring on without judging it; returns the ring worn before. */
    private static ItemStack putOnUnchecked(ServerPlayer player, ItemStack ring, boolean chose) {
        ring.remove(GLDataComponents.SHOWN);
        // An unbonded ring binds to its wearer, except when put on in
        // creative mode without being bestowed.
        boolean binds = RingItem.bond(ring) == null
                && (chose || !player.isCreative());
        if (binds) {
            ring.set(GLDataComponents.BOND, RingBond.of(player));
            Calling.gotRing(player, RingItem.spectrum(ring));
        }
        SuitStyle.settle(ring,
                player.getRandom());
        var state = player.getData(GLAttachments.RING);
        long now = player.level().getGameTime();
        // The ring being replaced takes its constructs, flight, suit and lasers with it.
        if (state.isWorn()) {
            ConstructService.releaseAll(player);
            RingFlight.land(player);
            RingSuit.dismiss(player, state);
            ShoulderLasers.dismiss(player);
        }
        // The ring starts with the charge stored on it.
        ItemStack previous = state.wear(ring,
                RingItem.storedCharge(ring), now);
        refreshCapacity(state);
        sendProfile(player);
        // A bestowal reports BESTOWED even when it also binds.
        sendEvent(player, chose ? RingEventType.BESTOWED
                : binds ? RingEventType.BIND : RingEventType.WEAR);
        sync(player, state);
        CorpsSounds.ringOn(player, ring);
        return previous;
    }

    /** Takes the worn ring off into the inventory; spectators can't. */
    public static void takeOff(ServerPlayer player) {
        if (player.isSpectator()) return;
        give(player, pullOff(player));
    }

    /**
     * Takes the worn ring off unless it stays on, and returns it
     * (empty if nothing came off).
     */
    public static ItemStack pullOff(ServerPlayer player) {
        return pullOff(player, false);
    }

    /** Forces the worn ring off and gives it to the player. */
    public static void strip(ServerPlayer player) {
        give(player, pullOff(player, true));
    }

    /**
     * Takes the worn ring off and returns it; {@code force} ignores
     * whether the ring stays on.
     */
    public static ItemStack pullOff(ServerPlayer player, boolean force) {
        RingState state = worn(player);
        if (state == null) return ItemStack.EMPTY;
        if (!force && staysOn(player, state.ring())) {
            sendEvent(player, RingEventType.REJECT);
            return ItemStack.EMPTY;
        }
        // Teardown runs before takeOff, while the state still holds the ring being removed.
        prepareRemoval(player, state);
        ItemStack ring = state.takeOff();
        if (state.isWorn()) {
            // A ring is still worn: recompute the capacity.
            refreshCapacity(state);
        }
        sync(player, state);
        return ring;
    }

    /**
     * Everything that ends when a Ring leaves the finger: constructs,
     * flight, suit and shoulder lasers.
     */
    private static void prepareRemoval(ServerPlayer player, RingState state) {
        ConstructService.releaseAll(player);
        RingFlight.land(player);
        RingSuit.dismiss(player, state);
        ShoulderLasers.dismiss(player);
        sendEvent(player, RingEventType.REMOVE);
    }

    /**
     * Capacity is the sum of the worn rings' capacities.
     */
    static void refreshCapacity(RingState state) {
        // An unworn state keeps its last capacity unchanged.
        if (!state.isWorn()) return;
        // Example: rings of capacity 100 and 50 give 150. With no second ring, the first ring's
        // capacity is used alone.
        state.setCapacity(RingItem.capacity(state.ring())
                + (state.other().isEmpty()
                        ? 0f : RingItem.capacity(state.other())));
    }

    /**
     * Puts a second Ring on beside the worn one. A second ring already worn
     * is taken off and handed to {@code wornBefore}.
     */
    public static Outcome putOnOther(ServerPlayer player, ItemStack ring, Consumer<ItemStack> wornBefore) {
        RingState worn = worn(player);
        if (worn == null) return Outcome.REFUSED;
        // The second ring already worn is checked first. If it stays on, the new ring is never
        // judged.
        if (!worn.other().isEmpty() && staysOn(player, worn.other())) {
            sendEvent(player, RingEventType.REJECT);
            return Outcome.REFUSED;
        }
        Outcome outcome = judgeOther(player, ring);
        // The old second ring comes off whatever the outcome, even when the new ring is refused or
        // flies off. It can't stay on at this point, because that case already returned above.
        if (!worn.other().isEmpty()) wornBefore.accept(pullOffOther(player));
        switch (outcome) {
            case WORN -> {
                ItemStack one = ring.copyWithCount(1);
                one.remove(GLDataComponents.SHOWN);
                // Binds like the first ring (see putOnUnchecked).
                boolean binds = RingItem.bond(one) == null
                        && !player.isCreative();
                if (binds) {
                    one.set(GLDataComponents.BOND, RingBond.of(player));
                    Calling.gotRing(player, RingItem.spectrum(one));
                }
                SuitStyle.settle(one,
                        player.getRandom());
                // The main ring stays worn, so its flight, suit and lasers are left alone.
                worn.wearOther(one, RingItem.storedCharge(one));
                refreshCapacity(worn);
                sendEvent(player, binds ? RingEventType.BIND : RingEventType.WEAR);
                sync(player, worn);
                CorpsSounds.ringOn(player, one);
            }
            case FLEW_OFF -> Calling.rejectRing(player, ring.copyWithCount(1));
            default -> {}
        }
        return outcome;
    }

    /** Decides whether this item may be put on as the second ring. */
    private static Outcome judgeOther(ServerPlayer player, ItemStack ring) {
        if (!(ring.getItem() instanceof RingItem)
                || player.isSpectator() || player instanceof FakePlayer) {
            return Outcome.REFUSED;
        }
        if (!GLConfig.SERVER.rings().allowsSecondRing()) {
            sendEvent(player, RingEventType.REJECT);
            return Outcome.REFUSED;
        }
        if (!Lights.on(RingItem.spectrum(ring))) return Outcome.REFUSED;
        RingBond bond = RingItem.bond(ring);
        if (bond != null && !bond.isBearer(player) && GLConfig.SERVER.enforceBond()) {
            sendEvent(player, RingEventType.REJECT);
            return Outcome.REFUSED;
        }
        // Creative mode skips the trial for a second ring, while judge() still applies it to the
        // main ring.
        if (bond == null && !player.isCreative()
                && !Calling.worthy(player, RingItem.spectrum(ring))) {
            return Outcome.FLEW_OFF;
        }
        return Outcome.WORN;
    }

    /** Takes the second ring off unless it stays on, and returns it. */
    public static ItemStack pullOffOther(ServerPlayer player) {
        return pullOffOther(player, false);
    }

    /** Forces the second ring off and gives it to the player. */
    public static void stripOther(ServerPlayer player) {
        give(player, pullOffOther(player, true));
    }

    /** Takes the second ring off; {@code force} ignores whether it stays on. */
    public static ItemStack pullOffOther(ServerPlayer player, boolean force) {
        RingState worn = worn(player);
        if (worn == null || worn.other().isEmpty()) return ItemStack.EMPTY;
        if (!force && staysOn(player, worn.other())) {
            sendEvent(player, RingEventType.REJECT);
            return ItemStack.EMPTY;
        }
        ItemStack ring = worn.takeOffOther();
        refreshCapacity(worn);
        sendEvent(player, RingEventType.REMOVE);
        sync(player, worn);
        return ring;
    }

    /**
     * {@code /clear} support: removes worn rings matching the filter and
     * returns how many matched. A {@code maxCount} of 0 only counts. The
     * second ring is checked first.
     */
    public static int clear(ServerPlayer player, Predicate<ItemStack> filter, int maxCount, int cleared) {
        RingState worn = worn(player);
        if (worn == null) return 0;
        boolean counting = maxCount == 0;
        // A maxCount below 0 means no limit. Otherwise room is what the command may still take:
        // maxCount 5 with 4 already cleared leaves room for 1, and the second ring claims it
        // first. With room 0 or less, nothing is taken.
        int room = maxCount <= 0 ? Integer.MAX_VALUE : maxCount - cleared;
        int taken = 0;
        if (taken < room && !worn.other().isEmpty() && filter.test(worn.other())) {
            // Forced, so a ring that stays on is still cleared.
            if (!counting) pullOffOther(player, true);
            taken++;
        }
        if (taken < room && worn.isWorn() && filter.test(worn.ring())) {
            if (!counting) pullOff(player, true);
            taken++;
        }
        // This count covers this player alone and is not added to cleared.
        return taken;
    }

    /**
     * Puts a ring on in place of the worn one, handing the old ring to
     * {@code wornBefore}. If the new ring doesn't go on, the old one still
     * comes off unless it stays on.
     */
    public static Outcome putOn(ServerPlayer player, ItemStack ring, Consumer<ItemStack> wornBefore) {
        // Judged while the old ring is still worn, so an old ring that stays on makes judge()
        // refuse.
        Outcome outcome = judge(player, ring, false);
        RingState worn = worn(player);
        if (outcome == Outcome.WORN) {
            // The old ring's removal is announced here. Constructs, flight, suit and lasers then
            // get released a second time inside putOnUnchecked.
            if (worn != null) prepareRemoval(player, worn);
            wornBefore.accept(putOnUnchecked(player, ring.copyWithCount(1), false));
            return outcome;
        }
        // Already guarded by staysOn, so pullOff sends no second REJECT.
        if (worn != null && !staysOn(player, worn.ring())) wornBefore.accept(pullOff(player));
        if (outcome == Outcome.FLEW_OFF)
            Calling.rejectRing(player, ring.copyWithCount(1));
        return outcome;
    }

    /** Whether this ring refuses to come off: a red ring, when configured
     *  so, unless a blue ring worn alongside is allowed to free it. */
    public static boolean staysOn(Player player, ItemStack ring) {
        if (!GLConfig.SERVER.redRingStays()
                || !(ring.getItem() instanceof RingItem)
                || !RingItem.spectrum(ring).name().equals("red")) return false;
        // A red ring stays on unless blue may free red and the player wears a blue ring whose
        // light is on, as main or second ring.
        return !GLConfig.SERVER.calling().blueFreesRed() || !wearsBlue(player);
    }

    /** Whether a blue ring may free a red one: allowed by config and the
     *  blue light is on. */
    public static boolean canBlueFreeRed() {
        return GLConfig.SERVER.calling().blueFreesRed()
                && Lights.on(GLRegistries.BLUE.get());
    }

    /** Whether the player wears a blue ring whose light is on. */
    static boolean wearsBlue(Player player) {
        RingState worn = player.getExistingDataOrNull(GLAttachments.RING);
        // An empty second slot fails the RingItem check in blue(), so only real rings count.
        return worn != null && worn.isWorn()
                && (blue(worn.ring()) || blue(worn.other()));
    }

    private static boolean blue(ItemStack ring) {
        return ring.getItem() instanceof RingItem
                && RingItem.spectrum(ring).name().equals("blue")
                && Lights.on(RingItem.spectrum(ring));
    }

    /** Game time of each player's pending bond release request. */
    private static final Map<UUID, Long> PENDING_RELEASE = new HashMap<>();

    /** A second request within this many ticks confirms the release. */
    public static final int RELEASE_CONFIRM_TICKS = 60;

    /**
     * Releases the bond of a ring held by its bearer; the first request
     * only asks for confirmation, a second one in time releases it.
     *
     * @return true if the ring is bonded to this player and the request
     *         was handled
     */
    public static boolean releaseHeldBond(ServerPlayer player, ItemStack ring) {
        RingBond bond = RingItem.bond(ring);
        if (bond == null || !bond.isBearer(player)) return false;
        long now = player.level().getGameTime();
        // A request after the confirmation window lapsed starts over.
        Long askedAt = PENDING_RELEASE.remove(player.getUUID());
        // The window is inclusive: asked at tick 100, a request at 160 releases, while one at 161
        // asks again.
        if (askedAt != null && now - askedAt <= RELEASE_CONFIRM_TICKS) {
            ring.remove(GLDataComponents.BOND);
            sendEvent(player, RingEventType.RELEASED);
        } else {
            PENDING_RELEASE.put(player.getUUID(), now);
            sendEvent(player, RingEventType.ASK_AGAIN);
        }
        // Also true when the call only asked for confirmation.
        return true;
    }

    /** Drops the player's pending release request. */
    public static void forget(ServerPlayer player) {
        PENDING_RELEASE.remove(player.getUUID());
    }

    /**
     * Takes off the worn ring and removes its bond, if it is unbonded or
     * bonded to this player.
     */
    public static void releaseBond(ServerPlayer player) {
        RingState state = worn(player);
        if (state == null) return;
        RingBond bond = RingItem.bond(state.ring());
        // Rings bonded to another player are left on.
        if (!(bond == null || bond.isBearer(player))) return;
        // Same teardown as prepareRemoval, but announced as RELEASED rather than REMOVE.
        ConstructService.releaseAll(player);
        RingFlight.land(player);
        RingSuit.dismiss(player, state);
        ShoulderLasers.dismiss(player);
        sendEvent(player, RingEventType.RELEASED);
        ItemStack ring = state.takeOff();
        ring.remove(GLDataComponents.BOND);
        sync(player, state);
        give(player, ring);
    }

    /**
     * Starts lighting the ring if its lights and the dimension allow it;
     * {@code tell} decides whether a refusal is reported to the player.
     */
    public static boolean light(ServerPlayer player, RingState state, boolean tell) {
        // An already lit ring returns true without checks or a sync.
        if (state.power().isOn()) return true;
        if (player.isSpectator() || !mayLight(player, state, tell)) return false;
        // Activation time depends on the Lantern's willpower.
        long now = player.level().getGameTime();
        state.setPower(RingPower.ACTIVATING, now,
                Willpower.activationTicks(profile(player).willpower()));
        sync(player, state);
        return true;
    }

    /**
     * Starts winding down a lit ring.
     */
    public static void douse(ServerPlayer player) {
        RingState state = worn(player);
        if (state == null || !state.power().isOn()) return;
        // 8 is DEACTIVATION_TICKS written out, so keep the two equal.
        state.setPower(RingPower.DEACTIVATING, player.level().getGameTime(), 8);
        sync(player, state);
    }

    /** Whether this ring may light here, reporting a fizzle if not. */
    public static boolean mayLight(ServerPlayer player, RingState state) {
        return mayLight(player, state, true);
    }

    /** {@code tell}: whether to send a FIZZLE event when the answer is no. */
    static boolean mayLight(ServerPlayer player, RingState state, boolean tell) {
        // Every light band the ring uses must be on.
        for (Spectrum band : LightPowers.bands(state)) {
            if (!Lights.on(band)) {
                if (tell) sendEvent(player, RingEventType.FIZZLE);
                return false;
            }
        }
        if (!GLConfig.SERVER.world().ringsWork(player.level().dimension())) {
            if (tell) sendEvent(player, RingEventType.FIZZLE);
            return false;
        }
        return true;
    }

    /**
     * Lights the worn ring; an unlit ring needs at least
     * {@link #RELIGHT_ENERGY} energy to relight.
     */
    public static boolean wake(ServerPlayer player) {
        RingState state = worn(player);
        if (state == null || player.isSpectator()) return false;
        // Energy matters only for an unlit ring. A lit one goes straight to light(), which returns
        // true.
        if (!state.power().isOn() && state.energy() < RELIGHT_ENERGY) {
            sendEvent(player, RingEventType.FIZZLE);
            return false;
        }
        return light(player, state, true);
    }

    /**
     * Empties the ring and winds it down.
     */
    static void deplete(ServerPlayer player, RingState state, long now) {
        state.setEnergy(0);
        // 16 is DEPLETION_TICKS written out, so keep the two equal.
        state.setPower(RingPower.DEACTIVATING, now, 16);
        sendEvent(player, RingEventType.DEPLETED);
    }

    /**
     * A blow to a lit ring: willpower reduces how much resolve is lost,
     * and losing all resolve breaks the constructs.
     */
    public static void shake(ServerPlayer player, float severity) {
        RingState state = worn(player);
        // Zero or negative severity is ignored, as is an unworn or unlit ring.
        if (state == null || !state.power().isOn() || severity <= 0) return;
        float will = profile(player).willpower();
        float lost = severity * Willpower.resolveFragility(will);
        state.shake(lost, player.level().getGameTime());
        // Shudder strength is the loss divided by 0.4, capped at 1: losing 0.2 gives 0.5, and
        // losing 0.4 or more gives 1.
        ConstructWill.shudder(player, ConstructWill.Shudder.BLOW, Math.min(1f, lost / 0.4f));
        // Checked after the blow lands, so resolve reaching exactly 0 also breaks the constructs.
        if (state.resolve() <= 0) {
            ConstructService.breakWill(player);
        }
    }

    /**
     * Pushes ring state to the client: mirrors the focus to the profile
     * and syncs the ring attachment immediately.
     */
    public static void sync(ServerPlayer player, RingState state) {
        if (state.isWorn()) {
            // Only while worn; an unworn state leaves the profile's last focus in place.
            profile(player).focus(RingItem.spectrum(state.ring()).name());
        }
        // Runs before syncData, so whatever it updates goes out in this same sync.
        state.syncStoredCharge();
        player.syncData(GLAttachments.RING);
        state.markSynced(player.level().getGameTime());
        Curios.mirror(player);
    }

    /**
     * Sends the unsent blueprints and the profile to the client.
     */
    public static void sendProfile(ServerPlayer player) {
        sendProfile(player, false);
    }

    /**
     * @param all send every blueprint, not only the unsent ones
     */
    public static void sendProfile(ServerPlayer player, boolean all) {
        var profile = profile(player);
        profile.told();
        // Blueprints go out before the profile payload.
        for (int slot : profile.unsent(all)) {
            send(player, new BlueprintSyncPayload(
                    slot, profile.blueprint(slot).map(Blueprint::shape)));
        }
        send(player, ProfileSyncPayload.of(profile));
    }

    /** Sends the willpower to the client, only when it changed. */
    public static void sendWillpower(ServerPlayer player) {
        LanternProfile profile = profile(player);
        if (profile.pollWillpowerChanged()) {
            send(player, new WillpowerPayload(profile.willpower()));
        }
    }

    /** Sends a ring event to the player, and to everyone watching them
     *  if the event type is broadcast. */
    public static void sendEvent(ServerPlayer player, RingEventType type) {
        var payload = new RingEventPayload(player.getId(), type);
        send(player, payload);
        // The player always gets the event directly; watchers get it only for broadcast types.
        if (type.broadcast && player.level() instanceof ServerLevel level) {
            for (ServerPlayer watcher : level.getChunkSource().chunkMap.getPlayersWatching(player)) {
                send(watcher, payload);
            }
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Only send to clients that have the channel.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Ignores empty stacks, which pullOff returns whenever nothing came off.
        if (stack.isEmpty()) return;
        // Whatever the inventory can't take is dropped into the world.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
