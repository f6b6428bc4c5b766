package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// A client's request to the server about its constructs.
///
/// @param action what to do
/// @param slot   the slot the request is about
/// @param pos    the block position the request is about
/// @param name   the name sent with the request
/// @param key    the key sent with the request
public record ConstructPayload(ConstructPayload.Action action, int slot, BlockPos pos, String name, int key)
        implements CustomPacketPayload {

    /**
     * Names over 128 characters make the packet fail to encode or decode.
     */
    private static final int MAX_SENT_NAME_LENGTH = 128;

    public enum Action {
        USE_SLOT,
        REDESIGN,
        REMOVE,
        FINISH,
        CANCEL,
        RENAME,
        FORGET,
        SUMMON_KEY,
        IMPORT;

        /**
         * Cached because values() clones on every call. Reordering the constants changes what each
         * number means on the wire.
         */
        private static final Action[] VALUES = Action.values();
    }

    public static final CustomPacketPayload.Type<ConstructPayload> TYPE =
            new CustomPacketPayload.Type<>(CreateLanterns.id("construct"));

    /**
     * The action is sent as its ordinal. With nine actions, -1 decodes as IMPORT and 10 as
     * REDESIGN.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConstructPayload> STREAM_CODEC = StreamCodec.composite(
            // Out-of-range ordinals wrap around instead of failing to decode.
            ByteBufCodecs.VAR_INT.map(i -> Action.VALUES[Math.floorMod(i, Action.VALUES.length)], Action::ordinal),
            ConstructPayload::action,
            ByteBufCodecs.VAR_INT,
            ConstructPayload::slot,
            BlockPos.STREAM_CODEC,
            ConstructPayload::pos,
            ByteBufCodecs.stringUtf8(MAX_SENT_NAME_LENGTH),
            ConstructPayload::name,
            ByteBufCodecs.VAR_INT,
            ConstructPayload::key,
            ConstructPayload::new
    );

    /**
     * The factories fill fields an action doesn't use with BlockPos.ZERO, "" and key -1.
     */
    public static ConstructPayload useSlot(int slot) {
        return new ConstructPayload(Action.USE_SLOT, slot, BlockPos.ZERO, "", -1);
    }

    public static ConstructPayload redesign(int slot) {
        return new ConstructPayload(Action.REDESIGN, slot, BlockPos.ZERO, "", -1);
    }

    public static ConstructPayload remove(BlockPos pos) {
        return new ConstructPayload(Action.REMOVE, 0, pos, "", -1);
    }

    public static ConstructPayload finish(String name, int key) {
        return new ConstructPayload(Action.FINISH, 0, BlockPos.ZERO, name, key);
    }

    public static ConstructPayload rename(int slot, String name, int key) {
        return new ConstructPayload(Action.RENAME, slot, BlockPos.ZERO, name, key);
    }

    public static ConstructPayload forget(int slot) {
        return new ConstructPayload(Action.FORGET, slot, BlockPos.ZERO, "", -1);
    }

    /** Import the schematic held in hand into an empty slot. */
    public static ConstructPayload importSchematic(int slot) {
        return new ConstructPayload(Action.IMPORT, slot, BlockPos.ZERO, "", -1);
    }

    public static ConstructPayload summonKey(int key) {
        return new ConstructPayload(Action.SUMMON_KEY, 0, BlockPos.ZERO, "", key);
    }

    /**
     * Sends only the action, with slot 0, BlockPos.ZERO, an empty name and key -1.
     */
    public static ConstructPayload of(Action action) {
        return new ConstructPayload(action, 0, BlockPos.ZERO, "", -1);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
