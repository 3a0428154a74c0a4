/*
 * Subclass of org.json's JSONArray whose element reads turn plain nested objects and arrays into
 * the app's own types the first time they are read, storing the converted value back at the same
 * index so later reads return that same instance.
 */
package app.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array of an API reply; its objects and arrays come back as {@link JsonResponse} and
 * JsonArray.
 */
public class JsonArray extends JSONArray {
    public JsonArray() {
    }

    public JsonArray(String json) throws JSONException {
        super(json);
    }

    @Override
    public Object get(int index) throws JSONException {
        return wrap(index, super.get(index));
    }

    @Override
    public Object opt(int index) {
        return wrap(index, super.opt(index));
    }

    public JsonResponse getObject(int index) throws JsonParseException {
        try {
            // getJSONObject reads through the overridden get, so the element is already a
            // JsonResponse and the cast holds; a missing or non-object element becomes
            // JsonParseException.
            return (JsonResponse) getJSONObject(index);
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
    }

    /** A plain JSONObject or JSONArray as a JsonResponse or JsonArray copy; other values as they are. */
    static Object wrapValue(Object value) {
        try {
            if (value instanceof JSONObject && !(value instanceof JsonResponse)) {
                return new JsonResponse((JSONObject) value);
            }
            if (value instanceof JSONArray && !(value instanceof JsonArray)) {
                JsonArray copy = new JsonArray();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    // Elements are copied as they are; nested ones are converted later, when read
                    // from the copy.
                    copy.put(((JSONArray) value).opt(i));
                }
                return copy;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return value;
    }

    private Object wrap(int index, Object value) {
        Object wrapped = wrapValue(value);
        // Identity test: only a converted value is written back, so wrapped and primitive values
        // leave the array untouched.
        if (wrapped != value) {
            try {
                super.put(index, wrapped);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return wrapped;
    }
}
