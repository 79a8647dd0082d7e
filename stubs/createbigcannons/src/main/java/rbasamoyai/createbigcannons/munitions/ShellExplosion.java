// Stand-in for a Create Big Cannons shell blast: explodes by the vanilla explode().
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.remix.CustomExplosion;

public class ShellExplosion extends Explosion implements CustomExplosion {
    public ShellExplosion(Level level, double x, double y, double z, float power) {
        super(level, x, y, z, power);
    }
}
