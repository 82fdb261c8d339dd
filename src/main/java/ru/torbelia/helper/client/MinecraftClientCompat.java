/*
 * Bridges client builds that expose the active screen, the toast manager and the player tab list
 * through different members of Minecraft and Gui, by resolving each candidate public method or
 * field reflectively. Every lookup runs once at class load and stores null when that build lacks
 * the member. Each accessor then tries the Gui-based member first and falls back to the
 * Minecraft-based one; the tab list instead falls back to a hud object read from Gui. Reflection
 * failures are reported once per process, and callers get null or a no-op instead of an exception.
 */
package ru.torbelia.helper.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import ru.torbelia.helper.TorbeliaHelper;

public final class MinecraftClientCompat {
    /**
     * Lookups use getMethod and getField, so only public members, including inherited ones, are
     * found. A null value here tells the accessors to move on to the next candidate.
     */
    private static final Method GUI_SCREEN = findMethod(Gui.class, "screen");
    private static final Method GUI_SET_SCREEN = findMethod(Gui.class, "setScreen", Screen.class);
    private static final Method GUI_TOAST_MANAGER = findMethod(Gui.class, "toastManager");
    private static final Method LEGACY_SET_SCREEN = findMethod(Minecraft.class, "setScreen", Screen.class);
    private static final Method LEGACY_TOAST_MANAGER = findMethod(Minecraft.class, "getToastManager");
    private static final Method LEGACY_TAB_LIST = findMethod(Gui.class, "getTabList");

    private static final Field LEGACY_SCREEN = findField(Minecraft.class, "screen");
    private static final Field GUI_HUD = findField(Gui.class, "hud");
    /**
     * Resolved lazily from the hud's runtime class on the first tab-list request. It is volatile
     * so that other threads see the cached method. A null result is stored as null, so the lookup
     * is repeated on every later call.
     */
    private static volatile Method hudTabListMethod;
    /**
     * Shared by all accessors, so only the first failure of any kind is logged.
     */
    private static final AtomicBoolean ACCESS_FAILURE_LOGGED = new AtomicBoolean(false);

    private MinecraftClientCompat() {
    }

    public static Screen getScreen(Minecraft client) {
        if (client == null) {
            return null;
        }
        try {
            if (GUI_SCREEN != null) {
                return (Screen) GUI_SCREEN.invoke(client.gui);
            }
            if (LEGACY_SCREEN == null) {
                return null;
            }
            return (Screen) LEGACY_SCREEN.get(client);
        } catch (ReflectiveOperationException error) {
            logAccessFailure("read the active screen", error);
            return null;
        }
    }

    public static void setScreen(Minecraft client, Screen screen) {
        if (client == null) {
            return;
        }
        try {
            if (GUI_SET_SCREEN != null) {
                GUI_SET_SCREEN.invoke(client.gui, screen);
                return;
            }
            if (LEGACY_SET_SCREEN != null) {
                LEGACY_SET_SCREEN.invoke(client, screen);
                return;
            }
            // Reached only when neither the Gui nor the Minecraft setter exists in this build. It
            // is logged without an exception.
            logAccessFailure("set the active screen", null);
        } catch (ReflectiveOperationException error) {
            logAccessFailure("set the active screen", error);
        }
    }

    public static ToastManager getToastManager(Minecraft client) {
        if (client == null) {
            return null;
        }
        try {
            if (GUI_TOAST_MANAGER != null) {
                return (ToastManager) GUI_TOAST_MANAGER.invoke(client.gui);
            }
            if (LEGACY_TOAST_MANAGER == null) {
                return null;
            }
            return (ToastManager) LEGACY_TOAST_MANAGER.invoke(client);
        } catch (ReflectiveOperationException error) {
            logAccessFailure("get the toast manager", error);
            return null;
        }
    }

    public static Object getTabList(Minecraft client) {
        if (client == null || client.gui == null) {
            return null;
        }
        try {
            // A public getTabList on Gui takes precedence over the hud route.
            if (LEGACY_TAB_LIST != null) {
                return LEGACY_TAB_LIST.invoke(client.gui);
            }
            if (GUI_HUD == null) {
                return null;
            }
            // A hud field that is present but holds null yields null for this call. It does not
            // count as a failure.
            Object hud = GUI_HUD.get(client.gui);
            if (hud == null) {
                return null;
            }
            Method method = hudTabListMethod;
            if (method == null) {
                // Uses the hud object's runtime class, so a getTabList declared on a subclass of
                // the field's type is still found.
                method = findMethod(hud.getClass(), "getTabList");
                hudTabListMethod = method;
            }
            if (method == null) {
                return null;
            }
            return method.invoke(hud);
        } catch (ReflectiveOperationException error) {
            logAccessFailure("get the player tab list", error);
            return null;
        }
    }

    private static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            return owner.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Field findField(Class<?> owner, String name) {
        try {
            return owner.getField(name);
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    private static void logAccessFailure(String action, Exception error) {
        // The compareAndSet lets only one caller, on any thread, write the log once per process.
        // Every later failure returns silently.
        if (!ACCESS_FAILURE_LOGGED.compareAndSet(false, true)) {
            return;
        }
        if (error == null) {
            TorbeliaHelper.LOGGER.error("Minecraft compatibility bridge could not {}", action);
        } else {
            TorbeliaHelper.LOGGER.error("Minecraft compatibility bridge could not " + action, error);
        }
    }
}
