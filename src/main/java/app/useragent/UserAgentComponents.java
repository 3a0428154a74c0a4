package app.useragent;

import android.content.Context;

import components.ComponentLookup;
import components.ComponentSpec;
import components.DependencySpec;

public class UserAgentComponents {

	/**
	 * The fixed name/version joins the AgentComponent set that UserAgentProvider reads.
	 */
	public static ComponentSpec<?> createStatic(String name, String version) {
		return ComponentSpec.intoSet(AgentComponent.create(name, version), AgentComponent.class);
	}

	/**
	 * The value is resolved from the container's Context only when the component is built, so a
	 * Context must be registered.
	 */
	public static ComponentSpec<?> createFromContext(String name, AgentResolver<Context> resolver) {
		return ComponentSpec.intoSetBuilder(AgentComponent.class)
			.add(DependencySpec.required(Context.class))
			.factory(container -> resolveAgent(name, resolver, container))
			.build();
	}

	private static AgentComponent resolveAgent(String name, AgentResolver resolver, ComponentLookup container) {
		Context context = (Context) container.get(Context.class);

		return AgentComponent.create(name, resolver.apply(context));
	}

	// Derives a component value (such as a version) from the given object
	public interface AgentResolver<T> {
		String apply(T value);
	}

}
