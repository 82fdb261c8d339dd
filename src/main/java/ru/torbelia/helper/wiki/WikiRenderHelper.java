/*
 * Client-side helpers for drawing wiki text and panels, and for wrapping text that carries §
 * formatting codes into lines that fit a pixel width. The drawString overloads force an opaque
 * alpha before handing the text to the graphics context. drawPremiumBox fills a dark rectangle and
 * then paints thin edges over it. wrapString measures one character at a time and carries the
 * active color and format codes onto each continued line, using getActiveStyleAtEnd to work them
 * out.
 */
package ru.torbelia.helper.wiki;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class WikiRenderHelper {

    public static void drawString(class_332 graphics, class_327 font, String text, int x, int y, int color, boolean shadow) {
        // If the alpha byte is zero, as in 0xFFFFFF, the color becomes 0xFFFFFFFF so plain RGB
        // text is not drawn invisible; any nonzero alpha is kept as given.
        if ((color & 0xFF000000) == 0) color |= 0xFF000000;
        graphics.method_51433(font, text, x, y, color, shadow);
    }

    public static void drawString(class_332 graphics, class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFF000000) == 0) color |= 0xFF000000;
        graphics.method_51430(font, text, x, y, color, shadow);
    }

    public static void drawPremiumBox(class_332 graphics, int x, int y, int width, int height, int highlightColor) {
        int bgColor = 0xCC111116;
        int borderColor = 0x22FFFFFF;
        // The background goes first so the edges paint over it. The left and right edges start at
        // y + 1 to leave the highlighted top row intact, and the bottom edge runs only between the
        // side edges.
        graphics.method_25294(x, y, x + width, y + height, bgColor);
        graphics.method_25294(x, y, x + width, y + 1, highlightColor);
        graphics.method_25294(x, y + 1, x + 1, y + height, borderColor);
        graphics.method_25294(x + width - 1, y + 1, x + width, y + height, borderColor);
        graphics.method_25294(x + 1, y + height - 1, x + width - 1, y + height, borderColor);
    }

    public static List<String> wrapString(class_327 font, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;

        String remaining = text;
        String currentStyle = "";

        while (!remaining.isEmpty()) {
            // Without a font, every character counts as 6 pixels, so "hello" measures 30; a
            // remainder that fits whole ends the loop.
            if ((font != null ? font.method_1727(remaining) : remaining.length() * 6) <= maxWidth) {
                // A remainder that is only whitespace produces no line.
                if (!remaining.trim().isEmpty()) {
                    lines.add(remaining);
                }
                break;
            }

            int lastSpace = -1;
            int width = 0;
            int breakPos = -1;
            
            boolean inSection = false;
            String tempStyle = currentStyle;

            for (int i = 0; i < remaining.length(); i++) {
                char c = remaining.charAt(i);
                
                // A § and the character after it add no width. A color code or r replaces the
                // style, while l, o, n, m or k add to it.
                if (c == '§') {
                    inSection = true;
                    continue;
                }

                if (inSection) {
                    inSection = false;
                    char fmt = Character.toLowerCase(c);
                    if (fmt == 'r') {
                        tempStyle = "";
                    } else if ((fmt >= '0' && fmt <= '9') || (fmt >= 'a' && fmt <= 'f')) {
                        tempStyle = "§" + fmt;
                    } else if (fmt == 'l' || fmt == 'o' || fmt == 'n' || fmt == 'm' || fmt == 'k') {
                        tempStyle += "§" + fmt;
                    }
                    continue;
                }

                if (c == ' ') lastSpace = i;
                
                boolean isBold = tempStyle.contains("§l") || tempStyle.contains("§L");
                int charWidth = font != null ? font.method_1727(String.valueOf(c)) : 6;
                // Bold text is one pixel wider per visible character, so spaces keep their plain
                // width.
                if (isBold && c != ' ') charWidth += 1;

                width += charWidth;

                if (width > maxWidth) {
                    // With no font and maxWidth 10, "abcd" overflows at 'b' (width 12) with no
                    // space, so breakPos is 1. If the first measured character alone is too wide,
                    // it is still included so each pass consumes text.
                    breakPos = (lastSpace > 0) ? lastSpace : (width == charWidth ? i + 1 : i); // at least one visible character
                    break;
                }
            }

            // If nothing overflowed while measuring, the whole remainder becomes the line.
            if (breakPos <= 0) breakPos = remaining.length();

            String line = remaining.substring(0, breakPos);
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }

            // The empty starting style is enough here, because the line already begins with the
            // previous line's codes.
            currentStyle = getActiveStyleAtEnd(line, "");

            // Trimming drops the space at the break and any trailing blanks; if nothing is left,
            // wrapping ends.
            String nextPart = remaining.substring(breakPos).trim();
            if (nextPart.isEmpty()) break;

            // Repeating the style codes makes the next line render in the same style, and lets the
            // measuring loop count it as bold.
            remaining = currentStyle + nextPart;
        }

        return lines;
    }

    /**
     * This applies the same code rules as wrapString. For example, "§cHi §lX" ends with "§c§l",
     * and unknown code letters change nothing.
     */
    static String getActiveStyleAtEnd(String text, String initialStyle) {
        String current = initialStyle;
        boolean inSection = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') { inSection = true; continue; }
            if (inSection) {
                inSection = false;
                char fmt = Character.toLowerCase(c);
                if (fmt == 'r') current = "";
                else if ((fmt >= '0' && fmt <= '9') || (fmt >= 'a' && fmt <= 'f')) current = "§" + fmt;
                else if (fmt == 'l' || fmt == 'o' || fmt == 'n' || fmt == 'm' || fmt == 'k') current += "§" + fmt;
            }
        }
        return current;
    }
}
