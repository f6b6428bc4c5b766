package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.battery.CarriedLantern;
import io.github.priteto.createlanterns.calling.Ledger;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.ring.LightMarks;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** data attachments. */
public final class GLAttachments {

    /**
     * every attachment here gets an id in the createlanterns namespace. saved attachment data is
     * stored under that id, so renaming one loses whatever earlier saves hold for it.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "createlanterns");

    /** the ring state. saved only when it has data, kept through death and synced. */
    public static final Supplier<AttachmentType<RingState>> RING = ATTACHMENTS.register("ring",
        () -> AttachmentType.builder(RingState::new).serialize(RingState.CODEC, RingState::hasDataToSave)
            .copyOnDeath().sync(new RingState.SyncHandler()).build());

    /** the holder's lantern profile. saved and kept through death. */
    public static final Supplier<AttachmentType<LanternProfile>> PROFILE = ATTACHMENTS.register("profile",
        () -> AttachmentType.builder(() -> new LanternProfile()).serialize(LanternProfile.CODEC)
            .copyOnDeath().build());

    /** the holder's ledger. saved and kept through death. */
    public static final Supplier<AttachmentType<Ledger>> LEDGER = ATTACHMENTS.register("ledger",
        () -> AttachmentType.builder(() -> new Ledger()).serialize(Ledger.CODEC)
            .copyOnDeath().build());

    /** light marks; not persisted, synced to the client so they can be read locally. */
    public static final Supplier<AttachmentType<LightMarks.Marks>> MARKS = ATTACHMENTS.register("marks",
        () -> AttachmentType.builder(() -> new LightMarks.Marks()).sync(new LightMarks.SyncHandler()).build());

    /** the lantern the holder is carrying. starts empty, saved only when worth saving, and synced. */
    public static final Supplier<AttachmentType<CarriedLantern.Carry>> CARRIED_LANTERN = ATTACHMENTS.register("carried_lantern",
        () -> AttachmentType.builder(() -> new CarriedLantern.Carry(ItemStack.EMPTY))
            .serialize(CarriedLantern.Carry.CODEC, CarriedLantern.Carry::worthSaving)
            .sync(CarriedLantern.Carry.STREAM_CODEC).build());

    /**
     * static holders only; never instantiated.
     */
    private GLAttachments() {}

    /**
     * call once on the mod event bus while the mod is constructed. the fields only resolve after
     * the registry event has run, so calling get() on them before that throws.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }
}
