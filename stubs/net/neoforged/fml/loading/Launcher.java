// Stand-in for the game's start (FML and the dedicated server/client): loads the mods named in neoforge.mods.toml, runs one server with one level and one client, and plays lines typed on standard input.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

public final class Launcher {
    private static final String USAGE = "usage: /COMMAND | tick N | join NAME | as NAME | hold ITEM [COUNT] | use | useon X Y Z | key NAME [down|up]"
            + " | press KEY | type TEXT | click left|right [X Y] | scroll N | move DX DY DZ | look YAW PITCH | mouse DX DY | break X Y Z | summon TYPE | attack WHO [DAMAGE] | useat WHO | sneak on|off | respawn | dimension NAME | leave | fall N"
            + " | slot ID BUTTON TYPE | gamemode MODE | creativeslot SLOT ITEM [COUNT] | hardcore on|off | frame | title | ponder ITEM | tooltip | quit";
    private static final BooleanSupplier HAS_TIME = () -> true;

    private static MinecraftServer server;
    private static ServerPlayer current;
    private static ServerPlayer clientOwner;
    private static LocalPlayer localPlayer;
    private static final Map<ServerPlayer, int[]> seen = new HashMap<>();
    private static final Map<String, Integer> payloads = new LinkedHashMap<>();

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 && !args[0].isBlank() ? args[0].trim() : "Dev";
        if (System.getProperty("createlanterns.dist") == null) FMLEnvironment.dist = Dist.CLIENT;
        start(name);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            System.out.print(type(line));
        }
        stop();
    }

    /** Runs one typed line as {@link #main} does, and gives back what it printed. */
    public static synchronized String type(String line) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            run(line);
            // The client's turn after the server's work: what the server sent is applied, then its payloads handled.
            if (localPlayer != null) {
                syncClient();
                Minecraft.getInstance().runTasks();
            }
        } catch (Throwable t) {
            System.out.println("error: " + t);
            t.printStackTrace();
        } finally {
            printNews();
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The running server, for tests that look at what a line changed. */
    public static MinecraftServer server() {
        return server;
    }

    /** Loads the mods, starts the server and joins the first player; once per process. */
    public static synchronized void start(String name) throws Exception {
        if (server != null) return;
        boolean client = FMLEnvironment.dist.isClient();

        // FML's part: the mod file, its @Mod classes, its subscribers and the mod-bus start events.
        URL toml = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) fail("META-INF/neoforge.mods.toml is not on the classpath", null);
        List<String> modIds = new ArrayList<>();
        try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(reader).get("mods");
            if (mods != null) for (Config mod : mods) modIds.add(mod.get("modId"));
        }
        if (modIds.isEmpty()) fail("neoforge.mods.toml names no [[mods]]", null);
        Path root = rootOf(toml);
        // The game's bootstrap: the vanilla blocks and items are in their registries before any mod loads.
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Items.AIR);
        // Create's blocks are in their registry (and its tanks' fluid capability registered) as when Create loads, before the mods built on it.
        com.simibubi.create.AllBlocks.registerAll();
        com.simibubi.create.AllItems.registerAll();
        com.simibubi.create.content.fluids.tank.FluidTankBlockEntity.registerCapabilities(new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
        dev.simulated_team.simulated.index.SimBlocks.registerAll();
        if (client) NeoForge.EVENT_BUS.addListener(com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueHandler::onScroll);
        // The game's bootstrap also registers the vanilla recipe serializers.
        Objects.requireNonNull(net.minecraft.world.item.crafting.RecipeSerializer.SHAPED_RECIPE);
        if (client) new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        // The game is started signed in as the player who joins first.
        if (client) Minecraft.getInstance().setUser(new net.minecraft.client.User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), "0"));
        List<ModContainer> containers = new ArrayList<>();
        for (String modId : modIds) {
            try {
                ModContainer container = ModLoader.load(modId, root);
                ModLoader.setup(container);
                containers.add(container);
            } catch (Throwable t) {
                fail("mod " + modId + " could not be loaded", t);
            }
        }

        // Ponder's client setup: the scenes of every plugin the mods added are registered once.
        if (client) net.createmod.ponder.foundation.PonderIndex.registerAll();
        // The client's first resource reload: the entity renderers are made, the mods' registered ones among them,
        // then each mod adds its render layers.
        if (client) reloadEntityRenderers(containers);

        // The data packs' part: the mods' damage types go into the data-driven registry, as loading a world does.
        loadDamageTypes(root);
        registerBiomes();

        // The server's part: one overworld, the start events and the commands.
        server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"));
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(overworld);
        server.addLevel(new ServerLevel(server, Level.NETHER));
        server.addLevel(new ServerLevel(server, Level.END));
        // The client's own server: its player, signed in, is the singleplayer owner.
        if (client) server.setSingleplayerProfile(new GameProfile(Minecraft.getInstance().getUser().getProfileId(), name));
        // The spawn stands on ground, as in a generated world: a block under it.
        overworld.setBlock(overworld.getSharedSpawnPos().below(), Blocks.STONE.defaultBlockState(), 3);
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        Set<String> before = new HashSet<>();
        try {
            ModLoader.serverAboutToStart(server);
            post(new ServerAboutToStartEvent(server));
            for (ServerLevel level : server.getAllLevels()) post(new LevelEvent.Load(level));
            post(new ServerStartingEvent(server));
            dispatcher.getRoot().getChildren().forEach(node -> before.add(node.getName()));
            post(new RegisterCommandsEvent(dispatcher, client ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED,
                    CommandBuildContext.simple(server.registryAccess())));
            post(new ServerStartedEvent(server));
        } catch (Throwable t) {
            fail("the server could not start", t);
        }
        for (String modId : modIds) {
            long commands = dispatcher.getRoot().getChildren().stream().filter(node -> !before.contains(node.getName())).count();
            System.out.println(modId + " loaded (" + FMLEnvironment.dist + "): " + count(BuiltInRegistries.BLOCK, modId) + " blocks, "
                    + count(BuiltInRegistries.ITEM, modId) + " items, " + commands + " commands");
        }
        System.out.println(net.neoforged.fml.loading.mixin.HostMixinAgent.report());

        NetworkRegistry.serverPlayerOfClient = () -> clientOwner;
        NetworkRegistry.clientPlayerOf = player -> player == clientOwner ? localPlayer : null;
        NetworkRegistry.sentListener = (to, payload) -> payloads.merge(to.getGameProfile().getName() + " <- " + payload.type().id(), 1, Integer::sum);
        NetworkRegistry.receivedListener = (from, payload) -> payloads.merge(from.getGameProfile().getName() + " -> " + payload.type().id(), 1, Integer::sum);
        // Client-bound payloads are handled on the client's own turn, from its task queue.
        if (client) NetworkRegistry.clientThread = Minecraft.getInstance()::execute;
        // Synced attachments of an entity reach its client copy, as the attachment sync packet would.
        net.neoforged.neoforge.attachment.AttachmentHolder.syncSink = (holder, type, data) -> {
            Entity copy = holder instanceof Entity entity && localPlayer != null ? ClientMirror.copyOf(entity, clientOwner, localPlayer) : null;
            if (copy != null) net.neoforged.neoforge.attachment.AttachmentHolder.readSynced(copy, type, data);
        };
        current = join(name);
        printNews();

    }

    private static void run(String line) {
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            command(current, line.substring(1));
        } else if (w[0].equals("tick") && w.length == 2) {
            for (int i = Integer.parseInt(w[1]); i > 0; i--) tick();
        } else if (w[0].equals("join") && w.length == 2) {
            if (server.getPlayerList().getPlayerByName(w[1]) != null) System.out.println(w[1] + " is already here");
            else join(w[1]);
        } else if (w[0].equals("as") && w.length == 2) {
            ServerPlayer player = server.getPlayerList().getPlayerByName(w[1]);
            if (player == null) System.out.println("no player " + w[1]);
            else current = player;
        } else if (w[0].equals("hold") && (w.length == 2 || w.length == 3)) {
            ResourceLocation id = ResourceLocation.parse(w[1]);
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                System.out.println("no item " + id);
                return;
            }
            current.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id), w.length == 3 ? Integer.parseInt(w[2]) : 1));
            syncClient();
        } else if (w[0].equals("use") && w.length == 1) {
            // The client uses the item first, then sends the use to the server.
            if (current == clientOwner) useItem(localPlayer, InteractionHand.MAIN_HAND);
            System.out.println("use: " + useItem(current, InteractionHand.MAIN_HAND));
            syncClient();
        } else if (w[0].equals("useon") && w.length == 4) {
            BlockPos pos = atPose(current.level(), new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), Direction.UP, pos, false);
            if (current == clientOwner) useItemOn(localPlayer, InteractionHand.MAIN_HAND, hit);
            System.out.println("useon: " + useItemOn(current, InteractionHand.MAIN_HAND, hit));
            syncClient();
        } else if (w[0].equals("move") && w.length == 4) {
            // The client's move, as its movement packet brings it: the player steps by DX DY DZ, standing if a block (or a sub-level's, at its pose) bears it.
            Entity mover = current == clientOwner ? localPlayer : current;
            Vec3 to = mover.position().add(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            BlockPos feet = atPose(mover.level(), BlockPos.containing(to.x, to.y - 0.01, to.z));
            boolean ground = !mover.level().getBlockState(feet).getCollisionShape(mover.level(), feet).isEmpty();
            if (mover == localPlayer) {
                localPlayer.setPos(to);
                localPlayer.setOnGround(ground);
                clientMoved();
            } else {
                current.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(to.x, to.y, to.z, current.getYRot(), current.getXRot(), ground));
            }
            System.out.println("move: now at " + current.blockPosition().toShortString() + (current.onGround() ? " on the ground" : " in the air"));
            syncClient();
        } else if (w[0].equals("look") && w.length == 3) {
            // Turns the player: yaw (0 south, 90 west, 180 north, -90 east) and pitch (90 down, -90 up).
            Entity turned = current == clientOwner ? localPlayer : current;
            turned.setYRot(Float.parseFloat(w[1]));
            turned.setXRot(Float.parseFloat(w[2]));
            if (turned == localPlayer) clientMoved();
            syncClient();
        } else if (w[0].equals("mouse") && w.length == 3) {
            // Moves the mouse by DX DY, as the window would, and lets one frame turn the player by it (or move the cursor over an open screen).
            if (localPlayer == null) {
                System.out.println("no client here (dist " + FMLEnvironment.dist + ")");
            } else if (Minecraft.getInstance().screen != null) {
                HostInput.moveCursor(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            } else {
                Minecraft.getInstance().mouseHandler.onMove(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                Minecraft.getInstance().mouseHandler.handleAccumulatedMovement();
                clientMoved();
                System.out.println("mouse: the view is at yaw " + localPlayer.getYRot() + " pitch " + localPlayer.getXRot());
            }
        } else if (w[0].equals("break") && w.length == 4) {
            BlockPos pos = atPose(current.level(), new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            // Digging starts as the server hears it: LeftClickBlock (cancelled: no dig), then out of creative the block's
            // attack, and a block whose destroy progress is 0 never gives way.
            boolean gives = !post(new PlayerInteractEvent.LeftClickBlock(current, pos, Direction.UP)).isCanceled();
            if (gives && !current.isCreative()) {
                current.level().getBlockState(pos).attack(current.level(), pos, current);
                gives = current.level().getBlockState(pos).getDestroyProgress(current, current.level(), pos) > 0.0F;
            }
            System.out.println("break: " + (gives && current.gameMode.destroyBlock(pos)) + " (" + current.level().getBlockState(pos).getBlock() + " there now)");
            syncClient();
        } else if (w[0].equals("key") && (w.length == 2 || w.length == 3 && (w[2].equals("down") || w[2].equals("up")))) {
            key(w[1], w.length == 3 ? w[2].equals("down") : null);
        } else if (w[0].equals("press") && w.length == 2) {
            press(w[1]);
        } else if (w[0].equals("type") && w.length >= 2) {
            typeText(line.substring(line.indexOf(' ') + 1));
        } else if (w[0].equals("click") && (w.length == 2 || w.length == 4) && (w[1].equals("left") || w[1].equals("right"))) {
            click(w[1].equals("left") ? 0 : 1, w.length == 4 ? Double.valueOf(w[2]) : null, w.length == 4 ? Double.valueOf(w[3]) : null);
        } else if (w[0].equals("scroll") && w.length == 2) {
            if (localPlayer == null) System.out.println("no client here (dist " + FMLEnvironment.dist + ")");
            else HostInput.scroll(clientOwner, Double.parseDouble(w[1]));
        } else if (w[0].equals("summon") && w.length == 2) {
            summon(current, w[1]);
        } else if (w[0].equals("attack") && (w.length == 2 || w.length == 3)) {
            Entity target = nearest(current, w[1]);
            if (target != null) System.out.println("attack: " + attack(current, target, w.length == 3 ? Float.parseFloat(w[2]) : 1.0F));
        } else if (w[0].equals("useat") && w.length == 2) {
            Entity target = nearest(current, w[1]);
            if (target != null) System.out.println("useat: " + interactOn(current, target, InteractionHand.MAIN_HAND));
            syncClient();
        } else if (w[0].equals("fall") && w.length == 2) {
            // The player lands where it stands after falling N blocks, as the game's move does on touching ground.
            float before = current.getHealth();
            current.fallDistance = Float.parseFloat(w[1]);
            current.causeFallDamage(current.fallDistance, 1.0F, current.damageSources().fall());
            current.resetFallDistance();
            System.out.println("fall: health " + before + " -> " + current.getHealth());
        } else if (w[0].equals("sneak") && w.length == 2 && (w[1].equals("on") || w[1].equals("off"))) {
            current.setShiftKeyDown(w[1].equals("on"));
        } else if (w[0].equals("slot") && w.length == 4) {
            // The client's click in its open menu, as the container-click packet brings it: slot id, button, click type.
            current.containerMenu.clicked(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                    net.minecraft.world.inventory.ClickType.valueOf(w[3].toUpperCase(java.util.Locale.ROOT)), current);
            current.containerMenu.broadcastChanges();
            int id = Integer.parseInt(w[1]);
            System.out.println("slot: " + (id >= 0 && id < current.containerMenu.slots.size() ? current.containerMenu.getSlot(id).getItem() + " in slot " + w[1]
                    : "outside the window") + ", " + current.containerMenu.getCarried() + " on the cursor");
            syncClient();
        } else if (w[0].equals("gamemode") && w.length == 2) {
            // The game mode the client's player is put in (as an operator's /gamemode would).
            current.setGameMode(net.minecraft.world.level.GameType.byName(w[1]));
            if (current == clientOwner) Minecraft.getInstance().gameMode.setLocalMode(current.gameMode.getGameModeForPlayer());
            System.out.println("gamemode: " + current.gameMode.getGameModeForPlayer());
        } else if (w[0].equals("creativeslot") && (w.length == 3 || w.length == 4)) {
            // A creative client's slot set, as its packet brings it: inventory-menu slot and the stack put there.
            ResourceLocation id = ResourceLocation.parse(w[2]);
            current.connection.handleSetCreativeModeSlot(new net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket(
                    Integer.parseInt(w[1]), new ItemStack(BuiltInRegistries.ITEM.get(id), w.length == 4 ? Integer.parseInt(w[3]) : 1)));
            System.out.println("creativeslot: " + current.inventoryMenu.getSlot(Integer.parseInt(w[1])).getItem() + " in slot " + w[1]);
            syncClient();
        } else if (w[0].equals("hardcore") && w.length == 2 && (w[1].equals("on") || w[1].equals("off"))) {
            // The server's hardcore flag, as a world made hardcore has it.
            server.setHardcore(w[1].equals("on"));
            System.out.println("hardcore: " + server.isHardcore());
        } else if (w[0].equals("frame") && w.length == 1) {
            frame(true);
        } else if (w[0].equals("title") && w.length == 1) {
            title();
        } else if (w[0].equals("ponder") && w.length == 2) {
            ponder(ResourceLocation.parse(w[1]));
        } else if (w[0].equals("tooltip") && w.length == 1) {
            tooltip();
        } else if (w[0].equals("dimension") && w.length == 2) {
            ServerLevel to = server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse(w[1])));
            if (to == null) System.out.println("no dimension " + w[1] + "; there are " + server.levelKeys().stream().map(k -> k.location().toString()).toList());
            else throughPortal(current, to);
        } else if (w[0].equals("leave") && w.length == 1) {
            // The current player leaves the game (its data saved under world/); the host's own player leaves by quit.
            if (current == clientOwner || server.getPlayerList().getPlayerCount() < 2) {
                System.out.println("leave: " + current.getGameProfile().getName() + " hosts this game; quit stops it");
            } else {
                server.getPlayerList().remove(current);
                seen.remove(current);
                System.out.println(current.getGameProfile().getName() + " left the game");
                current = clientOwner != null ? clientOwner : server.getPlayerList().getPlayers().getFirst();
            }
        } else if (w[0].equals("respawn") && w.length == 1) {
            current = respawn(current);
        } else {
            System.out.println(USAGE);
        }
    }

    // ---- players

    /** The host's respawn: a new player takes over what survives death in the old one's place, then the event. */
    private static ServerPlayer respawn(ServerPlayer old) {
        ServerLevel level = old.serverLevel();
        // Where the respawn goes (the bed, or the world spawn when the bed is gone), asked before the new self exists.
        net.minecraft.world.level.portal.DimensionTransition to = old.findRespawnPositionAndUseSpawnBlock(false, net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        ServerPlayer back = new ServerPlayer(server, to.newLevel(), old.getGameProfile());
        back.restoreFrom(old, false);
        back.moveTo(to.pos(), to.yRot(), to.xRot());
        server.getPlayerList().getPlayers().remove(old);
        level.removePlayerImmediately(old, Entity.RemovalReason.KILLED);
        server.getPlayerList().placeNewPlayer(back);
        to.newLevel().addNewPlayer(back);
        seen.remove(old);
        seen.put(back, new int[3]);
        if (clientOwner == old) {
            clientOwner = back;
            // The respawn packet gives the client its player's new entity id, and its place, standing still.
            localPlayer.setId(back.getId());
            localPlayer.moveTo(to.pos(), to.yRot(), to.xRot());
            localPlayer.setDeltaMovement(Vec3.ZERO);
        }
        EventHooks.firePlayerRespawnEvent(back, false);
        System.out.println(old.getGameProfile().getName() + " respawned");
        return back;
    }

    /**
     * A portal's trip, as the game's portals place it: between the overworld and the nether the place scales by 8; into the end
     * onto its obsidian platform; out of the end to the respawn point. The client then gets a level of the new dimension.
     */
    private static void throughPortal(ServerPlayer player, ServerLevel to) {
        net.minecraft.world.level.portal.DimensionTransition transition;
        if (to.dimension() == Level.END) {
            BlockPos spawn = new BlockPos(100, 50, 0);
            for (BlockPos at : BlockPos.betweenClosed(spawn.offset(-2, -1, -2), spawn.offset(2, 2, 2))) {
                to.setBlockAndUpdate(at, at.getY() == spawn.getY() - 1 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
            transition = new net.minecraft.world.level.portal.DimensionTransition(to, Vec3.atBottomCenterOf(spawn), Vec3.ZERO, -90.0F, 0.0F,
                    net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        } else if (player.level().dimension() == Level.END) {
            transition = player.findRespawnPositionAndUseSpawnBlock(false, net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        } else {
            double scale = (player.level().dimension() == Level.NETHER ? 8.0 : 1.0) / (to.dimension() == Level.NETHER ? 8.0 : 1.0);
            transition = new net.minecraft.world.level.portal.DimensionTransition(to, new Vec3(player.getX() * scale, player.getY(), player.getZ() * scale),
                    player.getDeltaMovement(), player.getYRot(), player.getXRot(), net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        }
        ServerLevel from = player.serverLevel();
        if (player.changeDimension(transition) == null || player.level() == from) {
            System.out.println("dimension: stayed in " + from.dimension().location());
            return;
        }
        System.out.println("dimension: " + player.getGameProfile().getName() + " now in " + to.dimension().location() + " at " + player.blockPosition().toShortString());
        if (player == clientOwner) clientChangesLevel(to);
    }

    /** The client's side of a dimension change: its level goes, a level of the new dimension comes with the player moved into it. */
    private static void clientChangesLevel(ServerLevel to) {
        Minecraft mc = Minecraft.getInstance();
        post(new LevelEvent.Unload(mc.level));
        ClientLevel level = new ClientLevel(mc.getConnection(), to.dimension(), server.registryAccess());
        mc.setLevel(level);
        localPlayer.setLevel(level);
        localPlayer.moveTo(clientOwner.getX(), clientOwner.getY(), clientOwner.getZ(), clientOwner.getYRot(), clientOwner.getXRot());
        syncClient();
        level.addEntity(localPlayer);
        post(new LevelEvent.Load(level));
    }

    private static ServerPlayer join(String name) {
        ServerLevel level = server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, level, profile);
        // The player named at the start is an operator; those who join later are not.
        if (current == null) server.getPlayerList().op(profile, 4);
        // What the player had when it left is read back (in the level it left from).
        server.getPlayerList().load(player);
        server.getPlayerList().placeNewPlayer(player);
        player.serverLevel().addNewPlayer(player);
        seen.put(player, new int[3]);
        EventHooks.firePlayerLoggedIn(player);
        if (FMLEnvironment.dist.isClient() && clientOwner == null) joinClient(player);
        System.out.println(name + " joined" + (player == clientOwner ? " (this client's player)" : ""));
        return player;
    }

    /** The client's mirror of its player: a client level holding a local player and what the server sends of its dimension, as joining a server gives. */
    private static void joinClient(ServerPlayer player) {
        clientOwner = player;
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener();
        mc.setConnection(connection);
        // This client hosts the server it joins (one process), and gathers its client commands on joining.
        mc.setLocalServer(true);
        net.neoforged.neoforge.client.ClientCommandHandler.init(server.registryAccess());
        ClientLevel level = new ClientLevel(connection, player.level().dimension(), server.registryAccess());
        mc.setLevel(level);
        localPlayer = new LocalPlayer(mc, level, connection, player.getGameProfile());
        // The login packet gives the client its player's entity id, so ids in payloads name the same player on both sides.
        localPlayer.setId(player.getId());
        mc.player = localPlayer;
        connection.addPlayer(new PlayerInfo(player.getGameProfile(), false));
        syncClient();
        // The login puts the player where the server has it.
        localPlayer.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        level.addEntity(localPlayer);
        post(new LevelEvent.Load(level));
        post(new ClientPlayerNetworkEvent.LoggingIn(mc.gameMode, localPlayer, new Connection(PacketFlow.CLIENTBOUND)));
        // The client draws frames from here on; its first one goes unprinted.
        drawFrame(true);
    }

    /** What the server tells the client besides its packets: a push its player got, what it holds, and the blocks, entities and sub-levels about it. */
    private static void syncClient() {
        if (localPlayer == null) {
            for (ServerLevel level : server.getAllLevels()) level.blocksToSend.clear();
            return;
        }
        if (clientOwner.hurtMarked) {
            clientOwner.hurtMarked = false;
            localPlayer.setDeltaMovement(clientOwner.getDeltaMovement());
        }
        for (InteractionHand hand : InteractionHand.values()) localPlayer.setItemInHand(hand, clientOwner.getItemInHand(hand).copy());
        // The inventory's slot packets bring worn armour too (goggles on the head).
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            if (slot.isArmor() && !ItemStack.matches(clientOwner.getItemBySlot(slot), localPlayer.getItemBySlot(slot))) localPlayer.setItemSlot(slot, clientOwner.getItemBySlot(slot).copy());
        }
        if (Minecraft.getInstance().level != null) ClientMirror.sync(server, clientOwner, localPlayer, Minecraft.getInstance().level);
    }

    /** The client's move packet, sent at once after a typed move or turn. */
    private static void clientMoved() {
        localPlayer.connection.send(new ServerboundMovePlayerPacket.PosRot(localPlayer.getX(), localPlayer.getY(), localPlayer.getZ(),
                localPlayer.getYRot(), localPlayer.getXRot(), localPlayer.onGround()));
    }

    // ---- commands, ticks, use and keys

    private static void command(ServerPlayer player, String line) {
        // A command the client knows runs there, as typed by this client's player.
        if (player == clientOwner && net.neoforged.neoforge.client.ClientCommandHandler.runCommand(line)) return;
        CommandSourceStack source = new CommandSourceStack(player, player.position(), player.getRotationVector(), player.serverLevel(),
                server.getProfilePermissions(player.getGameProfile()), player.getGameProfile().getName(), player.getDisplayName(), server, player);
        ParseResults<CommandSourceStack> parse = server.getCommands().getDispatcher().parse(line, source);
        CommandEvent event = post(new CommandEvent(parse));
        if (event.isCanceled()) {
            if (event.getException() != null) source.sendFailure(Component.literal(String.valueOf(event.getException().getMessage())));
            return;
        }
        server.getCommands().performCommand(event.getParseResults(), line);
    }

    private static void tick() {
        // FML's config watcher: a config file changed on disk is read again.
        net.neoforged.fml.config.ConfigTracker.INSTANCE.reloadChanged();
        post(new ServerTickEvent.Pre(HAS_TIME, server));
        server.tickServer(HAS_TIME);
        for (ServerLevel level : server.getAllLevels()) {
            post(new LevelTickEvent.Pre(HAS_TIME, level));
            level.tick(HAS_TIME); // its entities, players among them, tick here
            post(new LevelTickEvent.Post(HAS_TIME, level));
            SubLevelContainer.getContainer(level).physicsSystem().tick(0.05);
        }
        post(new ServerTickEvent.Post(HAS_TIME, server));
        syncClient();
        clientTick();
    }

    private static void clientTick() {
        if (!FMLEnvironment.dist.isClient()) return;
        Minecraft mc = Minecraft.getInstance();
        syncClient();
        post(new ClientTickEvent.Pre());
        mc.tick();
        if (localPlayer != null) {
            HostInput.pick(mc);
            HostInput.handleKeybinds(clientOwner);
        }
        if (mc.level != null) {
            post(new LevelTickEvent.Pre(HAS_TIME, mc.level));
            for (Entity entity : new ArrayList<>(mc.level.getAllEntitiesList())) if (!entity.isRemoved()) entity.tick();
            post(new LevelTickEvent.Post(HAS_TIME, mc.level));
        }
        post(new ClientTickEvent.Post());
        syncClient();
    }

    /** Presses and lets go of the named mapping (or chord), or with down/up only holds it or lets it go, across lines. */
    private static void key(String name, Boolean down) {
        if (localPlayer == null) {
            System.out.println("no client here (dist " + FMLEnvironment.dist + ")");
            return;
        }
        // NAME+NAME holds the keys together for one tick (a chord, e.g. modifier+power).
        List<KeyMapping> chord = new ArrayList<>();
        for (String part : name.split("\\+")) {
            KeyMapping found = keyNamed(part);
            if (found == null) break;
            chord.add(found);
        }
        if (!chord.isEmpty() && chord.size() == name.split("\\+").length) {
            if (down == null || down) for (KeyMapping key : chord) HostInput.keyDown(key, true);
            if (down == null) clientTick();
            if (down == null || !down) for (KeyMapping key : chord.reversed()) HostInput.keyDown(key, false);
            if (down == null) clientTick();
            return;
        }
        List<String> names = new ArrayList<>();
        for (KeyMapping key : RegisterKeyMappingsEvent.registered()) names.add(key.getName());
        System.out.println("no key " + name + "; registered: " + names);
    }

    /** A new entity of that type three blocks ahead of the player, as a spawn egg or /summon would place it. */
    private static void summon(ServerPlayer player, String type) {
        ResourceLocation id = ResourceLocation.parse(type);
        Entity entity = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id).create(player.level()) : null;
        if (entity == null) {
            System.out.println("no entity type " + id);
            return;
        }
        Vec3 ahead = player.position().add(player.getLookAngle().multiply(1, 0, 1).scale(3));
        entity.moveTo(ahead.x, ahead.y, ahead.z, player.getYRot() + 180.0F, 0.0F);
        player.level().addFreshEntity(entity);
        System.out.println("summoned " + id + " at " + entity.blockPosition().toShortString());
    }

    /** The nearest other entity in the player's level that is the player of that name or of that entity type. */
    private static Entity nearest(ServerPlayer player, String who) {
        Entity best = null;
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity.isRemoved() || !entity.isPickable() || (entity instanceof net.minecraft.world.entity.LivingEntity living && !living.isAlive())) continue;
            boolean named = entity instanceof ServerPlayer other && other.getGameProfile().getName().equals(who);
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            boolean typed = type != null && (type.toString().equals(who) || type.getPath().equals(who));
            if ((named || typed) && (best == null || entity.distanceToSqr(player) < best.distanceToSqr(player))) best = entity;
        }
        if (best == null) System.out.println("no " + who + " here");
        return best;
    }

    /** Using an entity, as the game's interact packet does: the event, then the entity's own use, then the held item's use on a living one. */
    static InteractionResult interactOn(net.minecraft.world.entity.player.Player player, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult result = target.interact(player, hand);
        if (result.consumesAction()) return result;
        if (!stack.isEmpty() && target instanceof net.minecraft.world.entity.LivingEntity living) {
            result = stack.interactLivingEntity(player, living, hand);
            if (result.consumesAction()) return result;
        }
        return InteractionResult.PASS;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void reloadEntityRenderers(List<ModContainer> containers) {
        net.minecraft.client.renderer.entity.EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> made = new HashMap<>();
        net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers.entityRenderers().forEach((type, provider) -> {
            net.minecraft.client.renderer.entity.EntityRenderer<?> renderer =
                    ((net.minecraft.client.renderer.entity.EntityRendererProvider<?>) provider).create(dispatcher.context());
            made.put(type, renderer);
            dispatcher.register((net.minecraft.world.entity.EntityType) type, (net.minecraft.client.renderer.entity.EntityRendererProvider) context -> renderer);
        });
        for (ModContainer container : containers) {
            ModLoader.post(container, new net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers(made, dispatcher.getSkinMap(),
                    dispatcher.context()));
            // The same reload loads the shaders, the mods' own among them.
            ModLoader.post(container, new net.neoforged.neoforge.client.event.RegisterShadersEvent(Minecraft.getInstance().getResourceManager()));
        }
    }

    // ---- what the client shows

    /** One frame as the game draws it between RenderFrameEvent Pre and Post (the HUD with the level, the open screen over it); prints the text drawn. */
    private static void frame(boolean level) {
        if (localPlayer == null) {
            System.out.println("no client here (dist " + FMLEnvironment.dist + ")");
            return;
        }
        List<String> drawn = drawFrame(level);
        // A text drawn again in a row (an outline's copies) is printed once.
        for (int i = 0; i < drawn.size(); i++) if (i == 0 || !drawn.get(i).equals(drawn.get(i - 1))) System.out.println("[frame] " + drawn.get(i));
    }

    private static List<String> drawFrame(boolean level) {
        Minecraft mc = Minecraft.getInstance();
        post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Pre(mc.getTimer()));
        // The level's frame picks the crosshair's target from the view as it is now.
        if (level) HostInput.pick(mc);
        int[] cursor = HostInput.cursorAt();
        List<String> drawn = mc.gameRenderer.render(mc.getTimer(), level, cursor[0], cursor[1]).drawn();
        post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Post(mc.getTimer()));
        return drawn;
    }

    /** The title screen as the game shows it at its start, one frame of it, then back to the game. */
    private static void title() {
        if (localPlayer == null) {
            System.out.println("no client here (dist " + FMLEnvironment.dist + ")");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen before = mc.screen;
        mc.setScreen(new net.minecraft.client.gui.screens.TitleScreen(true));
        frame(false);
        mc.setScreen(before);
    }

    /** Ponder opened on an item: each scene registered for it built in its own level and played to its end. */
    private static void ponder(ResourceLocation item) {
        if (!BuiltInRegistries.ITEM.containsKey(item)) {
            System.out.println("no item " + item);
            return;
        }
        List<net.createmod.ponder.api.registration.StoryBoardEntry> entries = net.createmod.ponder.foundation.PonderIndex.getSceneAccess().get(item);
        if (entries.isEmpty()) System.out.println("ponder: no scenes for " + item);
        for (net.createmod.ponder.api.registration.StoryBoardEntry entry : entries) {
            net.createmod.ponder.foundation.PonderScene scene = net.createmod.ponder.foundation.registration.PonderSceneRegistry.build(entry,
                    new net.createmod.ponder.api.level.PonderLevel(server.registryAccess()));
            scene.play();
            System.out.println("[ponder] " + scene.getTitle() + (scene.isFinished() ? "" : " (not finished)"));
        }
    }

    /** The stack under the cursor in the open container screen's last frame, else the held one, as hovering shows it: name, tooltip lines, its bar when shown. */
    private static void tooltip() {
        if (localPlayer == null) {
            System.out.println("no client here (dist " + FMLEnvironment.dist + ")");
            return;
        }
        net.minecraft.world.inventory.Slot hovered = Minecraft.getInstance().screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen
                ? screen.getSlotUnderMouse() : null;
        ItemStack stack = hovered != null && hovered.hasItem() ? hovered.getItem() : localPlayer.getMainHandItem();
        if (stack.isEmpty()) System.out.println("tooltip: nothing held");
        else for (Component line : net.minecraft.client.gui.screens.Screen.getTooltipFromItem(Minecraft.getInstance(), stack)) System.out.println("[tooltip] " + line.getString());
        if (stack.isBarVisible()) System.out.println("[tooltip] bar " + stack.getBarWidth() + "/13");
    }

    /** A registered mapping of that name, else a bound one made elsewhere (keys bound from a mod's own file). */
    private static KeyMapping keyNamed(String name) {
        for (KeyMapping key : RegisterKeyMappingsEvent.registered()) {
            if (key.getName().equals(name) || key.getName().endsWith("." + name)) return key;
        }
        for (KeyMapping key : KeyMapping.all()) {
            if (!key.isUnbound() && (key.getName().equals(name) || key.getName().endsWith("." + name))) return key;
        }
        return null;
    }

    /** GLFW codes of the named keys a screen listens for; letters and digits are their own upper-case character. */
    private static final Map<String, Integer> SCREEN_KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265, "page_up", 266);

    /** A key typed while a screen is open: the screen is told it went down and came up, as the keyboard handler tells it. */
    private static void press(String name) {
        net.minecraft.client.gui.screens.Screen screen = localPlayer == null ? null : Minecraft.getInstance().screen;
        Integer code = name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)) ? (Integer) (int) Character.toUpperCase(name.charAt(0))
                : SCREEN_KEYS.get(name.toLowerCase(java.util.Locale.ROOT));
        if (screen == null || code == null) {
            System.out.println(screen == null ? "no screen open" : "no key " + name + " (a letter, a digit or one of " + SCREEN_KEYS.keySet() + ")");
            return;
        }
        screen.keyPressed(code, 0, 0);
        if (Minecraft.getInstance().screen == screen) screen.keyReleased(code, 0, 0);
        clientTick();
    }

    /** Text typed into the open screen, a character at a time, as the keyboard handler passes characters on. */
    private static void typeText(String text) {
        net.minecraft.client.gui.screens.Screen screen = localPlayer == null ? null : Minecraft.getInstance().screen;
        if (screen == null) {
            System.out.println("no screen open");
            return;
        }
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        clientTick();
    }

    /** The open screen drawn once with the mouse at X Y (its centre if not given), then a click there. */
    private static void click(int button, Double x, Double y) {
        if (localPlayer == null || Minecraft.getInstance().screen == null) {
            System.out.println("no screen open");
            return;
        }
        HostInput.click(button, x, y);
        clientTick();
    }

    /** A player's attack on an entity, as the server takes the attack packet. */
    static boolean attack(ServerPlayer player, Entity target, float damage) {
        return target.hurt(player.damageSources().playerAttack(player), damage);
    }

    /** The block a click at X Y Z lands on: a sub-level's block standing there at its pose (its plot position), else the level's. */
    private static BlockPos atPose(Level level, BlockPos pos) {
        if (!level.getBlockState(pos).isAir()) return pos;
        for (dev.ryanhcode.sable.sublevel.SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            BlockPos plot = BlockPos.containing(subLevel.logicalPose().transformPositionInverse(Vec3.atCenterOf(pos)));
            if (!level.getBlockState(plot).isAir()) return plot;
        }
        return pos;
    }

    /** Using the held item in the air: the interaction event first, then the item's use. */
    static InteractionResult useItem(net.minecraft.world.entity.player.Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> result = stack.use(player.level(), player, hand);
        ItemStack after = result.getObject();
        if (after != stack || after.getCount() != count) player.setItemInHand(hand, after.isEmpty() ? ItemStack.EMPTY : after);
        return result.getResult();
    }

    /** Using the held item on a block where it was hit: the event, then the block's use with and without the item, then the item's use. */
    static InteractionResult useItemOn(net.minecraft.world.entity.player.Player player, InteractionHand hand, BlockHitResult hit) {
        Level level = player.level();
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        boolean skipBlock = player.isSecondaryUseActive() && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !skipBlock)) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || event.getUseItem().isFalse()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (player.hasInfiniteMaterials()) stack.setCount(count);
        return result;
    }

    // ---- output and stop

    /** Prints what each player was sent since the last line: chat, action bar, titles, then the payloads. */
    private static void printNews() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String who = "[" + player.getGameProfile().getName() + "] ";
            int[] at = seen.get(player);
            List<Component> bar = player.actionBar.subList(at[1], player.actionBar.size());
            for (Component message : player.messages.subList(at[0], player.messages.size())) {
                boolean overlay = bar.stream().anyMatch(m -> m == message);
                System.out.println(who + (overlay ? "action bar: " : "chat: ") + message.getString());
            }
            List<Packet<?>> sent = player.connection.sent;
            for (Packet<?> packet : sent.subList(Math.min(at[2], sent.size()), sent.size())) {
                if (packet instanceof ClientboundSetTitleTextPacket title) System.out.println(who + "title: " + title.text().getString());
                if (packet instanceof ClientboundSetSubtitleTextPacket title) System.out.println(who + "subtitle: " + title.text().getString());
            }
            at[0] = player.messages.size();
            at[1] = player.actionBar.size();
            at[2] = sent.size();
        }
        if (localPlayer != null) {
            List<Component> shown = localPlayer.messages();
            for (Component message : shown.subList(Math.min(seenClient, shown.size()), shown.size())) {
                System.out.println("[client] " + message.getString());
            }
            seenClient = shown.size();
        }
        payloads.forEach((what, n) -> System.out.println("[payload] " + what + (n > 1 ? " x" + n : "")));
        payloads.clear();
    }

    private static int seenClient;

    private static void stop() {
        post(new ServerStoppingEvent(server));
        if (localPlayer != null) {
            post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().gameMode, localPlayer, null));
            post(new LevelEvent.Unload(Minecraft.getInstance().level));
            Minecraft.getInstance().setLevel(null);
        }
        // The server saves its players and lets them go (each logs out), then its levels unload.
        server.stopServer();
        for (ServerLevel level : server.getAllLevels()) post(new LevelEvent.Unload(level));
        post(new ServerStoppedEvent(server));
        ModLoader.serverStopped();
        System.out.println("server stopped");
    }

    // ---- helpers

    private static <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    private static long count(Registry<?> registry, String namespace) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(namespace)).count();
    }

    /** Registers each data/<namespace>/damage_type/<name>.json under the folder (or jar) as a damage type. */
    @SuppressWarnings("unchecked")
    private static void loadDamageTypes(Path root) throws Exception {
        net.minecraft.core.MappedRegistry<net.minecraft.world.damagesource.DamageType> registry = (net.minecraft.core.MappedRegistry<net.minecraft.world.damagesource.DamageType>)
                (Registry<?>) net.minecraft.core.RegistryAccess.game().registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE);
        java.nio.file.FileSystem jar = java.nio.file.Files.isDirectory(root) ? null : java.nio.file.FileSystems.newFileSystem(root);
        Path data = jar == null ? root.resolve("data") : jar.getPath("/data");
        if (!java.nio.file.Files.isDirectory(data)) return;
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(data)) {
            for (Path file : files.filter(f -> f.getParent() != null && f.getParent().getFileName().toString().equals("damage_type")
                    && f.toString().endsWith(".json")).toList()) {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
                String name = file.getFileName().toString().replace(".json", "");
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getParent().getParent().getFileName().toString(), name);
                net.minecraft.world.damagesource.DamageScaling scaling = json.has("scaling")
                        ? net.minecraft.world.damagesource.DamageScaling.valueOf(json.get("scaling").getAsString().toUpperCase(java.util.Locale.ROOT))
                        : net.minecraft.world.damagesource.DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER;
                if (!registry.containsKey(id)) registry.register(id, new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString(),
                        scaling, json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
            }
        } finally {
            if (jar != null) jar.close();
        }
    }

    /** The vanilla data pack's biomes that the game names, with their temperature and downfall, as loading a world registers them. */
    @SuppressWarnings("unchecked")
    private static void registerBiomes() {
        var registry = (net.minecraft.core.MappedRegistry<net.minecraft.world.level.biome.Biome>) (Registry<?>)
                net.minecraft.core.RegistryAccess.game().registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
        Map.of(net.minecraft.world.level.biome.Biomes.PLAINS, new float[] {0.8F, 0.4F}, net.minecraft.world.level.biome.Biomes.DEEP_DARK, new float[] {0.8F, 0.4F},
                net.minecraft.world.level.biome.Biomes.DESERT, new float[] {2.0F, 0.0F}, net.minecraft.world.level.biome.Biomes.OCEAN, new float[] {0.5F, 0.5F},
                net.minecraft.world.level.biome.Biomes.NETHER_WASTES, new float[] {2.0F, 0.0F}, net.minecraft.world.level.biome.Biomes.THE_END, new float[] {0.5F, 0.5F},
                net.minecraft.world.level.biome.Biomes.THE_VOID, new float[] {0.5F, 0.5F}).forEach((key, climate) -> {
                    if (!registry.containsKey(key.location())) registry.register(key, new net.minecraft.world.level.biome.Biome(climate[0], climate[1]));
                });
    }

    /** The folder (or jar) holding the toml, which holds the mod's classes. */
    private static Path rootOf(URL toml) throws Exception {
        if (toml.getProtocol().equals("jar")) return Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI());
        return Path.of(toml.toURI()).getParent().getParent();
    }

    /** Stops the start with one clear message (and the cause's trace) instead of going on half loaded. */
    private static void fail(String what, Throwable cause) {
        if (cause != null) cause.printStackTrace();
        StringBuilder message = new StringBuilder("launcher: " + what + (cause == null ? "" : ": " + cause));
        for (Throwable c = cause == null ? null : cause.getCause(); c != null; c = c.getCause()) message.append("\n  caused by: ").append(c);
        System.out.flush();
        System.err.println(message);
        System.exit(1);
    }
}
