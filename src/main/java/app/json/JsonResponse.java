/*
 * Subclass of org.json's JSONObject used for API replies; every read goes through get or opt,
 * which convert a nested value once via JsonArray.wrapValue and write it back under the same key.
 * Typed getters then cast the stored value and rethrow any JSONException as JsonParseException, so
 * callers deal with one checked error type.
 */
package app.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of an API reply. Nested objects and arrays come back as JsonResponse and
 * {@link JsonArray}, so callers may cast what {@link #get} returns; missing or mistyped values
 * throw {@link JsonParseException}.
 */
public class JsonResponse extends JSONObject {
    public JsonResponse() {
    }

    public JsonResponse(String json) throws JSONException {
        super(json);
    }

    /** A copy of a plain JSONObject. */
    public JsonResponse(JSONObject source) throws JSONException {
        // The two-argument JSONObject constructor takes over the listed names, here every key of
        // the source.
        super(source, source.keySet().toArray(new String[0]));
    }

    @Override
    public Object get(String name) throws JSONException {
        return wrap(name, super.get(name));
    }

    @Override
    public Object opt(String name) {
        return wrap(name, super.opt(name));
    }

    @Override
    public String getString(String name) throws JsonParseException {
        try {
            return super.getString(name);
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
    }

    /** Same as {@link #getString}. */
    public String getField(String name) throws JsonParseException {
        return getString(name);
    }

    public JsonResponse getObject(String name) throws JsonParseException {
        try {
            return (JsonResponse) getJSONObject(name);
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
    }

    /** Same as {@link #getObject}. */
    public JsonResponse getJsonObject(String name) throws JsonParseException {
        return getObject(name);
    }

    public JsonArray getArray(String name) throws JsonParseException {
        try {
            // As with getObject, getJSONArray reads through the overridden get, so a nested array
            // is already a JsonArray and the cast holds.
            return (JsonArray) getJSONArray(name);
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
    }

    /** Replaces a plain nested object or array by its JsonResponse or JsonArray copy, kept in place. */
    private Object wrap(String name, Object value) {
        Object wrapped = JsonArray.wrapValue(value);
        if (wrapped != value) {
            try {
                // Writing back makes later reads return the same wrapper, so changes made to it
                // are seen through the parent object.
                super.put(name, wrapped);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return wrapped;
    }
}
