/*
 * An item that is held to use like food and, when use finishes, hands its spectrum to
 * EmotionDust.take on the server, then spends one from the stack. The animation, use length and
 * tooltip wording all come from EmotionDust, so they follow the server config at the time each is
 * asked for. The tooltip names the liquid light the dust is made from, how long it lasts and how
 * much it multiplies.
 */
package io.github.priteto.createlanterns.dust;

import io.github.priteto.createlanterns.registry.GLFluids;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Dust of one light, eaten or snorted as the config says, which heightens the
 * taker's feeling of that light for a while.
 */
public class DustItem extends Item {

	/**
	 * Resolved only through get() at each use, so the spectrum need not be registered when the
	 * item is built.
	 */
	private final DeferredHolder<Spectrum, Spectrum> light;

	public DustItem(DeferredHolder<Spectrum, Spectrum> light, Properties properties) {
		super(properties);
		this.light = light;
	}

	/** The spectrum's id path. */
	public String lightName() {
		return light.getId().getPath();
	}

	public Spectrum light() {
		return light.get();
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		// Starts a held use; finishUsingItem runs once the player has held it for getUseDuration
		// ticks.
		return ItemUtils.startUsingInstantly(level, player, hand);
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		// Read from config on every call, so the animation follows a change in the snort setting.
		return EmotionDust.snorted() ? UseAnim.TOOT_HORN : UseAnim.EAT;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return EmotionDust.USE_TICKS;
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		// The effect, advancement trigger and stat only run on the server; the stack is spent on
		// both sides so the client's copy agrees.
		if (!level.isClientSide) {
			EmotionDust.take(entity, light.get());

			if (entity instanceof ServerPlayer sp) {
				CriteriaTriggers.CONSUME_ITEM.trigger(sp, stack);
				sp.awardStat(Stats.ITEM_USED.get(this));
			}
		}

		stack.consume(1, entity);
		return stack;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		Spectrum spectrum = light.get();

		GLFluids.Liquid liquid = GLFluids.liquidLight(spectrum);
		// The line about what the dust is made from is left out when this liquid has no bucket.
		if (liquid.bucket() != null)
			tooltip.add(Component.translatable("item.createlanterns.dust.made", ((BucketItem) liquid.bucket().get()).getDescription())
					.withStyle(ChatFormatting.GRAY));

		// Whole seconds from ticks: 120 seconds gives "minutes" with 2, 60 gives "minute" with 1,
		// and 90 (90 % 60 = 30) stays "seconds" with 90.
		int seconds = EmotionDust.ticks() / 20;
		Component duration = seconds % 60 == 0
				? Component.translatable("item.createlanterns.dust." + (seconds == 60 ? "minute" : "minutes"), seconds / 60)
				: Component.translatable("item.createlanterns.dust.seconds", seconds);
		tooltip.add(Component.translatable("item.createlanterns.dust.heightens", spectrum.colour(), duration)
				.withStyle(ChatFormatting.GRAY));

		// A multiplier of 2 reads "twice"; 3.0 is shown as "3" and 1.5 as "1.5".
		float times = EmotionDust.times();
		Component doubled = times == 2 ? Component.translatable("item.createlanterns.dust.twice")
				: Component.translatable("item.createlanterns.dust.times",
						times == Math.round(times) ? String.valueOf(Math.round(times)) : String.valueOf(times));
		tooltip.add(Component.translatable("item.createlanterns.dust.counts", doubled, spectrum.emotion())
				.withStyle(ChatFormatting.GRAY));
	}
}
