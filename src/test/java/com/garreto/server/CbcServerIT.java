/*
 * Integration tests that start a server process through Server with both the mod jar and the CBC
 * jar in mods/, drive it by console commands and check the printed lines and written files. They
 * cover status and dump seeing CBC, hand plus reload reaching CBC's live values, generate followed
 * by the game's own reload, CBC shell blasts following the config knobs and overrides while
 * vanilla blasts do not, and clamp clear dropping a clamped block. Each test uses its own temp
 * game directory, and try-with-resources stops the server.
 */
package com.garreto.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs with CBC, through the stand-in server with the mod and the stand-in CBC jar in mods/. */
class CbcServerIT {

    @TempDir
    Path dir;

    @Test
    void statusAndDumpSeeCbc() throws Exception {
        try (Server server = new Server(dir, Server.MOD, Server.CBC)) {
            // Both status flags, CBC loaded and reflection bridge usable, must be true here.
            assertTrue(server.run("garreto status").contains("CBC loaded=true, reflection bridge usable=true"));
            String dump = server.run("garreto dump");
            // dump prints the path of the JSON report it writes, and fileIn pulls that path out of
            // the output.
            JsonObject report = Server.json(Server.fileIn(dump));
            Map<String, String> sources = new HashMap<>();
            for (JsonElement block : report.getAsJsonArray("blocks")) {
                sources.put(block.getAsJsonObject().get("id").getAsString(), block.getAsJsonObject().get("cbc_source").getAsString());
            }
            // At start only obsidian, which the template rule covers, is expected as cbc_direct;
            // stone and CBC's own bronze block still fall back to vanilla values.
            assertEquals("cbc_direct", sources.get("minecraft:obsidian"));
            assertEquals("vanilla_fallback", sources.get("minecraft:stone"));
            assertEquals("vanilla_fallback", sources.get("createbigcannons:bronze_block"));
            // The summary counts per namespace, and exactly one minecraft block is cbc_direct.
            assertEquals(1, report.getAsJsonObject("summary").getAsJsonObject("minecraft").get("cbc_direct").getAsInt());
        }
    }

    @Test
    void handThenReloadReachesCbcByTheCheapestReload() throws Exception {
        try (Server server = new Server(dir, Server.MOD, Server.CBC)) {
            // since(0) reads everything logged from startup onward, including the line about the
            // datapack.
            assertTrue(server.since(0).contains("auto-enabled datapack 'file/garreto_overrides'"));
            server.run("give minecraft:stone");
            // hand writes an id rule for the block in the main hand, with hardness 2 and toughness
            // 10.
            server.run("garreto hand 2 10");
            // After a rule for a minecraft block, the reload is expected to take the CBC-only
            // path.
            assertTrue(server.run("garreto reload").contains("CBC-only reload completed"));
            // The CBC live line shows the values CBC now holds, with three decimals.
            assertTrue(server.run("garreto inspect minecraft:stone").contains("CBC live   : hardness=2.000 toughness=10.000 (source=cbc_direct)"));
            server.run("give createbigcannons:bronze_block");
            server.run("garreto hand 3 40");
            // After a rule for a createbigcannons block, the same command must not take the
            // CBC-only path and instead reloads the data packs.
            String full = server.run("garreto reload");
            assertFalse(full.contains("CBC-only reload completed"), full);
            assertTrue(full.contains("Reloaded data packs [vanilla, file/garreto_overrides]"), full);
            assertTrue(server.run("garreto inspect createbigcannons:bronze_block").contains("hardness=3.000 toughness=40.000 (source=cbc_direct)"));
        }
    }

    @Test
    void generateFlatThenGameReloadReachesCbc() throws Exception {
        try (Server server = new Server(dir, Server.MOD, Server.CBC)) {
            // generate flat writes hardness 5 and toughness 10 for each createbigcannons block but
            // only asks for /reload; the game's own reload must then carry the values to CBC.
            assertTrue(server.run("garreto generate flat 5 10 createbigcannons").contains("Run /reload to apply."));
            assertTrue(server.run("reload").contains("Reloading!"));
            String inspect = server.run("garreto inspect createbigcannons:cast_iron_block");
            assertTrue(inspect.contains("CBC live   : hardness=5.000 toughness=10.000 (source=cbc_direct)"), inspect);
        }
    }

    /**
     * Refills a 13 by 13 by 13 stone cube (x 0 to 12, y 59 to 71, z -6 to 6) so each blast starts
     * from the same terrain, optionally puts obsidian at 6 65 0, then blasts at that block's
     * centre with power 6 and returns the number of blocks destroyed.
     */
    private static int blast(Server server, String command, boolean obsidianCore) throws Exception {
        server.run("fill 0 59 -6 12 71 6 minecraft:stone");
        if (obsidianCore) server.run("setblock 6 65 0 minecraft:obsidian");
        return server.blast(command + " 6.5 65.5 0.5 6");
    }

    @Test
    void cbcBlastsFollowTheConfigAndOverridesWhileVanillaBlastsDoNot() throws Exception {
        try (Server server = new Server(dir, Server.MOD, Server.CBC)) {
            // Baseline for a vanilla explosion; a shell of the same power must destroy a different
            // number of blocks.
            int vanilla = blast(server, "explode", false);
            assertNotEquals(vanilla, blast(server, "cbc shell", false));
            int shell = blast(server, "cbc shell", true);
            // Each row holds a key, a changed value and then the value to restore, which must
            // equal the starting value because the shell count is expected to come back after the
            // loop.
            String[][] knobs = {{"exponent", "0.2", "0.5"}, {"origin_cap", "20.0", "2.0"},
                    {"min_floor", "5.0", "0.3"}, {"air_loss_multiplier", "1.0", "2.5"}};
            for (String[] knob : knobs) {
                server.setConfig(knob[0], knob[1]);
                assertNotEquals(shell, blast(server, "cbc shell", true), knob[0]);
                // Each knob changes only CBC blasts, so the vanilla count stays the same.
                assertEquals(vanilla, blast(server, "explode", false), knob[0]);
                server.setConfig(knob[0], knob[2]);
            }
            assertEquals(shell, blast(server, "cbc shell", true));
            server.run("give minecraft:stone");
            // An override of hardness 1 and toughness 100 on stone moves the shell result but
            // again not the vanilla one.
            server.run("garreto hand 1 100");
            server.run("garreto reload");
            assertNotEquals(shell, blast(server, "cbc shell", true));
            assertEquals(vanilla, blast(server, "explode", false));
        }
    }

    @Test
    void clampClearDropsTheClampedValueFromCbc() throws Exception {
        try (Server server = new Server(dir, Server.MOD, Server.CBC)) {
            // The bedrock armour file in the mod's datapack, which clamp clear must delete.
            Path file = dir.resolve("world/datapacks/garreto_overrides/data/minecraft/block_armor/bedrock.json");
            server.run("garreto clamp 10 100");
            // With a clamp of 10 and 100, CBC is expected to show bedrock with hardness 0 and
            // toughness 100; after the clear, it is back to -1 and 3600000 from vanilla_fallback.
            assertTrue(server.run("garreto inspect minecraft:bedrock").contains("CBC live   : hardness=0.000 toughness=100.000 (source=cbc_direct)"));
            server.run("garreto clamp clear");
            assertFalse(Files.exists(file));
            String inspect = server.run("garreto inspect minecraft:bedrock");
            assertTrue(inspect.contains("CBC live   : hardness=-1.000 toughness=3600000.000 (source=vanilla_fallback)"), inspect);
        }
    }
}
