// Stand-in for Minecraft's MinecraftClient (class_310): the game client, with the screen, player, HUD,
// server entry, connection, toasts and task queue that the mod uses. Not the game: a plain stand-in.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    /** The scaled GUI size every screen is initialised at. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static final class_310 INSTANCE = new class_310();

    /** The player; null outside a world. */
    public class_746 field_1724;
    /** The screen open now; null when none. */
    public class_437 field_1755;
    /** The in-game HUD. */
    public final class_329 field_1705 = new class_329();
    public final class_327 textRenderer = new class_327();

    private final class_374 toastManager = new class_374();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_642 serverEntry;
    private class_634 networkHandler;
    private volatile boolean running = true;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Queues a task for the client thread; the game loop runs it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling (client) thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** setScreen: the old screen goes, the new one (may be null) is initialised at the GUI size. */
    public void method_1507(class_437 screen) {
        // Null stays null here and the old screen gets no removed() call; the game opens the title
        // screen when no world is loaded.
        this.field_1755 = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** The current server entry; null in single player or before joining. */
    public class_642 method_1558() {
        return serverEntry;
    }

    /** The play network handler; null outside a world. */
    public class_634 method_1562() {
        return networkHandler;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    /** scheduleStop: the game closes. */
    public void method_1592() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Connects to a server: its entry and the connection's handler (both null: disconnected). */
    public void setConnection(class_642 entry, class_634 handler) {
        this.serverEntry = entry;
        this.networkHandler = handler;
    }
}
