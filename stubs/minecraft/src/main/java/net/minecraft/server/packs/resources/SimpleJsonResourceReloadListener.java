// Stand-in for Minecraft's SimpleJsonResourceReloadListener: prepare() reads the JSON files under
// its folder, apply() takes them.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final String directory;

    /**
     * The Gson argument is ignored in this stub; Minecraft's listener parses each file through
     * that Gson.
     */
    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.directory = directory;
    }

    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        for (Map.Entry<ResourceLocation, Path> e : manager.listJson(directory).entrySet()) {
            try (Reader reader = Files.newBufferedReader(e.getValue())) {
                out.put(e.getKey(), JsonParser.parseReader(reader));
            } catch (Exception ex) {
                LOGGER.error("Couldn't parse data file {} from {}", e.getKey(), e.getValue(), ex);
            }
        }
        return out;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> prepared, ResourceManager manager, ProfilerFiller profiler);

    /** What the server runs on each (re)load: prepare, then apply. */
    public final void reload(ResourceManager manager) {
        // Prepares and applies at once on the calling thread, unlike Minecraft, which prepares on
        // a background executor.
        apply(prepare(manager, InactiveProfiler.f_18554_), manager, InactiveProfiler.f_18554_);
    }
}
