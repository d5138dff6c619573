// Stand-in for the Atlassian event API: only the members the plugin and the host stand-in call.
package com.atlassian.event.api;

public interface EventPublisher {

	void publish(Object event);

	void register(Object listener);

	void unregister(Object listener);
}
