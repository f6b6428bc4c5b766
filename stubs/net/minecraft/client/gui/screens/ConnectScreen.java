// Stand-in for Minecraft's ConnectScreen: there is no network here; connecting shows this screen and records the target.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private final ServerAddress address;
    private final ServerData data;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData data) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.data = data;
    }

    /**
     * No connection is made and quickPlay and transferState are ignored, whereas Minecraft's opens
     * a network connection to the address.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, @Nullable Object transferState) {
        minecraft.setScreen(new ConnectScreen(parent, address, data));
    }

    public ServerAddress address() {
        return address;
    }

    public ServerData serverData() {
        return data;
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
