// Stand-in for Minecraft's Identifier (class_2960): "namespace:path".
package net.minecraft;

public record class_2960(String namespace, String path) {
    /** of("ns:path"); no namespace means minecraft */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        // Unlike the game's, never rejects characters.
        return colon < 0 ? method_60656(id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    /** ofVanilla("path") */
    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
