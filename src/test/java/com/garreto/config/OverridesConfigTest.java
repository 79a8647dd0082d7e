/*
 * Tests OverridesConfig reading and writing overrides.toml in a JUnit temporary folder. They cover
 * the template written and parsed on a first load, a bad rule being skipped, null for a file that
 * does not parse, and the writers appendOrUpdateIdRule and setClamp, each checked by loading the
 * file back.
 */
package com.garreto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverridesConfigTest {

    @TempDir
    Path dir;

    @Test
    void firstLoadWritesAndParsesTheTemplate() {
        // The garreto folder does not exist yet in the fresh temp folder, so the load has to
        // create it as well as the file.
        Path file = dir.resolve("garreto/overrides.toml");
        OverridesConfig.Loaded loaded = OverridesConfig.loadFrom(file);
        assertTrue(Files.exists(file));
        // The template is expected to hold two rules, the first matching minecraft:obsidian and
        // the second a glob, with no active clamp.
        assertEquals(2, loaded.rules().size());
        assertTrue(loaded.rules().get(0).matches("minecraft:obsidian", "minecraft", "obsidian"));
        assertEquals("glob", loaded.rules().get(1).matcher());
        assertFalse(loaded.clamp().isActive());
    }

    @Test
    void aBadRuleIsSkippedAndTheRestLoad() throws Exception {
        Path file = dir.resolve("overrides.toml");
        // The first rule's matcher is unknown, so OverrideRule.of throws for it; the load must
        // drop only that rule and keep the second, whose integer toughness 3 reads back as 3.0 and
        // whose unset hardness stays null.
        Files.writeString(file, """
                [[rules]]
                matcher = "nope"
                pattern = "x"
                [[rules]]
                matcher = "mod"
                pattern = "minecraft"
                toughness = 3
                """);
        OverridesConfig.Loaded loaded = OverridesConfig.loadFrom(file);
        assertEquals(1, loaded.rules().size());
        assertEquals(3.0, loaded.rules().get(0).toughness());
        assertNull(loaded.rules().get(0).hardness());
    }

    @Test
    void anUnparsableFileGivesNull() throws Exception {
        Path file = dir.resolve("overrides.toml");
        // An unclosed table header and a key with no value make the TOML unparsable, and the load
        // is expected to return null rather than throw.
        Files.writeString(file, "[[rules]\nmatcher = ");
        assertNull(OverridesConfig.loadFrom(file));
    }

    @Test
    void appendOrUpdateIdRuleAddsThenUpdates() throws Exception {
        Path file = dir.resolve("overrides.toml");
        // True when a rule is added and false when an existing one is updated. The file does not
        // exist beforehand, and the load finds three rules with stone third, so the template's two
        // rules come first.
        assertTrue(OverridesConfig.appendOrUpdateIdRule(file, "minecraft:stone", 2.0, 10.0));
        // A null toughness in the update keeps the earlier 10.0, while hardness becomes 3.0.
        assertFalse(OverridesConfig.appendOrUpdateIdRule(file, "minecraft:stone", 3.0, null));
        OverridesConfig.Loaded loaded = OverridesConfig.loadFrom(file);
        assertEquals(3, loaded.rules().size());
        OverrideRule stone = loaded.rules().get(2);
        assertTrue(stone.matches("minecraft:stone", "minecraft", "stone"));
        assertEquals(3.0, stone.hardness());
        assertEquals(10.0, stone.toughness());
    }

    @Test
    void setClampWritesThenClearsTheTable() throws Exception {
        Path file = dir.resolve("overrides.toml");
        // A null cap stays unset; with both caps null the whole [clamp] table is removed instead
        // of being written empty.
        OverridesConfig.setClamp(file, 50.0, null);
        OverridesConfig.Clamp clamp = OverridesConfig.loadFrom(file).clamp();
        assertEquals(50.0, clamp.maxHardness());
        assertNull(clamp.maxToughness());
        OverridesConfig.setClamp(file, null, null);
        assertFalse(OverridesConfig.loadFrom(file).clamp().isActive());
        assertFalse(Files.readString(file).contains("[clamp]"));
    }
}
