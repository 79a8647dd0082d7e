/*
 * Builds the list of BlockStat records behind a block report by walking the Forge block registry.
 * Each block with a registry key gets one BlockStat, which combines two values read from the block
 * with the values CbcReflection.read returns. The list is then sorted by the full id string.
 * collectAll passes a null filter, which keeps every block.
 */
package com.garreto.stats;

import com.garreto.compat.CbcReflection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Iterates {@link ForgeRegistries#BLOCKS} and produces one BlockStat per block,
 * sorted by block id.
 */
public final class BlockStatsCollector {

    private BlockStatsCollector() {}

    public static List<BlockStat> collectAll() {
        return collect(null);
    }

    /**
     * A non-null filter keeps only blocks whose id.m_135827_() equals it exactly, and that same
     * value is stored as the record's modid.
     */
    public static List<BlockStat> collect(String modidFilter) {
        List<BlockStat> out = new ArrayList<>();
        for (Block block : ForgeRegistries.BLOCKS) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            // A block with no registry key is skipped, so no record carries a null id.
            if (id == null) continue;
            if (modidFilter != null && !id.m_135827_().equals(modidFilter)) continue;
            out.add(toStat(id, block));
        }
        // The sort compares id.toString() as plain strings, so "minecraft:stone" comes before
        // "minecraft:torch".
        out.sort(Comparator.comparing(BlockStat::blockId));
        return out;
    }

    private static BlockStat toStat(ResourceLocation id, Block block) {
        // -1 marks a value that could not be read
        float destroyTime;
        // Catching Throwable means one failing block records -1 and the scan carries on; the
        // report then shows -1.0 for that field.
        try { destroyTime = block.m_155943_(); }
        catch (Throwable t) { destroyTime = -1f; }

        float explosionResistance;
        try { explosionResistance = block.m_7325_(); }
        catch (Throwable t) { explosionResistance = -1f; }

        // Nullable toughness and hardness and the source string pass straight into the record.
        CbcReflection.CbcValues cbc = CbcReflection.read(block);
        return new BlockStat(
                id.toString(),
                id.m_135827_(),
                destroyTime,
                explosionResistance,
                cbc.toughness(),
                cbc.hardness(),
                cbc.source());
    }
}
