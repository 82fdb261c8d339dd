/*
 * Turns raw page HTML into lists the client can render: styled paragraphs for the page body and
 * title/URL pairs for the sidebar navigation. parseHtml truncates the input, cuts out the content
 * block with extractContentBlock (depth-aware via indexOfMatchingClose), and hands it to
 * parseBlock. parseBlock scans characters, flushing text at every tag into TextRuns that carry
 * Minecraft formatting codes and an optional link. Table cells are buffered and flattened into one
 * paragraph when the table closes. parseSidebar locates a sidebar element the same way and pulls
 * /wiki links out of it with regular expressions.
 */
package ru.torbelia.helper.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Парсит HTML вики-страниц в структурированный список параграфов.
 * Обходит HTML посимвольно, поддерживает типографику (bold/italic/h1-h3/code),
 * таблицы, картинки, кликабельные ссылки и цитаты.
 */
@Environment(EnvType.CLIENT)
public class WikiParser {

    /**
     * HR paragraphs never carry runs; every other type is kept only if some run has non-blank
     * text.
     */
    @Environment(EnvType.CLIENT)
    public enum ParagraphType { H1, H2, H3, P, LI, BQ, HR }

    /**
     * One stretch of text sharing a single style and link.
     */
    @Environment(EnvType.CLIENT)
    public static class TextRun {
        public final String text;
        /**
         * Concatenated formatting codes, for example "§l§o" for bold italic; empty string for
         * plain text.
         */
        public final String style;
        /**
         * Null when the text is not inside a usable link.
         */
        public final String linkUrl;
        public TextRun(String text, String style, String linkUrl) {
            this.text = text; this.style = style; this.linkUrl = linkUrl;
        }
    }

    @Environment(EnvType.CLIENT)
    public static class WikiParagraph {
        public final ParagraphType type;
        /**
         * Mutable and filled by parseBlock after construction.
         */
        public final List<TextRun> runs = new ArrayList<>();
        public WikiParagraph(ParagraphType type) { this.type = type; }
    }

    @Environment(EnvType.CLIENT)
    public static class SidebarLink {
        public final String title;
        /**
         * The href exactly as matched, always starting with "/wiki".
         */
        public final String url;
        public SidebarLink(String title, String url) { this.title = title; this.url = url; }
    }

    // Защита от чрезвычайно больших страниц
    private static final int MAX_BODY_CHARS  = 5_000_000;
    /**
     * Parsing stops once this many paragraphs are collected; the rest of the body is ignored.
     */
    private static final int MAX_PARAGRAPHS  = 2_000;

    /**
     * Tried in array order, not page order: the first marker present whose block is longer than 10
     * chars wins.
     */
    private static final String[] CONTENT_MARKERS = {
        "class=\"wiki-content\"", "class=\"content\"", "class=\"page-content\"",
        "class=\"main-content\"", "class=\"article-content\"",
        "id=\"wiki-content\"",    "id=\"content\"",
        "<article",               "<main"
    };
    /**
     * Tag markers give their own close tag; attribute markers take the tag name of the element
     * they sit in.
     */
    private static final String[] SIDEBAR_MARKERS = {
        "<aside", "class=\"sidebar\"", "class=\"nav-sidebar\"", "class=\"wiki-sidebar\""
    };

    public static List<WikiParagraph> parseHtml(String html) {
        if (html == null || html.isEmpty()) return new ArrayList<>();
        // Applied before any searching so every later scan is bounded.
        if (html.length() > MAX_BODY_CHARS) html = html.substring(0, MAX_BODY_CHARS);
        // Falls back to the whole HTML when no marker yields a block.
        String body = extractContentBlock(html, CONTENT_MARKERS, "</article>", "</main>", "</section>");
        return parseBlock(body);
    }

    public static List<SidebarLink> parseSidebar(String html) {
        if (html == null || html.isEmpty()) return new ArrayList<>();
        if (html.length() > MAX_BODY_CHARS) html = html.substring(0, MAX_BODY_CHARS);
        String sidebarHtml = null;
        for (String marker : SIDEBAR_MARKERS) {
            int start = html.indexOf(marker);
            if (start == -1) continue;
            // For "<aside" this is the marker itself; for an attribute marker it is the '<' of the
            // enclosing tag.
            int tagOpen = html.lastIndexOf('<', start);
            if (tagOpen == -1) tagOpen = start;
            String closeTag;
            if (marker.startsWith("<")) {
                String tagName = marker.substring(1).split("\\s")[0];
                closeTag = "</" + tagName + ">";
            } else {
                // Reads letters and digits after '<', so `<nav class="sidebar">` yields "</nav>".
                int nameEnd = tagOpen + 1;
                while (nameEnd < html.length() && Character.isLetterOrDigit(html.charAt(nameEnd))) nameEnd++;
                closeTag = "</" + html.substring(tagOpen + 1, nameEnd) + ">";
            }
            // Starting after the '<' keeps the opening tag itself from counting as nested, so
            // depth starts at zero.
            int end = indexOfMatchingClose(html, closeTag, tagOpen + 1);
            if (end != -1) {
                // Includes the opening tag and the full closing tag.
                sidebarHtml = html.substring(tagOpen, end + closeTag.length());
                break;
            }
        }
        if (sidebarHtml == null) return new ArrayList<>();
        // Caps the regex work done on an oversized sidebar.
        if (sidebarHtml.length() > 200_000) sidebarHtml = sidebarHtml.substring(0, 200_000);
        return extractLinksFromSidebar(sidebarHtml);
    }

    private static String extractContentBlock(String html, String[] markers, String... closeTagFallbacks) {
        for (String marker : markers) {
            int markerPos = html.indexOf(marker);
            if (markerPos == -1) continue;
            // Content begins after the first '>' following the marker, i.e. the end of the opening
            // tag.
            int gt = html.indexOf('>', markerPos);
            if (gt == -1) continue;
            int contentStart = gt + 1;
            String tagName = null;
            if (marker.startsWith("<")) {
                // "<article" gives "article", so the close tag becomes "</article>".
                tagName = marker.substring(1).trim().split("\\s")[0];
            } else {
                int tagOpen = html.lastIndexOf('<', markerPos);
                if (tagOpen != -1) {
                    int sp = html.indexOf(' ', tagOpen + 1);
                    int gt2 = html.indexOf('>', tagOpen + 1);
                    // Name ends at the first space or '>', whichever comes first; `<div
                    // class="content">` gives "div".
                    int nameEnd = (sp != -1 && sp < gt2) ? sp : gt2;
                    if (nameEnd != -1) tagName = html.substring(tagOpen + 1, nameEnd).trim().toLowerCase();
                }
            }
            List<String> closeTags = new ArrayList<>();
            // The element's own close tag is tried first, then the fallbacks in the given order.
            if (tagName != null) closeTags.add("</" + tagName + ">");
            for (String fb : closeTagFallbacks) closeTags.add(fb);
            int contentEnd = -1;
            for (String ct : closeTags) {
                // Only the element's own tag gets nesting-aware matching; fallbacks take the first
                // plain occurrence.
                int pos = ct.equals("</" + tagName + ">") ? indexOfMatchingClose(html, ct, contentStart) : html.indexOf(ct, contentStart);
                if (pos != -1) { contentEnd = pos; break; }
            }
            String block = (contentEnd != -1) ? html.substring(contentStart, contentEnd) : html.substring(contentStart);
            // Blocks of 10 chars or fewer are treated as empty shells and the next marker is
            // tried.
            if (block.length() > 10) return block;
        }
        return html;
    }

    /** Позиция закрывающего тега closeTag ("</div>"), парного тегу, открытому до from: вложенные теги того же имени пропускаются. */
    private static int indexOfMatchingClose(String html, String closeTag, int from) {
        // Builds the open-tag prefix from the close tag: "</div>" becomes "<div".
        String open = "<" + closeTag.substring(2, closeTag.length() - 1);
        // Tracks the next opening and next closing occurrence and advances whichever comes first.
        int nextOpen = indexOfOpenTag(html, open, from), nextClose = html.indexOf(closeTag, from), depth = 0;
        while (nextClose != -1) {
            if (nextOpen != -1 && nextOpen < nextClose) {
                depth++;
                nextOpen = indexOfOpenTag(html, open, nextOpen + open.length());
            } else {
                // Example from just after an outer div on "<div>x</div></div>": the open at 0
                // raises depth to 1, the close at 6 drops it to 0, and the close at 12 is
                // returned.
                if (depth-- == 0) return nextClose;
                nextClose = html.indexOf(closeTag, nextClose + closeTag.length());
            }
        }
        return -1;
    }

    private static int indexOfOpenTag(String html, String open, int from) {
        int pos = html.indexOf(open, from);
        // Skips hits followed by a letter or digit, so "<a" does not match "<abbr" or "<aside".
        while (pos != -1 && pos + open.length() < html.length() && Character.isLetterOrDigit(html.charAt(pos + open.length()))) {
            pos = html.indexOf(open, pos + 1);
        }
        return pos;
    }

    /**
     * Single pass with a cursor i; style, link and table flags persist across tags until the
     * matching close tag changes them.
     */
    private static List<WikiParagraph> parseBlock(String body) {
        List<WikiParagraph> paragraphs = new ArrayList<>();
        int i = 0, len = body.length();
        boolean isBold = false, isItalic = false, isCode = false;
        String currentLinkUrl = null;
        boolean insideTable = false, insideCell = false;
        List<List<List<TextRun>>> tableRows = new ArrayList<>();
        List<List<TextRun>> currentRow = new ArrayList<>();
        List<TextRun> currentCell = new ArrayList<>();
        WikiParagraph currentParagraph = new WikiParagraph(ParagraphType.P);
        StringBuilder textAccumulator = new StringBuilder();

        // Text characters are buffered rather than emitted one by one, so each run spans
        // everything between two tags.
        while (i < len && paragraphs.size() < MAX_PARAGRAPHS) {
            char c = body.charAt(i);
            if (c != '<') { textAccumulator.append(c); i++; continue; }

            List<TextRun> targetList = (insideTable && insideCell) ? currentCell : currentParagraph.runs;
            // Every tag first flushes buffered text with the styles in effect before it, so a
            // toggle only affects text after the tag.
            flushTextRun(textAccumulator, isBold, isItalic, isCode, currentLinkUrl, targetList);

            int tagEnd = body.indexOf('>', i + 1);
            // A '<' with no later '>' is kept as literal text.
            if (tagEnd == -1) { textAccumulator.append('<'); i++; continue; }

            String tagContent = body.substring(i + 1, tagEnd).trim();
            i = tagEnd + 1;

            if (tagContent.startsWith("!--")) {
                // Searching from tagEnd-2 finds a "-->" that ends at tagEnd itself and also skips
                // a '>' that appears inside the comment.
                int commentEnd = body.indexOf("-->", tagEnd - 2);
                if (commentEnd != -1) i = commentEnd + 3;
                continue;
            }

            boolean isSelfClosing = tagContent.endsWith("/");
            // "br/" is reduced to "br" here, so self-closing tags are matched by their bare name.
            if (isSelfClosing) tagContent = tagContent.substring(0, tagContent.length() - 1).trim();
            boolean isClosing = tagContent.startsWith("/");
            String tagInside = isClosing ? tagContent.substring(1).trim() : tagContent;

            int spaceIdx = tagInside.indexOf(' ');
            String tagName = spaceIdx != -1 ? tagInside.substring(0, spaceIdx) : tagInside;
            tagName = tagName.toLowerCase().trim();
            // Tags like "< >" or "</>" are dropped without effect.
            if (tagName.isEmpty()) continue;

            // Блочные теги
            if (isBlockTag(tagName)) {
                if (isClosing) {
                    if (tagName.equals("table")) {
                        insideTable = false;
                        // The whole table is flattened into the current paragraph, which the steps
                        // below then push.
                        if (!tableRows.isEmpty()) renderTableIntoParagraph(tableRows, currentParagraph);
                    }
                    targetList = (insideTable && insideCell) ? currentCell : currentParagraph.runs;
                    flushTextRun(textAccumulator, isBold, isItalic, isCode, currentLinkUrl, targetList);
                    // Any block boundary ends the current paragraph; empty ones are not pushed.
                    if (!currentParagraph.runs.isEmpty()) paragraphs.add(currentParagraph);
                    currentParagraph = new WikiParagraph(ParagraphType.P);
                } else {
                    targetList = (insideTable && insideCell) ? currentCell : currentParagraph.runs;
                    flushTextRun(textAccumulator, isBold, isItalic, isCode, currentLinkUrl, targetList);
                    if (!currentParagraph.runs.isEmpty()) paragraphs.add(currentParagraph);
                    ParagraphType type = getParagraphType(tagName);
                    currentParagraph = new WikiParagraph(type);
                    // HR is pushed at once with no runs and a fresh P paragraph takes its place.
                    if (type == ParagraphType.HR) {
                        paragraphs.add(currentParagraph);
                        currentParagraph = new WikiParagraph(ParagraphType.P);
                    }
                    if (tagName.equals("table")) {
                        insideTable = true;
                        tableRows = new ArrayList<>();
                    }
                }
                continue;
            }

            // A closed row is added to the table even when it has no cells;
            // renderTableIntoParagraph skips such rows.
            if (tagName.equals("tr")) {
                if (isClosing) {
                    if (insideTable) tableRows.add(currentRow);
                } else {
                    if (insideTable) currentRow = new ArrayList<>();
                }
            } else if (tagName.equals("th") || tagName.equals("td")) {
                if (isClosing) {
                    targetList = (insideTable && insideCell) ? currentCell : currentParagraph.runs;
                    // Flushing before insideCell is cleared sends the cell's last text into the
                    // cell, not the paragraph.
                    flushTextRun(textAccumulator, isBold, isItalic, isCode, currentLinkUrl, targetList);
                    insideCell = false;
                    // Clears the bold set by an opening th, and also any bold left unclosed inside
                    // a td.
                    isBold = false;
                    if (insideTable) currentRow.add(currentCell);
                } else {
                    insideCell = true;
                    currentCell = new ArrayList<>();
                    if (tagName.equals("th")) isBold = true;
                }
            } else if (tagName.equals("img") && !isClosing) {
                // Example: `img data-src="x" src="a.png" alt="Map"` yields src "a.png" and label
                // "[Map]".
                String src = parseAttribute(tagInside, "src");
                String alt = parseAttribute(tagInside, "alt");
                if (src != null) {
                    // Protocol-relative sources get https; root-relative ones get the site's host
                    // prepended.
                    if (src.startsWith("//")) src = "https:" + src;
                    else if (src.startsWith("/")) src = "https://wiki.example" + src;
                    String label = (alt != null && !alt.trim().isEmpty()) ? ("[" + alt.trim() + "]") : "[Изображение]";
                    targetList = (insideTable && insideCell) ? currentCell : currentParagraph.runs;
                    flushTextRun(textAccumulator, isBold, isItalic, isCode, currentLinkUrl, targetList);
                    // The image becomes an aqua, underlined run whose link is the image source.
                    targetList.add(new TextRun(label, "§b§n", src));
                }
            } else if (tagName.equals("strong") || tagName.equals("b")) {
                // Plain flags, not counters: nested bold tags are switched off by the first
                // closing tag.
                isBold = !isClosing;
            } else if (tagName.equals("em") || tagName.equals("i")) {
                isItalic = !isClosing;
            } else if (tagName.equals("code") || tagName.equals("kbd")) {
                isCode = !isClosing;
            } else if (tagName.equals("a")) {
                if (isClosing) {
                    currentLinkUrl = null;
                } else {
                    // Anchor-class links and "#" fragments give no link; other hrefs are stored
                    // unresolved.
                    boolean isAnchor = tagInside.contains("class=\"anchor\"") || tagInside.contains("class='anchor'");
                    String href = parseAttribute(tagInside, "href");
                    currentLinkUrl = (href != null && !isAnchor && !href.startsWith("#")) ? href : null;
                }
            } else if (tagName.equals("br") || tagName.equals("br/")) {
                textAccumulator.append('\n');
            }
        }

        // Flushes text left after the last tag or after the paragraph limit stopped the loop.
        List<TextRun> targetList = (insideTable && insideCell) ? currentCell : currentParagraph.runs;
        flushTextRun(textAccumulator, isBold, isItalic, isCode, currentLinkUrl, targetList);
        if (!currentParagraph.runs.isEmpty()) paragraphs.add(currentParagraph);

        // Removes paragraphs holding only whitespace runs, for example from newlines between block
        // tags.
        List<WikiParagraph> cleaned = new ArrayList<>();
        for (WikiParagraph p : paragraphs) {
            if (p.type == ParagraphType.HR) { cleaned.add(p); continue; }
            boolean hasText = false;
            for (TextRun run : p.runs) {
                if (!run.text.trim().isEmpty()) { hasText = true; break; }
            }
            if (hasText) cleaned.add(p);
        }
        return cleaned;
    }

    /**
     * The first row is treated as a header and supplies labels for columns 1 and 2; columns past 2
     * are ignored.
     */
    private static void renderTableIntoParagraph(List<List<List<TextRun>>> tableRows, WikiParagraph currentParagraph) {
        if (tableRows.isEmpty()) return;
        // Example: header [Name, Cost, Tier] with row [Sword, 10, ""] renders "• Sword", then "
        // Cost: 10"; the empty Tier cell is omitted.
        List<List<TextRun>> headerRow = tableRows.get(0);
        String col1Header = headerRow.size() > 1 ? getCellText(headerRow.get(1)) : "Описание";
        String col2Header = headerRow.size() > 2 ? getCellText(headerRow.get(2)) : "Значение";

        for (int rowIndex = 1; rowIndex < tableRows.size(); rowIndex++) {
            List<List<TextRun>> row = tableRows.get(rowIndex);
            if (row.isEmpty()) continue;
            // Rows already end with a newline, so this adds a blank line between rows.
            if (rowIndex > 1) currentParagraph.runs.add(new TextRun("\n", "", null));
            addCellRuns(currentParagraph, row.get(0), "§6§l• ", "");
            currentParagraph.runs.add(new TextRun("\n", "", null));
            if (row.size() > 1 && !getCellText(row.get(1)).isEmpty()) {
                // Gray label, reset, then the value; the second column's value is shown in yellow
                // instead.
                addCellRuns(currentParagraph, row.get(1), "  §7" + col1Header + ": §r", "    ");
                currentParagraph.runs.add(new TextRun("\n", "", null));
            }
            if (row.size() > 2 && !getCellText(row.get(2)).isEmpty()) {
                addCellRuns(currentParagraph, row.get(2), "  §7" + col2Header + ": §e", "    ");
                currentParagraph.runs.add(new TextRun("\n", "", null));
            }
        }
    }

    /**
     * Each /wiki href becomes one link, titled by a "truncate" span if present, otherwise by the
     * anchor's tag-stripped text.
     */
    private static List<SidebarLink> extractLinksFromSidebar(String sidebarHtml) {
        List<SidebarLink> links = new ArrayList<>();
        // Bounded quantifiers keep matching linear on malformed markup.
        Pattern hrefPattern = Pattern.compile("href=\"(/wiki[^\"]{0,200})\"[^>]{0,500}>");
        Matcher hm = hrefPattern.matcher(sidebarHtml);
        int matchCount = 0;
        // At most 200 hrefs are examined.
        while (hm.find() && matchCount < 200) {
            matchCount++;
            String href = hm.group(1);
            int scanStart = hm.end();
            // The title is searched in up to 2000 chars after the opening tag, cut at the first
            // "</a>".
            int scanEnd = Math.min(scanStart + 2000, sidebarHtml.length());
            String region = sidebarHtml.substring(scanStart, scanEnd);
            int aClose = region.indexOf("</a>");
            if (aClose != -1) region = region.substring(0, aClose);
            String title = null;
            // DOTALL allows a span that spans several lines.
            Pattern spanPat = Pattern.compile(
                "<span[^>]{0,400}class=\"[^\"]*truncate[^\"]*\"[^>]{0,100}>([^<]{0,300})</span>",
                Pattern.DOTALL);
            Matcher sm = spanPat.matcher(region);
            if (sm.find()) title = sm.group(1).trim();
            if (title == null || title.isEmpty()) {
                // Fallback: strips all tags from the region and keeps the remaining text.
                title = region.replaceAll("<[^>]{0,500}>", "").trim();
            }
            title = decodeHtmlEntities(title).trim().replaceAll("\\s+", " ").trim();
            if (!title.isEmpty()) links.add(new SidebarLink(title, href));
        }
        return links;
    }

    /**
     * Every block tag ends the current paragraph; pre and table map to P.
     */
    private static boolean isBlockTag(String tagName) {
        switch (tagName) {
            case "h1": case "h2": case "h3": case "p":
            case "li": case "blockquote": case "hr": case "pre": case "table":
                return true;
            default: return false;
        }
    }

    /**
     * Any tag without its own type, such as p, pre or table, becomes P.
     */
    private static ParagraphType getParagraphType(String tagName) {
        switch (tagName) {
            case "h1":         return ParagraphType.H1;
            case "h2":         return ParagraphType.H2;
            case "h3":         return ParagraphType.H3;
            case "li":         return ParagraphType.LI;
            case "blockquote": return ParagraphType.BQ;
            case "hr":         return ParagraphType.HR;
            default:           return ParagraphType.P;
        }
    }

    /**
     * Does nothing for an empty buffer or one that collapses to nothing, so no empty runs are
     * added.
     */
    private static void flushTextRun(StringBuilder textAccumulator, boolean isBold, boolean isItalic,
                                     boolean isCode, String linkUrl, List<TextRun> targetList) {
        if (textAccumulator.length() == 0) return;
        // Entities are decoded before collapsing, so &nbsp; is merged like any other space.
        String text = decodeHtmlEntities(textAccumulator.toString());
        text = collapseWhitespace(text);
        textAccumulator.setLength(0);
        if (text.isEmpty()) return;
        // Code gray comes first, then bold, then italic.
        StringBuilder style = new StringBuilder();
        if (isCode) style.append("§7");
        if (isBold) style.append("§l");
        if (isItalic) style.append("§o");
        targetList.add(new TextRun(text, style.toString(), linkUrl));
    }

    /**
     * Runs of space, tab, CR or FF become one space; spaces before a newline are trimmed, and
     * whitespace after one is dropped. Example: "a \n\n  b" becomes "a\nb". A leading space is
     * kept.
     */
    private static String collapseWhitespace(String text) {
        if (text.isEmpty()) return text;
        StringBuilder result = new StringBuilder(text.length());
        boolean prevSpace = false, prevNewline = false;
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '\n') {
                // Removes trailing spaces already written so a line never ends in a space.
                while (result.length() > 0 && result.charAt(result.length() - 1) == ' ') {
                    result.setLength(result.length() - 1);
                }
                if (!prevNewline) { result.append('\n'); prevNewline = true; }
                prevSpace = false;
            } else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\f') {
                // Skipped right after a newline, so lines start without indentation.
                if (!prevNewline && !prevSpace) { result.append(' '); prevSpace = true; }
            } else {
                result.append(ch);
                prevSpace = false; prevNewline = false;
            }
        }
        return result.toString();
    }

    /**
     * Returns the value of the named attribute, case-insensitively, looking at the first 2000
     * chars only; null if absent or malformed.
     */
    private static String parseAttribute(String tagText, String attributeName) {
        int searchFrom = 0;
        int tagLen = Math.min(tagText.length(), 2000);
        int attrLen = attributeName.length();
        while (searchFrom < tagLen) {
            int idx = indexOfIgnoreCase(tagText, attributeName, searchFrom, tagLen);
            if (idx == -1) return null;
            // A name must not be preceded by a letter, digit, '-' or '_', so "src" does not match
            // inside "data-src".
            if (idx > 0) {
                char before = tagText.charAt(idx - 1);
                if (Character.isLetterOrDigit(before) || before == '-' || before == '_') {
                    searchFrom = idx + 1;
                    continue;
                }
            }
            int after = idx + attrLen;
            while (after < tagLen && tagText.charAt(after) == ' ') after++;
            // A name without '=' (a boolean attribute or text in another value) is skipped and the
            // search continues.
            if (after >= tagLen || tagText.charAt(after) != '=') { searchFrom = idx + 1; continue; }
            after++;
            while (after < tagLen && tagText.charAt(after) == ' ') after++;
            if (after >= tagLen) return null;
            char quote = tagText.charAt(after);
            if (quote == '"' || quote == '\'') {
                after++;
                int end = tagText.indexOf(quote, after);
                // A quote closing past the 2000-char limit counts as unterminated.
                if (end == -1 || end > tagLen) return null;
                return tagText.substring(after, end);
            } else {
                // Unquoted values end at a space or '>'.
                int start = after;
                while (after < tagLen && tagText.charAt(after) != ' ' && tagText.charAt(after) != '>') after++;
                return tagText.substring(start, after);
            }
        }
        return null;
    }

    /**
     * Plain character-by-character comparison; limit caps the haystack length searched.
     */
    private static int indexOfIgnoreCase(String haystack, String needle, int from, int limit) {
        int hLen = Math.min(haystack.length(), limit);
        int nLen = needle.length();
        // An empty needle matches at the starting position.
        if (nLen == 0) return from;
        outer:
        for (int i = from; i <= hLen - nLen; i++) {
            for (int j = 0; j < nLen; j++) {
                if (Character.toLowerCase(haystack.charAt(i + j)) != Character.toLowerCase(needle.charAt(j))) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Concatenates run texts and trims; a null cell gives an empty string.
     */
    private static String getCellText(List<TextRun> cell) {
        if (cell == null) return "";
        StringBuilder sb = new StringBuilder();
        for (TextRun run : cell) sb.append(run.text);
        return sb.toString().trim();
    }

    /**
     * Copies a cell's runs into the paragraph with their styles and links, after an optional
     * unstyled prefix run.
     */
    private static void addCellRuns(WikiParagraph paragraph, List<TextRun> cell, String prefix, String indent) {
        if (prefix != null && !prefix.isEmpty()) paragraph.runs.add(new TextRun(prefix, "", null));
        for (TextRun run : cell) {
            String text = run.text;
            // Each newline inside the cell is followed by the indent so wrapped lines stay aligned
            // under the label.
            if (text.contains("\n")) text = text.replace("\n", "\n" + indent);
            paragraph.runs.add(new TextRun(text, run.style, run.linkUrl));
        }
    }

    /**
     * Only the listed named and numeric entities are decoded; any others remain as text.
     */
    private static String decodeHtmlEntities(String input) {
        return input
            .replace("&nbsp;",   " ").replace("&lt;",     "<").replace("&gt;",     ">")
            .replace("&quot;",   "\"").replace("&#x27;",  "'")
            .replace("&apos;",   "'").replace("&#39;",    "'")
            .replace("&mdash;",  "—").replace("&ndash;",  "–").replace("&hellip;", "…")
            .replace("&amp;",    "&"); // last, so that an escaped entity (&amp;quot;) stays as text
    }
}
