/*
 * Spring component that runs when this plugin is enabled. It copies the Squash server and project
 * configurations read through JiraConfigDao into the storage behind the two config services, then
 * removes two global plugin settings keys. The component registers with the event publisher after
 * its properties are set and unregisters on destroy, so onPluginStarted only receives events while
 * the bean lives. Migration runs before deletion so the old data is read before its keys are
 * removed.
 */
package org.bravibex.plugin.jira.Xsquash.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.bravibex.plugin.jira.Xsquash.domain.dao.JiraConfigDao;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.GlobalConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashProjectConfigService;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;

@Component
public class PluginInstallationListener implements InitializingBean, DisposableBean {

	private static final Logger log = Logger.getLogger(PluginInstallationListener.class);

	private final EventPublisher eventPublisher;
	private final JiraConfigDao jiraConfigDao;
	private final SquashServerConfigService sqService;
	private final SquashProjectConfigService pcService;
	private final PluginSettingsFactory pluginSettingsFactory;

	private static final String PLUGIN_KEY = "org.bravibex.plugin.jira.Xsquash";
	private static final String XSQUASH_GLOBAL_CONFIG_KEY = "xsquash-global-configuration";
	private static final String XSQUASH_PROJECT_CONFIG_KEY = "xsquash-project-configuration";

	@Inject
	public PluginInstallationListener(@ComponentImport EventPublisher eventPublisher,
									  JiraConfigDao jiraConfigDao,
									  SquashServerConfigService sqService,
									  SquashProjectConfigService pcService,
									  PluginSettingsFactory pluginSettingsFactory) {
		this.eventPublisher = eventPublisher;
		this.jiraConfigDao = jiraConfigDao;
		this.sqService = sqService;
		this.pcService = pcService;
		this.pluginSettingsFactory = pluginSettingsFactory;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Without this registration the @EventListener method is never invoked. The publisher is
		// already injected through the constructor by this point.
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	@EventListener
	public void onPluginStarted(PluginEnabledEvent pluginEnabledEvent) {
		String startUpPluginKey = pluginEnabledEvent.getPlugin().getKey();
		// A PluginEnabledEvent fires for every plugin that is enabled, so this key check limits
		// the work to this plugin.
		if (PLUGIN_KEY.equals(startUpPluginKey)) {
			migrateXsquashConfigFromPluginsSettingsToActiveObject();
			deleteXsquashPluginSettingConfiguration();
		}
	}

	private void migrateXsquashConfigFromPluginsSettingsToActiveObject() {
		List<SquashServerConfig> oldSystemSquashServerConfigList = getSquashServerConfigList();

		for (SquashServerConfig serverConfig : oldSystemSquashServerConfigList) {
			List<ProjectConfig> oldSystemProjectConfigList = jiraConfigDao.getAllProjectConfig(serverConfig.getId());

			// Passes false for encodePassword when saving migrated servers.
			SquashServerConfig savedSquashServerConfig = sqService.saveSquashServerConfig(serverConfig, false);
			for (ProjectConfig projectConfig : oldSystemProjectConfigList) {
				projectConfig.setServerUuid(savedSquashServerConfig.getId());
				pcService.saveSquashProjectConfig(projectConfig);
			}
		}
	}

	private void deleteXsquashPluginSettingConfiguration() {
		// Both keys are removed from the global settings, the same scope the migration data came
		// from.
		PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
		globalSettings.remove(XSQUASH_GLOBAL_CONFIG_KEY);
		globalSettings.remove(XSQUASH_PROJECT_CONFIG_KEY);
	}

	private List<SquashServerConfig> getSquashServerConfigList() {
		GlobalConfig globalConfig = jiraConfigDao.getGlobalConfig();
		// Servers are migrated in name order, and each one's projects are handled before the next
		// server.
		return globalConfig.getSquashServerConfigListOrderedByName();
	}
}
