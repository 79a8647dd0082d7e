// Stand-in for Minecraft's ResourceLocation ("namespace:path").
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /** Parses "ns:path" ("minecraft" for a bare path); null when either part has invalid characters. */
    public static ResourceLocation m_135820_(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) return null;
        return new ResourceLocation(namespace, path);
    }

    public String m_135827_() { return namespace; }
    public String m_135815_() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }
}
