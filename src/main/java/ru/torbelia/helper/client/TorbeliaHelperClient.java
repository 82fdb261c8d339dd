/*
 * Client entrypoint that loads the config, runs the scanner, and then drives screens from a
 * per-tick callback. The order matters: ModConfig.load comes before both ModScanner calls, which
 * read the config, and the scan result decides whether LocationOverlayRenderer is registered at
 * all. The join listener only sets pendingRulesScreen. The tick callback reads that flag and
 * hasForbiddenMods: it keeps a ForbiddenModsScreen shown whenever forbidden mods were found, and
 * otherwise opens the rules or wiki screen. createKeyMapping and resolveCategoryObj build the key
 * binding by probing constructor shapes through reflection, with a fixed fallback.
 */
package ru.torbelia.helper.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;
import org.lwjgl.glfw.GLFW;

import ru.torbelia.helper.TorbeliaHelper;
import ru.torbelia.helper.config.ModConfig;
import ru.torbelia.helper.locator.LocationOverlayRenderer;
import ru.torbelia.helper.ui.ForbiddenModsScreen;
import ru.torbelia.helper.ui.RulesAgreementScreen;
import ru.torbelia.helper.ui.TorbeliaWikiScreen;

@Environment(EnvType.CLIENT)
public class TorbeliaHelperClient implements ClientModInitializer {

    /**
     * Assigned once during init and polled every tick; the tick handler assumes it is non-null.
     */
    private static class_304 openWikiKey;
    /**
     * Set by the join listener and cleared by the tick handler only when the rules screen is
     * actually opened, so the request waits while field_1755 holds another screen.
     */
    private static boolean pendingRulesScreen = false;
    /**
     * Decided once at init from the scan result; nothing in this class clears it, so the block
     * lasts for the whole session.
     */
    private static boolean hasForbiddenMods = false;
    /**
     * Handed to every ForbiddenModsScreen the tick handler creates.
     */
    private static List<String> detectedForbiddenMods = new ArrayList<>();

    @Override
    public void onInitializeClient() {
        // Load config
        ModConfig.load();

        // Auto-configure IPN (Inventory Profiles Next) if present
        ModScanner.checkAndDisableIpnTotem();

        // Scan for forbidden modifications
        detectedForbiddenMods = ModScanner.scanForForbiddenMods();
        if (!detectedForbiddenMods.isEmpty()) {
            hasForbiddenMods = true;
            TorbeliaHelper.LOGGER.warn("Forbidden modifications detected: " + detectedForbiddenMods);
        }

        if (!hasForbiddenMods) LocationOverlayRenderer.register(); // zone toasts stay off while forbidden mods are present

        // Register wiki key (Right Shift)
        openWikiKey = KeyBindingHelper.registerKeyBinding(
                createKeyMapping("Открыть Вики сервера", GLFW.GLFW_KEY_RIGHT_SHIFT, "Torbelia Helper"));

        // Register Join Listener to check rules
        ClientPlayConnectionEvents.JOIN.register((class_634 handler, PacketSender sender, class_310 client) -> {
            // This runs on each join. If entry or its field_3761 is null, nothing is queued;
            // otherwise the lowercased field_3761 is tested against three fixed substrings, and
            // the screen is queued only while rulesAccepted is false.
            class_642 entry = client.method_1558();
            if (entry != null && entry.field_3761 != null) {
                String ip = entry.field_3761.toLowerCase();
                if ((ip.contains("play-alpha.example") || ip.contains("play-beta.example") || ip.contains("play-gamma.example"))
                        && !ModConfig.get().rulesAccepted) {
                    pendingRulesScreen = true;
                }
            }
        });

        // Register UI Tick Ticker
        ClientTickEvents.END_CLIENT_TICK.register((class_310 client) -> {
                // This is checked on every tick, so if anything replaces the forbidden-mods
                // screen, a new one is set on the next tick; the return also skips the rules and
                // wiki handling.
                if (hasForbiddenMods) {
                    if (!(client.field_1755 instanceof ForbiddenModsScreen)) {
                        client.method_1507(new ForbiddenModsScreen(detectedForbiddenMods));
                    }
                    return; // Block everything else while forbidden mods are present
                }

                // The rules and wiki screens are only considered while field_1724 is non-null; a
                // pending rules request simply waits until then.
                if (client.field_1724 != null) {
                    if (pendingRulesScreen) {
                        if (client.field_1755 == null) {
                            pendingRulesScreen = false;
                            client.method_1507(new RulesAgreementScreen());
                        }
                    }

                    // The loop keeps calling method_1436 until it returns false, so every true
                    // result in a tick is consumed here, and a wiki screen is opened only when
                    // field_1755 is null at that moment.
                    while (openWikiKey.method_1436()) {
                        if (client.field_1755 == null) {
                            client.method_1507(new TorbeliaWikiScreen());
                        }
                    }
                }
            });
    }

    // ─── Version-agnostic helpers ────────────────────────────────────────────

    private static Object torbeliaCategory = null;

    /**
     * Creates a key mapping compatible with multiple Minecraft/Fabric versions.
     * Strategy: enumerate all constructors on the key mapping class via reflection,
     * find one that matches (String, *, int, *) or (String, int, *), and invoke it.
     */
    private static class_304 createKeyMapping(String description, int keyCode, String category) {
        // Public constructors are tried in getConstructors order. A constructor whose shape
        // matches but cannot be used (no KEYSYM field, no category, or a constructor that throws)
        // falls through to the next one instead of ending the search.
        try {
            for (Constructor<?> ctor : class_304.class.getConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();

                // 4-arg: (String name, KeySym, int keyCode, KeyMapping.Category)
                if (params.length == 4 && params[0] == String.class && params[2] == int.class
                        && params[3] != String.class) {
                    // params[3] must not be String, so a constructor that takes the category as
                    // plain text is skipped. The second parameter's class must expose a public
                    // field named KEYSYM of its own type, and that field's static value becomes
                    // the key type argument.
                    Class<?> typeClass = params[1];
                    Class<?> categoryClass = params[3];
                    Object keysymType = null;
                    for (Field f : typeClass.getFields()) {
                        if (f.getType() == typeClass && f.getName().equals("KEYSYM")) {
                            keysymType = f.get(null);
                        }
                    }
                    Object categoryObj = resolveCategoryObj(categoryClass);
                    if (keysymType != null && categoryObj != null) {
                        try {
                            return (class_304) ctor.newInstance(description, keysymType, keyCode, categoryObj);
                        } catch (Exception ex) {
                            TorbeliaHelper.LOGGER.warn("createKeyMapping: 4-arg ctor failed", ex);
                        }
                    }
                }

                // 3-arg: (String name, int keyCode, KeyMapping.Category) — no type param
                if (params.length == 3 && params[0] == String.class && params[1] == int.class
                        && params[2] != String.class) {
                    // This follows the four-argument case, minus the key type argument.
                    Class<?> categoryClass = params[2];
                    Object categoryObj = resolveCategoryObj(categoryClass);
                    if (categoryObj != null) {
                        try {
                            return (class_304) ctor.newInstance(description, keyCode, categoryObj);
                        } catch (Exception ex) {
                            TorbeliaHelper.LOGGER.warn("createKeyMapping: 3-arg ctor failed", ex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reflection errors outside the per-constructor try blocks end the search early and
            // lead to the built-in category fallback below.
            TorbeliaHelper.LOGGER.warn("createKeyMapping: reflection failed, using fallback", e);
        }
        // Fallback with a built-in category
        return new class_304(description, keyCode, class_304.class_11900.field_62556);
    }

    /**
     * Obtains a KeyMapping.Category (or equivalent) instance from its class,
     * without requiring the enum to be present in the source at compile time.
     * Caches the instance so we only do this once.
     */
    private static Object resolveCategoryObj(Class<?> categoryClass) {
        // The first non-null category found is cached in torbeliaCategory and returned on every
        // later call, whichever class is passed, so all key bindings share one object; a null
        // result is not cached, and the lookup runs again on the next call.
        if (torbeliaCategory != null)
            return torbeliaCategory;
        // The identifier for "torbelia-helper:category" is offered to factories and constructors;
        // isInstance checks that a parameter type accepts its runtime class.
        Object locObj = class_2960.method_60654("torbelia-helper:category");

        // 1. 1-arg static factory: e.g. nameSpaced(ResourceLocation)
        for (Method m : categoryClass.getMethods()) {
            // Strategy 1 takes any public static method that returns the category class and has
            // one parameter accepting the identifier; the first call yielding non-null wins.
            if (Modifier.isStatic(m.getModifiers())
                    && m.getReturnType() == categoryClass
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(locObj)) {
                try {
                    torbeliaCategory = m.invoke(null, locObj);
                    if (torbeliaCategory != null)
                        return torbeliaCategory;
                } catch (Exception ignored) {
                }
            }
        }
        // 2. 1-arg constructor: e.g. Category(ResourceLocation)
        for (Constructor<?> catCtor : categoryClass.getConstructors()) {
            Class<?>[] catParams = catCtor.getParameterTypes();
            // Strategy 2 is reached only when no factory produced a value.
            if (catParams.length == 1 && catParams[0].isInstance(locObj)) {
                try {
                    torbeliaCategory = catCtor.newInstance(locObj);
                    if (torbeliaCategory != null)
                        return torbeliaCategory;
                } catch (Exception ignored) {
                }
            }
        }

        // 3. Static field of the same type (e.g. some enum that can't be assigned)
        for (Field f : categoryClass.getFields()) {
            // Strategy 3 ignores the identifier and takes the first public field of the category's
            // own type with a non-null static value; an instance field throws on get(null), and
            // the catch skips it.
            if (f.getType() == categoryClass) {
                try {
                    torbeliaCategory = f.get(null);
                    if (torbeliaCategory != null)
                        return torbeliaCategory;
                } catch (Exception ignored) {
                }
            }
        }

        // Null tells createKeyMapping to skip the constructor that needed this category.
        return null;
    }
}
