/*
 * Serves a cape list from a local HTTP server and points CapeList at it through a system property.
 * It then drives the /cape command as Dev. The test covers listing owned capes, choosing one
 * (saved to the choice file and recorded by the server), and refusal of an unowned cape by the
 * client and by the server. The finally block restores the choice, file, property and list.
 */
package io.github.priteto.createlanterns.client.cape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.cape.CapeChoices;
import io.github.priteto.createlanterns.cape.CapeList;
import io.github.priteto.createlanterns.network.CapeChoicePayload;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class CapesTest {

    @Test
    void capeCommandChoosesAnOwnedCapeSavesAndSendsItAndTheServerChecksOwnership() throws Exception {
        var dev = Game.player("Dev");
        Game.type("as Dev");
        // The served list names only xeon for Dev.
        byte[] list = "[{\"name\": \"Dev\", \"capes\": [\"xeon\"]}]".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which is read back when the endpoint
        // is set.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/capes.json", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        http.start();
        // The old property and file contents are kept, null when absent, so finally can restore or
        // delete them.
        String endpoint = System.getProperty(CapeList.ENDPOINT_PROPERTY);
        var file = Capes.choiceFile();
        String before = Files.exists(file) ? Files.readString(file) : null;
        try {
            System.setProperty(CapeList.ENDPOINT_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort() + "/capes.json");
            CapeList.forget();
            CapeList.refresh();
            // refresh fetches in the background, so this polls up to 100 times at 50 ms, about
            // five seconds. If the list never reads, the loop ends anyway and the next assert
            // fails.
            for (int i = 0; i < 100 && !CapeList.read(); i++) Thread.sleep(50);

            assertTrue(Game.type("/cape").contains("[client] Your capes: Supporter Cape, Xeon Cape."));
            String out = Game.type("/cape xeon");
            assertTrue(out.contains("[client] Now wearing: Xeon Cape"), out);
            assertTrue(out.contains("[payload] Dev -> createlanterns:cape_choice"), out);
            // The choice file holds the cape id alone, once stripped.
            assertEquals("xeon", Files.readString(file).strip());
            assertEquals("xeon", CapeChoices.chosen().get(dev.getUUID()));

            out = Game.type("/cape grayfinch");
            assertTrue(out.contains("[client] You don't own the Grayfinch Cape"), out);
            // A client that sends an unowned cape anyway is refused by the server.
            PacketDistributor.sendToServer(new CapeChoicePayload("grayfinch"));
            assertTrue(Game.type("tick 1").contains("[Dev] chat: You don't own the Grayfinch Cape"));
            // The refused choice leaves the recorded cape at xeon.
            assertEquals("xeon", CapeChoices.chosen().get(dev.getUUID()));
        } finally {
            Game.type("/cape none");
            if (before == null) Files.deleteIfExists(file); else Files.writeString(file, before);
            // The client's in-memory choice is reset to the restored file, or to "" when no file
            // existed.
            Capes.setChosen(before == null ? "" : Capes.read(file));
            if (endpoint == null) System.clearProperty(CapeList.ENDPOINT_PROPERTY); else System.setProperty(CapeList.ENDPOINT_PROPERTY, endpoint);
            CapeList.forget();
            http.stop(0);
        }
    }
}
