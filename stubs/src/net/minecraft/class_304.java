// Stand-in for Minecraft's KeyBinding (class_304): a named key in a category, counting its presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private final String translationKey;
    private final int code;
    private final class_11900 category;
    private int timesPressed;

    public class_304(String translationKey, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    /** wasPressed: true once per press not yet consumed. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Adds a binding to the game's options (KeyBindingHelper does this). */
    public static void register(class_304 binding) {
        REGISTERED.add(binding);
    }

    /** A key pressed with no screen open: every binding on it counts a press. */
    public static void onKeyPressed(int code) {
        for (class_304 binding : REGISTERED) {
            if (binding.code == code) binding.timesPressed++;
        }
    }

    public static List<class_304> registered() {
        return List.copyOf(REGISTERED);
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public int getCode() {
        return code;
    }

    public class_11900 getCategory() {
        return category;
    }

    /** KeyBinding.Category */
    public record class_11900(class_2960 id) {
        /** MISC */
        public static final class_11900 field_62556 = new class_11900(class_2960.method_60656("misc"));
    }
}
