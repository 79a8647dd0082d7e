package com.garreto.compat;

import com.garreto.GarreTo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

/**
 * Optional, runtime-discovered bridge to CBC's block armour properties.
 *
 * This mod has no compile-time dependency on Create Big Cannons. Rather than
 * referencing CBC types directly, we probe for them reflectively, once, and
 * cache the result. If CBC is absent or its internals differ, lookups here
 * return an "unknown" or "vanilla fallback" result instead of failing.
 */
public final class CbcReflection {

    public static final String CBC_MODID = "createbigcannons";

    private static final String HANDLER =
            "rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler";

    /**
     * One attempt only. After a failed or CBC-absent init, every later call returns false until
     * restart.
     */
    private static volatile boolean initialized = false;
    /**
     * Not volatile: usable is read and written only inside the synchronized ensureInit.
     */
    private static boolean usable = false;

    private static Method getPropertiesByState;   // getProperties(BlockState) -> provider|null
    private static Method hardnessMethod;         // hardness(Level,BlockState,BlockPos,boolean)
    private static Method toughnessMethod;        // toughness(...)
    private static Map<Block, ?> blockMap;        // direct per-block properties (may be null)
    private static Map<Block, ?> tagMap;          // tag-derived properties (may be null)

    private static volatile boolean reloadInitTried = false;
    private static volatile boolean reloadUsable = false;
    private static Object reloadListener;
    private static Method reloadPrepare;
    private static Method reloadApply;
    private static Method handlerLoadTags;
    private static Method handlerSyncToAll;

    private CbcReflection() {}

    public static boolean isCbcLoaded() {
        return ModList.get() != null && ModList.get().isLoaded(CBC_MODID);
    }

    /** True if the reflective bridge is ready to read block armour values. */
    public static synchronized boolean ensureInit() {
        if (initialized) {
            return usable;
        }
        // Set before probing, so even a throwing init is never retried.
        initialized = true;
        if (!isCbcLoaded()) {
            return false;
        }
        try {
            Class<?> handler = Class.forName(HANDLER);
            getPropertiesByState = handler.getMethod("getProperties", BlockState.class);

            Class<?> provider = Class.forName("rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider");
            hardnessMethod = provider.getMethod("hardness", Level.class, BlockState.class, BlockPos.class, boolean.class);
            toughnessMethod = provider.getMethod("toughness", Level.class, BlockState.class, BlockPos.class, boolean.class);

            // Either map may be null if its field is missing or isn't a Map. classify then treats
            // it as empty, and the log prints "?".
            blockMap = readStaticMap(handler, "BLOCK_MAP");
            tagMap = readStaticMap(handler, "TAG_MAP");

            usable = true;
            GarreTo.LOGGER.info("CBC reflection bridge ready ({} direct, {} tag-derived entries)",
                    blockMap == null ? "?" : blockMap.size(), tagMap == null ? "?" : tagMap.size());
        } catch (Throwable t) {
            usable = false;
            GarreTo.LOGGER.warn("CBC is loaded but block-armor reflection failed; reports will list cbc_unknown. Cause: {}",
                    t.toString());
        }
        return usable;
    }

    private static Map<Block, ?> readStaticMap(Class<?> handler, String name) {
        try {
            Field f = handler.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(null);
            // The unchecked cast never checks key types. Lookups only call containsKey, so a
            // different key type just yields no match.
            return v instanceof Map<?, ?> m ? castMap(m) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Block, ?> castMap(Map<?, ?> m) {
        return (Map<Block, ?>) m;
    }

    /** Raw per-block values plus where they came from. Hardness/toughness are nullable. */
    public record CbcValues(Double hardness, Double toughness, String source) {
        /**
         * unknown means the bridge could not answer, and none means CBC has no provider for the
         * state. compute ignores both, because only cbc_direct overrides.
         */
        public static CbcValues unknown() {
            return new CbcValues(null, null, "cbc_unknown");
        }

        public static CbcValues none() {
            return new CbcValues(null, null, "vanilla_fallback");
        }
    }

    /**
     * Reads CBC's armour hardness/toughness for the given block's default state,
     * without any world context (null Level, origin position). Prefer
     * {@link #readLive} when a level and position are available.
     */
    public static CbcValues read(Block block) {
        if (!ensureInit()) {
            return CbcValues.unknown();
        }
        BlockState state = block.m_49966_();
        try {
            // getProperties is invoked with a null receiver, so it must be static. Otherwise the
            // call throws and the result is unknown.
            Object provider = getPropertiesByState.invoke(null, state);
            if (provider == null) {
                return CbcValues.none();
            }
            // If a provider uses the null Level and throws, invokeDouble turns that into null for
            // this value alone. The record is still returned with its classification.
            Double h = invokeDouble(hardnessMethod, provider, null, state, BlockPos.f_121853_, false);
            Double t = invokeDouble(toughnessMethod, provider, null, state, BlockPos.f_121853_, false);
            // The source comes from map membership, so a block can have a provider and still be
            // classed vanilla_fallback.
            String source = classify(block);
            return new CbcValues(h, t, source);
        } catch (Throwable ignored) {
            return CbcValues.unknown();
        }
    }

    /**
     * Reads CBC's armour values in a live {@code level}+{@code pos} context,
     * passing {@code true} as the provider's boolean argument.
     */
    public static CbcValues readLive(Level level, BlockState state, BlockPos pos) {
        if (!ensureInit()) {
            return CbcValues.unknown();
        }
        try {
            Object provider = getPropertiesByState.invoke(null, state);
            if (provider == null) {
                return CbcValues.none();
            }
            Double h = invokeDouble(hardnessMethod, provider, level, state, pos, true);
            Double t = invokeDouble(toughnessMethod, provider, level, state, pos, true);
            // Classified by the state's block, so every state of a block shares one source even
            // when its values differ per state.
            String source = classify(state.m_60734_());
            return new CbcValues(h, t, source);
        } catch (Throwable ignored) {
            return CbcValues.unknown();
        }
    }

    private static Double invokeDouble(Method m, Object target, Object... args) {
        try {
            Object r = m.invoke(target, args);
            // Any non-Number result, including null, becomes null, as does any exception thrown by
            // the call.
            return r instanceof Number n ? n.doubleValue() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Classifies a block by membership in CBC's direct and tag-derived maps
     * rather than by whether a provider exists.
     */
    private static String classify(Block block) {
        // The direct map is checked first, so a block present in both maps counts as cbc_direct.
        if (blockMap != null && blockMap.containsKey(block)) {
            return "cbc_direct";
        }
        if (tagMap != null && tagMap.containsKey(block)) {
            return "cbc_tag";
        }
        return "vanilla_fallback";
    }

    // ---------------------------------------------------------------
    // Targeted CBC-only block-armor reload. Instead of MC's full
    // resource reload, we call CBC's own block-armor listener
    // pipeline directly, re-deriving only CBC's armor maps.
    // ---------------------------------------------------------------

    /**
     * Lazily resolves the CBC reload-listener entry points once, separately
     * from {@link #ensureInit()}, so a failure here never breaks the read
     * path; it only decides whether the lightweight reload is available.
     */
    private static synchronized boolean ensureReloadInit() {
        // Also one attempt per run. After a failure, every targeted reload request falls back to a
        // full reload until restart.
        if (reloadInitTried) {
            return reloadUsable;
        }
        reloadInitTried = true;
        // Both methods lock the same class monitor, and Java monitors are reentrant, so calling
        // ensureInit here cannot deadlock.
        if (!ensureInit()) return false;     // CBC absent or read-path init failed
        try {
            Class<?> handler = Class.forName(HANDLER);
            Class<?> listenerCls = Class.forName(
                    "rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler$BlockReloadListener");
            // getField finds only a public field, so INSTANCE must be public and static.
            Field instanceField = listenerCls.getField("INSTANCE");
            reloadListener = instanceField.get(null);

            // prepare is declared on SimpleJsonResourceReloadListener and not public.
            reloadPrepare = SimpleJsonResourceReloadListener.class.getDeclaredMethod(
                    "prepare", ResourceManager.class, ProfilerFiller.class);
            reloadPrepare.setAccessible(true);

            // apply is overridden by BlockReloadListener and not public.
            reloadApply = listenerCls.getDeclaredMethod("apply",
                    Map.class, ResourceManager.class, ProfilerFiller.class);
            reloadApply.setAccessible(true);

            handlerLoadTags = handler.getMethod("loadTags");
            handlerSyncToAll = handler.getMethod("syncToAll", MinecraftServer.class);

            reloadUsable = true;
            GarreTo.LOGGER.info("CBC targeted-reload bridge ready");
        } catch (Throwable t) {
            reloadUsable = false;
            GarreTo.LOGGER.warn("CBC targeted-reload bridge unavailable; will fall back to full /reload. Cause: {}", t.toString());
        }
        return reloadUsable;
    }

    /**
     * Re-derives CBC's per-block armor maps by running CBC's block-armor
     * reload pipeline: prepare the armor JSONs, apply them, reload tags,
     * then sync to all clients.
     *
     * @return {@code true} on success, {@code false} if the bridge wasn't
     *         available or any step threw.
     */
    public static boolean invokeBlockArmorReload(MinecraftServer server) {
        if (!ensureReloadInit()) return false;
        try {
            ResourceManager rm = server.m_177941_();
            // A single shared profiler instance serves as the profiler argument for both prepare
            // and apply.
            InactiveProfiler profiler = InactiveProfiler.f_18554_;
            // Order matters. apply consumes what prepare returns, and syncToAll runs last so
            // clients receive the maps after apply and loadTags have run.
            Object prepared = reloadPrepare.invoke(reloadListener, rm, profiler);
            reloadApply.invoke(reloadListener, prepared, rm, profiler);
            handlerLoadTags.invoke(null);
            handlerSyncToAll.invoke(null, server);
            return true;
        } catch (Throwable t) {
            GarreTo.LOGGER.warn("CBC targeted reload failed: {}", t.toString());
            // A false return makes triggerSmartReload fall back to a full reload, even when a
            // failure came after apply had already run.
            return false;
        }
    }
}
