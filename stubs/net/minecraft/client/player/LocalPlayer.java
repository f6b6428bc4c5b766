// Stand-in for Minecraft's LocalPlayer: the player this client controls: moves by its keyboard input each tick and sends its place and its sneaking to the server; client messages kept.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.util.Mth;
import org.jetbrains.annotations.Nullable;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input;
    @Nullable
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    private final List<Component> messages = new ArrayList<>();
    private double xLast;
    private double yLast;
    private double zLast;
    private float yRotLast;
    private float xRotLast;
    private boolean lastOnGround;
    private int positionReminder;
    private boolean wasShiftKeyDown;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, @Nullable ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    /** Ticks as a player, then sends the server where it is now. */
    @Override
    public void tick() {
        super.tick();
        sendPosition();
    }

    /** Reads the movement keys into its input, lets the mods see and change it, then walks or flies by it. */
    @Override
    public void aiStep() {
        input.tick(isMovingSlowly(), 0.3F);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.MovementInputUpdateEvent(this, input));
        if (isUsingItem() && !isPassenger()) {
            input.leftImpulse *= 0.2F;
            input.forwardImpulse *= 0.2F;
        }
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        jumping = input.jumping;
        super.aiStep();
    }

    /** Sneaking is the sneak key held (as the input last read it). */
    @Override
    public boolean isShiftKeyDown() {
        return input != null && input.shiftKeyDown;
    }

    /** The move packet: sent when the player moved, turned or touched or left the ground, and once a second anyway. */
    private void sendPosition() {
        if (connection == null) return;
        if (isShiftKeyDown() != wasShiftKeyDown) {
            wasShiftKeyDown = isShiftKeyDown();
            connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket(wasShiftKeyDown
                    ? net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY
                    : net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
        }
        positionReminder++;
        boolean moved = Mth.lengthSquared(getX() - xLast, getY() - yLast, getZ() - zLast) > 4.0E-8 || positionReminder >= 20;
        if (!moved && getYRot() == yRotLast && getXRot() == xRotLast && onGround() == lastOnGround) return;
        connection.send(new ServerboundMovePlayerPacket.PosRot(getX(), getY(), getZ(), getYRot(), getXRot(), onGround()));
        if (moved) {
            xLast = getX();
            yLast = getY();
            zLast = getZ();
            positionReminder = 0;
        }
        yRotLast = getYRot();
        xRotLast = getXRot();
        lastOnGround = onGround();
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
        if (actionBar) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.addChat(message);
    }

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** Messages shown to this player, oldest first. */
    public List<Component> messages() {
        return messages;
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    @Nullable
    public net.minecraft.world.entity.PlayerRideableJumping jumpableVehicle() {
        return getVehicle() instanceof net.minecraft.world.entity.PlayerRideableJumping jumping && jumping.canJump() ? jumping : null;
    }

    public boolean isMovingSlowly() {
        return isCrouching();
    }

    /** The server is told the menu closed; here it closes with its screen. */
    @Override
    public void closeContainer() {
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }
}
