/*
 * A Gson adapter for String fields that takes only a JSON string. Gson's own String adapter turns
 * numbers and booleans into text and fails on objects; this one reads any other value as null, so
 * the event or message around it still parses and the field counts as absent.
 */
package eu.mc.sync.rest.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Used through {@code @JsonAdapter(StrictText.class)} on text fields of the stream events and
 * messages: {@code "hi"} reads as hi, while {@code 5}, {@code true}, {@code null} or an object or
 * array read as null.
 */
public final class StrictText extends TypeAdapter<String> {

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        out.value(value);
    }

    @Override
    public String read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.STRING) {
            return in.nextString();
        }
        // Skipping the whole value keeps the reader in step for the fields that follow.
        in.skipValue();
        return null;
    }
}
