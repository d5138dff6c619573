// Stand-in for the Jira API: only the members the plugin calls.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
	List<Project> getProjects();

	Project getProjectByCurrentKey(String projectKey);
}
