/*
 * Keeps Xsquash configuration as JSON strings in SAL plugin settings: one global document holding
 * the Squash server configs, looked up by server UUID, and one document per Jira project naming
 * its server UUID. Reads go through a shared Jackson mapper, and writes serialize whole objects
 * through transformToJson, so each save replaces the stored document. The cross-project queries
 * walk every Jira project and load each project's settings in turn. Reading a blank global config
 * calls migrateConfig, which also saves, so a read can write.
 */
package org.bravibex.plugin.jira.Xsquash.domain.dao.impl;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.dao.JiraConfigDao;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.GlobalConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.JsonTransformable;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;

@Named
public class JiraConfigDaoImpl implements JiraConfigDao {

	private static final Logger log = Logger.getLogger(JiraConfigDaoImpl.class);

	/**
	 * Unknown JSON properties are ignored, so a stored document with fields the model classes lack
	 * still parses instead of throwing.
	 */
	private ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private static final String XSQUASH_GLOBAL_CONFIG_KEY = "xsquash-global-configuration";

	/**
	 * Used inside each project's own settings namespace, created from the project key, and not in
	 * the global settings.
	 */
	private static final String XSQUASH_PROJECT_CONFIG_KEY = "xsquash-project-configuration";

	/**
	 * These suffixes, appended to LEGACY_XSQUASH_GLOBAL_CONFIG_KEY, form the four old
	 * per-attribute global keys that migrateConfig reads and clears.
	 */
	private static final String SQUASH_URL_ATTRIBUTE_EXTENSION = ".squash-url";
	private static final String LOGIN_ATTRIBUTE_EXTENSION = ".login";
	private static final String PASSWORD_ATTRIBUTE_EXTENSION = ".password";
	private static final String SERVER_NAME_ATTRIBUTE_EXTENSION = ".server-name";

	private static final String LEGACY_XSQUASH_GLOBAL_CONFIG_KEY = "org.bravibex.plugin.jira.Xsquash.servlet.ConfigResource$Config";

	private final PluginSettingsFactory pluginSettingsFactory;
	private final ProjectManager projectManager;

	@Inject
	public JiraConfigDaoImpl (@ComponentImport final PluginSettingsFactory pluginSettingsFactory,
							  @ComponentImport final ProjectManager projectManager) {
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.projectManager = projectManager;
	}

	/**
	 * Resolves in two steps: the project's ProjectConfig supplies a server UUID, which is then
	 * looked up in the global map. Returns null if the project has no stored config. If the UUID
	 * has no map entry, get yields null and the method returns without logging.
	 */
	@Override
	public SquashServerConfig extractSquashServerProjectSettings(String projectKey) {
		ProjectConfig projectConfig = getProjectConfig(projectKey);
		if (projectConfig != null) {
			String squashServerUuid = projectConfig.getServerUuid();

			GlobalConfig globalConfig = getGlobalConfig();
			if (globalConfig != null) {
				return globalConfig.getSquashServerConfigMap().get(squashServerUuid);
			}
		}
		log.debug(String.format("No Xsquash configuration find for project %s", projectKey));
		return null;
	}


	/**
	 * Returns null when the stored value is missing or blank, so callers must check for null. A
	 * value that fails to parse is rethrown as a RuntimeException wrapping the IOException.
	 */
	@Override
	public ProjectConfig getProjectConfig(String projectKey) {
		ProjectConfig result = null;
		try {
			final PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(projectKey);
			String projectConfigString = (String) pluginSettings.get(XSQUASH_PROJECT_CONFIG_KEY);
			if (!StringUtils.isBlank(projectConfigString)) {
				result = mapper.readValue(projectConfigString, ProjectConfig.class);
			}
		} catch (IOException e) {
			log.error("Error while parsing project config", e);
			throw new RuntimeException("Error while parsing project config", e);
		}
		return result;
	}

	/**
	 * Reads and parses one settings entry per Jira project and keeps configs whose server UUID
	 * equals serverUUID exactly. Projects without a config are skipped, and the list is empty
	 * rather than null when nothing matches.
	 */
	@Override
	public List<ProjectConfig> getAllProjectConfig(String serverUUID) {
		//On récupère tous les ProjectConfig pour une serverUUID donnée
		List<ProjectConfig> projectConfigList = new ArrayList<>();
		List<Project> jiraProjects = projectManager.getProjects();
		jiraProjects.stream()
				.map(Project::getKey)
				.forEach(projectKey -> {
					ProjectConfig projectConfig = getProjectConfig(projectKey);
					if (projectConfig != null && projectConfig.getServerUuid().equals(serverUUID) ) {
						projectConfigList.add(projectConfig);
					}
				});
		return projectConfigList;

	}

	/**
	 * A blank value is not returned as absent: migrateConfig builds a migrated or empty config and
	 * stores it. On a fresh install, the first call therefore saves an empty GlobalConfig, and
	 * later calls parse it.
	 */
	@Override
	public GlobalConfig getGlobalConfig() {
		try {
			final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
			String globalConfigString = (String) globalSettings.get(XSQUASH_GLOBAL_CONFIG_KEY);
			GlobalConfig result;
			if (!StringUtils.isBlank(globalConfigString)) {
				result = mapper.readValue(globalConfigString, GlobalConfig.class);
			} else {
				result = migrateConfig();
			}
			return result;
		} catch (IOException e) {
			log.error("Error while parsing global config", e);
			throw new RuntimeException("Error while parsing global config", e);
		}
	}

	/**
	 * The whole document is overwritten, so any server missing from globalConfig disappears from
	 * storage.
	 */
	@Override
	public void saveGlobalConfig(GlobalConfig globalConfig) {
		final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
		globalSettings.put(XSQUASH_GLOBAL_CONFIG_KEY, transformToJson(globalConfig));
	}

	/**
	 * The project key inside projectConfig decides which project's settings namespace is written.
	 */
	@Override
	public void saveProjectConfig(ProjectConfig projectConfig) {
		final PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(projectConfig.getProjectKey());
		pluginSettings.put(XSQUASH_PROJECT_CONFIG_KEY, transformToJson(projectConfig));
	}

	/**
	 * Works on the raw stored JSON rather than through getGlobalConfig, so a blank value leaves
	 * storage untouched and triggers no migration. An unknown UUID leaves the map unchanged, but
	 * the document is still rewritten.
	 */
	@Override
	public void deleteSquashServerFromGlobalConfig(String squashServerUuid) {
		try {
			final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
			String globalConfigString = (String) globalSettings.get(XSQUASH_GLOBAL_CONFIG_KEY);
			if (!StringUtils.isBlank(globalConfigString)) {
				GlobalConfig globalConfig = mapper.readValue(globalConfigString, GlobalConfig.class);
				globalConfig.getSquashServerConfigMap().remove(squashServerUuid);
				globalSettings.put(XSQUASH_GLOBAL_CONFIG_KEY, transformToJson(globalConfig));
			}
		} catch (IOException e) {
			log.error("Error while deleting SquashTM server configuration", e);
			throw new RuntimeException("Error while deleting SquashTM server configuration", e);
		}
	}

	/**
	 * Uses the same scan and UUID filter as getAllProjectConfig but returns project keys. An empty
	 * list means no project uses the server.
	 */
	@Override
	public List<String> findJiraProjectUsingSquashServer(String serverUUID) {
		//On récupère tous les ProjectConfig
		List<String> projectKeys = new ArrayList<>();
		List<Project> projects = projectManager.getProjects();
		projects.stream()
				.map(Project::getKey)
				.forEach(projectKey -> {
					ProjectConfig projectConfig = getProjectConfig(projectKey);
					if (projectConfig != null && projectConfig.getServerUuid().equals(serverUUID) ) {
						projectKeys.add(projectKey);
					}
				});
		return projectKeys;
	}

	/**
	 * Exact, case-sensitive match against each saved server's name in Jira, and false when no
	 * server is stored. Because it goes through getGlobalConfig, it can trigger migration.
	 */
	@Override
	public boolean isNameAlreadyUsed(String squashServerName) {
		GlobalConfig globalConfig = getGlobalConfig();
		if (globalConfig != null) {
			return globalConfig.getSquashServerConfigMap().values().stream()
				.map(SquashServerConfig::getSquashServerNameInJira)
				.anyMatch( savedServerName -> savedServerName.equals(squashServerName));
		}
		return false;
	}

	/**
	 * Compares against each stored config's own id, not against the map keys.
	 */
	@Override
	public boolean isUuidAlreadyUsed(String squashServerUuid) {
		GlobalConfig globalConfig = getGlobalConfig();
		if (globalConfig != null) {
			return globalConfig.getSquashServerConfigMap().values().stream()
				.map(SquashServerConfig::getId)
				.anyMatch( savedServer -> savedServer.equals(squashServerUuid));
		}
		return false;
	}

	/**
	 * Migration runs only when the legacy URL key is set, and the other three legacy values may be
	 * null. The server is stored under its own getId() and the legacy keys are cleared. The new
	 * document is then saved in every case, even when it is empty.
	 */
	@SuppressWarnings("deprecation")
	private GlobalConfig migrateConfig() {
		GlobalConfig globalConfig = new GlobalConfig();

		//Migrate legacy config if needed
		final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
		String legacySquashUrlConfig = (String) globalSettings.get(LEGACY_XSQUASH_GLOBAL_CONFIG_KEY + SQUASH_URL_ATTRIBUTE_EXTENSION);
		if (legacySquashUrlConfig != null) {
			String legacySquashServerNameConfig = (String) globalSettings.get(LEGACY_XSQUASH_GLOBAL_CONFIG_KEY + SERVER_NAME_ATTRIBUTE_EXTENSION);
			String legacySquashLoginConfig = (String) globalSettings.get(LEGACY_XSQUASH_GLOBAL_CONFIG_KEY + LOGIN_ATTRIBUTE_EXTENSION);
			String legacySquashPasswordConfig = (String) globalSettings.get(LEGACY_XSQUASH_GLOBAL_CONFIG_KEY + PASSWORD_ATTRIBUTE_EXTENSION);
			SquashServerConfig serverConfig = initSquashServerConfig(legacySquashUrlConfig, legacySquashServerNameConfig, legacySquashLoginConfig, legacySquashPasswordConfig);
			globalConfig.getSquashServerConfigMap().put(serverConfig.getId(), serverConfig);
			removeLegacySettings(globalSettings);
		}

		globalSettings.put(XSQUASH_GLOBAL_CONFIG_KEY, transformToJson(globalConfig));
		return globalConfig;
	}

	/**
	 * Each key is set to null only after migrateConfig has copied its value into the new server
	 * config.
	 */
	private void removeLegacySettings(PluginSettings settings) {
		settings.put(LEGACY_XSQUASH_GLOBAL_CONFIG_KEY + SQUASH_URL_ATTRIBUTE_EXTENSION, null);
		settings.put(LEGACY_XSQUASH_GLOBAL_CONFIG_KEY + SERVER_NAME_ATTRIBUTE_EXTENSION, null);
		settings.put(LEGACY_XSQUASH_GLOBAL_CONFIG_KEY + LOGIN_ATTRIBUTE_EXTENSION, null);
		settings.put(LEGACY_XSQUASH_GLOBAL_CONFIG_KEY + PASSWORD_ATTRIBUTE_EXTENSION, null);
	}

	/**
	 * The legacy server-name setting becomes the Jira name known to Squash, while the display name
	 * in Jira is fixed to "migrated server".
	 */
	private SquashServerConfig initSquashServerConfig(String squashUrl, String serverName, String login, String password) {
		SquashServerConfig serverConfig =  new SquashServerConfig();
		serverConfig.setSquashServerNameInJira("migrated server");
		serverConfig.setSquashURL(squashUrl);
		serverConfig.setJiraServerNameInSquash(serverName);
		serverConfig.setLogin(login);
		serverConfig.setPassword(password);

		return serverConfig;
	}

	/**
	 * Jackson write failures are IOExceptions and are rethrown unchecked, so both save methods and
	 * migration fail with a RuntimeException.
	 */
	private String transformToJson(JsonTransformable config) {
		try {
			return mapper.writeValueAsString(config);
		} catch (IOException e) {
			log.error("Error while converting config to Json", e);
			throw new RuntimeException("Error while deleting SquashTM server configuration", e);
		}

	}
}
