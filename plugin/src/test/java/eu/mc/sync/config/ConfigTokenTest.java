package eu.mc.sync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Saving a token into config.yml and the properties file, one line changed. */
class ConfigTokenTest {

    @Test
    void theTokenLineIsReplacedInPlaceWithCommentsAndLineEndingsKept() {
        String before = "# MC-Sync\r\napi:\r\n  # paste the token here\r\n  token: 'YOUR_API_TOKEN' # from the dashboard\r\n"
                + "  dev: false\r\ncommands:\r\n  mode: whitelist\r\n";
        String after = ConfigToken.inYaml(before, "0123");
        assertEquals("# MC-Sync\r\napi:\r\n  # paste the token here\r\n  token: '0123' # from the dashboard\r\n"
                + "  dev: false\r\ncommands:\r\n  mode: whitelist\r\n", after);
        // Quoted, so an all-digit token still reads as a string.
        assertEquals("0123", token(after));
        // A # inside a quoted value is no comment; a quote in the token is doubled.
        assertEquals("api:\n  token: 'it''s'\n", ConfigToken.inYaml("api:\n  token: \"a # b\"\n", "it's"));
    }

    @Test
    void aMissingKeyOrSectionIsAdded() {
        String under = ConfigToken.inYaml("api:\n    url: x\n# next\nother: 1\n", "abc");
        assertEquals("api:\n    url: x\n    token: 'abc'\n# next\nother: 1\n", under);
        String appended = ConfigToken.inYaml("commands:\n  mode: all", "abc");
        assertEquals("commands:\n  mode: all\napi:\n  token: 'abc'\n", appended);
        assertEquals("abc", token(ConfigToken.inYaml("", "abc")));
    }

    @Test
    void formsThatCannotBeEditedLineByLineGiveNull() {
        assertNull(ConfigToken.inYaml("api: {token: old}\n", "abc"));
        assertNull(ConfigToken.inYaml("base: &b old\napi:\n  token: *b\n", "abc"));
        assertNull(ConfigToken.inYaml("api:\n  token: |\n    old\n", "abc"));
        assertNull(ConfigToken.inYaml("api:\n  token: 'old\n    rest'\n", "abc"));
    }

    @Test
    void propertiesKeepEveryOtherLine() {
        String before = "# api.token=commented\ndev.mode=true\napi.token = YOUR_API_TOKEN\n";
        assertFalse(ConfigToken.hasToken(before));
        assertEquals("# api.token=commented\ndev.mode=true\napi.token=new\\\\x\n",
                ConfigToken.inProperties(before, "new\\x"));
        assertEquals("dev.mode=true\r\napi.token=t\r\n", ConfigToken.inProperties("dev.mode=true\r\n", "t"));
        assertTrue(ConfigToken.hasToken(ConfigToken.inProperties("", "t")));
    }

    @SuppressWarnings("unchecked")
    private static Object token(String yaml) {
        Map<String, Object> root = new Yaml().load(yaml);
        return ((Map<String, Object>) root.get("api")).get("token");
    }
}
