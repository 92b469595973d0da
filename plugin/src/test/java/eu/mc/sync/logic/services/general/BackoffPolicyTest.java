package eu.mc.sync.logic.services.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Retry pauses grow from the first delay to the maximum and start over after reset. */
class BackoffPolicyTest {

    @Test
    void delaysGrowWithinBoundsAndResetStartsOver() {
        BackoffPolicy backoff = new BackoffPolicy(1_000, 10_000);
        long first = backoff.nextDelayMillis();
        assertTrue(first >= 1_000 && first <= 1_250, "first " + first);
        long second = backoff.nextDelayMillis();
        assertTrue(second >= 2_000 && second <= 2_500, "second " + second);
        for (int i = 0; i < 20; i++) {
            long delay = backoff.nextDelayMillis();
            assertTrue(delay >= 4_000 && delay <= 10_000, "delay " + delay);
        }
        assertEquals(10_000, backoff.nextDelayMillis(), "stays at the maximum");
        backoff.reset();
        assertTrue(backoff.nextDelayMillis() <= 1_250);
    }

    @Test
    void deadlineLeavesAtMostTheCap() {
        assertEquals(5_000, Deadline.unlimited().remainingMillis(5_000));
        assertEquals(0, Deadline.in(0).remainingMillis(5_000));
        assertEquals(2_000, Deadline.in(60_000).remainingMillis(2_000));
        long left = Deadline.in(3_000).remainingMillis(5_000);
        assertTrue(left > 2_000 && left <= 3_000, "left " + left);
    }
}
