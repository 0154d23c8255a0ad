// Stand-in for the Bukkit API's plug-in base class: its data folder is plugins/<name> under the
// server folder, and its resources come from the class path.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.StandInServer;

public abstract class JavaPlugin {

    private final String name = StandInServer.pluginName;
    private final Logger logger = Logger.getLogger(name);

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return new File("plugins", name);
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File file = new File(getDataFolder(), resourcePath);
        // An existing file is skipped silently here, whereas Bukkit logs a warning that the file
        // already exists.
        if (file.exists() && !replace) {
            return;
        }
        try (InputStream resource = getResource(resourcePath)) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), resource.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + resourcePath, e);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
