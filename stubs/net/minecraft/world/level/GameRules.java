// Stand-in for Minecraft's GameRules: named boolean and integer rules with their defaults, settable.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<Key<?>, Object> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DOFIRETICK = bool("doFireTick", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = bool("mobGriefing", true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = bool("keepInventory", false);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = bool("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_DOMOBLOOT = bool("doMobLoot", true);
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = bool("doTileDrops", true);
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = bool("doEntityDrops", true);
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = bool("naturalRegeneration", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = bool("doWeatherCycle", true);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = bool("showDeathMessages", true);
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = bool("sendCommandFeedback", true);
    public static final Key<BooleanValue> RULE_FALL_DAMAGE = bool("fallDamage", true);
    public static final Key<BooleanValue> RULE_FIRE_DAMAGE = bool("fireDamage", true);
    public static final Key<BooleanValue> RULE_PVP = bool("pvp", true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", 3);
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = integer("spawnRadius", 10);
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE = integer("playersSleepingPercentage", 100);

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        for (Map.Entry<Key<?>, Object> e : DEFAULTS.entrySet()) {
            Object d = e.getValue();
            rules.put(e.getKey(), d instanceof Boolean b ? new BooleanValue(b) : new IntegerValue((Integer) d));
        }
    }

    private static Key<BooleanValue> bool(String id, boolean value) {
        Key<BooleanValue> key = new Key<>(id);
        DEFAULTS.put(key, value);
        return key;
    }

    private static Key<IntegerValue> integer(String id, int value) {
        Key<IntegerValue> key = new Key<>(id);
        DEFAULTS.put(key, value);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.get(key); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * Only stores the value and ignores the server argument, whereas Minecraft's set also runs
         * the rule's change callback with that server.
         */
        public void set(boolean value, @org.jetbrains.annotations.Nullable net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override
        public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public int get() { return value; }

        /**
         * Like the boolean rule, this ignores the server and runs no change callback.
         */
        public void set(int value, @org.jetbrains.annotations.Nullable net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override
        public String serialize() { return Integer.toString(value); }
    }
}
