package com.garreto.mixin;

import com.garreto.compat.CbcExplosionResistance;
import com.garreto.config.Config;

import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Blast-wave force loss.
 *
 * <p>Multiplies the {@code 0.22500001} constant used in
 * {@link Explosion#explode()} by {@code Config.airLossMult()}, but only for
 * explosions recognised as CBC explosions; all other explosions keep the
 * original constant.
 */
@Mixin(Explosion.class)
public class ExplosionMixin {

    /**
     * Changes the 0.22500001 constant only where explode() uses that exact float value.
     */
    @ModifyConstant(method = "explode",
                    constant = @Constant(floatValue = 0.22500001F))
    private float garreto$boostAirLoss(float original) {
        // The cast through Object is needed because this class is not an Explosion when compiled.
        @SuppressWarnings("ConstantConditions")
        Explosion self = (Explosion)(Object)this;
        // Non-CBC explosions get the constant back unchanged.
        if (!CbcExplosionResistance.isCbcExplosion(self)) return original;
        // For example, a multiplier of 2 turns 0.22500001 into about 0.45.
        return original * Config.airLossMult();
    }
}
