// Stand-in for the Jira API: only the members the plugin calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.project.Project;

public interface Issue {
	String getKey();

	Project getProjectObject();
}
