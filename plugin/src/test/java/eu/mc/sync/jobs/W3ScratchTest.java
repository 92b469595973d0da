package eu.mc.sync.jobs;

import java.nio.file.Path;

import eu.mc.sync.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class W3ScratchTest {
    @Test
    void scratch(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, true)) {
            s.server.run("groups Steve admin,vip");
            s.server.run("join Steve");
            Thread.sleep(2000); s.server.run("litebans ban Steve griefing");
            s.server.run("ban Alex testing");
            java.util.logging.Logger.getLogger("Minecraft").warning("Can't keep up!");
            Thread.sleep(5000);
            System.out.println(String.join("\n", s.server.transcript()));
            System.out.println("RECEIVED: " + s.bot.received());
        }
    }
}
