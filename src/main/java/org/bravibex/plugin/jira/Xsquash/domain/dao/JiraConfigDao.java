/*
 * Declares the storage contract for Xsquash settings. It covers reading and saving the global
 * Squash server config and per-project configs, resolving a project's server, removing a server,
 * listing the projects that use a server, and checking whether a server name or UUID is already
 * taken.
 */
package org.bravibex.plugin.jira.Xsquash.domain.dao;

import java.util.List;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.GlobalConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;

public interface JiraConfigDao {

	SquashServerConfig extractSquashServerProjectSettings (String projectKey);

	ProjectConfig getProjectConfig(String projectKey);

	List<ProjectConfig> getAllProjectConfig(String serverUUID);

	GlobalConfig getGlobalConfig();

	void saveGlobalConfig(GlobalConfig globalConfig);

	void saveProjectConfig(ProjectConfig projectConfig);

	void deleteSquashServerFromGlobalConfig(String squashServerUuid);

	List<String> findJiraProjectUsingSquashServer(String serverUUID);

	boolean isNameAlreadyUsed(String squashServerName);

	boolean isUuidAlreadyUsed(String squashServerUuid);
}
