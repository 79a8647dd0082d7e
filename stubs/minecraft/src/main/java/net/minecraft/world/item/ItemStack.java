// Stand-in for Minecraft's ItemStack (always one item).
package net.minecraft.world.item;

public class ItemStack {
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item m_41720_() { return item; }

    @Override
    public String toString() { return "1 " + item.getId().m_135815_(); }
}
