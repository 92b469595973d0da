package eu.mc.sync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Adding the shipped settings a user's config.yml lacks, without touching what it has. */
class YamlConfigUpdateTest {

    private static final String SHIPPED = "api:\n"
            + "  token: YOUR_API_TOKEN\n"
            + "  # how long to wait\n"
            + "  timeout: 30\n"
            + "commands:\n"
            + "  mode: whitelist\n"
            + "  deny: ''\n"
            + "\n"
            + "# the queue\n"
            + "queue:\n"
            + "  maxEvents: 10000\n"
            + "  maxAgeMinutes: 5\n";

    @Test
    void missingKeysArriveWithTheirCommentsAndExistingLinesStay() {
        String mine = "# my settings\r\n"
                + "api:\r\n"
                + "  token: 'abc'   # mine\r\n"
                + "commands:\r\n"
                + "  mode: all\r\n";
        YamlConfigUpdate.Result result = YamlConfigUpdate.merge(mine, SHIPPED);
        assertEquals("# my settings\r\n"
                + "api:\r\n"
                + "  token: 'abc'   # mine\r\n"
                + "  # how long to wait\r\n"
                + "  timeout: 30\r\n"
                + "commands:\r\n"
                + "  mode: all\r\n"
                + "  deny: ''\r\n"
                + "\r\n"
                + "# the queue\r\n"
                + "queue:\r\n"
                + "  maxEvents: 10000\r\n"
                + "  maxAgeMinutes: 5\r\n", result.text());
        assertEquals(Arrays.asList("api.timeout", "commands.deny", "queue.maxEvents", "queue.maxAgeMinutes"),
                result.added());
    }

    @Test
    void insertedLinesFollowTheUsersIndentation() {
        YamlConfigUpdate.Result result = YamlConfigUpdate.merge("api:\n    token: x\n",
                "api:\n  token: y\n  sub:\n    a: 1\n");
        assertEquals("api:\n    token: x\n    sub:\n        a: 1\n", result.text());
    }

    @Test
    void listItemsStayWholeAndKeysGoAfterThem() {
        YamlConfigUpdate.Result result = YamlConfigUpdate.merge("a:\n  list:\n  - x: 5\n",
                "a:\n  list:\n  - x: 1\n    y: 2\n  next: 3\n");
        assertEquals("a:\n  list:\n  - x: 5\n  next: 3\n", result.text());
    }

    @Test
    void flowSectionsAndSkippedPathsAreLeftAlone() {
        String mine = "api: {token: x, timeout: 5}\ncommands:\n  mode: all\n  deny: ''\n";
        YamlConfigUpdate.Result result = YamlConfigUpdate.merge(mine, SHIPPED, path -> path.startsWith("queue"));
        assertFalse(result.changed());
        assertSame(mine, result.text());
    }
}
