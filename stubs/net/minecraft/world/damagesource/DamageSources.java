// Stand-in for Minecraft's DamageSources: makes sources of the vanilla damage types from the level's registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) {
        this.registries = registries;
    }

    /** The registry entry when the level's registry has one, else a bare type named after the key. */
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // The game fails here when the registry or the type is missing; this fallback instead
        // makes a type with 0.1 exhaustion and living-non-player scaling, built anew on each call.
        return registries.registry(Registries.DAMAGE_TYPE).flatMap(r -> r.getHolder(key)).<Holder<DamageType>>map(h -> h)
                .orElseGet(() -> Holder.direct(new DamageType(key.location().getPath(), 0.1F)));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)).madeFor(key); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity).madeFor(key); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing).madeFor(key);
    }

    /**
     * The game builds each entity-less source once and hands back that same object; these make a
     * new one per call, so identity checks differ.
     */
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource hotFloor() { return source(DamageTypes.HOT_FLOOR); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource cramming() { return source(DamageTypes.CRAMMING); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource cactus() { return source(DamageTypes.CACTUS); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource flyIntoWall() { return source(DamageTypes.FLY_INTO_WALL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource sonicBoom(Entity e) { return source(DamageTypes.SONIC_BOOM, e); }
    public DamageSource mobAttack(LivingEntity e) { return source(DamageTypes.MOB_ATTACK, e); }
    public DamageSource playerAttack(Player p) { return source(DamageTypes.PLAYER_ATTACK, p); }
    public DamageSource thrown(Entity direct, @Nullable Entity causing) { return source(DamageTypes.THROWN, direct, causing); }
    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity shooter) { return source(DamageTypes.MOB_PROJECTILE, projectile, shooter); }
    public DamageSource arrow(Entity arrow, @Nullable Entity shooter) { return source(DamageTypes.ARROW, arrow, shooter); }
    public DamageSource thorns(Entity e) { return source(DamageTypes.THORNS, e); }
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
    public DamageSource badRespawnPointExplosion(Vec3 at) { return new DamageSource(holder(DamageTypes.BAD_RESPAWN_POINT), at).madeFor(DamageTypes.BAD_RESPAWN_POINT); }
}
