/*
 * Checks JsonResponse and JsonArray: nested objects come back as JsonResponse, nested arrays as
 * JsonArray, and reading a missing key or a value of the wrong kind throws JsonParseException.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API replies' JSON: nested values come back as the app's wrappers, missing ones throw. */
@RunWith(RobolectricTestRunner.class)
public class JsonWrappersTest {

    @Test
    public void nestedValuesAreWrappersAndMissingKeysThrow() throws Exception {
        JsonResponse reply = new JsonResponse(
                "{\"server\":{\"client_id\":\"id\"},\"subscribers\":[{\"subscriber_login\":\"1001\"}]}");

        assertEquals("id", ((JsonResponse) reply.get("server")).getString("client_id"));
        assertEquals("1001", reply.getArray("subscribers").getObject(0).getField("subscriber_login"));
        assertTrue(new JsonArray("[{\"a\":[1]}]").getObject(0).get("a") instanceof JsonArray);
        assertThrows(JsonParseException.class, () -> reply.getString("missing"));
        // "subscribers" holds an array, so reading it as an object throws just as a missing key
        // does.
        assertThrows(JsonParseException.class, () -> reply.getObject("subscribers"));
    }
}
