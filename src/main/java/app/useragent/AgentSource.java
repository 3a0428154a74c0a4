/*
 * A singleton that keeps registered pairs in a set guarded by the instance's lock. Both methods
 * synchronize on that lock, and readers get a copied, read-only set.
 */
package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide registry of name/version pairs added at run time; UserAgentProvider appends them
 * after its fixed components on every getUserAgent call.
 */
public final class AgentSource {

    private static final AgentSource INSTANCE = new AgentSource();

    private final Set<AgentComponent> agents = new HashSet<>();

    public static AgentSource getInstance() {
        return INSTANCE;
    }

    public synchronized void registerAgent(String name, String version) {
        // Since AgentComponent keeps identity equality, registering the same name and version
        // twice keeps both entries.
        agents.add(AgentComponent.create(name, version));
    }

    /** Returns a snapshot, so callers can iterate while others register. */
    public synchronized Set<AgentComponent> getAgents() {
        // The order of the copy is a hash order, not the order of registration.
        return Collections.unmodifiableSet(new HashSet<>(agents));
    }
}
