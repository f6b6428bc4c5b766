// Stand-in for Minecraft's TimeCommand: /time set day|noon|night|midnight|TICKS (permission 2) sets the time of day in every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class TimeCommand {
    private TimeCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        Map.of("day", 1000, "noon", 6000, "night", 13000, "midnight", 18000).forEach((name, time) ->
                set.then(Commands.literal(name).executes(c -> setTime(c.getSource(), time))));
        set.then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))));
        dispatcher.register(Commands.literal("time").requires(source -> source.hasPermission(2)).then(set));
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(time);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.time.set", "Set the time to %s", time), true);
        return (int) (source.getLevel().getDayTime() % 24000L);
    }
}
