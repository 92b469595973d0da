/*
 * Tests Downloads in a JUnit temporary folder. Downloads.matches compares a file on disk with an
 * expected SHA-256 and a size ceiling. Download must refuse each listed address before it writes
 * anything. The expected digest is computed here from the content itself, so the passing case
 * rests on no fixed value.
 */
package eu.mc.sync.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A cached file counts only with the pinned digest and size; other hosts or plain http are never fetched. */
class DownloadsTest {

    /**
     * JUnit gives each test its own empty folder, so lib.jar never carries over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void cachedFileMustMatchDigestAndSize() throws Exception {
        File file = dir.resolve("lib.jar").toFile();
        byte[] content = "library bytes".getBytes(StandardCharsets.UTF_8);
        // Hex SHA-256 of the 13 bytes of "library bytes", written to the file below.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        // No file exists yet, so even a correct digest must fail.
        assertFalse(Downloads.matches(file, Downloads.Expected.sha256(sha256, 100)), "missing");
        Files.write(file.toPath(), content);
        // Upper-case hex still matches, and 100 is a ceiling above the 13-byte file rather than an
        // exact size.
        assertTrue(Downloads.matches(file, Downloads.Expected.sha256(sha256.toUpperCase(), 100)));
        // A ceiling of 12, one byte under the file, fails.
        assertFalse(Downloads.matches(file, Downloads.Expected.sha256(sha256, content.length - 1)), "too large");
        // Swapping every copy of the first hex digit for x breaks the digest, so the match fails
        // though the size is allowed.
        assertFalse(Downloads.matches(file, Downloads.Expected.sha256(sha256.replace(sha256.charAt(0), 'x'), 100)));
    }

    @Test
    void refusesAddressesOutsideTheAllowedHosts() {
        File target = dir.resolve("lib.jar").toFile();
        List<String> log = new ArrayList<>();
        // The first address is a host outside MAVEN_CENTRAL and the second is that host over plain
        // http, so both must be refused.
        IOException refused = assertThrows(IOException.class, () -> new Downloads(Downloads.MAVEN_CENTRAL).download(
                List.of("https://repo.example/lib.jar", "http://repo1.maven.org/maven2/lib.jar"),
                target, Downloads.Expected.sha256("00", 100), log::add));
        assertTrue(refused.getMessage().contains("repo1.maven.org"), refused.getMessage());
        // The log holds two entries for the two refused addresses.
        assertEquals(2, log.size());
        // Nothing is written when no address is accepted, so the placeholder digest is never
        // checked.
        assertFalse(target.exists());
    }
}
