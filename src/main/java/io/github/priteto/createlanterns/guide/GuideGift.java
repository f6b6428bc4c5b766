package io.github.priteto.createlanterns.guide;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Hands the guide to a real player once, the first time they log in.
 *
 * <p>Skipped for {@link FakePlayer}s, when the {@link GLConfig#SERVER server} config turns
 * it off, and on a {@link GameTestServer}.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class GuideGift {
    static final String GIVEN = "createlanterns:guide_given";

    private GuideGift() {
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Fake players are skipped, so machines acting as players never use up or receive the
        // gift.
        if (!(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer)
            return;
        if (!GLConfig.SERVER.giveGuide())
            return;
        if (player.getServer() instanceof GameTestServer)
            return;
        give(player);
    }

    /** @return whether the guide was handed over */
    public static boolean give(ServerPlayer player) {
        // No guide item means no gift, and the flag stays unset, so a later login can still hand
        // it over.
        if (GLItems.BOOK_OF_OA == null)
            return false;

        CompoundTag kept = player.getPersistentData()
            .getCompound("PlayerPersisted");
        if (kept.getBoolean(GIVEN))
            return false;

        // Marked as given and persisted before the book is handed over.
        kept.putBoolean(GIVEN, true);
        // When the key is missing, getCompound returns a detached new tag, so it must be put back
        // for the flag to be stored.
        player.getPersistentData()
            .put("PlayerPersisted", kept);
        ItemStack book = new ItemStack((ItemLike) GLItems.BOOK_OF_OA.get());
        // With a full inventory the book is dropped instead, and this still counts as given.
        if (!player.getInventory()
            .add(book))
            player.drop(book, false);

        // True once the flag is set, whether the book went to the inventory or was dropped.
        return true;
    }
}
