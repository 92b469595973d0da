package eu.mc.sync.logic.services.files.rtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.files.FileOperations;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without a usable binding an offer gets one p2p-unavailable failure with the loader's reason. */
class DirectChannelsTest {

    @Test
    void offerWithoutTheBindingFailsWithTheReason(@TempDir Path cache) {
        // An os/arch with no native build: WebRtcLibrary refuses before any download.
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "sparc");
        try {
            DirectChannels channels = new DirectChannels(new DirectChannels.Host() {
                @Override public File cache() { return cache.toFile(); }
                @Override public Executor work() { return Runnable::run; }
                @Override public FileFrame handle(FileFrame request, FileOperations.Caller caller) { return null; }
                @Override public void debug(String message) { }
            }, new Gson());
            assertFalse(DirectChannels.possible());
            FileAccessException refused = assertThrows(FileAccessException.class, () -> channels.answer("v=0",
                    Collections.singletonList("stun:stun.example:3478"), 0, 0,
                    new FileOperations.Caller(false, false, "visitor"), 0));
            assertEquals(FileAccessException.P2P_UNAVAILABLE, refused.code());
            assertEquals("platform", refused.getMessage());
            assertEquals(0, channels.openChannels());
        } finally {
            System.setProperty("os.arch", arch);
        }
    }
}
