/*
 * Writes a list of BlockStat records as one pretty-printed UTF-8 JSON file in a garreto folder
 * under the Forge config directory, and returns that file's path. write builds the file name from
 * the filter and the current time. buildJson then assembles a root object with metadata, a
 * per-modid summary and one entry per record in list order.
 */
package com.garreto.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Writes a JSON dump of the supplied BlockStats to
 * {@code config/garreto/blocks-<modid-or-all>-<timestamp>.json} and
 * returns the path of the written file.
 */
public final class StatsReportWriter {

    /**
     * The stamp has whole-second resolution. Two writes with the same filter in the same second
     * get the same name, and the later one overwrites the first because newBufferedWriter
     * truncates an existing file by default.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private StatsReportWriter() {}

    public static Path write(List<BlockStat> stats, String filterModid) throws IOException {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("garreto");
        // createDirectories does not fail when the folder already exists, so repeated reports
        // work.
        Files.createDirectories(dir);
        // A null filter gives a name like blocks-all-<stamp>.json.
        String name = "blocks-" + (filterModid == null ? "all" : filterModid)
                + "-" + LocalDateTime.now().format(STAMP) + ".json";
        Path file = dir.resolve(name);
        // try-with-resources closes and flushes the writer even if serialisation throws, and any
        // IOException reaches the caller.
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(buildJson(stats, filterModid), w);
        }
        return file;
    }

    private static JsonObject buildJson(List<BlockStat> stats, String filterModid) {
        JsonObject root = new JsonObject();
        // This is a separate now() call in ISO form, so it can differ slightly from the stamp in
        // the file name.
        root.addProperty("generated", LocalDateTime.now().toString());
        if (filterModid != null) root.addProperty("filter_modid", filterModid);
        root.addProperty("count", stats.size());

        root.add("summary", summary(stats));

        JsonArray arr = new JsonArray();
        for (BlockStat s : stats) arr.add(toJson(s));
        root.add("blocks", arr);
        return root;
    }

    private static JsonObject toJson(BlockStat s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.blockId());
        o.addProperty("modid", s.modid());
        o.addProperty("vanilla_destroy_time", s.vanillaDestroyTime());
        o.addProperty("vanilla_explosion_resistance", s.vanillaExplosionResistance());
        // Null CBC values are left out rather than written as JSON null.
        if (s.cbcHardness() != null)  o.addProperty("cbc_hardness", s.cbcHardness());
        if (s.cbcToughness() != null) o.addProperty("cbc_toughness", s.cbcToughness());
        o.addProperty("cbc_source", s.cbcSource());
        return o;
    }

    private static JsonObject summary(List<BlockStat> stats) {
        // TreeMap emits modids in sorted key order.
        Map<String, int[]> byMod = new TreeMap<>();
        // [total, direct, tag, vanilla]
        for (BlockStat s : stats) {
            int[] bucket = byMod.computeIfAbsent(s.modid(), k -> new int[4]);
            bucket[0]++;
            // cbcSource must be non-null, because switching on null throws. SRC_UNKNOWN and any
            // other string fall to default and count only toward the total. For example, a mod
            // with sources cbc_direct, cbc_tag and cbc_unknown gives total 3, direct 1, tag 1 and
            // vanilla_fallback 0.
            switch (s.cbcSource()) {
                case BlockStat.SRC_DIRECT  -> bucket[1]++;
                case BlockStat.SRC_TAG     -> bucket[2]++;
                case BlockStat.SRC_NONE    -> bucket[3]++;
                default -> {}
            }
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, int[]> e : byMod.entrySet()) {
            int[] b = e.getValue();
            JsonObject mod = new JsonObject();
            mod.addProperty("total", b[0]);
            mod.addProperty("cbc_direct", b[1]);
            mod.addProperty("cbc_tag", b[2]);
            mod.addProperty("vanilla_fallback", b[3]);
            out.add(e.getKey(), mod);
        }
        return out;
    }
}
