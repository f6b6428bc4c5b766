package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.construct.ConstructWill;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Everything a ring actually does: the cast abilities, their wind-up, and the passives each lit
 * band keeps while worn.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class LightPowers {

    /**
     * What casting costs and how patient the caster must be, fresh from the config.
     *
     * @param cost     the willpower it draws
     * @param cooldown the window, in ticks, its slot is then locked for
     * @param windUp   how long a deliberate cast is held before it fires, in ticks
     */
    public record Power(float cost, int cooldown, int windUp) {}

    /** A power's terms, read from the server config. */
    public static Power power(Ability ability) {
        return GLConfig.SERVER.powers().powerOf(ability);
    }

    /** How long a deliberate cast of this power is gathered before it fires, in ticks. */
    public static int windUp(Ability ability) {
        return GLConfig.SERVER.powers().windUp(ability);
    }

    /** The same, by a light's key; null for a band with no cast. */
    @Nullable
    public static Power power(String band) {
        return GLConfig.SERVER.powers().powerOf(band);
    }

    /** The base terms of the band's first ability. */
    @Nullable
    public static Power basePower(String band) {
        Ability first = Abilities.first(band);
        return first != null ? first.base() : null;
    }

    /** The wind-up for a band's quick cast. */
    public static int windUp(String band) {
        return GLConfig.SERVER.powers().windUp(band);
    }

    /**
     * A wind-up in flight: which ability was gathered (by key, re-resolved at release), the game
     * time it fires at, and the dimension it was charged in.
     */
    record Pending(String ability, long at, ResourceKey<Level> level) {}

    /**
     * Keyed by player UUID, holding at most one wind-up per player. An entry leaves only when it
     * fires, breaks, is forgotten, or the server stops.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** The resolve an ultimate must hold while gathering; below it the cast breaks. */
    public static final float MIN_ULTIMATE_RESOLVE = 0.5F;

    /** How far Yellow's fear reaches, in blocks. */
    static final double TERROR_RANGE = 12.0;

    /** How far Orange's pull reaches. */
    static final double COVET_RANGE = 24.0;

    /** How far Blue's healing reaches. */
    static final double HOPE_RANGE = 12.0;

    /** How far Indigo's blink carries. */
    static final double BLINK_RANGE = 32.0;

    /** How far Violet's crystal reaches. */
    static final double CRYSTAL_RANGE = 24.0;

    /** How far Ultraviolet's vanish shakes off pursuers. */
    static final double VANISH_RANGE = 32.0;

    /** How far Gold's rapture reaches. */
    static final double RAPTURE_RANGE = 16.0;

    /** How far Black's drain reaches. */
    static final double DRAIN_RANGE = 24.0;

    /** How far White's life carries. */
    static final double LIFE_RANGE = 16.0;

    /** The harm the drain deals, and the heal it gives back. */
    static final float DRAIN_HARM = 9.0F;
    static final float DRAIN_HEAL = 9.0F;

    /** The lesser heal drawn from an undead target. */
    static final float DRAIN_HEAL_UNDEAD = 3.0F;

    /** The heal Life gives the living, and the damage it deals the undead. */
    static final float LIFE_HEAL = 14.0F;
    static final float LIFE_SEAR_DAMAGE = 16.0F;

    /** The Mending and Searing strengths Life leaves behind. */
    static final float LIFE_MENDING = 1.4F;
    static final float LIFE_SEARING = 2.0F;

    /** Fear held by the terror cast, in ticks. */
    static final int TERROR_TICKS = 160;

    /** The fear a mob struck by a Yellow wearer falls into, in ticks. */
    static final int STRUCK_FEAR_TICKS = 60;

    /** How long a crystal holds, in ticks. */
    static final int CRYSTAL_TICKS = 160;

    /** How long a vanished caster's pursuers stay lost, in ticks. */
    static final int LOST_TICKS = 200;

    /** The shield a resolve brings: its duration in ticks and its strength. */
    static final int SHIELD_TICKS = 600;

    /**
     * Base durations in ticks, scaled by cast strength.
     */
    static final int VANISH_TICKS = 300;
    static final int RAPTURE_TICKS = 600;
    /**
     * Shield strength, scaled by cast strength.
     */
    static final float SHIELD = 8.0F;

    /** White's rescue from a lethal hit: its own cooldown, its energy cost and its cooldown key. */
    static final int LIFE_SAVE_COOLDOWN = 12000;
    /**
     * 12000 ticks is ten minutes at 20 ticks a second.
     */
    static final float LIFE_SAVE_COST = 100.0F;
    static final String LIFE_SAVE_KEY = "white.save";

    /** When each undead was last struck by a Black wearer (see {@link #onStruck}). */
    private static final Map<UUID, Long> UNDEAD_HIT_TIMES = new HashMap<>();

    /**
     * The band currently casting, so that shared helpers deep inside {@link #act} answer with its
     * light. Null outside a cast, where the ring's own band answers.
     */
    @Nullable
    private static Spectrum castingLight;

    static final double PLASMA_AIM_RANGE = 64.0;
    /**
     * The cap on drawn streaks per cover cast.
     */
    private static final int MAX_COVET_STREAKS = 32;
    static final String CRYSTAL_TAG = "createlanterns:crystal_was_still";
    static final String PAUSED_TAG = "createlanterns:paused_was_still";
    private static final String OLD_SHELL_TAG = "createlanterns:crystal";
    /**
     * The distance in blocks, in front of the feet, where the slam effect lands.
     */
    static final double SLAM_POINT_OFFSET = 0.7;

    private LightPowers() {}

    // =================== the gate ===================

    /** The band a worn, powered ring draws on right now, or null. */
    @Nullable
    public static Spectrum lit(@Nullable Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return null;
        RingState state = RingService.worn(player);
        if (state == null || !state.power().isOn()) return null;

        return RingItem.spectrum(state.ring());
    }

    /** Whether any band of a worn, powered ring carries this light. */
    static boolean lit(@Nullable Entity entity, String band) {
        if (!(entity instanceof ServerPlayer player)) return false;
        RingState state = RingService.worn(player);
        if (state == null || !state.power().isOn()) return false;

        for (Spectrum light : bands(state)) {
            if (light.name().equals(band)) return true;
        }
        return false;
    }

    /** Whether a band's passive is on for this player: the light lit and the passive enabled. */
    static boolean hasPassive(@Nullable Entity entity, String band) {
        return lit(entity, band) && GLConfig.SERVER.powers().passive(band);
    }

    /** Whether the powers may reach another player: the stock PvP check plus the config switch. */
    static boolean canHarm(ServerPlayer player, Player other) {
        return player.canHarmPlayer(other) && GLConfig.SERVER.world().pvpPowers();
    }

    /** The bands a ring answers with: its own light, or both lights of a twin ring. */
    public static List<Spectrum> bands(RingState state) {
        Spectrum first = RingItem.spectrum(state.ring());
        if (!state.wearsTwo()) return List.of(first);

        Spectrum second = RingItem.spectrum(state.other());
        // A twin ring with two rings of the same light answers with one band, so its passive runs
        // once.
        return second == first ? List.of(first) : List.of(first, second);
    }

    /** The bands a player may choose between: those with at least one ability. */
    public static List<Spectrum> choices(RingState state) {
        List<Spectrum> choices = new ArrayList<>();
        for (Spectrum band : bands(state)) {
            if (!Abilities.of(band).isEmpty()) choices.add(band);
        }
        return choices;
    }

    public static List<String> names(List<Spectrum> lights) {
        return lights.stream().map(Spectrum::name).toList();
    }

    /** Which band a cast speaks in: the wearer's choice, validated against {@link #choices}. */
    @Nullable
    public static Spectrum chosen(RingState state) {
        List<Spectrum> choices = choices(state);
        String name = PowerChoice.resolve(names(choices), state.chosen());
        // Null when the resolved name is not among the choices, for example when no band has an
        // ability.
        for (Spectrum band : choices) if (band.name().equals(name)) return band;
        return null;
    }

    /** Sets the wearer's chosen band, if it is one of their choices. */
    public static boolean choose(ServerPlayer player, String light) {
        RingState state = RingService.worn(player);
        if (state == null || player.isSpectator()
                || !PowerChoice.valid(names(choices(state)), light)) return false;

        if (!light.equals(state.chosen())) {
            state.setChosen(light);
            RingService.sync(player, state);
        }
        return true;
    }

    /** The abilities of a light that this world has enabled. */
    public static List<Ability> enabledAbilities(String light) {
        return Abilities.of(light).stream()
                .filter(LightPowers::isPowerEnabled)
                .toList();
    }

    /** The ability ids offered by more than one of the given lights. */
    public static Set<String> sharedIds(List<Spectrum> lights) {
        Set<String> seen = new HashSet<>();
        // Insertion order keeps the shared ids in the order their repeats were first found.
        Set<String> shared = new LinkedHashSet<>();

        for (Spectrum light : lights) {
            for (Ability ability : enabledAbilities(light.name())) {
                if (!seen.add(ability.id())) shared.add(ability.id());
            }
        }

        return shared;
    }

    /** Every enabled ability of the given lights in order, each id once. */
    public static List<Ability> choiceAbilities(List<Spectrum> lights) {
        List<Ability> choices = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (Spectrum light : lights) {
            for (Ability ability : enabledAbilities(light.name())) {
                // For an id shared by several lights, the entry from the earliest light in the
                // list is the one kept.
                if (seen.add(ability.id())) choices.add(ability);
            }
        }
        return choices;
    }

    /** Finds the chosen ability in the menu: an exact match first, then one with the same id. */
    public static int indexOfChoice(List<Ability> choices, @Nullable Ability chosen) {
        if (chosen == null) return -1;
        // An exact match comes first. Otherwise the same id offered by another light is selected,
        // because choiceAbilities keeps only one entry per id.
        int exact = choices.indexOf(chosen);
        if (exact >= 0) return exact;
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).id().equals(chosen.id())) return i;
        }
        return -1;
    }

    @Nullable
    public static Ability chosenAbility(RingState state) {
        Spectrum light = chosen(state);
        if (light == null) return null;

        List<Ability> enabledAbilities = enabledAbilities(light.name());
        // With nothing enabled, this falls back to the first ability, which may be null. ready
        // then rejects it at isPowerEnabled.
        if (enabledAbilities.isEmpty()) return Abilities.first(light.name());

        String id = PowerChoice.resolve(Abilities.ids(enabledAbilities), state.pick(light.name()));
        return Abilities.find(light.name(), id);
    }

    /** Sets the chosen band and its ability; syncs only when something changed. */
    public static boolean chooseAbility(ServerPlayer player, String light, String ability) {
        RingState state = RingService.worn(player);
        if (state == null || player.isSpectator()
                || !PowerChoice.valid(names(choices(state)), light)
                || !PowerChoice.valid(Abilities.ids(enabledAbilities(light)), ability)) return false;

        // state is written and synced only when the band or the pick actually changes.
        if (!light.equals(state.chosen()) || !ability.equals(state.pick(light))) {
            state.setChosen(light);
            state.setPick(light, ability);
            RingService.sync(player, state);
        }
        return true;
    }

    /** How long casting locks the ability's slot. */
    public static int cooldown(RingState state, Ability ability, Power power) {
        return Staffs.cooldown(state, ability.light(), power.cooldown());
    }

    /** When the ability's slot opens again, in server game time. */
    public static long readyAt(RingState state, Ability ability) {
        return state.readyAt(ability.readyKey());
    }

    // =================== wind-up ===================

    /**
     * Begins gathering a deliberate cast of the chosen ability. Pressing again while shoulder
     * lasers are summoned dismisses them instead.
     */
    public static void gather(ServerPlayer player) {
        // One charge at a time.
        if (PENDING.containsKey(player.getUUID())) return;
        RingState state = RingService.worn(player);
        Ability ability = state != null ? chosenAbility(state) : null;
        // Dismissal is checked before the gate, so sending the lasers away costs nothing and works
        // even while the slot is cooling down.
        if (ShoulderLasers.is(ability) && ShoulderLasers.summoned(player)) {
            ShoulderLasers.dismiss(player);
            return;
        }
        // Not ready: nothing gathers.
        if (ability == null || ready(player, state, ability, true) == null) return;

        // An ultimate has to pass the resolve floor when it starts. While it gathers, shaken keeps
        // checking the same floor.
        if (ability.ultimate() && !steady(player, state, ability, true)) return;

        int windUp = windUp(ability);
        // Only the ability's key is stored. release looks it up again, so an ability that is gone
        // by then fizzles instead of casting.
        PENDING.put(player.getUUID(),
                new Pending(ability.key(), player.level().getGameTime() + windUp,
                        player.level().dimension()));

        RingService.sendEvent(player, RingEventType.POWER_GATHER);
        if (ability.ultimate()) LightAbilities.gathering(player, ability, windUp);
    }

    /** Whether the player is gathering a wind-up. */
    public static boolean gathering(ServerPlayer player) {
        return PENDING.containsKey(player.getUUID());
    }

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        if (PENDING.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;

        long now = level.getGameTime();
        // Due and broken ids are gathered first and removed afterwards, because removing from
        // PENDING while iterating its entry set would throw.
        List<UUID> due = new ArrayList<>();
        List<UUID> broken = new ArrayList<>();
        for (Map.Entry<UUID, Pending> entry : PENDING.entrySet()) {
            Pending pending = entry.getValue();
            // Each level tick handles only the wind-ups charged in its own dimension. A caster who
            // changes dimension is still resolved here, and release then fizzles on its dimension
            // check.
            if (pending.level() != level.dimension()) continue;

            // Due time is checked before resolve, so an ultimate that reaches its tick fires even
            // if resolve has just dropped. release does not test resolve again.
            if (now >= pending.at()) {
                due.add(entry.getKey());
                continue;
            }
            // For a player who is offline, shaken is false, so the entry waits until it is due and
            // is then dropped silently.
            if (shaken(level.getServer().getPlayerList().getPlayer(entry.getKey()), pending)) {
                broken.add(entry.getKey());
            }
        }

        for (UUID id : due) {
            Pending pending = PENDING.remove(id);
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) release(player, pending);
        }
        for (UUID id : broken) {
            // Fizzle only for an ability that still exists.
            Pending pending = PENDING.remove(id);
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null && Abilities.get(pending.ability()) != null) {
                RingService.sendEvent(player, RingEventType.FIZZLE);
            }
        }
    }

    /** An ultimate breaks when the caster's resolve drops below the floor while gathering. */
    private static boolean shaken(@Nullable ServerPlayer player, Pending pending) {
        Ability ability = Abilities.get(pending.ability());
        RingState state = player != null ? RingService.worn(player) : null;
        return ability != null && ability.ultimate() && state != null
                && state.resolve() < MIN_ULTIMATE_RESOLVE;
    }

    /** Completes a gather whose time is up, re-checking the ring, the player and the gate. */
    private static void release(ServerPlayer player, Pending pending) {
        RingState state = RingService.worn(player);
        Ability ability = Abilities.get(pending.ability());
        // Releasing needs the ring still powered, the caster alive and not a spectator, and the
        // same dimension it was charged in.
        boolean stand = state != null && ability != null && state.power().isOn()
                && player.isAlive() && !player.isSpectator()
                && player.level().dimension() == pending.level();
        boolean cast = false;
        // Only the band whose name matches the ability's light casts. bands() never repeats a
        // light, so at most one cast happens.
        if (stand) for (Spectrum band : bands(state)) {
            if (!band.name().equals(ability.light())) continue;

            Power power = ready(player, state, ability, true);
            cast = power != null && cast(player, state, band, ability, power);
        }
        // This also fizzles when no worn band carries the ability's light, or when the ring came
        // off during the wind-up.
        if (!cast) RingService.sendEvent(player, RingEventType.FIZZLE);
    }

    /** Drops any wind-up the player has in flight. */
    public static void forget(ServerPlayer player) {
        PENDING.remove(player.getUUID());
    }

    /**
     * Casts the chosen ability at once.
     *
     * @return whether anything was cast
     */
    public static boolean use(ServerPlayer player) {
        RingState state = RingService.worn(player);
        Ability ability = state != null ? chosenAbility(state) : null;
        if (ability == null) return false;
        if (ShoulderLasers.is(ability) && ShoulderLasers.summoned(player)) {
            ShoulderLasers.dismiss(player);
            return true;
        }

        Power power = ready(player, state, ability, true);
        if (power == null) return false;

        for (Spectrum band : bands(state)) {
            if (band.name().equals(ability.light())) return cast(player, state, band, ability, power);
        }
        return false;
    }

    /** The gate every cast passes: enabled, a free hand for a staff, awake, off cooldown, enough energy. */
    @Nullable
    private static Power ready(ServerPlayer player, RingState state, Ability ability, boolean say) {
        if (!isPowerEnabled(ability)) return null;
        // Bands that carry a staff need a free hand, and the message is only shown when say is
        // set.
        if (Staffs.carries(state, ability.light()) && !Staffs.handFree(player)) {
            if (say) {
                RingService.sendEvent(player, RingEventType.FIZZLE);
                player.displayClientMessage(Component.translatable("message.createlanterns.staff_hand_full"), true);
            }
            return null;
        }
        if (!RingService.wake(player)) return null;

        long now = player.level().getGameTime();
        long ready = readyAt(state, ability);
        // readyAt and now are both in server game time, in ticks.
        if (now < ready) return null;

        Power power = power(ability);
        if (state.energy() < cost(player, power)) {
            if (say) RingService.sendEvent(player, RingEventType.FIZZLE);
            return null;
        }
        return power;
    }

    /** The resolve gate an ultimate must pass. */
    private static boolean steady(ServerPlayer player, RingState state, Ability ability, boolean say) {
        if (state.resolve() >= MIN_ULTIMATE_RESOLVE) return true;

        if (say) RingService.sendEvent(player, RingEventType.FIZZLE);
        return false;
    }

    /** The willpower a power draws from this player, weighted by their willpower tier. */
    private static float cost(ServerPlayer player, Power power) {
        return power.cost() * Willpower.efficiency(RingService.profile(player).willpower());
    }

    /** Whether a band's first ability may be drawn. */
    static boolean isPowerEnabled(Spectrum band) {
        Ability first = Abilities.first(band.name());
        return first != null && isPowerEnabled(first);
    }

    /** Whether an ability may be drawn: its light switched on and the ability enabled in config. */
    public static boolean isPowerEnabled(Ability ability) {
        return Lights.on(ability.light()) && GLConfig.SERVER.powers().isPowerEnabled(ability);
    }

    /** Runs the ability and, if it took, spends the energy and starts the cooldown. */
    private static boolean cast(ServerPlayer player, RingState state, Spectrum band, Ability ability, Power power) {
        long now = player.level().getGameTime();
        // castingLight is one static slot for every player, so the previous value is saved and put
        // back in the finally block rather than cleared. A cast started from inside another cast
        // then hands the outer band's light back when it ends.
        Spectrum was = castingLight;
        castingLight = band;
        // The profile is focused on the casting band for the duration of the act.
        LanternProfile profile = RingService.profile(player);
        String focused = profile.light();
        profile.focus(band.name());
        float cost, strength;
        boolean used;
        try {
            // The cost is worked out while the profile is focused on the casting band and before
            // act runs. Energy is spent only when act reports that it took.
            cost = cost(player, power);
            strength = AbilityStrength.of(player, ability);
            used = act(player, state, ability, strength);
        } finally {
            castingLight = was;
            profile.focus(focused);
        }
        if (!used) return false;

        state.addEnergy(-cost);
        // The cooldown counts from the tick the cast began, using the time read before act ran.
        state.setReadyAt(ability.readyKey(), now + cooldown(state, ability, power), now);
        RingService.sync(player, state);

        RingService.sendEvent(player, RingEventType.POWER_CAST);
        CorpsSounds.powerOn(player, band);
        return true;
    }

    /** Dispatches a cast to its ability by key. */
    private static boolean act(ServerPlayer player, RingState state, Ability ability, float strength) {
        // Refusing here returns false, so cast spends no energy and starts no cooldown.
        if (!Edition.offers(ability.light())) return false;
        // Shoulder lasers are matched before the key switch, so none of their keys ever reach it.
        if (ShoulderLasers.is(ability)) return ShoulderLasers.summon(player, state, ability, strength);

        return switch (ability.key()) {
            case "green.resolve" -> resolve(player, state, strength);
            case "yellow.terror" -> terror(player, strength);
            case "red.plasma" -> plasma(player, strength);
            case "orange.covet" -> covet(player, strength);
            case "blue.hope" -> hope(player, strength);
            case "indigo.blink" -> blink(player, strength);
            case "violet.crystal" -> crystal(player, strength);
            case "ultraviolet.vanish" -> vanish(player, strength);
            case "gold.rapture" -> rapture(player, strength);
            case "black.drain" -> drain(player, strength);
            case "white.life" -> life(player, strength);
            case "xbox.achievement" -> XboxCorps.achievement(player, strength);
            case "xbox.red_ring_of_death" -> XboxCorps.redRingOfDeath(player, strength);
            case "xbox.quick_resume" -> XboxCorps.quickResume(player, strength);
            case "playstation.rest_mode" -> PlayStationCorps.restMode(player, strength);
            case "playstation.haptics" -> PlayStationCorps.haptics(player, strength);
            case "playstation.face_buttons" -> PlayStationCorps.faceButtons(player, strength);
            case "steam.steam_cloud" -> SteamCorps.steamCloud(player, strength);
            case "steam.refund" -> SteamCorps.refund(player, strength);
            case "steam.summer_sale" -> SteamCorps.summerSale(player, strength);
            case "whatsapp.blue_ticks" -> WhatsAppCorps.blueTicks(player, strength);
            case "whatsapp.voice_call" -> WhatsAppCorps.voiceCall(player, strength);
            case "whatsapp.delete_for_everyone" -> WhatsAppCorps.deleteForEveryone(player, strength);
            case "miku.leek_spin" -> MikuCorps.leekSpin(player, strength);
            case "miku.thank_you" -> MikuCorps.thankYou(player, strength);
            case "miku.world_is_mine" -> MikuCorps.worldIsMine(player, strength);
            // Any other ability is handled by the extensible ability table.
            default -> LightAbilities.act(player, state, ability, strength);
        };
    }

    // =================== the abilities ===================

    /** Green: clears harmful effects and marks, restores resolve, and grants a shield. */
    static boolean resolve(ServerPlayer player, RingState state, float strength) {
        // The effects are copied before the loop because removeEffect changes the live collection.
        for (MobEffectInstance effect : List.copyOf(player.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) player.removeEffect(effect.getEffect());
        }
        LightMarks.shakeOff(player);
        state.setResolve(1.0F);
        Spectrum band = lightOf(player);
        // The shield's strength scales with cast strength, e.g. 8 at strength 1 and 12 at 1.5.
        LightMarks.put(player, LightMarks.Kind.SHIELD, SHIELD_TICKS, SHIELD * strength, band.hardLight(), player);

        fx(player, LightFx.Kind.RESOLVE, middle(player), Vec3.ZERO, player.getBbHeight());
        sound(player, SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.4F);
        return true;
    }

    /** Yellow: fear in a sphere — mobs flee, players shudder. */
    static boolean terror(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        // Range scales with strength, e.g. 12 blocks at strength 1 and 18 at 1.5. inflate makes a
        // box, so corners reach further than the range.
        double range = TERROR_RANGE * strength;

        for (Mob other : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(range),
                candidate -> canFrighten(candidate, player))) {
            frighten(other, player, TERROR_TICKS);
        }
        for (ServerPlayer other : level.getEntitiesOfClass(ServerPlayer.class,
                player.getBoundingBox().inflate(range), candidate -> candidate != player && canHarm(player, candidate))) {
            ConstructWill.shudder(other, ConstructWill.Shudder.FEAR, 1.0F);
        }
        fx(player, LightFx.Kind.TERROR, slamPoint(player), Vec3.ZERO, (float) range);
        sound(player, SoundEvents.RAVAGER_ROAR, 1.2F, 0.9F);
        return true;
    }

    /** Hostile or neutral living mobs, except bosses and the player's own pets. */
    static boolean canFrighten(Mob mob, ServerPlayer player) {
        if (!((mob instanceof Enemy || mob instanceof NeutralMob) && mob.isAlive())) return false;
        // Bosses are never frightened, whether struck or caught in a terror cast.
        if (mob instanceof Warden || mob instanceof WitherBoss || mob instanceof EnderDragon) return false;

        return !(mob instanceof TamableAnimal pet && pet.isOwnedBy(player));
    }

    static void frighten(Mob mob, ServerPlayer of, int ticks) {
        LightMarks.put(mob, LightMarks.Kind.AFRAID, ticks, 0.0F, GLRegistries.YELLOW.get().hardLight(), of);
        // Both the target and the brain's attack memory are cleared, because brain-driven mobs
        // pick their target from the memory.
        mob.setTarget(null);
        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
    }

    /** Red: a plasma shot from the fist toward the aimed point. */
    static boolean plasma(ServerPlayer player, float strength) {
        RagePlasma plasma = new RagePlasma(player.level(), player);
        plasma.setStrength(strength);
        Vec3 fist = RingHands.fist(player);
        Vec3 toward = RingHands.aimed(player, PLASMA_AIM_RANGE).subtract(fist);

        plasma.setPos(fist);
        plasma.shoot(toward.x, toward.y, toward.z, 2.2F, 0.4F);
        player.level().addFreshEntity(plasma);

        sound(player, SoundEvents.BLAZE_SHOOT, 0.9F, 0.7F);
        return true;
    }

    /** Orange: pulls nearby items and experience orbs to the caster. */
    static boolean covet(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        AABB near = player.getBoundingBox().inflate(COVET_RANGE * strength);
        Vec3 to = player.position().add(0.0, 0.4, 0.0);

        // Only the first few pulls draw a streak.
        int streaks = 0;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, near, Entity::isAlive)) {
            if (streaks++ < MAX_COVET_STREAKS) fx(player, LightFx.Kind.COVET,
                    item.position().add(0.0, 0.25, 0.0), to.add(0.0, 0.6, 0.0), 1.0F);
            item.teleportTo(to.x, to.y, to.z);
            // Motion is zeroed so a pulled item comes to rest at the caster instead of flying on.
            item.setDeltaMovement(Vec3.ZERO);
        }
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, near, Entity::isAlive)) {
            if (streaks++ < MAX_COVET_STREAKS) {
                fx(player, LightFx.Kind.COVET, orb.position(), to.add(0.0, 0.6, 0.0), 0.6F);
            }
            orb.teleportTo(to.x, to.y, to.z);
        }

        sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.6F);
        return true;
    }

    /** Blue: heals and mends the players, villagers, golems and tame animals nearby. */
    static boolean hope(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        int light = lightOf(player).hardLight();
        // The reach stays at 12 blocks whatever the strength. Only the heal, 6 times strength, and
        // the mending scale.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(HOPE_RANGE),
                candidate -> candidate.isAlive() && kept(player, candidate))) {
            living.heal(6.0F * strength);
            LightMarks.put(living, LightMarks.Kind.MENDING, 160, 0.75F * strength, light, player);
            fx(player, LightFx.Kind.HOPE, living.position(), Vec3.ZERO, living.getBbHeight());
        }

        sound(player, SoundEvents.BEACON_ACTIVATE, 1.0F, 1.5F);
        return true;
    }

    static boolean kept(ServerPlayer player, LivingEntity living) {
        return living instanceof Player || living instanceof AbstractVillager
                || living instanceof IronGolem || (living instanceof TamableAnimal pet && pet.isTame());
    }

    /** Indigo: a teleport to the clear spot the player looks at. */
    static boolean blink(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(BLINK_RANGE * strength)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Stop a little short of a wall that was hit.
        Vec3 target = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().subtract(look.scale(0.6)) : hit.getLocation();

        AABB frame = Cosmonautics.frame(level, player.position());
        // Inside a ship frame, the target is held within that frame.
        if (frame != null) target = SpaceFlight.within(target, frame);

        // The first clear spot at or up to two blocks above the target.
        Vec3 feet = null;
        for (int up = 0; up <= 2 && feet == null; up++) {
            // Feet height comes from the eye point, e.g. target y 70.3 with eye height 1.62 gives
            // floor(69.18) = 69, tried at 69, 70 and 71.
            Vec3 candidate = new Vec3(target.x, Math.floor(target.y - player.getEyeHeight() + 0.5) + up, target.z);
            if (level.noCollision(player, player.getDimensions(player.getPose()).makeBoundingBox(candidate))) feet = candidate;
        }
        // A too-short blink is not performed.
        if (feet == null || feet.distanceToSqr(player.position()) < 4.0) return false;
        // The chorus fruit teleport event lets other handlers cancel the blink.
        if (!mayTeleport(player, feet)) return false;

        Vec3 from = middle(player);
        fx(player, LightFx.Kind.BLINK_OUT, from, Vec3.ZERO, player.getBbHeight());
        player.teleportTo(feet.x, feet.y, feet.z);
        // Fall distance is reset so the blink does not carry the fall damage built up before it.
        player.resetFallDistance();
        fx(player, LightFx.Kind.BLINK_IN, middle(player), from, player.getBbHeight());
        sound(player, SoundEvents.ENDERMAN_TELEPORT, 0.9F, 1.2F);
        return true;
    }

    /** Whether a teleport may take the entity to {@code to}, asked as a chorus fruit teleport. */
    static boolean mayTeleport(LivingEntity entity, Vec3 to) {
        return !EventHooks.onChorusFruitTeleport(entity, to.x, to.y, to.z).isCanceled();
    }

    /** Violet: freezes the looked-at mob in a crystal. */
    static boolean crystal(ServerPlayer player, float strength) {
        if (!(looked(player, CRYSTAL_RANGE) instanceof Mob mob
                && !LightMarks.has(mob, LightMarks.Kind.CRYSTAL)
                && !(mob instanceof WitherBoss) && !(mob instanceof EnderDragon))) return false;

        // Remember the mob's own no-AI flag so release restores it.
        mob.getPersistentData().putBoolean(CRYSTAL_TAG, mob.isNoAi());
        mob.setNoAi(true);
        mob.setDeltaMovement(Vec3.ZERO);
        // The crystal's duration is 160 ticks times strength, rounded, e.g. 240 at 1.5.
        LightMarks.put(mob, LightMarks.Kind.CRYSTAL, Math.round(CRYSTAL_TICKS * strength), 0.0F,
                lightOf(player).hardLight(), player);

        fx(player, LightFx.Kind.CRYSTAL_FORM, middle(mob), player.getEyePosition(), mob.getBbHeight());
        sound(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 0.8F);
        return true;
    }

    /** Releases a crystallised mob, restoring its former no-AI flag. */
    static void release(Mob mob) {
        // A missing tag reads as false, so a mob without a stored flag gets its AI back.
        mob.setNoAi(mob.getPersistentData().getBoolean(CRYSTAL_TAG));
        mob.getPersistentData().remove(CRYSTAL_TAG);

        if (mob.level() instanceof ServerLevel level) {
            LightFx.send(level, LightFx.Kind.SHATTER, middle(mob), Vec3.ZERO, GLRegistries.VIOLET.get().hardLight(),
            mob.getBbHeight(), false);
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
    }

    /** Holds a mob still for a while; not for great mobs or crystallised ones. */
    static boolean pause(Mob mob, int ticks, int rgb, ServerPlayer by) {
        // Crystallised mobs are refused, so the crystal tag and the pause tag never both try to
        // restore the same no-AI flag.
        if (!mob.isAlive() || LightAbilities.great(mob) || LightMarks.has(mob, LightMarks.Kind.CRYSTAL)) return false;

        // Only the first pause records the original flag.
        if (!LightMarks.has(mob, LightMarks.Kind.PAUSED)) {
            mob.getPersistentData().putBoolean(PAUSED_TAG, mob.isNoAi());
        }
        mob.setNoAi(true);
        mob.setTarget(null);
        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        mob.setDeltaMovement(Vec3.ZERO);
        LightMarks.put(mob, LightMarks.Kind.PAUSED, ticks, 0.0F, rgb, by);
        return true;
    }

    /** Ends a pause, restoring the mob's former no-AI flag. */
    static void unpause(Mob mob) {
        mob.setNoAi(mob.getPersistentData().getBoolean(PAUSED_TAG));
        mob.getPersistentData().remove(PAUSED_TAG);
    }

    /** Ultraviolet: the caster vanishes and mobs targeting them lose track. */
    static boolean vanish(ServerPlayer player, float strength) {
        int light = lightOf(player).hardLight();
        LightMarks.put(player, LightMarks.Kind.VANISHED, Math.round(VANISH_TICKS * strength), 0.0F, light, player);
        for (Mob other : player.serverLevel().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(VANISH_RANGE), candidate -> candidate.getTarget() == player)) {
            LightMarks.put(other, LightMarks.Kind.LOST, Math.round(LOST_TICKS * strength), 0.0F, light, player);
            other.setTarget(null);
            other.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        fx(player, LightFx.Kind.VANISH, middle(player), Vec3.ZERO, player.getBbHeight());
        sound(player, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0F, 0.8F);
        return true;
    }

    /** Gold: marks every living player nearby, the caster included, with rapture. */
    static boolean rapture(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        int light = lightOf(player).hardLight();
        // The search includes the caster, and its range does not scale with strength.
        for (Player other : level.getEntitiesOfClass(Player.class, player.getBoundingBox().inflate(RAPTURE_RANGE),
                Entity::isAlive)) {
            LightMarks.put(other, LightMarks.Kind.RAPTURE, Math.round(RAPTURE_TICKS * strength), 0.0F, light, player);
        }
        fx(player, LightFx.Kind.RAPTURE, player.position().add(0.0, 1.2, 0.0), Vec3.ZERO, (float) RAPTURE_RANGE);
        sound(player, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.2F, 1.0F);
        return true;
    }

    /** Black: harms the looked-at target and heals the caster, less from the undead. */
    static boolean drain(ServerPlayer player, float strength) {
        LivingEntity target = looked(player, DRAIN_RANGE);
        // Refused outright when the powers may not reach that player, so no cost is paid.
        if (target == null || (target instanceof Player other && !canHarm(player, other))) return false;

        ServerLevel level = player.serverLevel();
        boolean hurt = target.hurt(GLDamageTypes.drain(level, player), DRAIN_HARM * strength);
        // A refused hit heals nothing and costs nothing.
        if (!hurt) return false;

        // The caster heals 9 times strength, or 3 times strength from an undead target.
        player.heal((target.getType().is(EntityTypeTags.UNDEAD) ? DRAIN_HEAL_UNDEAD : DRAIN_HEAL) * strength);
        fx(player, LightFx.Kind.DRAIN, middle(target), player.getEyePosition().add(0.0, -0.4, 0.0), target.getBbHeight());
        sound(player, SoundEvents.SOUL_ESCAPE.value(), 1.4F, 0.7F);
        return true;
    }

    /** White: heals and mends the non-hostile living nearby, and sears the undead. */
    static boolean life(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        int light = lightOf(player).hardLight();
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(LIFE_RANGE),
                LivingEntity::isAlive)) {
            if (living.getType().is(EntityTypeTags.UNDEAD)) {
                living.hurt(GLDamageTypes.searing(level, player), LIFE_SEAR_DAMAGE * strength);
                // The searing mark is added only when the undead survives the hit.
                if (living.isAlive()) LightMarks.put(living, LightMarks.Kind.SEARING, 80, LIFE_SEARING * strength, light, player);
            } else if (!(living instanceof Enemy)) {
                living.heal(LIFE_HEAL * strength);
                LightMarks.put(living, LightMarks.Kind.MENDING, 100, LIFE_MENDING * strength, light, player);
            }
        }
        fx(player, LightFx.Kind.LIFE, player.position().add(0.0, 0.1, 0.0), Vec3.ZERO, (float) LIFE_RANGE);
        sound(player, SoundEvents.BEACON_ACTIVATE, 1.2F, 1.8F);
        return true;
    }

    // =================== helpers ===================

    /** The living entity at the player's crosshair within reach, not past a wall, or null. */
    @Nullable
    static LivingEntity looked(ServerPlayer player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        BlockHitResult blocked = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The entity ray stops at the first wall, so nothing behind a block is found.
        Vec3 until = blocked.getType() == HitResult.Type.MISS ? end : blocked.getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, eye, until,
                player.getBoundingBox().expandTowards(until.subtract(eye)).inflate(1.0),
                entity -> entity instanceof LivingEntity candidate && candidate.isAlive() && !entity.isSpectator() && entity != player,
                0.3F);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /** Runs the passives of every lit band once a second. */
    public static void tick(ServerPlayer player, RingState state) {
        if (!state.power().isOn()) return;

        // Passives run every 20 ticks. Marks of 40 ticks are renewed each second, so they hold for
        // as long as the band stays lit.
        if (player.tickCount % 20 == 0) {
            for (Spectrum band : bands(state)) {
                if (!Edition.offers(band) || !GLConfig.SERVER.powers().passive(band.name())) continue;
                passive(player, band);
            }
        }
    }

    private static void passive(ServerPlayer player, Spectrum band) {
        ServerLevel level = player.serverLevel();
        switch (band.name()) {
            case "red" -> {
                // Enraged at half health or below, more strongly at a quarter.
                float health = player.getHealth() / player.getMaxHealth();
                if (health <= 0.5F) {
                    LightMarks.put(player, LightMarks.Kind.ENRAGED, 40, health <= 0.25F ? 6.0F : 3.0F,
                            band.hardLight(), player);
                } else {
                    LightMarks.clear(player, LightMarks.Kind.ENRAGED);
                }
            }
            case "blue" -> {
                // This check sits inside the once-a-second block, so the heal lands every 80
                // ticks: 1 health every four seconds.
                if (player.tickCount % 80 == 0) player.heal(1.0F);
                // Recharges nearby Green wearers.
                for (ServerPlayer other : level.getEntitiesOfClass(ServerPlayer.class,
                        player.getBoundingBox().inflate(16.0), candidate -> candidate != player)) {
                    RingState theirs = RingService.worn(other);
                    // Each Green-lit wearer within 16 blocks gains 4 energy a second from each
                    // Blue wearer near them.
                    if (theirs != null && lit(other, "green")) theirs.addEnergy(4.0F);
                }
            }
            case "violet" -> {
                for (TamableAnimal pet : level.getEntitiesOfClass(TamableAnimal.class,
                        player.getBoundingBox().inflate(16.0), tamed -> tamed.isOwnedBy(player))) {
                    LightMarks.put(pet, LightMarks.Kind.CHERISHED, 40, 0.0F, band.hardLight(), player);
                    // 1 health per pet every 60 ticks, that is every three seconds.
                    if (player.tickCount % 60 == 0) pet.heal(1.0F);
                }
            }
            case "gold" -> {
                LightMarks.put(player, LightMarks.Kind.LUCKY, 40, 0.0F, band.hardLight(), player);
            }
            case "black" -> player.setAirSupply(player.getMaxAirSupply());
            case "xbox" -> XboxCorps.passive(player);
            case "playstation" -> PlayStationCorps.passive(player);
            case "steam" -> SteamCorps.passive(player);
            case "whatsapp" -> WhatsAppCorps.passive(player);
            case "miku" -> MikuCorps.passive(player);
            default -> {
            }
        }
    }

    /** The construct cost multiplier: the cheapest among the worn bands with their passive on. */
    public static float constructCost(ServerPlayer player) {
        RingState state = RingService.worn(player);
        if (state == null) return 1.0F;

        // Starting at 1 means a band can only lower the multiplier. A configured value above 1
        // never raises it.
        float cost = 1.0F;
        for (Spectrum band : bands(state)) {
            if (GLConfig.SERVER.powers().passive(band.name())) {
                cost = Math.min(cost, GLConfig.SERVER.powers().constructCost(band.name()));
            }
        }
        return cost;
    }

    /** Indigo, with its passive on, may draw on any light. */
    public static boolean canDrawOnAnyLight(Spectrum band) {
        return band.name().equals("indigo") && GLConfig.SERVER.powers().passive("indigo");
    }

    // =================== passive events ===================

    /**
     * Yellow frightens what it strikes and makes struck players shudder; Black records when it
     * struck an undead.
     */
    @SubscribeEvent
    static void onStruck(LivingDamageEvent.Post event) {
        Entity source = event.getSource().getEntity();
        LivingEntity struck = event.getEntity();
        // hasPassive is true only for a ServerPlayer, so the casts below are sound, and a null
        // source fails here.
        if (hasPassive(source, "yellow") && struck instanceof Mob mob && canFrighten(mob, (ServerPlayer) source)) {
            // Fear is refreshed on every hit, but the effect plays only when this source had not
            // already frightened the mob.
            boolean already = LightMarks.of(mob, LightMarks.Kind.AFRAID, source);
            frighten(mob, (ServerPlayer) source, STRUCK_FEAR_TICKS);
            if (!already) fx((ServerPlayer) source, LightFx.Kind.FRIGHT, middle(mob), Vec3.ZERO, mob.getBbHeight());
        }
        if (hasPassive(source, "yellow") && struck instanceof ServerPlayer target
                && target != source && canHarm((ServerPlayer) source, target)) {
            ConstructWill.shudder(target, ConstructWill.Shudder.FEAR, 0.6F);
        }
        if (hasPassive(source, "black") && struck.getType().is(EntityTypeTags.UNDEAD)) {
            // Entries are overwritten on each hit and cleared only when the server stops.
            UNDEAD_HIT_TIMES.put(struck.getUUID(), struck.level().getGameTime());
        }
    }

    /**
     * White saves its wearer from a lethal hit: the damage is cancelled, health is raised to half,
     * and the rescue costs energy and starts its own cooldown. Damage that bypasses invulnerability
     * is not prevented.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onLethal(LivingDamageEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getNewDamage() >= player.getHealth() && hasPassive(player, "white")) {
            if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;

            RingState state = RingService.worn(player);
            long now = player.level().getGameTime();
            // The rescue needs 100 energy and its own slot to be open. Ability cooldowns never
            // block it, because its ready key is separate.
            if (state == null || state.energy() < LIFE_SAVE_COST || now < state.readyAt(LIFE_SAVE_KEY)) return;

            event.setNewDamage(0.0F);
            // Health is raised to half of max, but never lowered. A player on 18 of 20 keeps 18.
            player.setHealth(Math.max(player.getHealth(), player.getMaxHealth() * 0.5F));
            LightMarks.put(player, LightMarks.Kind.MENDING, 200, 1.0F, lightOf(player).hardLight(), player);
            state.addEnergy(-LIFE_SAVE_COST);
            state.setReadyAt(LIFE_SAVE_KEY, now + LIFE_SAVE_COOLDOWN, now);

            fx(player, LightFx.Kind.SAVED, middle(player), Vec3.ZERO, player.getBbHeight());
            sound(player, SoundEvents.TOTEM_USE, 0.8F, 1.3F);
        }
    }

    /** Orange: each drop has an even chance of an extra half stack; rings are never copied. */
    @SubscribeEvent
    static void onDrops(LivingDropsEvent event) {
        if (!hasPassive(event.getSource().getEntity(), "orange")) return;

        RandomSource random = event.getEntity().getRandom();
        // Extras go into their own list and are added after the loop, so the drops collection is
        // never changed while it is being iterated.
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            // Ring items are skipped, so a ring is never duplicated through drops.
            if (random.nextBoolean() && !(drop.getItem().getItem() instanceof RingItem)) {
                // The copy is half the stack rounded down, but at least one item: 64 becomes 32, 3
                // becomes 1, 1 becomes 1.
                ItemStack copy = drop.getItem().copyWithCount(Math.max(1, drop.getItem().getCount() / 2));
                extra.add(new ItemEntity(drop.level(), drop.getX(), drop.getY(), drop.getZ(), copy));
            }
        }
        event.getDrops().addAll(extra);
    }

    /**
     * Blocks targeting by afraid mobs, by lost mobs toward a vanished player, and by undead toward
     * a Black wearer unless the wearer struck them within the last 200 ticks.
     */
    @SubscribeEvent
    static void onTarget(LivingChangeTargetEvent event) {
        LivingEntity hunter = event.getEntity();
        LivingEntity quarry = event.getNewAboutToBeSetTarget();
        // A cleared target is never blocked.
        if (quarry == null) return;

        if (LightMarks.of(hunter, LightMarks.Kind.AFRAID, quarry)) {
            event.setCanceled(true);
            return;
        }

        if (LightMarks.of(hunter, LightMarks.Kind.LOST, quarry)
                && LightMarks.has(quarry, LightMarks.Kind.VANISHED)) {
            event.setCanceled(true);
            return;
        }

        if (hunter.getType().is(EntityTypeTags.UNDEAD) && hasPassive(quarry, "black")) {
            Long struck = UNDEAD_HIT_TIMES.get(hunter.getUUID());
            // 200 ticks is ten seconds at 20 ticks a second. Within that window an undead the
            // wearer struck may fight back.
            if (struck != null && hunter.level().getGameTime() - struck < 200L) return;
            event.setCanceled(true);
        }
    }

    /** Black wearers are immune to wither. */
    @SubscribeEvent
    static void onEffect(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().is(MobEffects.WITHER) && hasPassive(event.getEntity(), "black")) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Restores mobs that were saved while crystallised or paused but no longer carry the mark, and
     * drops old crystal shells loaded from disk.
     */
    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;

        Entity entity = event.getEntity();
        // Persistent data is only read for mobs.
        CompoundTag data = entity instanceof Mob ? HeldEntities.existingPersistentData(entity) : null;
        // A saved mob still carries the tag, but without the mark its release never ran, so its
        // flag is restored here.
        if (entity instanceof Mob mob && data != null && data.contains(CRYSTAL_TAG)
                && !LightMarks.has(mob, LightMarks.Kind.CRYSTAL)) {
            mob.setNoAi(mob.getPersistentData().getBoolean(CRYSTAL_TAG));
            mob.getPersistentData().remove(CRYSTAL_TAG);
        }
        if (entity instanceof Mob mob && data != null && data.contains(PAUSED_TAG)
                && !LightMarks.has(mob, LightMarks.Kind.PAUSED)) {
            unpause(mob);
        }
        if (entity.getTags().contains(OLD_SHELL_TAG) && event.loadedFromDisk()) {
            // Cancelling the join keeps loaded shells of the old kind out of the world.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // These maps are static and would otherwise outlive the server that filled them.
        UNDEAD_HIT_TIMES.clear();
        PENDING.clear();
    }

    static Vec3 middle(Entity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /**
     * The colour follows lightOf, so effects take the casting band's light.
     */
    static void fx(ServerPlayer player, LightFx.Kind kind, Vec3 at, Vec3 to, float scale) {
        LightFx.send(player.serverLevel(), kind, at, to, lightOf(player), scale, player);
    }

    /** A point on the ground just in front of the player. */
    static Vec3 slamPoint(ServerPlayer player) {
        // Converts degrees to radians. In this game's yaw convention, -sin and cos give the
        // direction the player faces.
        float yaw = player.getYRot() * 0.017453292F;
        return player.position().add(-Mth.sin(yaw) * SLAM_POINT_OFFSET, 0.1, Mth.cos(yaw) * SLAM_POINT_OFFSET);
    }

    /** The light of the band casting now, else the worn ring's, else green. */
    public static Spectrum lightOf(ServerPlayer player) {
        // During a cast this answers with the casting band, even for the other band of a twin
        // ring.
        if (castingLight != null) return castingLight;

        RingState state = RingService.worn(player);
        return state != null ? RingItem.spectrum(state.ring()) : GLRegistries.GREEN.get();
    }

    /**
     * A null player plays the sound for everyone in hearing, the caster included.
     */
    static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** The block the player looks at within reach, or null. */
    @Nullable
    static BlockPos aimed(ServerPlayer player, double reach) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
    }
}
