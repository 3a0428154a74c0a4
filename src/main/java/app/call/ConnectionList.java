/*
 * Keeps one static, process-wide map of call connections, keyed by normalized phone number, or by
 * call ID when the number normalizes to empty. addConnection, findConnection, removeConnection and
 * destroyConnection all pass the address through normalizeAddress first, so they agree on keys.
 * getInstance lazily creates the shared object, but the map is static and shared regardless.
 * removeConnection falls through to clearConnections when the core reports no calls or the map
 * becomes empty. clearConnections destroys every entry and resets CallManager.
 */
package app.call;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.auth.IncomingCallNotifier;
import app.core.CoreManager;
import app.manager.CallManager;
import app.util.AppLog;

public class ConnectionList {

    private static ConnectionList instance;
    /**
     * ConcurrentHashMap rejects null keys and values, so a connection passed in must be non-null.
     */
    private static final ConcurrentHashMap<String, CallConnection> connections = new ConcurrentHashMap<>();

    public static ConnectionList getInstance() {
        if (instance == null) {
            instance = new ConnectionList();
        }
        return instance;
    }


    /**
     * Strips every non-digit, then prefixes 1 to a 10-digit result: "(555) 123-4567" becomes
     * "5551234567", then "15551234567". Null or empty input gives "". An address with no digits,
     * such as "sip:user", comes back unchanged. The result is never null.
     */
    private String normalizeAddress(String address) {
        if (address == null || address.equals("") || address.length() == 0) {
            return "";
        }

        String nAddress = address.replaceAll("\\D", "");

        if (nAddress.equals("")) {
            return address;
        }

        if (nAddress.length() == 10) {
            nAddress = "1" + nAddress;
        }

        return nAddress;
    }


    /**
     * A non-empty normalized address wins as the key, otherwise ID is used, and if both are empty
     * the entry goes under "". Adding under an existing key replaces the old connection without
     * calling selfDestroy on it.
     */
    public void addConnection(String ID, String address, CallConnection conn) {
        address = normalizeAddress(address);

        if (address == null || address.equals("")) {
            if (ID == null || ID.equals("")) {
                AppLog.debug("MyConnectionList", "adding connection to mConnections by address " + address);
                connections.put(address, conn);
            } else {
                AppLog.debug("MyConnectionList", "adding connection to mConnections  by call ID " + ID);
                connections.put(ID, conn);
            }
        } else {
            AppLog.debug("MyConnectionList", "adding connection to mConnections  by address " + address);
            connections.put(address, conn);
        }
        // Dereferences conn, so a null connection fails here even if put had not already thrown.
        AppLog.debug("MyConnectionList", "MyConnectionList addConnection: " + conn.getCallerDisplayName()
                + ", count: " + getCount() + ", for call ID " + ID + " and address " + address);
    }


    /**
     * Removes the handlers, destroys each connection, empties the map, then resets
     * CallManager. An exception from one connection is printed and the loop moves on. cls is
     * only logged.
     */
    public void clearConnections(Class<?> cls) {
        // cls must be non-null because getName is called on it.
        AppLog.debug("MyConnectionList", "MyConnectionList clearConnections, Class: " + cls.getName());
        IncomingCallNotifier.removeCallHandlers();

        if (!connections.isEmpty()) {
            Iterator<Map.Entry<String, CallConnection>> iterator = connections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CallConnection> entry = iterator.next();
                CallConnection conn = (CallConnection) entry.getValue();
                AppLog.debug("MyConnectionList", "Clearing connection for address " + entry.getValue());
                if (conn != null) {
                    try {
                        conn.removeHandlers();
                        conn.selfDestroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // ConcurrentHashMap iterators allow removal during iteration; the clear that
                // follows drops anything added while the loop ran.
                iterator.remove();
            }
            connections.clear();
        }

        CallManager.getInstance().reset();
    }


    public int getCount() {
        if (connections.isEmpty()) {
            return 0;
        } else {
            return connections.size();
        }
    }


    /**
     * ConcurrentHashMap iteration order is unspecified, so "first" is not the earliest added
     * connection.
     */
    public CallConnection getFirstConnection() {
        if (connections.isEmpty()) {
            return null;
        }
        return (CallConnection) connections.values().toArray()[0];
    }


    /**
     * Probes the normalized address before ID. An empty address still probes key "", which matches
     * an entry stored when both address and ID were empty.
     */
    public CallConnection findConnection(String ID, String address) {
        address = normalizeAddress(address);

        if (connections == null) {
            return null;
        }

        if (connections.size() > 0) {
            AppLog.debug("MyConnectionList", "mConnections.size()>0");
        }

        if (address != null && connections.containsKey(address)) {
            AppLog.debug("MyConnectionList", "Found connection for address " + address);
            return connections.get(address);
        }

        if (ID != null && connections.containsKey(ID)) {
            AppLog.debug("MyConnectionList", "Found connection for call ID " + ID);
            return connections.get(ID);
        }

        AppLog.debug("MyConnectionList", "No connection found for call ID or addres: ");
        return null;
    }


    /**
     * Only the normalized address is used as a map key here; ID appears only in the log.
     * Afterwards the whole map may still be cleared by the two checks below.
     */
    public void removeConnection(String ID, String address) {
        address = normalizeAddress(address);
        AppLog.debug("MyConnectionList", "Removing connection for call ID " + ID + " and address " + address);

        if (connections.containsKey(address)) {
            // An exception from lookup, removal or selfDestroy is printed, and the method still
            // goes on to the clean-up checks.
            try {
                CallConnection conn = connections.get(address);
                connections.remove(address);
                if (conn != null) {
                    conn.selfDestroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AppLog.debug("MyConnectionList", "After removal the count is  " + getCount());

        // When the core reports zero active calls, every remaining connection is torn down,
        // whatever key it was stored under.
        if (CoreManager.getCore() != null) {
            if (CoreManager.getCore().getCalls().length == 0) {
                AppLog.debug("MyConnectionList", "Clearing connections because there are no active calls");
                clearConnections(ConnectionList.class);
            }

        }

        // clearConnections also resets CallManager, so it runs even when the map is already
        // empty.
        if (connections.isEmpty()) {
            AppLog.debug("MyConnectionList", "mConnections.isEmpty() running  clearConnections");
            clearConnections(ConnectionList.class);
        }
    }


    /**
     * Drops the entry of a connection that has already torn itself down, without calling back into
     * it: by normalized address, or by call ID when the address is empty.
     */
    public void destroyConnection(String ID, String address) {
        address = normalizeAddress(address);
        // Example: address "" and ID "abc" give key "abc". An empty address with a null ID removes
        // nothing.
        String key = address.equals("") ? ID : address;
        if (key != null && connections.remove(key) != null) {
            AppLog.debug("MyConnectionList", "Dropped destroyed connection " + key + ", count: " + getCount());
        }
    }


    /**
     * Sets the same listener on each connection present right now; connections added later do not
     * get it. A null listener does nothing.
     */
    public void dispatchListener(CallAudioRouteListener listener) {
        if (listener != null) {
            Set<String> keys = connections.keySet();
            for (String key : keys) {
                CallConnection conn = connections.get(key);
                if (conn != null) {
                    conn.setRouteListener(listener);
                }
            }
        }
    }
}
