// Stand-in for Curios' API: keeps registered curio items and the curios inventories attached to entities.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import org.jetbrains.annotations.Nullable;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final Map<Item, ICurioItem> CURIOS = new LinkedHashMap<>();
    /**
     * Entities get an inventory only through attachCuriosInventory, while Curios attaches one
     * itself as an entity capability.
     */
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private CuriosApi() {
    }

    public static void registerCurio(Item item, ICurioItem curio) {
        CURIOS.put(item, curio);
    }

    public static Optional<ICurioItem> getCurio(Item item) {
        return Optional.ofNullable(CURIOS.get(item));
    }

    /** The entity's curios inventory, when one was attached. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(@Nullable LivingEntity entity) {
        return entity == null ? Optional.empty() : Optional.ofNullable(INVENTORIES.get(entity));
    }

    public static void attachCuriosInventory(LivingEntity entity, ICuriosItemHandler inventory) {
        INVENTORIES.put(entity, inventory);
    }
}
