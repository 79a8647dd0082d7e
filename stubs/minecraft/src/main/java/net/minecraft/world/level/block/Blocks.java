// Stand-in for Minecraft's Blocks: a handful of vanilla blocks with their real values.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air", 0.0F, 0.0F);

    static {
        register("stone", 1.5F, 6.0F);
        register("dirt", 0.5F, 0.5F);
        register("cobblestone", 2.0F, 6.0F);
        register("glass", 0.3F, 0.3F);
        register("oak_planks", 2.0F, 3.0F);
        register("iron_block", 5.0F, 6.0F);
        register("obsidian", 50.0F, 1200.0F);
        register("bedrock", -1.0F, 3600000.0F);
    }

    private Blocks() {}

    public static void bootstrap() {}

    private static Block register(String path, float destroyTime, float explosionResistance) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", path), new Block(destroyTime, explosionResistance));
    }
}
