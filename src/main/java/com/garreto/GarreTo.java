package com.garreto;

import com.garreto.config.Config;
import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Optional add-on for Create Big Cannons that rebalances HE / impact
 * / demolition explosion block destruction. Independent of CBC: if CBC isn't
 * present, {@link com.garreto.compat.CbcExplosionResistance} returns null
 * and the mixin falls back to vanilla.
 */
@Mod(GarreTo.MODID)
public class GarreTo {

    public static final String MODID = "garreto";
    public static final Logger LOGGER = LogUtils.getLogger();

    public GarreTo() {
        // Config's getters such as Config.exponent() read values from this spec, so it must be
        // registered here, while the mod is constructed, before any explosion needs them.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        LOGGER.info("CBC Explode Resistances: loaded");
    }
}
