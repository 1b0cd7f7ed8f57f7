/*
 * Parses JSON with one shared Gson whose naming policy maps snake_case keys to camelCase fields.
 * Gson's parse failures are rethrown as org.json's checked JSONException with the same message.
 */
package network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.json.JSONException;

/**
 * Reads snake_case JSON into typed objects.
 */
public class ResponseParser {

    private static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static <T> T parse(String text, ResponseType<T> type) throws JSONException {
        try {
            // The Type from ResponseType keeps generic arguments that a plain Class would lose.
            return gson.fromJson(text, type.getType());
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
