/*
 * Checks three rules, two of them through a server process started with TestServer: how
 * FolderEntry prefixes and matches ignored names, that a start without an Upload or Download
 * section stops, and how a download treats ignored files, zip entries that leave the folder, and a
 * first attempt that fails. The server tests build a private folder with TestServer.folder, then
 * drive the process by typing console lines and waiting for printed text, so every check on the
 * server rests on its output or on files left on disk.
 */
package net.zenvanor.filesync;

import static net.zenvanor.filesync.TestServer.folder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.zenvanor.filesync.config.FolderEntry;
import net.zenvanor.filesync.file.FileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that uploads and downloads rest on.
 */
class RulesTest {

    @TempDir
    Path dir;

    @Test
    void ignoredNamesArePrefixedWithThePathAndMatchExactlyOrByWildcard() {
        List<String> ignored = new FolderEntry("n", "data", List.of("a+b.txt", "logs/*", "{old}*.yml"), List.of(), List.of(), Map.of()).getIgnoredFiles();
        assertEquals(List.of("data/a+b.txt", "data/logs/*", "data/{old}*.yml"), ignored);
        assertTrue(FileUtils.isPathIgnored("data/a+b.txt", ignored));
        assertTrue(FileUtils.isPathIgnored("data/logs/day/1.log", ignored));
        // Here the star covers ".2", and the braces match only literal braces.
        assertTrue(FileUtils.isPathIgnored("data/{old}.2.yml", ignored));
        assertFalse(FileUtils.isPathIgnored("data/b.txt", ignored));
        // Matching starts at the beginning of the path, so the same names under "other/" are not
        // ignored.
        assertFalse(FileUtils.isPathIgnored("other/data/logs/1.log", ignored));
    }

    @Test
    void aMissingUploadOrDownloadSectionStopsTheStart() throws Exception {
        for (String section : List.of("Upload", "Download")) {
            Path folder = folder(dir, " {}", " {}");
            Path config = folder.resolve("plugins/VortexFileSync/config.yml");
            // Removing the whole "Upload: {}" or "Download: {}" text leaves config.yml without
            // that key at all, not with an empty section.
            Files.writeString(config, Files.readString(config).replace(section + ": {}", ""));
            try (TestServer server = new TestServer(folder)) {
                server.await("Could not find " + section + " section in config.yml");
                server.type("vfs");
                // The test expects the server to answer vfs as an unknown command, so the start
                // must stop before the command is registered.
                server.await("Unknown command: vfs");
            }
        }
    }

    @Test
    void downloadSkipsIgnoredFilesAndEntriesOutsideTheFolderAndRetriesAFailedOne() throws Exception {
        String name = TestServer.uniqueName();
        Path folder = folder(dir, " {}", "\n  " + name + ":\n    Path: data\n    Ignored Files: [keep.txt]");
        // A plain file named data sits where the folder goes, so the first download attempt cannot
        // write into it.
        Files.writeString(folder.resolve("data"), "a file where the folder goes");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Each entry's content is its own name. "data/../outside.txt" normalises to a path
            // outside data and must be refused.
            for (String file : List.of("data/keep.txt", "data/new.txt", "data/../outside.txt")) {
                out.putNextEntry(new ZipEntry(file));
                out.write(file.getBytes());
            }
        }
        // The row is written straight into the table, with an arbitrary hash string, without going
        // through an upload.
        try (Connection connection = TestServer.database();
             PreparedStatement statement = connection.prepareStatement("REPLACE INTO vortexfilesync_folders (name, path, data, hash) VALUES (?, ?, ?, ?)")) {
            statement.setString(1, name);
            statement.setString(2, "data");
            statement.setBytes(3, zip.toByteArray());
            statement.setString(4, "crafted");
            statement.execute();
        }
        try (TestServer server = new TestServer(folder)) {
            // The first attempt must fail. Only after the file is swapped for a real directory
            // does the test expect a later attempt to succeed, which shows that a failed download
            // is tried again.
            server.await("Could not deserialize folder " + name);
            Files.delete(folder.resolve("data"));
            Files.createDirectories(folder.resolve("data"));
            // keep.txt is ignored for this entry, so this local content must outlive the download,
            // as the first assertion below checks.
            Files.writeString(folder.resolve("data/keep.txt"), "local");
            server.await("Skipping entry data/../outside.txt outside of folder data");
            server.await("Downloaded folder " + name);
        }
        assertEquals("local", Files.readString(folder.resolve("data/keep.txt")));
        assertEquals("data/new.txt", Files.readString(folder.resolve("data/new.txt")));
        assertFalse(Files.exists(folder.resolve("outside.txt")));
    }
}
