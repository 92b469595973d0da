/*
 * Splits a byte frame into a JSON header and a raw payload and builds it back, with typed readers
 * for header fields and builders for the ok and error answers that echo the request's id. decode
 * and encode are mirror images of the layout above.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;

/**
 * One frame of the remote-file service: a JSON header and an optional raw data part following it.
 *
 * Wire layout, per frame: {@code 4 bytes big-endian header length}, the header as UTF-8 JSON, then
 * whatever remains of the frame is the data part. A data-less frame is the same layout with nothing
 * behind the header.
 *
 * A header may carry an {@code id}; answers and failures echo it.
 */
public final class FileFrame {

    /** Largest header length accepted by {@link #decode}. */
    static final int MAX_HEADER = 512 * 1024;

    /**
     * A shared empty payload, so payload() never returns null.
     */
    private static final byte[] NO_PAYLOAD = new byte[0];

    private final JsonObject header;
    private final byte[] payload;

    public FileFrame(final JsonObject header, final byte[] payload) {
        this.header = header;
        this.payload = payload == null ? NO_PAYLOAD : payload;
    }

    public FileFrame(final JsonObject header) {
        this(header, NO_PAYLOAD);
    }

    public static FileFrame decode(final byte[] bytes, final Gson gson) throws FileAccessException {
        if (bytes == null || bytes.length < 4) {
            throw new FileAccessException(FileAccessException.BAD_REQUEST, "frame too short");
        }
        // Unsigned big-endian assembly: bytes 00 00 01 02 give 258, and a first byte of 0x80 or
        // above yields a negative int, which the range check below rejects.
        final int length = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        // 2 is the length of the shortest JSON object, {}; the last bound keeps the header inside
        // the frame.
        if (length < 2 || length > MAX_HEADER || length > bytes.length - 4) {
            throw new FileAccessException(FileAccessException.BAD_REQUEST, "bad header length");
        }
        final JsonObject header;
        try {
            final JsonElement parsed = gson.fromJson(
                    new String(bytes, 4, length, StandardCharsets.UTF_8), JsonElement.class);
            // A header that is valid JSON but not an object, such as an array or a number, is
            // refused too.
            if (parsed == null || !parsed.isJsonObject()) {
                throw new FileAccessException(FileAccessException.BAD_REQUEST, "header is not an object");
            }
            header = parsed.getAsJsonObject();
        } catch (final JsonParseException e) {
            throw new FileAccessException(FileAccessException.BAD_REQUEST, "header is not JSON");
        }
        // Everything behind the header is copied out as the payload, which may be empty.
        final byte[] payload = new byte[bytes.length - 4 - length];
        System.arraycopy(bytes, 4 + length, payload, 0, payload.length);
        return new FileFrame(header, payload);
    }

    /**
     * Writes the header's UTF-8 length as four big-endian bytes, the inverse of decode.
     */
    public byte[] encode(final Gson gson) {
        final byte[] head = gson.toJson(header).getBytes(StandardCharsets.UTF_8);
        final byte[] bytes = new byte[4 + head.length + payload.length];
        bytes[0] = (byte) (head.length >>> 24);
        bytes[1] = (byte) (head.length >>> 16);
        bytes[2] = (byte) (head.length >>> 8);
        bytes[3] = (byte) head.length;
        System.arraycopy(head, 0, bytes, 4, head.length);
        System.arraycopy(payload, 0, bytes, 4 + head.length, payload.length);
        return bytes;
    }

    public JsonObject header() {
        return header;
    }

    public byte[] payload() {
        return payload;
    }

    public String string(final String key) {
        final JsonElement value = header.get(key);
        // Numbers and booleans come back as their text; absent, null, object and array values give
        // null.
        return value != null && !value.isJsonNull() && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public long number(final String key, final long fallback) {
        final JsonElement value = header.get(key);
        // Only a JSON number counts; a numeric string such as "5" gives the fallback.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsLong() : fallback;
    }

    public boolean flag(final String key) {
        final JsonElement value = header.get(key);
        // True only for a JSON boolean true; the string "true" gives false.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    /** The answer frame for this request: echoes the {@code id}, carries {@code "ok": true}. */
    public JsonObject answer() {
        // Returned as an object, not a frame, so the caller can add its own fields before wrapping
        // it, as FileArchives.pack does with token and size.
        final JsonObject answer = new JsonObject();
        final JsonElement id = header.get("id");
        if (id != null) {
            answer.add("id", id);
        }
        answer.addProperty("ok", true);
        return answer;
    }

    /** The failure frame for this request: echoes the {@code id}, carries code and detail. */
    public FileFrame failure(final FileAccessException error) {
        final JsonObject answer = new JsonObject();
        final JsonElement id = header.get("id");
        if (id != null) {
            answer.add("id", id);
        }
        answer.addProperty("ok", false);
        answer.addProperty("error", error.code());
        // A null detail leaves the field out entirely.
        if (error.getMessage() != null) {
            answer.addProperty("detail", error.getMessage());
        }
        return new FileFrame(answer);
    }
}
