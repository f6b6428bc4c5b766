package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;

import io.github.priteto.createlanterns.construct.HardLightFuel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets hard light drive a water wheel through its flow score. */
@Mixin(WaterWheelBlockEntity.class)
abstract class WaterWheelBlockEntityMixin {

  /**
   * argsOnly rewrites the score argument before the body reads it, so the original update works
   * with whatever HardLightFuel.flow returns.
   */
  @ModifyVariable(method = "setFlowScoreAndUpdate", at = @At("HEAD"), argsOnly = true)
  private int createlanterns$turnedByTheRing(int score) {
    // The cast goes through Object because the mixin class is not a WaterWheelBlockEntity at
    // compile time. At runtime this is the wheel.
    WaterWheelBlockEntity wheel = (WaterWheelBlockEntity) (Object) this;
    return HardLightFuel.flow(wheel, score);
  }

  /** Keeps the wheel turning after its flow score was updated. */
  @Inject(method = "setFlowScoreAndUpdate", at = @At("RETURN"))
  private void createlanterns$setTurning(int score, CallbackInfo ci) {
    // Runs at RETURN, after the original update has used the modified score.
    HardLightFuel.keepTurning((WaterWheelBlockEntity) (Object) this);
  }
}
