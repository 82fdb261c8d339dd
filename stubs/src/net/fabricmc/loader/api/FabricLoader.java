// Stand-in for Fabric Loader's FabricLoader: the game folder, its config folder and the loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);
}
