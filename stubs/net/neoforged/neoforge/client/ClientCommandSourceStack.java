// Stand-in for NeoForge's ClientCommandSourceStack: the source of a command run on the client; its output goes to the client player's chat.
package net.neoforged.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class ClientCommandSourceStack extends CommandSourceStack {
    public ClientCommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, int permission, String name, Component displayName, Entity entity) {
        super(source, position, rotation, null, permission, name, displayName, null, entity);
    }

    /** What the client says to its own player. */
    public static final CommandSource CHAT = new CommandSource() {
        public void sendSystemMessage(Component message) {
            if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.displayClientMessage(message, false);
        }
        public boolean acceptsSuccess() { return true; }
        public boolean acceptsFailure() { return true; }
        public boolean shouldInformAdmins() { return false; }
    };
}
