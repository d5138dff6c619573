// Stand-in for the Jira host's SAL plugin settings (not the plugin): kept in memory, optionally
// seeded from a JSON file {"global": {key: value}, "<settings key>": {key: value}}.
package org.bravibex.standin.jira;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory {

	private static final String GLOBAL = "global";
	private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();

	public HostPluginSettings(Path seedFile) throws IOException {
		if (seedFile != null) {
			Map<String, Map<String, Object>> seed = new ObjectMapper().readValue(seedFile.toFile(), new TypeReference<Map<String, Map<String, Object>>>() {});
			seed.forEach((key, values) -> settings.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).putAll(values));
		}
	}

	@Override
	public PluginSettings createSettingsForKey(String key) {
		return settingsFor(key == null ? GLOBAL : key);
	}

	@Override
	public PluginSettings createGlobalSettings() {
		return settingsFor(GLOBAL);
	}

	private PluginSettings settingsFor(String key) {
		Map<String, Object> values = settings.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
		return new PluginSettings() {
			@Override
			public Object get(String name) {
				return values.get(name);
			}

			@Override
			public Object put(String name, Object value) {
				// Any value type is stored here; SAL's plugin settings accept only strings, lists,
				// maps and Properties and reject other values.
				return value == null ? values.remove(name) : values.put(name, value);
			}

			@Override
			public Object remove(String name) {
				return values.remove(name);
			}
		};
	}
}
