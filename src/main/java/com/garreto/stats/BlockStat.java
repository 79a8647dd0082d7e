package com.garreto.stats;

/**
 * Per-block data point.
 *
 * <p>{@code cbcToughness} and {@code cbcHardness} are nullable and are only
 * written to the report when present.
 */
public record BlockStat(
        String blockId,
        String modid,
        float vanillaDestroyTime,
        float vanillaExplosionResistance,
        Double cbcToughness,
        Double cbcHardness,
        String cbcSource          // "cbc_direct" | "cbc_tag" | "vanilla_fallback" | "cbc_unknown"
) {
    /**
     * The summary has no bucket for SRC_UNKNOWN, so those blocks count only toward a mod's total.
     */
    public static final String SRC_NONE   = "vanilla_fallback";
    public static final String SRC_DIRECT = "cbc_direct";
    public static final String SRC_TAG    = "cbc_tag";
    public static final String SRC_UNKNOWN = "cbc_unknown";
}
