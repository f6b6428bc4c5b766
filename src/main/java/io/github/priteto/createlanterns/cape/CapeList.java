package io.github.priteto.createlanterns.cape;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.priteto.createlanterns.CreateLanterns;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/**
 * Who owns which cape, fetched in the background from a JSON list at an endpoint.
 */
public final class CapeList {

    /**
     * A blank value turns fetching off: endpoint() strips it and refresh() then does nothing.
     */
    public static final String ENDPOINT_PROPERTY = "createlanterns.capes.endpoint";
    static final String ENDPOINT = "https://capes.example/capes.json";
    /**
     * Order matters: owned() returns kinds in this order, and wearing() falls back to the first
     * non-free one.
     */
    public static final List<String> KINDS = List.of("supporter", "supporter_gold", "xeon", "grayfinch",
            "grayfinch_2");
    public static final List<String> FREE = List.of("supporter");
    public static final String NONE = "none";
    public static final String EVERYONE = "*";
    public static final Duration REFRESH = Duration.ofMinutes(10L);
    public static final Duration SOONEST = Duration.ofMinutes(1L);
    public static final Duration TIMEOUT = Duration.ofSeconds(10L);

    public record Owner(String name, @Nullable UUID uuid, String kind) {}

    /**
     * Replaced whole, never changed in place, so readers on other threads see either the old list
     * or the new one.
     */
    private static volatile List<Owner> owners = List.of();

    private static volatile boolean read;

    /**
     * MIN_VALUE means never asked; tick() then fetches at once.
     */
    private static volatile long askedAt = Long.MIN_VALUE;
    /**
     * At most one request in flight; every path out of refresh() and its callback clears it.
     */
    private static final AtomicBoolean FETCHING = new AtomicBoolean();
    /** Built on the first refresh and kept. */
    private static @Nullable HttpClient client;

    private CapeList() {}

    /** Whether this is a cape we draw at all, of any kind. */
    public static boolean known(String kind) {
        return KINDS.contains(kind);
    }

    /** Whether everyone has it. */
    public static boolean free(String kind) {
        return FREE.contains(kind);
    }

    /** Whether a list has ever been read. */
    public static boolean read() {
        return read;
    }

    /** Who is allowed which cape, as it was last read. */
    public static List<Owner> owners() {
        return owners;
    }

    /**
     * Replaces the list with the well-formed entries of a known cape from the given one.
     */
    public static void assign(List<Owner> given) {
        List<Owner> kept = new ArrayList<>();
        for (Owner owner : given) {
            // Kinds compare without case: "Supporter" is kept as "supporter".
            String kind = owner.kind().toLowerCase(Locale.ROOT).strip();
            String name = owner.name().strip();
            // No name and no id is nobody's cape; and `*` means everyone, so it cannot come with an id.
            if (!known(kind) || (name.isEmpty() && owner.uuid() == null) || (name.equals(EVERYONE) && owner.uuid() != null)) continue;
            kept.add(new Owner(name, owner.uuid(), kind));
        }
        owners = List.copyOf(kept);
        // Set even when nothing was kept, so an empty list that was read still counts as read.
        read = true;
    }

    /** Forgets the list and when it was last asked for. */
    public static void forget() {
        owners = List.of();
        read = false;
        askedAt = Long.MIN_VALUE;
    }

    /**
     * The capes someone may wear: the free ones, those given to everyone, and those given to them by id or, for
     * entries without an id, by name.
     */
    public static List<String> owned(String name, @Nullable UUID uuid) {
        // Free kinds are owned by everyone, and the set folds duplicate entries.
        Set<String> kinds = new LinkedHashSet<>(FREE);
        for (Owner owner : owners) {
            // An entry with an id matches only that id, whatever its name. Without an id, "*"
            // matches anyone and a name matches ignoring case. A player with a null id only ever
            // matches by name.
            boolean them = owner.uuid() != null ? owner.uuid().equals(uuid) : owner.name().equals(EVERYONE) || owner.name().equalsIgnoreCase(name);
            if (them) kinds.add(owner.kind());
        }

        // In the order of KINDS.
        List<String> ordered = new ArrayList<>();
        for (String kind : KINDS) {
            if (kinds.contains(kind)) ordered.add(kind);
        }
        return ordered;
    }

    /** Whether someone may wear the given cape. */
    public static boolean owns(String name, @Nullable UUID uuid, String kind) {
        return owned(name, uuid).contains(kind);
    }

    /**
     * The cape one is wearing, from what they have chosen and what they are allowed.
     *
     * @return the cape to draw, or nothing
     */
    public static @Nullable String wearing(String name, @Nullable UUID uuid, @Nullable String chosen) {
        List<String> owned = owned(name, uuid);
        if (NONE.equals(chosen)) return null;
        // A choice not owned falls back, as does no choice at all.
        if (chosen != null && owned.contains(chosen)) return chosen;
        // The first non-free kind in KINDS order; someone owning only free capes wears nothing
        // unless they chose one.
        for (String kind : owned) {
            if (!free(kind)) return kind;
        }
        return null;
    }

    /**
     * Reads the list: an optional {@code everyone} array, then either an array of owner objects or an object
     * mapping names to a cape or a list of capes, optionally under {@code players} or {@code capes}.
     */
    public static List<Owner> parse(String json) {
        List<Owner> found = new ArrayList<>();
        // Malformed JSON throws here; refresh() catches it and keeps the old list.
        JsonElement root = JsonParser.parseString(json);

        if (root.isJsonObject() && root.getAsJsonObject().has("everyone") && root.getAsJsonObject().get("everyone").isJsonArray()) {
            for (JsonElement kind : root.getAsJsonObject().getAsJsonArray("everyone")) {
                if (kind.isJsonPrimitive()) found.add(new Owner(EVERYONE, null, kind.getAsString()));
            }
        }

        // "players" wins over "capes"; an object with "everyone" but neither of those yields just
        // the everyone entries.
        if (root.isJsonObject() && root.getAsJsonObject().has("players")) root = root.getAsJsonObject().get("players");
        else if (root.isJsonObject() && root.getAsJsonObject().has("capes")) root = root.getAsJsonObject().get("capes");
        else if (root.isJsonObject() && root.getAsJsonObject().has("everyone")) return found;

        if (root.isJsonArray()) {
            for (JsonElement entry : root.getAsJsonArray()) {
                if (!entry.isJsonObject()) continue;
                JsonObject owner = entry.getAsJsonObject();

                String name = text(owner, "name", "username", "player");
                @Nullable
                UUID uuid = uuid(text(owner, "uuid", "id"));
                // A name of "*" is skipped here; grants to everyone come only from the "everyone"
                // array.
                if ((name == null && uuid == null) || EVERYONE.equals(name)) continue;

                for (String kind : kinds(owner)) {
                    // An entry with only an id gets an empty name and is matched by id.
                    found.add(new Owner(name == null ? "" : name, uuid, kind));
                }
            }
        } else if (root.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                // Same rule for the object form.
                if (entry.getKey().equals(EVERYONE)) continue;
                JsonElement value = entry.getValue();

                if (value.isJsonPrimitive()) {
                    // Kinds are not checked here; assign() drops unknown ones.
                    found.add(new Owner(entry.getKey(), null, value.getAsString()));
                } else if (value.isJsonArray()) {
                    for (JsonElement kind : value.getAsJsonArray()) {
                        if (kind.isJsonPrimitive()) found.add(new Owner(entry.getKey(), null, kind.getAsString()));
                    }
                }
            }
        }

        return found;
    }

    /** Every cape an owner object names: one under `cape`, `type` or `kind`, and any in a `capes` list. */
    private static List<String> kinds(JsonObject owner) {
        List<String> kinds = new ArrayList<>();
        String one = text(owner, "cape", "type", "kind");
        // Both forms add; duplicates are folded in owned().
        if (one != null) kinds.add(one);

        if (owner.has("capes") && owner.get("capes").isJsonArray()) {
            for (JsonElement kind : owner.getAsJsonArray("capes")) {
                if (kind.isJsonPrimitive()) kinds.add(kind.getAsString());
            }
        }
        return kinds;
    }

    private static @Nullable String text(JsonObject object, String... keys) {
        for (String key : keys) {
            // The first key present wins; a number or boolean is read as its text.
            if (object.has(key) && object.get(key).isJsonPrimitive()) return object.get(key).getAsString();
        }
        return null;
    }

    /** A uuid, with or without the dashes. Null for anything that is not one. */
    static @Nullable UUID uuid(@Nullable String text) {
        if (text == null) return null;
        String plain = text.strip().replace("-", "");

        // Dashes anywhere are dropped first, so only the count of hex digits matters.
        if (!plain.matches("[0-9a-fA-F]{32}")) return null;

        // Parsed unsigned so halves with the top bit set fit: "ffffffffffffffff" becomes -1.
        return new UUID(Long.parseUnsignedLong(plain.substring(0, 16), 16),
                Long.parseUnsignedLong(plain.substring(16), 16));
    }

    /** Where the list is, unless the system property says otherwise. */
    static String endpoint() {
        return System.getProperty(ENDPOINT_PROPERTY, ENDPOINT).strip();
    }

    /** Refreshes the list unless it was asked for less than a minute (soon) or ten minutes ago. */
    public static void tick(boolean soon) {
        long now = System.nanoTime();
        long wait = (soon ? SOONEST : REFRESH).toNanos();
        // Subtracting nanoTime values keeps working across wraparound.
        if (askedAt != Long.MIN_VALUE && now - askedAt < wait) return;
        // Set before fetching, so a failed or skipped fetch still waits out the interval.
        askedAt = now;
        refresh();
    }

    /** Reads the list again, in the background, and keeps what was had if it cannot. */
    public static void refresh() {
        String endpoint = endpoint();
        if (endpoint.isEmpty() || !FETCHING.compareAndSet(false, true)) return;

        try {
            if (client == null) {
                client = HttpClient.newBuilder()
                        .connectTimeout(TIMEOUT)
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build();
            }

            // URI.create throws on a malformed endpoint; the outer catch clears FETCHING.
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(TIMEOUT)
                    .header("User-Agent", "CreateLanterns-Capes")
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            // The callback runs off the server thread; assign() swaps in the new list as a whole.
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
                try {
                    if (error != null) {
                        CreateLanterns.LOGGER.warn("Could not fetch who owns which cape. Keeping the list from before", error);
                        return;
                    }
                    // Any status outside 200 to 299 keeps the old list.
                    if (response.statusCode() / 100 != 2) {
                        CreateLanterns.LOGGER.warn("The cape list answered {}. Keeping the list from before", response.statusCode());
                        return;
                    }
                    assign(parse(response.body()));
                } catch (RuntimeException e) {
                    CreateLanterns.LOGGER.warn("Could not read the cape list. Keeping the list from before", e);
                } finally {
                    FETCHING.set(false);
                }
            });
        } catch (RuntimeException e) {
            FETCHING.set(false);
            CreateLanterns.LOGGER.warn("Could not ask for the cape list", e);
        }
    }
}
