// Stand-in for Minecraft's ServerPlayer: the console's op player, standing at (0.5, 64, 0.5) and
// looking along +x.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
    private final Level level;
    private ItemStack mainHand = new ItemStack(new Item(new ResourceLocation("minecraft", "air")));

    public ServerPlayer(Level level) {
        this.level = level;
    }

    public ItemStack m_21205_() { return mainHand; }
    public void setMainHand(ItemStack stack) { mainHand = stack; }
    public Level m_9236_() { return level; }
    /**
     * Fixed values; Minecraft computes eye position and look direction from position, rotation and
     * partialTick.
     */
    public Vec3 m_20299_(float partialTick) { return new Vec3(0.5, 65.62, 0.5); }
    public Vec3 m_20252_(float partialTick) { return new Vec3(1.0, 0.0, 0.0); }
}
