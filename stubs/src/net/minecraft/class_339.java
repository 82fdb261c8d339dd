// Stand-in for Minecraft's ClickableWidget (class_339): a widget with a box, a message, active and focused
// states. It draws nothing; describe() says what it shows.
package net.minecraft;

public abstract class class_339 {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected final class_2561 message;
    /** active: an inactive widget ignores clicks */
    public boolean field_22763 = true;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setFocused */
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    /** isFocused */
    public boolean method_25370() {
        return focused;
    }

    public class_2561 getMessage() {
        return message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Takes a click under it while active. */
    public boolean mouseClicked(class_11909 click) {
        if (!field_22763 || !isMouseOver(click.comp_4798(), click.comp_4799())) return false;
        onClick();
        return true;
    }

    protected void onClick() {
    }

    public boolean keyPressed(class_11908 input) {
        return false;
    }

    public void render(class_332 context) {
    }

    /** One line saying what the widget shows and its state. */
    public abstract String describe();
}
