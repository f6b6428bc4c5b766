// Stand-in for Minecraft's TicketType: a named kind of chunk ticket with a key comparator and an optional timeout.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;

/**
 * Only five of the game's ticket types are declared here; the game also has others, such as PORTAL
 * and POST_TELEPORT.
 */
public class TicketType<T> {
    public static final TicketType<Unit> START = create("start", (a, b) -> 0);
    public static final TicketType<Unit> DRAGON = create("dragon", (a, b) -> 0);
    public static final TicketType<ChunkPos> PLAYER = create("player", Comparator.comparingLong(ChunkPos::toLong));
    public static final TicketType<ChunkPos> FORCED = create("forced", Comparator.comparingLong(ChunkPos::toLong));
    public static final TicketType<ChunkPos> UNKNOWN = create("unknown", Comparator.comparingLong(ChunkPos::toLong), 1);

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int timeout) { return new TicketType<>(name, comparator, timeout); }

    public Comparator<T> getComparator() { return comparator; }

    public long timeout() { return timeout; }

    @Override
    public String toString() { return name; }
}
