/*
 * Registers the createlanterns command tree whenever NeoForge fires the command registration
 * event, with one executor method per subcommand. Every band argument goes through band(), which
 * lowercases the name and rejects unknown or unoffered bands; lit() and earned() add their own
 * checks on top of it. Executors throw command syntax exceptions for bad arguments, return 0 after
 * sending a failure message for refusals they handle themselves, and return 1 on success. The
 * ledger reached through Calling.ledger is read by the spectrum listing, written by the score
 * setter and exposed to other classes by scores().
 */
package io.github.priteto.createlanterns.calling;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The {@code /createlanterns} commands.
 *
 * <ul>
 *   <li>read a player's ledger: {@code spectrum <player>}</li>
 *   <li>set a player's score for a band: {@code spectrum <player> <band> <points>}</li>
 *   <li>call a band to a player: {@code call <player> <band>}</li>
 *   <li>bring a band down for yourself: {@code crash <band>}</li>
 *   <li>send your Mantle to a player: {@code mantle <player>}</li>
 * </ul>
 */
@EventBusSubscriber(modid = "createlanterns")
public final class CallingCommands {

    /**
     * All members are static, so the class is never instantiated.
     */
    private CallingCommands() {}

    /**
     * Receives the lowercased name as the user typed it, because the lookup failed and no band
     * exists to name.
     */
    private static final DynamicCommandExceptionType NO_SUCH_BAND =
            new DynamicCommandExceptionType(name ->
                    Component.translatable("commands.createlanterns.no_band", name));
    /**
     * Receives band.name() of a band that resolved but whose light is off.
     */
    private static final DynamicCommandExceptionType BAND_OFF =
            new DynamicCommandExceptionType(name ->
                    Component.translatable("commands.createlanterns.band_off", name));
    private static final DynamicCommandExceptionType CREATIVE_ONLY =
            new DynamicCommandExceptionType(name ->
                    Component.translatable("commands.createlanterns.creative_only", name));

    /** Bands offered by this edition. */
    private static final SuggestionProvider<CommandSourceStack> BANDS = (context, builder) ->
            SharedSuggestionProvider.suggest(GLRegistries.BANDS.stream()
                    .filter(band -> Edition.offers(band.getId().getPath()))
                    .map(band -> band.getId().getPath()), builder);

    /** Names of every online player. */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (context, builder) ->
            SharedSuggestionProvider.suggest(context.getSource().getOnlinePlayerNames(), builder);

    /**
     * Runs on each registration event, so the whole tree is rebuilt every time the dispatcher is
     * recreated.
     */
    @SubscribeEvent
    static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /** The operator gate: permission level 2. */
    private static boolean operator(CommandSourceStack source) {
        // Guards spectrum, call and crash; mantle only requires that the source be a player.
        return source.hasPermission(2);
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The band node under spectrum has no executor of its own, so band and points must be
        // given together to reach set, while the player alone runs read. Points are bounded below
        // at 0 by floatArg(0). The mantle target is parsed as a plain word and looked up by name,
        // not as an entity selector.
        dispatcher.register(Commands.literal("createlanterns")
                .then(Commands.literal("spectrum").requires(CallingCommands::operator)
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(CallingCommands::read)
                                .then(Commands.argument("band", StringArgumentType.word())
                                        .suggests(BANDS)
                                        .then(Commands.argument("points",
                                                        FloatArgumentType.floatArg(0))
                                                .executes(CallingCommands::set)))))
                .then(Commands.literal("call").requires(CallingCommands::operator)
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("band", StringArgumentType.word())
                                        .suggests(BANDS)
                                        .executes(CallingCommands::call))))
                .then(Commands.literal("crash")
                        .requires(source -> operator(source) && Edition.ships())
                        .then(Commands.argument("band", StringArgumentType.word())
                                .suggests(BANDS)
                                .executes(CallingCommands::crash)))
                .then(Commands.literal("mantle").requires(CommandSourceStack::isPlayer)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(PLAYERS)
                                .executes(CallingCommands::mantle))));
    }

    /** Resolves the {@code band} argument to a band offered by this edition, or fails. */
    private static Spectrum band(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Locale.ROOT keeps the lowercasing the same on every server locale, so "RED" becomes
        // "red".
        String name = StringArgumentType.getString(context, "band").toLowerCase(Locale.ROOT);
        Spectrum band = io.github.priteto.createlanterns.calling.Calling.band(name);
        // A band that exists but this edition does not offer produces the same error as an unknown
        // name.
        if (band == null || !Edition.offers(band)) throw NO_SUCH_BAND.create(name);
        return band;
    }

    /** As {@link #band}, but fails if the band's light is switched off. */
    private static Spectrum lit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Spectrum band = band(context);
        // Used by call and crash; set and read do not care whether the light is on.
        if (!Lights.on(band)) throw BAND_OFF.create(band.name());
        return band;
    }

    /** As {@link #band}, but rejects creative-only bands. */
    private static Spectrum earned(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Spectrum band = band(context);
        // The check runs after band(), so an unknown name reports no_band rather than
        // creative_only.
        if (GLRegistries.creativeOnly(band)) throw CREATIVE_ONLY.create(band.name());
        return band;
    }

    /** {@code spectrum <player>} — read the ledger. */
    private static int read(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer subject = EntityArgument.getPlayer(context, "player");
        Ledger ledger = io.github.priteto.createlanterns.calling.Calling.ledger(subject);
        // Settling comes before every score, beat and refusal read below, so the listing shows the
        // ledger as of the current game time.
        ledger.settle(subject.level().getGameTime());
        context.getSource().sendSuccess(() -> Component.translatable(
                "commands.createlanterns.spectrum.header", subject.getDisplayName()), false);
        for (var holder : GLRegistries.BANDS) {
            Spectrum band = holder.get();
            // The listing hides exactly the bands that earned() refuses, so every listed band can
            // also be passed to set.
            if (!Edition.offers(band) || GLRegistries.creativeOnly(band)) continue;
            float score = ledger.score(band.name());
            // The score shows one decimal with a dot separator, so 12.345 prints as 12.3, and each
            // line takes its band's primary palette colour.
            context.getSource().sendSuccess(() -> Component.translatable(
                            "commands.createlanterns.spectrum.line",
                            band.power(), String.format(Locale.ROOT, "%.1f", score),
                            ledger.beat(band.name()),
                            ledger.refusals(band.name()))
                    .withColor(band.palette().primary()), false);
        }
        // The harm total is printed once after the band lines, not per band.
        context.getSource().sendSuccess(() -> Component.translatable(
                "commands.createlanterns.spectrum.harm", ledger.harmDone()), false);
        return 1;
    }

    /** {@code spectrum <player> <band> <points>} — set the score outright. */
    private static int set(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer subject = EntityArgument.getPlayer(context, "player");
        // The player argument is resolved first, so a bad player is reported before a bad band.
        Spectrum band = earned(context);
        float points = FloatArgumentType.getFloat(context, "points");

        Ledger ledger = io.github.priteto.createlanterns.calling.Calling.ledger(subject);
        // The score is written before the bars are read, and Worthiness.bar receives this same
        // ledger.
        ledger.set(band.name(), points);
        // Raise the beat to the highest bar the new score reaches; never lower it.
        int beat = points >= Worthiness.bar(ledger, band, Worthiness.Bar.DREAMT) ? 2
                : points >= Worthiness.bar(ledger, band, Worthiness.Bar.NOTICED) ? 1 : 0;
        // For example, a stored beat of 2 stays 2 after the score is set to 0, because the
        // computed 0 is not greater.
        if (beat > ledger.beat(band.name())) ledger.setBeat(band.name(), beat);

        // Passing true broadcasts the feedback to other operators, as call and crash do; read and
        // mantle pass false.
        context.getSource().sendSuccess(() -> Component.translatable(
                "commands.createlanterns.spectrum.set",
                band.power(), subject.getDisplayName(), String.format(Locale.ROOT, "%.1f", points)), true);
        return 1;
    }

    /**
     * {@code call <player> <band>} — call the band to the player now, starting
     * from a picked point in the sky.
     */
    private static int call(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer subject = EntityArgument.getPlayer(context, "player");
        // Off bands are refused here, but creative-only bands are not, unlike crash and set.
        Spectrum band = lit(context);

        // The start point is picked from the subject before the call begins and is passed into it.
        var start = io.github.priteto.createlanterns.calling.Calling.pickSkyStart(subject);
        io.github.priteto.createlanterns.calling.Calling.call(subject, band, start);
        context.getSource().sendSuccess(() -> Component.translatable(
                "commands.createlanterns.call", band.colour(), subject.getDisplayName()), true);
        return 1;
    }

    /**
     * {@code crash <band>} — bring the band down for the sender, if the world
     * allows block changes.
     */
    private static int crash(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws for a non-player source even though the requires predicate only checks operator
        // status and Edition.ships().
        ServerPlayer subject = context.getSource().getPlayerOrException();
        Spectrum band = lit(context);
        // Together with lit() this applies both the light check and the creative-only check.
        if (GLRegistries.creativeOnly(band)) throw CREATIVE_ONLY.create(band.name());

        // The world setting is checked before anything is brought down, and a refusal returns 0
        // with a message instead of throwing.
        if (!GLConfig.SERVER.world().mayChangeBlocks(subject.serverLevel())) {
            context.getSource().sendFailure(Component.translatable(
                    "commands.createlanterns.crash.unchanged"));
            return 0;
        }
        // A false result from bringDown is reported as a failure and nothing further happens.
        if (!Crashes.bringDown(subject, band)) {
            context.getSource().sendFailure(Component.translatable(
                    "commands.createlanterns.crash.nowhere"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.translatable(
                "commands.createlanterns.crash", band.colour()), true);
        return 1;
    }

    /** {@code mantle <player>} — send the sender's Mantle to the named online player. */
    private static int mantle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer sender = context.getSource().getPlayerOrException();
        // The name is taken verbatim, with no lowercasing, and matched only against players
        // currently online.
        String name = StringArgumentType.getString(context, "player");

        ServerPlayer destination = sender.server.getPlayerList().getPlayerByName(name);
        // An offline or unknown name ends the command with a failure message and result 0.
        if (destination == null) {
            context.getSource().sendFailure(Component.translatable(
                    "message.createlanterns.mantle.offline", name));
            return 0;
        }
        Mantle.Sent sent = Mantle.send(sender, destination, null);
        // Mantle.send reports its outcome in the returned Sent, which supplies the message for
        // both failure and success.
        if (!sent.passed()) {
            context.getSource().sendFailure(sent.message());
            return 0;
        }
        // The method reference supplies the message lazily, as sendSuccess expects.
        context.getSource().sendSuccess(sent::message, false);
        return 1;
    }

    /** The player's ledger scores. */
    static Map<String, Float> scores(ServerPlayer player) {
        // Returns the map from the ledger's scores() directly; this method does not settle the
        // ledger first.
        return io.github.priteto.createlanterns.calling.Calling.ledger(player).scores();
    }
}
