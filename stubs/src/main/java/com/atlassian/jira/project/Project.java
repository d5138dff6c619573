// Stand-in for the Jira API: only the members the plugin and the host stand-in call.
package com.atlassian.jira.project;

public interface Project {
	String getKey();

	String getName();
}
