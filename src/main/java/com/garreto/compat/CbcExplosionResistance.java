/*
 * Computes the blast resistance of a block for explosions that are instances of the CBC class
 * named by CUSTOM_EXPLOSION, and returns null for any other explosion so the caller keeps vanilla
 * behaviour. The class is looked up by name once, on first use, and a failed lookup leaves it
 * null. For a CBC explosion, compute takes CBC's toughness only for blocks in CBC's direct map;
 * otherwise it takes the larger of the block and fluid resistances. It then applies Config's
 * exponent, origin cap and floor, in that order.
 */
package com.garreto.compat;

import com.garreto.GarreTo;
import com.garreto.config.Config;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * The override decision answering "how resistant is this block to an
 * HE/impact blast?" for CBC explosions.
 */
public final class CbcExplosionResistance {

    private static final String CUSTOM_EXPLOSION =
            "rbasamoyai.createbigcannons.remix.CustomExplosion";

    /**
     * The first check of this volatile flag runs without the lock, and the second runs under it;
     * customExplosionClass is written before the volatile write of true, so any thread that sees
     * true also sees the class.
     */
    private static volatile boolean checked;
    private static Class<?> customExplosionClass;

    private CbcExplosionResistance() {}

    private static void initOnce() {
        if (checked) return;
        synchronized (CbcExplosionResistance.class) {
            if (checked) return;
            try {
                customExplosionClass = Class.forName(CUSTOM_EXPLOSION);
                GarreTo.LOGGER.info("CBC explosion-resistance mixin: bound to {}", CUSTOM_EXPLOSION);
            } catch (Throwable ignored) {
                GarreTo.LOGGER.info("CBC not present; explosion-resistance mixin will pass through to vanilla");
            }
            // Set even when the lookup threw, so it is never retried and isCbcExplosion stays
            // false for the rest of the run.
            checked = true;
        }
    }

    public static boolean isCbcExplosion(Explosion explosion) {
        initOnce();
        return customExplosionClass != null && customExplosionClass.isInstance(explosion);
    }

    /**
     * Returns the effective resistance for {@code state}, or {@code null} only
     * when the explosion isn't a CBC one (→ vanilla behaviour: the mixin must
     * not touch it). For CBC explosions an empty block (air, no fluid) returns
     * an empty Optional.
     */
    public static Optional<Float> compute(Explosion e, BlockGetter level, BlockPos pos,
                                          BlockState state, FluidState fluid) {
        if (!isCbcExplosion(e)) return null;
        if (state.m_60795_() && fluid.m_76178_()) return Optional.empty();

        Double override = null;
        if (CbcReflection.ensureInit()) {
            CbcReflection.CbcValues v = level instanceof Level lvl
                    ? CbcReflection.readLive(lvl, state, pos)
                    : CbcReflection.read(state.m_60734_());
            // Tag-derived and fallback sources are ignored here, and a null toughness leaves
            // override null, so those blocks use the vanilla resistances.
            if (v != null && "cbc_direct".equals(v.source())) {
                override = v.toughness();
            }
        }
        double raw = override != null
                ? Math.max(0.0, override.doubleValue())
                : Math.max(state.m_60734_().m_7325_(), fluid.m_76190_());

        // With exponent 0.5, a raw value of 9 becomes 3 and 0.5 becomes about 0.707.
        float base = (float) Math.pow(raw, Config.exponent());
        Vec3 c = e.getPosition();
        BlockPos origin = BlockPos.m_274561_(c.f_82479_, c.f_82480_, c.f_82481_);
        float originCap = Config.originCap();
        // Only the block holding the explosion centre is capped: at the default cap, a raw 1200
        // (about 34.6 after the transform) drops to 2.0.
        if (pos.equals(origin) && base > originCap) base = originCap;

        float minFloor = Config.minFloor();
        // The floor runs after the cap, so with origin_cap 0 and min_floor 0.3 the origin block
        // still gets 0.3.
        if (base < minFloor) base = minFloor;

        return Optional.of(base);
    }
}
