// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** Credentials of a SIP account; made by {@link Factory#createAuthInfo} and held by a {@link Core}. */
public class AuthInfo {
    final String username;
    final String userid;
    final String passwd;
    final String ha1;
    final String realm;
    final String domain;

    AuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.passwd = passwd;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    /** True when these credentials serve the given identity: same user name, and same domain unless none is set. */
    boolean matches(Address identity) {
        return identity != null && username != null && username.equals(identity.getUsername())
                && (domain == null || domain.equalsIgnoreCase(identity.getDomain()));
    }
}
