/*
 * Loads config.yml and hash.yml from the plugin's data folder, copying the bundled defaults on
 * first run, and turns the Upload and Download sections of config.yml into FolderEntry lists. The
 * hash.yml FileConfiguration returned by getHashConfig is shared: FolderEntry.setHash and
 * FileManager synchronize on that object and store folder hashes in it, and saveHashConfig writes
 * it to disk. Both entry lists read the config loaded by the constructor.
 */
package net.zenvanor.filesync.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvanor.filesync.VortexFileSync;
import net.zenvanor.vortexfilesync.core.VortexPlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final VortexFileSync plugin;
    private final File configFile;
    private FileConfiguration config;

    private final File hashFile;
    private FileConfiguration hashConfig;

    public ConfigManager(VortexFileSync plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        this.hashFile = new File(plugin.getDataFolder(), "hash.yml");

        // The data folder must exist before Files.copy runs, because Files.copy does not create
        // parent directories.
        if (!this.plugin.getDataFolder().exists()) {
            this.plugin.getDataFolder().mkdirs();
        }
        if (!configFile.exists()) {
            // The default is read from the plugin jar; a missing resource or a failed copy stops
            // construction with a RuntimeException.
            try (InputStream inputStream = plugin.getResource("config.yml")) {
                if (inputStream == null) {
                    throw new RuntimeException("Could not find config.yml in the resources");
                }
                Files.copy(inputStream, configFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        this.config = YamlConfiguration.loadConfiguration(configFile);

        if (!hashFile.exists()) {
            // Passing false keeps an existing file, and the exists check above already covers that
            // case.
            plugin.saveResource("hash.yml", false);
        }
        this.hashConfig = YamlConfiguration.loadConfiguration(hashFile);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only this object is refreshed; FolderEntry lists already handed out, such as the ones
     * FileManager keeps, stay as they were.
     */
    public void reloadConfig() {
        this.config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Each key under Upload becomes one entry. A folder that does not exist at call time is logged
     * and left out, and upload entries always get an empty override map. A key without Path gives
     * a null path, which new File rejects with a NullPointerException.
     */
    public List<FolderEntry> getUploadEntries() {
        ConfigurationSection section = config.getConfigurationSection("Upload");
        if (section == null) {
            throw new RuntimeException("Could not find Upload section in config.yml");
        }
        List<FolderEntry> entries = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String path = section.getString(key + ".Path");
            File folder = new File(path);
            if (!folder.exists()) {
                VortexPlugin.getInstance().getLogger().warning("Could not find folder " + path + " for upload entry " + key);
                continue;
            }
            List<String> ignoredFiles = section.getStringList(key + ".Ignored Files");
            List<String> commandsOnDownload = section.getStringList(key + ".Commands On Download");
            List<String> uploadTriggerCommands = section.getStringList(key + ".Upload Trigger Commands");
            entries.add(new FolderEntry(key, path, ignoredFiles, commandsOnDownload, uploadTriggerCommands, new HashMap<>()));
        }
        return entries;
    }

    /**
     * Download entries are kept whether or not their folder exists yet; deserializeFolder creates
     * the folder.
     */
    public List<FolderEntry> getDownloadEntries() {
        ConfigurationSection section = config.getConfigurationSection("Download");
        if (section == null) {
            throw new RuntimeException("Could not find Download section in config.yml");
        }
        List<FolderEntry> entries = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String path = section.getString(key + ".Path");
            List<String> ignoredFiles = section.getStringList(key + ".Ignored Files");
            List<String> commandsOnDownload = section.getStringList(key + ".Commands On Download");
            List<String> uploadTriggerCommands = section.getStringList(key + ".Upload Trigger Commands");

            Map<String, Map<String, Object>> yamlOverrides = new HashMap<>();
            // Override keys use ':' in place of '.', because '.' separates paths in Bukkit
            // configuration. For example, a file key plugins/Foo/config:yml holding a key
            // settings:enabled becomes file plugins/Foo/config.yml with path settings.enabled,
            // which YamlConfiguration.set treats as nested. Only the direct children of each file
            // key are read, and values that read as null are dropped.
            ConfigurationSection yamlOverridesSection = section.getConfigurationSection(key + ".Yaml Overrides");
            if (yamlOverridesSection != null) {
                for (String filePath : yamlOverridesSection.getKeys(false)) {
                    ConfigurationSection fileSection = yamlOverridesSection.getConfigurationSection(filePath);
                    Map<String, Object> fileOverrides = new HashMap<>();
                    // fileSection is null when a file key holds a plain value instead of a
                    // section, and this loop then throws a NullPointerException.
                    for (String yamlPath : fileSection.getKeys(false)) {
                        Object value = fileSection.get(yamlPath);
                        if (value != null) {
                            fileOverrides.put(yamlPath.replace(":", "."), value);
                        }
                    }
                    yamlOverrides.put(filePath.replace(":", "."), fileOverrides);
                }
            }

            entries.add(new FolderEntry(key, path, ignoredFiles, commandsOnDownload, uploadTriggerCommands, yamlOverrides));
        }
        return entries;
    }

    public FileConfiguration getHashConfig() {
        return hashConfig;
    }

    public void saveHashConfig() {
        try {
            hashConfig.save(hashFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the shared object, so code that synchronizes on getHashConfig after this call locks
     * the new instance.
     */
    public void reloadHashConfig() {
        this.hashConfig = YamlConfiguration.loadConfiguration(hashFile);
    }

}
