// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** Entry point: makes cores, addresses and credentials. */
public final class Factory {
    private static final Factory INSTANCE = new Factory();

    private Factory() {
    }

    public static Factory instance() {
        return INSTANCE;
    }

    /**
     * Makes a new, empty core. The stand-in keeps no configuration files and needs no Android
     * context, so the arguments only mirror the real call's shape; each may be null.
     */
    public Core createCore(String configPath, String factoryConfigPath, Object context) {
        return new Core();
    }

    /** Parses {@code sip:user@host[:port][;transport=x]} (optionally {@code "Name" <...>}); null for anything else. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    /** Credentials for a user name at a domain; ha1 and realm may be null. */
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }
}
