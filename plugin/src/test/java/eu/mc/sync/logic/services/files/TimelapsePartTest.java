package eu.mc.sync.logic.services.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The timelapse part is not built: it says why, answers each request once with a failure, shoots nothing. */
class TimelapsePartTest {

    @Test
    void unavailablePartReportsAndRefuses() {
        boolean[] enabled = {false};
        TimelapsePart.Host host = (TimelapsePart.Host) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TimelapsePart.Host.class},
                (proxy, method, args) -> method.getName().equals("allowed") || method.getName().equals("renderAccepted")
                        ? enabled[0] : null);
        TimelapsePart part = TimelapseGate.open(host);
        assertEquals("no:off", part.capability());
        assertEquals("no:off", part.renderCapability());
        enabled[0] = true;
        assertEquals("no:unavailable", part.capability());
        assertEquals("no:unavailable", part.shotCapability());

        JsonObject header = new JsonObject();
        header.addProperty("id", 9);
        header.addProperty("op", "timelapse.status");
        List<FileFrame> answers = new ArrayList<>();
        part.submit(new FileFrame(header), answers::add);
        assertEquals(1, answers.size());
        JsonObject answer = answers.get(0).header();
        assertEquals(9, answer.get("id").getAsInt());
        assertFalse(answer.get("ok").getAsBoolean());
        assertEquals("disabled", answer.get("error").getAsString());
        assertNull(part.eventShot(new EventShotRequest()));
    }
}
