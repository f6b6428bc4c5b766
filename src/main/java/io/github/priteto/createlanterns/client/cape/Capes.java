package io.github.priteto.createlanterns.client.cape;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.cape.CapeList;
import io.github.priteto.createlanterns.network.CapeChoicePayload;
import io.github.priteto.createlanterns.network.WornCapesPayload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Which cape each player wears, and the skins that draw it.
 *
 * <p>Your own choice is kept in a file in the config folder and sent to the server. Other players'
 * capes are what the server last said they wear.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class Capes {

    /** The game's own elytra texture, for skins that carry none. */
    public static final ResourceLocation ELYTRA =
            ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");

    static final String CHOICE_FILE = "createlanterns-cape.txt";

    private static final Map<UUID, String> WORN = new ConcurrentHashMap<>();
    @Nullable
    private static String chosen;

    private Capes() {}

    /** A cape's texture. */
    public static ResourceLocation texture(String kind) {
        return CreateLanterns.id("textures/cape/" + kind + ".png");
    }

    /* ---- which cape is yours ---- */

    /** The file your choice is kept in. */
    static Path choiceFile() {
        return FMLPaths.CONFIGDIR.get().resolve(CHOICE_FILE);
    }

    /**
     * The stored choice, or the empty string when there is none. Anything other than {@code none}
     * or a known cape counts as none.
     */
    static String read(Path file) {
        try {
            // Trimmed and lower-cased, so stray spaces or capitals in the file still match. A
            // missing or unreadable file gives "".
            String kind = Files.readString(file, StandardCharsets.UTF_8).strip().toLowerCase(Locale.ROOT);
            // None is kept as a real choice, distinct from "", which means nothing chosen.
            return "none".equals(kind) || CapeList.known(kind) ? kind : "";
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    static void write(Path file, String kind) {
        try {
            // Overwrites the whole file.
            Files.writeString(file, kind + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A preference that did not save should not cost the session.
            CreateLanterns.LOGGER.warn("Could not save which cape you wear", e);
        }
    }

    /** The cape you have chosen, {@code none} among them, read from the file the first time. */
    public static String chosen() {
        // The file is read at most once, since a failed read still gives a non-null "". Changes to
        // the file during the session are not seen.
        if (chosen == null) {
            chosen = read(choiceFile());
        }
        return chosen;
    }

    /** Sets the choice without saving or sending it. */
    static void setChosen(String kind) {
        chosen = kind;
    }

    /* ---- who wears what, elsewhere ---- */

    /** Who wears what, as the server last said. */
    public static Map<UUID, String> worn() {
        // A snapshot: it does not follow later changes and cannot be modified.
        return Map.copyOf(WORN);
    }

    /**
     * Take what the server said about who wears what. A whole list replaces the old one, and an
     * empty kind removes the player.
     */
    public static void heard(WornCapesPayload payload) {
        // Clearing first drops players left out of a whole list.
        if (payload.whole()) {
            WORN.clear();
        }
        payload.worn().forEach((id, kind) -> {
            // An empty kind means removal, so an empty string is never stored.
            if (kind.isEmpty()) {
                WORN.remove(id);
            } else {
                WORN.put(id, kind);
            }
        });
    }

    static void forgetWorn() {
        WORN.clear();
    }

    /* ---- asking ---- */

    /**
     * What this player is wearing, by name and id. You are asked about by your own choice, others by
     * what the server said.
     */
    @Nullable
    public static String kindOf(String name, UUID id, boolean self) {
        // For yourself, the local choice is used even before the server has heard it.
        return CapeList.wearing(name, id, self ? chosen() : WORN.get(id));
    }

    /** What this player is wearing. */
    @Nullable
    public static String kindOf(AbstractClientPlayer player) {
        return kindOf(
                player.getGameProfile().getName(),
                player.getUUID(),
                player == Minecraft.getInstance().player);
    }

    /**
     * The skin with this kind's cape on it, keeping its elytra or falling back to the game's.
     */
    public static PlayerSkin dressed(PlayerSkin skin, @Nullable String kind) {
        if (kind == null) {
            return skin;
        }
        // A skin with no elytra texture gets the game's.
        ResourceLocation elytra = skin.elytraTexture() != null ? skin.elytraTexture() : ELYTRA;
        // Only the cape and elytra change. Every other field is carried over.
        return new PlayerSkin(skin.texture(), skin.textureUrl(), texture(kind), elytra, skin.model(), skin.secure());
    }

    /** The skin with this player's cape on it. */
    public static PlayerSkin dressed(PlayerSkin skin, AbstractClientPlayer player) {
        return dressed(skin, kindOf(player));
    }

    /** The skin with this kind's cape and the given elytra texture, when there are both. */
    public static PlayerSkin withElytra(PlayerSkin skin, @Nullable String kind, @Nullable ResourceLocation elytra) {
        if (kind == null || elytra == null) {
            return skin;
        }
        return new PlayerSkin(
                skin.texture(), skin.textureUrl(), texture(kind), elytra, skin.model(), skin.secure());
    }

    /**
     * The skin with this player's cape and its elytra, when the player shows a cape.
     */
    public static PlayerSkin withElytra(PlayerSkin skin, AbstractClientPlayer player) {
        String kind = kindOf(player);
        // With the cape part hidden, the elytra keeps its usual look as well.
        if (kind != null && player.isModelPartShown(PlayerModelPart.CAPE)) {
            // CapeElytra.of may give null, and then the skin comes back unchanged.
            return withElytra(skin, kind, CapeElytra.of(kind));
        }
        return skin;
    }

    /* ---- yours ---- */

    /** The capes you own. */
    public static List<String> ownedByYou() {
        User user = Minecraft.getInstance().getUser();
        return CapeList.owned(user.getName(), user.getProfileId());
    }

    /** Which cape you are wearing, or {@code null}. */
    @Nullable
    public static String wornByYou() {
        User user = Minecraft.getInstance().getUser();
        return CapeList.wearing(user.getName(), user.getProfileId(), chosen());
    }

    /**
     * Put on a cape by name, or {@code none}. A cape you do not own is declined and nothing changes.
     */
    public static boolean choose(String asked) {
        // Put in the same form that read accepts from the file.
        String kind = asked.strip().toLowerCase(Locale.ROOT);
        // None is always allowed. Other capes are checked against what you own right now.
        if (!"none".equals(kind) && !ownedByYou().contains(kind)) {
            return false;
        }
        // Memory first, then the file, then the server, so send sees the new choice.
        setChosen(kind);
        write(choiceFile(), kind);
        send();
        return true;
    }

    /**
     * Tell the server what you have chosen, when connected and there is a choice.
     */
    private static void send() {
        // An empty choice is never sent. With no connection, the choice waits for the next login.
        if (Minecraft.getInstance().getConnection() != null && !chosen().isEmpty()) {
            PacketDistributor.sendToServer(new CapeChoicePayload(chosen()));
        }
    }

    public static Component name(@Nullable String kind) {
        return Component.translatable(
                "createlanterns.cape." + (kind == null || "none".equals(kind) ? "none" : kind));
    }

    /** The cape's short name. */
    public static Component shortName(String kind) {
        return Component.translatable("createlanterns.cape.short." + kind);
    }

    /* ---- events ---- */

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        CapeList.tick(false);
    }

    @SubscribeEvent
    static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        CapeList.tick(true);
        // The stored choice is sent on every login, so each server learns it.
        send();
    }

    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // What was heard in the last world says nothing about the next one.
        forgetWorn();
    }

    @SubscribeEvent
    static void onRegisterCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("cape")
                // With no word it lists your capes; with one it puts that cape on.
                .executes(Capes::show)
                .then(Commands.argument("cape", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            List<String> options = new ArrayList<>(ownedByYou());
                            // None is suggested even when you own no cape.
                            options.add("none");
                            return SharedSuggestionProvider.suggest(options, builder);
                        })
                        .executes(context -> wear(context, StringArgumentType.getString(context, "cape")))));
    }

    private static int show(CommandContext<CommandSourceStack> context) {
        CapeList.tick(true);
        List<String> owned = ownedByYou();
        MutableComponent list = Component.empty();
        for (int i = 0; i < owned.size(); i++) {
            if (i > 0) {
                list.append(", ");
            }
            list.append(name(owned.get(i)));
        }
        context.getSource().sendSystemMessage(
                Component.translatable("createlanterns.cape.owned", list, name(wornByYou())));
        // The command's result is the number of capes owned, 0 when none.
        return owned.size();
    }

    private static int wear(CommandContext<CommandSourceStack> context, String asked) {
        // Normalised here too, so the message's known-cape check sees the same form that choose
        // used.
        String kind = asked.strip().toLowerCase(Locale.ROOT);
        if (!choose(kind)) {
            context.getSource().sendSystemMessage(Component.translatable(
                    "createlanterns.cape.not_owned",
                    Component.translatable(
                            "createlanterns.cape." + (CapeList.known(kind) ? kind : "unknown"))));
            return 0;
        }
        context.getSource().sendSystemMessage(
                Component.translatable("createlanterns.cape.wearing", name(wornByYou())));
        return 1;
    }
}
