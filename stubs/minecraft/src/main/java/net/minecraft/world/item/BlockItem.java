// Stand-in for Minecraft's BlockItem.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    /**
     * Takes its id directly, unlike Minecraft's BlockItem, which takes item properties.
     */
    public BlockItem(Block block, ResourceLocation id) {
        super(id);
        this.block = block;
    }

    public Block m_40614_() { return block; }
}
