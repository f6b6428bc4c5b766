/*
 * Serves a cape owner list from a local HTTP server and points CapeList at it through a system
 * property. It checks that a player's owned capes are read after they join. A valid choice must be
 * stored and sent to everyone as a WornCapesPayload. A cape the player does not own must be
 * refused with a chat message, and the earlier choice kept. The property, the cached list and the
 * server are all put back or stopped in finally.
 */
package io.github.priteto.createlanterns.cape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.CapeChoicePayload;
import io.github.priteto.createlanterns.network.WornCapesPayload;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class CapeListTest {

    /** Sends the choice from that player's client and gives back what every player was sent meanwhile. */
    private static List<CustomPacketPayload> choose(ServerPlayer player, String kind) {
        List<CustomPacketPayload> sent = new ArrayList<>();
        Supplier<ServerPlayer> from = NetworkRegistry.serverPlayerOfClient;
        NetworkRegistry.SentListener before = NetworkRegistry.sentListener;
        NetworkRegistry.serverPlayerOfClient = () -> player;
        NetworkRegistry.sentListener = (to, payload) -> {
            sent.add(payload);
            if (before != null) before.sent(to, payload);
        };
        try {
            PacketDistributor.sendToServer(new CapeChoicePayload(kind));
        } finally {
            NetworkRegistry.serverPlayerOfClient = from;
            NetworkRegistry.sentListener = before;
        }
        return sent;
    }

    @Test
    void theOwnerListIsFetchedAtLoginAndAChoiceIsCheckedThenSentToEveryone() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] list = "{\"players\": [{\"name\": \"Caper\", \"capes\": [\"xeon\"]}]}".getBytes(StandardCharsets.UTF_8);
        server.createContext("/capes.json", exchange -> {
            // The response length is the byte count of the JSON, not its character count.
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        // The earlier value is kept so finally can restore it, or clear the property if there was
        // none.
        String endpoint = System.getProperty(CapeList.ENDPOINT_PROPERTY);
        System.setProperty(CapeList.ENDPOINT_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/capes.json");
        // forget drops any list already read, so the new endpoint has to be fetched.
        CapeList.forget();
        try {
            ServerPlayer caper = Game.player("Caper");
            // Polls read up to 100 times at 50 ms each, about 5 seconds, for the background fetch
            // to finish.
            for (int wait = 0; wait < 100 && !CapeList.read(); wait++) Thread.sleep(50);
            // The owned list holds supporter as well as the xeon given in the served list.
            assertEquals(List.of("supporter", "xeon"), CapeList.owned("Caper", caper.getUUID()));

            // The choice is sent as "Xeon" and stored as "xeon".
            List<CustomPacketPayload> sent = choose(caper, "Xeon");
            assertTrue(sent.contains(new WornCapesPayload(Map.of(caper.getUUID(), "xeon"), false)), sent.toString());
            assertEquals("xeon", CapeChoices.chosen().get(caper.getUUID()));

            // A tick is run first so that only the refusal's message can show in the tick after
            // the refused choice.
            Game.type("tick 1");
            assertTrue(choose(caper, "grayfinch").stream().noneMatch(WornCapesPayload.class::isInstance));
            assertTrue(Game.type("tick 1").contains("[Caper] chat: You don't own the"));
            // The refused choice leaves the earlier xeon in place.
            assertEquals("xeon", CapeChoices.chosen().get(caper.getUUID()));
        } finally {
            if (endpoint == null) System.clearProperty(CapeList.ENDPOINT_PROPERTY);
            else System.setProperty(CapeList.ENDPOINT_PROPERTY, endpoint);
            CapeList.forget();
            server.stop(0);
        }
    }
}
