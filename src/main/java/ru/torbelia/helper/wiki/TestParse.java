/*
 * Estimates how many display lines a saved wiki page takes. It reads a local HTML file, parses it
 * with WikiParser.parseHtml and skips H1 paragraphs. Each remaining paragraph is rebuilt as one
 * §-styled string and wrapped with WikiRenderHelper.wrapString at width 250, and the segment
 * counts are summed.
 */
package ru.torbelia.helper.wiki;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TestParse {
    public static void main(String[] args) throws Exception {
        String html = Files.readString(Path.of("temp_f_drinks.html"));
        List<WikiParser.WikiParagraph> paras = WikiParser.parseHtml(html);
        int totalLines = 0;
        for (WikiParser.WikiParagraph p : paras) {
            if (p.type == WikiParser.ParagraphType.H1) continue;
            StringBuilder sb = new StringBuilder();
            if (p.type == WikiParser.ParagraphType.LI) sb.append("• ");
            for (WikiParser.TextRun run : p.runs) {
                // A newline inside a run becomes a space, and each piece gets its own style plus a
                // §r reset; a run "a\nb" with style §l appends "§la§r §lb§r".
                String[] parts = run.text.split("\n", -1);
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) sb.append(" ");
                    if (!run.style.isEmpty()) sb.append(run.style);
                    sb.append(parts[i]);
                    if (!run.style.isEmpty()) sb.append("§r");
                }
            }
            // A paragraph that produced no text still occupies one line.
            if (sb.length() == 0) { totalLines++; continue; }
            
            List<String> wrapped = WikiRenderHelper.wrapString(null, sb.toString(), 250);
            totalLines += wrapped.size();
        }
        System.out.println("Total lines for Drinks: " + totalLines);
    }
}
