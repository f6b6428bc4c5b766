package io.github.priteto.createlanterns.mixin.client;

import com.simibubi.create.content.kinetics.fan.AirFlowParticleData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the block position stored in Create's fan particle data. */
@Mixin(AirFlowParticleData.class)
public interface AirFlowParticleDataAccessor {
  /**
   * There are three separate ints rather than a BlockPos, so callers must put the position
   * together themselves.
   */
  @Accessor("posX")
  int createlanterns$posX();

  @Accessor("posY")
  int createlanterns$posY();

  @Accessor("posZ")
  int createlanterns$posZ();
}
