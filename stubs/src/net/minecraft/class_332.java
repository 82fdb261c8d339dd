// Stand-in for Minecraft's DrawContext (class_332): draws nothing, records the text and fills drawn
// (text outside the scissor rectangle is clipped away, and text whose ARGB colour has alpha 0 draws nothing,
// as in 1.21.9), so that a screen can be printed.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class class_332 {
    public record DrawnText(int x, int y, String text, int color) {}

    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    /** drawCenteredTextWithShadow */
    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        record(centerX - font.method_1727(text) / 2, y, text, color);
    }

    /** drawText */
    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        record(x, y, text, color);
    }

    /** drawText of an OrderedText */
    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        record(x, y, text.asString(), color);
    }

    /** enableScissor */
    public void method_44379(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /** disableScissor */
    public void method_44380() {
        scissors.pop();
    }

    /** drawGuiTexture: textures are not recorded */
    public void method_52706(class_10799.Pipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
    }

    /** drawItem: items are not recorded */
    public void method_51445(class_1799 stack, int x, int y) {
    }

    private void record(int x, int y, String text, int color) {
        int[] clip = scissors.peek();
        if (color >>> 24 == 0) return;
        // Text is kept or dropped whole by its 9-pixel line, testing only top, bottom and right
        // edges; the game clips each pixel.
        if (clip != null && (y + 9 <= clip[1] || y >= clip[3] || x >= clip[2])) return;
        texts.add(new DrawnText(x, y, text, color));
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public List<Fill> fills() {
        return fills;
    }
}
