package eu.mc.sync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A pasted token loses invisible characters, padding and matched quotes; placeholders do not count. */
class ApiTokenTest {

    @Test
    void cleanStripsWhatCopyingAdds() {
        assertEquals("abc123", ApiToken.clean("  abc123 \t"));
        assertEquals("abc123", ApiToken.clean("\u200babc\u200d123\ufeff"));
        assertEquals("abc123", ApiToken.clean("\u00a0abc123\u202f"));
        assertEquals("abc123", ApiToken.clean(" \" 'abc123' \" "), "nested quotes come off layer by layer");
        assertEquals("abc123", ApiToken.clean("\u201cabc123\u201d"));
        assertEquals("abc123", ApiToken.clean("\u00ababc123\u00bb"));
        assertEquals("\"abc123", ApiToken.clean("\"abc123"), "an unmatched quote stays");
        assertEquals("\"", ApiToken.clean("\""));
        assertEquals("", ApiToken.clean(null));
    }

    @Test
    void placeholderAndBlankAreNotConfigured() {
        assertFalse(ApiToken.isConfigured(null));
        assertFalse(ApiToken.isConfigured(" \u200b "));
        assertFalse(ApiToken.isConfigured("'YOUR_API_TOKEN'"));
        assertTrue(ApiToken.isConfigured("tok-1"));
        assertEquals("file", ApiToken.configuredOr(" \"file\" ", "env"));
        assertEquals("env", ApiToken.configuredOr("YOUR_API_TOKEN", " env "));
        assertEquals("", ApiToken.configuredOr("", null));
    }
}
