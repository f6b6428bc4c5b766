// Stand-in for Minecraft's FillBiomeCommand: /fillbiome FROM TO BIOME (permission 2) sets the biome of every 4x4x4 cell in the box.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.biome.Biome;

public final class FillBiomeCommand {
    /** The game rule commandModificationBlockLimit at its default. */
    private static final int LIMIT = 32768;
    private static final Dynamic2CommandExceptionType ERROR_VOLUME_TOO_LARGE = new Dynamic2CommandExceptionType((max, given) ->
            Component.translatableWithFallback("commands.fillbiome.toobig", "Too many blocks in the specified volume (maximum %s, specified %s)", max, given));

    private FillBiomeCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("fillbiome").requires(source -> source.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos()).then(Commands.argument("to", BlockPosArgument.blockPos())
                        .then(Commands.argument("biome", ResourceArgument.resource(context, Registries.BIOME)).executes(c -> fill(c.getSource(),
                                BlockPosArgument.getLoadedBlockPos(c, "from"), BlockPosArgument.getLoadedBlockPos(c, "to"),
                                ResourceArgument.getResource(c, "biome", Registries.BIOME)))))));
    }

    private static int fill(CommandSourceStack source, BlockPos from, BlockPos to, Holder<Biome> biome)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Corners go down to the cell they are in, as biomes are kept per 4x4x4 cell.
        BlockPos min = quantize(BlockPos.min(from, to));
        BlockPos max = quantize(BlockPos.max(from, to));
        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (volume > LIMIT) throw ERROR_VOLUME_TOO_LARGE.create(LIMIT, volume);
        int count = 0;
        for (int x = min.getX(); x <= max.getX(); x += 4) {
            for (int y = min.getY(); y <= max.getY(); y += 4) {
                for (int z = min.getZ(); z <= max.getZ(); z += 4) {
                    source.getLevel().setBiome(new BlockPos(x, y, z), biome);
                    count++;
                }
            }
        }
        int set = count;
        source.sendSuccess(() -> Component.translatableWithFallback("commands.fillbiome.success.count", "%s biome entries set between %s, %s, %s and %s, %s, %s",
                set, min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ()), true);
        return count;
    }

    private static BlockPos quantize(BlockPos pos) {
        return new BlockPos(pos.getX() >> 2 << 2, pos.getY() >> 2 << 2, pos.getZ() >> 2 << 2);
    }
}
