// Stand-in for Minecraft's Commands: the server's command dispatcher, the builder helpers and running a typed line with feedback.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * This stub registers only these four commands. Minecraft's constructor registers every
     * vanilla command.
     */
    public Commands() {
        net.minecraft.server.commands.ReloadCommand.register(dispatcher);
        net.minecraft.server.commands.TimeCommand.register(dispatcher);
        net.minecraft.server.commands.ExperienceCommand.register(dispatcher);
        net.minecraft.server.commands.FillBiomeCommand.register(dispatcher, CommandBuildContext.simple(net.minecraft.core.RegistryAccess.game()));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Runs a line as typed in chat (a leading '/' is dropped); errors go back to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(toComponent(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                // The context line gets no click event here. In Minecraft's, clicking it puts "/"
                // plus the command back into the chat box.
                MutableComponent context = Component.empty().withStyle(ChatFormatting.GRAY);
                if (cursor > 10) context.append("...");
                context.append(e.getInput().substring(Math.max(0, cursor - 10), cursor));
                if (cursor < e.getInput().length()) {
                    context.append(Component.literal(e.getInput().substring(cursor)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
                }
                context.append(Component.translatableWithFallback("command.context.here", "<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.sendFailure(context);
            }
        } catch (RuntimeException e) {
            // The exception text is appended where it can be seen, and nothing is logged.
            // Minecraft's shows the text only on hover.
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command")
                    .append(Component.literal(": " + e)));
        }
    }

    private static Component toComponent(com.mojang.brigadier.Message message) {
        return message instanceof Component component ? component : Component.literal(message.getString());
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
