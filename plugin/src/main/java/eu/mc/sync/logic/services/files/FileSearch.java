/*
 * Walks the tree below a requested folder and matches a lowercased query either against names or,
 * for small files that are not packed, against each line of content. Hits are collected as small
 * JSON arrays. The policy resolves the start path and passes every directory and file through the
 * sandbox's visibility test, so hidden subtrees are skipped rather than refused. One stop test
 * counts hits, files read and elapsed time, ends the walk early and marks the result truncated.
 * Masked files are searched in the form the dashboard sees.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

/**
 * Search by name or by content below a folder, skipping hidden paths and stopping at a cap on
 * hits, files read and time.
 */
final class FileSearch {

    /** How many files a search will read before it answers instead of finishing. */
    static final int FILES = 20_000;

    /** Only files up to this size are searched by content. */
    static final long FILE_BYTES = 2L * 1024 * 1024;

    /**
     * Upper bound on hits: a request's max is clamped into 1 to 200.
     */
    static final int HITS = 200;

    /** Wall-clock budget of one search. */
    static final long BUDGET_MILLIS = 5_000;

    /** What was found and whether the search was cut short. */
    static final class Result {

        /**
         * Each hit is [path, line] or [path, line, text], where line is -1 for a directory-name
         * hit and 0 for a file-name hit.
         */
        final JsonArray hits;
        /**
         * True when any stop condition fired during the walk.
         */
        final boolean truncated;

        Result(final JsonArray hits, final boolean truncated) {
            this.hits = hits;
            this.truncated = truncated;
        }
    }

    private FileSearch() {
    }

    static Result run(final FileFrame request, final FilePolicy policy)
            throws IOException, FileAccessException {
        final String query = request.string("query");
        // Length is checked on the trimmed query, but the needle keeps any surrounding spaces.
        if (query == null || query.trim().length() < 2) {
            throw new FileAccessException("bad-request", "query too short");
        }
        final String needle = query.toLowerCase(Locale.ROOT);
        final boolean names = request.flag("names");
        final FileSandbox sandbox = policy.fence();
        // A missing path reaches resolve as null, which names the root.
        final Path start = policy.mayRead(request.string("path"));
        // For example, max 0 becomes 1, and max 1000 becomes 200.
        final int max = (int) Math.min(HITS, Math.max(1, request.number("max", HITS)));
        final long deadline = System.currentTimeMillis() + BUDGET_MILLIS;
        final JsonArray hits = new JsonArray();
        // Single-element arrays let the anonymous visitor update the counters.
        final int[] files = {0};
        final boolean[] cut = {false};
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path directory,
                    final BasicFileAttributes attrs) {
                // Hidden directories are skipped with their whole subtree, while the start folder
                // has already passed resolve.
                if (!policy.mayRead(directory)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                if (names && directory.getFileName() != null
                        && directory.getFileName().toString().toLowerCase(Locale.ROOT)
                                .contains(needle)) {
                    hits.add(hit(sandbox.relative(directory), -1, null));
                }
                // Tested after the directory's own name hit, so the walk can end before entering
                // it.
                return stop() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
                // A skipped invisible file does not count toward FILES.
                if (stop() || !policy.mayRead(file)) {
                    return stop() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                }
                // Counted in both modes and before the size test, so oversize files also use up
                // the FILES budget.
                files[0]++;
                final String name = file.getFileName().toString();
                if (names) {
                    if (name.toLowerCase(Locale.ROOT).contains(needle)) {
                        hits.add(hit(sandbox.relative(file), 0, null));
                    }
                } else if (attrs.size() <= FILE_BYTES && !FileTools.isPacked(name)) {
                    grep(file, sandbox.relative(file));
                }
                return stop() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException e) {
                // Unreadable entries are passed over without ending the search.
                return FileVisitResult.CONTINUE;
            }

            private boolean stop() {
                // Setting cut as a side effect means any call that meets a limit marks the result
                // truncated.
                if (hits.size() >= max || files[0] >= FILES
                        || System.currentTimeMillis() > deadline) {
                    cut[0] = true;
                    return true;
                }
                return false;
            }

            private void grep(final Path file, final String relative) {
                final byte[] bytes;
                try {
                    // Read whole, which the 2 MiB limit keeps bounded, and a file that fails to
                    // read gives no hits.
                    bytes = Files.readAllBytes(file);
                } catch (final IOException e) {
                    return;
                }
                // Masked files are searched as the dashboard sees them.
                final byte[] shown = sandbox.isMasked(file)
                        ? SecretFiles.mask(sandbox.realRelative(file), bytes) : bytes;
                // The binary test runs on the masked bytes.
                if (FileTools.isBinary(shown)) {
                    return;
                }
                final String content = new String(shown, StandardCharsets.UTF_8);
                int number = 1;
                int from = 0;
                for (int i = 0; i <= content.length() && hits.size() < max; i++) {
                    if (i == content.length() || content.charAt(i) == '\n') {
                        final String line = content.substring(from, i);
                        if (line.toLowerCase(Locale.ROOT).contains(needle)) {
                            // Line text is cut to 300 characters.
                            hits.add(hit(relative, number, line.length() > 300
                                    ? line.substring(0, 300) : line));
                        }
                        number++;
                        from = i + 1;
                    }
                }
            }
        });
        return new Result(hits, cut[0]);
    }

    private static JsonArray hit(final String path, final int line, final String text) {
        final JsonArray hit = new JsonArray();
        hit.add(new JsonPrimitive(path));
        hit.add(new JsonPrimitive(line));
        if (text != null) {
            // Carriage returns are removed, so lines from CRLF files carry no trailing \r.
            hit.add(new JsonPrimitive(text.replace("\r", "")));
        }
        return hit;
    }
}
