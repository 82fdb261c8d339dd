package ru.torbelia.helper.wiki;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Fetches wiki pages from the network asynchronously and parses
 * them into sidebar links and {@link WikiParser.WikiParagraph} objects.
 * Network results are delivered on the main client thread.
 */
@Environment(EnvType.CLIENT)
public class WikiFetcher {

    @Environment(EnvType.CLIENT)
    public record ParsedPage(List<WikiParser.SidebarLink> sidebarLinks, List<WikiParser.WikiParagraph> paragraphs) {}

    /**
     * One client shared by every request. The 10 s connect timeout is separate from the 15 s
     * per-request timeout set below.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    @Environment(EnvType.CLIENT)
    private record CacheEntry(ParsedPage page, long createdMs) {}
    /**
     * Pages older than this are fetched again. An expired entry stays in the map until it is
     * overwritten or cleared.
     */
    private static final long CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Keyed by the exact URL string, so URLs that differ in any character are cached separately.
     */
    private static final ConcurrentHashMap<String, CacheEntry> CACHE =
            new ConcurrentHashMap<>();

    /** Invalidate a single URL or the whole cache. */
    public static void clearCache(String url) {
        // Passing null clears everything, the same as clearCache().
        if (url != null) CACHE.remove(url);
        else CACHE.clear();
    }

    /**
     * Fetch a wiki page from a URL and return parsed links and paragraphs.
     * Results are cached for 10 minutes. Pass the same URL again to reuse
     * the cached copy without hitting the network.
     *
     * @param url      The wiki page URL.
     * @param callback Called with the parsed result, or null on failure.
     */
    public static void fetchPageAsync(String url, Consumer<ParsedPage> callback) {
        // Serve from cache if still valid
        CacheEntry cached = CACHE.get(url);
        // A cache hit calls the callback at once on the calling thread, before this method
        // returns.
        if (cached != null && System.currentTimeMillis() - cached.createdMs() < CACHE_TTL_MS) {
            callback.accept(cached.page());
            return;
        }

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "Torbelia Helper Mod (Minecraft)")
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();
        } catch (Exception e) {
            // A URL that cannot be parsed reports failure synchronously on the calling thread.
            callback.accept(null);
            return;
        }

        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // an error page (404, 500...) is a failure, not a page to cache
                    if (response.statusCode() / 100 != 2) throw new IllegalStateException("HTTP " + response.statusCode());
                    return response.body();
                })
                .thenApply(html -> {
                    // Both parsers run on the HTTP client's thread, not the client thread. A
                    // parser exception ends in the failure branch.
                    List<WikiParser.SidebarLink> links = WikiParser.parseSidebar(html);
                    List<WikiParser.WikiParagraph> paras = WikiParser.parseHtml(html);
                    return new ParsedPage(links, paras);
                })
                .thenAccept(parsed -> {
                    // Only successful parses are cached, and the entry is stored before the
                    // callback is scheduled.
                    CACHE.put(url, new CacheEntry(parsed, System.currentTimeMillis()));
                    class_310.method_1551().execute(() -> callback.accept(parsed));
                })
                .exceptionally(ex -> {
                    // Network errors, non-2xx status and parse errors all reach the callback as
                    // null on the client thread.
                    class_310.method_1551().execute(() -> callback.accept(null));
                    return null;
                });
    }

    /** Evict all cached pages. */
    public static void clearCache() {
        CACHE.clear();
    }
}
