/*
 * Stands in for the bot API's event stream (GET /api/v1/stream): a text/event-stream that opens
 * with a hello, replays what came after the client's Last-Event-ID, then pushes new events and a
 * heartbeat when idle.
 */
package standin.bot;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The numbered event log and the open stream connections.
 *
 * <p>Every event gets the next {@code seq}. A connecting client gets a hello carrying the current
 * head, then every kept event with a {@code seq} above its {@code Last-Event-ID}, then live events.
 * Events published while a client connects land either in its replay or in its queue, never in
 * both and never in neither, because both are decided under the same lock. A heartbeat goes out
 * every {@value #HEARTBEAT_SECONDS} seconds.</p>
 */
final class EventStream {

    /** Seconds between heartbeats on an idle stream, announced in the hello. Kept short, so a streamed
     * event counts as delivered (a later heartbeat went through) within seconds. */
    static final int HEARTBEAT_SECONDS = 2;

    /** Events kept for replay. */
    static final int KEPT = 1000;

    /** Put in a client's queue to wake it when it is closed. */
    private static final JsonObject CLOSE = new JsonObject();

    private final List<JsonObject> log = new ArrayList<>();
    private final List<LinkedBlockingQueue<JsonObject>> clients = new ArrayList<>();
    private long head;

    /** Told of every event a client got, once a heartbeat after it went through too. */
    private final Consumer<JsonObject> delivered;

    /** Takes the lines that tell of connections. */
    private final Consumer<String> report;

    EventStream(Consumer<JsonObject> delivered, Consumer<String> report) {
        this.delivered = delivered;
        this.report = report;
    }

    /** Numbers the event, keeps it and queues it for every open connection; returns its seq. */
    synchronized long publish(JsonObject event) {
        event.addProperty("seq", ++head);
        log.add(event);
        if (log.size() > KEPT) {
            log.remove(0);
        }
        for (LinkedBlockingQueue<JsonObject> client : clients) {
            client.add(event);
        }
        return head;
    }

    synchronized int connections() {
        return clients.size();
    }

    /** Ends every open connection; the clients reconnect. */
    synchronized void closeAll() {
        for (LinkedBlockingQueue<JsonObject> client : clients) {
            client.add(CLOSE);
        }
    }

    /**
     * Serves one connection until it breaks or is closed. Blocks the calling thread.
     */
    void serve(HttpExchange exchange, int protocol) {
        LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        List<JsonObject> replay = new ArrayList<>();
        String cursor = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        long at;
        synchronized (this) {
            clients.add(queue);
            at = head;
            long after = parse(cursor);
            for (JsonObject event : log) {
                if (event.get("seq").getAsLong() > after) {
                    replay.add(event);
                }
            }
        }
        report.accept("connected (Last-Event-ID " + cursor + ", " + replay.size() + " replayed)");
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            JsonObject hello = new JsonObject();
            hello.addProperty("type", "hello");
            hello.addProperty("seq", at);
            hello.addProperty("protocol", protocol);
            hello.addProperty("heartbeatSeconds", HEARTBEAT_SECONDS);
            write(out, hello);
            List<JsonObject> unconfirmed = new ArrayList<>();
            for (JsonObject event : replay) {
                write(out, event);
                unconfirmed.add(event);
            }
            long nextBeat = System.nanoTime() + TimeUnit.SECONDS.toNanos(HEARTBEAT_SECONDS);
            while (true) {
                long left = nextBeat - System.nanoTime();
                JsonObject event = left > 0 ? queue.poll(left, TimeUnit.NANOSECONDS) : null;
                if (event == CLOSE) {
                    break;
                }
                if (event != null) {
                    write(out, event);
                    unconfirmed.add(event);
                    continue;
                }
                JsonObject beat = new JsonObject();
                beat.addProperty("type", "heartbeat");
                synchronized (this) {
                    beat.addProperty("seq", head);
                }
                write(out, beat);
                nextBeat = System.nanoTime() + TimeUnit.SECONDS.toNanos(HEARTBEAT_SECONDS);
                // A write to a connection the client has already left still succeeds once, so an
                // event counts as delivered only when a later heartbeat got through as well.
                unconfirmed.forEach(delivered);
                unconfirmed.clear();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, or the stand-in stops.
        } finally {
            synchronized (this) {
                clients.remove(queue);
            }
            exchange.close();
            report.accept("closed");
        }
    }

    /** One event: its seq as id, its JSON as one data line. */
    private static void write(OutputStream out, JsonObject event) throws IOException {
        String frame = "id: " + event.get("seq") + "\ndata: " + event + "\n\n";
        out.write(frame.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The seq a Last-Event-ID names; without one, nothing is replayed. */
    private long parse(String cursor) {
        try {
            return cursor == null ? Long.MAX_VALUE : Long.parseLong(cursor.trim());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }
}
