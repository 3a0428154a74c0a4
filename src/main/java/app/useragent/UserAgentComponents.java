/*
 * Builds Firebase components that each add one AgentComponent name/version entry to the
 * AgentComponent set. The version is either fixed or computed from the app Context when the
 * container creates the component. UserAgentProvider reads this set.
 */
package app.useragent;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class UserAgentComponents {

	public static Component<?> createStatic(String name, String version) {
		// intoSet makes the instance a member of the AgentComponent set instead of a single
		// component.
		return Component.intoSet(AgentComponent.create(name, version), AgentComponent.class);
	}

	public static Component<?> createFromContext(String name, AgentResolver<Context> resolver) {
		// Declaring Context as required makes the container supply it to the factory, which runs
		// when the set is built.
		return Component.intoSetBuilder(AgentComponent.class)
			.add(Dependency.required(Context.class))
			.factory(container -> resolveAgent(name, resolver, container))
			.build();
	}

	private static AgentComponent resolveAgent(String name, AgentResolver resolver, ComponentContainer container) {
		Context context = (Context) container.get(Context.class);

		// The resolver's result becomes the version of the new entry.
		return AgentComponent.create(name, resolver.apply(context));
	}

	// Derives a component value (such as a version) from the given object
	public interface AgentResolver<T> {
		String apply(T value);
	}

}
