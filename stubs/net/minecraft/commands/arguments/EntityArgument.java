// Stand-in for Minecraft's EntityArgument: parses a player name, UUID or @p/@a/@r/@s/@e selector and looks it up on the server.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.player.entities", "Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.notfound.entity", "No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.notfound.player", "No player was found"));
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.invalid", "Invalid name or UUID"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = getOptionalEntities(context, name);
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static Collection<? extends Entity> getOptionalEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    public static Collection<ServerPlayer> getOptionalPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
    }

    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            char c = reader.read();
            // Bracketed options such as [type=foo] are not parsed here, so the '[' stays unread.
            // Minecraft's parser turns them into filters.
            selector = switch (c) {
                case 'p' -> new EntitySelector(EntitySelector.Kind.NEAREST_PLAYER, null, null, true);
                case 'a' -> new EntitySelector(EntitySelector.Kind.ALL_PLAYERS, null, null, true);
                case 'r' -> new EntitySelector(EntitySelector.Kind.RANDOM_PLAYER, null, null, true);
                case 's' -> new EntitySelector(EntitySelector.Kind.SELF, null, null, playersOnly);
                case 'e' -> new EntitySelector(EntitySelector.Kind.ALL_ENTITIES, null, null, false);
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
                }
            };
        } else {
            int at = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String text = reader.getString().substring(at, reader.getCursor());
            // Here names up to 36 characters pass, and a UUID is tried only at exactly 36.
            // Minecraft's tries UUID.fromString on any text and rejects a non-UUID over 16
            // characters.
            if (text.isEmpty() || text.length() > 36) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            UUID uuid = null;
            if (text.length() == 36) {
                try {
                    uuid = UUID.fromString(text);
                } catch (IllegalArgumentException ignored) {
                    // Not a UUID; read as a name.
                }
            }
            selector = uuid != null
                    ? new EntitySelector(EntitySelector.Kind.UUID, null, uuid, playersOnly)
                    : new EntitySelector(EntitySelector.Kind.NAME, text, null, true);
        }
        if (single && selector.getMaxResults() > 1) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (playersOnly && selector.includesEntities() && !selector.isSelfSelector()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }

    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> options = new ArrayList<>();
        if (context.getSource() instanceof SharedSuggestionProvider provider) {
            // The ids from getSelectedEntities are never offered here. Minecraft's adds them when
            // the argument is not players-only.
            options.addAll(provider.getOnlinePlayerNames());
            if (provider.hasPermission(2)) {
                options.add("@p");
                options.add("@r");
                options.add("@s");
                if (!single) options.add("@a");
                if (!single && !playersOnly) options.add("@e");
            }
        }
        return SharedSuggestionProvider.suggest(options, builder);
    }

    public Collection<String> getExamples() {
        return List.of("Player", "0123", "@p", "@e[type=foo]", "dd12be42-52a9-4a91-a8a1-11c01849e498");
    }
}
