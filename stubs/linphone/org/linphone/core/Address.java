// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP address: {@code ["Name"] <sip:user@host[:port][;transport=x]>}, brackets optional without a
 * name. Other URI parameters are accepted and dropped.
 */
public class Address {
    /**
     * Hosts may hold only letters, digits, dots, dashes and underscores, so a bracketed IPv6 host
     * such as [::1] gives null here, while the SDK parses it.
     */
    private static final Pattern URI = Pattern.compile(
            "(sips?):(?:([^@\\s<>;:]+)@)?([A-Za-z0-9._\\-]+)(?::(\\d{1,5}))?((?:;[^;=\\s]+(?:=[^;\\s]*)?)*)");
    private static final Pattern TRANSPORT = Pattern.compile(";transport=([^;]*)", Pattern.CASE_INSENSITIVE);

    private final String scheme;
    private final String username;
    private final String domain;
    private final int port;
    private TransportType transport;
    private String displayName;

    private Address(String scheme, String username, String domain, int port) {
        this.scheme = scheme;
        this.username = username;
        this.domain = domain;
        this.port = port;
    }

    /** Parses a SIP address; null when the text is not one. */
    static Address parse(String text) {
        if (text == null) {
            return null;
        }
        String uri = text.trim();
        String name = null;
        int open = uri.indexOf('<');
        if (open >= 0) {
            if (!uri.endsWith(">")) {
                return null;
            }
            name = uri.substring(0, open).trim();
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            uri = uri.substring(open + 1, uri.length() - 1).trim();
        }
        Matcher m = URI.matcher(uri);
        if (!m.matches()) {
            return null;
        }
        Address address = new Address(m.group(1), m.group(2), m.group(3),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
        Matcher t = TRANSPORT.matcher(m.group(5));
        if (t.find()) {
            for (TransportType type : TransportType.values()) {
                if (type.name().equalsIgnoreCase(t.group(1))) {
                    address.transport = type;
                }
            }
            if (address.transport == null) {
                return null;
            }
        }
        address.displayName = name == null || name.isEmpty() ? null : name;
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Sets the transport; UDP, the default, is then left out of the URI. */
    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /** The URI alone, without the display name: {@code sip:user@host[:port][;transport=tcp]}. */
    public String asStringUriOnly() {
        return scheme + ":" + (username == null ? "" : username + "@") + domain + (port > 0 ? ":" + port : "")
                + (transport == null || transport == TransportType.Udp
                        ? "" : ";transport=" + transport.name().toLowerCase(Locale.ROOT));
    }

    /** The address with its display name, if any: {@code "Name" <sip:...>}. */
    String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
