// Stand-in for Minecraft's Items (class_1802): the two items the mod shows as toast icons.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8204 = new class_1792();
    public static final class_1792 field_8251 = new class_1792();

    private class_1802() {}
}
