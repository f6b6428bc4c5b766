// Stand-in for Minecraft's EntitySelector: a parsed player name, UUID or @-selector, resolved against the server's players and the source's level.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves each selector kind directly from the server's player list or the source's level. Unlike
 * the game, it applies no permission check, no predicates and no result limit, and the
 * single-result methods only check how many results come back.
 */
public class EntitySelector {
    public enum Kind { NAME, UUID, SELF, NEAREST_PLAYER, ALL_PLAYERS, RANDOM_PLAYER, ALL_ENTITIES }

    private final Kind kind;
    @Nullable
    private final String name;
    @Nullable
    private final UUID uuid;
    private final boolean onlyPlayers;

    public EntitySelector(Kind kind, @Nullable String name, @Nullable UUID uuid, boolean onlyPlayers) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.onlyPlayers = onlyPlayers;
    }

    public int getMaxResults() {
        return switch (kind) {
            case NAME, UUID, SELF, NEAREST_PLAYER, RANDOM_PLAYER -> 1;
            default -> Integer.MAX_VALUE;
        };
    }

    public boolean includesEntities() { return !onlyPlayers; }
    public boolean isSelfSelector() { return kind == Kind.SELF; }
    public boolean usesSelector() { return kind != Kind.NAME && kind != Kind.UUID; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case NAME -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                if (player != null) out.add(player);
            }
            case UUID -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayer(uuid);
                if (player != null) out.add(player);
            }
            case SELF -> {
                if (source.getEntity() instanceof ServerPlayer player) out.add(player);
            }
            case NEAREST_PLAYER -> all.stream()
                    .filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(out::add);
            case RANDOM_PLAYER -> {
                if (!all.isEmpty()) out.add(all.get(source.getLevel().getRandom().nextInt(all.size())));
            }
            case ALL_PLAYERS, ALL_ENTITIES -> out.addAll(all);
        }
        return out;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (onlyPlayers || kind != Kind.ALL_ENTITIES && kind != Kind.UUID && kind != Kind.SELF) return findPlayers(source);
        List<Entity> out = new ArrayList<>();
        if (kind == Kind.SELF) {
            if (source.getEntity() != null) out.add(source.getEntity());
        } else if (kind == Kind.UUID) {
            Entity found = source.getLevel().getEntity(uuid);
            if (found != null) out.add(found);
            else out.addAll(findPlayers(source));
        } else {
            // Only the source's level is scanned, whereas the game's @e with no distance or volume
            // limit searches every level.
            for (Entity e : source.getLevel().getAllEntities()) out.add(e);
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (entities.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return entities.get(0);
    }
}
