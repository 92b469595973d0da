/*
 * Tests JsonUtils. parseObject turns text into a JSON object or gives null. createGson gives a
 * Gson whose String fields accept only JSON strings and whose LocalDateTime fields read and write
 * ISO-8601 text. Model transfer objects serve as the targets.
 */
package eu.mc.sync.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.model.rest.StreamEventTO;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/** Loose answers never throw, text fields take only JSON text, dates are ISO. */
class JsonUtilsTest {

    @Test
    void parseObjectGivesNullForAnythingButAnObject() {
        // Null, blank, an array, a bare string, cut-off JSON and plain text each give null instead
        // of throwing.
        for (String bad : new String[] {null, "", "  ", "[1]", "\"x\"", "{\"a\":", "not json at all {"}) {
            assertNull(JsonUtils.parseObject(bad), String.valueOf(bad));
        }
        assertEquals(1, JsonUtils.parseObject("{\"a\":1}").get("a").getAsInt());
    }

    @Test
    void gsonReadsStrictTextAndIsoDates() {
        Gson gson = JsonUtils.createGson();
        // Here message holds a number and component holds an object, while command holds a real
        // string.
        StreamEventTO event = gson.fromJson("{\"seq\":3,\"type\":\"message\",\"message\":5,"
                + "\"component\":{\"text\":\"x\"},\"command\":\"say hi\",\"created\":\"2025-05-06T18:22:11\"}",
                StreamEventTO.class);
        // The number 5 is dropped to null, and command and created, which follow it, still read.
        assertNull(event.getMessage(), "a number is not text");
        assertEquals("say hi", event.getCommand());
        assertEquals(Long.valueOf(3), event.getSeq(), "fields after a skipped value still parse");
        assertEquals(LocalDateTime.of(2025, 5, 6, 18, 22, 11), event.getCreated());
        // A date that is not ISO text leaves created null instead of failing the whole object.
        assertNull(gson.fromJson("{\"message\":\"m\",\"created\":\"yesterday\"}", DiscordMessageTO.class).getCreated());

        // The third argument is the component text, which must come back unchanged after the round
        // trip.
        String written = gson.toJson(new DiscordMessageTO("m", LocalDateTime.of(2025, 5, 6, 18, 22, 11), "{}"));
        assertTrue(written.contains("\"created\":\"2025-05-06T18:22:11\""), written);
        assertEquals("{}", gson.fromJson(written, DiscordMessageTO.class).getComponent());
    }
}
