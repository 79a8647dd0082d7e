// Stand-in for Forge's ModList: the mod ids read from each loaded jar's META-INF/mods.toml.
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static ModList instance;

    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = Set.copyOf(modIds);
    }

    public static ModList get() {
        return instance;
    }

    public static void of(Set<String> modIds) {
        instance = new ModList(modIds);
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
