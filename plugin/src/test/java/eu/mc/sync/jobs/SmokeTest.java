package eu.mc.sync.jobs;

import java.nio.file.Path;

import eu.mc.sync.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmokeTest {
    @Test
    void joinReachesBot(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, true)) {
            s.server.run("join Steve");
            s.awaitBot("interaction", t -> t.contains("Steve"));
            System.out.println(String.join("\n", s.server.transcript()));
        }
    }
}
