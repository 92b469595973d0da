/*
 * Builds the one Gson every REST service shares, and reads loose JSON answers without throwing:
 * parseObject gives null for anything that is not a JSON object, and text and flag accept a null
 * object and fall back when the member is missing or of another type.
 */
package eu.mc.sync.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * JSON helpers for the bot API.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The Gson for every request and answer. Java's date types cannot be reached reflectively on
     * newer JDKs, so {@link LocalDateTime} (the {@code created} time of messages and stream
     * events) gets an adapter: ISO-8601 local date-time, such as "2025-05-06T18:22:11".
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new IsoLocalDateTime().nullSafe())
                .create();
    }

    /**
     * The JSON object in {@code json}, or null for null, blank, malformed or non-object input.
     * Never throws.
     */
    public static JsonObject parseObject(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * The member's value when it is a JSON string, as it stands (not trimmed); null when the
     * object is null or the member is absent or of another type. {@code {"n":5}} gives null for n.
     */
    public static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    /**
     * The member's value when it is a JSON boolean, otherwise {@code fallback}, also for a null
     * object. The string "true" is not a boolean and gives the fallback.
     */
    public static boolean flag(JsonObject object, String key, boolean fallback) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }

    /**
     * LocalDateTime as an ISO-8601 string. A value that is not a string, or a string in another
     * format, reads as null, so one odd date does not fail a whole list of messages.
     */
    private static final class IsoLocalDateTime extends TypeAdapter<LocalDateTime> {
        @Override
        public void write(JsonWriter out, LocalDateTime value) throws IOException {
            out.value(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value));
        }

        @Override
        public LocalDateTime read(JsonReader in) throws IOException {
            if (in.peek() != JsonToken.STRING) {
                in.skipValue();
                return null;
            }
            try {
                return LocalDateTime.parse(in.nextString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            } catch (DateTimeParseException e) {
                return null;
            }
        }
    }
}
