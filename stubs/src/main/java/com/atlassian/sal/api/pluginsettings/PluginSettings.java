// Stand-in for the SAL API: only the members the plugin calls; putting null removes the key.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
	Object get(String key);

	Object put(String key, Object value);

	Object remove(String key);
}
