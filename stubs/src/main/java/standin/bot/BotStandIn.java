/*
 * Stands in for the Discord bot's HTTPS API that MC-Sync talks to (https://api.bridge-relay.example/api/v1/...),
 * with its Discord side and dashboard played from console lines. It answers every endpoint the plugin
 * calls as the plugin's code reads it, and prints what it receives, one line each.
 */
package standin.bot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

/**
 * The bot API stand-in: an HTTPS server on 127.0.0.1 (port 443 unless told otherwise) for the
 * plugin, and console verbs for the person or test playing Discord and the dashboard.
 *
 * <p>Run it with {@link #main}, or in a test with {@link #start(int, Path)}, {@link #console},
 * {@link #await} and {@link #stop}. It cannot sign remote commands or file requests, so the plugin
 * refuses the ones queued here, and the refusal comes back as a result that is printed.</p>
 */
public final class BotStandIn implements AutoCloseable {

    /** What the plugin sent, as printed: a kind, one readable line, and the JSON it came in. */
    public record Received(String kind, String text, JsonElement body) {
        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    /** The port the plugin's fixed https address implies. */
    public static final int DEFAULT_PORT = 443;

    static final String API = "/api/v1/";

    /** The longest long poll held, as the plugin asks (X-MCSync-Wait). */
    static final int MAX_WAIT_SECONDS = 25;

    static final String USAGE = """
            Bot API stand-in. Console verbs:
              say <author> <text>          post a Discord message (poll and stream)
              post <json>                  post a raw message object (message, component, rich, reply)
              code <code>                  accept a connect code; /connect with it issues a token
              token [value]                issue a token (random when none is given)
              revoke <token>|all           forget tokens; their calls get 401
              link <player|uuid> yes|no    mark a player linked or not
              gate on|off                  whether the link gate requires linking (default off)
              invite <url> [text] | off    set the server's Discord invite
              emojis [name:id ...]         set the emoji list (none clears it)
              build [version [page]]       the newest MC-Sync build the update check is told of (none clears it)
              scenes <list>|off            X-MCSync-Scenes, e.g. death,advancement,radius.death=8
              cmd [-sig] <command>         queue a remote command, unsigned or with a garbage signature
              watch [seconds]|off          queue mcsync:console <seconds> (off: 0), unsigned
              file [-sig] <op> [json]      push a file request, header {"op","id",...json fields}
              fail <endpoint> <status> [retry-after-seconds] | <endpoint> off | off
                                           answer an endpoint with a status (message, messages,
                                           stream, commands, result, catalogue, console, connect,
                                           files, link, invite, emojis, update)
              protocol <n>                 X-MCSync-Protocol (default 4: gzip bodies, long poll)
              pollafter <seconds>          X-MCSync-Poll-After (default 5)
              status                       tokens, queues, streams
              help | quit""";

    private static final DateTimeFormatter CREATED = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpsServer server;
    private final ExecutorService threads;
    private final EventStream stream;
    private final Path tokenFile;
    private final List<Received> received = new ArrayList<>();

    // Everything below is guarded by this instance's lock.
    private final Set<String> tokens = new LinkedHashSet<>();
    private final Set<String> codes = new HashSet<>();
    /** Messages not yet polled nor known to be streamed, by seq. */
    private final Map<Long, JsonObject> unpolled = new LinkedHashMap<>();
    /**
     * Commands waiting for their result, by id. They are counted in the poll's header and
     * fetched until a result comes, however often they went out: the plugin refuses each
     * delivery of an unsigned command anew, and skips ids it already took.
     */
    private final Map<String, JsonObject> commands = new LinkedHashMap<>();
    /** File request frames not yet answered, by request id. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Boolean> linked = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final Set<String> batches = new LinkedHashSet<>();
    private boolean gate;
    private JsonObject invite = disabledInvite();
    private JsonArray emojis = new JsonArray();
    private String scenes;
    /** The newest build as the update check gets it: version and page; none by default. */
    private JsonObject build = new JsonObject();
    private int protocol = 4;
    private int pollAfter = 5;
    private volatile boolean running = true;

    private BotStandIn(int port, Path folder) throws IOException {
        // The certificates are made before anything else, so that in a JVM that also calls the
        // stand-in the default truststore exists before its first HTTPS connection reads it.
        var tls = Certificates.serverContext(folder);
        tokenFile = folder.resolve("bot-tokens.txt");
        if (Files.exists(tokenFile)) {
            for (String line : Files.readAllLines(tokenFile)) {
                if (!line.isBlank()) {
                    tokens.add(line.trim());
                }
            }
        }
        stream = new EventStream(this::delivered, line -> record("stream", line, JsonNull.INSTANCE));
        threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "bot-standin-" + ids.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(threads);
        server.createContext("/", this::exchange);
        server.start();
    }

    /**
     * Starts the stand-in on a port, keeping its certificates (and the tokens it issued) in the
     * folder; the truststore is written to {@code javax.net.ssl.trustStore} when that is set.
     */
    public static BotStandIn start(int port, Path folder) throws IOException {
        return new BotStandIn(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Issues a fresh token and returns it, as the dashboard would. */
    public String issueToken() {
        return console("token").substring("token ".length());
    }

    /** Everything received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    /**
     * The first thing received (since the start or the last clear) that matches, waiting for it
     * up to the timeout.
     *
     * @throws AssertionError when nothing matching arrives in time
     */
    public Received await(Predicate<Received> test, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        synchronized (received) {
            while (true) {
                for (Received item : received) {
                    if (test.test(item)) {
                        return item;
                    }
                }
                long left = (end - System.nanoTime()) / 1_000_000;
                if (left <= 0) {
                    throw new AssertionError("Nothing matching received within " + timeout + "; received: " + received);
                }
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("Interrupted while waiting", e);
                }
            }
        }
    }

    /** Stops serving and ends open streams and long polls. */
    public void stop() {
        running = false;
        stream.closeAll();
        synchronized (this) {
            notifyAll();
        }
        server.stop(0);
        threads.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Runs it from a console: {@code [--port N] [--dir FOLDER]}. Reads verbs from standard input
     * until {@code quit} or its end.
     */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        Path folder = Certificates.defaultFolder();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--dir".equals(args[i])) {
                folder = Paths.get(args[i + 1]);
            }
        }
        BotStandIn bot = start(port, folder);
        System.out.println(USAGE);
        System.out.println("Listening on https://127.0.0.1:" + bot.port() + API + " for " + Certificates.HOST
                + "; certificates in " + folder.toAbsolutePath() + ", truststore "
                + Certificates.trustStore(folder).toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit") || line.trim().equals("exit")) {
                break;
            }
            if (!line.isBlank()) {
                System.out.println(bot.console(line));
            }
        }
        bot.stop();
    }

    // ---------------------------------------------------------------- console verbs

    /** Acts on one console line and returns the answer to show. */
    public String console(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String verb = words[0].toLowerCase(Locale.ROOT);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        try {
            switch (verb) {
                case "say": {
                    String[] parts = rest.split("\\s+", 2);
                    if (parts.length < 2) {
                        return "usage: say <author> <text>";
                    }
                    JsonObject message = new JsonObject();
                    message.addProperty("message", "[Discord] " + parts[0] + ": " + parts[1]);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("id", snowflake());
                    reply.addProperty("author", parts[0]);
                    message.add("reply", reply);
                    return postMessage(message);
                }
                case "post":
                    return postMessage(JsonParser.parseString(rest).getAsJsonObject());
                case "code":
                    if (args.length != 1) {
                        return "usage: code <code>";
                    }
                    synchronized (this) {
                        codes.add(args[0]);
                    }
                    return "connect code " + args[0] + " accepted; /mcsync connect " + args[0] + " redeems it";
                case "token": {
                    String token = args.length > 0 ? args[0] : newToken();
                    synchronized (this) {
                        tokens.add(token);
                        saveTokens();
                    }
                    return "token " + token;
                }
                case "revoke":
                    synchronized (this) {
                        boolean gone = "all".equals(rest) ? clearTokens() : tokens.remove(rest);
                        saveTokens();
                        return gone ? "revoked " + rest : "no such token";
                    }
                case "link":
                    if (args.length != 2) {
                        return "usage: link <player|uuid> yes|no";
                    }
                    synchronized (this) {
                        linked.put(args[0].toLowerCase(Locale.ROOT), yes(args[1]));
                    }
                    return args[0] + (yes(args[1]) ? " is linked" : " is not linked");
                case "gate":
                    synchronized (this) {
                        gate = yes(rest);
                    }
                    return "link gate " + (gate ? "requires linking" : "lets everyone in");
                case "invite":
                    synchronized (this) {
                        if (args.length == 0 || "off".equals(args[0])) {
                            invite = disabledInvite();
                            return "invite off";
                        }
                        invite = new JsonObject();
                        invite.addProperty("enabled", true);
                        invite.addProperty("url", args[0]);
                        String text = rest.substring(args[0].length()).trim();
                        if (!text.isEmpty()) {
                            invite.addProperty("text", text.replace("\\n", "\n"));
                        }
                        return "invite " + invite;
                    }
                case "emojis":
                    synchronized (this) {
                        emojis = new JsonArray();
                        for (String pair : args) {
                            String[] nameId = pair.split(":", 2);
                            JsonObject emoji = new JsonObject();
                            emoji.addProperty("id", nameId.length > 1 ? nameId[1] : "");
                            emoji.addProperty("name", nameId[0]);
                            emojis.add(emoji);
                        }
                        return "emojis " + emojis + " (ETag " + etag() + ")";
                    }
                case "build":
                    synchronized (this) {
                        build = new JsonObject();
                        if (args.length > 0) {
                            build.addProperty("version", args[0]);
                            build.addProperty("page", args.length > 1 ? args[1] : "https://downloads.example/mc-sync/" + args[0]);
                        }
                        return build.size() == 0 ? "no newer build" : "newest build " + build;
                    }
                case "scenes":
                    synchronized (this) {
                        scenes = "off".equals(rest) ? null : rest;
                    }
                    return scenes == null ? "no X-MCSync-Scenes" : "X-MCSync-Scenes: " + scenes;
                case "cmd": {
                    boolean sign = rest.startsWith("-sig ");
                    String command = sign ? rest.substring(5).trim() : rest;
                    return command.isEmpty() ? "usage: cmd [-sig] <command>" : queueCommand(command, sign);
                }
                case "watch":
                    return queueCommand("mcsync:console " + ("off".equals(rest) ? "0" : rest.isEmpty() ? "60" : rest), false);
                case "file": {
                    boolean sign = rest.startsWith("-sig ");
                    String[] parts = (sign ? rest.substring(5).trim() : rest).split("\\s+", 2);
                    if (parts[0].isEmpty()) {
                        return "usage: file [-sig] <op> [json]";
                    }
                    return queueFile(parts[0], parts.length > 1 ? JsonParser.parseString(parts[1]).getAsJsonObject() : new JsonObject(), sign);
                }
                case "fail":
                    return fail(args);
                case "protocol":
                    synchronized (this) {
                        protocol = Integer.parseInt(rest);
                    }
                    return "X-MCSync-Protocol: " + protocol;
                case "pollafter":
                    synchronized (this) {
                        pollAfter = Integer.parseInt(rest);
                    }
                    return "X-MCSync-Poll-After: " + pollAfter;
                case "status":
                    synchronized (this) {
                        return "tokens " + tokens + ", connect codes " + codes + ", streams " + stream.connections()
                                + ", unpolled messages " + unpolled.size() + ", commands waiting " + commands.keySet()
                                + ", file requests " + files.keySet() + ", failing " + failures.keySet()
                                + ", gate " + gate + ", linked " + linked + ", scenes " + scenes + ", build " + build
                                + ", protocol " + protocol + ", poll after " + pollAfter;
                    }
                case "help":
                    return USAGE;
                default:
                    return "unknown verb " + verb + " (help lists them)";
            }
        } catch (RuntimeException e) {
            return "cannot do that: " + e;
        }
    }

    /** Queues a Discord message for the poll and pushes it on the stream. */
    private synchronized String postMessage(JsonObject message) {
        if (!message.has("created")) {
            message.addProperty("created", CREATED.format(LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS)));
        }
        JsonObject event = message.deepCopy();
        event.addProperty("type", "message");
        long seq = stream.publish(event);
        unpolled.put(seq, message);
        notifyAll();
        return "message " + seq + " posted: " + message;
    }

    /** Queues a command for the fetch, counts it in the poll's header, and pushes it on the stream. */
    private synchronized String queueCommand(String command, boolean sign) {
        String id = "cmd-" + ids.incrementAndGet();
        JsonObject queued = new JsonObject();
        queued.addProperty("id", id);
        queued.addProperty("command", command);
        queued.addProperty("issuedBy", "dashboard");
        if (sign) {
            queued.add("signature", garbageSignature());
        }
        commands.put(id, queued);
        JsonObject event = new JsonObject();
        event.addProperty("type", "command");
        event.addProperty("commandId", id);
        for (String key : new String[] {"command", "issuedBy", "signature"}) {
            if (queued.has(key)) {
                event.add(key, queued.get(key));
            }
        }
        stream.publish(event);
        notifyAll();
        return "command " + id + " queued" + (sign ? " with a garbage signature" : " unsigned") + ": " + command;
    }

    /** Keeps a request frame for GET /files/{id} and announces it on the stream. */
    private synchronized String queueFile(String op, JsonObject fields, boolean sign) {
        String id = "file-" + ids.incrementAndGet();
        JsonObject header = new JsonObject();
        header.addProperty("op", op);
        header.addProperty("id", id);
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            header.add(field.getKey(), field.getValue());
        }
        if (sign) {
            // Last, as a signed header has it.
            header.remove("sig");
            header.add("sig", garbageSignature());
        }
        byte[] head = gson.toJson(header).getBytes(StandardCharsets.UTF_8);
        files.put(id, ByteBuffer.allocate(4 + head.length).putInt(head.length).put(head).array());
        JsonObject event = new JsonObject();
        event.addProperty("type", "files");
        event.addProperty("requestId", id);
        stream.publish(event);
        return "file request " + id + " queued: " + header
                + (stream.connections() == 0 ? " (no stream open: it goes out when one resumes)" : "");
    }

    private String fail(String[] args) {
        synchronized (this) {
            if (args.length == 1 && "off".equals(args[0])) {
                failures.clear();
                return "every endpoint answers again";
            }
            if (args.length == 2 && "off".equals(args[1])) {
                failures.remove(args[0]);
                return args[0] + " answers again";
            }
            if (args.length < 2) {
                return "usage: fail <endpoint> <status> [retry-after-seconds] | <endpoint> off | off";
            }
            failures.put(args[0], new int[] {Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : -1});
        }
        if ("stream".equals(args[0])) {
            stream.closeAll();
        }
        return args[0] + " answers HTTP " + args[1] + (args.length > 2 ? " with Retry-After " + args[2] : "");
    }

    /** Looks like a signature block to the plugin, and verifies against no key. */
    private JsonObject garbageSignature() {
        long now = System.currentTimeMillis();
        byte[] value = new byte[64];
        byte[] nonce = new byte[16];
        random.nextBytes(value);
        random.nextBytes(nonce);
        JsonObject signature = new JsonObject();
        signature.addProperty("keyId", "2026-12");
        signature.addProperty("issuedAt", now);
        signature.addProperty("expiresAt", now + 60_000);
        signature.addProperty("nonce", Base64.getUrlEncoder().withoutPadding().encodeToString(nonce));
        signature.addProperty("value", Base64.getEncoder().encodeToString(value));
        return signature;
    }

    // ---------------------------------------------------------------- HTTP

    /** Answers one request: a forced failure, a 401 for an unknown token, or the endpoint. */
    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            String endpoint = endpoint(path);
            byte[] body = body(exchange);
            int[] failure;
            boolean authorized;
            synchronized (this) {
                exchange.getResponseHeaders().set("X-MCSync-Protocol", Integer.toString(protocol));
                failure = endpoint == null ? null : failures.get(endpoint);
                authorized = tokens.contains(bearer(exchange));
            }
            if (endpoint == null) {
                send(exchange, 404, null);
            } else if (failure != null) {
                if (failure[1] >= 0) {
                    exchange.getResponseHeaders().set("Retry-After", Integer.toString(failure[1]));
                }
                send(exchange, failure[0], null);
            } else if (!"connect".equals(endpoint) && !authorized) {
                record("refused", method + " " + path + ": unknown token", JsonNull.INSTANCE);
                send(exchange, 401, json("{\"error\":\"unknown token\"}"));
            } else if (!method.equals(expectedMethod(endpoint, method))) {
                send(exchange, 405, null);
            } else {
                route(exchange, endpoint, body);
            }
        } catch (RuntimeException e) {
            record("error", "answering " + exchange.getRequestURI() + ": " + e, JsonNull.INSTANCE);
            send(exchange, 500, null);
        }
    }

    /** The endpoint name of a path, as the fail verb names it; null for none. */
    private static String endpoint(String path) {
        if (!path.startsWith(API)) {
            return null;
        }
        String rest = path.substring(API.length());
        if (rest.equals("commands/catalogue")) {
            return "catalogue";
        }
        if (rest.startsWith("commands/")) {
            return "result";
        }
        if (rest.startsWith("files/")) {
            return "files";
        }
        switch (rest) {
            case "message": case "messages": case "stream": case "commands": case "console": case "connect": case "emojis": case "update":
                return rest;
            case "link/gate":
                return "link";
            case "discord-invite":
                return "invite";
            default:
                return null;
        }
    }

    private static String expectedMethod(String endpoint, String method) {
        switch (endpoint) {
            case "messages": case "result": case "catalogue": case "console": case "connect":
                return "POST";
            case "files":
                return method.equals("POST") ? "POST" : "GET";
            default:
                return "GET";
        }
    }

    private void route(HttpExchange exchange, String endpoint, byte[] body) throws IOException {
        switch (endpoint) {
            case "message":
                poll(exchange);
                break;
            case "messages":
                interactions(exchange, body);
                break;
            case "stream":
                int version;
                synchronized (this) {
                    version = protocol;
                }
                stream.serve(exchange, version);
                break;
            case "commands":
                fetchCommands(exchange);
                break;
            case "result":
                result(exchange, body);
                break;
            case "catalogue":
                record("catalogue", summary(parse(body)), parse(body));
                send(exchange, 200, null);
                break;
            case "console":
                consoleLines(exchange, body);
                break;
            case "connect":
                connect(exchange, body);
                break;
            case "files":
                files(exchange, body);
                break;
            case "link":
                linkGate(exchange);
                break;
            case "invite":
                JsonObject answer;
                synchronized (this) {
                    answer = invite;
                }
                record("invite", "asked, answered " + answer, answer);
                send(exchange, 200, json(answer.toString()));
                break;
            case "update":
                JsonObject newest;
                synchronized (this) {
                    newest = build.deepCopy();
                }
                record("update", "asked " + exchange.getRequestURI().getRawQuery() + ", answered " + newest, newest);
                send(exchange, 200, json(newest.toString()));
                break;
            default:
                emojiList(exchange);
                break;
        }
    }

    /** GET /message: the messages not yet delivered, after a long poll's wait when one is asked. */
    private void poll(HttpExchange exchange) throws IOException {
        int wait = 0;
        try {
            String asked = exchange.getRequestHeaders().getFirst("X-MCSync-Wait");
            wait = asked == null ? 0 : Math.max(0, Math.min(MAX_WAIT_SECONDS, Integer.parseInt(asked.trim())));
        } catch (NumberFormatException e) {
            // No wait, then.
        }
        JsonArray messages = new JsonArray();
        long started = System.currentTimeMillis();
        synchronized (this) {
            long end = started + wait * 1000L;
            try {
                // A waiting command ends the wait too: its count goes out in the header below.
                while (running && unpolled.isEmpty() && commands.isEmpty() && System.currentTimeMillis() < end) {
                    wait(end - System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            unpolled.values().forEach(messages::add);
            unpolled.clear();
            var headers = exchange.getResponseHeaders();
            headers.set("X-MCSync-Poll-After", Integer.toString(pollAfter));
            headers.set("X-MCSync-Pending-Commands", Integer.toString(commands.size()));
            if (scenes != null) {
                headers.set("X-MCSync-Scenes", scenes);
            }
            if (wait > 0) {
                headers.set("X-MCSync-Waited", Long.toString((System.currentTimeMillis() - started) / 1000));
            }
        }
        if (messages.size() > 0) {
            record("poll", messages.size() + " message(s) delivered by poll", messages);
        }
        send(exchange, 200, json(messages.toString()));
    }

    /** POST /messages: one printed line per interaction; a batch id seen before is taken again silently. */
    private void interactions(HttpExchange exchange, byte[] body) throws IOException {
        String batch = exchange.getRequestHeaders().getFirst("X-MCSync-Batch-Id");
        boolean fresh;
        synchronized (this) {
            fresh = batch == null || batches.add(batch);
            if (batches.size() > 1000) {
                batches.remove(batches.iterator().next());
            }
            if (scenes != null) {
                exchange.getResponseHeaders().set("X-MCSync-Scenes", scenes);
            }
        }
        JsonElement items = parse(body);
        if (!items.isJsonArray()) {
            send(exchange, 400, json("{\"error\":\"Validation Error\",\"detail\":\"not a list\"}"));
            return;
        }
        if (fresh) {
            for (JsonElement item : items.getAsJsonArray()) {
                record("interaction", interaction(item), item);
            }
        }
        send(exchange, 200, null);
    }

    private static String interaction(JsonElement item) {
        if (!item.isJsonObject()) {
            return item.toString();
        }
        JsonObject object = item.getAsJsonObject();
        String type = text(object, "interactionType");
        if (type == null) {
            return summary(object);
        }
        JsonElement meta = object.get("meta");
        return type + " " + text(object, "username") + ": " + oneLine(text(object, "message"))
                + (meta != null && meta.isJsonObject() && meta.getAsJsonObject().size() > 0 ? " " + meta : "");
    }

    /** GET /commands: the commands waiting for a result; 404 when there are none. */
    private void fetchCommands(HttpExchange exchange) throws IOException {
        JsonArray list = new JsonArray();
        synchronized (this) {
            commands.values().forEach(list::add);
        }
        if (list.size() == 0) {
            send(exchange, 404, null);
            return;
        }
        record("commands", list.size() + " command(s) fetched", list);
        send(exchange, 200, json(list.toString()));
    }

    /** POST /commands/{id}: the result of a command; 404 for one not waiting. */
    private void result(HttpExchange exchange, byte[] body) throws IOException {
        String id = exchange.getRequestURI().getPath().substring((API + "commands/").length());
        boolean waiting;
        synchronized (this) {
            waiting = commands.remove(id) != null;
        }
        JsonElement result = parse(body);
        record("result", id + ": " + summary(result) + (waiting ? "" : " (not waiting)"), result);
        send(exchange, waiting ? 200 : 404, null);
    }

    /** POST /console: one printed line per console line, and one for lines dropped. */
    private void consoleLines(HttpExchange exchange, byte[] body) throws IOException {
        JsonElement batch = parse(body);
        if (!batch.isJsonObject()) {
            record("console", batch.toString(), batch);
        } else {
            for (Map.Entry<String, JsonElement> member : batch.getAsJsonObject().entrySet()) {
                JsonElement value = member.getValue();
                if (value.isJsonArray()) {
                    for (JsonElement line : value.getAsJsonArray()) {
                        String text = line.isJsonObject() ? text(line.getAsJsonObject(), "text") : null;
                        String level = line.isJsonObject() ? text(line.getAsJsonObject(), "level") : null;
                        record("console", text == null ? line.toString() : "[" + level + "] " + oneLine(text), line);
                    }
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() && value.getAsLong() > 0) {
                    record("console", member.getKey() + " " + value, batch);
                }
            }
        }
        send(exchange, 200, null);
    }

    /** POST /connect: an accepted code is used up and answered with a fresh token. */
    private void connect(HttpExchange exchange, byte[] body) throws IOException {
        JsonElement request = parse(body);
        String code = request.isJsonObject() ? text(request.getAsJsonObject(), "code") : null;
        boolean known;
        synchronized (this) {
            known = code != null && codes.remove(code);
        }
        if (!known) {
            record("connect", "unknown code " + code, request);
            send(exchange, 404, json("{\"error\":\"unknown code\"}"));
            return;
        }
        String token = issueToken();
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("server", "Stand-in server");
        answer.addProperty("guild", "Stand-in guild");
        record("connect", "code " + code + " redeemed, token " + token + " issued", answer);
        send(exchange, 200, json(answer.toString()));
    }

    /** GET /files/{id} hands out a request frame; POST /files/{id} takes the answer frame. */
    private void files(HttpExchange exchange, byte[] body) throws IOException {
        String id = exchange.getRequestURI().getPath().substring((API + "files/").length());
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] frame;
            synchronized (this) {
                frame = files.get(id);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            send(exchange, frame == null ? 404 : 200, frame);
            return;
        }
        synchronized (this) {
            files.remove(id);
        }
        String text;
        JsonElement header = JsonNull.INSTANCE;
        ByteBuffer frame = ByteBuffer.wrap(body);
        int length = body.length >= 4 ? frame.getInt() : -1;
        if (length < 0 || length > body.length - 4) {
            text = "unreadable frame of " + body.length + " bytes";
        } else {
            header = parse(Arrays.copyOfRange(body, 4, 4 + length));
            text = summary(header) + " (+" + (body.length - 4 - length) + " payload bytes)";
        }
        record("file", id + ": " + text, header);
        send(exchange, 200, null);
    }

    /** GET /link/gate: the player's link state, by uuid or name, and whether linking is required. */
    private void linkGate(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String uuid = query.getOrDefault("uuid", "");
        String name = query.getOrDefault("name", "");
        JsonObject answer = new JsonObject();
        synchronized (this) {
            Boolean state = linked.get(uuid.toLowerCase(Locale.ROOT));
            if (state == null) {
                state = linked.getOrDefault(name.toLowerCase(Locale.ROOT), false);
            }
            answer.addProperty("required", gate);
            answer.addProperty("linked", state);
            if (!state) {
                answer.addProperty("code", Integer.toString(Math.abs(uuid.hashCode() % 900000) + 100000));
            }
        }
        record("link", name + " (" + uuid + ") " + (answer.get("linked").getAsBoolean() ? "linked" : "not linked")
                + (gate ? ", linking required" : ""), answer);
        send(exchange, 200, json(answer.toString()));
    }

    /** GET /emojis: the list with its ETag, or 304 when the client holds it already. */
    private void emojiList(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        String etag;
        synchronized (this) {
            answer.add("emojis", emojis.deepCopy());
            etag = etag();
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null);
            return;
        }
        record("emojis", "asked, answered " + answer.get("emojis").getAsJsonArray().size() + " emojis", answer);
        send(exchange, 200, json(answer.toString()));
    }

    /** Told by the stream of every event a client got: a message got through needs no poll. */
    private synchronized void delivered(JsonObject event) {
        if ("message".equals(text(event, "type"))) {
            unpolled.remove(event.get("seq").getAsLong());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Keeps and prints one received item. */
    private void record(String kind, String text, JsonElement body) {
        Received item = new Received(kind, text, body);
        System.out.println(item);
        synchronized (received) {
            received.add(item);
            if (received.size() > 10_000) {
                received.remove(0);
            }
            received.notifyAll();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        try {
            if (body == null || body.length == 0 || status == 304) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The request body, unpacked when it came gzipped. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static JsonElement parse(byte[] body) {
        try {
            JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return parsed == null ? JsonNull.INSTANCE : parsed;
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    /** A JSON value on one line: members as key=value, lists joined with " | ". */
    private static String summary(JsonElement value) {
        if (value.isJsonObject()) {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
                parts.add(member.getKey() + "=" + summary(member.getValue()));
            }
            return String.join(" ", parts);
        }
        if (value.isJsonArray()) {
            List<String> parts = new ArrayList<>();
            value.getAsJsonArray().forEach(item -> parts.add(summary(item)));
            return "[" + String.join(" | ", parts) + "]";
        }
        return value.isJsonPrimitive() ? oneLine(value.getAsString()) : "null";
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String oneLine(String text) {
        return text == null ? "null" : text.replace("\r", "").replace("\n", "\\n");
    }

    private static boolean yes(String word) {
        return Set.of("yes", "on", "true").contains(word.toLowerCase(Locale.ROOT));
    }

    private static JsonObject disabledInvite() {
        JsonObject off = new JsonObject();
        off.addProperty("enabled", false);
        return off;
    }

    private String etag() {
        return "\"" + Integer.toHexString(emojis.toString().hashCode()) + "\"";
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return "mcs_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A Discord-like message id: milliseconds since 2015 shifted past a counter. */
    private String snowflake() {
        // Discord ids keep worker and process bits between the timestamp and a 12-bit counter.
        // Here those ten bits always stay zero, and only the low 12 bits of the shared id counter
        // are used.
        return Long.toString(((System.currentTimeMillis() - 1420070400000L) << 22) | (ids.incrementAndGet() & 0xFFF));
    }

    private boolean clearTokens() {
        tokens.clear();
        return true;
    }

    private void saveTokens() {
        try {
            Files.write(tokenFile, tokens);
        } catch (IOException e) {
            System.out.println("cannot save tokens to " + tokenFile + ": " + e);
        }
    }
}
