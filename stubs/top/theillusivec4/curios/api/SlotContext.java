// Stand-in for Curios' slot context: which slot (type id and index) of which entity, cosmetic or not.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
