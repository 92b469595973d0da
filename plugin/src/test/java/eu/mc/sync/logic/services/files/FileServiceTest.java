package eu.mc.sync.logic.services.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.command.FileRequestSigning;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Requests reach the file manager only through the signature check. */
class FileServiceTest {

    @TempDir
    Path server;

    private final Gson gson = new Gson();
    private final Map<String, JsonObject> answers = new HashMap<>();
    private final FileService.Relay relay = new FileService.Relay() {
        @Override
        public byte[] fetch(String requestId, long maxBytes) throws IOException {
            throw new IOException("inline only");
        }

        @Override
        public void answer(String requestId, byte[] encodedFrame) {
            try {
                answers.put(requestId, FileFrame.decode(encodedFrame, gson).header());
            } catch (FileAccessException e) {
                throw new AssertionError(e);
            }
        }
    };

    /** The platform as far as FileService asks it. */
    private final PlatformAdapter platform = new PlatformAdapter() {
        @Override public void logInfo(String message) { }
        @Override public void logSevere(String message) { }
        @Override public boolean getDevMode() {
            return false;
        }
        @Override public String getApiToken() {
            return "token-1";
        }
        @Override public void broadcast(String line) { }
        @Override public File serverDirectory() {
            return server.toFile();
        }
        @Override public File dataDirectory() {
            return server.resolve("plugins/MC-Sync").toFile();
        }
    };

    @BeforeEach
    void setUp() throws IOException {
        Files.createDirectories(server.resolve("plugins/MC-Sync"));
        Files.write(server.resolve("notes.txt"), "hello".getBytes(StandardCharsets.UTF_8));
    }

    private static String inline(String header) {
        byte[] bytes = header.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array());
    }

    @Test
    void unsignedRequestIsRefused() {
        FileService files = new FileService(platform, gson, relay);
        try {
            files.serve("r1", inline("{\"id\":1,\"op\":\"delete\",\"path\":\"notes.txt\",\"user\":\"a\",\"write\":true}"));
        } finally {
            files.shutdown();
        }
        assertEquals("unsigned", answers.get("r1").get("error").getAsString());
        assertTrue(Files.exists(server.resolve("notes.txt")));
    }

    @Test
    void signedRequestReachesTheFileManager() throws Exception {
        FileRequestSigning bot = new FileRequestSigning("token-1");
        FileService files = new FileService(platform, gson, relay, bot.check());
        String list = "{\"id\":2,\"op\":\"list\",\"user\":\"a\"}";
        try {
            files.serve("r2", Base64.getEncoder().encodeToString(bot.sign("r2", list, new byte[0])));
            // Signed for another request, so it does not verify here.
            files.serve("r3", Base64.getEncoder().encodeToString(bot.sign("r2", list, new byte[0])));
        } finally {
            files.shutdown();
        }
        JsonObject answer = answers.get("r2");
        assertTrue(answer.get("ok").getAsBoolean(), answer.toString());
        assertTrue(answer.getAsJsonArray("entries").toString().contains("\"name\":\"notes.txt\""));
        assertEquals("signature", answers.get("r3").get("error").getAsString());
    }
}
