// Stand-in for Minecraft's Explosion: the vanilla ray-casting of explode() (m_46061_), with its
// random start seeded so that the same blast on the same blocks gives the same result.
package net.minecraft.world.level;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    /**
     * Always the plain calculator here; Minecraft picks one from the blast's source entity unless
     * one is given.
     */
    private final ExplosionDamageCalculator damageCalculator = new ExplosionDamageCalculator();
    private final Set<BlockPos> toBlow = new HashSet<>();

    public Explosion(Level level, double x, double y, double z, float radius) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public Vec3 getPosition() {
        return new Vec3(x, y, z);
    }

    public void m_46061_() {
        Random random = new Random(0L);
        for (int j = 0; j < 16; ++j) {
            for (int k = 0; k < 16; ++k) {
                for (int l = 0; l < 16; ++l) {
                    if (j != 0 && j != 15 && k != 0 && k != 15 && l != 0 && l != 15) continue;
                    double d0 = j / 15.0F * 2.0F - 1.0F;
                    double d1 = k / 15.0F * 2.0F - 1.0F;
                    double d2 = l / 15.0F * 2.0F - 1.0F;
                    double d3 = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
                    d0 /= d3;
                    d1 /= d3;
                    d2 /= d3;
                    float f = radius * (0.7F + random.nextFloat() * 0.6F);
                    double d4 = x, d6 = y, d8 = z;
                    for (; f > 0.0F; f -= 0.22500001F) {
                        BlockPos pos = BlockPos.m_274561_(d4, d6, d8);
                        BlockState state = level.m_8055_(pos);
                        // Passes an empty fluid where Minecraft reads the fluid at the position.
                        Optional<Float> resistance = damageCalculator.m_6617_(this, level, pos, state, FluidState.EMPTY);
                        if (resistance.isPresent()) f -= (resistance.get() + 0.3F) * 0.3F;
                        // Adds the position with no world-bounds or shouldBlockExplode check, both
                        // of which Minecraft makes.
                        if (f > 0.0F) toBlow.add(pos);
                        d4 += d0 * 0.3F;
                        d6 += d1 * 0.3F;
                        d8 += d2 * 0.3F;
                    }
                }
            }
        }
    }

    /** Removes the blocks explode() reached and returns how many of each id went. */
    public Map<String, Integer> finalizeExplosion() {
        Map<String, Integer> destroyed = new TreeMap<>();
        for (BlockPos pos : toBlow) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            destroyed.merge(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString(), 1, Integer::sum);
            level.setBlock(pos, Blocks.AIR.m_49966_());
        }
        return destroyed;
    }
}
