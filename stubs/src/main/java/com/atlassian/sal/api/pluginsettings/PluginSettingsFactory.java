// Stand-in for the SAL API: only the members the plugin calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
	PluginSettings createSettingsForKey(String key);

	PluginSettings createGlobalSettings();
}
