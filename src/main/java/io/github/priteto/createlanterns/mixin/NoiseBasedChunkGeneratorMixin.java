/*
 * Cancels a chunk's cave-carving step before any carver runs, when ClearLakeFeature says the level
 * keeps clear and the chunk is touched by a structure. Such chunks keep their terrain uncarved.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.planet.ClearLakeFeature;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * No caves are carved in chunks touched by a structure, in levels that keep
 * them clear.
 */
@Mixin(NoiseBasedChunkGenerator.class)
abstract class NoiseBasedChunkGeneratorMixin {

    /**
     * Injected at HEAD so that cancelling skips every carver of the given step. The check runs
     * once per call of applyCarvers.
     */
    @Inject(method = "applyCarvers", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noCavesUnderLandmarks(
        WorldGenRegion level,
        long seed,
        RandomState random,
        BiomeManager biomes,
        StructureManager structures,
        ChunkAccess chunk,
        GenerationStep.Carving step,
        CallbackInfo ci
    ) {
        // The level test comes first, so chunks in other levels skip the structure check.
        if (ClearLakeFeature.keepsClear(level) && ClearLakeFeature.touchedByStructure(chunk)) {
            ci.cancel();
        }
    }
}
