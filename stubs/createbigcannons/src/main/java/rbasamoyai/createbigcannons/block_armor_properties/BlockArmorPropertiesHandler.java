// Stand-in for Create Big Cannons' BlockArmorPropertiesHandler: block armour from the data files
// data/<ns>/block_armor/<path>.json ({"hardness": h, "toughness": t} for block <ns>:<path>),
// falling back to the block's own destroy time and explosion resistance.
package rbasamoyai.createbigcannons.block_armor_properties;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockArmorPropertiesHandler {
    public static final Map<Block, BlockArmorPropertiesProvider> BLOCK_MAP = new HashMap<>();
    public static final Map<Block, BlockArmorPropertiesProvider> TAG_MAP = new HashMap<>();

    public static BlockArmorPropertiesProvider getProperties(BlockState state) {
        Block block = state.m_60734_();
        BlockArmorPropertiesProvider provider = BLOCK_MAP.getOrDefault(block, TAG_MAP.get(block));
        return provider != null ? provider : of(block.m_155943_(), block.m_7325_());
    }

    /** Tag entries resolve into TAG_MAP; the stand-in world has no tags. */
    public static void loadTags() {
        TAG_MAP.clear();
    }

    /** Sends the maps to every client; the stand-in server has none. */
    public static void syncToAll(MinecraftServer server) {}

    private static BlockArmorPropertiesProvider of(double hardness, double toughness) {
        return new BlockArmorPropertiesProvider() {
            @Override
            public double hardness(net.minecraft.world.level.Level level, BlockState state, net.minecraft.core.BlockPos pos, boolean recurse) {
                return hardness;
            }

            @Override
            public double toughness(net.minecraft.world.level.Level level, BlockState state, net.minecraft.core.BlockPos pos, boolean recurse) {
                return toughness;
            }
        };
    }

    public static class BlockReloadListener extends SimpleJsonResourceReloadListener {
        public static final BlockReloadListener INSTANCE = new BlockReloadListener();

        private BlockReloadListener() {
            super(new Gson(), "block_armor");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> prepared, ResourceManager manager, ProfilerFiller profiler) {
            BLOCK_MAP.clear();
            for (Map.Entry<ResourceLocation, JsonElement> e : prepared.entrySet()) {
                Block block = BuiltInRegistries.f_256975_.m_7745_(e.getKey());
                if (block == null || !(e.getValue() instanceof JsonObject o)) continue;
                BLOCK_MAP.put(block, of(o.get("hardness").getAsDouble(), o.get("toughness").getAsDouble()));
            }
        }
    }
}
