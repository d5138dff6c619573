// Stand-in for the Jira API: only the members the plugin calls.
package com.atlassian.jira.security;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
	boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);
}
