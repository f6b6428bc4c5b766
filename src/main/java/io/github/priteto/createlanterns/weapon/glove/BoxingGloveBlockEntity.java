package io.github.priteto.createlanterns.weapon.glove;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.ship.ShipSpace;
import io.github.priteto.createlanterns.config.WeaponSettings;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.Knockback;
import io.github.priteto.createlanterns.weapon.WeaponCogBlockEntity;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.WeaponGoggles;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlockEntity;
import io.github.priteto.createlanterns.weapon.WeaponStatus;
import io.github.priteto.createlanterns.weapon.laser.BeamRules;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The boxing glove: winds up, punches the living entities in front of it and returns.
 * Costs nothing to fire and gives no light.
 */
public class BoxingGloveBlockEntity extends WeaponHeadBlockEntity {

    /** How far ahead of the punch zone's start the fist sits. */
    private static final double SIGHT_STEP = 0.05;
    /** Extra room around the punch zone when searching for entities. */
    private static final double SEARCH_MARGIN = 1;

    private static final float WIND_VOLUME = 0.7f;
    private static final float PUNCH_VOLUME = 1;
    private static final float HIT_VOLUME = 1;
    private static final float RETURN_VOLUME = 0.5f;
    private static final float RETURN_PITCH = 1.3f;

    /** Pitch added per unit of pace above 1. */
    private static final float PITCH_PER_PACE = 0.1f;

    private static WeaponSettings.Glove settings() {
        return GLConfig.SERVER.weapons().glove();
    }

    /** The current punch's pace, set when winding starts. */
    private float pace = 1;

    /**
     * The extension to return from on the client, or {@code -1} when the return follows the
     * normal schedule.
     */
    private double unwinding = -1;

    /** Whether the last wind was stopped before it punched. */
    private boolean cutShort;

    public BoxingGloveBlockEntity(BlockPos pos, BlockState blockState) {
        super(GLBlockEntities.BOXING_GLOVE.get(), pos, blockState);
    }

    public float pace() { return pace; }

    /** The pace the glove would run at from this cog speed. */
    public float paceAt(float cogSpeed) {
        WeaponSettings.Glove s = settings();
        return GlovePunch.pace(cogSpeed, s.minimumSpeed(), s.fastest(), s.punchTicks());
    }

    /** The timings that pace makes. */
    public static GlovePunch.Lengths lengthsAt(float pace) {
        return GlovePunch.lengths(settings().punchTicks(), pace);
    }

    public GlovePunch.Lengths lengths() {
        return lengthsAt(pace);
    }

    /**
     * The fist's position in its clock at a partial tick.
     *
     * <p>While cooling from a carried extension, the return is measured from that extension
     * instead of the schedule.
     */
    public double shownTime(float partialTick) {
        GlovePunch.Lengths lengths = lengths();
        float age = shown() + partialTick;
        // A carried extension only applies while cooling. In every other phase the schedule
        // decides.
        if (phase() == WeaponCycle.Phase.COOLING && unwinding >= 0) {
            return GlovePunch.unwound(unwinding, age, lengths.back());
        }
        return GlovePunch.time(phase(), age, lengths);
    }

    /** While cooling, the ticks left come from this pace's cooldown length. */
    @Override
    public int phaseTicks() {
        if (phase() != WeaponCycle.Phase.COOLING) {
            return super.phaseTicks();
        }
        // Clamped so the ticks left never go below zero once cooling passes this pace's cooldown.
        return Math.max(0, lengths().cooldown() - cycle.cooling());
    }

    @Override
    public float minimumSpeed() {
        return settings().minimumSpeed();
    }

    @Override
    public float stress() {
        return settings().stress();
    }

    @Override
    public int chargeTicks() {
        return lengths().wind();
    }

    @Override
    public int fireTicks() {
        return lengths().strike();
    }

    @Override
    public int cooldownTicks() {
        return lengths().cooldown();
    }

    /** A punch costs nothing. */
    @Override
    public float cost() {
        return 0;
    }

    /** No item is worth anything to the glove. */
    @Override
    public float worth(ItemStack stack) {
        return 0;
    }

    @Override
    protected boolean lights() {
        return false;
    }

    /** The cog's absolute speed, zero without a cog. */
    private float cogSpeed() {
        WeaponCogBlockEntity cog = cog();
        // The absolute value makes the rotation direction irrelevant to pace.
        return cog == null ? 0 : Math.abs(cog.getSpeed());
    }

    /** The pitch for this punch's pace, above the base. */
    private float pitch(float base) {
        // For example, pace 3 at base 1 gives pitch 1.2.
        return base + PITCH_PER_PACE * (pace - 1);
    }

    @Override
    protected void changed(ServerLevel level, WeaponCycle.Change change, WeaponCycle.Phase before) {
        switch (change) {
            case CHARGING -> {
                // Pace is fixed when winding starts, so a change in cog speed only alters timings
                // from the next wind on.
                pace = paceAt(cogSpeed());
                cutShort = false;
                sound(GLSounds.GLOVE_WIND.get(), WIND_VOLUME, pitch(1));
            }

            case FIRING -> {
                sound(GLSounds.GLOVE_PUNCH.get(), PUNCH_VOLUME, pitch(1));
                // The punch lands once, at the start of firing. fire() is left empty so it is not
                // repeated.
                punch(level);
            }

            // A wind stopped before the punch is remembered as cut short.
            case SPENT, STOPPED -> {
                // SPENT always clears cutShort. Only a stop during charging sets it.
                cutShort = change == WeaponCycle.Change.STOPPED && before == WeaponCycle.Phase.CHARGING;
                // The return sound plays only if the change left the glove cooling.
                if (phase() == WeaponCycle.Phase.COOLING) {
                    sound(GLSounds.GLOVE_RETURN.get(), RETURN_VOLUME, pitch(RETURN_PITCH));
                }
            }

            default -> { }
        }
    }

    /** The punch happens when firing starts, in {@link #changed}. */
    @Override
    protected void fire(ServerLevel level) {
    }

    /**
     * Hurts and shoves every living entity the punch reaches that is not behind a block.
     */
    private void punch(ServerLevel level) {
        WeaponSettings.Glove s = settings();
        Vec3 aim = aim();
        Vec3 up = up();
        Vec3 start = GlovePunch.zoneStart(muzzle(), aim, up);
        Vec3 fist = start.add(aim.scale(SIGHT_STEP));
        BeamRules rules = BeamRules.weapon(GLConfig.SERVER.weapons().hurtPlayers());
        // This coarse box covers 0.6 blocks along the aim plus a 1-block margin. reaches() does
        // the exact test on each candidate.
        AABB sweep = new AABB(start, start.add(aim.scale(0.6)))
                .inflate(SEARCH_MARGIN);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, sweep, rules::hurts)) {
            AABB probe = ShipSpace.box(level, entity);
            if (!GlovePunch.reaches(start, aim, up, probe)) {
                continue;
            }
            Vec3 target = probe.getCenter();
            // Blocks between the fist and the entity's centre stop the punch.
            if (level.clip(new ClipContext(fist, target, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()))
                    .getType() == HitResult.Type.BLOCK) {
                continue;
            }
            boolean robust = Knockback.handlesKnockback(entity);
            // If the hit does not land, both the hit sound and the shove are skipped.
            if (!Knockback.hurt(entity, GLDamageTypes.punch(level, fist), s.punchDamage(), fist)) {
                continue;
            }
            // The pitch varies at random between 0.9 and 1.1.
            level.playSound(null, target.x, target.y, target.z, GLSounds.GLOVE_HIT.get(),
                    SoundSource.BLOCKS, HIT_VOLUME, 0.9f + level.random.nextFloat() * 0.2f);
            // Entities that handle knockback themselves are not shoved again.
            if (!robust) {
                shove(entity, GlovePunch.push(aim, s.knockback()));
            }
        }
    }

    /**
     * Adds the punch's push to an entity's motion, scaled down by its knockback resistance.
     */
    private static void shove(LivingEntity entity, Vec3 amount) {
        // Resistance is clamped to 0..1. At 0.6 resistance, 40% of the push is applied, and full
        // resistance returns early.
        double free = 1 - Math.clamp(entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
        if (free <= 0 || amount.lengthSqr() <= 0) {
            return;
        }
        entity.setDeltaMovement(entity.getDeltaMovement().add(amount.scale(free)));
        entity.hasImpulse = true;
        // hurtMarked has the new motion sent to clients.
        entity.hurtMarked = true;
    }

    // --- Goggles -------------------------------------------------------------------------------

    @Override
    public String gogglesKey(String status) {
        return switch (status) {
            // Overcharging shares the winding text. Any other status keeps its own key.
            case "charging", "overcharging" -> "glove.winding";
            case "firing" -> "glove.punching";
            case "cooling" -> "glove.returning";
            default -> status;
        };
    }

    /**
     * The punch rate while the glove can run, then the blow's damage in hearts and its knockback.
     */
    @Override
    public void gogglesNotes(List<Component> lines) {
        WeaponSettings.Glove s = settings();
        WeaponStatus status = status();
        // The rate is shown only in the two states where refuses() is false.
        if (status == WeaponStatus.RUNNING || status == WeaponStatus.NO_SIGNAL) {
            int rate = GlovePunch.perMinute(GlovePunch.lengths(s.punchTicks(), paceAt(speed())));
            lines.add(WeaponGoggles.note("glove.rate", ChatFormatting.GRAY, rate));
        }
        // Damage is halved into hearts, so 7 damage reads "3.5".
        lines.add(WeaponGoggles.note("glove.blow", ChatFormatting.GRAY,
                String.format(Locale.ROOT, "%.1f", s.punchDamage() / 2.0),
                String.format(Locale.ROOT, "%.1f", (double) s.knockback())));
    }

    // --- Save ----------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("Pace", pace);
        tag.putBoolean("CutShort", cutShort);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The phase is captured before super.loadAdditional replaces it.
        WeaponCycle.Phase before = phase();
        // On the client, remember how far the wind had come before this update.
        double wound = level != null && level.isClientSide && before == WeaponCycle.Phase.CHARGING
                ? GlovePunch.time(before, shown(), lengths()) : -1;

        // Pace is read only after wound was measured, so the wound uses the old pace's timings.
        float saved = tag.getFloat("Pace");
        // A missing or non-finite pace reads as 1, and any pace below 1 is raised to 1.
        pace = Float.isFinite(saved) ? Math.max(1, saved) : 1;
        cutShort = tag.getBoolean("CutShort");
        super.loadAdditional(tag, registries);
        // Without a phase change, any unwinding already in progress is kept.
        if (phase() == before) {
            return;
        }
        // Only a change into cooling carries an extension to return from.
        if (phase() != WeaponCycle.Phase.COOLING) {
            unwinding = -1;
        } else if (wound >= 0) {
            unwinding = wound;
        } else {
            // A wind cut short with no measured extension returns from zero. Otherwise the normal
            // schedule is followed.
            unwinding = cutShort ? 0 : -1;
        }
    }
}
