/*
 * Turns game events into deeds of the calling, each credited through Calling.record to a real
 * server player and never to a fake one. Most listeners judge a single event on the spot. Deeds
 * that need memory keep it in static maps keyed by UUID: the killers of companions, villagers and
 * players for the revenge deeds, who began each zombie villager cure, and a per-player Watch. The
 * Watch holds kill windows, the last heavy blow and counters that second advances once a second
 * from the player tick. Logout drops a player's watch and vengeance debt, and server stop clears
 * every map.
 */
package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.LightMarks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Gameplay event listeners that record the deeds of the calling for the players who do them. **/
@EventBusSubscriber(modid = "createlanterns")
public final class Deeds {
    /**
     * Holds only static listeners and helpers, so it is never instantiated.
     */
    private Deeds() {}

    // Windows, in ticks, for the revenge deeds and berserk.
    static final int AVENGE_COMPANION_TICKS = 2400;
    /**
     * 1200 ticks is one minute at twenty ticks a second; a villager's killer must be slain within
     * it.
     */
    static final int AVENGE_VILLAGER_TICKS = 1200;
    /**
     * Five minutes for vengeance on one's own killer or on a mob of the same type.
     */
    static final int VENGEANCE_TICKS = 6000;
    /**
     * A heavy blow counts for berserk only if its striker dies within five seconds of it.
     */
    static final int BERSERK_TICKS = 100;

    // Game time each killer struck someone dear, for the revenge deeds.
    private static final java.util.Map<java.util.UUID, Grievance> COMPANION_KILLERS = new java.util.HashMap<>();
    /**
     * Keyed by the UUID of whoever killed a villager, holding the game time of that death; nothing
     * else is stored.
     */
    private static final java.util.Map<java.util.UUID, Long> VILLAGER_KILLERS = new java.util.HashMap<>();
    /** Whoever last killed each player - the vengeance debt. **/
    private static final java.util.Map<java.util.UUID, Grievance> KILLED_BY = new java.util.HashMap<>();

    /**
     * who is the entity to act on (the owner for companion grievances, the killer for KILLED_BY);
     * type is set only for KILLED_BY, where a kill of the same entity type also settles the debt;
     * at is the game time of the death.
     */
    private record Grievance(java.util.UUID who, @Nullable net.minecraft.world.entity.EntityType<?> type, long at) {}

    /** Who began curing which zombie villager. **/
    private static final java.util.Map<java.util.UUID, java.util.UUID> CURERS = new java.util.HashMap<>();

    /**
     * Game time of the last sweep in forgetOldKillers; it starts at zero, so no sweep runs before
     * game time 1200.
     */
    private static long killersForgottenAt;

    /** Drops stale grievances, at most once a minute of game time. **/
    private static void forgetOldKillers(long now) {
        // Skips the sweep if the last one was under 1200 ticks ago; a now earlier than the last
        // sweep also lets it run. Example: last sweep at 4500, now 5000, gap 500, so nothing is
        // removed. KILLED_BY is not swept here.
        if (now >= killersForgottenAt && now - killersForgottenAt < 1200L) return;
        killersForgottenAt = now;
        // Only entries older than their revenge window go; a companion grievance from tick 1000 is
        // dropped by a sweep at 3401 (gap 2401 > 2400).
        COMPANION_KILLERS.values().removeIf(grievance -> now - grievance.at() > AVENGE_COMPANION_TICKS);
        VILLAGER_KILLERS.values().removeIf(at -> now - at > AVENGE_VILLAGER_TICKS);
    }

    /** Rampage and slaughter are measured, not tallied: four foes inside ten seconds is a
     * rampage, six harmless creatures inside twenty is a slaughter. **/
    static final int RAMPAGE_COUNT = 4;
    /**
     * A rampage needs four foe kills whose first and last are at most 200 ticks apart; see run for
     * the trace.
     */
    static final int RAMPAGE_TICKS = 200;
    static final int SLAUGHTER_COUNT = 6;
    /**
     * A slaughter needs six kills of harmless mobs within 400 ticks, twenty seconds.
     */
    static final int SLAUGHTER_TICKS = 400;

    /**
     * Material worth per item. The hoard deed totals it over the player's inventory and ender
     * chest; picking up valuables thrown by others counts it as treasure.
     **/
    static final float MIN_HOARD_WORTH = 64.0F;
    /**
     * Worth is in diamonds: a diamond is 1.0 and each storage block is nine of its item, so a
     * diamond block is 9.0 and a gold block 2.25. Items absent from the map are worth nothing.
     * Sixty-four diamonds, or seven diamond blocks plus one diamond (64.0), reach MIN_HOARD_WORTH.
     */
    static final java.util.Map<net.minecraft.world.item.Item, Float> ITEM_WORTH = Map.ofEntries(
            Map.entry(Items.DIAMOND, 1.0F), Map.entry(Items.DIAMOND_BLOCK, 9.0F),
            Map.entry(Items.EMERALD, 0.3F), Map.entry(Items.EMERALD_BLOCK, 2.7F),
            Map.entry(Items.GOLD_INGOT, 0.25F), Map.entry(Items.GOLD_BLOCK, 2.25F), Map.entry(Items.GOLD_NUGGET, 0.03F),
            Map.entry(Items.RAW_GOLD, 0.2F), Map.entry(Items.RAW_GOLD_BLOCK, 1.8F),
            Map.entry(Items.NETHERITE_SCRAP, 1.0F), Map.entry(Items.NETHERITE_INGOT, 4.0F), Map.entry(Items.NETHERITE_BLOCK, 36.0F),
            Map.entry(Items.ANCIENT_DEBRIS, 1.0F),
            Map.entry(Items.HEART_OF_THE_SEA, 3.0F), Map.entry(Items.NETHER_STAR, 8.0F),
            Map.entry(Items.ENCHANTED_GOLDEN_APPLE, 6.0F), Map.entry(Items.GOLDEN_APPLE, 0.6F));

    /** How many mobs must be hunting the killer for the outnumbered deed. **/
    static final int MIN_HUNTERS = 3;
    /**
     * The nearest player within eight blocks of a newly spawned player-built iron golem is
     * credited as its builder.
     */
    static final double GOLEM_BUILDER_RANGE = 8.0D;
    /**
     * The nearest player within six blocks of a bucketed mob entering the world is credited with
     * releasing it.
     */
    static final double RELEASE_RANGE = 6.0D;
    /** How close a player must be to a spawning wither for the raising deed. **/
    static final double WITHER_SUMMON_RANGE = 16.0D;
    /** How recently the player must have been struck for an ender pearl escape to count as fleeing. **/
    static final int FLEE_WINDOW_TICKS = 200;
    /** How close counts as "at my grave". **/
    static final double GRAVE_REACH = 6.0D;
    /** How long after death a return to the grave still counts: ten minutes. **/
    static final int GRAVE_TICKS = 12000;

    /**
     * One Watch per online player UUID, created lazily by watch and removed on logout or server
     * stop.
     */
    private static final java.util.Map<java.util.UUID, Watch> WATCHES = new java.util.HashMap<>();

    /** Per-player state for the deeds that need memory across events and seconds. **/
    private static final class Watch {
        /**
         * Game times of recent kills of foes, trimmed and emptied by run for the rampage deed.
         */
        final java.util.Deque<Long> hostileKills = new java.util.ArrayDeque<>();
        /**
         * Game times of recent kills of harmless mobs, for the slaughter deed.
         */
        final java.util.Deque<Long> harmlessKills = new java.util.ArrayDeque<>();

        /** The last heavy blow taken, read by berserk when the striker is slain. **/
        @Nullable
        java.util.UUID heavyBlowFrom;
        /**
         * Game time of heavyBlowFrom's blow; compared against BERSERK_TICKS when a victim dies.
         */
        long heavyBlowAt;

        /**
         * Latch set by a brush with death so that deed fires once; it stays set until a later
         * second finds the player at full health and records a rally.
         */
        boolean nearDeath;

        /** Counters for the deeds measured in seconds. **/
        int unseen, skulkSeconds, soar, seconds, nightOutside, deepDark, vigilSeconds, hidden;
        /**
         * night mirrors whether the last overworld check fell in night; diedTonight is set by any
         * death and cleared when a night begins.
         */
        boolean night, diedTonight;
        /**
         * Starting far in the past, without overflowing when subtracted from game time, makes
         * every window check fail until the first real hit or death.
         */
        long struckAt = Long.MIN_VALUE / 4, diedAt = Long.MIN_VALUE / 4;
        /** The return to the grave runs in two legs: away from the grave first, back to it second. **/
        boolean awayFromGrave, graveVisited = true;
    }

    /**
     * Creates the watch on first use, so every listener can read or write it without a null check.
     */
    private static Watch watch(ServerPlayer player) {
        return WATCHES.computeIfAbsent(player.getUUID(), id -> new Watch());
    }

    /** The entity as a real server player, or null for fake players and anything else. **/
    @Nullable
    private static ServerPlayer player(@Nullable net.minecraft.world.entity.Entity entity) {
        // FakePlayer extends ServerPlayer, so it is excluded explicitly; a null entity also yields
        // null.
        return entity instanceof ServerPlayer player && !(player instanceof FakePlayer) ? player : null;
    }

    /**
     * Deaths of players, tamed companions and villagers are remembered for the revenge deeds;
     * anything killed by a player goes on to {@link #slain}.
     **/
    @SubscribeEvent
    static void onDeath(LivingDeathEvent event) {
        // The victim may be any living entity; a player death, a tamed companion death, a villager
        // death and a kill by a player are handled independently and can all apply to one event.
        LivingEntity victim = event.getEntity();
        // Only the server side records deeds; a client-side event returns here.
        if (!(victim.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // getEntity is the entity credited with the damage, such as a projectile's shooter, and
        // may be null for falls, fire and the like.
        net.minecraft.world.entity.Entity source = event.getSource().getEntity();

        ServerPlayer dead = player(victim);
        if (dead != null) {
            Calling.record(dead, Deed.DIE);
            // The biome at the block where the player died decides whether it is a death in the
            // dark.
            if (level.getBiome(dead.blockPosition()).is(net.minecraft.world.level.biome.Biomes.DEEP_DARK)) {
                Calling.record(dead, Deed.DIE_IN_THE_DARK);
                Calling.ledger(dead).addDarkDeath();
            }
            // Suicide and sourceless deaths leave no debt; otherwise the newest killer replaces
            // any older one.
            if (source != null && source != dead) KILLED_BY.put(dead.getUUID(), new Grievance(source.getUUID(), source.getType(), now));
            // Dying spoils tonight's endurance and starts the return to the grave.
            Watch watch = watch(dead);
            // These reset the grave tracking in second: the player must first leave the death spot
            // and then come back within GRAVE_TICKS.
            watch.diedTonight = true;
            watch.diedAt = now;
            watch.awayFromGrave = false;
            watch.graveVisited = false;
        }
        // The owner must be a real online player; a companion owned by someone offline or fake
        // records nothing.
        if (victim instanceof TamableAnimal companion && companion.isTame()
                && player(companion.getOwner()) instanceof ServerPlayer owner) {
            Calling.record(owner, Deed.GRIEF);  // recorded whoever struck
            // The owner striking their own pet earns grief but leaves no grievance, so they cannot
            // avenge themselves.
            if (source != null && source != owner) {
                // The sweep runs before each insert, which keeps the map from holding killers past
                // their window.
                forgetOldKillers(now);
                COMPANION_KILLERS.put(source.getUUID(), new Grievance(owner.getUUID(), null, now));
            }
        }
        // A villager killed by a player is remembered too, so another player who slays that killer
        // avenges the villager.
        if (victim instanceof AbstractVillager && source != null) {
            forgetOldKillers(now);
            VILLAGER_KILLERS.put(source.getUUID(), now);
        }
        // Self-inflicted deaths never reach slain.
        if (player(source) instanceof ServerPlayer killer && killer != victim) slain(killer, victim, event.getSource(), level, now);
    }

    /**
     * Records every kill deed for one kill by a real player; it runs after the revenge maps in
     * onDeath are updated for this same death.
     */
    private static void slain(ServerPlayer killer, LivingEntity victim, DamageSource how, ServerLevel level, long now) {
        Ledger ledger = Calling.ledger(killer);
        // Harm means a villager, iron golem, player or tamed animal; such kills mark the ledger
        // and are kept out of the trapped, young, rampage and slaughter deeds.
        boolean harm = victim instanceof AbstractVillager || victim instanceof IronGolem || victim instanceof Player
                || (victim instanceof TamableAnimal pet && pet.isTame());
        if (harm) ledger.harm();
        Calling.record(killer, Deed.TOLL);

        boolean hostile = victim instanceof Enemy;
        boolean foe = foe(victim, killer);
        // With 20 max health this needs 6.66 health or less at the moment of the kill.
        if (hostile && killer.getHealth() <= killer.getMaxHealth() / 3.0F)
            Calling.record(killer, Deed.SLAY_WHILE_DESPERATE);
        // Terrors and mighty mobs are exclusive: a warden never also counts as mighty, while any
        // other mob with 60 or more max health does.
        if (terror(victim)) {
            Calling.record(killer, Deed.SLAY_A_TERROR);
            // A slain terror lights a green moment in the sky.
            Calling.moment(killer, GLRegistries.GREEN.get(), Calling.pickSkyStart(killer));
        } else if (victim.getMaxHealth() >= 60.0F) {
            Calling.record(killer, Deed.SLAY_THE_MIGHTY);
        }
        if (hostile && (killer.hasEffect(MobEffects.DARKNESS) || killer.hasEffect(MobEffects.BLINDNESS)))
            Calling.record(killer, Deed.FACE_THE_DARK);
        // Counts other mobs hunting the killer, so at least three more besides this victim must
        // still be targeting them.
        if (foe && countHunters(killer, victim, level) >= MIN_HUNTERS)
            Calling.record(killer, Deed.OUTNUMBERED);

        // Invisible kills take precedence; only a visible killer can earn a strike from shadow.
        if (killer.isInvisible()) {
            Calling.record(killer, Deed.UNSEEN_KILL);
        } else if (victim instanceof Mob mob && isStealthKill(mob, killer, level)) {
            Calling.record(killer, Deed.STRIKE_FROM_SHADOW);
        }
        if (hostile && isFleeing(victim)) Calling.record(killer, Deed.SLAY_THE_FLEEING);
        if (victim instanceof WitherBoss) Calling.record(killer, Deed.SLAY_THE_WITHER);
        // Owned creatures such as tamed horses are excluded here as well as the harm set.
        if (!harm && !owned(victim)) {
            // Babies of hostile or targeting mobs are not counted as the young.
            if (!foe && victim instanceof AgeableMob young && young.isBaby()) Calling.record(killer, Deed.SLAY_THE_YOUNG);
            if (isTrapped(victim, level)) Calling.record(killer, Deed.SLAY_THE_TRAPPED);
        }
        // A mob slain while hunting a villager, a golem or the killer's own companion.
        if (victim instanceof Mob mob) {
            LivingEntity hunted = mob.getTarget();
            if (hunted instanceof AbstractVillager || hunted instanceof IronGolem) Calling.record(killer, Deed.RESCUE);
            if (hunted instanceof TamableAnimal pet && pet.isTame()
                    && pet.isOwnedBy(killer)) Calling.record(killer, Deed.DEFEND_A_COMPANION);
        }
        if (victim instanceof Raider raider) {
            Calling.record(killer, Deed.PUNISH_RAIDERS);
            if (raider.isCaptain()) Calling.record(killer, Deed.SLAY_A_CAPTAIN);
        }
        if (killer.isOnFire()) Calling.record(killer, Deed.BURNING_FURY);
        if (foe && how.getDirectEntity() == killer && killer.getMainHandItem().isEmpty())
            Calling.record(killer, Deed.BARE_HANDED);
        if (foe && (killer.hasEffect(MobEffects.POISON) || killer.hasEffect(MobEffects.WITHER)))
            Calling.record(killer, Deed.FIGHT_THROUGH_THE_PAIN);

        // Revenge: on the killer of one's companion, of a villager, or of oneself (or its kind).
        Grievance companion = COMPANION_KILLERS.remove(victim.getUUID());
        if (companion != null && companion.who().equals(killer.getUUID())
                && now - companion.at() <= AVENGE_COMPANION_TICKS)
            Calling.record(killer, Deed.AVENGE_A_COMPANION);
        // Any player slaying a villager's killer within a minute avenges the villager; the entry
        // is consumed either way.
        Long villager = VILLAGER_KILLERS.remove(victim.getUUID());
        if (villager != null && now - villager <= AVENGE_VILLAGER_TICKS)
            Calling.record(killer, Deed.AVENGE_A_VILLAGER);
        // Unlike the other two, the debt is only read here and is removed only when settled, so a
        // wrong kill keeps it open until it expires by time.
        Grievance own = KILLED_BY.get(killer.getUUID());
        if (own != null && now - own.at() <= VENGEANCE_TICKS
                && (victim.getUUID().equals(own.who()) || victim.getType() == own.type())) {
            KILLED_BY.remove(killer.getUUID());
            Calling.record(killer, Deed.VENGEANCE);
        }
        Watch watch = watch(killer);
        // Clearing heavyBlowFrom makes berserk fire once per heavy blow.
        if (victim.getUUID().equals(watch.heavyBlowFrom) && now - watch.heavyBlowAt <= BERSERK_TICKS) {
            watch.heavyBlowFrom = null;
            Calling.record(killer, Deed.BERSERK);
        }

        // Foe kills go into the rampage window and other Mob kills into the slaughter window;
        // non-mob living victims, such as armour stands, count for neither.
        if (!harm && !owned(victim)) {
            if (foe(victim, killer)) {
                if (run(watch.hostileKills, now, RAMPAGE_COUNT, RAMPAGE_TICKS))
                    Calling.record(killer, Deed.RAMPAGE);
            } else if (victim instanceof Mob && run(watch.harmlessKills, now, SLAUGHTER_COUNT, SLAUGHTER_TICKS)) {
                Calling.record(killer, Deed.SLAUGHTER);
            }
        }
    }

    /** Hostile by nature, or targeting the killer. **/
    static boolean foe(LivingEntity victim, ServerPlayer killer) {
        // A neutral mob that was targeting the killer is a foe even though it is not an Enemy.
        return victim instanceof Enemy || (victim instanceof Mob mob && mob.getTarget() == killer);
    }

    /** Someone's owned creature. **/
    static boolean owned(LivingEntity victim) {
        // A pet with no owner UUID, such as an untamed animal, is not owned.
        return victim instanceof OwnableEntity pet && pet.getOwnerUUID() != null;
    }

    /** Other living mobs nearby that were targeting the killer. **/
    static int countHunters(ServerPlayer killer, LivingEntity slain, Level level) {
        // Searches a box grown by 16 blocks around the killer; the slain victim and dead mobs are
        // left out.
        return level.getEntitiesOfClass(Mob.class, killer.getBoundingBox().inflate(16.0),
                foe -> foe != slain && foe.isAlive() && foe.getTarget() == killer).size();
    }

    /** Leashed, seated in a non-living vehicle, or stuck in powder snow or cobweb. **/
    static boolean isTrapped(LivingEntity victim, Level level) {
        // Any leash holder counts, not only the killer.
        if (victim instanceof Leashable leashed && leashed.isLeashed()) return true;
        // A mob in a boat or minecart is trapped, but one riding another creature is not.
        if (victim.getVehicle() != null && !(victim.getVehicle() instanceof LivingEntity)) return true; // seated, not ridden
        // Cobweb at either the feet block or the eye block counts.
        return victim.isInPowderSnow || level.getBlockState(victim.blockPosition()).is(Blocks.COBWEB)
                || level.getBlockState(BlockPos.containing(victim.getEyePosition())).is(Blocks.COBWEB);
    }

    /** The clock behind the rampage and slaughter deeds: returns {@code true}
     * (and empties the window) once {@code count} deaths landed within {@code ticks}. **/
    static boolean run(java.util.Deque<Long> slain, long now, int count, int ticks) {
        // The new time is added first, so the deque is never empty in the loop below. Times older
        // than ticks are trimmed; a gap of exactly ticks stays. Example with count 4 and ticks
        // 200: kills at 0, 100, 150 and 210 drop the one at 0, leaving three, so false; a further
        // kill at 250 makes four and returns true.
        slain.addLast(now);
        while (now - slain.peekFirst() > ticks) slain.removeFirst();
        if (slain.size() < count) return false;
        // Clearing means the next deed needs a whole fresh run of kills, not one more.
        slain.clear();
        return true;
    }

    /** The boss-like mobs that count as terrors. **/
    static boolean terror(LivingEntity victim) {
        return victim instanceof Warden || victim instanceof WitherBoss
                || victim instanceof EnderDragon || victim instanceof ElderGuardian;
    }

    /** Killed from behind, or felled in the dark, by someone it wasn't targeting. **/
    static boolean isStealthKill(Mob mob, ServerPlayer killer, Level level) {
        // A mob hunting the killer cannot be caught unawares.
        if (mob.getTarget() == killer) return false;
        // Behind: the killer lies in the arc opposite the mob's horizontal facing
        Vec3 facing = mob.getViewVector(1.0F).multiply(1.0D, 0.0D, 1.0D);
        Vec3 toKiller = killer.position().subtract(mob.position()).multiply(1.0D, 0.0D, 1.0D);
        // Vectors of near-zero length are refused before normalising, which covers a killer
        // standing on the mob's spot or a mob looking straight up or down. A dot product below
        // -0.3 puts the killer more than about 107 degrees from where the mob faces.
        boolean behind = facing.lengthSqr() > 1.0E-4D && toKiller.lengthSqr() > 1.0E-4D
                && facing.normalize().dot(toKiller.normalize()) < -0.3D;
        // A mob standing at block light-and-sky brightness of 3 or less counts as felled in the
        // dark regardless of facing.
        return behind || level.getMaxLocalRawBrightness(mob.blockPosition()) <= 3;
    }

    /** Running an avoid or panic goal, remembering something to avoid, or marked afraid. **/
    static boolean isFleeing(LivingEntity victim) {
        // Checks goal-based mobs for a running avoid or panic goal; brain-based mobs are covered
        // by the avoid-target memory below.
        if (victim instanceof PathfinderMob mob && mob.goalSelector.getAvailableGoals().stream()
                .anyMatch(goal -> goal.isRunning()
                        && (goal.getGoal() instanceof AvoidEntityGoal || goal.getGoal() instanceof PanicGoal))) return true;
        return victim.getBrain().hasMemoryValue(MemoryModuleType.AVOID_TARGET)
                || LightMarks.has(victim, LightMarks.Kind.AFRAID);
    }

    /**
     * Damage taken by a player: remembers when they were struck, the last heavy blow for
     * berserk, and a fall to two health or less as a brush with death. Players striking
     * villagers terrorise.
     **/
    @SubscribeEvent
    static void onDamaged(LivingDamageEvent.Post event) {
        // Post runs after damage is applied, so the player's health already reflects this hit.
        LivingEntity hurt = event.getEntity();
        if (!(hurt.level() instanceof ServerLevel level)) return;

        ServerPlayer player = player(hurt);
        if (player != null) {
            net.minecraft.world.entity.Entity from = event.getSource().getEntity();
            Watch watch = watch(player);
            // Self-inflicted hits and sourceless damage such as falling do not open the flee
            // window.
            if (from != null && from != player) watch.struckAt = level.getGameTime();
            // With 20 max health a blow of 6.67 or more is heavy; any later heavy blow replaces
            // the remembered one.
            if (from != null && event.getNewDamage() >= player.getMaxHealth() / 3.0F) {
                watch.heavyBlowFrom = from.getUUID();
                watch.heavyBlowAt = level.getGameTime();
            }
            // Two health is one heart; the latch stops repeats until a rally resets it.
            if (player.isAlive() && player.getHealth() <= 2.0F && !watch.nearDeath) {
                watch.nearDeath = true;
                Calling.record(player, Deed.BRUSH_WITH_DEATH);
            }
        }
        // Any damage a real player deals to a villager or wandering trader counts, however small.
        if (hurt instanceof AbstractVillager && player(event.getSource().getEntity()) instanceof ServerPlayer striker) {
            Calling.record(striker, Deed.TERRORISE);
        }
    }

    /** A totem used cheats death. **/
    @SubscribeEvent
    static void onTotem(LivingUseTotemEvent event) {
        // Fires whenever a totem is used by a real player; nothing stops repeated totems from each
        // counting.
        if (player(event.getEntity()) instanceof ServerPlayer player) Calling.record(player, Deed.CHEAT_DEATH);
    }

    /** A shield that blocks a living attacker's blow holds the line. **/
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onShieldBlock(LivingShieldBlockEvent event) {
        // Lowest priority lets every other listener decide getBlocked first, so the deed reflects
        // the final outcome; blows from non-living sources and from oneself do not count.
        if (player(event.getEntity()) instanceof ServerPlayer player && event.getBlocked()
                && event.getDamageSource().getEntity() instanceof LivingEntity from && from != player)
            Calling.record(player, Deed.HOLD_THE_LINE);
    }

    /** An ender pearl thrown at a third of health or less, soon after being struck, flees the fight. **/
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onEnderPearl(EntityTeleportEvent.EnderPearl event) {
        // Fake or absent players return here, as does anyone above a third of max health.
        ServerPlayer player = player(event.getPlayer());
        if (player == null || player.getHealth() > player.getMaxHealth() / 3.0F) return;
        // struckAt is set in onDamaged; example: struck at tick 1000, pearl at 1150, gap 150
        // within 200, so it counts.
        if (player.level().getGameTime() - watch(player).struckAt <= FLEE_WINDOW_TICKS)   // struck within the last ten seconds
            Calling.record(player, Deed.FLEE_THE_FIGHT);
    }

    /** Eating rotten flesh. **/
    @SubscribeEvent
    static void onItemEaten(LivingEntityUseItemEvent.Finish event) {
        // Fires when a use completes, so only finishing rotten flesh counts, not starting to eat.
        if (player(event.getEntity()) instanceof ServerPlayer player && event.getItem().is(Items.ROTTEN_FLESH))
            Calling.record(player, Deed.EAT_THE_DEAD);
    }

    // -- hands at work ---------------------------------------------------------------------

    @SubscribeEvent
    static void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        // The event fires once per hand, so onEntityTouched may run twice for one click.
        if (player(event.getEntity()) instanceof ServerPlayer player) onEntityTouched(event, player);
    }

    private static void onEntityTouched(PlayerInteractEvent.EntityInteract event, ServerPlayer player) {
        ItemStack stack = event.getItemStack();
        net.minecraft.world.entity.Entity target = event.getTarget();
        // An off-hand interaction is dropped only when the off-hand holds an item and the main
        // hand is empty; every main-hand interaction goes on.
        if (event.getHand() != InteractionHand.MAIN_HAND && !stack.isEmpty() && player.getMainHandItem().isEmpty()) return;

        // Tending needs a hurt animal and an item it eats; a baby at full health can still be
        // nurtured below.
        if (target instanceof Animal animal && animal.getHealth() < animal.getMaxHealth()
                && !stack.isEmpty() && animal.isFood(stack)) Calling.record(player, Deed.TEND);
        if (target instanceof Animal young && young.isBaby()
                && !stack.isEmpty() && young.isFood(stack)) Calling.record(player, Deed.NURTURE);
        // Armour is credited only on the player's own tamed pet or horse that can take it now.
        if (stack.getItem() instanceof net.minecraft.world.item.AnimalArmorItem && target instanceof net.minecraft.world.entity.Mob companion
                && isOwnCompanion(companion, player) && canWearArmour(companion, stack))
            Calling.record(player, Deed.ARMOUR_A_COMPANION);
        if (target instanceof IronGolem golem && golem.getHealth() < golem.getMaxHealth()
                && stack.is(Items.IRON_INGOT)) Calling.record(player, Deed.MEND_A_GOLEM);
        // A blank name tag carries no custom name and does not count.
        if (target instanceof TamableAnimal pet && pet.isOwnedBy(player)
                && stack.is(Items.NAME_TAG) && stack.has(DataComponents.CUSTOM_NAME)) Calling.record(player, Deed.NAME);
        // An allay already holding something is not befriended again.
        if (target instanceof Allay allay && allay.getMainHandItem().isEmpty() && !stack.isEmpty())
            Calling.record(player, Deed.BEFRIEND_AN_ALLAY);
        // The golden apple must be offered while weakness is active; a later player feeding the
        // same zombie villager replaces the earlier curer.
        if (target instanceof ZombieVillager victim && stack.is(Items.GOLDEN_APPLE) && victim.hasEffect(MobEffects.WEAKNESS))
            CURERS.put(victim.getUUID(), player.getUUID());
    }

    /** A grown mob without body armour that accepts this armour, or a wolf with wolf armour. **/
    static boolean canWearArmour(net.minecraft.world.entity.Mob companion, ItemStack armour) {
        // Babies and mobs already wearing body armour refuse it.
        if (companion.isBaby() || companion.isWearingBodyArmor()) return false;
        return companion.isBodyArmorItem(armour)
                || (companion instanceof net.minecraft.world.entity.animal.Wolf && armour.is(Items.WOLF_ARMOR));
    }

    static boolean isOwnCompanion(net.minecraft.world.entity.Mob mob, ServerPlayer player) {
        // Tamable pets use isOwnedBy; horses, which are not TamableAnimal, are matched by tamed
        // state and owner UUID.
        if (mob instanceof TamableAnimal pet) return pet.isOwnedBy(player);
        return mob instanceof AbstractHorse horse && horse.isTamed() && player.getUUID().equals(horse.getOwnerUUID());
    }

    // -- arrivals --------------------------------------------------------------------------

    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from saved chunks are skipped, so only fresh spawns credit anyone.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        net.minecraft.world.entity.Entity entity = event.getEntity();

        if (entity instanceof IronGolem golem && golem.isPlayerCreated()) {
            // If the nearest player within range is fake, nobody is credited.
            if (player(level.getNearestPlayer(golem, GOLEM_BUILDER_RANGE)) instanceof ServerPlayer builder)
                Calling.record(builder, Deed.BUILD_A_GUARDIAN);
        } else if (entity instanceof Bucketable freed && freed.fromBucket() && entity instanceof net.minecraft.world.entity.Mob
                && player(level.getNearestPlayer(entity, RELEASE_RANGE)) instanceof ServerPlayer kind) {
            Calling.record(kind, Deed.SET_FREE);
        } else if (entity instanceof WitherBoss wither && wither.getInvulnerableTicks() > 0) {
            // Every player within sixteen blocks of the wither's box shares the deed, fake players
            // excluded.
            for (ServerPlayer near : level.getEntitiesOfClass(ServerPlayer.class,
                    wither.getBoundingBox().inflate(WITHER_SUMMON_RANGE)))
                if (player(near) != null) Calling.record(near, Deed.RAISE_THE_WITHER);
        }
    }

    /**
     * Completes a cure begun in onEntityTouched when a zombie villager turns into a villager.
     */
    @SubscribeEvent
    static void onConverted(LivingConversionEvent.Post event) {
        if (!(event.getEntity() instanceof ZombieVillager victim)
                || !(event.getOutcome() instanceof Villager villager)) return;
        // The entry is removed whether or not the curer is found, so it cannot credit a later
        // conversion.
        java.util.UUID curer = CURERS.remove(victim.getUUID());
        // The curer must be in the same level as the converted mob.
        if (curer != null && victim.level() instanceof ServerLevel level
                && player(level.getPlayerByUUID(curer)) instanceof ServerPlayer player) {
            Calling.record(player, Deed.CURE);
            // A blue moment appears 0.3 blocks above the new villager's head.
            Calling.moment(player, GLRegistries.BLUE.get(),
                    villager.position().add(0.0D, villager.getBbHeight() + 0.3D, 0.0D));
        }
    }

    /**
     * Credits a real player for each successful taming.
     */
    @SubscribeEvent
    static void onTame(AnimalTameEvent event) {
        if (player(event.getTamer()) instanceof ServerPlayer player) Calling.record(player, Deed.TAME);
    }

    /**
     * Credits the real player the game names as causing the birth.
     */
    @SubscribeEvent
    static void onBred(BabyEntitySpawnEvent event) {
        if (player(event.getCausedByPlayer()) instanceof ServerPlayer player) Calling.record(player, Deed.BREED);
    }

    /**
     * Handles both giving a helpful effect to others and receiving special effects.
     */
    @SubscribeEvent
    static void onEffect(MobEffectEvent.Added event) {
        LivingEntity given = event.getEntity();
        net.minecraft.world.entity.Entity from = event.getEffectSource();
        // A thrown potion or a lingering cloud counts for whoever made it
        net.minecraft.world.entity.Entity giver = from instanceof net.minecraft.world.entity.projectile.Projectile thrown ? thrown.getOwner()
                : from instanceof AreaEffectCloud cloud ? cloud.getOwner() : from;
        // Self-given effects, effects on monsters and harmful effects earn no kindness.
        if (player(giver) instanceof ServerPlayer kind && giver != given
                && !(given instanceof Enemy) && event.getEffectInstance().getEffect().value().isBeneficial())
            Calling.record(kind, Deed.KINDNESS);
        // A null old instance means the effect is new, so refreshing an existing one counts
        // nothing.
        if (player(given) instanceof ServerPlayer player && event.getOldEffectInstance() == null) {
            // Gaining Hero of the Village also records the victory deed.
            if (event.getEffectInstance().is(MobEffects.HERO_OF_THE_VILLAGE)) {
                Calling.record(player, Deed.HERO);
                Calling.record(player, Deed.VICTORY);
            }
            // The effect's source must itself be a dolphin.
            if (event.getEffectInstance().is(MobEffects.DOLPHINS_GRACE)
                    && from instanceof Dolphin) Calling.record(player, Deed.SWIM_WITH_DOLPHINS);
        }
    }

    // -- giving, finding, trading ----------------------------------------------------------

    @SubscribeEvent
    static void onPickUp(ItemEntityPickupEvent.Post event) {
        // Post fires after the pickup, so the stacks show what was actually taken.
        if (!(player(event.getPlayer()) instanceof ServerPlayer player)) return;
        ItemEntity item = event.getItemEntity();
        // Taken is the drop in stack count; example: 10 before and 7 after is 3 taken. Zero means
        // nothing was picked up.
        int taken = event.getOriginalStack().getCount() - event.getCurrentStack().getCount();
        if (taken <= 0) return;

        // Items thrown by another player count as that player's gift
        net.minecraft.world.entity.Entity thrower = item.getOwner();
        // Returning on one's own drop also skips the treasure count below.
        if (thrower == player) return; // picking up one's own drop is no gift
        // A gift needs a real player as thrower; items with no thrower, such as mob drops, give no
        // gift but can still count as treasure.
        if (player(thrower) instanceof ServerPlayer giver) {
            Calling.record(giver, Deed.GIVE);
            if (event.getOriginalStack().is(ItemTags.FLOWERS)) Calling.record(giver, Deed.GIVE_A_FLOWER);
        }

        // Worth scales with the amount taken; example: 3 diamond blocks give 9.0 times 3, or 27.0.
        float worth = ITEM_WORTH.getOrDefault(event.getOriginalStack().getItem(), 0.0F) * taken;
        if (worth > 0.0F) Calling.record(player, Deed.TREASURE, worth);
    }

    /**
     * Credits the rod's real player owner when any caught stack is treasure.
     */
    @SubscribeEvent
    static void onFished(ItemFishedEvent event) {
        if (player(event.getHookEntity().getPlayerOwner()) instanceof ServerPlayer player
                && event.getDrops().stream().anyMatch(Deeds::isTreasure))
            Calling.record(player, Deed.FISH_UP_TREASURE);
    }

    /** Catches that count as fishing treasure. **/
    static boolean isTreasure(ItemStack caught) {
        // Bows count whatever their state; a fishing rod counts only when enchanted.
        return caught.is(Items.ENCHANTED_BOOK) || caught.is(Items.NAME_TAG) || caught.is(Items.SADDLE)
                || caught.is(Items.NAUTILUS_SHELL) || caught.is(Items.BOW)
                || (caught.is(Items.FISHING_ROD) && caught.isEnchanted());
    }

    /**
     * Emerald payouts are credited with a weight of one seventh per emerald.
     */
    @SubscribeEvent
    static void onTrade(net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent event) {
        if (player(event.getEntity()) instanceof ServerPlayer player) {
            ItemStack result = event.getMerchantOffer().getResult();
            // Only trades that pay out emeralds count
            if (result.is(Items.EMERALD)) Calling.record(player, Deed.PROFIT, result.getCount() / 7.0F);
        }
    }

    /**
     * Creative-mode breaking records nothing; only the first matching branch of the chain applies.
     */
    @SubscribeEvent
    static void onBreak(BlockEvent.BreakEvent event) {
        if (!(player(event.getPlayer()) instanceof ServerPlayer player) || player.isCreative()) return;
        BlockState state = event.getState();
        if (state.is(Tags.Blocks.ORES_DIAMOND) || state.is(Tags.Blocks.ORES_EMERALD)) {
            Calling.record(player, Deed.STRIKE_IT_RICH);
        } else if (state.is(Blocks.ANCIENT_DEBRIS)) {
            // Ancient debris weighs 1.5 and gold ore 0.25.
            Calling.record(player, Deed.STRIKE_IT_RICH, 1.5F);
        } else if (state.is(Tags.Blocks.ORES_GOLD)){
            Calling.record(player, Deed.STRIKE_IT_RICH, 0.25F);
        } else if (state.is(Blocks.AMETHYST_CLUSTER)) {
            // An amethyst cluster lights a violet moment at the block's centre but records no
            // deed.
            Calling.moment(player, GLRegistries.VIOLET.get(), Vec3.atCenterOf(event.getPos()));
        } else if (state.is(Blocks.TURTLE_EGG) || state.is(Blocks.SNIFFER_EGG) || state.is(Blocks.FROGSPAWN)) {
            Calling.record(player, Deed.CRUSH_EGGS);
        }
    }

    /**
     * Credits block placements made by real players.
     */
    @SubscribeEvent
    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(player(event.getEntity()) instanceof ServerPlayer player)) return;
        BlockState placed = event.getPlacedBlock();
        if (placed.is(BlockTags.SAPLINGS)) Calling.record(player, Deed.PLANT);
        if (placed.is(BlockTags.CROPS)) Calling.record(player, Deed.SOW);
        // The block's own light emission and the brightness are both read at the placed position.
        if (placed.getLightEmission(event.getLevel(), event.getPos()) > 0
                && event.getLevel() instanceof Level level
                && level.getMaxLocalRawBrightness(event.getPos()) <= 3) Calling.record(player, Deed.LIGHT_THE_DARK);
    }

    /**
     * Only a target the game accepts as valid for bone meal counts.
     */
    @SubscribeEvent
    static void onBonemeal(BonemealEvent event) {
        if (player(event.getPlayer()) instanceof ServerPlayer player && event.isValidBonemealTarget())
            Calling.record(player, Deed.GROW);
    }

    /**
     * Handles main-hand right clicks on blocks; the off-hand event is ignored so one click counts
     * once.
     */
    @SubscribeEvent
    static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(player(event.getEntity()) instanceof ServerPlayer player)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Level level = player.level();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack stack = event.getItemStack();

        if (state.getBlock() instanceof EnderChestBlock) Calling.record(player, Deed.HIDE_AWAY);
        // canEat(false) is true only when the player is hungry, so cake eaten on a full stomach is
        // no feast.
        if (state.getBlock() instanceof CakeBlock && player.canEat(false)) Calling.record(player, Deed.FEAST);
        // Music counts only when inserting a playable disc into an empty jukebox.
        if (state.getBlock() instanceof JukeboxBlock && blockEntity instanceof JukeboxBlockEntity jukebox
                && jukebox.getTheItem().isEmpty() && stack.has(DataComponents.JUKEBOX_PLAYABLE))
            Calling.record(player, Deed.MUSIC);
        // A note block sounds only with air above it, so the deed follows the same rule.
        if (state.getBlock() instanceof NoteBlock && level.getBlockState(pos.above()).isAir())
            Calling.record(player, Deed.PLAY_A_NOTE);
        // The composter must have room, with level below 7, and the held item must have a compost
        // chance.
        if (state.getBlock() instanceof ComposterBlock && state.getValue(ComposterBlock.LEVEL) < 7 && ComposterBlock.getValue(stack) > 0.0f )
            Calling.record(player, Deed.COMPOST);
        // Harvest needs a full hive, with honey level 5 or more, a bottle or shears, and a
        // campfire smoking beneath it.
        if (state.getBlock() instanceof BeehiveBlock && state.getValue(BeehiveBlock.HONEY_LEVEL) >= 5
                && (stack.is(Items.GLASS_BOTTLE) || stack.is(Items.SHEARS)) && CampfireBlock.isSmokeyPos(level, pos))
            Calling.record(player, Deed.KEEP_BEES);
        // The celebration point is the block next to the clicked face, or above when no face is
        // given.
        if (stack.getItem() instanceof FireworkRocketItem)
            celebrate(player, Vec3.atCenterOf(pos.relative(event.getFace() != null ? event.getFace() : Direction.UP)));
    }

    /** Loot rolled for a player; archaeology tables are skipped. **/
    public static void lootRolled(ServerPlayer player, net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table) {
        // player(player) is the player only for a real one, so fake players return here, as do
        // spectators.
        if (player(player) != player || player.isSpectator()) return;
        String path = table.location().getPath();
        // The path of the loot table key decides the deed; archaeology tables are excluded.
        if (path.startsWith("archaeology/")) return;
        Calling.record(player, plunder(path));
        // Looting while invisible is pilfering as well
        if (player.isInvisible()) Calling.record(player, Deed.PILFER);
    }

    static Deed plunder(String table) {
        // Village chests ransack, two named treasure tables dig up treasure, and all others
        // plunder.
        Deed deed = table.startsWith("chests/village/") ? Deed.RANSACK_A_VILLAGE
                : table.equals("chests/buried_treasure") || table.equals("chests/shipwreck_treasure") ? Deed.DIG_UP_TREASURE
                : Deed.PLUNDER;
        // Falls back to plain plunder when the specific deed is worth nothing in the config
        return GLConfig.SERVER.calling().worth(deed) > 0 ? deed : Deed.PLUNDER;
    }

    /** A rocket fired outside elytra flight celebrates; a horn blown is sounded. **/
    @SubscribeEvent
    static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Firing a rocket while gliding is a boost, so it does not celebrate.
        if (!(player(event.getEntity()) instanceof ServerPlayer player)) return;
        if (event.getItemStack().getItem() instanceof FireworkRocketItem && !player.isFallFlying())
            celebrate(player, player.getEyePosition());
        if (event.getItemStack().getItem() instanceof InstrumentItem) Calling.record(player, Deed.SOUND_A_HORN);
    }

    /**
     * Every celebration records the deed; the gold moment appears twelve blocks above the given
     * point.
     */
    private static void celebrate(ServerPlayer player, Vec3 at) {
        Calling.record(player, Deed.CELEBRATE);
        if (isMusicNear(player.serverLevel(), player.blockPosition())) // music nearby makes it a golden moment
            Calling.moment(player, GLRegistries.GOLD.get(), at.add(0.0D, 12.0D, 0.0D));
    }

    /** A jukebox playing within 24 blocks, searched in the loaded chunks around the position. **/
    static boolean isMusicNear(ServerLevel level, BlockPos at) {
        // Shifting by four gives the chunk coordinate, since chunks are sixteen blocks wide.
        int cx = at.getX() >> 4, cz = at.getZ() >> 4;
        // Only the 3 by 3 chunks centred on the position's chunk are searched, and unloaded ones
        // are skipped so no chunk is loaded by the search.
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int z = cz - 1; z <= cz + 1; z++) {
                if (!level.hasChunk(x, z)) continue;
                for (BlockEntity entity : level.getChunk(x, z).getBlockEntities().values()) {
                    // distSqr is compared with 24 squared, 576, to avoid a square root.
                    if (entity instanceof JukeboxBlockEntity jukebox && jukebox.getSongPlayer().isPlaying()
                            && entity.getBlockPos().distSqr(at) <= 24.0D * 24.0D) return true;
                }
            }
        }
        // False when no playing jukebox lies within reach.
        return false;
    }

    // -- the persistent watch --------------------------------------------------------

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs after each player tick; the watch only lives for real players.
        if (!(player(event.getEntity()) instanceof ServerPlayer player)) return;
        // The remainder 3 makes this fire once every twenty ticks, one second, and only while
        // alive, so counters never advance for the dead.
        if (player.tickCount % 20 != 3 || !player.isAlive()) return;
        second(player);
    }

    /** The things worth noticing once a second. Called once a second, on this player only. **/
   public static void second(ServerPlayer player){
        // Each counter below grows in seconds that meet its condition and is never reset when the
        // condition lapses, so those seconds add up across gaps until the deed is awarded.
        ServerLevel level = player.serverLevel();
        Watch watch = watch(player);
        // seconds counts only the seconds processed, so the five-second and five-minute checks run
        // on it.
        watch.seconds++;

        // Rally: healed back to full after a brush with death
        if (watch.nearDeath && player.getHealth() >= player.getMaxHealth()) {
            watch.nearDeath = false;
            Calling.record(player, Deed.RALLY);
        }
        // Sixty invisible seconds make one unseen deed, then the count starts again.
        if (player.isInvisible() && ++watch.unseen >= 60) {
            watch.unseen = 0;
            Calling.record(player, Deed.UNSEEN);
        }
        // Skulking needs crouching in brightness 4 or less with a hostile mob within twelve
        // blocks.
        if (player.isCrouching() && level.getMaxLocalRawBrightness(player.blockPosition()) <= 4
                && !level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(12.0), Enemy.class::isInstance).isEmpty()
                && ++watch.skulkSeconds >= 60) {
            watch.skulkSeconds = 0;
            Calling.record(player, Deed.SKULK);
        }
        // Thirty seconds of elytra flight make one soar.
        if (player.isFallFlying() && ++watch.soar >= 30) {
            watch.soar = 0;
            Calling.record(player, Deed.SOAR);
        }
        // Every fifth second, dancing allays and partying parrots within twelve blocks count,
        // capped at three.
        if (watch.seconds % 5 == 0) {
            AABB near = player.getBoundingBox().inflate(12.0);
            int dancing = level.getEntitiesOfClass(Allay.class, near, Allay::isDancing).size()
                    + level.getEntitiesOfClass(Parrot.class, near, Parrot::isPartyParrot).size();
            if (dancing > 0) Calling.record(player, Deed.DANCE, Math.min(dancing, 3));
        }
        // Every 300th second, five minutes, checks companions, the hoard and company.
        if (watch.seconds % 300 == 0) {
            int companions = level.getEntitiesOfClass(TamableAnimal.class,
                    player.getBoundingBox().inflate(16.0), pet -> pet.isOwnedBy(player)).size();
            // Owned pets within sixteen blocks count, capped at five.
            if (companions > 0) Calling.record(player, Deed.COMPANY, Math.min(companions, 5));
            if (countHoardWorth(player) >= MIN_HOARD_WORTH) Calling.record(player, Deed.HOARD);
            // Other real, non-spectating players within eight blocks count, capped at three.
            int others = level.getEntitiesOfClass(ServerPlayer.class,
                    player.getBoundingBox().inflate(8.0), other -> other != player && !other.isSpectator() && player(other) != null).size();
            if (others > 0) Calling.record(player, Deed.TOGETHER, Math.min(others, 3));
        }

        if (level.getBiome(player.blockPosition()).is(net.minecraft.world.level.biome.Biomes.DEEP_DARK) && ++watch.deepDark >= 60) {
            watch.deepDark = 0;
            Calling.record(player, Deed.BRAVE_THE_DEEP_DARK);
        }

        // Keeping watch needs night, two villagers and a living hostile nearby, sixty such seconds
        // to earn.
        if (level.isNight() && watching(player, level) && ++watch.vigilSeconds >= 60) {
            watch.vigilSeconds = 0;
            Calling.record(player, Deed.KEEP_WATCH);
        }
        // Sixty seconds wearing a carved pumpkin or a head are one deed.
        if (isFaceHidden(player) && ++watch.hidden >= 60) {
            watch.hidden = 0;
            Calling.record(player, Deed.HIDE_ONES_FACE);
        }
        // Return to the grave: leave the death spot first, then come back within the time limit
        if (!watch.graveVisited && level.getGameTime() - watch.diedAt <= GRAVE_TICKS) {
            // The grave must be in this level's dimension and within six blocks of the position's
            // block centre.
            boolean atGrave = player.getLastDeathLocation().filter(grave -> grave.dimension().equals(level.dimension())
                    && grave.pos().closerToCenterThan(player.position(), GRAVE_REACH)).isPresent();
            // Any second away arms the return; standing at the grave before leaving counts
            // nothing.
            if (!atGrave) watch.awayFromGrave = true;
            else if (watch.awayFromGrave) {
                watch.graveVisited = true;
                Calling.record(player, Deed.RETURN_TO_THE_GRAVE);
            }
        }
        // Night tracking runs last and every second, alongside the checks above.
        trackNightOutside(player, level, watch);
    }

    /** Keeping watch: at least two villagers and a living hostile mob nearby. **/
    static boolean watching(ServerPlayer player, ServerLevel level) {
        // Villagers, including wandering traders, and hostiles are both sought within sixteen
        // blocks.
        AABB near = player.getBoundingBox().inflate(16.0);
        // At least two villagers and at least one living Enemy mob are required.
        return level.getEntitiesOfClass(AbstractVillager.class, near).size() >= 2
                && !level.getEntitiesOfClass(Mob.class, near, foe -> foe instanceof Enemy && foe.isAlive()).isEmpty();
    }

    /** Wearing a carved pumpkin or a mob head. **/
    static boolean isFaceHidden(ServerPlayer player) {
        // Mob heads and skulls are block items whose block is a skull block.
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        return head.is(Items.CARVED_PUMPKIN) || (head.getItem() instanceof BlockItem block
                && block.getBlock() instanceof AbstractSkullBlock);
    }

    /**
     * Enduring the night: at least four minutes under open sky during one overworld night,
     * without dying that night.
     **/
    private static void trackNightOutside(ServerPlayer player, ServerLevel level, Watch watch) {
        // Only overworld nights count
        if (level.dimension() != Level.OVERWORLD) return;
        // Day time modulo 24000 gives the time of day; 13000 to 22999 is treated as night.
        long time = level.getDayTime() % 24000L;
        boolean night = time >= 13000L && time < 23000L;

        // The first night second resets the outdoor count and forgives earlier deaths.
        if (night && !watch.night) {
            watch.night = true;
            watch.nightOutside = 0;
            watch.diedTonight = false;
        }
        // Each night second the player's block can see the sky adds one; 240 seconds are four
        // minutes.
        if (night && level.canSeeSky(player.blockPosition())) watch.nightOutside++;
        // The award is judged on the first daytime second after a night seen by this player, so a
        // night left early via another dimension is judged on return.
        if (!night && watch.night) {
            watch.night = false;
            if (watch.nightOutside >= 240 && !watch.diedTonight) Calling.record(player, Deed.ENDURE_THE_NIGHT);
        }
    }

    /** The hoard: the worth of everything in the player's inventory and ender chest. **/
    static float countHoardWorth(ServerPlayer player) {
        // Sums worth times count over the inventory's main item list and the whole ender chest;
        // unvalued items add zero.
        float worth = 0.0F;
        for (ItemStack stack : player.getInventory().items) {
            worth += ITEM_WORTH.getOrDefault(stack.getItem(), 0.0F) * stack.getCount();
        }
        for (ItemStack stack : player.getEnderChestInventory().getItems()) {
            worth += ITEM_WORTH.getOrDefault(stack.getItem(), 0.0F) * stack.getCount();
        }
        return worth;
    }

    /**
     * Only per-player state is dropped here; the maps keyed by killers and cures keep their
     * entries until used, expired or cleared at stop.
     */
    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        WATCHES.remove(event.getEntity().getUUID());
        KILLED_BY.remove(event.getEntity().getUUID());
    }

    /** All tracking is cleared when the server stops. **/
    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so without this they would carry state into the next server started
        // in the same JVM.
        WATCHES.clear();
        COMPANION_KILLERS.clear();
        VILLAGER_KILLERS.clear();
        KILLED_BY.clear();
        CURERS.clear();
    }
}
