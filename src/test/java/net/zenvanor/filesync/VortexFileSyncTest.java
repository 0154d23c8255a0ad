/*
 * Each test prepares one or two server folders, starts servers with TestServer and drives them
 * through console lines. It then checks printed lines, files on disk and the database row that
 * TestServer.stored reads back. Tests with two servers give both the same entry name, so the table
 * carries what one server uploads to the other.
 */
package net.zenvanor.filesync;

import static net.zenvanor.filesync.TestServer.folder;
import static net.zenvanor.filesync.TestServer.stored;
import static net.zenvanor.filesync.TestServer.uniqueName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each thing the plug-in does, run through stand-in servers started as the README
 * starts them.
 */
class VortexFileSyncTest {

    @TempDir
    Path dir;

    @Test
    void startCreatesConfigAndHashFromTheBundledOnesAndReadsAnEditedConfig() throws Exception {
        // Created by hand without a config.yml, so the plugin has to write its own from the
        // bundled resource.
        Path folder = Files.createTempDirectory(dir, "server");
        Path config = folder.resolve("plugins/VortexFileSync/config.yml");
        try (TestServer server = new TestServer(folder)) {
            server.type("vfs");
            // Waiting for the usage line makes sure the start has finished before the server is
            // stopped and its files are checked.
            server.await("Usage");
        }
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(config));
        assertTrue(Files.exists(folder.resolve("plugins/VortexFileSync/hash.yml")));

        String name = uniqueName();
        String edited = Files.readString(config).replace("Upload: {}", "Upload:\n  " + name + ":\n    Path: data");
        Files.writeString(config, edited);
        Files.createDirectories(folder.resolve("data"));
        try (TestServer server = new TestServer(folder)) {
            server.await("Uploaded folder " + name);
        }
        // The plugin must read an existing config without rewriting it, so the file stays exactly
        // as edited.
        assertEquals(edited, Files.readString(config));
    }

    @Test
    void vfsPrintsTheUsageUnderEveryNameAndRefusesAPlayerWithoutPermission() throws Exception {
        try (TestServer server = new TestServer(folder(dir, " {}", " {}"))) {
            server.type("vfs");
            server.type("vortexfilesync");
            server.type("vortexfs");
            server.type("/vfs upload");
            // The test expects the slashed line to reach the plugin from a player without
            // permission, who gets the refusal and starts no upload.
            String output = server.await("[to Player] [VortexFileSync] You do not have permission");
            // One usage line for each of the three console names, and none for the refused player.
            assertEquals(3, server.count("[VortexFileSync] Usage:  /vfs upload"));
            assertTrue(!output.contains("Uploading files..."));
        }
    }

    @Test
    void vfsUploadZipsTheFolderLessIgnoredFilesWithTheDirectoryHash() throws Exception {
        String name = uniqueName();
        Path folder = folder(dir, "\n  " + name + ":\n    Path: data\n    Ignored Files: [cache.db]", " {}");
        Files.createDirectories(folder.resolve("data"));
        Files.writeString(folder.resolve("data/cache.db"), "local");
        Files.writeString(folder.resolve("data/a.txt"), "one");
        try (TestServer server = new TestServer(folder)) {
            server.await("Uploaded folder " + name);
            // Changed after the start-up upload, so the stored content can only come from vfs
            // upload.
            Files.writeString(folder.resolve("data/a.txt"), "two");
            server.type("vfs upload");
            String output = server.await("Upload complete!");
            assertTrue(output.indexOf("Uploading files...") < output.indexOf("Upload complete!"));
        }
        Object[] row = stored(name);
        assertEquals("data", row[0]);
        // The zip holds only data/a.txt with its new content. cache.db is left out.
        assertEquals(Map.of("data/a.txt", "two"), row[1]);
        // The directory hash is the SHA-256 of one line per file, "name relative to the
        // folder:SHA-256 of content", ending in a newline. Here that is the single line "a.txt:"
        // plus the lowercase hex of sha256("two") plus "\n". The ignored cache.db takes no part in
        // it.
        assertEquals(sha256("a.txt:" + sha256("two") + "\n"), row[2]);
    }

    @Test
    void aCommandWhoseWholeTextIsATriggerUploadsTheEntry() throws Exception {
        String name = uniqueName();
        Path folder = folder(dir, "\n  " + name + ":\n    Path: data\n    Upload Trigger Commands: [save-all]", " {}");
        Files.createDirectories(folder.resolve("data"));
        Files.writeString(folder.resolve("data/a.txt"), "one");
        try (TestServer server = new TestServer(folder)) {
            server.await("Uploaded folder " + name);
            Files.writeString(folder.resolve("data/a.txt"), "two");
            // "save-all flush" is more than the trigger's whole text, so it must not upload.
            // "/save-all" must upload, which brings the count to two.
            server.type("save-all flush");
            server.type("/save-all");
            server.await("Uploaded folder " + name, 2);
            assertEquals(Map.of("data/a.txt", "two"), stored(name)[1]);
            server.type("save-all");
            server.await("Uploaded folder " + name, 3);
            // The half second gives a late upload from "save-all flush" time to print before
            // exactly three are counted.
            Thread.sleep(500);
            assertEquals(3, server.count("Uploaded folder " + name));
        }
    }

    @Test
    void startUploadsTheUploadEntriesAndThenDownloadsTheDownloadEntries() throws Exception {
        String shared = uniqueName();
        String own = uniqueName();
        Path first = folder(dir, "\n  " + shared + ":\n    Path: shared", " {}");
        Files.createDirectories(first.resolve("shared"));
        Files.writeString(first.resolve("shared/a.txt"), "one");
        try (TestServer server = new TestServer(first)) {
            server.await("Uploaded folder " + shared);
        }
        // The second server uploads its own entry and downloads the entry that the first server
        // stored.
        Path second = folder(dir, "\n  " + own + ":\n    Path: own", "\n  " + shared + ":\n    Path: shared");
        Files.createDirectories(second.resolve("own"));
        try (TestServer server = new TestServer(second)) {
            String output = server.await("Downloaded folder " + shared);
            // At start, upload entries are handled before download entries.
            assertTrue(output.indexOf("Uploaded folder " + own) < output.indexOf("Downloaded folder " + shared));
            // The wait gives any periodic download time to run. The count must stay at one,
            // because the stored version has not changed.
            Thread.sleep(6000);
            assertEquals(1, server.count("Downloaded folder " + shared), "the timer downloads the same version again");
        }
        assertEquals("one", Files.readString(second.resolve("shared/a.txt")));
    }

    @Test
    void aNewVersionIsDownloadedWithItsOverridesCommandsAndHash() throws Exception {
        String name = uniqueName();
        // Override keys use colons where dots would be. "shared/config:yml" names
        // shared/config.yml, and "server:port" sets the nested server.port, as the final
        // assertions show.
        Path first = folder(dir, "\n  " + name + ":\n    Path: shared\n    Ignored Files: [local.yml]", " {}");
        Path second = folder(dir, " {}", "\n  " + name + ":\n    Path: shared\n    Ignored Files: [local.yml]\n"
                + "    Commands On Download: [vfs upload]\n    Yaml Overrides:\n      shared/config:yml:\n        server:port: 2");
        Files.createDirectories(first.resolve("shared"));
        Files.createDirectories(second.resolve("shared"));
        Files.writeString(first.resolve("shared/config.yml"), "version: 1\n");
        Files.writeString(first.resolve("shared/local.yml"), "first");
        Files.writeString(second.resolve("shared/local.yml"), "second");
        try (TestServer upload = new TestServer(first)) {
            upload.await("Uploaded folder " + name);
            try (TestServer download = new TestServer(second)) {
                download.await("Downloaded folder " + name);
                // A second version is uploaded while the downloading server runs, so that server
                // has to notice the change without being restarted.
                Files.writeString(first.resolve("shared/config.yml"), "version: 2\n");
                upload.type("vfs upload");
                upload.await("Upload complete!");
                download.await("Downloaded folder " + name, 2);
                // "vfs upload" runs as a download command after each of the two downloads, so
                // "Uploading files..." is printed twice.
                download.await("Uploading files...", 2);
            }
        }
        // The override is applied on top of the downloaded content and written back as nested
        // YAML.
        assertEquals("version: 2\nserver:\n  port: 2\n", Files.readString(second.resolve("shared/config.yml")));
        // local.yml is ignored for this entry, so the downloading server keeps its own copy.
        assertEquals("second", Files.readString(second.resolve("shared/local.yml")));
        // hash.yml records the entry name with the hash of the stored row it last downloaded.
        assertTrue(Files.readString(second.resolve("plugins/VortexFileSync/hash.yml")).contains(name + ": " + stored(name)[2]));
    }

    @Test
    void aMissingUploadPathAndAMissingRowAreWarnedAndTheRestStillSyncs() throws Exception {
        String name = uniqueName();
        // The upload entry "missing" points at a folder that does not exist, and the download
        // entry has no row. Each should only give a warning while the valid entry still uploads.
        Path folder = folder(dir, "\n  missing:\n    Path: nowhere\n  " + name + ":\n    Path: data", "\n  " + name + "x:\n    Path: x");
        Files.createDirectories(folder.resolve("data"));
        try (TestServer server = new TestServer(folder)) {
            server.await("Could not find folder nowhere for upload entry missing");
            server.await("Could not find entry " + name + "x in the database!");
            server.await("Uploaded folder " + name);
        }
    }

    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
    }
}
