// Stand-in for FML's FMLClientSetupEvent: the mod-bus setup event on a client.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
