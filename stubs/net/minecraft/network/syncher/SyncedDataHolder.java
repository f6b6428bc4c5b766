// Stand-in for Minecraft's SyncedDataHolder: told when its synced values change.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
