/*
 * Firebase UserAgentPublisher that joins AgentComponent entries as name/version pairs separated by
 * spaces. The container's set is formatted once, at construction, into baseAgent. getUserAgent
 * appends whatever AgentSource holds at call time, so only the AgentSource entries can change
 * after creation.
 */
package app.useragent;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

/**
 * Creates a user agent string from the registered name/version components,
 * separated by spaces.
 *
 * <p>For example:
 * <b>SampleApp/2.0 Windows/10 app_sdk/2.0.0</b>
 * </p>
 */
public class UserAgentProvider implements UserAgentPublisher {

	private final String baseAgent;
	private final AgentSource agentSource;

	UserAgentProvider(Set<AgentComponent> agents, AgentSource agentSource) {
		this.baseAgent = formatAgents(agents);
		this.agentSource = agentSource;
	}

	/**
	 * Registers the publisher with a dependency on the whole AgentComponent set, so every
	 * contributed entry reaches createProvider.
	 */
	public static Component<UserAgentPublisher> registration() {
		return Component.builder(UserAgentPublisher.class)
			.add(Dependency.setOf(AgentComponent.class))
			.factory(UserAgentProvider::createProvider)
			.build();
	}

	private static UserAgentPublisher createProvider(ComponentContainer container) {
		return new UserAgentProvider(container.setOf(AgentComponent.class), AgentSource.getInstance());
	}

	/**
	 * For example, entries a/1 and b/2 give "a/1 b/2" in the set's iteration order; an empty set
	 * gives "". The space is added only between entries, never at the end.
	 */
	private static String formatAgents(Set<AgentComponent> components) {
		StringBuilder builder = new StringBuilder();

		Iterator<AgentComponent> iterator = components.iterator();

		while(iterator.hasNext()) {
			AgentComponent component = iterator.next();
			builder.append(component.getName());
			builder.append('/');
			builder.append(component.getVersion());

			if (iterator.hasNext())
				builder.append(' ');
		}

		return builder.toString();
	}

	@Override
	public String getUserAgent() {
		Set<AgentComponent> agents = agentSource.getAgents();

		// With no dynamic agents, the base string is returned alone, without a trailing space.
		if (agents.isEmpty()) {
			return baseAgent;
		} else {
			return baseAgent + " " + formatAgents(agents);
		}
	}
}
