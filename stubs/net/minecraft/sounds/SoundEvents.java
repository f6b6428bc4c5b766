// Stand-in for Minecraft's SoundEvents: the vanilla sound events the project names, registered under minecraft ids.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ALLAY_AMBIENT_WITH_ITEM = register("allay.ambient.with.item");
    public static final SoundEvent ALLAY_ITEM_GIVEN = register("allay.item.given");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("amethyst.block.break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst.block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst.block.resonate");
    public static final SoundEvent ANVIL_LAND = register("anvil.land");
    public static final SoundEvent ANVIL_USE = register("anvil.use");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon.power.select");
    public static final SoundEvent BLAZE_SHOOT = register("blaze.shoot");
    public static final SoundEvent BONE_MEAL_USE = register("bone.meal.use");
    public static final SoundEvent BOOK_PAGE_TURN = register("book.page.turn");
    public static final SoundEvent BREEZE_WHIRL = register("breeze.whirl");
    public static final SoundEvent BUBBLE_COLUMN_BUBBLE_POP = register("bubble.column.bubble.pop");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_AMBIENT = register("bubble.column.upwards.ambient");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_INSIDE = register("bubble.column.upwards.inside");
    public static final SoundEvent BUCKET_EMPTY = register("bucket.empty");
    public static final SoundEvent BUCKET_EMPTY_LAVA = register("bucket.empty.lava");
    public static final SoundEvent BUCKET_FILL = register("bucket.fill");
    public static final SoundEvent BUCKET_FILL_LAVA = register("bucket.fill.lava");
    public static final SoundEvent CHAIN_BREAK = register("chain.break");
    public static final SoundEvent CHAIN_PLACE = register("chain.place");
    public static final SoundEvent EMPTY = register("empty");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman.teleport");
    public static final SoundEvent EVOKER_FANGS_ATTACK = register("evoker.fangs.attack");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience.orb.pickup");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge.use");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("firework.rocket.blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("firework.rocket.large.blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework.rocket.launch");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = register("firework.rocket.twinkle");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire.extinguish");
    public static final SoundEvent GLASS_BREAK = register("glass.break");
    public static final SoundEvent GLASS_PLACE = register("glass.place");
    public static final SoundEvent ILLUSIONER_CAST_SPELL = register("illusioner.cast.spell");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = register("illusioner.mirror.move");
    public static final SoundEvent ILLUSIONER_PREPARE_BLINDNESS = register("illusioner.prepare.blindness");
    public static final SoundEvent ITEM_BREAK = register("item.break");
    public static final SoundEvent ITEM_FRAME_ADD_ITEM = register("item.frame.add.item");
    public static final SoundEvent ITEM_PICKUP = register("item.pickup");
    public static final SoundEvent LAVA_EXTINGUISH = register("lava.extinguish");
    public static final SoundEvent LAVA_POP = register("lava.pop");
    public static final SoundEvent MACE_SMASH_AIR = register("mace.smash.air");
    public static final SoundEvent MACE_SMASH_GROUND = register("mace.smash.ground");
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = register("mace.smash.ground.heavy");
    public static final SoundEvent METAL_BREAK = register("metal.break");
    public static final SoundEvent METAL_PLACE = register("metal.place");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player.attack.sweep");
    public static final SoundEvent PLAYER_BURP = register("player.burp");
    public static final SoundEvent PLAYER_HURT = register("player.hurt");
    public static final SoundEvent PLAYER_LEVELUP = register("player.levelup");
    public static final SoundEvent POINTED_DRIPSTONE_LAND = register("pointed.dripstone.land");
    public static final SoundEvent RAVAGER_ROAR = register("ravager.roar");
    public static final SoundEvent SCULK_CATALYST_BLOOM = register("sculk.catalyst.bloom");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk.shrieker.shriek");
    public static final SoundEvent SHIELD_BLOCK = register("shield.block");
    public static final SoundEvent STONE_BREAK = register("stone.break");
    public static final SoundEvent STONE_FALL = register("stone.fall");
    public static final SoundEvent STONE_HIT = register("stone.hit");
    public static final SoundEvent STONE_PLACE = register("stone.place");
    public static final SoundEvent STONE_STEP = register("stone.step");
    public static final SoundEvent TOTEM_USE = register("totem.use");
    public static final SoundEvent TRIAL_SPAWNER_OMINOUS_ACTIVATE = register("trial.spawner.ominous.activate");
    public static final SoundEvent UI_BUTTON_CLICK = register("ui.button.click");
    public static final SoundEvent VILLAGER_CELEBRATE = register("villager.celebrate");
    public static final SoundEvent VILLAGER_TRADE = register("villager.trade");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden.heartbeat");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("warden.sonic.boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("warden.sonic.charge");
    public static final SoundEvent WITHER_SPAWN = register("wither.spawn");
    public static final SoundEvent WOOD_BREAK = register("wood.break");
    public static final SoundEvent WOOD_FALL = register("wood.fall");
    public static final SoundEvent WOOD_HIT = register("wood.hit");
    public static final SoundEvent WOOD_PLACE = register("wood.place");
    public static final SoundEvent WOOD_STEP = register("wood.step");
    public static final SoundEvent ZOMBIE_AMBIENT = register("zombie.ambient");
    public static final Holder.Reference<SoundEvent> AMBIENT_SOUL_SAND_VALLEY_MOOD = registerForHolder("ambient.soul.sand.valley.mood");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_GOLD = registerForHolder("armor.equip.gold");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("generic.explode");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = registerForHolder("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = registerForHolder("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_FLUTE = registerForHolder("block.note_block.flute");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = registerForHolder("block.note_block.pling");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = registerForHolder("soul.escape");
    public static final Holder.Reference<SoundEvent> TRIDENT_THROW = registerForHolder("trident.throw");
    public static final Holder.Reference<SoundEvent> WIND_CHARGE_BURST = registerForHolder("wind.charge.burst");

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        // Ids here are the field name lower-cased with dots, such as minecraft:anvil.land for
        // ANVIL_LAND, while the vanilla id is minecraft:block.anvil.land, so lookups by vanilla
        // ids miss these events.
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, loc, SoundEvent.createVariableRangeEvent(loc));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        // Same scheme: GENERIC_EXPLODE gets minecraft:generic.explode, not the vanilla
        // minecraft:entity.generic.explode; only the four note block ids match vanilla.
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, loc, SoundEvent.createVariableRangeEvent(loc));
    }
}
