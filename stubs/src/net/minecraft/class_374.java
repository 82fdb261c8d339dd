// Stand-in for Minecraft's ToastManager (class_374): shows toasts, updates them with the time they have been
// shown and drops those that ask to hide.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
    private static final class Entry {
        final class_368 toast;
        final long shownAt = System.currentTimeMillis();

        Entry(class_368 toast) {
            this.toast = toast;
        }
    }

    private final List<Entry> shown = new ArrayList<>();

    /** add */
    public void method_1999(class_368 toast) {
        shown.add(new Entry(toast));
    }

    /** The notification display time multiplier (the accessibility option; 1.0 by default). */
    public double method_48221() {
        return 1.0;
    }

    /** One update of every toast shown; the hidden ones go. */
    public void update() {
        long now = System.currentTimeMillis();
        shown.removeIf(e -> {
            e.toast.method_61989(this, now - e.shownAt);
            return e.toast.method_61988() == class_368.class_369.field_2209;
        });
    }

    /** Draws each toast shown, each into a context of its own. */
    public List<class_332> draw(class_327 font) {
        List<class_332> drawn = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Entry e : shown) {
            class_332 context = new class_332();
            e.toast.method_1986(context, font, now - e.shownAt);
            drawn.add(context);
        }
        return drawn;
    }
}
