/*
 * Starts org.bukkit.StandInServer in its own JVM with the test class path, working inside the
 * given folder. It feeds console lines to the process's standard input and collects its merged
 * output in a buffer on a background thread. Tests poll that buffer with await and count, and
 * close stops the process. Static helpers build a server folder from the bundled config.yml, open
 * a JDBC connection to the local database, and read back a stored row with its zip unpacked.
 */
package net.zenvanor.filesync;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A stand-in server started as the README starts it, in a folder of its own, with what it prints
 * collected for the tests.
 */
final class TestServer implements AutoCloseable {

    private final Process process;
    private final PrintWriter input;
    /**
     * StringBuffer is synchronized, because the reader thread appends while the test thread reads
     * through count and await.
     */
    private final StringBuffer output = new StringBuffer();

    TestServer(Path folder) throws IOException {
        // Uses the test JVM's own java binary and class path, so the child process sees the same
        // compiled classes. Merging the error stream lets warnings and stack traces be awaited
        // like ordinary output.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "org.bukkit.StandInServer")
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // Auto-flush sends each println to the process at once. Without it, typed commands could
        // stay buffered.
        input = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
                .forEach(line -> output.append(line).append('\n')));
        // As a daemon, the reader never keeps the test JVM alive. Its loop ends when the process
        // closes its output.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A server folder whose config.yml is the bundled one with these Upload and Download sections.
     */
    static Path folder(Path parent, String upload, String download) throws IOException {
        Path folder = Files.createTempDirectory(parent, "server");
        Path config = folder.resolve("plugins/VortexFileSync/config.yml");
        Files.createDirectories(config.getParent());
        // Only the exact texts "Upload: {}" and "Download: {}" are replaced. Passing " {}" keeps a
        // section empty, and "\n  name:\n    Path: data" turns it into a section with one nested
        // entry.
        Files.writeString(config, Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("Upload: {}", "Upload:" + upload).replace("Download: {}", "Download:" + download));
        return folder;
    }

    static Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/vortexfilesync", "vortex", "vortex");
    }

    /**
     * The stored row of the entry: path, the zip's entries by name, and hash.
     */
    static Object[] stored(String name) throws SQLException, IOException {
        try (Connection connection = database();
             PreparedStatement statement = connection.prepareStatement("SELECT path, data, hash FROM vortexfilesync_folders WHERE name = ?")) {
            statement.setString(1, name);
            ResultSet row = statement.executeQuery();
            row.next();
            Map<String, String> files = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(row.getBinaryStream("data"))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // On a ZipInputStream, readAllBytes reads only up to the end of the current
                    // entry. The bytes are decoded with the platform charset.
                    files.put(entry.getName(), new String(zip.readAllBytes()));
                }
            }
            // The order matches the SELECT: path, then the map of entry name to content, then the
            // hash.
            return new Object[]{row.getString("path"), files, row.getString("hash")};
        }
    }

    void type(String line) {
        input.println(line);
    }

    static String uniqueName() {
        // nanoTime gives each call its own name, so tests and runs that share the table are
        // unlikely to overwrite each other's rows.
        return "entry" + System.nanoTime();
    }

    int count(String text) {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
        // non-overlapping matches, even one at the very end. For example, "ab ab" split on "ab"
        // gives ["", " ", ""], which counts 2. Pattern.quote makes brackets and slashes literal.
        return output.toString().split(Pattern.quote(text), -1).length - 1;
    }

    /**
     * Waits until the text has been printed the given number of times, and returns all output.
     */
    String await(String text, int times) throws InterruptedException {
        // Checks every 100 ms for at most 300 rounds, about 30 seconds, before giving up.
        for (int i = 0; i < 300 && count(text) < times; i++) {
            Thread.sleep(100);
        }
        // fail is generic, so it can serve as the String branch. The failure message carries the
        // whole output for diagnosis.
        return count(text) >= times ? output.toString() : fail("Not printed " + times + " times: " + text + "\n" + output);
    }

    String await(String text) throws InterruptedException {
        return await(text, 1);
    }

    @Override
    public void close() throws InterruptedException {
        // Asks the server to stop through its console. If it has not exited within 20 seconds, the
        // process is killed so the test can go on.
        type("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
