// Stand-in for the Jira API: only the members the plugin calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
	ApplicationUser getLoggedInUser();
}
