/*
 * Serializes any value for Gson by writing its toString result as a JSON string, or JSON null for
 * a null value; reading always returns null, so the adapter serves output only.
 */
package ua.com.peltador.bluetooth_chess.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class MyTypeAdapter<T> extends TypeAdapter<T> {

    @Override
    public void write(JsonWriter jsonWriter, T value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
            return;
        }
        jsonWriter.value(value.toString());
    }

    @Override
    public T read(JsonReader jsonReader) throws IOException {
        // reading is not supported
        return null;
    }

}
