package eu.mc.sync.logic.services.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.files.FilesSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A visitor's page path: MapShare, LocalWeb on loopback, PublicView's filtering. */
class MapShareTest {

    private final Gson gson = new Gson();

    @Test
    void pagesComeFromTheLocalMapServerThroughTheView(@TempDir Path server) throws IOException {
        byte[] tile = gzip("tile-bytes");
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/settings.json") ? gzip("{\"maps\":[\"world\",\"secret\"]}")
                    : path.equals("/maps/world/live/players.json") ? "{\"players\":[{\"name\":\"Alex\"}]}".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/maps/world/tiles/0.json") ? tile : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (body[0] == (byte) 0x1f) exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        web.start();
        // The port comes from BlueMap's own config, since the file settings name none.
        File conf = server.resolve("plugins/BlueMap/webserver.conf").toFile();
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), ("enabled: true\nport: " + web.getAddress().getPort() + "\n").getBytes(StandardCharsets.UTF_8));
        MapShare share = new MapShare(new MapShare.Host() {
            @Override public FilesSettings settings() { return FilesSettings.defaults(); }
            @Override public File serverDirectory() { return server.toFile(); }
            @Override public File nativesCache() { return server.resolve("natives").toFile(); }
            @Override public void debug(String message) { }
        }, gson);
        PublicView view = PublicView.of(JsonParser.parseString("{\"hide\":[\"secret\"]}"));
        try {
            FileFrame settings = share.get(get("/settings.json"), view);
            assertEquals(200, settings.header().get("status").getAsInt());
            assertFalse(settings.header().has("encoding"));
            assertEquals("{\"maps\":[\"world\"]}", new String(settings.payload(), StandardCharsets.UTF_8));

            FileFrame players = share.get(get("/maps/world/live/players.json"), view);
            assertEquals("{\"players\":[]}", new String(players.payload(), StandardCharsets.UTF_8));

            // A gzip page travels as it came, marked.
            FileFrame page = share.get(get("/maps/world/tiles/0.json"), view);
            assertEquals("gzip", page.header().get("encoding").getAsString());
            assertArrayEquals(tile, page.payload());

            assertEquals("not-found", share.get(get("/maps/secret/tiles/0.json"), view).header().get("error").getAsString());
            assertEquals(404, share.get(get("/missing"), view).header().get("status").getAsInt());
        } finally {
            share.shutdown();
            web.stop(0);
        }
    }

    private static FileFrame get(String path) {
        JsonObject header = new JsonObject();
        header.addProperty("id", 1);
        header.addProperty("op", "get");
        header.addProperty("path", path);
        return new FileFrame(header);
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
