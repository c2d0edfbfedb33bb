/*
 * Parses server text as any JSON value, whether object, array or primitive, turning blank text
 * into an empty object and malformed text into an IOException.
 */
package app.lorviro.messenger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SaturnJson {
    static Object parse(String text) throws IOException {
        if (text.trim().isEmpty()) return new JSONObject();
        try { return new JSONTokener(text).nextValue(); }
        catch (JSONException error) { throw new IOException("Invalid server response"); }
    }
}
