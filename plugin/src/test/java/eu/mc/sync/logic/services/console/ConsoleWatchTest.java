package eu.mc.sync.logic.services.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The watch window only ever grows, is capped, and ignores what is not a positive time. */
class ConsoleWatchTest {

    @Test
    void openExtendsButNeverShortens() {
        ConsoleWatch watch = new ConsoleWatch();
        assertFalse(watch.isOpen());
        assertEquals(0, watch.remainingSeconds());
        watch.open(-5);
        watch.open(0);
        assertFalse(watch.isOpen());
        watch.open(60);
        assertTrue(watch.isOpen());
        assertEquals(60, watch.remainingSeconds());
        watch.open(10);
        assertEquals(60, watch.remainingSeconds(), "a shorter open keeps the longer window");
        watch.open(Integer.MAX_VALUE);
        assertEquals(ConsoleWatch.MAX_SECONDS, watch.remainingSeconds());
    }
}
