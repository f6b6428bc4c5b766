// Stand-in for Minecraft's ExperienceCommand: /experience (or /xp) add TARGETS AMOUNT [points|levels] (permission 2).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ExperienceCommand {
    private ExperienceCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"experience", "xp"}) {
            dispatcher.register(Commands.literal(name).requires(source -> source.hasPermission(2)).then(Commands.literal("add")
                    .then(Commands.argument("targets", EntityArgument.players()).then(Commands.argument("amount", IntegerArgumentType.integer())
                            .executes(c -> add(c.getSource(), EntityArgument.getPlayers(c, "targets"), IntegerArgumentType.getInteger(c, "amount"), false))
                            .then(Commands.literal("points").executes(c -> add(c.getSource(), EntityArgument.getPlayers(c, "targets"),
                                    IntegerArgumentType.getInteger(c, "amount"), false)))
                            .then(Commands.literal("levels").executes(c -> add(c.getSource(), EntityArgument.getPlayers(c, "targets"),
                                    IntegerArgumentType.getInteger(c, "amount"), true)))))));
        }
    }

    private static int add(CommandSourceStack source, Collection<ServerPlayer> targets, int amount, boolean levels) {
        for (ServerPlayer player : targets) {
            if (levels) player.giveExperienceLevels(amount);
            else player.giveExperiencePoints(amount);
        }
        String what = levels ? "levels" : "points";
        source.sendSuccess(() -> targets.size() == 1
                ? Component.translatableWithFallback("commands.experience.add." + what + ".success.single", "Gave %s experience " + what + " to %s",
                        amount, targets.iterator().next().getDisplayName())
                : Component.translatableWithFallback("commands.experience.add." + what + ".success.multiple", "Gave %s experience " + what + " to %s players",
                        amount, targets.size()), true);
        return targets.size();
    }
}
