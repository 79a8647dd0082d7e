package com.garreto.gen;

import com.garreto.stats.BlockStat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Writes {@code data/<modid>/block_armor/<path>.json} files into a
 * runtime-generated datapack folder at
 * {@code <world>/datapacks/garreto_overrides/}.
 *
 * <p>The JSON shape written:
 * <pre>
 * {
 *   "hardness": 5.0,
 *   "toughness": 50.0
 * }
 * </pre>
 */
public final class ArmorOverrideWriter {

    public static final String DATAPACK_NAME = "garreto_overrides";
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private ArmorOverrideWriter() {}

    /**
     * Returning null or fewer than two values makes generate() skip the block; extra values are
     * ignored.
     */
    public interface ValueStrategy {
        /** @return {hardness, toughness}. */
        double[] valuesFor(BlockStat stat);
    }

    /**
     * Each stat counts once, so written + skipped equals stats.size() when generate() returns.
     */
    public record Result(Path packRoot, int written, int skipped) {}

    /**
     * Generate the override datapack into the default location for the
     * given server. Blocks with an unparsable id or without a
     * (hardness, toughness) pair from the strategy are skipped.
     */
    public static Result generate(MinecraftServer server,
                                  List<BlockStat> stats,
                                  ValueStrategy strategy) throws IOException {
        Path packRoot = server.m_129843_(LevelResource.f_78180_).resolve(DATAPACK_NAME);
        Files.createDirectories(packRoot);
        // Files from earlier runs are left in place; only blocks in stats are rewritten.
        ensurePackMeta(packRoot);

        int written = 0;
        int skipped = 0;

        for (BlockStat stat : stats) {
            ResourceLocation id = ResourceLocation.m_135820_(stat.blockId());
            // Ids that give null are counted as skipped, not written.
            if (id == null) {
                skipped++;
                continue;
            }

            double[] hv = strategy.valuesFor(stat);
            if (hv == null || hv.length < 2) {
                skipped++;
                continue;
            }

            Path file = packRoot
                    .resolve("data")
                    .resolve(id.m_135827_())
                    .resolve("block_armor")
                    .resolve(id.m_135815_() + ".json");
            // Any subfolders in the resolved file path are created before writing.
            Files.createDirectories(file.getParent());

            JsonObject obj = new JsonObject();
            // Values are rounded to two decimals before serialising.
            obj.addProperty("hardness", round(hv[0]));
            obj.addProperty("toughness", round(hv[1]));

            // An existing file is overwritten. An IOException ends the whole run and leaves files
            // already written in place.
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(obj, w);
            }
            written++;
        }
        return new Result(packRoot, written, skipped);
    }

    private static double round(double v) {
        // Example: 1.23456 becomes 123.456, rounds to 123, and gives 1.23.
        return Math.round(v * 100.0) / 100.0;
    }

    private static void ensurePackMeta(Path packRoot) throws IOException {
        Path mcmeta = packRoot.resolve("pack.mcmeta");
        // An existing pack.mcmeta is never rewritten, so edits to it survive.
        if (Files.exists(mcmeta)) return;
        String body = "{\n"
                + "  \"pack\": {\n"
                + "    \"pack_format\": 15,\n"
                + "    \"description\": \"garreto generated CBC block armor overrides\"\n"
                + "  }\n"
                + "}\n";
        Files.writeString(mcmeta, body, StandardCharsets.UTF_8);
    }

    /**
     * Wraps a flat (hardness, toughness) override into a value strategy.
     *
     * @param hardness    hardness value written for every block
     * @param toughness   toughness value written for every block
     */
    public static ValueStrategy flat(double hardness, double toughness) {
        // The block stat is ignored; every block gets the same pair.
        return s -> new double[] { hardness, toughness };
    }

    /**
     * Strategy that floors vanilla values: never returns less than
     * (minHardness, minToughness).
     */
    public static ValueStrategy fromVanilla(double minHardness, double minToughness) {
        // Each axis is floored separately. Vanilla toughness 6.0 with minToughness 50.0 gives
        // 50.0, and 1200.0 stays 1200.0.
        return s -> new double[] {
                Math.max(minHardness, s.vanillaDestroyTime()),
                Math.max(minToughness, s.vanillaExplosionResistance())
        };
    }
}
