// Stand-in for Minecraft's FishingHook.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.entity.player.Player getPlayerOwner() { return getOwner() instanceof net.minecraft.world.entity.player.Player p ? p : null; }

    /**
     * Defines no synched data; Minecraft's hook syncs its hooked entity and bite state.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
