/*
 * Integration tests that run the server with only the mod jar, so CBC is absent, and check console
 * output and the files the mod writes in the game directory. They cover the files and status after
 * the first start, config following an edit of the toml, dump, generate, inspect, hand with reload
 * and its diff, clamp, overrides list and show, and an edited overrides.toml applied by itself
 * while a hand write is not. They also check that a vanilla explosion destroys as many blocks with
 * the mod as without it, and that bad input is refused.
 */
package com.garreto.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs without CBC, through the stand-in server with the mod jar in mods/. */
class ServerIT {

    @TempDir
    Path dir;

    @Test
    void loadStartsWithTheTemplateAndStatusSaysCbcIsAbsent() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            // On the first start the mod is expected to write the overrides template, the common
            // config and, from the template's obsidian rule, a block_armor file in the world's
            // garreto_overrides datapack.
            assertTrue(Files.readString(dir.resolve("config/garreto/overrides.toml")).contains("pattern   = \"minecraft:obsidian\""));
            assertTrue(Files.exists(dir.resolve("config/garreto-common.toml")));
            assertTrue(Files.exists(dir.resolve("world/datapacks/garreto_overrides/data/minecraft/block_armor/obsidian.json")));
            // Without CBC both status flags are false.
            assertTrue(server.run("garreto status").contains("CBC loaded=false, reflection bridge usable=false"));
            assertTrue(server.run("garreto help").contains("/garreto clamp clear"));
        }
    }

    @Test
    void configShowsAnEditOfTheToml() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            // config prints the live values in aligned columns; setConfig fails the test if the
            // edited value does not appear within its wait.
            assertTrue(server.run("garreto config").contains("exponent            = 0.5"));
            server.setConfig("exponent", "0.8");
        }
    }

    @Test
    void dumpWritesAllBlocksOrOneMod() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            JsonObject all = Server.json(Server.fileIn(server.run("garreto dump")));
            // All 9 blocks the server knows are in the minecraft namespace, and stone is the ninth
            // entry of the dump, at index 8.
            assertEquals(9, all.get("count").getAsInt());
            JsonObject stone = all.getAsJsonArray("blocks").get(8).getAsJsonObject();
            assertEquals("minecraft:stone", stone.get("id").getAsString());
            assertEquals(6.0, stone.get("vanilla_explosion_resistance").getAsDouble());
            // Without CBC each block's source is cbc_unknown.
            assertEquals("cbc_unknown", stone.get("cbc_source").getAsString());
            assertEquals(9, all.getAsJsonObject("summary").getAsJsonObject("minecraft").get("total").getAsInt());
            JsonObject one = Server.json(Server.fileIn(server.run("garreto dump minecraft")));
            assertEquals("minecraft", one.get("filter_modid").getAsString());
            // An unknown mod id still succeeds, with zero entries.
            assertTrue(server.run("garreto dump nomod").contains("dumped 0 nomod entries"));
        }
    }

    @Test
    void generateWritesBlockArmorFilesForOneMod() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            Path armor = dir.resolve("world/datapacks/garreto_overrides/data/minecraft/block_armor");
            // generate vanilla writes one file for each of the 9 minecraft blocks from its vanilla
            // values, so stone gets hardness 1.5 and glass toughness 1.0.
            assertTrue(server.run("garreto generate vanilla minecraft").contains("wrote 9 override(s)"));
            assertEquals(1.5, Server.json(armor.resolve("stone.json")).get("hardness").getAsDouble());
            assertEquals(1.0, Server.json(armor.resolve("glass.json")).get("toughness").getAsDouble());
            // flat then overwrites the same files, so stone's toughness becomes 7.5.
            assertTrue(server.run("garreto generate flat 2 7.5 minecraft").contains("flat hardness=2.0 toughness=7.5"));
            assertEquals(7.5, Server.json(armor.resolve("stone.json")).get("toughness").getAsDouble());
        }
    }

    @Test
    void inspectByIdAndLookedAt() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            String byId = server.run("garreto inspect minecraft:obsidian");
            // Inspect by id is expected to report position 0, 0, 0 and the block's vanilla destroy
            // time and resistance.
            assertTrue(byId.contains("garreto inspect: minecraft:obsidian @ 0, 0, 0"), byId);
            assertTrue(byId.contains("destroy_time=50.0 explosion_resistance=1200.0"), byId);
            assertTrue(byId.contains("(source=cbc_unknown)"), byId);
            // With no id, inspect uses the block looked at, and the test expects it to be the iron
            // block just placed at 9 65 0.
            server.run("setblock 9 65 0 minecraft:iron_block");
            assertTrue(server.run("garreto inspect").contains("minecraft:iron_block @ 9, 65, 0"));
        }
    }

    @Test
    void handThenReloadPrintsTheDiff() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            server.run("give minecraft:stone");
            // The given stone is in the main hand, so hand adds an id rule for it.
            assertTrue(server.run("garreto hand 2 10").contains("added id rule for minecraft:stone"));
            assertTrue(Files.readString(dir.resolve("config/garreto/overrides.toml")).contains("\"minecraft:stone\""));
            String reload = server.run("garreto reload");
            // Three rules (the template's two plus stone), two blocks written (obsidian and stone)
            // and one change; rule 3 hits one block, and a new block is shown with +.
            assertTrue(reload.contains("3 rule(s), 2 block(s) written (0 via clamp), 1 change(s)"), reload);
            assertTrue(reload.contains("rule #3 hits=1"), reload);
            assertTrue(reload.contains("+ minecraft:stone h=2.0 t=10.0"), reload);
            assertTrue(server.run("garreto hand 3 10").contains("updated id rule"));
            // An update is shown with ~ and old->new for each axis, here after overrides reload
            // rather than reload.
            assertTrue(server.run("garreto overrides reload").contains("~ minecraft:stone h=2.0->3.0 t=10.0->10.0"));
            Path toml = dir.resolve("config/garreto/overrides.toml");
            // Appending an unclosed table header breaks the TOML, so the next reload must report a
            // failure.
            Server.save(toml, Files.readString(toml) + "\n[[rules]\n");
            assertTrue(server.run("garreto reload").contains("garreto: reload failed: could not create or parse"));
        }
    }

    @Test
    void clampWritesAndAppliesThenClears() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            Path toml = dir.resolve("config/garreto/overrides.toml");
            String set = server.run("garreto clamp 10 100");
            // With a clamp of 10 and 100, one block falls under the clamp and two are overridden
            // in all; after the clear, one block and one change remain.
            assertTrue(set.contains("1 block(s) now clamped, 2 total overridden"), set);
            assertTrue(Files.readString(toml).contains("max_toughness = 100.0"));
            assertTrue(server.run("garreto clamp clear").contains("1 block(s) overridden, 1 change(s)"));
            assertFalse(Files.readString(toml).contains("max_toughness = 100.0"));
            // The clear removes the clamp values but keeps the file's comment header.
            assertTrue(Files.readString(toml).contains("# Quick commands:"));
        }
    }

    @Test
    void overridesListAndShow() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            // list numbers rules from 1, and the template's second rule is the rechiseled glob.
            assertTrue(server.run("garreto overrides list").contains("#2 glob \"rechiseled:obsidian_*\""));
            JsonObject all = Server.json(Server.fileIn(server.run("garreto overrides show")));
            assertEquals("id", all.getAsJsonArray("blocks").get(0).getAsJsonObject().get("source").getAsString());
            String none = server.run("garreto overrides show createbigcannons");
            // One block is overridden in all, and none of them is under createbigcannons.
            assertTrue(none.contains("0 of 1 block(s) shown (0 id, 0 rule, 0 clamp)"), none);
            server.run("garreto clamp 20 500");
            String list = server.run("garreto overrides list");
            // Once a clamp is set, list also shows its two maxima.
            assertTrue(list.contains("  clamp: max_h=20.0 max_t=500.0"), list);
        }
    }

    @Test
    void anEditOfOverridesAppliesByItselfButHandDoesNot() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            Path toml = dir.resolve("config/garreto/overrides.toml");
            int mark = server.mark();
            // The file is saved without any command, so the watcher must apply it by itself; the
            // new mod rule matches all 9 minecraft blocks, making 3 rules.
            Server.save(toml, Files.readString(toml) + "\n[[rules]]\nmatcher = \"mod\"\npattern = \"minecraft\"\ntoughness = 3.0\n");
            server.await(mark, "garreto overrides applied: 3 rule(s), 9 block(s)");
            server.run("give minecraft:dirt");
            mark = server.mark();
            // hand also writes overrides.toml, but no applied line may follow: the test waits one
            // second and runs one more command, then checks the output since the mark.
            server.run("garreto hand 1 1");
            Thread.sleep(1000);
            assertFalse(server.run("garreto overrides list").isEmpty());
            assertFalse(server.since(mark).contains("overrides applied"), server.since(mark));
        }
    }

    @Test
    void aVanillaBlastIsTheSameWithTheMod() throws Exception {
        int[] destroyed = new int[2];
        for (int i = 0; i < 2; i++) {
            // The same fill and blast run once on a server without mods and once with the mod,
            // each in its own subfolder; the counts must be equal and above zero.
            try (Server server = i == 0 ? new Server(dir.resolve("plain")) : new Server(dir.resolve("mod"), Server.MOD)) {
                server.run("fill 0 59 -6 12 71 6 minecraft:stone");
                destroyed[i] = server.blast("explode 6 65 0 6");
            }
        }
        assertTrue(destroyed[0] > 0);
        assertEquals(destroyed[0], destroyed[1]);
    }

    @Test
    void mistakesAreRefused() throws Exception {
        try (Server server = new Server(dir, Server.MOD)) {
            server.run("give minecraft:stick");
            // Each refusal is checked by its message: a non-block item in hand, generate with no
            // mod id, an unknown mod id, an unknown block, nothing looked at, and a negative clamp
            // value below the argument's lower bound of 0.
            assertTrue(server.run("garreto hand 1 1").contains("main-hand item is not a block (got 1 stick)"));
            assertTrue(server.run("garreto generate vanilla").contains("refusing to generate overrides for ALL blocks"));
            assertTrue(server.run("garreto generate flat 1 1 nomod").contains("no blocks registered under modid 'nomod'"));
            assertTrue(server.run("garreto inspect minecraft:nope").contains("unknown block 'minecraft:nope'"));
            assertTrue(server.run("garreto inspect").contains("no block in range (look directly at one within 20 blocks)"));
            assertTrue(server.run("garreto clamp -1 5").contains("Double must not be less than 0.0, found -1.0"));
        }
    }
}
