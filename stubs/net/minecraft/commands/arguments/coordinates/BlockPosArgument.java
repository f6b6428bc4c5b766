// Stand-in for Minecraft's BlockPosArgument: three block coordinates, each a whole number or ~ (plus an offset) from the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_LOADED =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.unloaded", "That position is not loaded"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.outofworld", "That position is out of this world!"));
    private static final SimpleCommandExceptionType ERROR_INCOMPLETE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)"));

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, which must be loaded and inside the level's height. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        if (!context.getSource().getLevel().hasChunkAt(pos)) throw ERROR_NOT_LOADED.create();
        // Only the build height is checked here. Minecraft's also rejects positions outside the
        // level's horizontal bounds.
        if (context.getSource().getLevel().isOutsideBuildHeight(pos)) throw ERROR_OUT_OF_WORLD.create();
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int[] at = new int[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw ERROR_INCOMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            // Local '^' coordinates are not accepted here. Minecraft's parse reads them when the
            // text starts with '^'.
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) reader.skip();
            if (!relative[i] || reader.canRead() && reader.peek() != ' ') at[i] = reader.readInt();
        }
        return source -> {
            BlockPos here = BlockPos.containing(source.getPosition());
            return new BlockPos(relative[0] ? here.getX() + at[0] : at[0], relative[1] ? here.getY() + at[1] : at[1], relative[2] ? here.getZ() + at[2] : at[2]);
        };
    }
}
