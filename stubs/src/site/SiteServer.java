// Stand-in for the torbelia.net wiki, the rules.example rules page and the AI chat service: one small HTTPS
// server on port 443 of this machine. The JVM setting -Djdk.net.hosts.file (stubs/hosts) points the host
// names here, and the client trusts the certificate through -Djavax.net.ssl.trustStore, a keystore this
// server makes with the JDK's keytool when it is missing.
//   GET  /wiki/...       the HTML file <folder>/wiki/....html (404 for the rest)
//   POST /api/ai/chat    an answer made from the request: the page's lines that share a word with the
//                        question, as a Markdown list, and a link to the page, streamed as server-sent events
package site;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class SiteServer {
    public static final int PORT = 443;
    private static final Gson GSON = new Gson();
    private static HttpsServer server;

    private SiteServer() {}

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/site");
        start(folder);
        System.out.println("Serving " + folder.toAbsolutePath() + " on https://torbelia.net and https://rules.example");
    }

    public static synchronized void start(Path folder) throws Exception {
        if (server != null) return;
        String keystore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        if (keystore == null) throw new IllegalStateException("-Djavax.net.ssl.trustStore is not set");
        if (!Files.exists(Path.of(keystore))) makeKeystore(keystore, new String(password));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(Path.of(keystore))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-stand-in");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", exchange -> {
            try (exchange) {
                if (exchange.getRequestURI().getPath().equals("/api/ai/chat")) chat(exchange);
                else page(exchange, folder);
            } catch (Exception e) {
                System.err.println("Site stand-in: " + e);
            }
        });
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void makeKeystore(String keystore, String password) throws Exception {
        Path parent = Path.of(keystore).toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=torbelia.net", "-ext", "SAN=dns:torbelia.net,dns:rules.example",
                "-storetype", "PKCS12", "-keystore", keystore, "-storepass", password)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed to make " + keystore);
    }

    private static void page(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(1) + ".html").normalize();
        if (!exchange.getRequestMethod().equals("GET") || !path.startsWith("/wiki") || path.contains("..")
                || !file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void chat(HttpExchange exchange) throws Exception {
        JsonObject request;
        try {
            request = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            request.get("message").getAsString();
            request.getAsJsonObject("page").get("title").getAsString();
        } catch (Exception e) {
            send(exchange, 400, "text/plain; charset=utf-8", "Bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer = answer(request);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        List<String> words = Arrays.asList(answer.split("(?<= )"));
        for (int i = 0; i < words.size(); i += 3) {
            JsonObject event = new JsonObject();
            event.addProperty("token", String.join("", words.subList(i, Math.min(i + 3, words.size()))));
            out.write(("data: " + GSON.toJson(event) + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(20);
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The page's lines that share a word with the question, as a Markdown list, then a link to the page. */
    static String answer(JsonObject request) {
        JsonObject page = request.getAsJsonObject("page");
        String title = page.get("title").getAsString();
        String url = page.has("url") ? page.get("url").getAsString() : "/wiki";
        String content = page.has("content") ? page.get("content").getAsString() : "";
        Set<String> asked = words(request.get("message").getAsString());
        List<String> found = new ArrayList<>();
        for (String line : content.split("\n")) {
            String text = line.replaceFirst("^[•>\\s]+", "").trim();
            if (!text.isEmpty() && words(text).stream().anyMatch(asked::contains)) found.add("- " + text);
        }
        if (found.isEmpty()) return "На странице «" + title + "» нет ничего о том, что вы спросили.";
        return "На странице **" + title + "**:\n" + String.join("\n", found) + "\n\n[" + title + "](" + url + ")";
    }

    private static Set<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> w.length() >= 3).collect(Collectors.toSet());
    }
}
