// Stand-in for NeoForge's AttachmentSyncHandler: writes an attachment to the wire and reads it back on the other side.
package net.neoforged.neoforge.attachment;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public interface AttachmentSyncHandler<T> {
    void write(RegistryFriendlyByteBuf buf, T attachment, boolean initialSync);

    @Nullable
    T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, @Nullable T previousValue);

    default boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer to) {
        return true;
    }
}
