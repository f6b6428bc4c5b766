// Stand-in for NeoForge's NetworkRegistry: the registered payload types, and in-memory delivery to the other side after a stream-codec round trip.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new HashMap<>();

    /** The server player behind this run's client (the launcher sets it); unset, the server's only player. */
    @Nullable
    public static Supplier<ServerPlayer> serverPlayerOfClient;
    /** The client player that receives what a server player is sent (the launcher sets it on a client run). */
    @Nullable
    public static Function<ServerPlayer, Player> clientPlayerOf;
    /** Runs client-bound handlers on the client's own turn (the launcher hands it the client's task queue); unset, at once. */
    @Nullable
    public static java.util.concurrent.Executor clientThread;
    /** Told of every payload a server player is sent, after its round trip (the launcher prints them). */
    @Nullable
    public static SentListener sentListener;
    /** Told of every payload a client sends, with the server player who sent it (the launcher prints them). */
    @Nullable
    public static SentListener receivedListener;

    public interface SentListener {
        void sent(ServerPlayer to, CustomPacketPayload payload);
    }

    record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec,
            @Nullable IPayloadHandler<T> toClient, @Nullable IPayloadHandler<T> toServer, String version, boolean optional) {
    }

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec,
            @Nullable IPayloadHandler<T> toClient, @Nullable IPayloadHandler<T> toServer, String version, boolean optional) {
        ResourceLocation id = type.id();
        if (PAYLOADS.containsKey(id)) {
            throw new IllegalStateException("Payload " + id + " is registered twice");
        }
        PAYLOADS.put(id, new Entry<>(type, codec, toClient, toServer, version, optional));
    }

    public static boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return PAYLOADS.containsKey(type.id());
    }

    /** A client sends to the server: decoded copy handled with the sending server player. */
    public static void toServer(CustomPacketPayload payload) {
        Entry<?> entry = entry(payload, true);
        ServerPlayer sender = serverPlayerOfClient != null ? serverPlayerOfClient.get() : onlyPlayer();
        if (sender == null) {
            throw new IllegalStateException("No server player to receive " + payload.type().id());
        }
        if (receivedListener != null) {
            receivedListener.sent(sender, payload);
        }
        deliver(entry, payload, new Context(sender, PacketFlow.SERVERBOUND), true);
    }

    /** The server sends to a player: decoded copy told to the listener and handled by the client side, if there is one. */
    public static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Entry<?> entry = entry(payload, false);
        CustomPacketPayload copy = roundTrip(entry, payload);
        if (sentListener != null) {
            sentListener.sent(player, copy);
        }
        Player client = clientPlayerOf != null ? clientPlayerOf.apply(player) : null;
        if (client != null) {
            Runnable handling = () -> handle(entry, copy, new Context(client, PacketFlow.CLIENTBOUND), false);
            if (clientThread != null) clientThread.execute(handling);
            else handling.run();
        }
    }

    private static Entry<?> entry(CustomPacketPayload payload, boolean toServer) {
        Entry<?> entry = PAYLOADS.get(payload.type().id());
        if (entry == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered");
        }
        if ((toServer ? entry.toServer() : entry.toClient()) == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent "
                    + (toServer ? "to the server" : "to a client"));
        }
        return entry;
    }

    private static void deliver(Entry<?> entry, CustomPacketPayload payload, Context context, boolean toServer) {
        handle(entry, roundTrip(entry, payload), context, toServer);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Entry<T> entry, CustomPacketPayload payload, Context context, boolean toServer) {
        IPayloadHandler<T> handler = toServer ? entry.toServer() : entry.toClient();
        handler.handle((T) payload, context);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Entry<T> entry, CustomPacketPayload payload) {
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access());
        try {
            codec.encode(buf, (T) payload);
            T decoded = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    @Nullable
    private static ServerPlayer onlyPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().size() != 1) {
            return null;
        }
        return server.getPlayerList().getPlayers().get(0);
    }

    private static RegistryAccess access() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.registryAccess() : RegistryAccess.EMPTY;
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.SERVERBOUND) {
                toPlayer((ServerPlayer) player, payload);
            } else {
                toServer(payload);
            }
        }

        @Override
        public void disconnect(Component reason) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.connection.disconnect(reason);
            }
        }
    }
}
