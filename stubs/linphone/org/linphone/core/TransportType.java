// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** SIP transport of an address or account. */
public enum TransportType {
    Udp, Tcp, Tls
}
