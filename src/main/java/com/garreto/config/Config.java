/*
 * Builds the Forge common config spec for CBC blast tuning: four bounded double values inside one
 * "cbc_explosion" section, plus typed getters. The static block must finish before SPEC is
 * registered, and each value object belongs to this spec. The getters call get() on every use with
 * no caching in this class, and narrow three of the values to float to match the float resistance
 * math in CbcExplosionResistance.
 */
package com.garreto.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class Config {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.DoubleValue EXPONENT;
    public static final ForgeConfigSpec.DoubleValue ORIGIN_CAP;
    public static final ForgeConfigSpec.DoubleValue MIN_FLOOR;
    public static final ForgeConfigSpec.DoubleValue AIR_LOSS_MULT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // The push here and the pop before build put every key under cbc_explosion, for example
        // cbc_explosion.exponent; build must come after the pop.
        b.comment(
                "CBC Explode Resistances - tuning for HE/impact/demolition blast falloff.",
                "Vanilla TNT/creepers are NOT affected by these knobs.").push("cbc_explosion");

        EXPONENT = b.comment(
                        "Power transform applied to raw explosion_resistance: r' = pow(r, exponent).",
                        "0.5 (sqrt) compresses obsidian (1200 -> 34.6) so HE walls hold while stone (6 -> 2.45) is penetrable.",
                        "Lower = softer overall; 1.0 = vanilla scaling; >1 = harsher.")
                .defineInRange("exponent", 0.5, 0.05, 2.0);

        ORIGIN_CAP = b.comment(
                        "Cap (in transformed space) applied to the block at the explosion origin.",
                        "Without it, an HE detonating inside obsidian wastes its whole power on the impact block.")
                .defineInRange("origin_cap", 2.0, 0.0, 100.0);

        MIN_FLOOR = b.comment(
                        "Lower bound (in transformed space) so ultra-soft blocks don't trivialise the radius.")
                .defineInRange("min_floor", 0.3, 0.0, 10.0);

        AIR_LOSS_MULT = b.comment(
                        "Multiplier on the per-step air decrement (vanilla 0.22500001).",
                        "Higher = blast loses power faster as it travels through empty space, tightening the radius.",
                        "1.0 = vanilla; 2.5 roughly halves the effective free-air range.")
                .defineInRange("air_loss_multiplier", 2.5, 0.1, 20.0);

        b.pop();
        SPEC = b.build();
    }

    private Config() {}

    /**
     * Kept as a double because it goes straight into Math.pow.
     */
    public static double exponent() { return EXPONENT.get(); }
    /**
     * Narrowed to float because it is compared against and assigned to the float resistance in
     * compute.
     */
    public static float originCap() { return ORIGIN_CAP.get().floatValue(); }
    public static float minFloor() { return MIN_FLOOR.get().floatValue(); }
    public static float airLossMult() { return AIR_LOSS_MULT.get().floatValue(); }
}
