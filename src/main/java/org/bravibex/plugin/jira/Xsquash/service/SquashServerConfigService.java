package org.bravibex.plugin.jira.Xsquash.service;

import java.util.List;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;

/**
 * Manages Squash server configurations. Save and update take an encodePassword flag, which the plugin
 * settings migration sets to false.
 */
public interface SquashServerConfigService {

	List<SquashServerConfig> getAllSquashServerConfig();

	SquashServerConfig getSquashServerConfigById(String id);

	SquashServerConfig getSquashServerConfigByJiraProjectKey(String jiraProjectKey);

	SquashServerConfig saveSquashServerConfig(SquashServerConfig config, Boolean encodePassword);

	SquashServerConfig updateSquashServerConfig(SquashServerConfig config, Boolean encodePassword);

	void deleteSquashServerConfig(String id);

	boolean isServerNameAlreadyExist(String name);
}
