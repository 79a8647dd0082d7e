package com.garreto.config;

import java.util.regex.Pattern;

/**
 * One {@code [[rules]]} entry of overrides.toml: a matcher with its pattern,
 * and the hardness / toughness it assigns (null keeps the vanilla value for
 * that axis).
 */
public final class OverrideRule {

    private final String matcher;
    private final String pattern;
    private final Double hardness;
    private final Double toughness;
    /** Compiled form of a glob or regex pattern; null for the other matchers. */
    private final Pattern compiled;

    private OverrideRule(String matcher, String pattern, Double hardness, Double toughness, Pattern compiled) {
        this.matcher = matcher;
        this.pattern = pattern;
        this.hardness = hardness;
        this.toughness = toughness;
        this.compiled = compiled;
    }

    /**
     * @throws IllegalArgumentException for an unknown matcher, a missing pattern
     *         or a regex that does not compile
     */
    public static OverrideRule of(String matcher, String pattern, Double hardness, Double toughness) {
        if (pattern == null || pattern.isEmpty()) {
            throw new IllegalArgumentException("missing pattern for matcher '" + matcher + "'");
        }
        Pattern compiled = switch (matcher == null ? "" : matcher) {
            case "mod", "mod_contains", "id", "id_contains", "path_contains" -> null;
            case "glob" -> Pattern.compile(globToRegex(pattern));
            // PatternSyntaxException is an IllegalArgumentException.
            case "regex" -> Pattern.compile(pattern);
            default -> throw new IllegalArgumentException("unknown matcher '" + matcher + "'");
        };
        return new OverrideRule(matcher, pattern, hardness, toughness, compiled);
    }

    private static String globToRegex(String glob) {
        StringBuilder sb = new StringBuilder();
        for (String part : glob.split("((?<=[*?])|(?=[*?]))")) {
            sb.append(switch (part) {
                case "*" -> ".*";
                case "?" -> ".";
                default -> Pattern.quote(part);
            });
        }
        return sb.toString();
    }

    public String matcher() { return matcher; }
    public Double hardness() { return hardness; }
    public Double toughness() { return toughness; }

    public boolean matches(String fullId, String namespace, String path) {
        return switch (matcher) {
            case "mod" -> namespace.equals(pattern);
            case "mod_contains" -> namespace.contains(pattern);
            case "id" -> fullId.equals(pattern);
            case "id_contains" -> fullId.contains(pattern);
            case "path_contains" -> path.contains(pattern);
            default -> compiled.matcher(fullId).matches();
        };
    }

    @Override
    public String toString() {
        return matcher + " \"" + pattern + "\" -> h=" + hardness + " t=" + toughness;
    }
}
