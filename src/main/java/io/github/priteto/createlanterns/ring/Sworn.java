package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLRegistries;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A mob sworn to fight for a ring bearer: it follows its owner, hunts the owner's foes and never
 * targets those the owner spares. Built on the mark system.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class Sworn {

    private Sworn() {}

    /** Tag for bodies that crumble instead of dying and drop nothing. */
    public static final String RISEN = "createlanterns:risen";

    /** How far the sworn hunts for its owner's foes. */
    static final double TARGET_SEARCH_RANGE = 16.0;

    /** How far it may stray from its owner before following. */
    static final double FOLLOW_DISTANCE = 12.0;

    /**
     * True only when the sworn mark on the entity comes from this bearer.
     */
    public static boolean to(Entity entity, Entity bearer) {
        return LightMarks.of(entity, LightMarks.Kind.SWORN, bearer);
    }

    @Nullable
    public static UUID owner(Entity entity) {
        LightMarks.Mark mark = LightMarks.get(entity, LightMarks.Kind.SWORN);
        return mark != null ? mark.from() : null;
    }

    /**
     * Whether this mob can be sworn in: alive, not great, not a tame pet, an Enemy or NeutralMob, and
     * not already sworn to someone else.
     */
    static boolean canSwear(Mob mob, ServerPlayer bearer) {
        if (!mob.isAlive()) return false;
        if (LightAbilities.great(mob)) return false;
        if (mob instanceof TamableAnimal pet && pet.isTame()) return false;
        if (mob instanceof Enemy || mob instanceof NeutralMob) {
            UUID owner = owner(mob);
            // A mob already sworn to this bearer qualifies again, so a swear can be renewed.
            return owner == null || owner.equals(bearer.getUUID());
        }
        return false;
    }

    /** Grants the swear and drops any target the bearer spares. */
    static void swear(Mob mob, ServerPlayer bearer, int ticks, int rgb) {
        LightMarks.put(mob, LightMarks.Kind.SWORN, ticks, 0.0F, rgb, bearer);
        // A sworn soldier stops hunting its own side immediately, not only once its AI gets around to it.
        LivingEntity target = mob.getTarget();
        if (target != null && LightAbilities.spares(bearer, target)) {
            mob.setTarget(null);
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
    }

    /** Marks a raised body as risen: no equipment drops, no loot pickup, never despawns. */
    static void risen(Mob dead) {
        dead.addTag(RISEN);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            dead.setDropChance(slot, 0.0F);
        }
        dead.setCanPickUpLoot(false);
        // Required persistence stops natural despawn while loaded. The join handler still removes
        // risen bodies on reload.
        dead.setPersistenceRequired();
    }

    /** A swear that also carries a construct mark. */
    static void construct(Mob mob, ServerPlayer bearer, int ticks, int rgb) {
        swear(mob, bearer, ticks, rgb);
        LightMarks.put(mob, LightMarks.Kind.CONSTRUCT, ticks, 0.0F, rgb, bearer);
    }

    /** Whether the entity carries a construct mark. */
    public static boolean construct(Entity entity) {
        return LightMarks.has(entity, LightMarks.Kind.CONSTRUCT);
    }

    /** Marks a hoarded body: risen, plus the hoarded tag that changes how it crumbles. */
    static void hoarded(Mob kept) {
        kept.addTag(RISEN);
        // This tag only changes the crumble colour, orange instead of black.
        kept.addTag("createlanterns:hoarded");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            kept.setDropChance(slot, 0.0F);
        }
        kept.setCanPickUpLoot(false);
        kept.setPersistenceRequired();
    }

    /** The follow-and-guard behavior: keep close to the owner, engage their foes within reach. */
    static void tick(ServerLevel level, Mob mob, LightMarks.Mark mark, long age) {
        // Runs every 10 ticks of mark age. It does nothing while the owner is offline or in
        // another level, and the mob keeps its current target.
        if (age % 10 != 0 || mark.from() == null) return;
        var from = level.getServer().getPlayerList().getPlayer(mark.from());
        if (!(from instanceof ServerPlayer bearer) || bearer.level() != level) return;

        LivingEntity current = mob.getTarget();
        if (current != null && (!current.isAlive() || LightAbilities.spares(bearer, current))) {
            mob.setTarget(null);
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            current = null;
        }
        if (current == null) {
            // Foes are searched around the owner, not the mob, but ranked by distance to the mob.
            LivingEntity foe = level.getEntitiesOfClass(LivingEntity.class,
                            bearer.getBoundingBox().inflate(TARGET_SEARCH_RANGE),
                            living -> living != mob && LightAbilities.foe(bearer, living)
                                    && mob.hasLineOfSight(living))
                    .stream()
                    // Foes already targeting the owner first, then the nearest.
                    .min(Comparator.comparingDouble(living -> {
                        // 10,000 is 100 blocks squared, so any foe hunting the owner outranks
                        // every other foe within 100 blocks of the mob.
                        double grudge = living instanceof Mob hunter && hunter.getTarget() == bearer
                                ? 0.0 : 10_000.0;
                        return grudge + living.distanceToSqr(mob);
                    }))
                    .orElse(null);
            if (foe != null) mob.setTarget(foe);
            // No fight: follow the owner when too far away.
            else if (mob.distanceTo(bearer) > FOLLOW_DISTANCE) {
                mob.getNavigation().moveTo(bearer, 1.2);
            }
        }
    }

    /** Frees a sworn mob: risen bodies crumble, others forget their target. */
    static void released(LivingEntity living) {
        if (living.getTags().contains(Sworn.RISEN)) {
            crumble(living);
        } else if (living instanceof Mob mob) {
            mob.setTarget(null);
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
    }

    /**
     * Removes a body with a puff of light and a sound: orange for a hoarded body, black otherwise.
     */
    static void crumble(LivingEntity dead) {
        // Effects are sent only on the server and only for bodies not yet removed. The body is
        // discarded either way.
        if (dead.level() instanceof ServerLevel level && !dead.isRemoved()) {
            boolean hoarded = dead.getTags().contains("createlanterns:hoarded");
            LightFx.send(level, LightFx.Kind.CRUMBLE, dead.position(), Vec3.ZERO,
                    hoarded ? GLRegistries.ORANGE.get() : GLRegistries.BLACK.get(), dead.getBbHeight());
            level.playSound(null, dead.getX(), dead.getY(), dead.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        dead.discard();
    }

    /**
     * Sworn mobs never target what their owner spares; iron golems and the quarry owner's tames never
     * target a sworn mob.
     */
    @SubscribeEvent
    static void onTarget(LivingChangeTargetEvent event) {
        LivingEntity hunter = event.getEntity();
        LivingEntity quarry = event.getNewAboutToBeSetTarget();
        if (quarry == null || hunter.level().isClientSide) return;
        UUID owner = owner(hunter);
        // getPlayerByUUID only looks in this level, so the spare rule applies only while the owner
        // shares the mob's level.
        if (owner != null && hunter.level().getPlayerByUUID(owner)
                instanceof ServerPlayer wearer && LightAbilities.spares(wearer, quarry)) {
            event.setCanceled(true);
            return;
        }
        UUID theirs = owner(quarry);
        // Iron golems never target any sworn mob. Tames hold off only when the sworn mob belongs
        // to their own owner.
        if (theirs != null && (hunter instanceof IronGolem
                || hunter instanceof TamableAnimal pet && theirs.equals(pet.getOwnerUUID()))) {
            event.setCanceled(true);
        }
    }

    /** A risen body leaves no drops. */
    @SubscribeEvent
    static void onDrops(LivingDropsEvent event) {
        // Cancelling the drops event removes loot. Zeroed drop chances already keep equipment from
        // dropping.
        if (event.getEntity().getTags().contains(RISEN)) event.setCanceled(true);
    }

    @SubscribeEvent
    static void onExperience(LivingExperienceDropEvent event) {
        // Only the experience is zeroed. The death itself goes ahead as normal.
        if (event.getEntity().getTags().contains(RISEN)) event.setDroppedExperience(0);
    }

    /** Risen bodies do not come back when loaded from disk. */
    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        // Only bodies loaded from disk are refused. Freshly raised bodies join normally.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        if (event.getEntity().getTags().contains(RISEN)) event.setCanceled(true);
    }

}
