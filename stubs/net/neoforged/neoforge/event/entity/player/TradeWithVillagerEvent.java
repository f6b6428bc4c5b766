// Stand-in for NeoForge's TradeWithVillagerEvent: a player completed a trade.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final MerchantOffer offer;
    private final AbstractVillager abstractVillager;

    public TradeWithVillagerEvent(Player player, MerchantOffer offer, AbstractVillager abstractVillager) {
        super(player);
        this.offer = offer;
        this.abstractVillager = abstractVillager;
    }

    public MerchantOffer getMerchantOffer() {
        return offer;
    }

    public AbstractVillager getAbstractVillager() {
        return abstractVillager;
    }
}
