// Stand-in for Minecraft's Screen (class_437): title, size, children (widgets), focus, and the input and
// render calls the game makes. Widgets are stand-ins of ClickableWidget (class_339).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private final class_2561 title;
    /** client */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;

    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Called by setScreen: takes the client, its text renderer and the GUI size, then initialises. */
    public final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.textRenderer;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    /** init */
    protected void method_25426() {
    }

    /** clearAndInit */
    protected void method_41843() {
        method_37067();
        method_25426();
    }

    /** addDrawableChild */
    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** clearChildren */
    protected void method_37067() {
        children.clear();
        focused = null;
    }

    /** setFocused */
    public void method_25395(class_339 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    /** render: the background, then the children */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_339 child : List.copyOf(children)) child.render(context);
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /** mouseClicked: to the first child under the mouse that takes it, which gets the focus */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 child : List.copyOf(children)) {
            if (child.mouseClicked(click)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    /** mouseReleased */
    public boolean method_25406(class_11909 click) {
        return false;
    }

    /** mouseDragged */
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    /** mouseScrolled */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** keyPressed: Escape closes when shouldCloseOnEsc, other keys go to the focused child */
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.keyPressed(input);
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    public class_2561 getTitle() {
        return title;
    }

    public List<class_339> children() {
        return List.copyOf(children);
    }

    public class_339 getFocused() {
        return focused;
    }
}
