// Stand-in for Minecraft's Parrot: dances while a jukebox plays nearby.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Parrot extends TamableAnimal {
    private boolean partyParrot;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    public boolean isPartyParrot() { return partyParrot; }
    /**
     * The jukebox position is ignored; only the flag is kept.
     */
    public void setRecordPlayingNearby(net.minecraft.core.BlockPos pos, boolean playing) { partyParrot = playing; }
}
