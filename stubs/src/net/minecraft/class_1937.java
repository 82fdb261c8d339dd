// Stand-in for Minecraft's World (class_1937): a world known by its registry key.
package net.minecraft;

public class class_1937 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = class_5321.of(class_2960.method_60656("overworld"));
    /** NETHER */
    public static final class_5321<class_1937> field_25180 = class_5321.of(class_2960.method_60656("the_nether"));
    /** END */
    public static final class_5321<class_1937> field_25181 = class_5321.of(class_2960.method_60656("the_end"));

    private final class_5321<class_1937> key;

    public class_1937(class_5321<class_1937> key) {
        this.key = key;
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return key;
    }
}
