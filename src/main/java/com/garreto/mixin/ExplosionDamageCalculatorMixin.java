package com.garreto.mixin;

import com.garreto.compat.CbcExplosionResistance;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Block resistance for CBC blasts.
 *
 * <p>Returns {@link CbcExplosionResistance#compute} in place of the vanilla
 * resistance wherever it answers; a null answer (not a CBC explosion) lets
 * vanilla go on.
 */
@Mixin(ExplosionDamageCalculator.class)
public class ExplosionDamageCalculatorMixin {

    @Inject(method = "getBlockExplosionResistance", at = @At("HEAD"), cancellable = true)
    private void garreto$cbcResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state,
                                       FluidState fluid, CallbackInfoReturnable<Optional<Float>> cir) {
        Optional<Float> resistance = CbcExplosionResistance.compute(explosion, level, pos, state, fluid);
        if (resistance != null) cir.setReturnValue(resistance);
    }
}
