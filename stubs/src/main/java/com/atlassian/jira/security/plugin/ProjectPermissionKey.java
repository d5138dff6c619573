// Stand-in for the Jira API: a project permission named by its key.
package com.atlassian.jira.security.plugin;

public final class ProjectPermissionKey {
	private final String key;

	public ProjectPermissionKey(String key) {
		this.key = key;
	}

	public String permissionKey() {
		return key;
	}
}
