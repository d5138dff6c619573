// Stand-in for the Jira API: only the members the host stand-in calls.
package com.atlassian.jira.user;

public interface ApplicationUser {
	String getUsername();
}
