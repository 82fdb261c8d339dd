/*
 * Shows a two-pane wiki browser: a sidebar of collapsible link sections and a scrollable content
 * pane of wrapped, formatted lines, with a find-in-page search, buttons to open the page
 * externally or pass it to an AI chat screen, and size and sidebar toggles. A page load goes
 * through loadSidebarAndPage, which fetches asynchronously; its callback builds the sidebar once,
 * stores the paragraphs and calls prepareContentLines to turn them into fixed 10-pixel rows in
 * contentLines. Rendering, click hit-testing, search and scrolling all read the same contentLines
 * indices and the pixel offsets contentScrollOffset and sidebarScrollOffset, so their geometry
 * constants must stay in step. Layout changes set needsReinit, and the next method_25394 call
 * reruns method_25426 to recompute positions, re-wrap the content and rebuild the widgets. Size,
 * sidebar visibility, last page and section expansion are read from ModConfig on construction and
 * written back through persistStateToConfig.
 */
package ru.torbelia.helper.ui;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

import ru.torbelia.helper.TorbeliaHelper;
import ru.torbelia.helper.config.ModConfig;
import ru.torbelia.helper.wiki.AiChatFetcher;
import ru.torbelia.helper.wiki.WikiFetcher;
import ru.torbelia.helper.wiki.WikiParser;
import ru.torbelia.helper.wiki.WikiRenderHelper;

/**
 * Panel geometry is kept in guiLeft/guiTop plus the size getters; every draw and hit test offsets
 * from them, for example the sidebar occupies x from guiLeft to guiLeft + 105 and the content
 * starts at guiLeft + 112, or at guiLeft + 10 when the sidebar is hidden.
 */
@Environment(EnvType.CLIENT)
public class TorbeliaWikiScreen extends class_437 {

    /**
     * Static, so the size and sidebar toggles are shared by every instance; each constructor
     * overwrites them from the config.
     */
    private static boolean isEnlarged = false;
    private static boolean isSidebarHidden = false;
    /**
     * Set by button callbacks and consumed at the start of method_25394, which then reruns
     * method_25426 so the layout picks up the new size or sidebar state.
     */
    private boolean needsReinit = false;

    /**
     * Top-left corner of the centred panel, recomputed in method_25426 from the current width and
     * height.
     */
    private int guiLeft; 
    private int guiTop;
    
    /**
     * Uses 500 or 380 pixels but keeps a 6-pixel margin on each side when field_22789 is known,
     * e.g. enlarged at 400 gives min(500, 388) = 388; a value of 0 or less skips the clamp.
     */
    private int getGuiWidth() {
        int desired = isEnlarged ? 500 : 380;
        return (field_22789 > 0) ? Math.min(desired, field_22789 - 12) : desired;
    }
    
    /**
     * Same clamp as the width, with 310 or 230 pixels, e.g. 230 at 200 gives 188.
     */
    private int getGuiHeight() {
        int desired = isEnlarged ? 310 : 230;
        return (field_22790 > 0) ? Math.min(desired, field_22790 - 12) : desired;
    }

    /**
     * One collapsible sidebar group; its name doubles as the key under which its expanded flag is
     * saved in the config.
     */
    @Environment(EnvType.CLIENT)
    public static class SidebarSection {
        public final String name;
        public final List<WikiParser.SidebarLink> links = new ArrayList<>();
        public boolean expanded = true;

        public SidebarSection(String name) {
            this.name = name;
        }
    }

    /**
     * Built once per instance, either from the fetched page or from FALLBACK_LINKS; an empty list
     * is what makes method_25426 start a load.
     */
    private final List<SidebarSection> sidebarSections = new ArrayList<>();
    /**
     * Pixel offsets, kept between 0 and the matching max value by every method that changes them.
     */
    private int sidebarScrollOffset = 0;
    private int sidebarMaxScroll = 0;
    private boolean sidebarLoaded = false;

    /**
     * Path relative to the site root, like "/wiki/i/rules"; it is set before a fetch starts, so
     * late responses for other paths can be told apart.
     */
    private String currentPageUrl = "/wiki";
    private String pageTitle = "Загрузка...";
    /**
     * Null until the first successful load; prepareContentLines then yields an empty content list.
     */
    private List<WikiParser.WikiParagraph> wikiParagraphs = null;
    /**
     * One entry per 10-pixel display row; its indices are used directly by search matches,
     * scrolling, drawing and click detection.
     */
    private final List<WikiRenderLine> contentLines = new ArrayList<>();
    private boolean contentLoading = true;
    private boolean contentError = false;
    private int contentScrollOffset = 0;
    private int contentMaxScroll = 0;

    private boolean isDraggingSidebarScrollbar = false;
    private boolean isDraggingContentScrollbar = false;

    private class_4185 openInBrowserButton;
    private class_4185 openAiChatButton;

    private boolean searchVisible = false;
    private String searchQuery = "";
    /**
     * Ascending indices into contentLines whose text, without formatting codes, contains the
     * query, ignoring case; searchMatchIndex selects the current one.
     */
    private final List<Integer> searchMatches = new ArrayList<>();
    private int searchMatchIndex = 0;
    private class_342 searchBox;

    /**
     * One rendered row: text still holding § formatting codes, the link that a click on the row
     * follows (null if none), and whether it came from an H2 or H3 paragraph.
     */
    @Environment(EnvType.CLIENT)
    public static class WikiRenderLine {
        public final String text;
        public final String linkUrl;
        public final boolean isHeading;

        public WikiRenderLine(String text, String linkUrl, boolean isHeading) {
            this.text = text;
            this.linkUrl = linkUrl;
            this.isHeading = isHeading;
        }
    }

    /**
     * Used when a fetch fails before any sidebar exists or when the fetched page lists no sidebar
     * links; groupSidebarLinks sorts these into its sections just like fetched links.
     */
    private static final WikiParser.SidebarLink[] FALLBACK_LINKS = {
        new WikiParser.SidebarLink("Главная", "/wiki"),
        new WikiParser.SidebarLink("Правила", "/wiki/i/rules"),
        new WikiParser.SidebarLink("F.A.Q.", "/wiki/i/faq"),
        new WikiParser.SidebarLink("Модификации", "/wiki/i/mods"),
        new WikiParser.SidebarLink("Команды", "/wiki/i/cmds"),
        new WikiParser.SidebarLink("PlasmoVoice", "/wiki/f/voice"),
        new WikiParser.SidebarLink("Музыкальные пластинки", "/wiki/f/music"),
        new WikiParser.SidebarLink("Чаты сервера", "/wiki/f/chats"),
        new WikiParser.SidebarLink("Уникальные крафты", "/wiki/f/crafts"),
        new WikiParser.SidebarLink("Оптимизированные жители", "/wiki/f/ov"),
        new WikiParser.SidebarLink("Рецепты напитков", "/wiki/f/drinks/r")
    };

    public TorbeliaWikiScreen() {
        super(class_2561.method_43470("Torbelia Wiki"));
        restoreStateFromConfig();
    }

    /**
     * A non-blank initialPath replaces the last page restored from the config; null or blank keeps
     * the restored page.
     */
    public TorbeliaWikiScreen(String initialPath) {
        super(class_2561.method_43470("Torbelia Wiki"));
        restoreStateFromConfig();
        if (initialPath != null && !initialPath.isBlank()) {
            this.currentPageUrl = initialPath;
        }
    }

    /**
     * A blank or missing saved URL leaves the default "/wiki" in place.
     */
    private void restoreStateFromConfig() {
        ModConfig cfg = ModConfig.get();
        isEnlarged = cfg.wikiEnlarged;
        isSidebarHidden = cfg.wikiSidebarHidden;
        
        if (cfg.wikiLastPageUrl != null && !cfg.wikiLastPageUrl.isBlank()) {
            this.currentPageUrl = cfg.wikiLastPageUrl;
        }
    }

    /**
     * The section map is cleared and refilled from the live sections, so names no longer present
     * are dropped, and a call made before the sidebar is built leaves the map empty.
     */
    private void persistStateToConfig() {
        ModConfig cfg = ModConfig.get();
        cfg.wikiEnlarged = isEnlarged;
        cfg.wikiSidebarHidden = isSidebarHidden;
        cfg.wikiLastPageUrl = currentPageUrl;
        
        cfg.wikiSectionExpanded.clear();
        for (SidebarSection sec : sidebarSections) {
            cfg.wikiSectionExpanded.put(sec.name, sec.expanded);
        }
        ModConfig.save();
    }

    /**
     * Sections missing from the saved map keep their default expanded state of true.
     */
    private void restoreSectionStates() {
        Map<String, Boolean> saved = ModConfig.get().wikiSectionExpanded;
        if (saved == null || saved.isEmpty()) return;
        
        for (SidebarSection sec : sidebarSections) {
            Boolean val = saved.get(sec.name);
            if (val != null) {
                sec.expanded = val;
            }
        }
    }

    /**
     * Centres the panel, then starts the first load when there is no sidebar yet; otherwise it
     * only recomputes the sidebar scroll limit, re-wraps the content for the current width and
     * rebuilds the widgets.
     */
    @Override
    protected void method_25426() {
        this.guiLeft = (this.field_22789 - getGuiWidth()) / 2;
        this.guiTop = (this.field_22790 - getGuiHeight()) / 2;

        if (sidebarSections.isEmpty()) {
            loadSidebarAndPage(currentPageUrl);
        } else {
            calculateSidebarMaxScroll();
            // The limit may have shrunk after a resize, so the old offset is clamped to it.
            this.sidebarScrollOffset = Math.min(this.sidebarScrollOffset, this.sidebarMaxScroll);
            // Re-wrapping is needed because the wrap width depends on size and sidebar state; it
            // also resets the content scroll to the top.
            prepareContentLines();
            this.method_41843();
        }
    }

    /**
     * Resets the loading, error and search state and records the requested path, then fetches the
     * full page; the callback fills the sidebar on first success, picks the title and rebuilds
     * content lines and widgets.
     */
    private void loadSidebarAndPage(String pageUrl) {
        this.contentLoading = true;
        this.contentError = false;
        this.currentPageUrl = pageUrl;
        this.searchVisible = false;
        this.searchQuery = "";
        this.searchMatches.clear();
        
        String fullUrl = "https://torbelia.net" + pageUrl;
        WikiFetcher.fetchPageAsync(fullUrl, parsed -> {
            // Each load overwrites currentPageUrl, so when the user clicks A then B, the response
            // for A finds "B" there and is dropped.
            if (!pageUrl.equals(this.currentPageUrl)) return; // another page was asked for since
            if (parsed == null) {
                this.contentLoading = false;
                this.contentError = true;
                this.pageTitle = "Ошибка загрузки";
                // Keeps navigation usable after a failed first load by showing the built-in links;
                // an existing sidebar is left alone.
                if (this.sidebarSections.isEmpty()) {
                    loadFallbackSidebar();
                }
                // Rebuilding the widgets makes the retry button appear, since it is added only
                // while contentError is set.
                this.method_41843();
                return;
            }

            // The sidebar is taken only from the first successful response; later pages reuse the
            // sections already built.
            if (!this.sidebarLoaded) {
                if (!parsed.sidebarLinks().isEmpty()) {
                    groupSidebarLinks(parsed.sidebarLinks());
                } else {
                    loadFallbackSidebar();
                }
                restoreSectionStates();
                this.sidebarLoaded = true;
                calculateSidebarMaxScroll();
            }

            try {
                this.wikiParagraphs = parsed.paragraphs();
                this.contentLoading = false;
                this.pageTitle = "Torbelia Wiki";
                
                // The first H1 that has text becomes the title, using only its first run; without
                // one the generic title set just above stays.
                for (WikiParser.WikiParagraph p : this.wikiParagraphs) {
                    if (p.type == WikiParser.ParagraphType.H1 && !p.runs.isEmpty()) {
                        this.pageTitle = p.runs.get(0).text;
                        break;
                    }
                }
                
                prepareContentLines();
                this.method_41843();
                // Saving here records the page that just loaded as the last visited page.
                persistStateToConfig();
            } catch (Exception e) {
                TorbeliaHelper.LOGGER.error("loadSidebarAndPage: render prep failed for {}", pageUrl, e);
                this.contentLoading = false;
                this.contentError = true;
                this.pageTitle = "Ошибка разбора";
                this.method_41843();
            }
        });
    }

    /**
     * Sorts links into three fixed sections by URL: "/wiki", "/" or anything ending in "/wiki"
     * goes to the first, a URL containing "/i/" to the second, everything else to the third; e.g.
     * "/wiki/i/faq" lands in the second and "/wiki/f/voice" in the third.
     */
    private void groupSidebarLinks(List<WikiParser.SidebarLink> rawLinks) {
        sidebarSections.clear();
        SidebarSection mainSec = new SidebarSection("Главное");
        SidebarSection infoSec = new SidebarSection("Информация");
        SidebarSection featSec = new SidebarSection("Функции");

        for (WikiParser.SidebarLink link : rawLinks) {
            if (link.url.equals("/wiki") || link.url.equals("/") || link.url.endsWith("/wiki")) {
                mainSec.links.add(link);
            } else if (link.url.contains("/i/")) {
                infoSec.links.add(link);
            } else {
                featSec.links.add(link);
            }
        }

        // Sections keep this fixed order, and empty ones are not added.
        if (!mainSec.links.isEmpty()) sidebarSections.add(mainSec);
        if (!infoSec.links.isEmpty()) sidebarSections.add(infoSec);
        if (!featSec.links.isEmpty()) sidebarSections.add(featSec);
    }

    /**
     * Marks the sidebar as loaded so a later successful fetch does not replace these links.
     */
    private void loadFallbackSidebar() {
        groupSidebarLinks(List.of(FALLBACK_LINKS));
        this.sidebarLoaded = true;
        calculateSidebarMaxScroll();
    }

    /**
     * Each header and each link of an expanded section is a 16-pixel row; e.g. the fallback links
     * give 3 headers and 11 links, 14 × 16 = 224, and with a 230-high panel the view is 200, so
     * the limit is 24.
     */
    private void calculateSidebarMaxScroll() {
        int viewH = getGuiHeight() - 30;
        int totalH = 0;
        for (SidebarSection sec : sidebarSections) {
            totalH += 16; 
            if (sec.expanded) {
                totalH += sec.links.size() * 16;
            }
        }
        this.sidebarMaxScroll = Math.max(0, totalH - viewH);
    }

    /**
     * Turns paragraphs into display rows: splits runs on newlines, prefixes each line with style
     * codes for its paragraph type, wraps it to the content width and ends each paragraph with a
     * blank row.
     */
    private void prepareContentLines() {
        this.contentLines.clear();
        this.contentScrollOffset = 0;

        if (this.wikiParagraphs == null) return;

        // 380-wide panel: 245 pixels with the sidebar, 356 without.
        int wrapWidth = isSidebarHidden ? getGuiWidth() - 24 : getGuiWidth() - 135;

        for (WikiParser.WikiParagraph p : this.wikiParagraphs) {
            // H1 text is already shown as the page title, so it is not repeated in the body.
            if (p.type == WikiParser.ParagraphType.H1) continue;
            
            if (p.type == WikiParser.ParagraphType.HR) {
                contentLines.add(new WikiRenderLine("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", null, false));
                continue;
            }

            // Style prefixes for headings and quotes are § codes; the list prefix is a bullet
            // followed by a reset.
            String prefix = "";
            if (p.type == WikiParser.ParagraphType.H2) prefix = "§6§l";
            else if (p.type == WikiParser.ParagraphType.H3) prefix = "§b§l";
            else if (p.type == WikiParser.ParagraphType.LI) prefix = "  • §r";
            else if (p.type == WikiParser.ParagraphType.BQ) prefix = "  §7§o";

            boolean isHeading = (p.type == WikiParser.ParagraphType.H2 || p.type == WikiParser.ParagraphType.H3);

            // Runs are regrouped by embedded newlines: "a\nb" becomes two lines, and a trailing
            // "\n" adds an empty line after it. The limit of -1 keeps trailing empty parts, so
            // that newline is not lost.
            List<List<WikiParser.TextRun>> lines = new ArrayList<>();
            List<WikiParser.TextRun> currentLine = new ArrayList<>();
            
            for (WikiParser.TextRun run : p.runs) {
                String[] parts = run.text.split("\n", -1);
                for (int k = 0; k < parts.length; k++) {
                    if (k > 0) {
                        lines.add(currentLine);
                        currentLine = new ArrayList<>();
                    }
                    if (!parts[k].isEmpty()) {
                        currentLine.add(new WikiParser.TextRun(parts[k], run.style, run.linkUrl));
                    }
                }
            }
            // The last line is always added, so a paragraph with no runs still yields one line
            // holding only its prefix.
            lines.add(currentLine);

            for (List<WikiParser.TextRun> line : lines) {
                StringBuilder sb = new StringBuilder(prefix);
                String lineLink = null;

                for (WikiParser.TextRun run : line) {
                    sb.append(run.style);
                    if (run.linkUrl != null) {
                        // Link text gets its own codes and a reset, then the paragraph prefix
                        // minus leading spaces and bullets is appended to restore the paragraph
                        // style; for a list item only "§r" remains.
                        sb.append("§b§n").append(run.text).append("§r").append(prefix.replaceAll("^[ •]+", ""));
                        // A line holding several links keeps only the last URL, and every wrapped
                        // row of that line carries it.
                        lineLink = run.linkUrl;
                    } else {
                        sb.append(run.text);
                    }
                }

                // Only reached with no prefix and no runs on the line; such a line becomes a blank
                // row without going through the wrapper.
                if (sb.length() == 0) {
                    contentLines.add(new WikiRenderLine("", null, false));
                    continue;
                }

                List<String> wrapped = WikiRenderHelper.wrapString(this.field_22793, sb.toString(), wrapWidth);
                for (String seq : wrapped) {
                    contentLines.add(new WikiRenderLine(seq, lineLink, isHeading));
                }
            }
            contentLines.add(new WikiRenderLine("", null, false));
        }

        // Three blank rows are padded at the end so the last text can scroll clear of the bottom
        // edge.
        for (int k = 0; k < 3; k++) {
            contentLines.add(new WikiRenderLine("", null, false));
        }

        // Rows are 10 pixels; e.g. 30 rows in a 230-high panel gives 300 - 185 = 115 pixels of
        // scroll.
        int viewH = getGuiHeight() - 45; 
        int totalH = contentLines.size() * 10;
        this.contentMaxScroll = Math.max(0, totalH - viewH);
    }

    /**
     * Removes each § and the character after it, e.g. "§6§lTitle" becomes "Title", so search
     * compares plain text.
     */
    private static String stripFormatting(String s) {
        return s.replaceAll("§.", "");
    }

    /**
     * A blank query leaves no matches and does not move the scroll; otherwise it restarts at the
     * first match and scrolls to it.
     */
    private void updateSearchMatches() {
        searchMatches.clear();
        if (searchQuery.isBlank()) return;
        String needle = searchQuery.toLowerCase();
        for (int i = 0; i < contentLines.size(); i++) {
            if (stripFormatting(contentLines.get(i).text).toLowerCase().contains(needle)) {
                searchMatches.add(i);
            }
        }
        searchMatchIndex = 0;
        scrollToMatch();
    }

    /**
     * Centres the match row in the view, then clamps; e.g. row 40 at y 400 with a 185-pixel view
     * targets 400 - 92 = 308, capped at contentMaxScroll.
     */
    private void scrollToMatch() {
        if (searchMatches.isEmpty()) return;
        int idx = searchMatches.get(searchMatchIndex);
        int targetY = idx * 10;
        int viewH = getGuiHeight() - 45;
        contentScrollOffset = Math.max(0, Math.min(targetY - viewH / 2, contentMaxScroll));
    }

    /**
     * Adding the size before the modulo keeps the result non-negative, so -1 from index 0 of 5
     * matches gives (0 - 1 + 5) % 5 = 4.
     */
    private void navigateSearch(int delta) {
        if (searchMatches.isEmpty()) return;
        searchMatchIndex = (searchMatchIndex + delta + searchMatches.size()) % searchMatches.size();
        scrollToMatch();
    }

    /**
     * Closing the search also clears the query and matches, so the highlights and counter
     * disappear.
     */
    private void toggleSearch() {
        searchVisible = !searchVisible;
        if (!searchVisible) {
            searchQuery = "";
            searchMatches.clear();
        }
        this.method_41843();
        // The rebuild above has just recreated searchBox when opening, so focus goes to the new
        // box.
        if (searchVisible && searchBox != null) {
            this.method_25395(searchBox);
        }
    }

    /**
     * Recreates every widget from the current state, so the set of buttons depends on the flags
     * read here: the error retry button, the sidebar toggle variant, and the search box with its
     * arrows.
     */
    @Override
    protected void method_41843() {
        method_37067(); 

        this.openInBrowserButton = class_4185.method_46430(
            class_2561.method_43470("В браузере"),
            button -> {
                try {
                    // Failures to build or open the URI are ignored, so the button then does
                    // nothing.
                    class_156.method_668().method_673(URI.create("https://torbelia.net" + currentPageUrl));
                } catch (Exception ignored) {}
            }
        ).method_46434(guiLeft + getGuiWidth() - 85, guiTop + getGuiHeight() - 20, 75, 14).method_46431();
        method_37063(this.openInBrowserButton);

        this.openAiChatButton = class_4185.method_46430(
            class_2561.method_43470("AI"),
            button -> openAiChat()
        ).method_46434(guiLeft + getGuiWidth() - 170, guiTop + getGuiHeight() - 20, 75, 14).method_46431();
        method_37063(this.openAiChatButton);

        // The label is fixed at build time; the click only flips the flag and defers the rebuild
        // through needsReinit.
        class_4185 toggleSizeButton = class_4185.method_46430(
            class_2561.method_43470(isEnlarged ? "[-] Уменьшить" : "[+] Увеличить"),
            button -> {
                isEnlarged = !isEnlarged;
                persistStateToConfig();
                this.needsReinit = true;
            }
        ).method_46434(guiLeft + (isSidebarHidden ? 10 : 112), guiTop + getGuiHeight() - 20, 90, 14).method_46431();
        method_37063(toggleSizeButton);

        if (isSidebarHidden) {
            method_37063(class_4185.method_46430(
                class_2561.method_43470("» Разделы"),
                button -> {
                    isSidebarHidden = false;
                    persistStateToConfig();
                    this.needsReinit = true;
                }
            ).method_46434(guiLeft + 6, guiTop + 3, 62, 12).method_46431());
        } else {
            method_37063(class_4185.method_46430(
                class_2561.method_43470("«"),
                button -> {
                    isSidebarHidden = true;
                    persistStateToConfig();
                    this.needsReinit = true;
                }
            ).method_46434(guiLeft + 85, guiTop + 3, 16, 12).method_46431());
        }

        // Shown only after a failed load; it retries the path that failed.
        if (this.contentError) {
            method_37063(class_4185.method_46430(
                class_2561.method_43470("Повторить"),
                button -> this.loadSidebarAndPage(currentPageUrl)
            ).method_46434(guiLeft + getGuiWidth() / 2 + 10, guiTop + getGuiHeight() / 2 - 10, 80, 18).method_46431());
        }

        int searchBtnX = guiLeft + getGuiWidth() - 16;
        int searchBtnY = guiTop + 1;
        method_37063(class_4185.method_46430(
            class_2561.method_43470("🔍"),
            button -> toggleSearch()
        ).method_46434(searchBtnX, searchBtnY, 14, 12).method_46431());

        if (searchVisible) {
            int searchBoxW = 100;
            int searchBoxX = guiLeft + getGuiWidth() - 17 - searchBoxW;
            int searchBoxY = guiTop + 2;
            // A new box is created on each rebuild, so the current query is copied back into it to
            // keep the typed text.
            searchBox = new class_342(this.field_22793, searchBoxX, searchBoxY, searchBoxW, 10,
                class_2561.method_43470("Поиск..."));
            searchBox.method_1880(64);
            searchBox.method_1852(searchQuery);
            // Every change recomputes matches and rebuilds the widgets, because the arrow buttons
            // are present only while there are matches.
            searchBox.method_1863(text -> {
                searchQuery = text;
                updateSearchMatches();
                this.method_41843();
            });
            searchBox.method_1858(true);
            method_37063(searchBox);
            this.method_25395(searchBox);

            if (!searchMatches.isEmpty()) {
                int navY = guiTop + 15;
                int navX = guiLeft + getGuiWidth() - 17 - 30;
                method_37063(class_4185.method_46430(
                    class_2561.method_43470("↑"),
                    button -> navigateSearch(-1)
                ).method_46434(navX, navY, 14, 10).method_46431());
                method_37063(class_4185.method_46430(
                    class_2561.method_43470("↓"),
                    button -> navigateSearch(1)
                ).method_46434(navX + 16, navY, 14, 10).method_46431());
            }
        }
    }

    /**
     * Draws the panel frame, the divider and the sidebar heading when the sidebar is shown, the
     * title, the search counter, and then the sidebar and the content.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        WikiRenderHelper.drawPremiumBox(graphics, guiLeft, guiTop, getGuiWidth(), getGuiHeight(), 0xDF64A2);

        if (!isSidebarHidden) {
            graphics.method_25294(guiLeft + 105, guiTop + 18, guiLeft + 106, guiTop + getGuiHeight() - 5, 0x22FFFFFF);
            WikiRenderHelper.drawString(graphics, this.field_22793, "§7Разделы", guiLeft + 8, guiTop + 6, 0xAAAAAA, false);
        }

        String titleDisplay = this.pageTitle;
        int titleLeft = isSidebarHidden ? 75 : 112;
        // For a 380-wide panel with the sidebar shown: 380 - 112 - 20 - 20 = 228 pixels, or 133
        // when the search box takes its 115.
        int maxTitleWidth = getGuiWidth() - titleLeft - 20 - (searchVisible ? 115 : 20);
        if (this.field_22793.method_1727(titleDisplay) > maxTitleWidth) {
            titleDisplay = this.field_22793.method_27523(titleDisplay, maxTitleWidth - 10) + "...";
        }
        WikiRenderHelper.drawString(graphics, this.field_22793, "§e" + titleDisplay, guiLeft + titleLeft, guiTop + 6, 0xFFFFFF, false);

        if (searchVisible && !searchQuery.isBlank()) {
            // The counter shows the current match 1-based, e.g. "3/7".
            String counter = searchMatches.isEmpty() ? "§cНет совпадений" : "§7" + (searchMatchIndex + 1) + "/" + searchMatches.size();
            WikiRenderHelper.drawString(graphics, this.field_22793, counter, guiLeft + getGuiWidth() - 17 - 100, guiTop + 15, 0xFFFFFF, false);
        }

        if (!isSidebarHidden) {
            renderSidebar(graphics, mouseX, mouseY);
        }

        renderContent(graphics, mouseX, mouseY);
    }

    /**
     * Running the deferred reinit here, before the inherited drawing, means a toggle applies on
     * the next frame.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (needsReinit) {
            needsReinit = false;
            method_25426();
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the same 16-pixel rows that calculateSidebarMaxScroll counts and method_25402
     * hit-tests, clipped to the sidebar view, then a scrollbar when it overflows.
     */
    private void renderSidebar(class_332 graphics, int mouseX, int mouseY) {
        int viewX = guiLeft + 5;
        int viewY = guiTop + 20;
        int viewW = 95;
        int viewH = getGuiHeight() - 30;

        graphics.method_44379(viewX, viewY, viewX + viewW, viewY + viewH);

        int currentY = viewY - sidebarScrollOffset;
        for (SidebarSection sec : sidebarSections) {
            int itemY = currentY;
            currentY += 16;

            // A row is drawn if any of its 14-pixel body overlaps the view; the clip trims partial
            // rows.
            if (itemY + 14 >= viewY && itemY <= viewY + viewH) {
                boolean hovered = mouseX >= viewX && mouseX <= viewX + viewW && mouseY >= itemY && mouseY <= itemY + 14;
                int color = hovered ? 0xFFDF64A2 : 0xAAAAAA; 
                String txt = (sec.expanded ? "▼ " : "▶ ") + sec.name;
                WikiRenderHelper.drawString(graphics, this.field_22793, txt, viewX + 2, itemY + 2, color, false);
            }

            if (sec.expanded) {
                for (WikiParser.SidebarLink link : sec.links) {
                    itemY = currentY;
                    currentY += 16;

                    if (itemY + 14 >= viewY && itemY <= viewY + viewH) {
                        boolean hovered = mouseX >= viewX && mouseX <= viewX + viewW && mouseY >= itemY && mouseY <= itemY + 14;
                        boolean isActive = link.url.equals(currentPageUrl);

                        // Hover wins over the active-page colour; the active link also gets a
                        // small marker bar at its left.
                        int color = hovered ? 0xDF64A2 : isActive ? 0xFFFF55 : 0xCCCCCC;
                        if (isActive) graphics.method_25294(viewX + 4, itemY, viewX + 6, itemY + 12, 0xFFDF64A2);

                        String text = link.title;
                        int indent = 10;
                        // Long titles are cut to fit the 95-pixel column after the 10-pixel
                        // indent, with ".." appended.
                        if (this.field_22793.method_1727(text) > viewW - indent - 4) {
                            text = this.field_22793.method_27523(text, viewW - indent - 10) + "..";
                        }

                        WikiRenderHelper.drawString(graphics, this.field_22793, text, viewX + indent, itemY + 2, color, false);
                    }
                }
            }
        }

        graphics.method_44380();

        if (sidebarMaxScroll > 0) {
            int sbX = guiLeft + 101;
            int sbW = 2;
            int sbH = viewH;
            graphics.method_25294(sbX, viewY, sbX + sbW, viewY + sbH, 0x15FFFFFF);
            
            int totalItems = 0;
            for (SidebarSection sec : sidebarSections) {
                totalItems++;
                if (sec.expanded) totalItems += sec.links.size();
            }
            
            // The slider is track²/content height, at least 10; e.g. a 200 track and 14 rows (224
            // pixels) gives 40000 / 224 = 178.
            int sliderH = Math.max(10, (sbH * sbH) / (totalItems * 16));
            // The slider moves in proportion to the offset over the spare track; with a 178
            // slider, offset 12 of 24 puts it 11 pixels down.
            int sliderY = viewY + ((sbH - sliderH) * sidebarScrollOffset) / sidebarMaxScroll;
            graphics.method_25294(sbX, sliderY, sbX + sbW, sliderY + sliderH, 0x55FFFFFF);
        }
    }

    /**
     * While loading or after an error it draws only a centred message and returns; otherwise it
     * draws the visible rows with link-hover and search highlights, then the scrollbar.
     */
    private void renderContent(class_332 graphics, int mouseX, int mouseY) {
        int viewX = guiLeft + (isSidebarHidden ? 10 : 112);
        int viewY = guiTop + 20;
        int viewW = getGuiWidth() - (isSidebarHidden ? 20 : 122);
        int viewH = getGuiHeight() - 45;

        if (contentLoading) {
            // The message is centred on the area right of the divider, whether or not the sidebar
            // is hidden.
            graphics.method_25300(this.field_22793, "Загрузка...", guiLeft + 105 + (getGuiWidth() - 105) / 2, guiTop + getGuiHeight() / 2 - 15, 0xFF888888);
            return;
        }

        if (contentError) {
            graphics.method_25300(this.field_22793, "Ошибка загрузки.", guiLeft + 105 + (getGuiWidth() - 105) / 2, guiTop + getGuiHeight() / 2 - 15, 0xFFFF5555);
            return;
        }

        graphics.method_44379(viewX, viewY, viewX + viewW, viewY + viewH);

        String needle = searchQuery.toLowerCase();

        for (int i = 0; i < contentLines.size(); i++) {
            WikiRenderLine line = contentLines.get(i);
            int lineY = viewY + i * 10 - contentScrollOffset;

            // A row at y = viewY + index × 10 - offset is drawn when any of its 10 pixels overlaps
            // the view.
            if (lineY + 10 >= viewY && lineY <= viewY + viewH) {
                boolean isLinkHovered = line.linkUrl != null && mouseX >= viewX && mouseX <= viewX + viewW && mouseY >= lineY && mouseY <= lineY + 8;
                
                if (isLinkHovered) {
                    graphics.method_25294(viewX - 2, lineY, viewX + viewW, lineY + 9, 0x1555FFFF); 
                }

                // The current match gets a stronger alpha than the other matches.
                if (searchVisible && !needle.isBlank() && searchMatches.contains(i)) {
                    boolean isCurrent = !searchMatches.isEmpty() && searchMatches.get(searchMatchIndex) == i;
                    int highlightColor = isCurrent ? 0x88FFD700 : 0x44FFD700;
                    graphics.method_25294(viewX - 2, lineY, viewX + viewW, lineY + 9, highlightColor);
                }

                WikiRenderHelper.drawString(graphics, this.field_22793, line.text, viewX, lineY, 0xFFFFFF, false);
            }
        }

        graphics.method_44380();

        if (contentMaxScroll > 0) {
            int sbX = guiLeft + getGuiWidth() - 6;
            int sbW = 3;
            int sbH = viewH;
            graphics.method_25294(sbX, viewY, sbX + sbW, viewY + sbH, 0x15FFFFFF);
            // The same proportional slider as the sidebar, at least 15 pixels; e.g. a 185 track
            // and 30 rows gives 34225 / 300 = 114.
            int sliderH = Math.max(15, (sbH * sbH) / (contentLines.size() * 10));
            int sliderY = viewY + ((sbH - sliderH) * contentScrollOffset) / contentMaxScroll;
            graphics.method_25294(sbX, sliderY, sbX + sbW, sliderY + sliderH, 0x88FFFFFF);
        }
    }

    /**
     * Hit tests run in a fixed order: sidebar rows, the sidebar scrollbar, content links, then the
     * content scrollbar, and the first hit consumes the click.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        double mouseX = event.comp_4798();
        double mouseY = event.comp_4799();

        if (!isSidebarHidden) {
            int sbLeft = guiLeft;
            int sbW = 97;
            int viewY = guiTop + 20;
            int viewH = getGuiHeight() - 30;
            // The sidebar hit area spans guiLeft to guiLeft + 97 and walks the rows exactly as
            // renderSidebar lays them out.
            if (mouseX >= sbLeft && mouseX <= sbLeft + sbW && mouseY >= viewY && mouseY <= viewY + viewH) {
                
                int currentY = viewY - sidebarScrollOffset;
                for (SidebarSection sec : sidebarSections) {
                    int headerY = currentY;
                    currentY += 16;
                    // Toggling a header changes the total height, so the limit is recomputed and
                    // the offset clamped before the states are saved.
                    if (mouseY >= headerY && mouseY < headerY + 16) {
                        sec.expanded = !sec.expanded;
                        calculateSidebarMaxScroll();
                        this.sidebarScrollOffset = Math.max(0, Math.min(this.sidebarScrollOffset, this.sidebarMaxScroll));
                        persistStateToConfig();
                        return true;
                    }
                    
                    if (sec.expanded) {
                        for (WikiParser.SidebarLink link : sec.links) {
                            int linkY = currentY;
                            currentY += 16;
                            if (mouseY >= linkY && mouseY < linkY + 16) {
                                // Clicking the page already shown is consumed without reloading.
                                if (!link.url.equals(currentPageUrl)) {
                                    loadSidebarAndPage(link.url);
                                }
                                return true;
                            }
                        }
                    }
                }
            }

            // The hit zone, guiLeft + 98 to guiLeft + 112, is wider than the 2-pixel bar, and a
            // press jumps the offset to the pointer position before dragging continues.
            if (sidebarMaxScroll > 0) {
                int sbX = guiLeft + 98;
                if (mouseX >= sbX && mouseX <= guiLeft + 112 && mouseY >= viewY && mouseY <= viewY + (getGuiHeight() - 30)) {
                    this.isDraggingSidebarScrollbar = true;
                    dragSidebarScrollbar(mouseY);
                    return true;
                }
            }
        }

        int conLeft = guiLeft + (isSidebarHidden ? 10 : 112);
        int conW = getGuiWidth() - (isSidebarHidden ? 20 : 122);
        int conH = getGuiHeight() - 45;
        int viewY = guiTop + 20;
        // Content clicks are ignored while loading or after an error; a click on any visible row
        // that carries a link follows it.
        if (!contentLoading && !contentError && mouseX >= conLeft && mouseX <= conLeft + conW && mouseY >= viewY && mouseY <= viewY + conH) {
            for (int i = 0; i < contentLines.size(); i++) {
                WikiRenderLine line = contentLines.get(i);
                int lineY = viewY + i * 10 - contentScrollOffset;
                if (lineY + 10 >= viewY && lineY <= viewY + conH) {
                    if (line.linkUrl != null && mouseY >= lineY && mouseY < lineY + 10) {
                        handleLinkClick(line.linkUrl);
                        return true;
                    }
                }
            }
        }
        
        // The last 16 pixels of the panel act as the content scrollbar grip area.
        if (!contentLoading && !contentError && contentMaxScroll > 0) {
            int sbX = guiLeft + getGuiWidth() - 16;
            if (mouseX >= sbX && mouseX <= guiLeft + getGuiWidth() && mouseY >= viewY && mouseY <= viewY + conH) {
                this.isDraggingContentScrollbar = true;
                dragContentScrollbar(mouseY);
                return true;
            }
        }
        return super.method_25402(event, doubled);
    }

    /**
     * Ctrl+F toggles the search; Escape closes it only while it is open, otherwise it passes on;
     * Enter steps to the next match.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        int keyCode = event.comp_4795();
        int modifiers = event.comp_4797();
        
        if (keyCode == GLFW.GLFW_KEY_F && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            toggleSearch();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && searchVisible) {
            toggleSearch();
            return true;
        }
        if (searchVisible && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            navigateSearch(1);
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Absolute links into the site's wiki become relative paths, so they and other "/wiki" paths
     * load in this screen; anything else is passed outward as a URI.
     */
    private void handleLinkClick(String url) {
        if (url.startsWith("https://torbelia.net/wiki")) {
            url = url.substring("https://torbelia.net".length());
        } else if (url.startsWith("http://torbelia.net/wiki")) {
            url = url.substring("http://torbelia.net".length());
        }

        if (url.startsWith("/wiki")) {
            loadSidebarAndPage(url);
        } else {
            try {
                class_156.method_668().method_673(URI.create(url));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Releasing any button ends both scrollbar drags.
     */
    @Override
    public boolean method_25406(class_11909 event) {
        isDraggingSidebarScrollbar = false;
        isDraggingContentScrollbar = false;
        return super.method_25406(event);
    }

    /**
     * A sidebar drag counts only while the sidebar is shown; the content drag has no such
     * condition.
     */
    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        double mouseY = event.comp_4799();
        if (!isSidebarHidden && isDraggingSidebarScrollbar) {
            dragSidebarScrollbar(mouseY);
            return true; 
        }
        if (isDraggingContentScrollbar) {
            dragContentScrollbar(mouseY);
            return true;
        }
        return super.method_25403(event, dragX, dragY);
    }

    /**
     * Maps the pointer's position on the track to an offset, e.g. halfway down a 200-pixel track
     * with a limit of 24 gives 12; positions off the track clamp to 0 or the limit.
     */
    private void dragSidebarScrollbar(double mouseY) {
        int sbY = guiTop + 20;
        int sbH = getGuiHeight() - 30;
        double pct = (mouseY - sbY) / sbH;
        sidebarScrollOffset = Math.max(0, Math.min((int)(pct * sidebarMaxScroll), sidebarMaxScroll));
    }

    private void dragContentScrollbar(double mouseY) {
        int sbY = guiTop + 20;
        int sbH = getGuiHeight() - 45;
        double pct = (mouseY - sbY) / sbH;
        contentScrollOffset = Math.max(0, Math.min((int)(pct * contentMaxScroll), contentMaxScroll));
    }

    /**
     * Wheel input scrolls the sidebar when the pointer is left of the divider and the sidebar can
     * scroll, 16 pixels (one row) per notch; otherwise it scrolls the content 12 pixels per notch.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isSidebarHidden && mouseX < guiLeft + 105 && sidebarMaxScroll > 0) {
            sidebarScrollOffset -= (int)(scrollY * 16.0);
            sidebarScrollOffset = Math.max(0, Math.min(sidebarScrollOffset, sidebarMaxScroll));
            return true;
        }
        if (contentMaxScroll > 0) {
            contentScrollOffset -= (int)(scrollY * 12.0);
            contentScrollOffset = Math.max(0, Math.min(contentScrollOffset, contentMaxScroll));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25421() {
        return false; 
    }

    /**
     * Passes title, path and a plain-text copy of the page to the AI chat screen; with no
     * paragraphs loaded the content is an empty string.
     */
    private void openAiChat() {
        if (wikiParagraphs == null || wikiParagraphs.isEmpty()) {
            AiChatFetcher.PageContext ctx = new AiChatFetcher.PageContext(pageTitle, currentPageUrl, "");
            class_310.method_1551().method_1507(new TorbeliaAiChatScreen(ctx));
            return;
        }

        StringBuilder contentBuilder = new StringBuilder();
        // Unlike the display rows, this text keeps H1 paragraphs and drops all formatting; list
        // items get "• ", quotes "> ", and a rule becomes a "---" line.
        for (WikiParser.WikiParagraph p : wikiParagraphs) {
            String prefix = switch (p.type) {
                case LI -> "• ";
                case BQ -> "> ";
                case HR -> "\n---\n";
                default -> "";
            };
            
            contentBuilder.append(prefix);
            for (WikiParser.TextRun run : p.runs) {
                contentBuilder.append(run.text);
            }
            contentBuilder.append("\n");
        }

        // Trimming removes the leading newline a rule adds when it comes first and the newline
        // after the last paragraph.
        AiChatFetcher.PageContext ctx = new AiChatFetcher.PageContext(pageTitle, currentPageUrl, contentBuilder.toString().trim());
        class_310.method_1551().method_1507(new TorbeliaAiChatScreen(ctx));
    }
}
