// Stand-in for Minecraft's StatsCounter: counts per statistic.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    /**
     * An unsynchronized HashMap, unlike Minecraft's synchronized stat map.
     */
    protected final Map<Stat<?>, Integer> stats = new HashMap<>();

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }

    public void setValue(Player player, Stat<?> stat, int value) { stats.put(stat, value); }

    public int getValue(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    public <T> int getValue(StatType<T> type, T value) { return type.contains(value) ? getValue(type.get(value)) : 0; }
}
