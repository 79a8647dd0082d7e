// Stand-in for Minecraft's Block: one state, a destroy time and an explosion resistance.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final float destroyTime;
    private final float explosionResistance;
    private final BlockState defaultState = new BlockState(this);

    public Block(float destroyTime, float explosionResistance) {
        this.destroyTime = destroyTime;
        this.explosionResistance = explosionResistance;
    }

    public BlockState m_49966_() { return defaultState; }
    public float m_155943_() { return destroyTime; }
    public float m_7325_() { return explosionResistance; }
}
