package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * WhatsApp Hard Light.
 *
 * <ul>
 *   <li><b>Passive</b> — a step of speed.</li>
 *   <li><b>Blue Ticks</b> — every foe in reach glows, is slowed, and shows the blue double tick
 *       above its head.</li>
 *   <li><b>Voice Call</b> — every foe in reach that is not a great one is pulled to a spot just
 *       ahead of the caster and held still for a moment.</li>
 *   <li><b>Delete for Everyone</b> — every foe in reach is killed at once, marked "deleted", and
 *       every projectile that is not the caster's or an ally's is destroyed.</li>
 * </ul>
 */
public final class WhatsAppCorps {

    // ---- Blue Ticks ------------------------------------------------------------------------

    public static final double TICKS_REACH = 24;
    /**
     * 300 ticks, 15 seconds at 20 ticks a second.
     */
    public static final int TICKS_SEEN = 15 * 20;
    public static final int TICKS_SHOWN = 60;
    public static final int TICK_BLUE = 0x53BDEB;

    // ---- Voice Call ------------------------------------------------------------------------

    /// How far the call reaches at full strength.
    public static final double CALL_REACH = 20;
    /// How far ahead of the caller, and how spread out, the called land.
    public static final double CALL_AHEAD = 3;
    public static final double CALL_SPREAD = 1.6;
    /// How long the called are held still.
    public static final int CALL_HOLD = 3 * 20;

    // ---- Delete for Everyone ---------------------------------------------------------------

    /// Reach, scaled by strength and clamped between the least and the most.
    public static final double DELETE_REACH = 32;
    public static final double DELETE_LEAST = 8;
    public static final double DELETE_MOST = 96;
    /// Damage dealt: enough to kill outright.
    public static final float DELETE_DEATH = 1_000_000f;

    /// How long "deleted" stays up.
    public static final int DELETED_SHOWN = 3 * 20;
    /// Colour of the "deleted" text, and of the bubble behind it.
    public static final int DELETED_GREY = 0x8696A0;
    /**
     * Eight hex digits, unlike the six-digit colours above.
     */
    public static final int DELETED_BUBBLE = 0xE6FFFFFF;

    private WhatsAppCorps() {
    }

    // ---- Identity ---------------------------------------------------------------------------

    public static boolean is(Spectrum light) {
        return light == GLRegistries.WHATSAPP.get();
    }

    private static int light() {
        return GLRegistries.WHATSAPP.get().hardLight();
    }

    // ---- Text -------------------------------------------------------------------------------

    /// The blue double tick shown over read foes.
    public static Component blueTicks() {
        return Component.literal("✓✓").withStyle(s -> s.withColor(TextColor.fromRgb(TICK_BLUE)).withBold(true));
    }

    /// "This message was deleted", in grey italics.
    public static Component deleted() {
        return Component.translatable("power.createlanterns.whatsapp.deleted")
                .withStyle(s -> s.withColor(TextColor.fromRgb(DELETED_GREY)).withItalic(true));
    }

    // ---- Active: Blue Ticks -----------------------------------------------------------------

    static boolean blueTicks(ServerPlayer self, float g) {
        ServerLevel level = self.serverLevel();
        // Reach never falls below a quarter of the base: g = 0.1 gives 6 blocks, g = 1 gives 24.
        double reach = TICKS_REACH * Math.max(0.25f, g);
        // Example: g = 0.5 gives 150 ticks. At least 20 ticks always.
        int ticks = Math.max(20, Math.round(TICKS_SEEN * g));

        // The inflated box is a cube. The distance filter cuts it to a sphere around the caster.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                self.getBoundingBox().inflate(reach),
                o -> LightAbilities.foe(self, o) && o.distanceToSqr(self) <= reach * reach)) {
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0), self);
            // Being read also slows them.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1), self);
            // The fixed TICKS_SHOWN is passed, so this part does not scale with g.
            BriefText.over(e, blueTicks(), 2.6f, 0, TICKS_SHOWN);
        }

        LightPowers.fx(self, LightFx.Kind.EXPOSE, self.position().add(0, 1, 0), Vec3.ZERO, (float) reach);
        LightPowers.sound(self, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 1.6f);
        return true;
    }

    // ---- Ultimate: Voice Call ---------------------------------------------------------------

    /// Pulls the foes within {@link #CALL_REACH}, except great ones, to a spiral just ahead of the
    /// caller and holds them still for a moment.
    static boolean voiceCall(ServerPlayer self, float g) {
        ServerLevel level = self.serverLevel();
        double reach = CALL_REACH * Math.max(0.25f, g);

        // Only Mobs are searched, so players are never pulled.
        List<Mob> callable = level.getEntitiesOfClass(Mob.class, self.getBoundingBox().inflate(reach),
                o -> LightAbilities.foe(self, o) && !LightAbilities.great(o)
                        && o.distanceToSqr(self) <= reach * reach);

        Vec3 look = self.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves almost no flat part, and normalizing it would be
        // unstable, so +Z is used instead.
        look = look.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 centre = self.position().add(look.scale(CALL_AHEAD));

        for (int i = 0; i < callable.size(); i++) {
            Mob m = callable.get(i);
            // Spread around the centre so the called don't land on one spot.
            double a = i * 2.399963; // golden angle: a spiral that stays even
            // The first mob lands on the centre. Square-root spacing keeps density even: i = 4
            // sits 3.2 out.
            double r = CALL_SPREAD * Math.sqrt(i);
            Vec3 to = centre.add(Math.cos(a) * r, 0, Math.sin(a) * r);

            // The box is moved to the target and tested first. A mob that would land in a block
            // stays where it is.
            if (level.noCollision(m, m.getBoundingBox().move(to.subtract(m.position())))) {
                Vec3 from = LightPowers.middle(m);
                m.teleportTo(to.x, to.y, to.z);
                LightPowers.fx(self, LightFx.Kind.BLINK_IN, LightPowers.middle(m), from, m.getBbHeight());
            }

            // Held still for a moment, whether or not it could be moved.
            LightPowers.pause(m, Math.max(20, Math.round(CALL_HOLD * g)), light(), self);
            BriefText.over(m, Component.literal("☎").withStyle(s -> s.withColor(TextColor.fromRgb(light()))), 2.6f,
                    0, CALL_HOLD);
        }

        LightPowers.sound(self, SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 1.2f);
        return true;
    }

    // ---- Heart: Delete for Everyone ---------------------------------------------------------

    public static double deleteReach(float g) {
        // Example: g = 0.1 gives 3.2, which becomes 8, and g = 4 gives 128, which becomes 96.
        return Math.clamp(DELETE_REACH * g, DELETE_LEAST, DELETE_MOST);
    }

    /// Kills every foe in reach at once, showing "This message was deleted" where each stood, and
    /// destroys every projectile in reach that is not the caster's or an ally's.
    static boolean deleteForEveryone(ServerPlayer self, float g) {
        ServerLevel level = self.serverLevel();
        double reach = deleteReach(g);

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                self.getBoundingBox().inflate(reach),
                o -> LightAbilities.foe(self, o) && o.distanceToSqr(self) <= reach * reach)) {
            // Taken before the hit, while the entity still has its place and size.
            Vec3 at = e.position().add(0, e.getBbHeight() * 0.6, 0);
            // This goes through hurt, so the game's usual damage rules still decide whether the
            // hit lands.
            e.hurt(GLDamageTypes.hardLight(level, self), DELETE_DEATH);
            LightFx.send(level, LightFx.Kind.SHATTER, at, Vec3.ZERO, light(),
                    Math.max(1f, e.getBbHeight()), false);
            BriefText.at(level, deleted(), at, 1.5f, DELETED_BUBBLE, DELETED_SHOWN);
        }

        // Projectiles not fired by the caster or by someone the caster spares.
        for (Projectile p : level.getEntitiesOfClass(Projectile.class,
                self.getBoundingBox().inflate(reach), o -> !mine(self, o))) {
            LightFx.send(level, LightFx.Kind.SHATTER, p.position(), Vec3.ZERO, light(), 0.5f, false);
            // Removed outright, with no hit or drop.
            p.discard();
        }

        LightFx.send(level, LightFx.Kind.ULTIMATE_GATHERS, self.position().add(0, 1, 0), Vec3.ZERO,
                GLRegistries.WHATSAPP.get(), (float) reach);
        LightPowers.sound(self, SoundEvents.ILLUSIONER_MIRROR_MOVE, 2.0f, 0.6f);
        return true;
    }

    private static boolean mine(ServerPlayer self, Projectile p) {
        Entity owner = p.getOwner();
        // A projectile with no owner is not the caster's, so it is destroyed.
        return owner == self || owner instanceof LivingEntity l && LightAbilities.spares(self, l);
    }

    // ---- Passive ----------------------------------------------------------------------------

    /// A short step of speed, renewed while worn.
    static void passive(ServerPlayer self) {
        // Ambient, with no particles and no icon. Lasts 60 ticks, so it lapses soon after the
        // calls stop.
        self.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3 * 20, 0, true, false, false));
    }
}
