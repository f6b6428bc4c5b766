package io.github.priteto.createlanterns.guide;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Book of Oa: reading it opens the guide on the client.
 */
public class GuideBook extends Item {

    /** Opens the guide screen, set by the client; null where nothing is shown. */
    @Nullable
    public static Runnable CLIENT;

    public GuideBook(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen is the client's; the server only agrees that the book was read.
        Runnable open = CLIENT;
        if (level.isClientSide && open != null) open.run();
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
