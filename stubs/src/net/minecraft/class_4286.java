// Stand-in for Minecraft's CheckboxWidget (class_4286): toggled by a click, telling its callback each time.
package net.minecraft;

public class class_4286 extends class_339 {
    private boolean checked;
    private final Callback callback;

    private class_4286(int x, int y, int width, class_2561 message, boolean checked, Callback callback) {
        super(x, y, width, 17, message);
        this.checked = checked;
        this.callback = callback;
    }

    /** builder */
    public static Builder method_54787(class_2561 message, class_327 textRenderer) {
        return new Builder(message, textRenderer);
    }

    /** isChecked */
    public boolean method_20372() {
        return checked;
    }

    @Override
    protected void onClick() {
        checked = !checked;
        if (callback != null) callback.onValueChange(this, checked);
    }

    @Override
    public String describe() {
        // Text form of the box, giving its mark, its label and an "(inactive)" note when
        // field_22763 is false; the game's checkbox has no such method and only draws itself.
        return "[checkbox] " + (checked ? "[x] " : "[ ] ") + message.getString() + (field_22763 ? "" : " (inactive)");
    }

    @FunctionalInterface
    public interface Callback {
        void onValueChange(class_4286 checkbox, boolean checked);
    }

    public static final class Builder {
        private final class_2561 message;
        private final class_327 textRenderer;
        private int x, y;
        private boolean checked;
        private Callback callback;

        private Builder(class_2561 message, class_327 textRenderer) {
            this.message = message;
            this.textRenderer = textRenderer;
        }

        /** pos */
        public Builder method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** checked */
        public Builder method_54794(boolean checked) {
            this.checked = checked;
            return this;
        }

        /** callback */
        public Builder method_54791(Callback callback) {
            this.callback = callback;
            return this;
        }

        /** build: the box, 4 pixels, then the label */
        public class_4286 method_54788() {
            return new class_4286(x, y, 21 + textRenderer.method_1727(message.getString()), message, checked, callback);
        }
    }
}
