/*
 * Contract for storing and finding Jira project configurations. It offers lookups by id, by server
 * id or by Jira project key, with an Optional form of the key lookup. It also covers save, update
 * and delete, plus a check for whether a project key is already configured.
 */
package org.bravibex.plugin.jira.Xsquash.service;

import java.util.List;
import java.util.Optional;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;

public interface SquashProjectConfigService {

	List<ProjectConfig> getAllSquashProjectConfig();

	ProjectConfig getSquashProjectConfigById(String id);

	List<ProjectConfig> getAllProjectsUsingGivenServerById(String serverId);

	Optional<ProjectConfig> getOptionalSquashProjectConfigByProjectKey(String id);

	ProjectConfig getSquashProjectConfigByProjectKey(String jiraProjectKey);

	ProjectConfig saveSquashProjectConfig(ProjectConfig config);

	ProjectConfig updateSquashProjectConfig(ProjectConfig config);

	void deleteSquashProjectConfig(String id);

	Boolean isProjectConfigIsAlreadySet(String jiraProjectKey);
}
