// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Item {
    private final ResourceLocation id;

    /**
     * Takes its id directly; Minecraft's Item takes properties instead.
     */
    public Item(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() { return id; }
}
