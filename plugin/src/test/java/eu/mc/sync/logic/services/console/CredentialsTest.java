package eu.mc.sync.logic.services.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Console lines reach the dashboard without secrets, player addresses or private command arguments. */
class CredentialsTest {

    @Test
    void secretsAreHidden() {
        assertEquals("jdbc:mysql://[hidden]@db.example:3306/mc",
                Credentials.redact("jdbc:mysql://root:hunter2@db.example:3306/mc"));
        assertEquals("password=[hidden], api_key: [hidden] Token=[hidden]",
                Credentials.redact("password=hunter2, api_key: abc123 Token=\"x y\""));
        assertEquals("Authorization: [hidden]", Credentials.redact("Authorization: Bearer abc123"));
        assertEquals("tokens counted: 5", Credentials.redact("tokens counted: 5"));
        assertEquals("no secrets here", Credentials.redact("no secrets here"));
        assertNull(Credentials.redact(null));
    }

    @Test
    void addressesAreHiddenButPortsTimesAndVersionsStay() {
        assertEquals("Steve[/[hidden]:51234] logged in with entity id 7",
                Credentials.redactLine("Steve[/203.0.113.7:51234] logged in with entity id 7"));
        assertEquals("Alex[/[[hidden]]:51234] logged in",
                Credentials.redactLine("Alex[/[2001:db8:0:0:0:0:0:1]:51234] logged in"));
        assertEquals("from /[hidden]:25565 and [hidden]",
                Credentials.redactLine("from /0:0:0:0:0:0:0:1:25565 and fe80::1%eth0"));
        assertEquals("[12:34:56 INFO]: Running 1.21.4 build 1.2.3",
                Credentials.redactLine("[12:34:56 INFO]: Running 1.21.4 build 1.2.3"));
        assertEquals("", Credentials.redactLine(""));
        assertNull(IpAddresses.redact(null));
    }

    @Test
    void privateCommandArgumentsAreHidden() {
        assertEquals("Steve issued server command: /login [hidden]",
                Credentials.redactLine("Steve issued server command: /login hunter2"));
        assertEquals("Steve issued server command: /minecraft:msg [hidden]",
                Credentials.redactLine("Steve issued server command: /minecraft:msg Alex meet at 1.2.3.4"));
        assertEquals("Steve issued server command: /mcsync connect [hidden]",
                Credentials.redactLine("Steve issued server command: /mcsync connect ABCD-1234"));
        assertEquals("Steve issued server command: /mcsync status",
                Credentials.redactLine("Steve issued server command: /mcsync status"));
        assertEquals("Steve issued server command: /spawn now",
                Credentials.redactLine("Steve issued server command: /spawn now"));
    }
}
