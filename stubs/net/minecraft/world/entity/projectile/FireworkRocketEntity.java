// Stand-in for Minecraft's FireworkRocketEntity.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    private boolean shotAtAngle;

    public boolean isShotAtAngle() { return shotAtAngle; }
    public void setShotAtAngle(boolean b) { shotAtAngle = b; }

    /**
     * Unlike Minecraft, shotAtAngle is a plain field, not synched data.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
