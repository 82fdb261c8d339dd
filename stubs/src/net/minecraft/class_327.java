// Stand-in for Minecraft's TextRenderer (class_327): a fixed font, 6 pixels a visible character,
// § formatting codes counting nothing.
package net.minecraft;

public class class_327 {
    public static final int CHAR_WIDTH = 6;

    /** getWidth */
    public int method_1727(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else width += CHAR_WIDTH;
        }
        return width;
    }

    /** trimToWidth: the longest start of the text that fits in the width. */
    public String method_27523(String text, int width) {
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') {
                i++;
                continue;
            }
            if (used + CHAR_WIDTH > width) return text.substring(0, i);
            used += CHAR_WIDTH;
        }
        return text;
    }
}
