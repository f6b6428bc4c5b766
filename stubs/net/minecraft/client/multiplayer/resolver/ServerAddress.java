// Stand-in for Minecraft's ServerAddress: host and port parsed from "host[:port]" (port 25565 by default).
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", 25565);
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Null gives INVALID and the text is stripped in this stub; Minecraft parses with Guava's
     * HostAndPort, which accepts port 0 and reads "host:" as the default port, both rejected here.
     */
    public static ServerAddress parseString(String text) {
        if (text == null || text.isBlank()) return INVALID;
        String s = text.strip();
        String host = s;
        int port = 25565;
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end < 0) return INVALID;
            host = s.substring(1, end);
            String rest = s.substring(end + 1);
            if (rest.startsWith(":")) {
                try {
                    port = Integer.parseInt(rest.substring(1));
                } catch (NumberFormatException e) {
                    return INVALID;
                }
            }
        } else {
            int colon = s.lastIndexOf(':');
            if (colon >= 0 && s.indexOf(':') == colon) {
                host = s.substring(0, colon);
                try {
                    port = Integer.parseInt(s.substring(colon + 1));
                } catch (NumberFormatException e) {
                    return INVALID;
                }
            }
        }
        if (host.isEmpty() || port < 1 || port > 65535) return INVALID;
        return new ServerAddress(host, port);
    }

    public static boolean isValidAddress(String text) {
        return parseString(text) != INVALID;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerAddress other && host.equals(other.host) && port == other.port;
    }

    @Override
    public int hashCode() {
        return host.hashCode() * 31 + port;
    }
}
