// Stand-in for Minecraft's VehicleEntity: a rideable non-living entity that takes damage.
package net.minecraft.world.entity.vehicle;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    /**
     * A plain field here; Minecraft keeps damage in synched data.
     */
    private float damage;

    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getDamage() { return damage; }
    public void setDamage(float d) { damage = d; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
