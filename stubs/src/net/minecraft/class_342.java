// Stand-in for Minecraft's TextFieldWidget (class_342): one line of text typed while focused.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** setText: cut to the maximum length; the changed listener hears it */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setChangedListener */
    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    /** setDrawsBackground: the stand-in draws no background either way */
    public void method_1858(boolean drawsBackground) {
    }

    /** Characters typed into the field. */
    public void write(String typed) {
        method_1852(text + typed);
    }

    @Override
    public boolean keyPressed(class_11908 input) {
        if (input.comp_4795() == 259 && !text.isEmpty()) { // Backspace
            method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public String describe() {
        String shown = text.isEmpty() && placeholder != null ? "(" + placeholder.getString() + ")" : "\"" + text + "\"";
        return "[text field] " + shown + (method_25370() ? " (focused)" : "");
    }
}
