/*
 * Stores configured folders as zip archives in the database and restores them elsewhere. The
 * constructor loads upload and download entries once, then starts an async startup task. That task
 * hashes each upload folder, uploads those whose hash differs from hash.yml's Hashes section and
 * waits for all of them, then compares each download entry's known hash with the database hash and
 * downloads on a mismatch. A repeating async timer keeps comparing download entries with the
 * database. Uploads also start through uploadFiles and through console or player commands listed
 * as trigger commands, and the static downloadLocks set stops two downloads of one name from
 * overlapping.
 */
package net.zenvanor.filesync.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import net.zenvanor.filesync.VortexFileSync;
import net.zenvanor.filesync.config.FolderEntry;
import net.zenvanor.filesync.database.data.UploadData;
import net.zenvanor.filesync.database.repository.UploadDataRepository;
import net.zenvanor.vortexfilesync.core.vinject.annotation.RegisterListener;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.scheduler.BukkitTask;

@RegisterListener
public class FileManager implements Listener {

    private final VortexFileSync plugin;
    /**
     * The HashSets deduplicate by FolderEntry name; both sets are fixed at construction, so later
     * config reloads do not change them.
     */
    private final Set<FolderEntry> downloadEntries;
    private final Set<FolderEntry> uploadEntries;
    private final BukkitTask task;
    private final ConfigurationSection hashesSection;
    private final UploadDataRepository repository;


    /**
     * Names of entries whose download is in progress. The set is static, so every instance shares
     * it.
     */
    private static final Set<String> downloadLocks = ConcurrentHashMap.newKeySet();

    public FileManager(VortexFileSync plugin, UploadDataRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
        downloadEntries = new HashSet<>(plugin.getConfigManager().getDownloadEntries());
        uploadEntries = new HashSet<>(plugin.getConfigManager().getUploadEntries());

        // createSection puts a new, empty Hashes section in place of any loaded one, so the
        // startup pass begins with no stored hashes. Every upload folder that serializes is
        // uploaded, and a download entry whose name no upload wrote takes the no-hash path below.
        hashesSection = plugin.getConfigManager().getHashConfig().createSection("Hashes");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (FolderEntry entry : uploadEntries) {
                // runAsync without an executor runs on the common ForkJoinPool, so entries are
                // processed concurrently.
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        byte[] serialized = serializeFolder(entry);
                        if (serialized == null)
                            return;
                        // This hash covers the archive bytes, while uploadEntry stores the hash
                        // from createDirectoryHash in the database.
                        String hash = createHash(serialized);

                        // The futures run in parallel, so hashes are read and written under the
                        // hash.yml lock that FolderEntry.setHash also holds.
                        synchronized (plugin.getConfigManager().getHashConfig()) {
                            String configHash = hashesSection.getString(entry.getName());
                            if (configHash != null && configHash.equals(hash))
                                return;
                            // This change reaches disk only when something later saves hash.yml,
                            // such as setHash.
                            hashesSection.set(entry.getName(), hash);
                        }
                        // join blocks a pool thread until the upload ends. An upload failure
                        // arrives as an unchecked CompletionException that the IOException catch
                        // does not handle, so this future fails, the join after the loop throws,
                        // and the download pass is skipped.
                        uploadEntry(entry).join();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }));
            }
            // Downloads wait for all uploads so that they read the hashes the upload pass has just
            // written.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            futures.clear();
            for (FolderEntry entry : downloadEntries) {
                futures.add(CompletableFuture.runAsync(() -> {
                    String hash;
                    synchronized (plugin.getConfigManager().getHashConfig()) {
                        hash = hashesSection.getString(entry.getName());
                    }
                    // With no known hash the folder is always downloaded, and once it is, the
                    // database hash is recorded so that the timer does not download it again.
                    if (hash == null) {
                        // The database hash is read before downloading, so the recorded value is
                        // the one seen at that moment, even if the row changes during the
                        // download. A missing row still makes downloadEntry return true, which
                        // records a null hash.
                        String databaseHash = queryHash(entry.getName());
                        if (downloadEntry(entry).join())
                            entry.setHash(databaseHash);
                        return;
                    }

                    // Seeds the in-memory hash that the timer compares against, and saves it to
                    // hash.yml.
                    entry.setHash(hash);
                    String databaseHash = queryHash(entry.getName());

                    if (!Objects.equals(hash, databaseHash)) {
                        downloadEntry(entry).join();
                    }
                }));
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        });

        // Starts after 100 ticks and repeats every Sync Interval times 20 ticks, for example every
        // 40 ticks with the default of 2. Each run starts one future per entry without waiting for
        // earlier ones, and a download already running for a name makes the new attempt return
        // false.
        this.task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (FolderEntry entry : downloadEntries) {
                CompletableFuture.runAsync(() -> {
                    //Compare the known hash with the one in the database. If they are different, then sync the files
                    String entryHash = entry.getHash();

                    String databaseHash = queryHash(entry.getName());

                    synchronized (plugin.getConfigManager().getHashConfig()) {
                        // Mirrors the in-memory hash into the Hashes section; setting null removes
                        // the key.
                        String configHash = hashesSection.getString(entry.getName());
                        if (configHash == null || !configHash.equals(entryHash)) {
                            hashesSection.set(entry.getName(), entryHash);
                        }
                    }

                    // A null database hash, meaning no stored row, also differs, so a download is
                    // attempted. A skipped or failed download records no hash and is tried again.
                    if (!Objects.equals(entryHash, databaseHash) && downloadEntry(entry).join()) {
                        entry.setHash(databaseHash);
                    }
                });
            }
        }, 100L, plugin.getConfigManager().getConfig().getInt("Sync Interval", 2) * 20L);
    }

    @Nullable
    public String queryHash(String name) {
        return repository.getHash(name);
    }

    /**
     * Serializes and hashes the folder in two separate walks, then saves one UploadData holding
     * the name, path, archive and directory hash. A null archive completes the future without
     * saving anything, and an IOException from hashing fails the future with a
     * CompletionException.
     */
    public CompletableFuture<Void> uploadEntry(FolderEntry entry) {
        return CompletableFuture.runAsync(() -> {
            try {
                byte[] data = serializeFolder(entry);
                if (data == null)
                    return;
                String hash = createDirectoryHash(entry);

                UploadData upload = new UploadData();
                upload.setName(entry.getName());
                upload.setPath(entry.getPath());
                upload.setData(data);
                upload.setHash(hash);
                repository.save(upload);

                plugin.getLogger().info("Uploaded folder " + entry.getName() + " to the database with hash " + hash);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Skipped if the same name is already downloading. The lock is released in finally on every
     * path, early returns included. Completes with false when skipped or when reading or extracting
     * the stored folder fails, so that the caller records no hash and the timer tries again.
     */
    private CompletableFuture<Boolean> downloadEntry(FolderEntry entry) {
        return CompletableFuture.supplyAsync(() -> {
            //Check if file is being used and lock it for the duration of download
            if (!downloadLocks.add(entry.getName()))
                return false;
            try {
                UploadData uploadData = repository.findByName(entry.getName());
                if (uploadData == null) {
                    plugin.getLogger().warning("Could not find entry " + entry.getName() + " in the database!");
                    // A missing row counts as success, so callers record the hash they queried,
                    // which is null here.
                    return true;
                }
                byte[] data = uploadData.getData();
                String hash = uploadData.getHash();

                // Files go to the path stored at upload time, not to this entry's path, while the
                // ignore patterns and overrides come from this entry.
                File folder = new File(uploadData.getPath());
                List<String> ignoredFilesList = entry.getIgnoredFiles();
                try {
                    deserializeFolder(data, uploadData.getName(), folder, ignoredFilesList, entry.getYamlOverrides());
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not deserialize folder " + uploadData.getName() + " from the database:");
                    e.printStackTrace();
                    return false;
                }

                plugin.getLogger().info("Downloaded folder " + uploadData.getName() + " from the database with hash " + hash);

                //Run download commands
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (String command : entry.getCommandsOnDownload()) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                downloadLocks.remove(entry.getName());
            }
        });
    }

    private String createDirectoryHash(FolderEntry folderEntry) throws IOException {
        File folder = new File(folderEntry.getPath());
        List<String> ignoredFilesList = folderEntry.getIgnoredFiles();
        // A TreeMap orders files by relative path, so the combined hash does not depend on walk
        // order. If a.yml hashes to H1 and b/c.txt to H2, the hashed text is a.yml:H1 and
        // b/c.txt:H2, each followed by a newline.
        Map<String, String> fileHashes = new TreeMap<>();

        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            paths
                    .filter(path -> !Files.isDirectory(path)) // Only files
                    .filter(path -> !FileUtils.isPathIgnored(path.toString(), ignoredFilesList))
                    .forEach(path -> {
                        try {
                            String relativePath = folder.toPath().relativize(path).toString();
                            String fileHash = createHash(path);
                            fileHashes.put(relativePath, fileHash);
                        } catch (IOException e) {
                            // A file that cannot be read is left out of the hash with only a
                            // warning.
                            plugin.getLogger().warning("Failed to hash file: " + path);
                        }
                    });
        }

        // Combine all hashes into a single string
        StringBuilder combinedData = new StringBuilder();
        // The combined text is turned into bytes with the platform default charset before hashing.
        fileHashes.forEach((path, hash) -> combinedData.append(path).append(":").append(hash).append("\n"));

        // Generate the final hash for the folder
        return createHash(combinedData.toString().getBytes());
    }


    /**
     * Streams the file in 8 KB blocks through SHA-256 and returns 64 lowercase hex characters;
     * %02x prints each byte, including negative ones, as two digits.
     */
    private String createHash(Path path) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream is = Files.newInputStream(path)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            }
            byte[] hash = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same digest and hex form as the Path overload, but over bytes already in memory.
     */
    private String createHash(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Zip entry names are each file's path as walked from the configured folder, for example
     * plugins/Foo/config.yml for folder plugins/Foo, not paths relative to the folder.
     * deserializeFolder resolves these names against the working directory, and YAML override keys
     * must match them. Directories are not stored, and any IOException, including one from a
     * missing folder, returns null, which callers treat as nothing to upload.
     */
    private byte[] serializeFolder(FolderEntry folderEntry) throws IOException {
        File folder = new File(folderEntry.getPath());
        List<String> ignoredFilesList = folderEntry.getIgnoredFiles();
        try (Stream<Path> path = Files.walk(folder.toPath());
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zip = new ZipOutputStream(baos)) {
            List<File> files = new ArrayList<>();
            path.forEach(p -> files.add(p.toFile()));
            for (File file : files) {
                if (FileUtils.isPathIgnored(file.getPath(), ignoredFilesList) || file.isDirectory())
                    continue;
                zip.putNextEntry(new ZipEntry(file.getPath()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
            // Closing here writes the zip's central directory before the bytes are read; the later
            // close by try-with-resources has nothing left to do.
            zip.close();
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the archive to disk, then extracts each entry that no ignore pattern matches and that
     * resolves inside targetDir. Existing files are overwritten, and YAML overrides are applied to
     * the files listed under that entry name.
     */
    private void deserializeFolder(byte[] data, String folderName, File targetDir, List<String> ignoredFilesList, Map<String, Map<String, Object>> yamlOverrides) throws IOException {
        if (!targetDir.exists()) {
            // mkdir creates only the last directory; if a parent is missing, Files.write below
            // fails with an IOException.
            targetDir.mkdir();
        }
        // The data is first written as <name>.zip inside the target folder. That file is deleted
        // after extraction, or when it fails.
        File zipFile = new File(targetDir, folderName + ".zip");
        Files.write(zipFile.toPath(), data);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                try {
                    if (FileUtils.isPathIgnored(entry.getName(), ignoredFilesList)) {
                        zip.closeEntry();
                        continue;
                    }
                    // The entry name is resolved against the working directory, not against
                    // targetDir, matching how serializeFolder named it.
                    File file = new File(entry.getName());
                    // For targetDir plugins/Foo, an entry plugins/Foo/../Bar/x.yml or
                    // plugins/Foobar/x.yml is skipped, because Path.startsWith compares whole name
                    // components.
                    if (!isInsideFolder(targetDir, file)) {
                        plugin.getLogger().warning("Skipping entry " + entry.getName() + " outside of folder " + targetDir.getPath());
                        continue;
                    }
                    if (entry.isDirectory()) {
                        file.mkdir();
                    } else {
                        if (!file.exists()) {
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                        }
                        // Copies only the current entry's bytes and replaces any existing file.
                        Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        //Modify the file if its in the overrides
                        if (!yamlOverrides.isEmpty()) {
                            // Override keys are looked up by the exact entry name, so they must
                            // use the uploaded path and its separators.
                            if (yamlOverrides.containsKey(entry.getName())) {
                                Map<String, Object> overrides = yamlOverrides.get(entry.getName());
                                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                                for (Map.Entry<String, Object> override : overrides.entrySet()) {
                                    config.set(override.getKey(), override.getValue());
                                }
                                config.save(file);
                            }
                        }
                    }
                } finally {
                    zip.closeEntry();
                }
            }
        } finally {
            zipFile.delete();
        }
        plugin.getLogger().info("Deserialized folder " + folderName + " to " + targetDir.getAbsolutePath());
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison; resolving can throw an
     * IOException, which deserializeFolder passes on.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        Path folderPath = folder.getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(folderPath);
    }

    private byte[] serializeIgnoredFiles(List<String> paths) {
        //Ignored file paths are separated by ;
        StringBuilder builder = new StringBuilder();
        // Each path is followed by ;, so [a, b] becomes a;b; encoded in the platform default
        // charset.
        for (String path : paths) {
            builder.append(path).append(";");
        }
        return builder.toString().getBytes();
    }

    private List<String> deserializeIgnoredFiles(byte[] data) {
        String serialized = new String(data);
        if (serialized.isEmpty())
            return new ArrayList<>();
        // split drops the trailing empty string, so a;b; gives back [a, b].
        return new ArrayList<>(Arrays.asList(serialized.split(";")));
    }

    public void stop() {
        // Stops future timer runs only; downloads and uploads already started keep running.
        task.cancel();
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // substring(1) drops the leading slash, and the rest, arguments included, must equal a
        // trigger command exactly: a trigger save-all matches the command save-all, but not
        // save-all flush. The event fires before the command runs.
        runUpload(event.getMessage().substring(1));
    }

    @EventHandler
    public void onCommand(ServerCommandEvent event) {
        // Console commands arrive without a leading slash, so no trimming is needed.
        runUpload(event.getCommand());
    }

    private void runUpload(String command) {
        for (FolderEntry entry : uploadEntries) {
            // Because of the break, only the first entry listing the command is uploaded, even if
            // other entries list it too.
            if (entry.getUploadTriggerCommands().contains(command)) {
                uploadEntry(entry).exceptionally(e -> {
                    e.printStackTrace();
                    return null;
                });
                break;
            }
        }
    }

    public CompletableFuture<Void> uploadFiles() {
        // All uploads start together; allOf completes after every one has finished and fails if
        // any of them failed.
        List<CompletableFuture<Void>> futures = uploadEntries.stream()
                .map(this::uploadEntry)
                .collect(Collectors.toList());

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

}
