// Stand-in for NeoForge's ClientCommandHandler: gathers the client commands (RegisterClientCommandsEvent) and runs a typed command on the client when its first word is one of them.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private ClientCommandHandler() {
    }

    /** On joining a world: the client commands are gathered anew. */
    public static void init(RegistryAccess registries) {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher, CommandBuildContext.simple(registries)));
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static ClientCommandSourceStack getSource() {
        LocalPlayer player = Minecraft.getInstance().player;
        return new ClientCommandSourceStack(ClientCommandSourceStack.CHAT, player.position(), player.getRotationVector(), 4,
                player.getGameProfile().getName(), player.getDisplayName(), player);
    }

    /** Runs the command here if the client knows its first word; false sends it on to the server. */
    public static boolean runCommand(String command) {
        String first = command.split(" ", 2)[0];
        if (dispatcher.getRoot().getChild(first) == null || Minecraft.getInstance().player == null) return false;
        ClientCommandSourceStack source = getSource();
        try {
            ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Error running client command: " + e));
        }
        return true;
    }
}
