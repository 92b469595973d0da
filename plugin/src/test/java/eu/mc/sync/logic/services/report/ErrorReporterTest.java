package eu.mc.sync.logic.services.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Only MC-Sync's own failures are reported, once each, without their messages, and only when allowed. */
class ErrorReporterTest {

    private boolean enabled = true;

    private final PlatformAdapter platform = new PlatformAdapter() {
        @Override public String getApiToken() { return "token"; }
        @Override public void logInfo(String message) { }
        @Override public void logSevere(String message) { }
        @Override public boolean getDevMode() { return false; }
        @Override public void broadcast(String line) { }
        @Override public boolean broadcastComponent(String encoded, Set<String> skip) { return false; }
        @Override public boolean isErrorReportEnabled() { return enabled; }
    };

    @AfterEach
    void uninstall() {
        ErrorReporter.uninstall();
    }

    @Test
    void reportsOwnFailuresOnceAndNothingElse() throws Exception {
        BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
        ErrorReporter.capture("bans", new IllegalStateException("before install"));
        ErrorReporter.install(platform, (message, meta) -> reports.add(meta));
        assertNull(reports.poll(200, TimeUnit.MILLISECONDS), "nothing is kept from before install");

        IllegalStateException own = new IllegalStateException("secret /home/steve");
        ErrorReporter.capture("bans", own);
        Map<String, String> report = reports.poll(5, TimeUnit.SECONDS);
        assertNotNull(report);
        assertEquals("bans", report.get("component"));
        assertEquals(IllegalStateException.class.getName(), report.get("exception"));
        assertTrue(report.get("frames").contains(ErrorReporterTest.class.getName()));
        assertFalse(report.toString().contains("secret"), "no message text");

        ErrorReporter.capture("bans", own);
        ErrorReporter.capture("io", new UncheckedIOException(new IOException("network")));
        RuntimeException foreign = new RuntimeException("other plugin");
        foreign.setStackTrace(new StackTraceElement[] {new StackTraceElement("org.other.Plugin", "run", "Plugin.java", 1)});
        ErrorReporter.capture("log", foreign);
        enabled = false;
        ErrorReporter.capture("bans", new IllegalArgumentException());
        assertNull(reports.poll(300, TimeUnit.MILLISECONDS), "repeat, I/O, foreign and disabled are not reported");
    }
}
