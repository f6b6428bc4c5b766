package io.github.priteto.createlanterns.central;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.registry.GLRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /createlanterns battery spawn <colour> [size]} — builds a central battery in front of the
 * source, with a chosen {@linkplain CentralBattery#SIZES size}. Op-only (permission 2). The colour is
 * any offered band's path or {@code terry}; the size defaults to 1.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class BatteryCommand {

	private static final DynamicCommandExceptionType NO_SUCH_LIGHT =
		new DynamicCommandExceptionType(name -> Component.translatable("commands.createlanterns.no_band", name));
	private static final DynamicCommandExceptionType NO_SUCH_SIZE =
		new DynamicCommandExceptionType(name -> Component.translatable("commands.createlanterns.battery.no_size", name));

	private static final SuggestionProvider<CommandSourceStack> LIGHTS =
		(context, builder) -> SharedSuggestionProvider.suggest(lights(), builder);

	private static final SuggestionProvider<CommandSourceStack> SIZES =
		(context, builder) -> SharedSuggestionProvider.suggest(
			CentralBattery.SIZES.stream().map(CentralBattery::sizeName), builder);

	private BatteryCommand() {}

	@SubscribeEvent
	static void onRegister(RegisterCommandsEvent event) {
		// The permission check sits on "battery", so every branch below it needs level 2. Without
		// a size the command builds size 1; with one, size() has to accept the name first.
		event.getDispatcher().register(Commands.literal("createlanterns")
			.then(Commands.literal("battery")
				.requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("spawn")
					.then(Commands.argument("colour", StringArgumentType.word())
						.suggests(LIGHTS)
						.executes(context -> spawn(context, 1))
						.then(Commands.argument("size", StringArgumentType.word())
							.suggests(SIZES)
							.executes(context -> spawn(context, size(context)))))))
		);
	}

	/** The light choices: every registered band the edition offers, plus {@code terry}. */
	public static List<String> lights() {
		var lights = new ArrayList<String>();
		// Only band paths the edition offers are listed, in registry order, and "terry" always
		// comes last. The same list validates input in spawn().
		for (var band : GLRegistries.BANDS) if (Edition.offers(band.getId().getPath())) lights.add(band.getId().getPath());
		lights.add("terry");
		return lights;
	}

	/** Where the core of a size-1 battery goes in front of the source. */
	public static BlockPos coreFor(CommandSourceStack source) {
		return coreFor(source, 1);
	}

	/** The core position for a battery of {@code size}: {@code size + 2} blocks ahead of the source, one block up. */
	public static BlockPos coreFor(CommandSourceStack source, int size) {
		var facing = Direction.fromYRot(source.getRotation().y);
		// The position is floored to a block, then moved size + 2 blocks toward the facing and one
		// up. Standing at (0, 64, 0) facing south with size 2 puts the core at (0, 65, 4).
		return BlockPos.containing(source.getPosition()).relative(facing, size + 2).above();
	}

	/** The size the command named, or throws for an unknown one. */
	private static int size(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		// Input is lowercased before comparing, so a sizeName that contains capitals could never
		// match.
		String name = StringArgumentType.getString(context, "size").toLowerCase(Locale.ROOT);
		for (int size : CentralBattery.SIZES) if (CentralBattery.sizeName(size).equals(name)) return size;
		throw NO_SUCH_SIZE.create(name);
	}

	private static int spawn(CommandContext<CommandSourceStack> context, int size) throws CommandSyntaxException {
		String name = StringArgumentType.getString(context, "colour").toLowerCase(Locale.ROOT);
		// Rejecting against lights() first means Light.named only ever sees an offered band or
		// "terry".
		if (!lights().contains(name)) throw NO_SUCH_LIGHT.create(name);
		var light = CentralBattery.Light.named(name);

		var source = context.getSource();
		var core = coreFor(source, size);
		CentralBattery.build(source.getLevel(), core, light, size);

		// "terry" has its own translation; every other colour uses its band path in the key.
		var colour = light.terry()
			? Component.translatable("commands.createlanterns.battery.terry")
			: Component.translatable("spectrum.createlanterns." + name + ".colour");
		var sized = Component.translatable("goggles.createlanterns.central.size." + CentralBattery.sizeName(size));
		// Passing true also broadcasts the message to other operators.
		source.sendSuccess(() -> Component.translatable("commands.createlanterns.battery.spawned",
			colour, sized, core.getX(), core.getY(), core.getZ()), true);
		// Brigadier counts this as one successful run.
		return 1;
	}
}
