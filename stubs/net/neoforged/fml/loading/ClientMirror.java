// Host logic beside the launcher: the game's network for its one client, keeping the client level a mirror of the server level of its dimension.
package net.neoforged.fml.loading;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.jetbrains.annotations.Nullable;

final class ClientMirror {
    /** A block update as the client applies it: no neighbour updates of its own. */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
    /** The client level last sent whole (its chunks and entities); a new client level (a join, a dimension change) is sent whole again. */
    @Nullable private static ClientLevel filled;
    /** The client copies of server entities, by entity id. */
    private static final Map<Integer, Entity> copies = new HashMap<>();

    private ClientMirror() {
    }

    /** What the server tells its client since last time: the blocks (all of them for a new level), entities and sub-levels of its dimension. */
    static void sync(MinecraftServer server, ServerPlayer owner, LocalPlayer local, ClientLevel to) {
        ServerLevel from = server.getLevel(to.dimension());
        if (to != filled) {
            filled = to;
            copies.clear();
            if (from != null) allBlocks(from, to);
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (level == from) changedBlocks(from, to);
            level.blocksToSend.clear();
        }
        if (from == null) return;
        entities(from, to, owner, local);
        subLevels(from, to);
    }

    /** The client copy of a server entity (the local player for its own), if it has one. */
    @Nullable
    static Entity copyOf(Entity entity, ServerPlayer owner, LocalPlayer local) {
        return entity == owner ? local : copies.get(entity.getId());
    }

    /** The chunk data of joining: every block and each block entity's update tag. */
    private static void allBlocks(ServerLevel from, ClientLevel to) {
        for (LevelChunk chunk : List.copyOf((java.util.Collection<LevelChunk>) from.loadedChunks())) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection section = sections[i];
                if (section == null || section.hasOnlyAir()) continue;
                int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    BlockState state = section.getBlockState(x, y, z);
                    if (state != null && !state.isAir()) {
                        to.setBlock(new BlockPos(chunk.getPos().getMinBlockX() + x, baseY + y, chunk.getPos().getMinBlockZ() + z), state, FLAGS);
                    }
                }
            }
            for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                BlockEntity copy = to.getBlockEntity(be.getBlockPos());
                if (copy != null) copy.handleUpdateTag(be.getUpdateTag(from.registryAccess()), from.registryAccess());
            }
        }
    }

    /** Block updates: the new state, and the block entity's update packet when it gives one. */
    private static void changedBlocks(ServerLevel from, ClientLevel to) {
        for (BlockPos pos : List.copyOf(from.blocksToSend)) {
            BlockState state = from.getBlockState(pos);
            if (to.getBlockState(pos) != state) to.setBlock(pos, state, FLAGS);
            BlockEntity be = from.getBlockEntity(pos), copy = to.getBlockEntity(pos);
            if (be != null && copy != null && be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
                copy.onDataPacket(null, packet, from.registryAccess());
            }
        }
    }

    /** Entities tracked: each added, moved, its data and passengers updated, removed with its server entity. */
    private static void entities(ServerLevel from, ClientLevel to, ServerPlayer owner, LocalPlayer local) {
        Map<Integer, Entity> now = new HashMap<>();
        List<Entity> all = from.getAllEntitiesList();
        for (Entity e : all) {
            Entity copy = copyOf(e, owner, local);
            if (copy == null || copy.getType() != e.getType() && copy != local) copy = spawn(e, to);
            if (copy == null) continue;
            now.put(e.getId(), copy);
            if (copy != local) move(e, copy);
        }
        for (Entity e : all) {
            Entity copy = now.get(e.getId());
            Entity vehicle = e.getVehicle() == null ? null : now.get(e.getVehicle().getId());
            if (copy == null || copy.getVehicle() == vehicle) continue;
            copy.stopRiding();
            if (vehicle != null) copy.startRiding(vehicle, true);
        }
        for (Entity copy : List.copyOf(copies.values())) {
            if (now.get(copy.getId()) == copy) continue;
            copies.remove(copy.getId());
            copy.setRemoved(Entity.RemovalReason.DISCARDED);
            to.removeEntity(copy);
            if (copy instanceof Player player && to.getConnection() != null) to.getConnection().removePlayer(player.getUUID());
        }
    }

    /** The spawn packet: a new entity of the same type, id and place, with its synced data and synced attachments. */
    @Nullable
    private static Entity spawn(Entity e, ClientLevel to) {
        Entity old = copies.remove(e.getId());
        if (old != null) {
            old.setRemoved(Entity.RemovalReason.DISCARDED);
            to.removeEntity(old);
        }
        Entity copy = e instanceof Player player ? new RemotePlayer(to, player.getGameProfile()) : e.getType().create(to);
        if (copy == null) return null;
        if (copy instanceof Player player && to.getConnection() != null) to.getConnection().addPlayer(new PlayerInfo(player.getGameProfile(), false));
        copy.setId(e.getId());
        copy.setUUID(e.getUUID());
        copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
        assign(copy, e.getEntityData().getNonDefaultValues());
        copies.put(e.getId(), copy);
        to.addEntity(copy);
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) {
            if (type.syncHandler() != null && e.hasData(type)) e.syncData(type);
        }
        return copy;
    }

    /** The move, rotation, motion, data and equipment packets of one tick. */
    private static void move(Entity e, Entity copy) {
        copy.setPos(e.getX(), e.getY(), e.getZ());
        copy.setYRot(e.getYRot());
        copy.setXRot(e.getXRot());
        copy.setYHeadRot(e.getYHeadRot());
        copy.setDeltaMovement(e.getDeltaMovement());
        copy.setOnGround(e.onGround());
        copy.setPose(e.getPose());
        assign(copy, e.getEntityData().packDirty());
        if (e instanceof LivingEntity living && copy instanceof LivingEntity mirror) {
            mirror.yBodyRot = living.yBodyRot;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!ItemStack.matches(living.getItemBySlot(slot), mirror.getItemBySlot(slot))) mirror.setItemSlot(slot, living.getItemBySlot(slot).copy());
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void assign(Entity copy, @Nullable List<SynchedEntityData.DataValue<?>> values) {
        if (values == null || values.isEmpty()) return;
        copy.getEntityData().assignValues(values.stream().<SynchedEntityData.DataValue<?>>map(v ->
                new SynchedEntityData.DataValue(v.id(), v.serializer(), ((net.minecraft.network.syncher.EntityDataSerializer) v.serializer()).copy(v.value()))).toList());
    }

    /** Sable's sub-level sync: each sub-level with the server's id, plot (its chunks) and pose, dropped when the server's goes. */
    private static void subLevels(ServerLevel from, ClientLevel to) {
        SubLevelContainer server = SubLevelContainer.getContainer(from);
        ClientSubLevelContainer client = SubLevelContainer.getContainer(to);
        if (server == null || client == null) return;
        for (SubLevel sub : server.getAllSubLevels()) {
            ClientSubLevel copy = client.getSubLevel(sub.getUniqueId());
            if (copy == null) copy = client.receive(sub.getUniqueId(), sub.getPlot().getIndex(), sub.logicalPose());
            // Its plot's chunks: their blocks and block entities reach the client level as any chunk's do.
            for (PlotChunkHolder chunk : sub.getPlot().getLoadedChunks()) copy.getPlot().newEmptyChunk(chunk.getPos());
            copy.updateLastPose();
            copy.logicalPose().set(sub.logicalPose());
            copy.linearVelocity().set(sub.linearVelocity());
            copy.angularVelocity().set(sub.angularVelocity());
            copy.setName(sub.getName());
            copy.setUserDataTag(sub.getUserDataTag() == null ? null : sub.getUserDataTag().copy());
        }
        for (ClientSubLevel copy : client.getAllSubLevels()) {
            if (server.getSubLevel(copy.getUniqueId()) == null) client.removeSubLevel(copy, SubLevelRemovalReason.REMOVED);
        }
    }
}
