package io.github.priteto.createlanterns.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.mojang.brigadier.context.CommandContext;

import io.github.priteto.createlanterns.GLConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * `/createlanterns config`: lists the server settings that differ from their defaults.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class ConfigCommand {

	/** One value that differs from its default. */
	public record Changed (String path, Object value, Object fallback) { }

	private ConfigCommand () { }

	@SubscribeEvent
	static void onRegister (RegisterCommandsEvent event) {
		// Only sources at permission level 2 or above can run the subcommand. Run with no further
		// argument, it prints the summary.
		event.getDispatcher().register(Commands.literal("createlanterns")
				.then(Commands.literal("config").requires(source -> source.hasPermission(2))
						.executes(ConfigCommand::summary)));
	}

	/** The report, as lines in chat; returns how many values were changed. */
	private static int summary (CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		// Before the server config loads there are no values to compare, so it fails and reports
		// 0.
		if (!GLConfig.SERVER_SPEC.isLoaded()) {
			source.sendFailure(Component.translatable("commands.createlanterns.config.unloaded"));
			return 0;
		}
		List<Changed> changed = changed(GLConfig.SERVER_SPEC);
		// The command's result is the number of changed values, so nothing changed returns 0, just
		// as the unloaded case does.
		if (changed.isEmpty()) {
			source.sendSuccess(() -> Component.translatable("commands.createlanterns.config.none"), false);
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("commands.createlanterns.config.header", changed.size()), false);
		for (Changed one : changed) {
			// Each line's supplier captures its own entry, because the enhanced for gives every
			// iteration a fresh variable.
			source.sendSuccess(() -> Component.translatable("commands.createlanterns.config.line",
					one.path(), String.valueOf(one.value()), String.valueOf(one.fallback()))
					.withStyle(ChatFormatting.GRAY), false);
		}
		return changed.size();
	}

	/** Every value in the spec that is not at its default; none while the spec isn't loaded. */
	public static List<Changed> changed (ModConfigSpec spec) {
		List<Changed> changed = new ArrayList<>();
		// An unloaded spec has no live values to read, so it yields an empty list.
		if (!spec.isLoaded()) return changed;
		collect(spec.getValues(), changed);
		return changed;
	}

	/** Walks a section and its subsections, collecting every value that differs from its default. */
	private static void collect (UnmodifiableConfig values, List<Changed> changed) {
		for (UnmodifiableConfig.Entry entry : values.entrySet()) {
			Object value = entry.getRawValue();
			// An entry is either a setting or a nested section to walk into. Anything else is
			// skipped.
			if (value instanceof ModConfigSpec.ConfigValue<?> setting) {
				Object now = setting.get();
				Object fallback = setting.getDefault();
				// The path joins section names and key with dots, for example
				// constructs.mostParts.
				if (!same(now, fallback)) changed.add(new Changed(String.join(".", setting.getPath()), now, fallback));
			} else if (value instanceof UnmodifiableConfig section) {
				collect(section, changed);
			}
		}
	}

	/** Whether two values are the same setting; numbers within a small relative tolerance. */
	static boolean same (Object now, Object fallback) {
		if (now instanceof Number nowNumber && fallback instanceof Number fallbackNumber) {
			// Relative tolerance, never below an absolute 1e-9. A default of 4096 allows a gap of
			// about 4.1e-6, and a default of 0.2 allows 1e-9. Comparing as doubles also makes an
			// Integer 32 match a Double 32.0.
			return Math.abs(nowNumber.doubleValue() - fallbackNumber.doubleValue())
					<= 1e-09 * Math.max(1.0, Math.abs(fallbackNumber.doubleValue()));
		}
		// Anything that isn't a pair of numbers, lists included, must be equal by equals. Null
		// matches only null.
		return Objects.equals(now, fallback);
	}
}
