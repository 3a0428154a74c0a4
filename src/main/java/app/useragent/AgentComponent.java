/*
 * An immutable name/version pair, built only through create. It does not override equals or
 * hashCode, so two pairs with the same text still count as separate set members.
 */
package app.useragent;

/**
 * One name/version pair that goes into the user agent string (the copy of the platform-info
 * library-version value that UserAgentComponents registers and UserAgentProvider formats).
 */
public final class AgentComponent {

    private final String name;
    private final String version;

    private AgentComponent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static AgentComponent create(String name, String version) {
        return new AgentComponent(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
