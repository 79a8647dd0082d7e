// Stand-in for Minecraft's FluidState; the stand-in world has no fluids.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean m_76178_() { return true; }
    public float m_76190_() { return 0.0F; }
}
