/*
 * Wraps text to a width estimated without a font: each visible character counts 6 units, non-space
 * characters count one more while a bold code is in force, and § codes count nothing. wrapString
 * breaks at the last space before the limit. getActiveStyleAtEnd carries the style still active at
 * each break onto the next line. main prints the lines for one sample sentence at width 100.
 */
package ru.torbelia.helper.wiki;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Standalone helper to test string wrapping.
 */
@Environment(EnvType.CLIENT)
public class TestWrap {
    public static List<String> wrapString(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;

        // With at least 10 units, a line always has room for one 6-unit character.
        if (maxWidth < 10) maxWidth = 10; // safety

        String remaining = text;
        String currentStyle = "";
        // Each pass adds at most one line, so the cap bounds both the passes and the output.
        int safetyLimit = 2000; // safety limit for loop iterations
        
        while (!remaining.isEmpty() && safetyLimit-- > 0) {
            // Estimate if fits
            boolean fits = remaining.length() * 6 <= maxWidth;
            
            if (!fits) {
                int lastSpace = -1;
                int breakPos = -1;
                int runWidth = 0;
                boolean inSection = false;
                // Codes met during the scan are appended to the inherited style, so bold switched
                // on earlier in the line widens later characters.
                String tempStyle = currentStyle;
                
                for (int i = 0; i < remaining.length(); i++) {
                    char c = remaining.charAt(i);
                    if (c == '§') {
                        inSection = true;
                        continue;
                    }
                    if (inSection) {
                        inSection = false;
                        tempStyle += "§" + c;
                        continue;
                    }
                    
                    if (c == ' ') {
                        lastSpace = i;
                    }
                    
                    boolean isBold = tempStyle.contains("§l") || tempStyle.contains("§L");
                    int charWidth = 6;
                    if (isBold && c != ' ') charWidth += 1;
                    
                    runWidth += charWidth;
                    
                    if (runWidth > maxWidth) {
                        // Example at width 100: for "aaaa " followed by 16 b's, the width reaches
                        // 102 at index 16 and the last space is at 4, so the line is "aaaa".
                        breakPos = lastSpace > 0 ? lastSpace : i;
                        break;
                    }
                }
                
                // No break point found: keep the rest as one line
                if (breakPos < 0) {
                    // This case is reached when the estimate failed only because § codes inflated
                    // the length, and no visible character overflowed.
                    if (!remaining.trim().isEmpty()) lines.add(remaining);
                    break;
                }
                
                // Safety: absolutely ensure breakPos moves forward
                if (breakPos == 0) breakPos = 1;
                
                String line = remaining.substring(0, breakPos);
                // Whitespace-only segments are dropped, but their style is still carried forward.
                if (!line.trim().isEmpty()) lines.add(line);
                     
                // A line "§lfoo §rbar" yields "", so the next line starts unstyled.
                currentStyle = getActiveStyleAtEnd(line, ""); // line already starts with currentStyle
                String nextPart = remaining.substring(breakPos);
                
                // Strip leading spaces after the wrap
                int trimStart = 0;
                while (trimStart < nextPart.length() && nextPart.charAt(trimStart) == ' ') trimStart++;
                nextPart = nextPart.substring(trimStart);
                
                if (nextPart.isEmpty()) break;
                remaining = currentStyle + nextPart; // Prepend style
            } else {
                if (!remaining.trim().isEmpty()) lines.add(remaining);
                break;
            }
        }
        return lines;
    }

    private static String getActiveStyleAtEnd(String text, String defaultStyle) {
        String current = defaultStyle;
        // The loop stops one character early, so a trailing lone § is ignored. A §r or §R clears
        // everything gathered so far, and other codes accumulate, so "§e§lA" yields "§e§l".
        for (int i = 0; i < text.length() - 1; i++) {
            if (text.charAt(i) == '§') {
                char c = text.charAt(i + 1);
                if (c == 'r' || c == 'R') {
                    current = "";
                } else {
                    current += "§" + c;
                }
                i++; 
            }
        }
        return current;
    }

    public static void main(String[] args) {
        String text = "Это длинный текст, который должен быть разделен на несколько строк. Проверим, как он работает.";
        // At width 100 a line holds at most 16 visible characters, so the sentence splits into
        // several lines at spaces.
        List<String> lines = wrapString(text, 100);
        System.out.println("Lines: " + lines.size());
        for (String s : lines) {
            System.out.println(s);
        }
    }
}
