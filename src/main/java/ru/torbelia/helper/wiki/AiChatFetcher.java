package ru.torbelia.helper.wiki;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Sends a question with the current wiki page and the chat history to the AI service and
 * reads the answer as a server-sent event stream ({@code data: {"token": "..."}} lines,
 * ended by {@code data: [DONE]}). Callbacks are delivered on the main client thread.
 */
@Environment(EnvType.CLIENT)
public class AiChatFetcher {

    @Environment(EnvType.CLIENT)
    public record ChatMessage(String role, String content, long timestamp) {}

    @Environment(EnvType.CLIENT)
    public record PageContext(String title, String url, String content) {}

    @Environment(EnvType.CLIENT)
    public interface ChatCallback {
        void onToken(String token);
        void onComplete(String fullContent);
        void onError(String error);
    }

    private static final String API_URL = "https://torbelia.net/api/ai/chat";
    private static final Gson GSON = new Gson();
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** The request in flight: its cancel flag and its future. */
    private static AtomicBoolean currentCancelled = new AtomicBoolean(true);
    private static CompletableFuture<?> currentRequest;

    /**
     * Starts a new request after cancelling the one in flight. Synchronized with cancelRequest so
     * a cancel never falls between swapping the flag and storing the future.
     */
    public static synchronized void sendMessage(String message, PageContext page, List<ChatMessage> history, ChatCallback callback) {
        cancelRequest();
        // Each request gets its own flag, captured by its lambdas. The earlier request's flag was
        // just set, so any of its callbacks still queued are dropped.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        currentCancelled = cancelled;

        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        JsonObject pageJson = new JsonObject();
        pageJson.addProperty("title", page.title());
        pageJson.addProperty("url", page.url());
        pageJson.addProperty("content", page.content());
        body.add("page", pageJson);
        JsonArray historyJson = new JsonArray();
        for (ChatMessage msg : history) {
            JsonObject m = new JsonObject();
            m.addProperty("role", msg.role());
            m.addProperty("content", msg.content());
            historyJson.add(m);
        }
        body.add("history", historyJson);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL))
                .header("User-Agent", "Torbelia Helper Mod (Minecraft)")
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        CompletableFuture<HttpResponse<Stream<String>>> exchange =
                CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofLines());
        // Only the exchange future is kept. Cancelling it completes the chain exceptionally, but
        // deliver drops that error because the flag is already set.
        currentRequest = exchange;
        exchange.thenAccept(response -> {
                    // Closing the line stream releases the connection, also on the early returns
                    // below.
                    try (Stream<String> lines = response.body()) {
                        if (response.statusCode() != 200) {
                            deliver(cancelled, () -> callback.onError("HTTP " + response.statusCode()));
                            return;
                        }
                        StringBuilder full = new StringBuilder();
                        // Iterating as an Iterable lets return leave mid-stream. The flag is
                        // checked per line, because once the body is streaming only the flag stops
                        // the reading.
                        for (String line : (Iterable<String>) lines::iterator) {
                            if (cancelled.get()) return;
                            if (!line.startsWith("data:")) continue;
                            // "data:" is 5 characters, and trim drops the optional space: "data:
                            // [DONE]" gives "[DONE]".
                            String data = line.substring(5).trim();
                            if (data.equals("[DONE]")) {
                                String content = full.toString();
                                deliver(cancelled, () -> callback.onComplete(content));
                                return;
                            }
                            // Gson gives null for an empty data line. Malformed JSON throws, and
                            // the throw reaches exceptionally as an error.
                            JsonObject event = GSON.fromJson(data, JsonObject.class);
                            if (event == null || !event.has("token")) continue;
                            String token = event.get("token").getAsString();
                            full.append(token);
                            deliver(cancelled, () -> callback.onToken(token));
                        }
                        // A stream that ends without [DONE] is an error; the partial text never
                        // goes to onComplete.
                        deliver(cancelled, () -> callback.onError("The answer ended before [DONE]"));
                    }
                })
                .exceptionally(ex -> {
                    // Failures arrive wrapped in a CompletionException; the cause is the error
                    // worth showing.
                    deliver(cancelled, () -> callback.onError(String.valueOf(ex.getCause() != null ? ex.getCause() : ex)));
                    return null;
                });
    }

    /** Stops the request in flight; none of its callbacks follows. */
    public static synchronized void cancelRequest() {
        // The flag is set first, so callbacks already queued on the client thread see it when they
        // run.
        currentCancelled.set(true);
        if (currentRequest != null) {
            currentRequest.cancel(true);
            currentRequest = null;
        }
    }

    /**
     * Checks twice: before queueing, and again on the client thread, since a cancel can land
     * between the two.
     */
    private static void deliver(AtomicBoolean cancelled, Runnable callback) {
        if (cancelled.get()) return;
        class_310.method_1551().execute(() -> {
            if (!cancelled.get()) callback.run();
        });
    }
}
