package com.garreto.config;

import com.garreto.GarreTo;
import com.garreto.compat.CbcReflection;
import com.garreto.gen.ArmorOverrideWriter;
import com.garreto.stats.BlockStat;
import com.garreto.stats.BlockStatsCollector;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Applies the configured override rules and clamp to every collected block,
 * writes the resulting values into the {@code garreto_overrides} pack
 * via {@link ArmorOverrideWriter}, and reloads so CBC picks them up.
 */
public final class OverridesApplier {

    /**
     * Must match the id the pack repository lists for the generated pack. It is used both for the
     * selected check and for auto-enabling.
     */
    private static final String PACK_ID = "file/garreto_overrides";

    /**
     * Replaced whole, never mutated, so a caller of applied() always holds one consistent
     * snapshot.
     */
    private static volatile Map<String, Applied> lastApplied = Collections.emptyMap();

    /**
     * Namespaces present in the overrides pack at the last full reload.
     * Tracked so a later apply can decide whether a lightweight CBC-only
     * reload is enough or a full reload is needed (a new namespace appeared).
     */
    private static volatile Set<String> packNamespacesAtLastFullReload = Collections.emptySet();

    public static final String SRC_ID = "id";
    public static final String SRC_RULE = "rule";
    public static final String SRC_CLAMP = "clamp";

    /**
     * ruleIndex is -1 for clamp entries. For rule entries it indexes the rules list and
     * hitsPerRule.
     */
    public record Applied(double hardness, double toughness, String source, int ruleIndex) {}

    public record DiffEntry(String blockId, Applied before, Applied after, OverrideRule rule) {
        public boolean isAdd()    { return before == null && after != null; }
        public boolean isRemove() { return before != null && after == null; }
        public boolean isChange() {
            return before != null && after != null
                    && (before.hardness != after.hardness || before.toughness != after.toughness);
        }
    }

    public record Report(int rulesLoaded, int blocksMatched, int written, int skipped,
                         int[] hitsPerRule, int clampHits, List<DiffEntry> changes) {}

    private OverridesApplier() {}

    public static Map<String, Applied> applied() { return lastApplied; }

    /**
     * Reloads the overrides file AND regenerates the pack. ID matchers win
     * over all other matchers. If a clamp is configured, any block
     * tougher than the clamp (by hardness OR toughness) gets clamped UNLESS
     * a rule explicitly matched it.
     */
    public static synchronized Report reloadAndApply(MinecraftServer server) throws IOException {
        List<OverrideRule> rules = OverridesConfig.reload();
        OverridesConfig.Clamp clamp = OverridesConfig.clamp();
        List<BlockStat> stats = BlockStatsCollector.collectAll();

        int[] hits = new int[rules.size()];
        int clampHits = 0;

        Map<String, Applied> next = new LinkedHashMap<>();
        Map<String, OverrideRule> ruleFor = new HashMap<>();

        for (BlockStat stat : stats) {
            ResourceLocation rid = ResourceLocation.m_135820_(stat.blockId());
            // Ids that fail to parse get no override and are not counted anywhere.
            if (rid == null) continue;
            String fullId = stat.blockId();
            String ns = rid.m_135827_();
            String path = rid.m_135815_();
            // Negative vanilla values are raised to 0, so neither a rule fallback nor the clamp
            // can write a negative value.
            double vanillaH = Math.max(0.0, stat.vanillaDestroyTime());
            double vanillaT = Math.max(0.0, stat.vanillaExplosionResistance());

            // Two passes, each in file order, and the first match wins. An id rule therefore beats
            // any non-id rule, even one listed earlier.
            int matchedIdx = -1;
            for (int i = 0; i < rules.size(); i++) {
                OverrideRule r = rules.get(i);
                if (!SRC_ID.equals(r.matcher())) continue;
                if (r.matches(fullId, ns, path)) { matchedIdx = i; break; }
            }
            String matchedSource = SRC_ID;
            if (matchedIdx < 0) {
                for (int i = 0; i < rules.size(); i++) {
                    OverrideRule r = rules.get(i);
                    if (SRC_ID.equals(r.matcher())) continue;
                    if (r.matches(fullId, ns, path)) { matchedIdx = i; matchedSource = SRC_RULE; break; }
                }
            }

            if (matchedIdx >= 0) {
                OverrideRule r = rules.get(matchedIdx);
                // A null field in the rule keeps the vanilla value for that axis only.
                double h = r.hardness() != null ? r.hardness() : vanillaH;
                double t = r.toughness() != null ? r.toughness() : vanillaT;
                next.put(fullId, new Applied(h, t, matchedSource, matchedIdx));
                ruleFor.put(fullId, r);
                hits[matchedIdx]++;
            } else if (clamp.isActive()) {
                // Example: with maxHardness 50, a block at 1200 is written as 50, while one at
                // exactly 50 is left alone.
                double h = clamp.maxHardness() != null && vanillaH > clamp.maxHardness() ? clamp.maxHardness() : vanillaH;
                double t = clamp.maxToughness() != null && vanillaT > clamp.maxToughness() ? clamp.maxToughness() : vanillaT;
                // Blocks already within both limits get no entry, so they are neither written nor
                // reported.
                if (h == vanillaH && t == vanillaT) continue;
                next.put(fullId, new Applied(h, t, SRC_CLAMP, -1));
                clampHits++;
            }
        }

        ArmorOverrideWriter.ValueStrategy strategy = stat -> {
            Applied a = next.get(stat.blockId());
            // A null return tells the writer this block has no override.
            return a == null ? null : new double[]{a.hardness, a.toughness};
        };

        // If generate throws, lastApplied stays as it was and no reload is triggered.
        ArmorOverrideWriter.Result wr = ArmorOverrideWriter.generate(server, stats, strategy);

        Map<String, Applied> prev = lastApplied;
        List<DiffEntry> diff = new ArrayList<>();
        for (Map.Entry<String, Applied> e : next.entrySet()) {
            Applied before = prev.get(e.getKey());
            Applied after = e.getValue();
            // Exact double comparison. An entry whose values are unchanged produces no diff, even
            // if its rule or source changed.
            if (before != null && before.hardness == after.hardness && before.toughness == after.toughness) continue;
            diff.add(new DiffEntry(e.getKey(), before, after, ruleFor.get(e.getKey())));
        }
        for (Map.Entry<String, Applied> e : prev.entrySet()) {
            // Blocks that were overridden before but not now are reported as removals, with null
            // for after and rule.
            if (!next.containsKey(e.getKey())) diff.add(new DiffEntry(e.getKey(), e.getValue(), null, null));
        }
        diff.sort((a, b) -> a.blockId().compareTo(b.blockId()));

        // generate only writes files, so a removed block's file is deleted here; otherwise the
        // reload below would hand CBC the dropped value again.
        for (DiffEntry d : diff) {
            ResourceLocation rid = ResourceLocation.m_135820_(d.blockId());
            if (d.isRemove() && rid != null) {
                Files.deleteIfExists(wr.packRoot().resolve("data").resolve(rid.m_135827_())
                        .resolve("block_armor").resolve(rid.m_135815_() + ".json"));
            }
        }

        // Published only after the diff is built from the previous snapshot.
        lastApplied = Collections.unmodifiableMap(next);

        Set<String> currentNamespaces = collectNamespaces(next);
        triggerSmartReload(server, currentNamespaces);

        Report report = new Report(rules.size(), next.size(), wr.written(), wr.skipped(), hits, clampHits, diff);
        GarreTo.LOGGER.info("garreto overrides applied: {} rule(s), {} block(s) ({} clamp), {} change(s)",
                rules.size(), next.size(), clampHits, diff.size());
        return report;
    }

    private static Set<String> collectNamespaces(Map<String, Applied> applied) {
        Set<String> ns = new HashSet<>();
        for (String id : applied.keySet()) {
            ResourceLocation rid = ResourceLocation.m_135820_(id);
            if (rid != null) ns.add(rid.m_135827_());
        }
        return ns;
    }

    /**
     * Picks the cheapest reload that will show the new data.
     * <p>
     * If the pack is already enabled AND the set of namespaces the new
     * data touches hasn't grown since the last full reload, only CBC's own
     * block-armor reload is run, skipping MC's full resource reload.
     * <p>
     * Falls back to the full path (enable pack if needed + {@code /reload})
     * whenever the pack isn't enabled yet, a new namespace appeared, or the
     * lightweight reload failed.
     */
    private static void triggerSmartReload(MinecraftServer server, Set<String> currentNamespaces) {
        boolean packSelected = server.m_129891_().m_10523_().contains(PACK_ID);
        // Compared with the namespaces from the last full reload, not the last apply. A
        // lightweight reload never updates this set.
        boolean newNamespace = !packNamespacesAtLastFullReload.containsAll(currentNamespaces);

        // The lightweight reload is attempted only when both conditions hold. If it fails, the
        // full path below still runs.
        if (packSelected && !newNamespace && triggerLightweightReload(server)) return;

        triggerFullReload(server, currentNamespaces);
    }

    /**
     * Runs CBC's own block-armor reload pipeline directly to re-derive just
     * its maps, instead of MC's full resource reload.
     */
    public static boolean triggerLightweightReload(MinecraftServer server) {
        boolean ok = CbcReflection.invokeBlockArmorReload(server);
        if (ok) {
            GarreTo.LOGGER.info("garreto: CBC-only reload completed");
        }
        return ok;
    }

    /**
     * Makes sure the pack is enabled, then kicks a full
     * {@code server.reloadResources} and remembers the namespaces it covered.
     */
    public static void triggerFullReload(MinecraftServer server, Set<String> currentNamespaces) {
        try {
            PackRepository packs = server.m_129891_();
            packs.m_10506_();
            Collection<String> available = packs.m_10514_();
            List<String> selected = new ArrayList<>(packs.m_10523_());
            boolean changed = false;
            // The pack is added only when the repository lists it. Otherwise the reload still runs
            // without it and no error is raised.
            if (available.contains(PACK_ID) && !selected.contains(PACK_ID)) {
                selected.add(PACK_ID);
                changed = true;
            }
            if (changed) {
                packs.m_10509_(selected);
                GarreTo.LOGGER.info("garreto: auto-enabled datapack '{}'", PACK_ID);
            }
            // Completes asynchronously, and a failure there is only logged.
            server.m_129861_(packs.m_10523_()).exceptionally(error -> {
                GarreTo.LOGGER.warn("garreto: server.reloadResources failed: {}", error.toString());
                return null;
            });
            // Recorded as soon as the reload is started, even if it later fails. The next apply
            // may therefore take the lightweight path.
            packNamespacesAtLastFullReload = Collections.unmodifiableSet(new HashSet<>(currentNamespaces));
        } catch (Throwable t) {
            // A failure before this point leaves the recorded namespaces unchanged, so the next
            // apply will again need a full reload.
            GarreTo.LOGGER.warn("garreto: failed to trigger /reload: {}", t.toString());
        }
    }
}
