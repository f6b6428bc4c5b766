// Stand-in for Curios' curio slot: a menu slot over a dynamic stack handler, with its slot type id and cosmetic flag.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.items.SlotItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioSlot extends SlotItemHandler {
    private final Player player;
    private final String identifier;
    private final boolean isCosmetic;

    public CurioSlot(Player player, IDynamicStackHandler handler, int index, String identifier, int xPosition, int yPosition, boolean isCosmetic) {
        super(handler, index, xPosition, yPosition);
        this.player = player;
        this.identifier = identifier;
        this.isCosmetic = isCosmetic;
    }

    public Player getPlayer() {
        return player;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isCosmetic() {
        return isCosmetic;
    }
}
