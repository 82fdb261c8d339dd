/*
 * Common startup entrypoint whose only work is one log line; MOD_ID names the shared SLF4J logger
 * that the client classes also use for their messages.
 */
package ru.torbelia.helper;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common (main) entrypoint for Torbelia Helper.
 */
public class TorbeliaHelper implements ModInitializer {
    public static final String MOD_ID = "torbelia-helper";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Torbelia Helper initialized.");
    }
}
