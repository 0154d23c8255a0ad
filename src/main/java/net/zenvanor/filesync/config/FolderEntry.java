/*
 * Holds one configured sync folder: its name, path, ignore patterns, commands and YAML overrides,
 * plus the last known content hash. Equality and hashing use only the name, so sets of entries
 * keep one entry per name. setHash updates the in-memory hash and also writes it to hash.yml under
 * the shared lock.
 */
package net.zenvanor.filesync.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvanor.filesync.VortexFileSync;

import org.bukkit.configuration.file.FileConfiguration;

public class FolderEntry {

    private String name;
    private String path;
    private List<String> ignoredFiles;
    private List<String> commandsOnDownload;
    private List<String> uploadTriggerCommands;
    private Map<String, Map<String, Object>> yamlOverrides;
    private String hash;

    public FolderEntry(String name, String path, List<String> ignoredFiles, List<String> commandsOnDownload, List<String> uploadTriggerCommands, Map<String, Map<String, Object>> yamlOverrides) {
        this.name = name;
        this.path = path;
        // Ignore patterns are stored prefixed with the folder path so they can be matched against
        // full file paths; path plugins/Foo with pattern cache/.* becomes plugins/Foo/cache/.*.
        List<String> ignoredFilesPrefixed = new ArrayList<>();
        for (String file : ignoredFiles) {
            ignoredFilesPrefixed.add(this.path + "/" + file);
        }
        this.ignoredFiles = ignoredFilesPrefixed;
        this.commandsOnDownload = commandsOnDownload;
        this.uploadTriggerCommands = uploadTriggerCommands;
        this.yamlOverrides = yamlOverrides;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public List<String> getCommandsOnDownload() {
        return commandsOnDownload;
    }

    public List<String> getUploadTriggerCommands() {
        return uploadTriggerCommands;
    }

    public List<String> getIgnoredFiles() {
        return ignoredFiles;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
        // The value goes to hash.yml at the top-level key equal to the entry name, not under the
        // Hashes section that FileManager uses. The file is saved on every call, and a null hash
        // removes the key.
        FileConfiguration hashConfig = VortexFileSync.getInstance().getConfigManager().getHashConfig();
        // Downloads run in parallel; FileManager holds the same lock for its "Hashes" section.
        synchronized (hashConfig) {
            hashConfig.set(name, hash);
            VortexFileSync.getInstance().getConfigManager().saveHashConfig();
        }
    }

    /**
     * Check if a file path is ignored
     * @param path The full file path to check
     * @return true if the file path is ignored
     */
    public boolean isIgnored(String path) {
        if (ignoredFiles.contains(path))
            return true;
        for (String ignoredPath : ignoredFiles) {
            // Each stored path is compiled as a regular expression on every call. A '.' in the
            // folder path therefore matches any character, and a pattern that is not valid regex
            // throws PatternSyntaxException unless an exact match has already returned.
            Pattern pattern = Pattern.compile(ignoredPath);
            Matcher matcher = pattern.matcher(path);
            if (matcher.matches())
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FolderEntry) {
            FolderEntry entry = (FolderEntry) obj;
            return entry.name.equals(name);
        }
        return false;
    }

    public Map<String, Map<String, Object>> getYamlOverrides() {
        return yamlOverrides;
    }

}
