// Stand-in for Minecraft's server ResourceManager: its namespaces are fixed when it is built from
// the selected packs, but files under a known namespace are read live from disk.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final List<Path> packRoots;
    private final TreeSet<String> namespaces = new TreeSet<>();

    public ResourceManager(List<Path> packRoots) {
        this.packRoots = new ArrayList<>(packRoots);
        for (Path root : packRoots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> dirs = Files.list(data)) {
                dirs.filter(Files::isDirectory).forEach(d -> namespaces.add(d.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Every data/<ns>/<folder>/<path>.json of a known namespace, by <ns>:<path>; later packs win. */
    public Map<ResourceLocation, Path> listJson(String folder) {
        Map<ResourceLocation, Path> found = new HashMap<>();
        for (Path root : packRoots) {
            for (String ns : namespaces) {
                Path dir = root.resolve("data").resolve(ns).resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(f -> f.toString().endsWith(".json")).forEach(f -> {
                        String rel = dir.relativize(f).toString().replace('\\', '/');
                        found.put(new ResourceLocation(ns, rel.substring(0, rel.length() - 5)), f);
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return found;
    }
}
