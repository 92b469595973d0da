package eu.mc.sync.logic.services.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each op once through handle on a scratch server folder, and the gates in front of them. */
class FileOperationsTest {

    @TempDir
    Path server;

    private final List<String> logged = new ArrayList<>();
    private FileOperations files;
    private final FileOperations.Caller admin = new FileOperations.Caller(true, true, "alice");

    @BeforeEach
    void setUp() throws IOException {
        Path data = server.resolve("plugins/MC-Sync");
        Files.createDirectories(data);
        Files.write(data.resolve("config.yml"), "token: x".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(server.resolve("world"));
        Files.write(server.resolve("world/level.dat"), new byte[] {1});
        write("notes.txt", "one\ntwo apples\n");
        files = new FileOperations(new Gson(),
                new FilesSettings.Source(data.resolve("mc-sync-files.properties").toFile(), logged::add),
                server.toFile(), data.toFile(), data.toFile(), data.resolve("files").toFile(), logged::add,
                () -> true, new FileOperations.Runtime() {
                    @Override public String loader() {
                        return "bukkit";
                    }
                    @Override public String minecraft() {
                        return "1.21.4";
                    }
                });
    }

    private void write(String path, String text) throws IOException {
        Files.createDirectories(server.resolve(path).getParent());
        Files.write(server.resolve(path), text.getBytes(StandardCharsets.UTF_8));
    }

    private String text(String path) throws IOException {
        return new String(Files.readAllBytes(server.resolve(path)), StandardCharsets.UTF_8);
    }

    private FileFrame call(FileOperations.Caller caller, String header, byte[] payload) {
        return files.handle(new FileFrame(JsonParser.parseString(header).getAsJsonObject(), payload), caller);
    }

    private JsonObject ok(String header) {
        return ok(header, null);
    }

    private JsonObject ok(String header, byte[] payload) {
        JsonObject answer = call(admin, header, payload).header();
        assertTrue(answer.get("ok").getAsBoolean(), answer.toString());
        return answer;
    }

    private String error(FileOperations.Caller caller, String header) {
        return error(caller, header, null);
    }

    private String error(FileOperations.Caller caller, String header, byte[] payload) {
        JsonObject answer = call(caller, header, payload).header();
        assertFalse(answer.get("ok").getAsBoolean(), header);
        return answer.get("error").getAsString() + (answer.has("detail") ? " " + answer.get("detail").getAsString() : "");
    }

    @Test
    void listReadWriteVersionsRestore() throws IOException {
        write("plugins/x.jar", "jar");
        write("plugins/.a.b.mcsync-part", "partial");
        JsonObject list = ok("{\"id\":1,\"op\":\"list\",\"path\":\"plugins\"}");
        assertEquals(1, list.get("id").getAsInt());
        assertEquals(1, list.getAsJsonArray("entries").size(), "the data folder and partials stay out of sight");
        JsonObject jar = list.getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("x.jar", jar.get("name").getAsString());
        assertTrue(jar.get("code").getAsBoolean());
        assertTrue(ok("{\"op\":\"list\"}").getAsJsonArray("entries").toString().contains("\"essential\":true"));

        FileFrame read = call(admin, "{\"op\":\"read\",\"path\":\"notes.txt\"}", null);
        assertEquals("one\ntwo apples\n", new String(read.payload(), StandardCharsets.UTF_8));
        String hash = read.header().get("hash").getAsString();

        byte[] edit = "edited".getBytes(StandardCharsets.UTF_8);
        assertEquals("exists notes.txt", error(admin, "{\"op\":\"write\",\"path\":\"notes.txt\"}"));
        ok("{\"op\":\"write\",\"path\":\"notes.txt\",\"hash\":\"" + hash + "\"}", edit);
        assertEquals("edited", text("notes.txt"));
        assertTrue(logged.contains("[Files] alice wrote notes.txt (6 bytes)"));
        JsonObject stale = call(admin, "{\"op\":\"write\",\"path\":\"notes.txt\",\"hash\":\"" + hash + "\"}", edit).header();
        assertEquals("conflict", stale.get("error").getAsString());

        JsonObject versions = ok("{\"op\":\"versions\",\"path\":\"notes.txt\"}");
        assertEquals(1, versions.getAsJsonArray("versions").size());
        long version = versions.getAsJsonArray("versions").get(0).getAsJsonObject().get("time").getAsLong();
        ok("{\"op\":\"restore\",\"path\":\"notes.txt\",\"version\":" + version + "}");
        assertEquals("one\ntwo apples\n", text("notes.txt"));
        assertEquals(2, ok("{\"op\":\"versions\",\"path\":\"notes.txt\"}").getAsJsonArray("versions").size());
    }

    @Test
    void maskedFilesHideTheirSecretsAndKeepThemOnWrite() throws IOException {
        write("config/fabricproxy-lite.toml", "hackyOnlineMode = true\nsecret = \"s3cr3t\"\n");
        FileFrame read = call(admin, "{\"op\":\"read\",\"path\":\"config/fabricproxy-lite.toml\"}", null);
        String shown = new String(read.payload(), StandardCharsets.UTF_8);
        assertEquals("hackyOnlineMode = true\nsecret = \"********\"\n", shown);
        ok("{\"op\":\"write\",\"path\":\"config/fabricproxy-lite.toml\",\"overwrite\":true}",
                shown.replace("true", "false").getBytes(StandardCharsets.UTF_8));
        assertEquals("hackyOnlineMode = false\nsecret = \"s3cr3t\"\n", text("config/fabricproxy-lite.toml"));
        assertEquals(0, ok("{\"op\":\"search\",\"query\":\"s3cr3t\"}").getAsJsonArray("hits").size());
        assertEquals("forbidden config/fabricproxy-lite.toml",
                error(admin, "{\"op\":\"move\",\"from\":\"config/fabricproxy-lite.toml\",\"to\":\"open.toml\"}"));
    }

    @Test
    void createCopyMoveDelete() throws IOException {
        ok("{\"op\":\"create\",\"path\":\"kit/sub\",\"dir\":true}");
        ok("{\"op\":\"create\",\"path\":\"kit/sub/a.txt\"}");
        assertEquals("exists kit/sub/a.txt", error(admin, "{\"op\":\"create\",\"path\":\"kit/sub/a.txt\"}"));
        write("kit/run.sh", "echo");
        JsonObject copied = ok("{\"op\":\"copy\",\"from\":\"kit\",\"to\":\"kit2\"}");
        assertEquals(1, copied.get("skipped").getAsInt(), "code inside a folder is left behind");
        assertTrue(Files.isRegularFile(server.resolve("kit2/sub/a.txt")));
        assertFalse(Files.exists(server.resolve("kit2/run.sh")));

        ok("{\"op\":\"move\",\"from\":\"kit2\",\"to\":\"moved/kit\"}");
        assertTrue(Files.isRegularFile(server.resolve("moved/kit/sub/a.txt")));
        assertFalse(Files.exists(server.resolve("kit2")));

        JsonObject deleted = ok("{\"op\":\"delete\",\"paths\":[\"kit\",\"notes.txt\"]}");
        assertEquals(1, deleted.get("skipped").getAsInt());
        assertTrue(Files.exists(server.resolve("kit/run.sh")), "bulk deletion filters code out");
        assertFalse(Files.exists(server.resolve("kit/sub")));
        assertFalse(Files.exists(server.resolve("notes.txt")));
    }

    @Test
    void searchZipAndFetch() throws IOException {
        JsonObject found = ok("{\"op\":\"search\",\"query\":\"apples\"}");
        assertEquals("[[\"notes.txt\",2,\"two apples\"]]", found.getAsJsonArray("hits").toString());
        assertFalse(found.get("truncated").getAsBoolean());

        String token = ok("{\"op\":\"zip\",\"paths\":[\"notes.txt\"]}").get("token").getAsString();
        FileFrame head = call(admin, "{\"op\":\"archive.fetch\",\"token\":\"" + token + "\",\"length\":10}", null);
        assertEquals(10, head.payload().length);
        assertFalse(head.header().get("done").getAsBoolean());
        FileFrame rest = call(admin, "{\"op\":\"archive.fetch\",\"token\":\"" + token + "\",\"offset\":10}", null);
        assertTrue(rest.header().get("done").getAsBoolean());
        byte[] zip = new byte[10 + rest.payload().length];
        System.arraycopy(head.payload(), 0, zip, 0, 10);
        System.arraycopy(rest.payload(), 0, zip, 10, rest.payload().length);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("notes.txt", entry.getName());
            assertEquals("one\ntwo apples\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ok("{\"op\":\"archive.discard\",\"token\":\"" + token + "\"}");
        assertEquals("not-found archive", error(admin, "{\"op\":\"archive.fetch\",\"token\":\"" + token + "\"}"));
        write("kit/notes.txt", "other");
        ok("{\"op\":\"zip\",\"paths\":[\"notes.txt\",\"kit/notes.txt\"]}");
    }

    @Test
    void uploadInPieces() throws IOException {
        String piece = "{\"op\":\"upload\",\"path\":\"up/big.txt\",\"total\":6,\"offset\":";
        assertEquals(3, ok(piece + "0}", "abc".getBytes(StandardCharsets.UTF_8)).get("received").getAsInt());
        JsonObject gap = call(admin, piece + "4}", "ef".getBytes(StandardCharsets.UTF_8)).header();
        assertEquals("conflict", gap.get("error").getAsString());
        assertEquals(3, gap.get("received").getAsInt());
        assertTrue(ok(piece + "3}", "def".getBytes(StandardCharsets.UTF_8)).get("complete").getAsBoolean());
        assertEquals("abcdef", text("up/big.txt"));
        assertEquals("read-only dashboard", error(new FileOperations.Caller(false, true, "bob"), piece + "0}"));
    }

    @Test
    void refusals() throws IOException {
        write("forwarding.secret", "x");
        FileOperations.Caller reader = new FileOperations.Caller(false, false, "bob");
        assertEquals("forbidden plugins/MC-Sync/config.yml",
                error(admin, "{\"op\":\"read\",\"path\":\"plugins/MC-Sync/config.yml\"}"));
        assertEquals("forbidden forwarding.secret", error(admin, "{\"op\":\"read\",\"path\":\"forwarding.secret\"}"));
        assertEquals("forbidden ../outside.txt", error(admin, "{\"op\":\"read\",\"path\":\"../outside.txt\"}"));
        assertEquals("forbidden world", error(admin, "{\"op\":\"delete\",\"path\":\"world\"}"));
        assertEquals("forbidden plugins", error(admin, "{\"op\":\"delete\",\"path\":\"plugins\"}"));
        assertEquals("code run.jar", error(admin, "{\"op\":\"create\",\"path\":\"plugins/run.jar\"}"));
        assertEquals("code content", error(admin, "{\"op\":\"write\",\"path\":\"a.txt\"}",
                new byte[] {'P', 'K', 3, 4, 0}));
        assertEquals("read-only dashboard", error(reader, "{\"op\":\"delete\",\"path\":\"notes.txt\"}"));
        assertEquals("premium versions", error(reader, "{\"op\":\"versions\",\"path\":\"notes.txt\"}"));
        assertEquals("premium versions", error(new FileOperations.Caller(true, false, "carol"),
                "{\"op\":\"restore\",\"path\":\"notes.txt\",\"version\":1}"));
        assertEquals("bad-request op", error(admin, "{\"op\":\"format\"}"));
        assertThrows(FileAccessException.class, () -> FileOperations.Caller.of(
                new FileFrame(JsonParser.parseString("{\"op\":\"list\",\"write\":true}").getAsJsonObject())));
        assertTrue(Files.exists(server.resolve("notes.txt")));

        Files.write(server.resolve("plugins/MC-Sync/mc-sync-files.properties"),
                "files.mode=read\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("read-only files.mode", error(admin, "{\"op\":\"create\",\"path\":\"new.txt\"}"));
        JsonObject info = ok("{\"op\":\"info\"}");
        assertEquals("read", info.get("mode").getAsString());
        assertFalse(info.get("write").getAsBoolean());
        assertTrue(info.get("p2p").getAsBoolean());
        Files.write(server.resolve("plugins/MC-Sync/mc-sync-files.properties"),
                "files.mode=off\n".getBytes(StandardCharsets.UTF_8));
        server.resolve("plugins/MC-Sync/mc-sync-files.properties").toFile().setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("disabled files.mode", error(admin, "{\"op\":\"list\"}"));
    }
}
