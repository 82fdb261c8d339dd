// Stand-in for the game's part around the mod (Minecraft's main loop and input): makes the game folder with
// mods/ and config/, loads the mod through the Fabric Loader stand-in, then runs one command a line on the
// client thread. With -Dsite.dir=FOLDER it first starts the site stand-in serving that folder.
//   join ADDRESS · tab TEXT · pos X Z [overworld|nether|end] · tick [N] · wait MS · key CODE [MODIFIERS]
//   type TEXT · click X Y · press LABEL · drag X Y · release X Y · scroll X Y AMOUNT · render · quit
package game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1937;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_746;

import site.SiteServer;

public final class Launcher {
    private final class_310 client = class_310.method_1551();
    private double mouseX;
    private double mouseY;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        String site = System.getProperty("site.dir", "");
        if (!site.isEmpty()) SiteServer.start(Path.of(site));
        Launcher game = start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.client.isRunning() && (line = in.readLine()) != null) {
            if (line.trim().equals("quit")) break;
            System.out.print(game.run(line));
            System.out.flush();
        }
        if (!game.client.isRunning()) System.out.println("The game has stopped.");
        System.exit(0);
    }

    /** Makes the game folder and loads the mod into the game. */
    public static Launcher start(Path gameDir) throws Exception {
        FabricLoaderImpl.INSTANCE.load(gameDir);
        return new Launcher();
    }

    public class_310 client() {
        return client;
    }

    /** Runs one command on the client thread; returns what it prints. */
    public String run(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String command = words[0];
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        class_437 screen = client.field_1755;
        try {
            switch (command) {
                case "" -> { }
                case "join" -> join(rest);
                case "tab" -> client.field_1705.method_1750().setHeader(class_2561.method_43470(rest));
                case "pos" -> {
                    if (client.field_1724 == null) return "Not in a world.\n";
                    client.field_1724.setPosition(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
                    if (args.length > 2) client.field_1724.setWorld(new class_1937(switch (args[2]) {
                        case "nether" -> class_1937.field_25180;
                        case "end" -> class_1937.field_25181;
                        default -> class_1937.field_25179;
                    }));
                }
                case "tick" -> {
                    for (int i = args.length > 0 ? Integer.parseInt(args[0]) : 1; i > 0; i--) tick();
                }
                case "wait" -> {
                    long end = System.currentTimeMillis() + Long.parseLong(args[0]);
                    do {
                        client.runTasks();
                        Thread.sleep(10);
                    } while (System.currentTimeMillis() < end);
                    client.runTasks();
                }
                case "key" -> {
                    int code = Integer.parseInt(args[0]);
                    // The scancode is always 0 here, where the game passes the key's real
                    // scancode.
                    if (screen != null) screen.method_25404(new class_11908(code, 0, args.length > 1 ? Integer.parseInt(args[1]) : 0));
                    else class_304.onKeyPressed(code);
                }
                case "type" -> {
                    if (screen == null || !(screen.getFocused() instanceof class_342 field)) return "No text field has the focus.\n";
                    field.write(rest);
                }
                case "click", "drag", "release", "scroll" -> {
                    if (screen == null) return "No screen is open.\n";
                    double x = Double.parseDouble(args[0]), y = Double.parseDouble(args[1]);
                    class_11909 click = new class_11909(x, y, 0);
                    switch (command) {
                        case "click" -> screen.method_25402(click, false);
                        case "drag" -> screen.method_25403(click, x - mouseX, y - mouseY);
                        case "release" -> screen.method_25406(click);
                        default -> screen.method_25401(x, y, 0, Double.parseDouble(args[2]));
                    }
                    mouseX = x;
                    mouseY = y;
                }
                case "press" -> {
                    if (screen == null) return "No screen is open.\n";
                    class_339 widget = screen.children().stream()
                            .filter(w -> w.getMessage().getString().equals(rest)).findFirst().orElse(null);
                    if (widget == null) return "No widget labelled \"" + rest + "\".\n";
                    mouseX = widget.getX() + widget.getWidth() / 2;
                    mouseY = widget.getY() + widget.getHeight() / 2;
                    screen.method_25402(new class_11909(mouseX, mouseY, 0), false);
                }
                case "render" -> {
                    return render();
                }
                default -> {
                    return "Unknown command: " + line.trim() + "\n";
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return "Bad arguments: " + line.trim() + "\n";
        }
        return "";
    }

    /** Joins a server: its entry, a connection to its host and port, the player at 0 0 in the overworld. */
    private void join(String address) {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
        // Nothing is opened to the server and the address stays unresolved, unlike the game, which
        // connects before the player joins.
        class_634 handler = new class_634(new class_2535(InetSocketAddress.createUnresolved(host, port)));
        client.setConnection(new class_642("Server", address), handler);
        // The player appears at once at 0 0 in the overworld, with no packets from the server,
        // unlike a real join.
        client.field_1724 = new class_746(new class_1937(class_1937.field_25179), 0, 0);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() {}, client);
    }

    /** One client tick: the queued tasks, the toasts, then END_CLIENT_TICK. */
    public void tick() {
        // Only queued tasks, toast updates and END_CLIENT_TICK listeners run here, while the
        // game's tick also ticks the world and the open screen.
        client.runTasks();
        client.method_1566().update();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** The open screen's drawn text, its widgets with their state, and the toasts shown. */
    public String render() {
        StringBuilder out = new StringBuilder();
        class_437 screen = client.field_1755;
        if (screen == null) {
            out.append("No screen open.\n");
        } else {
            class_332 context = new class_332();
            // Tick delta 0 is passed, where the game gives the partial tick of the frame.
            screen.method_25394(context, (int) mouseX, (int) mouseY, 0);
            out.append("Screen: ").append(screen.getTitle().getString())
                    .append(" (").append(screen.getClass().getSimpleName()).append(")\n");
            for (class_332.DrawnText text : context.texts()) {
                String plain = text.text().replaceAll("§.", "");
                if (!plain.isBlank()) out.append("  ").append(text.x()).append(',').append(text.y()).append(' ').append(plain).append('\n');
            }
            for (class_339 widget : screen.children()) {
                out.append("  ").append(widget.describe()).append(" at ").append(widget.getX()).append(',').append(widget.getY()).append('\n');
            }
        }
        client.method_1566().update();
        for (class_332 toast : client.method_1566().draw(client.textRenderer)) {
            out.append("Toast:");
            for (class_332.DrawnText text : toast.texts()) out.append(' ').append(text.text());
            out.append('\n');
        }
        return out.toString();
    }
}
