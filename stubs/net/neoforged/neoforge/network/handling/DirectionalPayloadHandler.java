// Stand-in for NeoForge's DirectionalPayloadHandler: one handler for each side of a two-way payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DirectionalPayloadHandler<T extends CustomPacketPayload>(IPayloadHandler<T> clientSide, IPayloadHandler<T> serverSide) implements IPayloadHandler<T> {
    @Override
    public void handle(T payload, IPayloadContext context) {
        if (context.flow() == net.minecraft.network.protocol.PacketFlow.CLIENTBOUND) {
            clientSide.handle(payload, context);
        } else {
            serverSide.handle(payload, context);
        }
    }
}
