// Stand-in for Minecraft's Registry: ids to values in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

public class Registry<T> implements IForgeRegistry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public T register(ResourceLocation id, T value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /**
     * Unknown ids and values give null here; Minecraft's defaulted block registry gives air
     * instead.
     */
    public ResourceLocation m_7981_(T value) { return ids.get(value); }
    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    public T m_7745_(ResourceLocation id) { return byId.get(id); }

    @Override
    public ResourceLocation getKey(T value) { return m_7981_(value); }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
