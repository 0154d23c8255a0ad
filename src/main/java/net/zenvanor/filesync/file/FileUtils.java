package net.zenvanor.filesync.file;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FileUtils {

    private static final Map<String, Pattern> patternCache = new ConcurrentHashMap<>();
    public static boolean isPathIgnored(String path, List<String> ignoredFilesList) {
        for (String ignoredFile : ignoredFilesList) {
            // '*' in an ignore entry acts as a wildcard; compiled patterns are cached per entry
            Pattern pattern = patternCache.computeIfAbsent(ignoredFile, k -> {
                // Only '*' is rewritten; other characters keep their regex meaning, so '.' in
                // "a.txt" matches any character.
                String regex = k.replace("*", ".*");
                try {
                    return Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    // Not a valid regex, e.g. "{old}.yml": it is matched literally, '*' still a
                    // wildcard.
                    return Pattern.compile(Pattern.quote(k).replace("*", "\\E.*\\Q"));
                }
            });

            // matches() must cover the whole path; the equality check catches entries whose regex
            // characters block a literal match.
            if (pattern.matcher(path).matches() || path.equals(ignoredFile)) {
                return true;
            }
        }
        return false;
    }

}
