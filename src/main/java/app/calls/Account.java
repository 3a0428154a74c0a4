/*
 * Keeps the platform contacts in memory and in step with the server. ContactLoader sends one or
 * two "read" requests and gathers their rows into new lists. In finish it swaps or appends them
 * under the Account class lock and calls initContacts, which rebuilds the combined list, the
 * favourites and the three indexes. The find methods search a copy of the combined list, so they
 * can run while a load swaps it. A generation counter ties every answer to the session that asked:
 * clear bumps it, and answers carrying an older value are dropped.
 */
package app.calls;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth.AuthTokenManager;
import app.util.AppLog;
import app.voicemail.ContactFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A contact kept on the platform: a user of the domain (directory), one of the user's own saved
 * contacts, or a contact shared in the domain. The static lists and indexes hold the last load
 * from the REST API ("contact" read); {@link ContactLoader} fills them and
 * {@link #syncContact} writes changes back.
 */
public class Account extends Contact implements Serializable {

    private static final String TAG = "Account";
    /** Unit of the directory paging: one load reads up to 100 pages of this many rows. */
    public static int pageSize = 50;
    /**
     * With pageSize 50, one request asks for at most 50 × 100 = 5000 rows.
     */
    private static final int PAGES_PER_LOAD = 100;

    /** The domain's users. */
    public static ArrayList<Contact> serverContacts = new ArrayList<>();
    /** The user's own saved contacts. */
    public static ArrayList<Contact> myContacts = new ArrayList<>();
    /** Contacts shared in the domain. */
    public static ArrayList<Contact> sharedContacts = new ArrayList<>();
    /** Every platform contact: directory, own and shared. */
    public static ArrayList<Contact> contacts = new ArrayList<>();
    /** The platform contacts tagged "fav". */
    public static ArrayList<Contact> favorites = new ArrayList<>();
    /** Exact-key lookups: by each number, by each e-mail address, by "first last" (lower case). */
    public static Map<String, Contact> phoneIndex = new ConcurrentHashMap<>();
    public static Map<String, Contact> emailIndex = new ConcurrentHashMap<>();
    public static Map<String, Contact> nameIndex = new ConcurrentHashMap<>();

    private static final ContactLoader loader = new ContactLoader();

    /**
     * Server id of the contact; syncContact sends it, and a delete matches local entries on it.
     */
    private String contactId = "";
    private String statusText = "";
    private int presenceStatus = -1;

    /**
     * Reads one row of a "contact" read: names, numbers (the user id is the extension), e-mail
     * addresses separated by ';' or ',', and the tags ("fav" marks a favourite).
     */
    Account(JSONObject row, int rank) {
        // optString gives an empty string for a missing key, so none of these fields is set to
        // null here.
        contactId = row.optString("contact_id");
        setFirstName(row.optString("first_name"));
        setLastName(row.optString("last_name"));
        setExtension(row.optString("user"));
        setWorkNumber(row.optString("work_phone"));
        setCellNumber(row.optString("cell_phone"));
        setHomeNumber(row.optString("home_phone"));
        // Commas become ';' and spaces are removed first, so "one, two" reaches parseEmails as
        // "one;two".
        parseEmails(row.optString("email").replace(",", ";").replace(" ", ""));
        // The tags string is stored through setEmail, so getEmail on an Account returns the tags;
        // syncContact sends it back as "tags".
        setEmail(row.optString("tags"));
        // Wrapping in commas matches "fav" only as a whole tag: "work,fav" gives ",work,fav," and
        // is a favourite, while a tag "favs" is not.
        favorite = ("," + getEmail() + ",").contains(",fav,");
        setFavorite(favorite);
        // The rank records the source: 0 for directory, -1 for own and 1 for shared (see
        // readRows).
        sortRank = rank;
        statusText = row.optString("message");
        presenceStatus = parsePresence(row.optString("presence"));
    }

    private static int parsePresence(String value) {
        // Lower-cased with Locale.ROOT so the match does not depend on the device language; any
        // unlisted value, an empty one included, gives -1.
        switch (value.toLowerCase(Locale.ROOT)) {
            case "open": case "online": case "available":
                return 0;
            case "closed": case "offline": case "unavailable":
                return 1;
            case "inuse": case "busy": case "ringing": case "progressing": case "dnd":
                return 2;
            default:
                return -1;
        }
    }

    private boolean isSameContact(Contact other) {
        return other instanceof Account && ((Account) other).contactId.equals(contactId);
    }

    /**
     * -1 when the platform reports no presence, 0 online, 1 offline, 2 busy.
     */
    public int getPresenceStatus() {
        return presenceStatus;
    }

    /**
     * The user's own status message ("" when none).
     */
    public String getStatusText() {
        return statusText;
    }

    public static ContactLoader getContactLoader() {
        return loader;
    }

    /**
     * Rebuilds the combined list, the favourites and the lookup indexes from the directory, own
     * and shared lists.
     */
    public static synchronized void initContacts() {
        // A new list is built and then assigned, so a caller still iterating the previous list
        // object is not disturbed by the rebuild.
        ArrayList<Contact> all = new ArrayList<>(serverContacts);
        all.addAll(myContacts);
        all.addAll(sharedContacts);
        contacts = all;
        ArrayList<Contact> favs = new ArrayList<>();
        // Because of putIfAbsent the first contact wins on a shared key, and the order is
        // directory, own, shared. A number held by both a directory user and a saved contact
        // therefore maps to the directory user.
        phoneIndex.clear();
        emailIndex.clear();
        nameIndex.clear();
        for (Contact c : all) {
            if (c.favorite) favs.add(c);
            for (String number : new String[]{c.getExtension(), c.getWorkNumber(), c.getCellNumber(), c.getHomeNumber()}) {
                if (!number.isEmpty()) phoneIndex.putIfAbsent(number, c);
            }
            for (String mail : c.getEmails()) {
                // E-mail keys are lower-cased and numbers are stored exactly as given. Names are
                // stored as "first last", trimmed and lower-cased, so a one-part name gives just
                // that part.
                if (!mail.isEmpty()) emailIndex.putIfAbsent(mail.toLowerCase(Locale.ROOT), c);
            }
            String name = (c.getFirstName() + " " + c.getLastName()).trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty()) nameIndex.putIfAbsent(name, c);
        }
        favorites = favs;
    }

    /**
     * Empties every list and index; the next load starts from the first page.
     */
    public static synchronized void clearContacts() {
        // New list objects replace the old ones rather than being emptied, so any caller still
        // holding an old list keeps its contents.
        serverContacts = new ArrayList<>();
        myContacts = new ArrayList<>();
        sharedContacts = new ArrayList<>();
        // nextStart 0 also makes the next finish replace the lists instead of appending to them.
        loader.nextStart = 0;
        initContacts();
    }

    /**
     * Forgets everything on logout; answers of loads still running are dropped.
     */
    public static void clear() {
        // Bumping generation makes every pending answer, of a load or a sync, fail its generation
        // check. Clearing loading lets a new load start at once instead of waiting out
        // STALE_LOAD_MS.
        loader.generation++;
        loader.loading = false;
        clearContacts();
    }

    /**
     * The platform contact having this number (extension, work, cell or home; compared after
     * normalising), or null.
     */
    public static Contact findAccount(String number) {
        // Iterates a copy so a concurrent rebuild cannot change the list under the loop; the first
        // match in directory, own, shared order wins.
        for (Contact c : new ArrayList<>(contacts)) {
            if (c.matchesNumber(number)) return c;
        }
        return null;
    }

    public static Contact findByEmail(String email) {
        for (Contact c : new ArrayList<>(contacts)) {
            for (String mail : c.getEmails()) {
                // The first contact holding the address wins; unlike emailIndex, this scans every
                // contact on each call.
                if (mail.trim().equalsIgnoreCase(email.trim())) return c;
            }
        }
        return null;
    }

    /**
     * Matches "first last" or "last first", ignoring case and surrounding spaces.
     */
    public static Contact findByName(String name) {
        String wanted = name.trim();
        for (Contact c : new ArrayList<>(contacts)) {
            if (wanted.equalsIgnoreCase((c.getFirstName() + " " + c.getLastName()).trim())
                    || wanted.equalsIgnoreCase((c.getLastName() + " " + c.getFirstName()).trim())) return c;
        }
        return null;
    }

    /**
     * The domain user with this user id (extension), or null.
     */
    public static Account fromAddress(String user) {
        for (Contact c : new ArrayList<>(serverContacts)) {
            // Only directory users are searched, and the user id must match exactly; readRows puts
            // only Account objects into serverContacts.
            if (c.getExtension().equals(user)) return (Account) c;
        }
        return null;
    }

    /**
     * Sends the contact to the API ("update", "delete", or "create" for a new one). On success a
     * deleted contact leaves the lists and the contacts screen is told; unless flag is
     * "notUpdating" the lists are then reloaded.
     */
    public static void syncContact(final Context context, final String action, final Account account,
                                   final String flag) {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "contact");
        params.put("action", action);
        params.put("format", "json");
        params.put("user", UserSession.getUserName());
        params.put("domain", UserSession.getDomain());
        params.put("contact_id", account.contactId);
        // A delete sends only the identifying fields. Other actions send the whole record, with
        // the e-mail list joined by ';' and the tags taken from getEmail.
        if (!"delete".equals(action)) {
            params.put("first_name", account.getFirstName());
            params.put("last_name", account.getLastName());
            params.put("work_phone", account.getWorkNumber());
            params.put("cell_phone", account.getCellNumber());
            params.put("home_phone", account.getHomeNumber());
            params.put("email", String.join(";", account.getEmails()));
            params.put("tags", account.getEmail());
        }
        // Captured now so that an answer arriving after a logout (clear) is ignored.
        final int generation = loader.generation;
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> {
                    if (generation != loader.generation) return;
                    if ("delete".equals(action)) {
                        synchronized (Account.class) {
                            // By id: Contact.equals is false while no core is running.
                            serverContacts.removeIf(account::isSameContact);
                            myContacts.removeIf(account::isSameContact);
                            sharedContacts.removeIf(account::isSameContact);
                        }
                    }
                    // For update or create the local lists are not changed here; the reload below
                    // brings the server's version, so with "notUpdating" only a delete shows up
                    // locally.
                    initContacts();
                    loader.notifyScreen();
                    if (!"notUpdating".equals(flag)) {
                        loader.loadContacts(context, ResidentialChecker.getInstance().getResidential());
                    }
                },
                (error, code, tag) -> logError("sync " + action, error),
                (response, code, tag) -> logResponse(response));
    }

    private static void logError(String what, VolleyError error) {
        // Adds the HTTP status when the error carries a network response.
        AppLog.error(TAG, what + " failed: " + (error == null ? "" : error.getMessage())
                + (error != null && error.networkResponse != null ? " " + error.networkResponse.statusCode : ""));
    }

    private static void logResponse(NetworkResponse response) {
        if (response != null) AppLog.debug(TAG, "response code " + response.statusCode);
    }

    /**
     * Reads the platform contacts: the user's own contacts plus, outside residential domains, the
     * directory (one request) and the shared contacts (a second request). A load that follows a
     * full chunk continues after it; any other load replaces the lists (in a residential domain
     * the directory and shared lists become empty). When done the contacts
     * screen is told through {@code ContactFragment.onContactsLoaded(false)}.
     */
    public static class ContactLoader {

        /** A load with no answer after this long no longer blocks a new one. */
        private static final long STALE_LOAD_MS = 60000;
        private boolean loading;
        private long startedAt;
        private int generation;
        private int nextStart;
        private boolean sharedDone;
        private ArrayList<Contact> loadedServer;
        private ArrayList<Contact> loadedMine;
        private ArrayList<Contact> loadedShared;

        public void loadContacts(Context context, Boolean residential) {
            // Skips without a context or a session, and also while a load that started less than
            // STALE_LOAD_MS (60 s) ago is still running.
            if (context == null || UserSession.instance == null
                    || (loading && System.currentTimeMillis() - startedAt < STALE_LOAD_MS)) return;
            loading = true;
            startedAt = System.currentTimeMillis();
            // A null residential flag counts as not residential.
            final boolean resi = Boolean.TRUE.equals(residential);
            final int gen = generation;
            final int start = nextStart;
            final int limit = pageSize * PAGES_PER_LOAD;
            loadedServer = null;
            loadedMine = null;
            // Only a load from the top reads shared contacts. A continuation leaves loadedShared
            // null, so finish keeps the current shared list.
            loadedShared = start > 0 ? null : new ArrayList<>();
            // For a continuation or a residential domain the shared part counts as done at once
            // and no shared request goes out. In the residential case loadedShared is an empty
            // list, so finish empties the shared list.
            sharedDone = resi || start > 0;

            HashMap<String, String> params = baseParams();
            params.put("includeDomain", resi ? "no" : "yes");
            params.put("limit", Integer.toString(limit));
            // Only continuation loads send "start", which is the number of rows already read.
            if (start > 0) params.put("start", Integer.toString(start));
            AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                    (response, code, tag) -> {
                        if (gen != generation) return;
                        ArrayList<Contact> server = new ArrayList<>();
                        ArrayList<Contact> mine = new ArrayList<>();
                        int rows = readRows(response, server, mine, null);
                        // A full chunk means more rows may follow. With limit 5000, a reply of
                        // 5000 rows from start 0 sets nextStart to 5000 and the next load appends
                        // from there; a reply of 1200 rows sets it back to 0, so the next load
                        // replaces everything.
                        nextStart = rows >= limit ? start + rows : 0;
                        loadedServer = server;
                        loadedMine = mine;
                        finish(start);
                    },
                    (error, code, tag) -> fail(gen, error),
                    (response, code, tag) -> logResponse(response));

            // Sent alongside the main read, not after it. finish runs after each answer and acts
            // only once both are in, whichever arrives first.
            if (!sharedDone) {
                HashMap<String, String> shared = baseParams();
                shared.put("shared", "yes");
                AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), shared,
                        (response, code, tag) -> {
                            if (gen != generation) return;
                            readRows(response, null, null, loadedShared);
                            sharedDone = true;
                            finish(start);
                        },
                        (error, code, tag) -> {
                            // A failed shared read still counts as done so the main answer can
                            // finish; with loadedShared null the previous shared list is kept.
                            sharedDone = true;
                            loadedShared = null;
                            logError("shared contacts", error);
                            finish(start);
                        },
                        (response, code, tag) -> logResponse(response));
            }
        }

        private HashMap<String, String> baseParams() {
            HashMap<String, String> params = new HashMap<>();
            params.put("object", "contact");
            params.put("action", "read");
            params.put("format", "json");
            params.put("user", UserSession.getUserName());
            params.put("domain", UserSession.getDomain());
            return params;
        }

        /**
         * Rows with group "domain" are directory users, the others the user's own; with a shared
         * list given every row goes there. Returns the number of rows read.
         */
        private int readRows(String response, ArrayList<Contact> server, ArrayList<Contact> mine,
                             ArrayList<Contact> shared) {
            try {
                JSONArray rows = new JSONArray(response);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (shared != null) {
                        // When a shared list is given, server and mine are never touched, which is
                        // why the shared call can pass null for them.
                        shared.add(new Account(row, 1));
                    } else if ("domain".equals(row.optString("group"))) {
                        server.add(new Account(row, 0));
                    } else {
                        mine.add(new Account(row, -1));
                    }
                }
                return rows.length();
            } catch (Exception e) {
                // A reply that is not a JSON array, or a bad row, is logged and counts as 0 rows;
                // rows added before the bad one stay in the lists.
                AppLog.error(TAG, "cannot read contacts: " + e.getMessage());
                return 0;
            }
        }

        private void fail(int gen, VolleyError error) {
            logError("contacts", error);
            // Logged even for an outdated load, but only the current one is reset. With
            // loadedServer null a later shared answer cannot finish, loading is cleared for the
            // next attempt and the screen is told.
            if (gen != generation) return;
            loadedServer = null;
            loadedMine = null;
            loading = false;
            notifyScreen();
        }

        /**
         * Runs once both answers are in: replaces the lists (or appends after a full chunk).
         */
        private void finish(int start) {
            // Waits for both the main answer and the shared part; the loading check stops a second
            // run once this load has already finished.
            if (loadedServer == null || !sharedDone || !loading) return;
            synchronized (Account.class) {
                if (start > 0) {
                    serverContacts.addAll(loadedServer);
                    myContacts.addAll(loadedMine);
                } else {
                    serverContacts = loadedServer;
                    myContacts = loadedMine;
                }
                if (loadedShared != null) sharedContacts = loadedShared;
                initContacts();
            }
            loading = false;
            notifyScreen();
        }

        private void notifyScreen() {
            ContactFragment fragment = ContactFragment.getInstance();
            // When ContactFragment.getInstance gives null, no screen is told.
            if (fragment != null) fragment.onContactsLoaded(false);
        }
    }
}
