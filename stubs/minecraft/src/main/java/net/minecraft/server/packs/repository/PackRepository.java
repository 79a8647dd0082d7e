// Stand-in for Minecraft's PackRepository: "vanilla" plus "file/<folder>" for each folder of
// <world>/datapacks that holds a pack.mcmeta.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
    private final Path datapacks;
    private List<String> available = List.of();
    private List<String> selected = List.of();

    public PackRepository(Path datapacks) {
        this.datapacks = datapacks;
    }

    public void m_10506_() {
        List<String> found = new ArrayList<>(List.of("vanilla"));
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> dirs = Files.list(datapacks)) {
                // Minecraft's folder source also loads zip files; only folders count here.
                dirs.filter(d -> Files.isRegularFile(d.resolve("pack.mcmeta"))).sorted()
                        .forEach(d -> found.add("file/" + d.getFileName()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        available = List.copyOf(found);
        m_10509_(selected);
    }

    public Collection<String> m_10514_() { return available; }
    public Collection<String> m_10523_() { return selected; }

    public void m_10509_(Collection<String> ids) {
        // Minecraft keeps required packs such as vanilla selected when omitted; here only listed
        // available ids stay.
        selected = ids.stream().filter(available::contains).distinct().toList();
    }

    /** The folders of the selected file packs, in selection order. */
    public List<Path> selectedRoots() {
        return selected.stream().filter(id -> id.startsWith("file/")).map(id -> datapacks.resolve(id.substring(5))).toList();
    }
}
