// Stand-in for NeoForge's AttachmentHolder: keeps attachments in a map, saves them to NBT through their codecs, copies and syncs them.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.DynamicOps;
import io.netty.buffer.Unpooled;
import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;

public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    /** Where synced attachments go (the client side of this run), if anything listens. */
    public interface SyncSink {
        void synced(IAttachmentHolder holder, AttachmentType<?> type, RegistryFriendlyByteBuf data);
    }

    @Nullable
    public static SyncSink syncSink;

    @Nullable
    private Map<AttachmentType<?>, Object> attachments;

    private Map<AttachmentType<?>, Object> attachments() {
        if (attachments == null) {
            attachments = new IdentityHashMap<>(4);
        }
        return attachments;
    }

    /** The holder passed to default value makers (an entity or level passes itself). */
    protected IAttachmentHolder getExposedHolder() {
        return this;
    }

    @Override
    public boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments != null && attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments().get(type);
        if (value == null) {
            value = type.create(getExposedHolder());
            attachments().put(type, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.get(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T setData(AttachmentType<T> type, T data) {
        if (data == null) {
            throw new NullPointerException("Attachment data may not be null");
        }
        return (T) attachments().put(type, data);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    /** Writes the sync handler's form of the attachment and hands it to the sync sink, if any. */
    @Override
    public void syncData(AttachmentType<?> type) {
        // Nothing goes over the network in this stub: the written buffer reaches only syncSink,
        // and it is dropped when no sink is set, unlike NeoForge, where syncing sends the
        // attachment to the players who should receive it.
        writeSync(type);
    }

    private <T> void writeSync(AttachmentType<T> type) {
        AttachmentSyncHandler<T> handler = type.syncHandler;
        if (handler == null) {
            throw new IllegalArgumentException("Attachment type is not synced");
        }
        T value = getExistingDataOrNull(type);
        if (value == null) {
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access());
        handler.write(buf, value, false);
        if (syncSink != null) {
            syncSink.synced(this, type, buf);
        }
    }

    /** Reads what writeSync wrote into a holder (the receiving side), as the sync handler decides. */
    public static <T> void readSynced(IAttachmentHolder holder, AttachmentType<T> type, RegistryFriendlyByteBuf buf) {
        T previous = holder.getExistingDataOrNull(type);
        T value = type.syncHandler.read(holder, buf, previous);
        if (value == null) {
            holder.removeData(type);
        } else {
            holder.setData(type, value);
        }
    }

    @Nullable
    public CompoundTag serializeAttachments(@Nullable HolderLookup.Provider provider) {
        if (attachments == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            Tag saved = save(entry.getKey(), entry.getValue(), provider);
            if (saved != null) {
                ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey());
                if (id != null) {
                    tag.put(id.toString(), saved);
                }
            }
        }
        return tag.isEmpty() ? null : tag;
    }

    public void deserializeAttachments(@Nullable HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null) {
                load(type, tag.get(key), provider);
            }
        }
    }

    /** Copies attachments from one holder to another, as a player is remade on respawn or travel. */
    public static void copyAttachments(AttachmentHolder from, AttachmentHolder to, boolean isDeath, @Nullable HolderLookup.Provider provider) {
        if (from.attachments == null) {
            return;
        }
        for (Map.Entry<AttachmentType<?>, Object> entry : from.attachments.entrySet()) {
            AttachmentType<?> type = entry.getKey();
            if (type.codec == null || (isDeath && !type.copyOnDeath)) {
                continue;
            }
            Tag saved = save(type, entry.getValue(), provider);
            if (saved != null) {
                to.load(type, saved, provider);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <T> Tag save(AttachmentType<T> type, Object value, @Nullable HolderLookup.Provider provider) {
        if (type.codec == null || !type.shouldSerialize.test((T) value)) {
            return null;
        }
        return type.codec.encodeStart(ops(provider), (T) value).result().orElse(null);
    }

    private <T> void load(AttachmentType<T> type, Tag tag, @Nullable HolderLookup.Provider provider) {
        if (type.codec != null) {
            type.codec.parse(ops(provider), tag).result().ifPresent(value -> attachments().put(type, value));
        }
    }

    private static DynamicOps<Tag> ops(@Nullable HolderLookup.Provider provider) {
        return provider == null ? NbtOps.INSTANCE : provider.createSerializationContext(NbtOps.INSTANCE);
    }

    private static RegistryAccess access() {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.registryAccess() : RegistryAccess.EMPTY;
    }
}
