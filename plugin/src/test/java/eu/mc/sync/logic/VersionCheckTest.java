package eu.mc.sync.logic;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start-up warning about a build made for another Minecraft version. */
class VersionCheckTest {

    @Test
    void aRecordedRangeDecidesWithBothEndsIncluded() {
        BuildInfo build = BuildInfo.of("spigot", "1.21.1", "2.0", "1.21", "1.21.4");
        assertNull(VersionCheck.problem(build, "1.21"));
        assertNull(VersionCheck.problem(build, "1.21.3"));
        assertNull(VersionCheck.problem(build, "1.21.4"));
        String below = VersionCheck.problem(build, "1.20.6");
        assertNotNull(below);
        assertTrue(below.contains("1.21 to 1.21.4") && below.contains("1.20.6"), below);
        assertNotNull(VersionCheck.problem(build, "1.21.5"));
        // An open end: only the lower bound applies.
        BuildInfo from = BuildInfo.of("spigot", "1.21.1", "2.0", "1.20", "");
        assertNull(VersionCheck.problem(from, "1.22"));
        assertNotNull(VersionCheck.problem(from, "1.19.4"));
    }

    @Test
    void withoutARangeTheServerMustRunTheBuildsVersion() {
        BuildInfo build = BuildInfo.of("spigot", "1.21.1", "2.0", "", "");
        assertNull(VersionCheck.problem(build, "1.21.1"));
        String other = VersionCheck.problem(build, "1.21.4");
        assertNotNull(other);
        assertTrue(other.contains(build.toString()) && other.contains("1.21.4"), other);
    }

    @Test
    void unreadableVersionsGiveNoWarning() {
        BuildInfo build = BuildInfo.of("spigot", "1.21.1", "2.0", "1.21", "1.21.4");
        assertNull(VersionCheck.problem(build, null));
        assertNull(VersionCheck.problem(build, "24w14a"));
        assertNull(VersionCheck.problem(BuildInfo.of("unknown", "unknown", "unknown", "", ""), "1.21"));
    }
}
