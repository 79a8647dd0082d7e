package com.garreto.config;

import com.garreto.GarreTo;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileWatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Reads {@code config/garreto/overrides.toml}, parses it into an
 * ordered list of {@link OverrideRule} plus a global clamp, and (optionally)
 * auto-reloads when the file is edited on disk.
 *
 * <p>In-process writers update the file in a structured way via Night Config.
 */
public final class OverridesConfig {

    public static final String FOLDER_NAME = "garreto";
    public static final String FILE_NAME = "overrides.toml";

    public static final String KEY_RULES = "rules";
    public static final String KEY_CLAMP = "clamp";
    public static final String KEY_MAX_HARDNESS = "max_hardness";
    public static final String KEY_MAX_TOUGHNESS = "max_toughness";

    /**
     * Top-level clamp applied AFTER the rule list. Each axis above the cap
     * is lowered to it; a missing / null axis is uncapped.
     */
    public record Clamp(Double maxHardness, Double maxToughness) {
        public static final Clamp NONE = new Clamp(null, null);

        public boolean isActive() {
            return maxHardness != null || maxToughness != null;
        }
    }

    private static volatile List<OverrideRule> rules = List.of();
    private static volatile Clamp clamp = Clamp.NONE;
    private static volatile Path filePath;
    private static volatile boolean watching = false;

    /**
     * While something inside this process is writing the file, the watcher's
     * reaction is paused by setting {@code watcherSuppressUntilNanos}. The
     * watcher checks this before scheduling a reload — if
     * {@code System.nanoTime() < watcherSuppressUntilNanos}, it treats the
     * write as ours and does nothing. Default-zero so the field is harmless
     * when never touched.
     */
    private static final AtomicLong watcherSuppressUntilNanos = new AtomicLong(0L);

    private OverridesConfig() {}

    public static Path filePath() {
        if (filePath == null) {
            filePath = FMLPaths.CONFIGDIR.get()
                    .resolve(FOLDER_NAME)
                    .resolve(FILE_NAME);
        }
        return filePath;
    }

    public static List<OverrideRule> rules() {
        return rules;
    }

    public static Clamp clamp() {
        return clamp;
    }

    /**
     * Re-read the file. Returns the new rule list; when the file could not be
     * created or parsed, keeps the previous rules and clamp and throws. If the
     * file is missing, a default template is materialised so users have
     * something to edit.
     */
    public static synchronized List<OverrideRule> reload() throws IOException {
        Loaded loaded = loadFrom(filePath());
        if (loaded == null) {
            throw new IOException("could not create or parse " + filePath() + "; keeping previous state");
        }
        rules = loaded.rules;
        clamp = loaded.clamp;
        return rules;
    }

    /** Pair of (rules, clamp) — return value of {@link #loadFrom}. */
    public record Loaded(List<OverrideRule> rules, Clamp clamp) {}

    /**
     * Parse {@code path} into (rules, clamp). Creates a default template if
     * the file is missing. Returns null when the file could not be created
     * or could not be parsed.
     *
     * <p>Internals: opens the file with Night Config in sync mode, reads the
     * {@code rules} array-of-tables and the {@code [clamp]} table, and closes
     * the handle in a try-with before returning. Rules that fail validation
     * are skipped with a warning.
     */
    public static Loaded loadFrom(Path path) {
        try {
            // The default template is written before parsing, so a first run parses that template.
            // It yields its two example rules and an inactive clamp, because the template's
            // [clamp] table holds only comments.
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                Files.writeString(path, defaultTemplate(), StandardCharsets.UTF_8);
                GarreTo.LOGGER.info("garreto: created default overrides at {}", path);
            }
        } catch (IOException e) {
            GarreTo.LOGGER.warn("garreto: could not create overrides file at {}: {}",
                    path, e.toString());
            // Null tells reload() to keep both the previous rules and the previous clamp.
            return null;
        }

        List<OverrideRule> parsed = new ArrayList<>();
        Clamp parsedClamp = Clamp.NONE;
        // Keeps table keys in file order, so the writers below save files with the layout the user
        // wrote.
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(path)
                .preserveInsertionOrder()
                .sync()
                .build()) {
            cfg.load();

            Object raw = cfg.get(KEY_RULES);
            if (raw instanceof List<?> list) {
                // The index is 1-based and also counts non-table entries, so the logged number
                // matches the entry's position in the rules array.
                int idx = 0;
                for (Object entry : list) {
                    idx++;
                    // Entries that are not tables are dropped without a warning.
                    if (!(entry instanceof UnmodifiableConfig row)) continue;
                    // A non-string matcher or pattern throws ClassCastException, not
                    // IllegalArgumentException. It reaches the outer catch, so the whole file is
                    // rejected and the previous state kept.
                    String matcher = (String) row.get("matcher");
                    String pattern = (String) row.get("pattern");
                    Double hardness = numberOrNull(row.get("hardness"));
                    Double toughness = numberOrNull(row.get("toughness"));
                    // Only IllegalArgumentException from OverrideRule.of is handled per rule; that
                    // rule is skipped and the rest still load.
                    try {
                        parsed.add(OverrideRule.of(matcher, pattern, hardness, toughness));
                    } catch (IllegalArgumentException ex) {
                        GarreTo.LOGGER.warn(
                                "garreto: rule #{} skipped: {}", idx, ex.getMessage());
                    }
                }
            }

            Object clampRaw = cfg.get(KEY_CLAMP);
            // A clamp value that is not a table is ignored and the clamp stays Clamp.NONE.
            if (clampRaw instanceof UnmodifiableConfig row) {
                parsedClamp = new Clamp(
                        numberOrNull(row.get(KEY_MAX_HARDNESS)),
                        numberOrNull(row.get(KEY_MAX_TOUGHNESS)));
            }
        } catch (Throwable t) {
            GarreTo.LOGGER.warn(
                    "garreto: failed to parse {} ({}); keeping previous state",
                    path, t.toString());
            return null;
        }

        GarreTo.LOGGER.info(
                "garreto: loaded {} override rule(s), clamp h={} t={} from {}",
                parsed.size(), parsedClamp.maxHardness(), parsedClamp.maxToughness(), path);
        // Wrapped so callers of rules() cannot change the shared list.
        return new Loaded(Collections.unmodifiableList(parsed), parsedClamp);
    }

    /**
     * Append a new rule to the file (used by {@code /garreto hand}).
     * If an existing exact-id rule for {@code blockId} already exists, this
     * updates it in place rather than appending a duplicate. Returns true
     * for "added", false for "updated".
     */
    public static synchronized boolean appendOrUpdateIdRule(String blockId, Double hardness,
                                                            Double toughness) throws IOException {
        // Synchronized on the class monitor, so it never overlaps reload() or setClamp(); the Path
        // overloads are not synchronized.
        return appendOrUpdateIdRule(filePath(), blockId, hardness, toughness);
    }

    public static boolean appendOrUpdateIdRule(Path path, String blockId, Double hardness,
                                               Double toughness) throws IOException {
        Files.createDirectories(path.getParent());
        if (!Files.exists(path)) {
            // A missing file gets the template first, so the new rule lands after the template's
            // example rules.
            Files.writeString(path, defaultTemplate(), StandardCharsets.UTF_8);
        }

        try (CommentedFileConfig cfg = CommentedFileConfig.builder(path)
                .preserveInsertionOrder()
                .sync()
                .build()) {
            cfg.load();
            List<com.electronwill.nightconfig.core.Config> existing =
                    cfg.getOrElse(KEY_RULES, ArrayList::new);
            // Copied so the list can be appended to whatever list type was loaded.
            List<com.electronwill.nightconfig.core.Config> mutable = new ArrayList<>(existing);

            // Only the first matching id rule is updated; later duplicates are left as they are.
            for (com.electronwill.nightconfig.core.Config r : mutable) {
                if ("id".equals(r.get("matcher")) && blockId.equals(r.get("pattern"))) {
                    // A null axis keeps the stored value; this method cannot clear an axis.
                    if (hardness != null) r.set("hardness", hardness);
                    if (toughness != null) r.set("toughness", toughness);
                    cfg.set(KEY_RULES, mutable);
                    cfg.save();
                    return false;
                }
            }

            // No existing id-match: append a fresh table.
            CommentedConfig fresh = CommentedConfig.inMemory();
            fresh.set("matcher", "id");
            fresh.set("pattern", blockId);
            // Null axes are left out so the loader reads them back as null.
            if (hardness != null) fresh.set("hardness", hardness);
            if (toughness != null) fresh.set("toughness", toughness);
            mutable.add(fresh);
            cfg.set(KEY_RULES, mutable);
            cfg.save();
            return true;
        }
    }

    /**
     * Set the global clamp on the file (used by {@code /garreto clamp}).
     * Passing nulls for both axes empties the {@code [clamp]} table.
     */
    public static synchronized void setClamp(Double maxHardness, Double maxToughness)
            throws IOException {
        setClamp(filePath(), maxHardness, maxToughness);
    }

    public static void setClamp(Path path, Double maxHardness, Double maxToughness)
            throws IOException {
        Files.createDirectories(path.getParent());
        if (!Files.exists(path)) {
            Files.writeString(path, defaultTemplate(), StandardCharsets.UTF_8);
        }

        try (CommentedFileConfig cfg = CommentedFileConfig.builder(path)
                .preserveInsertionOrder()
                .sync()
                .build()) {
            cfg.load();
            if (maxHardness == null && maxToughness == null) {
                // The table is replaced as a whole, so an axis passed as null is removed rather
                // than kept from the file. It is emptied, not removed, since removing the key
                // would also drop the comments above it, the template's header among them.
                cfg.set(KEY_CLAMP, CommentedConfig.inMemory());
            } else {
                CommentedConfig table = CommentedConfig.inMemory();
                if (maxHardness != null) table.set(KEY_MAX_HARDNESS, maxHardness);
                if (maxToughness != null) table.set(KEY_MAX_TOUGHNESS, maxToughness);
                cfg.set(KEY_CLAMP, table);
            }
            cfg.save();
        }
    }

    /**
     * Suppress the file watcher's reaction for {@code durationMillis}, so
     * in-process writers don't trigger their own auto-reload + auto-apply.
     */
    public static void suppressWatcherFor(long durationMillis) {
        // Deadline in System.nanoTime() terms; 2000 ms adds 2,000,000,000 ns. Callers must call
        // this before writing, or the watcher may see the write first.
        long target = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(durationMillis);
        // Max keeps the later deadline, so a short window requested during a longer one never
        // shortens it.
        watcherSuppressUntilNanos.updateAndGet(prev -> Math.max(prev, target));
    }

    /**
     * Watch the file for external edits and request a reload + apply on the
     * server thread via {@link MinecraftServer#execute} when it changes.
     *
     * <p>Events arriving before {@link #watcherSuppressUntilNanos} are
     * ignored — those came from in-process writes.
     */
    public static synchronized void startWatching(MinecraftServer server) {
        // Repeat calls are no-ops while a watch is installed.
        if (watching) return;
        Path path = filePath();
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                // reload() both creates the template and loads it into rules and clamp; an
                // existing file is not loaded here.
                reload();
            }
            FileWatcher.defaultInstance().addWatch(path.toFile(), () -> {
                if (server.m_129918_()) return;
                // Events inside the window are dropped, not deferred; an external edit made then
                // is only picked up on the next change.
                if (System.nanoTime() < watcherSuppressUntilNanos.get()) {
                    GarreTo.LOGGER.debug("garreto: watcher event suppressed (self-write window active)");
                    return;
                }
                // The callback runs on the watcher's thread, so reload and apply are handed to the
                // server thread.
                server.execute(() -> {
                    try {
                        OverridesApplier.reloadAndApply(server);
                    } catch (Throwable t) {
                        GarreTo.LOGGER.warn("garreto: auto-reload apply failed: {}", t.toString());
                    }
                });
            });
            // Set only after addWatch succeeds, so a failed install can be retried by a later
            // call.
            watching = true;
            GarreTo.LOGGER.info("garreto: watching {} for live changes", path);
        } catch (Throwable t) {
            GarreTo.LOGGER.warn("garreto: failed to install watcher on {}: {}",
                    path, t.toString());
        }
    }

    public static synchronized void stopWatching() {
        if (!watching) return;
        try {
            FileWatcher.defaultInstance().removeWatch(filePath().toFile());
        } catch (Throwable ignored) {
            // best effort
        }
        // Cleared even when removeWatch threw.
        watching = false;
    }

    private static Double numberOrNull(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        if (o instanceof String s) {
            // Blank strings and unparsable text give null. "12.5" gives 12.5, and "NaN" and
            // "Infinity" also parse.
            if (s.isBlank()) return null;
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String defaultTemplate() {
        return "# CBC Explode Resistances - block override rules + global clamp.\n"
             + "# Saved changes hot-reload automatically (no /reload needed). The world-local\n"
             + "# datapack at <world>/datapacks/garreto_overrides is regenerated and\n"
             + "# auto-enabled on every apply, so you should never need to touch it by hand.\n"
             + "#\n"
             + "# Resolution order per block (first match wins, top to bottom):\n"
             + "#   1. exact-id rule           (matcher = \"id\")  - hand-tuned, beats everything\n"
             + "#   2. any other rule          (regex/glob/contains/mod/...)  - bulk pattern\n"
             + "#   3. clamp                   - take vanilla numbers, lower any axis above\n"
             + "#                                the cap to the cap. Lets you raise blocks\n"
             + "#                                back above the cap with a specific rule.\n"
             + "#\n"
             + "# Each rule has: matcher, pattern, hardness (optional), toughness (optional).\n"
             + "# A null/missing axis falls back to the block's vanilla destroy_time /\n"
             + "# explosion_resistance for that axis only.\n"
             + "#\n"
             + "# matcher options:\n"
             + "#   mod            - exact mod id, e.g. pattern = \"rechiseled\"\n"
             + "#   mod_contains   - substring match against mod id\n"
             + "#   id             - exact full id, e.g. pattern = \"minecraft:obsidian\"\n"
             + "#   id_contains    - substring match against full id \"mod:path\"\n"
             + "#   path_contains  - substring match against the path part only\n"
             + "#   glob           - * and ? wildcards against full id, e.g. \"rechiseled:obsidian_*\"\n"
             + "#   regex          - Java regex against full id\n"
             + "#\n"
             + "# Quick commands:\n"
             + "#   /garreto hand <h> <t>           - append/update an \"id\" rule for the held block\n"
             + "#   /garreto clamp <h> <t>          - set the clamp values\n"
             + "#   /garreto clamp clear            - drop the clamp table\n"
             + "#   /garreto overrides show [modid] - dump every applied (block -> h, t, source)\n"
             + "#\n"
             + "# Examples (delete or edit to taste):\n"
             + "\n"
             + "[clamp]\n"
             + "# max_hardness  = 50.0\n"
             + "# max_toughness = 1200.0\n"
             + "\n"
             + "[[rules]]\n"
             + "matcher   = \"id\"\n"
             + "pattern   = \"minecraft:obsidian\"\n"
             + "hardness  = 50.0\n"
             + "toughness = 1200.0\n"
             + "\n"
             + "[[rules]]\n"
             + "matcher   = \"glob\"\n"
             + "pattern   = \"rechiseled:obsidian_*\"\n"
             + "hardness  = 50.0\n"
             + "toughness = 1200.0\n";
    }
}
