/*
 * Tests how SessionOutcome.of maps HTTP status codes: 200 and 204 give CONNECTED, 401 gives
 * UNAUTHORIZED, a set of not-found and not-implemented codes give UNSUPPORTED, and sampled
 * redirect, client and server errors give REJECTED.
 */
package eu.mc.sync.rest.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The stream's status decides between reading, waiting for a new token, polling and retrying. */
class SessionOutcomeTest {

    @Test
    void statusesMapToOutcomes() {
        assertEquals(SessionOutcome.CONNECTED, SessionOutcome.of(200));
        assertEquals(SessionOutcome.CONNECTED, SessionOutcome.of(204));
        assertEquals(SessionOutcome.UNAUTHORIZED, SessionOutcome.of(401));
        // The status goes into the failure message, so a failing run names the code that broke.
        for (int unsupported : new int[] {404, 405, 406, 410, 501}) {
            assertEquals(SessionOutcome.UNSUPPORTED, SessionOutcome.of(unsupported), "HTTP " + unsupported);
        }
        // 301, 403, 429 and 503 sit near 401 and 404 but still expect REJECTED, so neighbouring
        // codes do not share those outcomes.
        for (int rejected : new int[] {301, 400, 403, 429, 500, 503}) {
            assertEquals(SessionOutcome.REJECTED, SessionOutcome.of(rejected), "HTTP " + rejected);
        }
    }
}
