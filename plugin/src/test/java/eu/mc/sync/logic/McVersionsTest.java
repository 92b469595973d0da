package eu.mc.sync.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The version gates: which texts are release versions, and how they rank. */
class McVersionsTest {

    @Test
    void onlyDottedReleaseVersionsParse() {
        assertTrue(McVersions.parses("1.21"));
        assertTrue(McVersions.parses("1.12.2"));
        assertFalse(McVersions.parses(null));
        assertFalse(McVersions.parses(""));
        assertFalse(McVersions.parses("unknown"));
        assertFalse(McVersions.parses("24w14a"));
        assertFalse(McVersions.parses("1.21-pre1"));
        assertFalse(McVersions.parses("1"));
    }

    @Test
    void comparesNumberByNumberWithMissingNumbersAsZero() {
        assertEquals(0, McVersions.compare("1.21", "1.21.0"));
        assertTrue(McVersions.compare("1.12.2", "1.13") < 0);
        assertTrue(McVersions.compare("1.20.4", "1.21") < 0);
        assertTrue(McVersions.compare("1.21.1", "1.21") > 0);
        // Numeric, not textual: 1.9 comes before 1.10.
        assertTrue(McVersions.compare("1.9", "1.10") < 0);
        assertThrows(IllegalArgumentException.class, () -> McVersions.compare("unknown", "1.21"));
    }
}
