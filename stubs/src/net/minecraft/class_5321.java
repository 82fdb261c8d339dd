// Stand-in for Minecraft's RegistryKey (class_5321): one key a value, compared by identity.
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 value;

    private class_5321(class_2960 value) {
        this.value = value;
    }

    /**
     * Unlike Minecraft, which interns keys, every call here gives a new key.
     */
    public static <T> class_5321<T> of(class_2960 value) {
        return new class_5321<>(value);
    }
}
