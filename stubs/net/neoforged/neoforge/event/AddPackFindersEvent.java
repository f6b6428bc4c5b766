// Stand-in for NeoForge's AddPackFindersEvent: fired on the mod bus per pack type; listeners add pack sources.
package net.neoforged.neoforge.event;

import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.accept(source);
    }

    public PackType getPackType() {
        return packType;
    }
}
