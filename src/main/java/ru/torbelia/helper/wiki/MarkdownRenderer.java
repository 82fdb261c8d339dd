package ru.torbelia.helper.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;

/**
 * Renders Markdown text into Minecraft colour codes and formatted lines.
 *
 * Supported Markdown subset:
 *   **bold**      → §l  (Bold)
 *   __bold__      → §l
 *   *italic*      → §o  (Italic)
 *   _italic_      → §o
 *   `code`        → §b  (aqua)
 *   [text](url)   → dark aqua underlined text, url kept as the line's primaryUrl
 *   # Heading 1   → yellow bold
 *   ## Heading 2  → yellow bold
 *   ### Heading 3 → green bold
 *   - / * item    → grey bullet
 *   1. item       → grey number
 *   ---           → horizontal rule
 *   | a | b |     → one line per cell with a dim prefix
 *   ```            → fenced code block (aqua)
 *   blank lines   → blank lines
 *
 * Returns a list of {@link RenderedLine} objects. Each line has a kind
 * (paragraph, heading, list item, code, etc.) so that the screen's
 * drawing code can apply different styling without re-parsing.
 */
@Environment(EnvType.CLIENT)
public final class MarkdownRenderer {

    /**
     * No instances; every entry point is static.
     */
    private MarkdownRenderer() {}

    @Environment(EnvType.CLIENT)
    public enum LineKind { PARAGRAPH, HEADING, LIST_ITEM, CODE, TABLE_ROW, DIVIDER, BLANK }

    // Minecraft colour / formatting codes used as the native render path
    private static final String R       = "§r";    // reset
    private static final String BOLD    = "§l";
    private static final String ITALIC  = "§o";
    private static final String UNDER   = "§n";
    private static final String CODE    = "§b";    // aqua
    /**
     * Two codes in one constant: a colour, then underline.
     */
    private static final String LINK    = "§3§n";  // dark aqua + underline
    private static final String H1_FMT  = "§e§l";  // yellow bold
    private static final String H3_FMT  = "§a§l";  // green bold
    /**
     * The trailing reset means item text starts with no formatting carried from the bullet.
     */
    private static final String BULLET  = "§7• §r";
    private static final String TABLE_PREFIX = "§8│ §r"; // subtle table field prefix

    // inline patterns
    private static final Pattern P_LINK      = Pattern.compile("\\[([^\\]]+)]\\([^)]*\\)");
    /**
     * Same shape as P_LINK but also captures the URL as group 2; P_LINK captures only the text,
     * for replacement.
     */
    private static final Pattern P_LINK_FULL = Pattern.compile("\\[([^\\]]+)]\\(([^)]*)\\)");
    private static final Pattern P_BOLD_S    = Pattern.compile("\\*\\*(.+?)\\*\\*");
    private static final Pattern P_BOLD_U    = Pattern.compile("__(.+?)__");
    /**
     * The lookarounds reject an asterisk next to another asterisk, so a single star never pairs
     * with half of a "**".
     */
    private static final Pattern P_IT_S      = Pattern.compile("(?<![*])\\*(?![*])(.+?)(?<![*])\\*(?![*])");
    /**
     * An underscore next to a letter or digit is not an italic marker, so "snake_case_name" stays
     * unchanged.
     */
    private static final Pattern P_IT_U      = Pattern.compile("(?<![_\\p{L}\\p{N}])_(?!_)(.+?)(?<!_)_(?![_\\p{L}\\p{N}])");
    /**
     * An empty pair of backticks does not match, and code text cannot contain a backtick.
     */
    private static final Pattern P_CODE      = Pattern.compile("`([^`]+)`");

    // block patterns
    private static final Pattern P_H1        = Pattern.compile("^#{1,2}\\s+(.+)$");
    /**
     * Levels 3 to 6 share one style. The pattern before this one takes levels 1 and 2. Both need
     * whitespace after the hashes, so "#tag" stays a paragraph.
     */
    private static final Pattern P_H3        = Pattern.compile("^#{3,6}\\s+(.+)$");
    private static final Pattern P_UL        = Pattern.compile("^[\\-*]\\s+(.+)$");
    private static final Pattern P_OL        = Pattern.compile("^\\d+\\.\\s+(.+)$");
    /**
     * Three or more of '-', '*' or '_' with nothing else, mixed allowed: "-*_" is a rule and "* *
     * *" is not.
     */
    private static final Pattern P_HR        = Pattern.compile("^[-*_]{3,}\\s*$");
    /**
     * Any text after the backticks (a language tag) is ignored. The fence line itself is never
     * rendered.
     */
    private static final Pattern P_FENCE     = Pattern.compile("^```.*$");
    private static final Pattern P_TABLE_ROW = Pattern.compile("^\\|.+\\|\\s*$");
    /**
     * A separator row also matches P_TABLE_ROW, so it must be tested first.
     */
    private static final Pattern P_TABLE_SEP = Pattern.compile("^\\|[-|:\\s]+\\|\\s*$");

    @Environment(EnvType.CLIENT)
    public static final class RenderedLine {
        /** Styled text with § formatting codes. */
        public final String    text;
        /** Visual category of the line. */
        public final LineKind  kind;
        /** true = first (or only) visual line of a logical block. */
        public final boolean   isFirst;
        /** URL from the first [text](url) link on this line, or null. */
        public final String    primaryUrl;

        public RenderedLine(String text, LineKind kind, boolean isFirst, String primaryUrl) {
            this.text       = text;
            this.kind       = kind;
            this.isFirst    = isFirst;
            this.primaryUrl = primaryUrl;
        }

        public boolean isBlank() { return kind == LineKind.BLANK; }

        /**
         * A blank line still counts as the first line of its block and carries no URL.
         */
        public static RenderedLine blank() {
            return new RenderedLine("", LineKind.BLANK, true, null);
        }

        public static RenderedLine text(String t, LineKind k) {
            return new RenderedLine(t, k, true, null);
        }

        public static RenderedLine code(String t) {
            return new RenderedLine(t, LineKind.CODE, true, null);
        }
    }

    /**
     * Render a Markdown string into wrapped, colour-coded lines.
     * Words on the same logical line wrap to continuation lines
     * if they exceed the width (table cells in particular).
     */
    public static List<RenderedLine> render(class_327 font, String markdown, int wrapWidth) {
        List<RenderedLine> out = new ArrayList<>();
        // Null or whitespace-only input gives an empty, mutable list.
        if (markdown == null || markdown.isBlank()) return out;

        // "\r\n" is replaced before a lone "\r"; the other order would turn each CRLF into two
        // line breaks. The -1 keeps trailing empty lines, which become BLANK lines and are trimmed
        // at the end.
        String[] raw = markdown.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        boolean inCodeBlock   = false;
        boolean lastWasTable  = false;

        for (String line : raw) {
            // ── Fenced code block ──────────────────────────────────
            if (P_FENCE.matcher(line).matches()) {
                inCodeBlock = !inCodeBlock;
                if (inCodeBlock) out.add(RenderedLine.blank()); // leading blank
                lastWasTable = false;
                continue;
            }
            if (inCodeBlock) {
                // Code lines skip inline formatting and wrapping, so they can be wider than
                // wrapWidth.
                out.add(RenderedLine.code(CODE + line + R));
                lastWasTable = false;
                continue;
            }

            // ── Blank line ─────────────────────────────────────────
            if (line.isBlank()) {
                out.add(RenderedLine.blank());
                lastWasTable = false;
                continue;
            }

            // ── Table separator (| ----- | ----- |) => DIVIDER ────
            if (P_TABLE_SEP.matcher(line).matches()) {
                // Resetting the table flag here means the first body row after a header separator
                // gets no spacer blank.
                out.add(RenderedLine.text("§8──────────────────────────§r", LineKind.DIVIDER));
                lastWasTable = false;
                continue;
            }

            // ── Table row ──────────────────────────────────────────
            if (P_TABLE_ROW.matcher(line).matches()) {
                if (lastWasTable) out.add(RenderedLine.blank()); // spacer between consecutive rows
                lastWasTable = true;

                // Each table cell on its own wrap-aware line
                String inner = line.trim();
                // Removing the outer pipes stops split from producing empty first and last cells:
                // "| a | b |" becomes " a | b ", which gives the cells "a" and "b".
                if (inner.startsWith("|")) inner = inner.substring(1);
                if (inner.endsWith("|"))   inner = inner.substring(0, inner.length() - 1);
                // The -1 keeps empty cells. They are then skipped by the blank test below.
                String[] cells = inner.split("\\|", -1);
                for (String cell : cells) {
                    String cellText = applyInline(cell.trim());
                    String cellUrl  = extractFirstUrl(cell.trim());
                    if (!cellText.isBlank()) {
                        // Cells wrap 10 pixels narrower than wrapWidth. Every wrapped part keeps
                        // the cell's first URL.
                        wrapAndAdd(out, font,
                            TABLE_PREFIX + cellText,
                            wrapWidth - 10, LineKind.TABLE_ROW, cellUrl);
                    }
                }
                continue;
            }

            // Non-table line ends the table block
            if (lastWasTable) out.add(RenderedLine.blank());
            // Once the table flag is cleared, a later row starts a new table with no leading
            // spacer.
            lastWasTable = false;

            // ── Horizontal rule ──────────────────────────────────
            if (P_HR.matcher(line).matches()) {
                out.add(RenderedLine.text("§8──────────────────────────§r", LineKind.DIVIDER));
                continue;
            }

            // ── Headings ─────────────────────────────────────────
            Matcher mH1 = P_H1.matcher(line);
            if (mH1.matches()) {
                String text = mH1.group(1).trim();
                wrapAndAdd(out, font, H1_FMT + applyInline(text) + R,
                    wrapWidth, LineKind.HEADING, null);
                // Only heading levels 1 and 2 are followed by a blank line.
                out.add(RenderedLine.blank());
                continue;
            }
            Matcher mH3 = P_H3.matcher(line);
            if (mH3.matches()) {
                String text = mH3.group(1).trim();
                wrapAndAdd(out, font, H3_FMT + applyInline(text) + R,
                    wrapWidth, LineKind.HEADING, null);
                continue;
            }

            // ── List items ───────────────────────────────────────
            Matcher mUL = P_UL.matcher(line);
            if (mUL.matches()) {
                String item = mUL.group(1).trim();
                wrapAndAdd(out, font, BULLET + applyInline(item),
                    wrapWidth - 8, LineKind.LIST_ITEM, extractFirstUrl(item));
                continue;
            }
            Matcher mOL = P_OL.matcher(line);
            if (mOL.matches()) {
                String item = mOL.group(1).trim();
                // This keeps the number, the dot and the one whitespace character after it. For
                // "12. item" it gives "12. ".
                String num  = line.substring(0, line.indexOf('.') + 2);
                wrapAndAdd(out, font, "§7" + num + R + applyInline(item),
                    wrapWidth - 8, LineKind.LIST_ITEM, extractFirstUrl(item));
                continue;
            }

            // ── Paragraph ────────────────────────────────────────
            wrapAndAdd(out, font, applyInline(line.trim()),
                wrapWidth, LineKind.PARAGRAPH, extractFirstUrl(line));
        }

        // Trim leading and trailing blanks
        while (!out.isEmpty() && out.get(0).isBlank())  out.remove(0);
        while (!out.isEmpty() && out.get(out.size()-1).isBlank()) out.remove(out.size()-1);

        // The list never starts or ends with a BLANK line. For example, a final level-1 heading
        // loses its trailing blank.
        return out;
    }

    // ──────────────────────────────────────────────────────────────

    private static String applyInline(String s) {
        // Links first
        s = P_LINK.matcher(s).replaceAll(LINK + "$1" + R);
        // Inside inline code, * and _ are hidden from bold and italic (shown again below)
        s = P_CODE.matcher(s).replaceAll(m -> Matcher.quoteReplacement("`" + m.group(1).replace('*', '\uE000').replace('_', '\uE001') + "`"));
        // Bold
        s = P_BOLD_S.matcher(s).replaceAll(BOLD + "$1" + R);
        // Every span closes with §r, which clears all formatting. Text after a nested span loses
        // the outer style: "**a *b* c**" leaves "c" unstyled.
        s = P_BOLD_U.matcher(s).replaceAll(BOLD + "$1" + R);
        // Italic (avoid matching bold's remaining asterisks)
        s = P_IT_S.matcher(s).replaceAll(ITALIC + "$1" + R);
        // Underscore italics run after star italics, with the same nesting rule as bold.
        s = P_IT_U.matcher(s).replaceAll(ITALIC + "$1" + R);
        // Inline code
        s = P_CODE.matcher(s).replaceAll(CODE + "$1" + R);
        return s.replace('\uE000', '*').replace('\uE001', '_');
    }

    /** Extract the URL from a [text](url) on this raw line, or null. */
    static String extractFirstUrl(String raw) {
        // A null input gives null.
        if (raw == null) return null;
        Matcher m = P_LINK_FULL.matcher(raw);
        // Only the first link counts. "[a]()" gives an empty string, not null.
        return m.find() ? m.group(2) : null;
    }

    /**
     * Every wrapped part gets the same kind and URL; only the first has isFirst set. Empty text
     * adds no lines.
     */
    private static void wrapAndAdd(List<RenderedLine> out, class_327 font,
                                    String text, int maxWidth,
                                    LineKind kind, String url) {
        List<String> segs = wrapText(font, text, maxWidth);
        for (int i = 0; i < segs.size(); i++) {
            out.add(new RenderedLine(segs.get(i), kind, i == 0, url));
        }
    }

    /**
     * Word-wrap text to fit within {@code maxWidth} pixels.
     * Handles Minecraft §-colour codes — they are counted as zero-width.
     */
    static List<String> wrapText(class_327 font, String text, int maxWidth) {
        List<String> result = new ArrayList<>();
        // Null or empty text gives an empty list.
        if (text == null || text.isEmpty()) return result;

        // The -1 keeps empty pieces, and each one becomes an empty output line.
        for (String line : text.split("\n", -1)) {
            wrapSingleLine(font, line, maxWidth, result);
        }
        return result;
    }

    private static void wrapSingleLine(class_327 font, String text, int maxWidth, List<String> out) {
        if (text.isEmpty()) { out.add(text); return; }

        while (true) {
            // Widths are in the units font.method_1727 returns. Formatting codes are stripped
            // before measuring.
            if (visibleWidth(font, text) <= maxWidth) { out.add(text); break; }

            int lastSpace = -1;
            int runWidth  = 0;
            boolean skip  = false;
            int breakAt   = text.length();

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // A '§' and the character after it add no width.
                if (c == '§')       { skip = true; continue; }
                if (skip)           { skip = false; continue; }
                int charWidth = font.method_1727(String.valueOf(c));
                runWidth += charWidth;
                if (runWidth > maxWidth) {
                    // always take at least one visible character so the loop advances
                    breakAt = lastSpace > 0 ? lastSpace : (runWidth == charWidth ? i + 1 : i);
                    break;
                }
                if (c == ' ') lastSpace = i;
            }

            String line = text.substring(0, breakAt);
            out.add(line);
            // Codes read from the emitted part are put in front of the next part.
            String codes = WikiRenderHelper.getActiveStyleAtEnd(line, "");
            // Removing leading whitespace drops the space the line broke at.
            text = text.substring(breakAt).stripLeading();
            if (text.isEmpty()) break;
            text = codes + text; // the continuation line keeps the formatting in force
        }
    }

    /** Width of a string ignoring §-colour codes. */
    private static int visibleWidth(class_327 font, String text) {
        // The whole visible string is measured at once, while the break loop adds up one character
        // at a time.
        StringBuilder vis = new StringBuilder();
        boolean skip = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') { skip = true; continue; }
            if (skip)     { skip = false; continue; }
            vis.append(c);
        }
        return font.method_1727(vis.toString());
    }
}
