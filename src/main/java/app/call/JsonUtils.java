/*
 * Converts Contact, java.sql.Date and string lists to and from JSON with Gson, and Uri to and from
 * its string form. Each call builds a new Gson, so no state is shared between calls.
 */
package app.call;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.calls.Contact;

import java.lang.reflect.Type;
import java.sql.Date;
import java.util.ArrayList;

/**
 * JSON serialization utility using Gson.
 */
public class JsonUtils {

    public static Contact parseContact(String json) {
        Type type = new TypeToken<Contact>() {}.getType();
        return new Gson().fromJson(json, type);
    }

    /**
     * Because of the import, this returns java.sql.Date rather than java.util.Date.
     */
    public static Date parseDate(String json) {
        Type type = new TypeToken<Date>() {}.getType();
        return new Gson().fromJson(json, type);
    }

    public static String listToJson(ArrayList<String> list) {
        return new Gson().toJson(list);
    }

    public static String contactToJson(Contact contact) {
        return new Gson().toJson(contact);
    }

    public static String dateToJson(Date date) {
        return new Gson().toJson(date);
    }

    public static ArrayList<String> parseStringList(String json) {
        // The TypeToken keeps the String element type, which a plain class literal would lose to
        // erasure.
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return new Gson().fromJson(json, type);
    }

    public static String uriToString(Uri uri) {
        // A null uri throws here, since toString is called on it directly.
        return uri.toString();
    }

    public static Uri parseUri(String value) {
        return Uri.parse(value);
    }
}
