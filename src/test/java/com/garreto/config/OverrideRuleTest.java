/*
 * Unit tests for OverrideRule. One test checks each of the seven matchers with a pattern that
 * should match a block id and one that should not. The other checks that of rejects an unknown or
 * null matcher, a missing pattern and a regex that does not compile.
 */
package com.garreto.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OverrideRuleTest {

    /**
     * Splits the id at its first colon into the namespace and path that matches takes, and leaves
     * hardness and toughness null because neither one affects matching; an id with no colon would
     * make substring throw, since indexOf gives -1.
     */
    private static boolean matches(String matcher, String pattern, String fullId) {
        int colon = fullId.indexOf(':');
        return OverrideRule.of(matcher, pattern, null, null)
                .matches(fullId, fullId.substring(0, colon), fullId.substring(colon + 1));
    }

    @Test
    void eachMatcherMatchesItsPartOfTheId() {
        assertTrue(matches("mod", "rechiseled", "rechiseled:obsidian_bricks"));
        // mod compares the whole namespace with equals, so the prefix rechisel fails.
        assertFalse(matches("mod", "rechisel", "rechiseled:obsidian_bricks"));
        assertTrue(matches("mod_contains", "chisel", "rechiseled:obsidian_bricks"));
        // mod_contains looks only in the namespace, so obsidian, which is in the path, does not
        // count.
        assertFalse(matches("mod_contains", "obsidian", "rechiseled:obsidian_bricks"));
        assertTrue(matches("id", "minecraft:obsidian", "minecraft:obsidian"));
        assertFalse(matches("id", "minecraft:obsidian", "minecraft:crying_obsidian"));
        assertTrue(matches("id_contains", "ft:crying", "minecraft:crying_obsidian"));
        // id_contains searches the full id as one string, so a pattern may span the colon;
        // ft:obsidian fails because crying_ sits between the two parts.
        assertFalse(matches("id_contains", "ft:obsidian", "minecraft:crying_obsidian"));
        assertTrue(matches("path_contains", "bricks", "rechiseled:obsidian_bricks"));
        // path_contains never looks at the namespace.
        assertFalse(matches("path_contains", "rechiseled", "rechiseled:obsidian_bricks"));
        assertTrue(matches("glob", "rechiseled:obsidian_*", "rechiseled:obsidian_bricks"));
        assertTrue(matches("glob", "minecraft:?irt", "minecraft:dirt"));
        assertFalse(matches("glob", "rechiseled:obsidian_*", "rechiseled:stone_bricks"));
        // Glob text outside * and ? is quoted, so the dot is literal and stone.* needs a real dot
        // after stone.
        assertFalse(matches("glob", "minecraft:stone.*", "minecraft:stone_bricks"));
        assertTrue(matches("regex", "minecraft:(stone|dirt)", "minecraft:dirt"));
        // Regex must match the whole id, not just a part of it, so stone alone fails.
        assertFalse(matches("regex", "stone", "minecraft:stone_bricks"));
    }

    @Test
    void badRulesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> OverrideRule.of("prefix", "minecraft:", 1.0, 1.0));
        // A null matcher reaches the default case and is rejected like an unknown name.
        assertThrows(IllegalArgumentException.class, () -> OverrideRule.of(null, "minecraft:stone", 1.0, 1.0));
        assertThrows(IllegalArgumentException.class, () -> OverrideRule.of("id", null, 1.0, 1.0));
        // The unclosed group fails to compile.
        assertThrows(IllegalArgumentException.class, () -> OverrideRule.of("regex", "minecraft:(stone", 1.0, 1.0));
    }
}
